/*
 * Keeps one XMPP connection to the push server and turns each incoming notification stanza into an
 * app broadcast. connect and disconnect only queue work on a single-thread executor, so
 * connecting, account registration, login and disconnecting run one after another in the order
 * they were submitted. Stanzas that carry the notification element and namespace reach
 * showNotification through an asynchronous listener, which copies the child texts into intent
 * extras. Credentials are kept in private shared preferences, so the account is registered once
 * and then reused.
 */
package cn.garmefen.androidpn;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.selvono.cagr.util.PubConstant;

import java.net.InetAddress;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.StanzaExtensionFilter;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.jxmpp.jid.parts.Localpart;

/**
 * 推送连接: 以 XMPP 连到推送服务器 (PubConstant.APPHOST 的主机, 端口 Constants.XMPP_PORT).
 * 首次使用时为本机注册账号, 账号密码存于 Constants.SHARED_PREFERENCE_NAME, 以后沿用.
 * 每条通知是一个 message, 带 &lt;notification xmlns="androidpn:notification"&gt;, 子元素
 * id, apiKey, title, message, uri; 收到后转为 ACTION_SHOW_NOTIFICATION 广播.
 */
public class XmppManager {

    public static final String ELEMENT = "notification";
    public static final String NAMESPACE = "androidpn:notification";

    private static final String LOGTAG = LogUtil.makeLogTag(XmppManager.class);

    private Context context;
    private SharedPreferences sharedPrefs;
    // 连接、登录与断开依次在这一个线程里做
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Null until the connect task runs and again after disconnect; isAuthenticated treats null as
     * not logged in.
     */
    private XMPPTCPConnection connection;

    public XmppManager(Context context) {
        this.context = context;
        sharedPrefs = context.getSharedPreferences(
                Constants.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns at once and the work runs later on the executor. Any exception, such as an unknown
     * host, a refused connection or a registration or login error, is only logged and leaves the
     * manager unauthenticated.
     */
    public void connect() {
        executor.submit(new Runnable() {
            public void run() {
                try {
                    // APPHOST may carry a port after a colon, which is dropped here; the XMPP port
                    // comes from Constants, and the bare host also serves as the XMPP domain.
                    String host = PubConstant.APPHOST.split(":")[0];
                    connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                            .setXmppDomain(host).setHostAddress(InetAddress.getByName(host))
                            .setPort(Constants.XMPP_PORT).setSecurityMode(SecurityMode.disabled).build());
                    // The listener is added before connect, so it is already in place for stanzas
                    // that arrive right after login.
                    connection.addAsyncStanzaListener(new StanzaListener() {
                        public void processStanza(Stanza packet) {
                            showNotification(packet);
                        }
                    }, new StanzaExtensionFilter(ELEMENT, NAMESPACE));
                    connection.connect();
                    String username = sharedPrefs.getString(Constants.XMPP_USERNAME, null);
                    String password = sharedPrefs.getString(Constants.XMPP_PASSWORD, null);
                    // If either value is missing, this counts as first use: a new account is
                    // registered and both values are saved before logging in.
                    if (username == null || password == null) {
                        // Username and password come from two separate random UUIDs, each keeping
                        // its first eight characters, which are hex digits.
                        username = UUID.randomUUID().toString().substring(0, 8);
                        password = UUID.randomUUID().toString().substring(0, 8);
                        AccountManager accountManager = AccountManager.getInstance(connection);
                        // The security mode above is disabled, so account creation must be
                        // explicitly allowed over an unencrypted connection, or Smack refuses it.
                        accountManager.sensitiveOperationOverInsecureConnection(true);
                        accountManager.createAccount(Localpart.from(username), password);
                        // commit writes synchronously, which is acceptable here because this runs
                        // on the executor thread, not the main thread.
                        sharedPrefs.edit().putString(Constants.XMPP_USERNAME, username)
                                .putString(Constants.XMPP_PASSWORD, password).commit();
                    }
                    connection.login(username, password);
                    Log.i(LOGTAG, "logged in as " + username);
                } catch (Exception e) {
                    Log.e(LOGTAG, "connect failed", e);
                }
            }
        });
    }

    /**
     * The disconnect task is queued behind any pending connect. shutdown still lets queued tasks
     * run but rejects later submissions, so this manager cannot connect again and a new
     * XmppManager is needed.
     */
    public void disconnect() {
        executor.submit(new Runnable() {
            public void run() {
                if (connection != null) {
                    connection.disconnect();
                    connection = null;
                }
            }
        });
        executor.shutdown();
    }

    public boolean isAuthenticated() {
        return connection != null && connection.isAuthenticated();
    }

    private void showNotification(Stanza packet) {
        // The stanza filter ensures the extension is present; the cast relies on Smack having
        // parsed it as a standard extension element.
        StandardExtensionElement n = (StandardExtensionElement) packet.getExtensionElement(ELEMENT, NAMESPACE);
        Intent intent = new Intent(Constants.ACTION_SHOW_NOTIFICATION);
        intent.putExtra(Constants.NOTIFICATION_ID, text(n, "id"));
        intent.putExtra(Constants.NOTIFICATION_API_KEY, text(n, "apiKey"));
        intent.putExtra(Constants.NOTIFICATION_TITLE, text(n, "title"));
        intent.putExtra(Constants.NOTIFICATION_MESSAGE, text(n, "message"));
        intent.putExtra(Constants.NOTIFICATION_URI, text(n, "uri"));
        // String.valueOf yields the text "null" when the stanza carries no from or to address.
        intent.putExtra(Constants.NOTIFICATION_FROM, String.valueOf(packet.getFrom()));
        intent.putExtra(Constants.NOTIFICATION_TO, String.valueOf(packet.getTo()));
        context.sendBroadcast(intent);
    }

    /**
     * Returns the text of the first child with that name, or null when there is none, so absent
     * fields become null extras.
     */
    private static String text(StandardExtensionElement n, String name) {
        StandardExtensionElement e = n.getFirstElement(name);
        return e == null ? null : e.getText();
    }
}
