import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/** What several tests share: the stand-in server of stubs/, started as the HTTP proxy the programs reach. */
class Fixtures {

	/** Starts stubs/StubServer.java on a free port, waits until it answers, and makes it the HTTP proxy. */
	static Process startStubServer () throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
		Process server = new ProcessBuilder(System.getProperty("java.home")+"/bin/java", "stubs/StubServer.java", ""+port)
			.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		for (long end = System.currentTimeMillis() + 60000; ; Thread.sleep(200))
			try (Socket s = new Socket("127.0.0.1", port)) { break; }
			catch (IOException e) { if (System.currentTimeMillis() > end) throw e; }
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", ""+port);
		return server;
	}
}
