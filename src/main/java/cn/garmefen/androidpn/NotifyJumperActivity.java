/*
 * Launched from a notification tap, this activity asks the window to dismiss the keyguard. After a
 * 100 ms delay, it starts WelcomeActivity only if XsimpleAppContext.isKill is set. It then
 * finishes itself in either case.
 */
package cn.garmefen.androidpn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import com.selvono.cagr.app.WelcomeActivity;
import com.selvono.cagr.app.XsimpleAppContext;

public class NotifyJumperActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		
		 new Handler().postDelayed(
				      new Runnable() {
				        public void run() {
				        	if(XsimpleAppContext.isKill){
				        		startActivity(new Intent(NotifyJumperActivity.this,WelcomeActivity.class));
				        		
				        	}
				        	finish();
				        }
				      }, 100L);
		
	}
	
}
