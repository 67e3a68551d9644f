package net.daum.tenth2;

import java.io.File;
import java.net.Socket;

/**
 * Starts the stand-in server of stubs/ once for the test JVM, with the sample's keys, and stops it
 * when the JVM ends. Each call also sets the library back to the keys and the single host that
 * the tests expect, with dynamic hosts off.
 */
public class StandIn {
	public static final String HOST = "127.0.0.1";

	private static Process server;

	public static synchronized void start() throws Exception {
		Tenth2Authentication.addAccessKey("test", "READ_ACCESS_KEY", "WRITE_ACCESS_KEY");
		Tenth2Config.setUseDynamicHost(false);
		Tenth2Connector.setHost(HOST);
		if (server != null)
			return;
		String java = System.getProperty("java.home") + "/bin/java";
		server = new ProcessBuilder(java, "stubs/SaServer.java", "test:READ_ACCESS_KEY:WRITE_ACCESS_KEY")
				.redirectErrorStream(true).redirectOutput(new File("target/stand-in.log")).start();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> server.destroy()));
		for (long until = System.currentTimeMillis() + 60000; ; Thread.sleep(200)) {
			if (!server.isAlive() || System.currentTimeMillis() > until)
				throw new IllegalStateException("stand-in did not start, see target/stand-in.log");
			try (Socket probe = new Socket(HOST, Tenth2Connector.DEFAULT_SA_PORT)) {
				return;
			} catch (java.io.IOException notYet) {
			}
		}
	}

	/** A path of its own under the test service for each call. */
	public static String path(String name) {
		return String.format("/test/junit/%s_%d", name, System.nanoTime());
	}
}
