/*
 * Base for list screens that talk to the device service through a DeviceSession and show progress,
 * content or an empty state. On resume it asks the host activity for the session with a
 * REQUEST_CLIENT transaction. setContentController then registers the fragment as the session's
 * response handler, and send routes each reply to the subclass's handleSuccess or handleFailure.
 * View changes go through a main-thread Handler created in onCreateView, and the current progress
 * message is saved and restored so a recreated fragment shows the same progress.
 */
package com.milator.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.milator.R;
import com.milator.fragment.command.FragmentAction;
import com.milator.view.ProgressView;

import android.support.v4.app.Fragment;
import unnamed.DeviceMessage;
import unnamed.DeviceRequest;
import unnamed.DeviceResponseHandler;
import unnamed.DeviceSession;
import unnamed.FragmentRequester;
import unnamed.FragmentTransaction;
import unnamed.ShowContentRunnable;
import unnamed.ShowEmptyRunnable;
import unnamed.ShowProgressRunnable;

public abstract class AbstractFragment extends Fragment implements
        AdapterView.OnItemClickListener, DeviceResponseHandler {

    private ProgressView progressView;
    private FragmentRequester activityListener;
    private ListView listView;
    private BaseAdapter adapter;
    /**
     * Created in onCreateView, so post and the show methods need the view to exist first.
     */
    private Handler handler;

    /**
     * Session used by sendRequest; it stays null until the activity hands one over and again after
     * it is cleared, and requests are dropped while it is null.
     */
    private DeviceSession contentController;
    /**
     * Non-null only while a progress message is on screen; showContent and showEmptyState reset
     * it, and it survives recreation through the saved Bundle.
     */
    private String progressMessage;

    public static ProgressView getProgressView(AbstractFragment fragment) {
        return fragment.progressView;
    }

    public static ListView getListView(AbstractFragment fragment) {
        return fragment.listView;
    }

    protected abstract BaseAdapter createAdapter();

    public FragmentRequester getActivityListener() {
        return activityListener;
    }

    protected BaseAdapter getAdapter() {
        return adapter;
    }

    protected void showContent() {
        progressMessage = null;
        post(new ShowContentRunnable(this));
    }

    protected void showEmptyState() {
        progressMessage = null;
        post(new ShowEmptyRunnable(this));
    }

    protected void clearContentListener() {
        if (contentController != null) {
            contentController.setResponseHandler(null);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        handler = new Handler();
        adapter = createAdapter();
        View view = inflater.inflate(R.layout.fragment_abstract, null);

        FrameLayout frameLayout = (FrameLayout) view.findViewById(R.id.head_view);

        LayoutInflater headerInflater = LayoutInflater.from(getActivity());
        // Each subclass supplies its own header, which is placed in the head_view frame above the
        // shared list.
        View headerView = headerInflater.inflate(getHeaderLayoutId(), null);

        frameLayout.addView(headerView);

        listView = (ListView) view.findViewById(R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        progressView = (ProgressView) view.findViewById(R.id.progress_view);

        // A message restored in onCreate brings the progress view back; otherwise the list is
        // shown.
        if (progressMessage == null) {
            showContent();
        } else {
            showProgressMessage(progressMessage);
        }

        return view;
    }

    public void setContentController(DeviceSession contentController) {
        // A new or different session gets this fragment as its handler. Passing the same session
        // again still re-registers, so the handler returns to this fragment when it comes back to
        // the top. A null argument only forgets the old session and does not unregister from it;
        // clearContentListener does that.
        if (this.contentController == null || !this.contentController.equals(contentController)) {
            this.contentController = contentController;
            if (contentController != null) {
                contentController.setResponseHandler(this);
            }
        } else {
            contentController.setResponseHandler(this);
        }
    }


    public void sendRequest(DeviceRequest request) {
        if (contentController != null) {
            contentController.sendRequest(request);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        activityListener = (FragmentRequester) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.containsKey("progress_message_key")) {
            progressMessage = savedInstanceState.getString("progress_message_key");
        }
    }

    @Override
    public void send(DeviceMessage message) {
        // Replies that arrive after onDetach are dropped because activityListener is null then;
        // each reply's own success flag picks the subclass hook.
        if (activityListener != null) {
            if (message.isSuccess()) {
                handleSuccess(message);
            } else {
                handleFailure(message);
            }
        }
    }

    protected void post(Runnable runnable) {
        handler.post(runnable);
    }


    protected abstract int getHeaderLayoutId();

    protected abstract void handleSuccess(DeviceMessage message);

    protected void showProgressMessage(String message) {
        progressMessage = message;
        post(new ShowProgressRunnable(this, message));
    }

    @Override
    public void onDetach() {
        activityListener = null;
        super.onDetach();
    }

    protected abstract void handleFailure(DeviceMessage message);

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (progressMessage != null) {
            outState.putString("progress_message_key", progressMessage);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each resume asks the activity for the session, which MainActivity grants only when the
        // session is connected.
        FragmentTransaction transaction = new FragmentTransaction(FragmentAction.REQUEST_CLIENT);
        transaction.putArgument("key_fragment", this);

        activityListener.request(transaction);
    }

}
