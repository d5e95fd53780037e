import java.awt.Component;
import java.awt.Container;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/** What several tests share: the stand-in server of stubs/, started as the HTTP proxy the programs reach, and a component search. */
class Fixtures {

	/** The first component of that type in c, c itself included, depth first; null if none. */
	static <T> T find (Component c, Class<T> type) {
		if (type.isInstance(c)) return type.cast(c);
		if (c instanceof Container)
			for (Component child : ((Container)c).getComponents()) {
				T found = find(child, type);
				if (found != null) return found;
			}
		return null;
	}

	/** Starts stubs/StubServer.java on a free port, waits until it answers, and makes it the HTTP proxy. */
	static Process startStubServer () throws Exception {
		int port;
		// Binding port 0 takes a free port, which is freed again here for the server to bind;
		// another process could take it in between.
		try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
		Process server = new ProcessBuilder(System.getProperty("java.home")+"/bin/java", "stubs/StubServer.java", ""+port)
			.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// Polls every 200 ms for up to 60 s and rethrows the last connect failure once that time
		// is past.
		for (long end = System.currentTimeMillis() + 60000; ; Thread.sleep(200))
			try (Socket s = new Socket("127.0.0.1", port)) { break; }
			catch (IOException e) { if (System.currentTimeMillis() > end) throw e; }
		// HTTP connections opened later in this JVM go through the stub server.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", ""+port);
		return server;
	}
}
