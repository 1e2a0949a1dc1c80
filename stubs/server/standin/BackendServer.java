package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's back end, which can't be had: the server behind app.example,
 * app-host.example and update.example, port 20000 (stubs/hosts points those names at this
 * machine). Tests start it in their own process; `stubs/start` runs it through main().
 */
public class BackendServer {

	public static final int PORT = 20000;

	private static HttpServer server;

	public static synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/xsimple/vcard/discern", new VCardHandler());
		server.start();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("back-end stand-in on port " + PORT);
	}
}
