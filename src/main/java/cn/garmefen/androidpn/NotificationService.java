/*
 * Runs the push connection for as long as the service lives. onCreate registers the receiver for
 * show-notification broadcasts, then builds the shared XmppManager in Constants and starts
 * connecting. onDestroy unregisters the receiver and disconnects.
 */
package cn.garmefen.androidpn;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

/**
 * 推送服务: ServiceManager 启动和停止它. 启动时建立 XmppManager 并连接, 注册 NotificationReceiver
 * 接收 ACTION_SHOW_NOTIFICATION; 停止时断开连接并注销.
 */
public class NotificationService extends Service {

    private NotificationReceiver notificationReceiver = new NotificationReceiver();

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported, so callers start and stop the service instead.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(notificationReceiver, new IntentFilter(Constants.ACTION_SHOW_NOTIFICATION));
        Constants.xmppManager = new XmppManager(this);
        Constants.xmppManager.connect();
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(notificationReceiver);
        // The field is reset to null so a later onCreate builds a fresh manager and no one else
        // keeps using the old one.
        if (Constants.xmppManager != null) {
            Constants.xmppManager.disconnect();
            Constants.xmppManager = null;
        }
        super.onDestroy();
    }
}
