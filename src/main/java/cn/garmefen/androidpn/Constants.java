/*
 * Holds the string keys, intent action names and port number shared across the push client. The
 * receiver reads notification fields from intent extras under the NOTIFICATION_* keys. The service
 * manager stores its icon id under NOTIFICATION_ICON in the preferences file named by
 * SHARED_PREFERENCE_NAME.
 */
package cn.garmefen.androidpn;

/**
 * Keys and values shared by the push client.
 * 
 */
public class Constants {

    public static final String XMPP_USERNAME = "XMPP_USERNAME";
    public static final String XMPP_PASSWORD = "XMPP_PASSWORD";

    /**
     * Each key's value is its own name, so extras and preference entries are addressed by these
     * exact strings; changing a value orphans data written under the old one.
     */
    public static final String NOTIFICATION_ID = "NOTIFICATION_ID";
    public static final String NOTIFICATION_API_KEY = "NOTIFICATION_API_KEY";
    public static final String NOTIFICATION_TITLE = "NOTIFICATION_TITLE";
    public static final String NOTIFICATION_TO = "NOTIFICATION_TO";
    public static final String NOTIFICATION_FROM = "NOTIFICATION_FROM";
    public static final String NOTIFICATION_MESSAGE = "NOTIFICATION_MESSAGE";
    public static final String NOTIFICATION_URI = "NOTIFICATION_URI";
    public static final String NOTIFICATION_ICON = "NOTIFICATION_ICON";
    public static final String SETTINGS_NOTIFICATION_ENABLED = "SETTINGS_NOTIFICATION_ENABLED";

    public static final String IS_GO_RETURN_ORDER_VIEW_ = "IS_GO_RETURN_ORDER_VIEW_";
    public static final String ORDER_PUSH_MESSGE = "ORDER_PUSH_MESSGE";
    public static final String DEVICE_ID = "DEVICE_ID";
    public static final String EMULATOR_DEVICE_ID = "EMULATOR_DEVICE_ID";
    public static final String PACKET_ID = "PACKET_ID";

    /**
     * The receiver acts only when the incoming action equals ACTION_SHOW_NOTIFICATION.
     */
    public static final String ACTION_SHOW_NOTIFICATION = "org.androidpn.client.SHOW_NOTIFICATION";
    public static final String ACTION_NOTIFICATION_CLICKED = "org.androidpn.client.NOTIFICATION_CLICKED";
    public static final String ACTION_NOTIFICATION_CLEARED = "org.androidpn.client.NOTIFICATION_CLEARED";

    public static final String SHARED_PREFERENCE_NAME = "client_preferences";

    public static final int XMPP_PORT = 6000;
    
    /**
     * This is a mutable static shared by every user of the class, and it stays null until
     * something assigns it.
     */
    public static XmppManager xmppManager = null;
    
}
