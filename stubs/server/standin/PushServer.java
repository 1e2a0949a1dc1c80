/*
 * Stand-in for the push server, which can't be had: runs Debian's prosody (/usr/bin/prosody) in
 * the foreground with stubs/prosody/prosody.cfg.lua as a child process, its data in a new temp
 * folder, and waits for its port 6000. Tests call start() (stopped when the JVM ends);
 * `stubs/start` runs main(). Run from the project folder.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

public class PushServer {

	public static final int PORT = 6000;

	private static Process process;
	private static Path data;

	public static synchronized void start() throws IOException, InterruptedException {
		if (process != null) {
			return;
		}
		data = Files.createTempDirectory("cagr-push");
		ProcessBuilder pb = new ProcessBuilder("prosody", "-F", "--config",
				new File("stubs/prosody/prosody.cfg.lua").getAbsolutePath());
		pb.environment().put("CAGR_PUSH_DATA", data.toString());
		pb.redirectErrorStream(true).redirectOutput(data.resolve("prosody.log").toFile());
		process = pb.start();
		Runtime.getRuntime().addShutdownHook(new Thread(PushServer::stop));
		for (int i = 0; i < 200; i++) {
			if (!process.isAlive()) {
				String log = Files.readString(data.resolve("prosody.log"));
				process = null;
				throw new IOException("prosody ended: " + log);
			}
			try (Socket s = new Socket("127.0.0.1", PORT)) {
				return;
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		stop();
		throw new IOException("prosody not listening on port " + PORT);
	}

	public static synchronized void stop() {
		if (process == null) {
			return;
		}
		process.destroy();
		try {
			process.waitFor();
			try (Stream<Path> files = Files.walk(data)) {
				files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		process = null;
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("push server stand-in (prosody) on port " + PORT + ", data in " + data);
		process.waitFor();
	}
}
