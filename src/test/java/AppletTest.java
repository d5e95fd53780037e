/*
 * Hosts each applet of the program in a JFrame through a hand-made AppletStub that answers
 * parameters from name/value pairs, then checks what init and start built: where the RP appears,
 * how an example panel reacts to clicks, which book a BookChatter takes, and whether an Arranger
 * opens its sequencer. One stub server process and one Swing Timer serve the whole class; they
 * start before the first test and stop after the last. Each test's windows are disposed afterwards
 * on the event thread. waitFor and waitForDialog poll for results that arrive from other threads.
 */
import static org.junit.Assert.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Window;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Each applet start of applets/*.jnlp, hosted as IcedTea-Web does: a stub answers its parameters, then init and start. */
public class AppletTest {

	/**
	 * Shared by every test and destroyed in stopStubServer; closer likewise runs for the class's
	 * whole life.
	 */
	static Process stubServer;
	static Timer closer;

	/** The book applets reach the book site through the stand-in server, as applets/run.sh sets it up. */
	@BeforeClass
	public static void startStubServer () throws Exception {
		stubServer = Fixtures.startStubServer();
		// Once a book's author lists are cached in data/, each one is announced in a modal message; a user closes it.
		// It is closed on the tick after it is seen: a modal dialog shown off the event thread and closed at once waits forever.
		Set<Window> seen = new HashSet<Window>();
		// A javax.swing.Timer fires on the event thread every 200 ms, so windows are inspected and
		// disposed where Swing expects it; seen keeps every qualifying window until the class
		// ends. Only panes whose message starts with "Got local data" are closed, so other
		// dialogs, such as the question waitForDialog looks for, stay up until closeWindows.
		closer = new Timer(200, e -> {
			for (Window w : Window.getWindows())
				if (w.isVisible() && Fixtures.find(w, JOptionPane.class) != null && (""+Fixtures.find(w, JOptionPane.class).getMessage()).startsWith("Got local data") && !seen.add(w)) w.dispose();
		});
		closer.start();
	}

	@AfterClass
	public static void stopStubServer () {
		stubServer.destroy();
		closer.stop();
		// Clears the HTTP proxy properties, so later tests in the same JVM connect directly.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	@After
	public void closeWindows () throws Exception {  // on the event thread, as in ReplexerTest
		SwingUtilities.invokeAndWait(() -> { for (Window w : Window.getWindows()) w.dispose(); });
	}

	/**
	 * The stub is set before init because init reads its parameters through getParameter, which
	 * scans even indexes and returns the following value, or null when the name is absent;
	 * parameters must therefore come in pairs. The other stub methods return null or do nothing.
	 */
	static <A extends JApplet> A host (A applet, String... parameters) {
		applet.setStub(new AppletStub() {
			public boolean isActive () { return true; }
			public URL getDocumentBase () { return null; }
			public URL getCodeBase () { return null; }
			public String getParameter (String name) {
				for (int i = 0; i < parameters.length; i += 2)
					if (parameters[i].equals(name)) return parameters[i+1];
				return null;
			}
			public AppletContext getAppletContext () { return null; }
			public void appletResize (int width, int height) { }
		});
		applet.setSize(500, 300);
		applet.init();
		applet.start();
		// The applet goes into a visible frame only after start; rpFrame tells this host frame
		// apart by the JApplet it holds.
		JFrame frame = new JFrame();
		frame.add(applet);
		frame.setSize(520, 340);
		frame.setVisible(true);
		return applet;
	}

	/** The RP of a shown frame of its own, or null. */
	static RP rpFrame () {
		for (Window w : Window.getWindows())
			if (w.isVisible() && Fixtures.find(w, RP.class) != null && Fixtures.find(w, JApplet.class) == null) return Fixtures.find(w, RP.class);
		return null;
	}

	/**
	 * Calls value up to 300 times, 100 ms apart (about 30 seconds), and returns the first result
	 * that is neither null nor Boolean.FALSE, so a lambda may say "not yet" either way;
	 * refiner.replexData != replex, for example, yields FALSE until the data object is replaced,
	 * then TRUE.
	 */
	static <T> T waitFor (Callable<T> value) throws Exception {
		for (int i = 0; i < 300; i++) {
			T v = value.call();
			if (v != null && !Boolean.FALSE.equals(v)) return v;
			Thread.sleep(100);
		}
		throw new AssertionError("timed out");
	}

	/** Waits for a shown option pane with this message. */
	static void waitForDialog (String message) throws Exception {
		waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w.isVisible() && Fixtures.find(w, JOptionPane.class) != null && message.equals(Fixtures.find(w, JOptionPane.class).getMessage())) return true;
			// Null rather than false while no matching pane shows; both make waitFor keep polling.
			return null;
		});
	}

	@Test
	public void pageShowsRPInTheApplet () {
		RP rp = Fixtures.find(host(new Replexer(), "settings", "[[container page]]"), RP.class);
		assertTrue(rp.isApplet() && rp.isShowing());
		assertEquals("b c d b e d b f d b g d ", rp.inputTextArea.getText());
		assertNull(rpFrame());
	}

	@Test
	public void frameOpensRPInAFrame () {
		Replexer applet = host(new Replexer(), "settings", "[[container frame]]");
		assertNull(Fixtures.find(applet, RP.class));
		assertEquals("frameFromApplet", rpFrame().mode);
	}

	@Test
	public void noSettingsGiveAButtonThatOpensRPFrames () {
		// With no parameters getParameter returns null for settings and the applet shows a button
		// instead of an RP.
		Fixtures.find(host(new Replexer()), JButton.class).doClick();
		assertEquals("frameFromApplet", rpFrame().mode);
	}

	@Test
	public void exampleAbsorbsItsInputOnceAndAClickMakesANewReplex () throws Exception {
		ReplexerPanel panel = Fixtures.find(host(new Replexer(), "settings", "[[example eg2]]"), ReplexerPanel.class);
		Refiner refiner = panel.rp.refiner;
		assertEquals("[eg2]", refiner.inputNames.toString());
		String shown = waitFor(() -> panel.textArea.getText().isEmpty() ? null : panel.textArea.getText());
		assertEquals(panel.rp.outputTextArea.getText(), shown);
		Object replex = refiner.replexData;
		// A second of quiet shows that absorbing the example ran its Make only once; the click
		// must then replace replexData while inputNames stays [eg2].
		Thread.sleep(1000);
		assertSame("no Make runs unasked", replex, refiner.replexData);
		panel.mouseReleased(null);
		waitFor(() -> refiner.replexData != replex);
		assertEquals("[eg2]", refiner.inputNames.toString());
	}

	@Test
	public void exampleSequenceWithTextPlaysAndStopsOnClicks () {
		ReplexerPanel panel = Fixtures.find(host(new Replexer(), "settings", "[[example little-march] [text [click to play]]]"), ReplexerPanel.class);
		assertEquals("click to play", panel.textArea.getText());
		// The first click starts the named sequence on the static arranger shared by
		// ReplexerPanel, and the second stops it.
		panel.mouseReleased(null);
		assertEquals("little-march", ReplexerPanel.arranger.sequenceName);
		assertTrue(ReplexerPanel.arranger.sequencer.isRunning());
		panel.mouseReleased(null);
		assertFalse(ReplexerPanel.arranger.sequencer.isRunning());
	}

	@Test
	public void chattybookSetsTheBookAndStartsLearning () throws Exception {
		BookChatter chatter = Fixtures.find(host(new Replexer(), "settings", "[[chattybook the-harbour-light]]"), BookChatter.class);
		assertEquals("the-harbour-light", chatter.bookName);
		assertEquals(2, chatter.nChapters);
		// The question is not a "Got local data" message, so the closer leaves it open for this
		// wait.
		waitForDialog("Base interaction on the-harbour-light?");
	}

	@Test
	public void chattyBooksSetsTheBookOfItsSettings () {
		BookChatter chatter = Fixtures.find(host(new ChattyBooks(), "settings", "[[chattybook the-glass-teapot]]"), BookChatter.class);
		assertEquals("the-glass-teapot", chatter.bookName);
		assertEquals(3, chatter.nChapters);
	}

	@Test
	public void chattyBooksAppletSetsItsBookAndStartsLearning () throws Exception {
		// ChattyBooksApplet takes its book from a "book" parameter instead of a settings string.
		BookChatter chatter = Fixtures.find(host(new ChattyBooksApplet(), "book", "the-harbour-light"), BookChatter.class);
		assertEquals("the-harbour-light", chatter.bookName);
		waitForDialog("Base interaction on the-harbour-light?");
	}

	@Test
	public void midiArrangerPutsAnArrangerInTheApplet () {
		Arranger arranger = Fixtures.find(host(new MidiArranger()), Arranger.class);
		assertTrue(arranger.isApplet && arranger.isShowing());
		assertTrue(arranger.sequencer.isOpen());
	}
}
