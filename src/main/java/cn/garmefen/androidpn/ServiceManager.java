/*
 * Starts and stops NotificationService through the given context, and stores the launcher icon id
 * in the shared preferences file before each start. The static run flag reflects the last call
 * made on any instance.
 */
package cn.garmefen.androidpn;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.selvono.cagr.app.R;

/**
 * This class is to manage the notification service.
 * 
 * 
 */
public final class ServiceManager {
    
    private Context context;
    private SharedPreferences sharedPrefs;

    /**
     * Constructor.
     * 
     * @param context
     *            the context used to start and stop the service
     */
    public ServiceManager(Context context) {
        this.context = context;
        sharedPrefs = context.getSharedPreferences(
                Constants.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public void startService() {

        setNotificationIcon(R.drawable.ic_launcher);
        Intent intent = new Intent(context, NotificationService.class);
        context.startService(intent);
        
        // run is set right after the start request, without waiting for the service to come up.
        run = true;
    }

    public void stopService() {
    	Intent intent = new Intent(context, NotificationService.class);
        context.stopService(intent);
        run = false;
    }

    /**
     * Sets the notification icon.
     */
    public void setNotificationIcon(int iconId) {
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putInt(Constants.NOTIFICATION_ICON, iconId);
        // commit writes synchronously, so the icon id is stored before startService is called.
        editor.commit();
    }
    
    /**
     * Being static, the flag is shared across instances and is not persisted; it is false again
     * after the process restarts.
     */
    public static boolean run = false;
}
