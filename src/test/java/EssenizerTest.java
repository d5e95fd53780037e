/*
 * Tests the Essenizer as a user would reach it. One RP window is opened once, the Essenizer is
 * attached through its "Add interface" command, and every test then shares that instance through
 * static fields. The server process that answers kern and score requests is started before any of
 * this. Most tests act through the panel's click menu and the dialogs it opens, answering them
 * from the test thread. A reset after each test brings the panel back to the first "czech" song,
 * and it waits for that song's images before the next test starts.
 */
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.function.BooleanSupplier;

import javax.sound.midi.MidiSystem;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The Essenizer's jobs as a user runs them: attached through Replexer's "Add interface", driven
    through its click menu, with the kern and score servers' stand-in started here. */
public class EssenizerTest {

	static Process stub;
	static RP rp;
	static Essenizer es;
	/**
	 * Read when the class loads, before any test can fetch kern data, so that detach deletes the
	 * data/kern folder only when this run created it.
	 */
	static boolean hadKernCache = new File("data/kern").exists();

	@BeforeClass
	public static void attach () throws Exception {
		stub = Fixtures.startStubServer();
		rp = new RP("standalone");
		// Posted rather than waited on, because the command shows a choice that the following
		// click must answer from this thread.
		SwingUtilities.invokeLater(() -> rp.applyCommand("Add interface"));
		click("Essenizer");
		waitFor(() -> rp.essenizer != null && rp.essenizer.isShowing());
		es = rp.essenizer;
		// Starts the first test from the same state that reset leaves after each later one.
		new EssenizerTest().reset();
	}

	@AfterClass
	public static void detach () throws Exception {
		stub.destroy();
		((JFrame)rp.displayFrame).removeWindowListener(rp);  // closing it would end the JVM
		((JFrame)rp.displayFrame).dispose();
		// The sequencer stays null until something has been played, which may never happen in a
		// run.
		if (es.sequencer != null) es.sequencer.close();
		if (!hadKernCache && new File("data/kern").exists())
			Files.walk(new File("data/kern").toPath()).sorted(Comparator.reverseOrder()).map(p -> p.toFile()).forEach(File::delete);
	}

	/** Every other window is closed, nothing is learnt, and the first song of "czech" is shown with its images. */
	@After
	public void reset () throws Exception {
		// All of the reset runs in one event-thread task, so the panel never paints a half-reset
		// song between the steps.
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && w != rp.displayFrame) w.dispose();
			if (es.sequencer != null) es.sequencer.stop();
			rp.fullReset();
			es.databaseName = "czech";
			es.songNumber = 0;
			es.repaint();
		});
		// The small score image arrives after the song is set, so each test begins only once it is
		// there.
		waitFor(() -> es.getSongDetails().on("score-small") != null);
	}

	// helpers ====================================================================================

	/** Waits until ok holds, asked on the event thread as the program asks. */
	static void waitFor (BooleanSupplier ok) throws Exception {
		// One-element arrays let the lambdas write a result that this thread can read after
		// invokeAndWait returns.
		boolean[] done = {false};
		for (int i = 0; ; i++) {
			SwingUtilities.invokeAndWait(() -> done[0] = ok.getAsBoolean());
			if (done[0]) return;
			// About 600 tries of 50 ms each, so it gives up after roughly 30 seconds plus the time
			// spent on the event thread.
			if (i > 600) fail("timed out");
			Thread.sleep(50);
		}
	}

	static <T extends Component> T find (Container c, Class<T> type, String text) {
		for (Component child : c.getComponents()) {
			// The search is depth first and returns the first match in component order. A non-null
			// text casts the match to AbstractButton, so text should only be given for button
			// types.
			if (type.isInstance(child) && (text == null || text.equals(((AbstractButton)child).getText())))
				return type.cast(child);
			if (child instanceof Container) {
				T t = find((Container)child, type, text);
				if (t != null) return t;
			}
		}
		return null;
	}

	/** The newest showing window holding a component of that type (a button with that text). */
	static <T extends Component> T findShowing (Class<T> type, String text) throws Exception {
		Object[] found = {null};
		waitFor(() -> {
			Window[] ws = Window.getWindows();
			// Walks the window array from its end and stops at the first showing window that holds
			// a match.
			for (int i = ws.length-1; i >= 0 && found[0] == null; i--)
				if (ws[i].isShowing()) found[0] = find(ws[i], type, text);
			return found[0] != null;
		});
		return type.cast(found[0]);
	}

	static void click (String text) throws Exception {
		AbstractButton b = findShowing(AbstractButton.class, text);
		SwingUtilities.invokeAndWait(b::doClick);
	}

	static Window window (String title) throws Exception {
		Window[] found = {null};
		waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && title.equals(w instanceof Frame ? ((Frame)w).getTitle() : ((Dialog)w).getTitle()))
					found[0] = w;
			return found[0] != null;
		});
		return found[0];
	}

	static String text (String title) throws Exception {
		// Returns the text of the first text area found in that window.
		return find((Container)window(title), JTextArea.class, null).getText();
	}

	/** A click on the panel, then item from its menu; answers are the buttons of the dialogs after it. */
	static void menu (String item, String... answers) throws Exception {
		boolean[] done = {false};
		SwingUtilities.invokeLater(() -> {
			// The release is posted, not waited for, because mouseReleased opens a modal menu and
			// does not return until an item is chosen. The menu's modal loop keeps pumping events,
			// so the invokeAndWait calls in click still run in the meantime.
			es.mouseReleased(new MouseEvent(es, MouseEvent.MOUSE_RELEASED, 0, 0, 20, 20, 1, false));
			done[0] = true;
		});
		click(item);
		// Each answer waits until a button with that text is showing, so answers are given in the
		// order the dialogs appear.
		for (String answer : answers)
			click(answer);
		// Waits until mouseReleased has returned, meaning the chosen action and all of its dialogs
		// have finished.
		waitFor(() -> done[0]);
	}

	/** RP's Absorb button, with the Essenizer's song as input. */
	static void absorb () throws Exception {
		SwingUtilities.invokeAndWait(() -> rp.applyCommand("Absorb"));
		// Waits for rp.runCom to be cleared before the test goes on.
		waitFor(() -> rp.runCom == null);
	}

	// jobs =======================================================================================

	@Test
	public void firstSongShowsTitleMeterKeyAndCrammedScore () throws Exception {
		Vec song = es.getSongDetails();
		assertEquals("Over the Hill Road", song.on("title"));
		assertEquals("2/4", song.on("meter"));
		assertEquals("", song.on("key"));
		assertEquals(22, song.vecOn("kernCodes").length());
		BufferedImage crammed = (BufferedImage)song.on("crammed-score");
		// The crammed score is held to at most 120 pixels high but is still wider than 100.
		assertTrue(crammed.getHeight() <= 120 && crammed.getWidth() > 100);
	}

	@Test
	public void arrowKeysWheelSelectDatabaseAndSelectSongsChangeTheSong () throws Exception {
		Point at = es.getLocationOnScreen();
		Robot robot = new Robot();
		robot.mouseMove(at.x + 20, at.y + 20);
		// Only the press is sent here. The release at the end of the test opens the menu, which is
		// then closed with "stop".
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);  // the press of a click gives the panel the keys
		waitFor(es::isFocusOwner);
		robot.keyPress(KeyEvent.VK_UP);
		robot.keyRelease(KeyEvent.VK_UP);
		// With the first song shown, the up key moves to czech02 and the down key moves back to
		// czech01.
		waitFor(() -> "czech02".equals(es.getSongName()));
		robot.keyPress(KeyEvent.VK_DOWN);
		robot.keyRelease(KeyEvent.VK_DOWN);
		waitFor(() -> "czech01".equals(es.getSongName()));
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);  // the release opens the menu
		click("stop");
		// A wheel rotation of -1 moves forward one song, the same way the up key does.
		SwingUtilities.invokeAndWait(() -> es.mouseWheelMoved(new MouseWheelEvent(es, MouseEvent.MOUSE_WHEEL, 0, 0, 20, 20, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, -1)));
		assertEquals("czech02", es.getSongName());
		// Like the images, the key detail is filled in after the song changes, so the test waits
		// for it.
		waitFor(() -> "b-".equals(es.getSongDetails().on("key")));
		menu("selectDatabase", "deutschl/erk");
		assertEquals("erk01", es.getSongName());
		menu("selectSong(s)", "erk02", "OK");
		assertEquals("erk02", es.getSongName());
		// Choosing two songs moves the panel to the "derivations" database and names the result by
		// joining the two song numbers with "+".
		menu("selectSong(s)", "erk01", "erk02", "OK");
		assertEquals("derivations", es.databaseName);
		assertEquals("erk01+02", es.getSongName());
		assertTrue(es.getKernCodes(false).hasMember("."));
	}

	@Test
	public void playSoundsStopStopsAndPlayKernPlaysTheServersMidi () throws Exception {
		menu("play");
		assertTrue(es.sequencer.isRunning());
		menu("stop");
		assertFalse(es.sequencer.isRunning());
		menu("playKern");
		assertTrue(es.sequencer.isRunning());
		assertTrue(es.sequencer.getSequence().getTracks()[0].size() > 40);
		menu("stop");
	}

	@Test
	public void showScoreOpensTheScore () throws Exception {
		menu("showScore");
		ScoreView view = find((Container)window("czech01"), ScoreView.class, null);
		assertSame(es.getSongDetails().on("score"), view.image);
	}

	@Test
	public void saveWritesTheMidiAndThreeImages () throws Exception {
		File dir = Files.createTempDirectory("essen").toFile();
		boolean[] done = {false};
		SwingUtilities.invokeLater(() -> {
			es.mouseReleased(new MouseEvent(es, MouseEvent.MOUSE_RELEASED, 0, 0, 20, 20, 1, false));
			done[0] = true;
		});
		click("save");
		// One save opens four choosers in turn: one for the MIDI file and one for each of the
		// three images checked below.
		for (int i = 0; i < 4; i++) {
			JFileChooser chooser = findShowing(JFileChooser.class, null);
			SwingUtilities.invokeAndWait(() -> {
				// Keeps the suggested file name but places the file in the temporary folder.
				chooser.setSelectedFile(new File(dir, chooser.getSelectedFile().getName()));
				chooser.approveSelection();
			});
			waitFor(() -> !chooser.isShowing());
		}
		waitFor(() -> done[0]);
		// czech01 has 22 kern codes, as the first test checks, so its track must hold at least 66
		// events.
		assertTrue(MidiSystem.getSequence(new File(dir, "czech01.mid")).getTracks()[0].size() >= 3*22);
		for (String image : new String[] {"score", "score-small", "crammed-score"})
			assertTrue(new File(dir, "czech01-"+image+".jpg").length() > 0);
		for (File f : dir.listFiles()) f.delete();
		dir.delete();
	}

	@Test
	public void absorbThenMakeMakesADerivationThatPlays () throws Exception {
		absorb();
		SwingUtilities.invokeAndWait(() -> rp.applyCommand("Make"));
		waitFor(() -> rp.runCom == null);
		assertEquals("derivations", es.databaseName);
		assertTrue(es.getSongName().endsWith("-replex"));
		assertTrue(es.sequencer.isRunning());
		waitFor(() -> es.getSongDetails().on("crammed-score") != null);
	}

	@Test
	public void testShowsPrecisionAndRecall () throws Exception {
		menu("test");
		assertTrue(text("stats").matches("(?s).*Precision=[0-9.]+\\s+Recall=1.0\\s.*"));
	}

	@Test
	public void testAllWritesStatsThatShowPhrasePredictionGraphs () throws Exception {
		File stats = new File("essenPhrasePredictionStats.txt");
		try {
			menu("testAll");
			Vec v = new Vec(stats, true);
			// Expects one line for each subset map entry but one, plus four more lines.
			assertEquals(es.subsetMap.length()-1+4, v.length());
			assertEquals(2, v.vecWithHead("deutschl/erk").intAt(1));
			window("Phrasing/transform correspondence").dispose();
			assertEquals("ukraina01", es.getSongName());
			menu("showPhrasePrediction");
			window("Phrasing/transform correspondence");
		} finally {
			stats.delete();
		}
	}

	@Test
	public void showEncodingsAndShowKeyGroups () throws Exception {
		menu("showEncodings");
		assertTrue(text("kern").startsWith("!!!OTL: Over the Hill Road"));
		assertTrue(text("gmn").contains("\\meter<\"2/4\">"));
		assertTrue(text("non-crammed gmn").contains("\\bar"));
		assertFalse(text("crammed gmn").contains("\\bar"));
		menu("showKeyGroups");
		assertTrue(text("params for czech").contains("[b- [[czech02 19]]]"));
	}

	@Test
	public void importKernDataPlaysTheInputAsADerivation () throws Exception {
		// a song's own name, imported twice, names two new instances and leaves the song's details
		absorb();
		menu("importKernData");
		String first = es.getSongName();
		menu("importKernData");
		// Importing the same song twice makes two different instances, each named with "czech01#"
		// and a suffix, while czech01's own details stay as they were.
		assertTrue(first.startsWith("czech01#") && es.getSongName().startsWith("czech01#") && !first.equals(es.getSongName()));
		assertEquals("Over the Hill Road", es.songDetails.vecOn("czech01").on("title"));
		rp.inputTextArea.setText("4c 4d 4e 2f");
		rp.setInputName("four-notes");
		menu("importKernData");
		assertEquals("derivations", es.databaseName);
		assertEquals("Name: four-notes", es.getSongDetails().on("header"));
		assertTrue(new Vec("4c 4d 4e 2f").equals(es.getKernCodes(false)));
		assertTrue(es.sequencer.isRunning());
	}

	@Test
	public void makerOpensAgainAfterItsWindowIsClosed () throws Exception {
		absorb();
		menu("maker");
		JFrame frame = es.maker.frame;
		assertTrue(frame.isShowing());
		// Sends the same WINDOW_CLOSING event that the window's close box would send.
		SwingUtilities.invokeAndWait(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
		menu("maker");
		assertTrue(es.maker.frame.isShowing());
	}

	@Test
	public void deriveGroupModelCompressesToTheBaseSong () throws Exception {
		menu("selectDatabase", "deutschl/erk");
		menu("selectSong(s)", "erk01", "erk02", "OK");
		absorb();
		menu("deriveGroupModel", "erk01");
		assertTrue(new Vec("erk01.").equals(rp.refiner.refinements.vecAt(-1)));
		assertEquals(15, rp.refiner.refinements.vecAt(0).length());
	}

	// Essenizer finds

	/** Dots, a natural, beam letters and a fermata, a rest and a low note play and render as written (finds 3, 18, 27, 33, 50). */
	@Test
	public void kernCodesPlayAndRenderAsWritten () throws Exception {
		Vec codes = new Vec("8..c 16c 4en 8ccL 4d; 8r 4GG");
		Track t = es.translateToMidi(codes).getTracks()[0];
		String on = "";
		for (int i = 0; i < t.size(); i++)
			if (t.get(i).getMessage() instanceof ShortMessage && ((ShortMessage)t.get(i).getMessage()).getCommand() == ShortMessage.NOTE_ON)
				on += ((ShortMessage)t.get(i).getMessage()).getData1()+"@"+t.get(i).getTick()+" ";
		// With a quarter note of 512 ticks, each onset follows from the one before. 8.. lasts
		// 256+128+64=448, 16 lasts 128 (so the next onset is 576), 4 lasts 512 (1088), 8 lasts 256
		// (1344), and 4d; lasts 512 (1856), which shows the fermata adds no length. The 8r rest
		// adds 256, so GG starts at 2112. The pitches are 60 for c, 64 for e, 72 for cc, 62 for d
		// and 43 for GG.
		assertEquals("60@0 60@448 64@576 72@1088 62@1344 43@2112 ", on);
		assertEquals("\\staff<1> \\clef<\"treble\"> c1/8.. c1/16 e1/4 c2/8 d1/4 _/8 g-1/4", es.getGMNcodes(codes, true, new Vec()).toString(" "));
	}

	/** A palette image from the score server (white first in its palette) is read by its colours, not its indices. */
	@Test
	public void scoreHeightIsFoundInAPaletteImage () throws Exception {
		byte[] whiteBlack = {-1, 0};
		BufferedImage score = new BufferedImage(100, 200, BufferedImage.TYPE_BYTE_BINARY, new IndexColorModel(1, 2, whiteBlack, whiteBlack, whiteBlack));
		Graphics g = score.getGraphics();
		g.fillRect(0, 0, 100, 200);
		g.setColor(Color.black);
		g.drawLine(0, 50, 99, 50);
		// The expected 80 is the row of the drawn black line, 50, plus the 30 passed in.
		assertEquals(80, es.getEffectiveHeight(score, 30));
	}

	/** A song list that cannot be fetched is an error, not an empty list for getSongName to index. */
	@Test
	public void aSongListThatCannotBeFetchedIsAnError () throws Exception {
		Essenizer other = new Essenizer(rp.refiner);
		other.kernServer = "kern.example";
		// assertThrows returns the thrown Error, so its message can be checked.
		assertEquals("Cannot get song names from czech", assertThrows(Error.class, other::getSongNames).getMessage());
	}

	// Maker, MakeFinder

	@Test
	public void makerPlayWithoutACuePointMarksTheFirstSymbolFirst () throws Exception {
		absorb();
		menu("maker");
		Maker maker = es.maker;
		AbstractButton play = find(maker.frame.getContentPane(), AbstractButton.class, "Play");
		SwingUtilities.invokeAndWait(play::doClick);
		SwingUtilities.invokeAndWait(play::doClick);  // Stop
		// Gives the stop time to take effect before the mark is sent by hand.
		Thread.sleep(200);
		maker.meta(new javax.sound.midi.MetaMessage(0, "0".getBytes(), 1));  // the played mark of symbol 0
		assertEquals(0, maker.sequencerIndex);
	}
}
