/*
 * Process-wide singleton that stores the home SSID, home id, smart key and a dialog-suppression
 * flag in one shared-preferences file opened in multi-process mode. Each getter and setter reopens
 * the file by name instead of caching it, and each setter writes synchronously with commit.
 * Getters return the empty string or false when nothing has been stored.
 */
package unnamed;

import android.content.Context;

import com.milator.AirWemoApplication;

public final class HomeSettings {

	private static HomeSettings instance;
	private final Context context;
    
    private HomeSettings() {
        context = AirWemoApplication.getInstance().getApplicationContext();
    }

	/**
	 * Creates the instance lazily under a class lock. The application object must already exist,
	 * because the constructor reads its context.
	 */
	public static HomeSettings getInstance() {
		synchronized (HomeSettings.class) {
			if (instance == null) instance = new HomeSettings();
		}

		return instance;
	}
	
    public void setHomeSsid(String id) {
    	context.getSharedPreferences("preferences", Context.MODE_MULTI_PROCESS)
            .edit()
            .putString("home_ssid", id)
            .commit();

    }
    
    public void setDontShowLocalDialog(boolean flag) {
    	context.getSharedPreferences("preferences", Context.MODE_MULTI_PROCESS)
            .edit()
            .putBoolean("dont_show_local_dialog", flag)
            .commit();

    }
        
	public String getHomeSsid() {
		return context.getSharedPreferences("preferences", Context.MODE_MULTI_PROCESS)
        .getString("home_ssid", "");
	}
    
    public void setHomeId(String id) {
    	context.getSharedPreferences("preferences", Context.MODE_MULTI_PROCESS)
            .edit()
            .putString("home_id", id)
            .commit();

    }
    
	public String getHomeId() {
		return context.getSharedPreferences("preferences", Context.MODE_MULTI_PROCESS)
				.getString("home_id", "");
	}
    
    public void setSmartKey(String key) {
    	context.getSharedPreferences("preferences", Context.MODE_MULTI_PROCESS)
            .edit()
            .putString("smart_key", key)
            .commit();

    }  
    
    /**
     * True only when a non-empty id is stored; RemoteSearchTask applies the same non-empty test
     * before it searches.
     */
    public boolean hasHomeId() {
    	return context.getSharedPreferences("preferences", Context.MODE_MULTI_PROCESS)
        .getString("home_id", "").length() > 0;
    }
    
	/**
	 * This key is the HMAC secret that NetworkHelper uses to sign cloud requests.
	 */
	public String getSmartKey() {
		return context.getSharedPreferences("preferences", Context.MODE_MULTI_PROCESS)
				.getString("smart_key", "");
	}
    
	public boolean isDontShowLocalDialog() {
		return context.getSharedPreferences("preferences", Context.MODE_MULTI_PROCESS)
				.getBoolean("dont_show_local_dialog", false);
	}

}
