/*
 * Handles the show-notification broadcast by reading the type, title and message from the intent's
 * extras and keeping only four known type strings. For the HCRQ type, it unpacks the title and
 * message from a JSON body. When the app's process is not in the foreground, it also posts a
 * system notification that opens NotifyJumperActivity. Every accepted message is then rebroadcast
 * under PubConstant.ACTION_PUSH_MSG, and only receivers holding PERMISSION_PUSH_MSG get it.
 */
package cn.garmefen.androidpn;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.selvono.cagr.app.R;
import com.selvono.cagr.util.PubConstant;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Broadcast receiver that handles push notification messages from the server.
 * 
 */
public final class NotificationReceiver extends BroadcastReceiver {

	/**
	 * The counter serves as both notification id and request code; it lives on the receiver
	 * instance, so it starts at 0 whenever a new receiver object is created.
	 */
	private int mId = 0;
	private NotificationManager myNotiManager;
	/**
	 * The context is saved on each onReceive so that setNotiType can reach system services without
	 * taking it as a parameter.
	 */
	private Context context;
    @Override
    public void onReceive(Context context, Intent intent) {
    	this.context = context;
        String action = intent.getAction();
        if (Constants.ACTION_SHOW_NOTIFICATION.equals(action)) {
            String notificationTo = intent.getStringExtra(Constants.NOTIFICATION_TO);
            String notificationTitle = intent.getStringExtra(Constants.NOTIFICATION_TITLE);
            String notificationMessage = intent.getStringExtra(Constants.NOTIFICATION_MESSAGE);
            String notificationUri = intent.getStringExtra(Constants.NOTIFICATION_URI);
            Log.d("textpush", "--notificationTo-----" + notificationTo);
            Log.d("textpush", "--notificationTitle-----" + notificationTitle);
            Log.d("textpush", "--notificationMessage-----" + notificationMessage);
            Log.d("textpush", "--notificationUri-----" + notificationUri);

            // Only the four whole names pass.
            if (notificationUri != null && Arrays.asList("HCRQ", "dwline", "upgrade_0", "upgrade_1").contains(notificationUri)) {
            	
				if ("HCRQ".equals(notificationUri)) {
					
					try {
						JSONObject json = new JSONObject(notificationMessage);
						// optString falls back to the extra's value when a key is absent; for
						// example, {"msg":"hi"} leaves the title unchanged and sets the message to
						// hi. Invalid JSON is caught below and leaves both values as received.
						notificationTitle = json.optString("title", notificationTitle);
						notificationMessage = json.optString("msg", notificationMessage);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				
				}
            	
            	// A notification is posted only when isBackground returns true; a foreground app
            	// receives just the broadcast below.
            	if(isBackground(context)){
            		Intent jumpIntent = new Intent(context, NotifyJumperActivity.class);
            		jumpIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// mId++ passes the current value and then increments it, so successive posts
					// from one instance get ids 0, 1 and 2 and do not replace one another.
					setNotiType(mId++, R.drawable.ic_launcher, notificationTitle, notificationMessage, jumpIntent);
            	}
				
				Intent msgIntent = new Intent(PubConstant.ACTION_PUSH_MSG);
				msgIntent.putExtra("type", notificationUri);
				msgIntent.putExtra("title", notificationTitle);
				msgIntent.putExtra("msg", notificationMessage);
				// The broadcast is sent for every accepted type, whether the app is in the
				// foreground or not.
				context.sendBroadcast(msgIntent, PubConstant.PERMISSION_PUSH_MSG);
						
			}
        }
    }

    /**
     * 判断应用程序处于前台还是后台
     * @param context
     * @return true为后台，false为前台
     */
	public static boolean isBackground(Context context) {
		
		// If no running process matches the package name, the loop never sets this flag and false
		// (foreground) is returned.
		boolean isbg = false;
		
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			// The loop matches a process whose name equals the package name and stops at the first
			// match.
			if (appProcess.processName.equals(context.getPackageName())) {
				// Any importance other than IMPORTANCE_FOREGROUND, such as visible or service,
				// counts as background.
				if (appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					isbg = true;
				}
				break;
			}
		}
		return isbg;
	}
    
    /**
     * notifyId is both the notify id and the request code; with FLAG_UPDATE_CURRENT, a reused id
     * replaces the earlier entry and its extras.
     */
    private void setNotiType(int notifyId, int iconRes, String tickerText,String contentText, Intent i) {  

        // The manager is fetched once per receiver instance and then reused.
        if(myNotiManager == null) {  
        	myNotiManager = (NotificationManager) context  
                .getSystemService(Context.NOTIFICATION_SERVICE);  
        }  
  
        // setFlags overwrites earlier flags, so the intent carries only NEW_TASK, which is needed
        // to start an activity from a non-activity context.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
        PendingIntent appIntent = PendingIntent.getActivity(context, notifyId, i,  
            PendingIntent.FLAG_UPDATE_CURRENT);  
        Notification myNoti = new Notification();  
  
        myNoti.icon = iconRes;  
        myNoti.tickerText = tickerText;  
        myNoti.flags=Notification.FLAG_AUTO_CANCEL;// 点击后自动清除  
        // Only the default sound is requested; the vibration and lights defaults are not.
        myNoti.defaults=Notification.DEFAULT_SOUND;  
        // This fills the expanded entry with title and text and attaches the pending intent that
        // fires on tap.
        myNoti.setLatestEventInfo(context, tickerText, contentText, appIntent);  
        myNotiManager.notify(notifyId, myNoti);  
    }
    
}
