/*
 * Stand-in for the map's geocoding REST service at restapi.amap.com (which can't be had), on
 * port 80 of this machine (stubs/hosts points the name here). GET /v3/geocode/geo?address=...
 * answers the service's JSON with the entries of stubs/server/standin/geocodes.txt whose
 * formatted address holds the asked address, an empty geocodes list when none does. Tests
 * start it in their own process; the start script runs it through main() (port 80 needs root).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

public class GeocodeServer {

	public static final int PORT = 80;
	public static final String DATA = "stubs/server/standin/geocodes.txt";

	private static HttpServer server;

	public static synchronized void start() throws IOException {
		if (server != null) {
			return;
		}
		final List<String> lines = Files.readAllLines(Paths.get(DATA), StandardCharsets.UTF_8);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext("/v3/geocode/geo", exchange -> answer(exchange, lines));
		server.start();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	private static void answer(HttpExchange exchange, List<String> lines) throws IOException {
		String address = "";
		String query = exchange.getRequestURI().getRawQuery();
		// Only address is read. The key and all other parameters are ignored, whereas the real
		// service answers status 0 without a valid key.
		for (String pair : query == null ? new String[0] : query.split("&")) {
			if (pair.startsWith("address=")) {
				address = URLDecoder.decode(pair.substring(8), "UTF-8").trim();
			}
		}
		StringBuilder geocodes = new StringBuilder();
		int count = 0;
		for (String line : lines) {
			String[] f = line.split("\t");
			if (line.startsWith("#") || f.length < 5 || address.isEmpty() || !f[0].contains(address)) {
				continue;
			}
			geocodes.append(count++ == 0 ? "" : ",").append("{\"formatted_address\":\"").append(f[0])
					.append("\",\"province\":\"").append(f[1]).append("\",\"city\":\"").append(f[2])
					.append("\",\"district\":\"").append(f[3]).append("\",\"location\":\"").append(f[4])
					.append("\"}");
		}
		byte[] body = ("{\"status\":\"1\",\"info\":\"OK\",\"count\":\"" + count + "\",\"geocodes\":["
				+ geocodes + "]}").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("geocoding stand-in on port " + PORT);
	}
}
