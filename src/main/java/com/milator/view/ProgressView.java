/*
 * A RelativeLayout inflates its own layout into itself and switches between a loading display
 * (progress bar and status message) and an empty-state stub. Every constructor obtains the
 * inflater before calling initViews, which needs it to look up the three children. showProgress
 * and showEmptyState each make the widget visible and show one display while hiding the other.
 */
package com.milator.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.milator.R;

/**
 * Custom view for displaying process operations
 * 
 * 
 */
public class ProgressView extends RelativeLayout {

	private View rootView;
	private RelativeLayout emptyStub;
	private ProgressBar progressBar;
	private final LayoutInflater inflater;
	private TextView statusText;

	public ProgressView(Context context) {
		super(context);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		initViews();
	}

	public ProgressView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		initViews();
	}

	public ProgressView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		initViews();
	}

	private void initViews() {
		// Inflating with this as the root attaches the layout and returns this view, so rootView
		// is the ProgressView itself. Its visibility shows or hides the whole widget.
		rootView = inflater.inflate(R.layout.view_progress, this);
		emptyStub = (RelativeLayout) rootView.findViewById(R.id.list_empty_stub);
		progressBar = (ProgressBar) rootView.findViewById(R.id.loading_progress);
		statusText = (TextView) rootView.findViewById(R.id.view_status_message);
	}

	public void showProgress() {
		rootView.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.VISIBLE);
		statusText.setVisibility(View.VISIBLE);
		emptyStub.setVisibility(View.INVISIBLE);
	}

	public void setStatusText(String text) {
		statusText.setText(text);
	}

	/**
	 * emptyStub keeps its previous visibility here. Hiding rootView conceals it anyway, and the
	 * next show method sets it again.
	 */
	public void hideAll() {
		rootView.setVisibility(View.INVISIBLE);
		statusText.setVisibility(View.INVISIBLE);
		progressBar.setVisibility(View.INVISIBLE);
	}

	public void showEmptyState() {
		rootView.setVisibility(View.VISIBLE);
		emptyStub.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.INVISIBLE);
		statusText.setVisibility(View.INVISIBLE);
	}
}
