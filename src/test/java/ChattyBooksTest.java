import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The ChattyBooks jobs, through BookChatter as ChattyBooks.main builds it and as Replexer attaches it. The book site is
 * the stand-in stubs/StubServer.java, reached as a proxy; the dialogs are answered from the test thread.
 */
public class ChattyBooksTest {

	static final String BOOK = "the-harbour-light";
	static Process server;
	static Map<File,byte[]> kept = new HashMap<File,byte[]>();
	static Set<String> answered = new HashSet<String>();
	static List<String> menu = new ArrayList<String>();

	@BeforeClass
	public static void startServer () throws Exception {
		Vec.setTracing(false);
		// Each test deletes the -CB.txt caches, so their contents are kept here and written back
		// when the class ends.
		for (File f : caches()) kept.put(f, Files.readAllBytes(f.toPath()));
		server = Fixtures.startStubServer();
	}

	/** Each test starts as a first run: no windows, and none of the book site's files cached in data/. */
	@Before
	public void clean () throws Exception {
		closeWindows();
		for (File f : caches()) f.delete();
	}

	@AfterClass
	public static void stopServer () throws Exception {
		// Deletes what the last test cached before the kept files are restored, so only the caches
		// that existed at the start remain.
		new ChattyBooksTest().clean();
		for (Map.Entry<File,byte[]> e : kept.entrySet()) Files.write(e.getKey().toPath(), e.getValue());
		server.destroy();
		// Removes the proxy settings through which the book site was reached, so they do not
		// outlast this class in the JVM.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	static File[] caches () { return new File("data").listFiles((dir, name) -> name.endsWith("-CB.txt")); }

	/** As on quitting: RP frames stop listening first, since their closing would end the JVM; disposed on the event thread, as in ReplexerTest. */
	static void closeWindows () throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows()) {
				// Every JFrame open here must have a component in its content pane, or
				// getComponent(0) throws.
				if (w instanceof JFrame && ((JFrame)w).getContentPane().getComponent(0) instanceof RP)
					w.removeWindowListener((RP)((JFrame)w).getContentPane().getComponent(0));
				w.dispose();
			}
		});
	}

	/** Starts the program as "java ChattyBooks" does and returns the chatter in its new frame. */
	static BookChatter start () throws Exception {
		// Window.getWindows also lists windows disposed earlier, so only a frame absent from this
		// snapshot counts as the one main just built.
		Set<Window> old = new HashSet<Window>(Arrays.asList(Window.getWindows()));
		ChattyBooks.main(new String[0]);
		// No waiting here: main must have created the frame by the time it returns, or this
		// throws.
		for (Window w : Window.getWindows())
			if (!old.contains(w) && w instanceof JFrame && "Chatty Books v.1".equals(((JFrame)w).getTitle()))
				return (BookChatter)((JFrame)w).getContentPane().getComponent(0);
		throw new AssertionError("no ChattyBooks window");
	}

	/**
	 * Until done, answers each dialog that shows one of the texts in rules (text, answer pairs): an option pane whose
	 * message holds the text (answer OK or Cancel), a file chooser offering such a file (Save or Cancel), or a menu
	 * with a button so labelled (pressed). "Got local data" notes are dismissed.
	 */
	static void drive (BooleanSupplier done, String... rules) throws Exception {
		answered.clear();
		for (long end = System.currentTimeMillis() + 60000; !done.getAsBoolean(); Thread.sleep(100)) {
			assertTrue("not done; answered "+answered, System.currentTimeMillis() < end);
			for (Window w : Window.getWindows()) {
				if (!(w instanceof JDialog) || !w.isShowing()) continue;
				Thread.sleep(100);  // a modal dialog shown off the event thread and closed at once waits forever
				JOptionPane pane = Fixtures.find(w, JOptionPane.class);
				JFileChooser chooser = Fixtures.find(w, JFileChooser.class);
				// A chooser must propose a file, since its name is read. Any other dialog gets an
				// empty text, which no non-empty key matches.
				String text = pane != null ? String.valueOf(pane.getMessage()) : chooser != null ? chooser.getSelectedFile().getName() : "";
				// These notes are accepted whatever the rules say, and the rules are still tried
				// afterwards.
				if (text.startsWith("Got local data")) SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.OK_OPTION));
				// Rules are text, answer pairs, so an odd count throws. Every matching rule fires,
				// in order, so one dialog can receive several answers.
				for (int i = 0; i < rules.length; i += 2) {
					String key = rules[i], answer = rules[i+1];
					if (pane != null && text.contains(key))
						SwingUtilities.invokeAndWait(() -> pane.setValue(answer.equals("OK") ? JOptionPane.OK_OPTION : JOptionPane.CANCEL_OPTION));
					else if (chooser != null && text.contains(key))
						SwingUtilities.invokeAndWait(() -> { if (answer.equals("Save")) chooser.approveSelection(); else chooser.cancelSelection(); });
					else if (pane == null && chooser == null && button(w, key) != null) {
						menu.clear();
						// Records every sibling button's label for the tests to check. Each
						// sibling must be a JButton, or the cast throws.
						for (Component b : ((Container)button(w, key).getParent()).getComponents()) menu.add(((JButton)b).getText());
						SwingUtilities.invokeAndWait(() -> button(w, key).doClick());
					} else continue;
					// The done tests read this set, as in answered.contains("ready").
					answered.add(key);
					Thread.sleep(200);
				}
			}
		}
	}

	static JButton button (Container c, String label) {
		for (Component child : c.getComponents()) {
			JButton found = child instanceof JButton && label.equals(((JButton)child).getText()) ? (JButton)child
				: child instanceof Container ? button((Container)child, label) : null;
			if (found != null) return found;
		}
		return null;
	}

	/**
	 * invokeLater rather than invokeAndWait: the button may open a modal dialog on the event
	 * thread, and the test thread must stay free to answer it in drive.
	 */
	static void click (BookChatter c, String label) { SwingUtilities.invokeLater(() -> button(c, label).doClick()); }

	static void setBook (BookChatter c) throws Exception {
		click(c, "Set book");
		// nChapters stays -1 until a book is chosen, so the change marks the end of setting it.
		drive(() -> c.nChapters != -1, BOOK, "");
	}

	static void say (BookChatter c, String sentence) throws Exception {
		SwingUtilities.invokeAndWait(() -> { c.inputField.setText(sentence); c.inputField.postActionEvent(); });
	}

	/** The first sentence after the book is set: the book is learned, and the state saved or not. */
	static void learn (BookChatter c, String save) throws Exception {
		say(c, "Where is the light?");
		// Order of the answers: OK on "Base interaction", Save or Cancel for the rstate file, then
		// OK on "ready", which ends the wait.
		drive(() -> answered.contains("ready"), "Base interaction", "OK", "rstate", save, "ready", "OK");
	}

	/** The reply to the sentence, once it is shown. */
	static String chat (BookChatter c, String sentence) throws Exception { return chat(c, sentence, "Chatty-THL:"); }

	/** The reply to the sentence behind the label, once it is shown. */
	static String chat (BookChatter c, String sentence, String label) throws Exception {
		say(c, sentence);
		drive(() -> c.chatTextArea.getText().contains(label));
		String text = c.chatTextArea.getText();
		// Everything after the first occurrence of label is returned, so the area should hold only
		// one reply under that label.
		return text.substring(text.indexOf(label) + label.length()).trim();
	}

	static JFrame shown () {
		for (Window w : Window.getWindows())
			if (w.isShowing() && w instanceof JFrame && BOOK.equals(((JFrame)w).getTitle())) return (JFrame)w;
		return null;
	}

	/** The texts a tree view draws (a text turned upright is the fifth item of its command). */
	static Set<Object> drawn (RefinementDisplay display) throws Exception {
		Set<Object> texts = new HashSet<Object>();
		SwingUtilities.invokeAndWait(() -> {
			display.makeDrawComs();
			for (int i = 0; i < display.drawComs.length(); i++)
				texts.add(display.drawComs.vecAt(i).at(display.drawComs.vecAt(i).hasStringAt(2) ? 2 : 4));
		});
		return texts;
	}

	@Test
	public void setBookOffersTheSitesBooksAndCountsTheChapters () throws Exception {
		BookChatter c = start();
		setBook(c);
		assertEquals(Arrays.asList("the-glass-teapot", BOOK), menu);
		assertEquals(BOOK, c.bookName);
		assertEquals("stoker-bram", c.authorName);
		assertEquals(2, c.nChapters);
		assertTrue(new File("data/stoker-bram-CB.txt").exists());
	}

	@Test
	public void showBookShowsTheChapterTextAndCachesIt () throws Exception {
		BookChatter c = start();
		setBook(c);
		click(c, "Show book");
		drive(() -> shown() != null);
		String text = Fixtures.find(shown(), JTextArea.class).getText().replaceAll("\\s+", " ").trim();
		assertTrue(text.startsWith("The harbour light had been dark for seven years"));
		assertFalse(text.contains("<"));
		assertTrue(new File("data/"+BOOK+"-CB.txt").exists());
	}

	@Test
	public void firstSentenceLearnsTheBookAndSavesTheStateWithoutTheWholeBook () throws Exception {
		BookChatter c = start();
		setBook(c);
		learn(c, "Save");
		assertNotNull(c.refiner.getPatternNamed(BOOK+"-sentence"));
		assertNotNull(c.refiner.getPatternNamed(BOOK));
		Vec state = new Vec(new File("data/"+BOOK+"-rstate-CB.txt"), true);
		assertTrue(state.on("refinements") instanceof Vec);
		assertNull(state.on(BOOK));
		assertTrue(drawn(c.responseTreeDisplay).containsAll(Arrays.asList("harbour", "lamp")));
	}

	@Test
	public void nextSentenceGetsAGeneratedReplyAndFillsBothTreesThenAnotherBookReplies () throws Exception {
		BookChatter c = start();
		setBook(c);
		learn(c, "Cancel");
		String reply = chat(c, "The light is green.");
		assertFalse(reply.isEmpty());
		assertTrue(drawn(c.inputTreeDisplay).containsAll(Arrays.asList("user-input", "light", "green")));
		assertTrue(drawn(c.responseTreeDisplay).containsAll(Arrays.asList(reply.split(" +"))));
		click(c, "Set book");
		drive(() -> "the-glass-teapot".equals(c.bookName), "the-glass-teapot", "");
		learn(c, "Cancel");
		for (String word : chat(c, "The pot is hot.", "Chatty-TGT:").split(" +"))
			assertTrue(word, c.bookTextInput.hasMember(word));  // made from the new book
	}

	@Test
	public void secondStartUsesTheCachedTextAndTheStoredState () throws Exception {
		BookChatter first = start();
		setBook(first);
		learn(first, "Save");
		// This sentence is appended only to the cached copy, so finding it proves the second start
		// read the cache and not the site.
		try (FileWriter w = new FileWriter("data/"+BOOK+"-CB.txt", true)) { w.write("Zebras sing at the harbour wall.\n"); }
		// Windows only: data/ is not cleared, so the cache and stored state survive into the
		// second start.
		closeWindows();
		BookChatter c = start();
		setBook(c);
		say(c, "Who lit the lamp?");
		// With a stored state present, "Use stored state" is asked instead of the rstate file
		// chooser.
		drive(() -> answered.contains("ready"), "Base interaction", "OK", "Use stored state", "OK", "ready", "OK");
		assertTrue(c.bookText.hasMember("Zebras"));
		assertNotNull(c.refiner.getPatternNamed(BOOK+"-sentence"));
		assertFalse(chat(c, "The tower is dark.").isEmpty());
	}

	@Test
	public void attachedInsideReplexerItLearnsIntoTheReplexerAndChats () throws Exception {
		Replexer.main(new String[] {new String("standalone")});
		RP rp = null;
		for (Window w : Window.getWindows())
			if (w.isShowing() && w instanceof JFrame && ((JFrame)w).getContentPane().getComponent(0) instanceof RP)
				rp = (RP)((JFrame)w).getContentPane().getComponent(0);
		RP r = rp;
		// Run off the test thread so the test thread can answer the dialog that "Add interface"
		// opens; it is joined once the chatter exists.
		Thread adding = new Thread(() -> r.applyCommand("Add interface"));
		adding.start();
		drive(() -> r.bookChatter != null, "ChattyBooks", "");
		adding.join();
		BookChatter c = rp.bookChatter;
		// Inside Replexer, the response tree is RP's own display.
		assertSame(rp.display, c.responseTreeDisplay);
		setBook(c);
		learn(c, "Cancel");
		assertTrue(rp.inputTextArea.getText().startsWith("The harbour light had been dark"));
		assertTrue(drawn(rp.display).containsAll(Arrays.asList("harbour", "lamp")));
		String reply = chat(c, "The light is green.");
		assertTrue(drawn(rp.display).containsAll(Arrays.asList(reply.split(" +"))));
	}

	// BookChatter

	@Test
	public void aSentenceSentWhileTheBookIsLearnedWaitsItsTurnAndGetsTheReply () throws Exception {
		BookChatter c = start();
		setBook(c);
		say(c, "Where is the light?");
		// Sent while the first sentence is still being learned, so it must wait.
		say(c, "The light is green.");
		drive(() -> c.chatTextArea.getText().contains("Chatty-THL:"), "Base interaction", "OK", "rstate", "Cancel", "ready", "OK");
		// The reply goes to the later sentence.
		assertEquals("The light is green.", c.userInput);
	}
}
