/*
 * Stand-in for the push server's "send a notification" console: logs in to the push server
 * stand-in (PushServer, prosody) as its admin push-console (registered on first use) and sends one
 * notification, a headline message with the element XmppManager reads:
 * &lt;notification xmlns="androidpn:notification"&gt; id, apiKey, title, message, uri. To a device
 * account (its XMPP_USERNAME) or, with "all", to every online one (prosody's mod_announce).
 * Usage: PushSender ACCOUNT|all TITLE MESSAGE URI
 */
package standin;

import java.net.InetAddress;
import java.util.UUID;

import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.XMPPException.XMPPErrorException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.iqregister.AccountManager;
import org.jxmpp.jid.parts.Localpart;

public class PushSender {

	public static final String DOMAIN = "app-host.example";
	static final String CONSOLE = "push-console";

	public static void send(String account, String title, String message, String uri) throws Exception {
		XMPPTCPConnection connection = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
				.setXmppDomain(DOMAIN).setHostAddress(InetAddress.getByName(DOMAIN))
				.setPort(PushServer.PORT).setSecurityMode(SecurityMode.disabled).build());
		connection.connect();
		AccountManager accounts = AccountManager.getInstance(connection);
		accounts.sensitiveOperationOverInsecureConnection(true);
		try {
			accounts.createAccount(Localpart.from(CONSOLE), CONSOLE);
		} catch (XMPPErrorException e) {
			// 已注册
		}
		connection.login(CONSOLE, CONSOLE);
		StandardExtensionElement notification = StandardExtensionElement.builder("notification", "androidpn:notification")
				.addElement("id", UUID.randomUUID().toString()).addElement("apiKey", "cagr")
				.addElement("title", title).addElement("message", message).addElement("uri", uri).build();
		String to = "all".equals(account) ? DOMAIN + "/announce/online" : account + "@" + DOMAIN;
		connection.sendStanza(connection.getStanzaFactory().buildMessageStanza().to(to)
				.ofType(Message.Type.headline).addExtension(notification).build());
		connection.disconnect();
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 4) {
			System.err.println("usage: PushSender ACCOUNT|all TITLE MESSAGE URI");
			System.exit(2);
		}
		send(args[0], args[1], args[2], args[3]);
		System.out.println("sent to " + args[0]);
	}
}
