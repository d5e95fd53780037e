/*
 * Drives the Replexer program much as a user would. Most tests start it through Replexer.main,
 * take the RP from the frame it opens, issue commands through applyCommand, and check the
 * refiner's hierarchies, the text areas and the texts that displays draw. Modal dialogs are
 * answered by helper threads that are started before the command that opens them. Each helper
 * polls the showing dialogs, pauses, and acts on the event thread. Commands that run on their own
 * thread are awaited by polling runCom until it is null. The later tests call Refiner, Pattern,
 * PGraphics, the display classes and Maker directly.
 */
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The jobs of the Replexer window, through RP as Replexer.main builds it; its dialogs are answered from another thread. */
public class ReplexerTest {

	/**
	 * These are exactly the distinct symbols of eg1's input "b c d b e d b f d b g d", so any made
	 * output must draw only from them.
	 */
	static final List<String> EG1_SYMBOLS = Arrays.asList("b", "c", "d", "e", "f", "g");

	@BeforeClass
	public static void quiet () { Vec.setTracing(false); }

	/**
	 * A window closed while standalone would end the JVM, so the RP frames stop listening first. They are disposed on
	 * the event thread: Swing's shared owner frame disposes itself there, dropping a dispose posted from another thread.
	 */
	@After
	public void closeWindows () throws Exception {
		for (Thread t : answerers) t.interrupt();  // an unanswered wait must not act on the next test's dialogs
		answerers.clear();
		// Every window is disposed, including dialogs and frames that are hidden.
		onEdt(() -> {
			for (Window w : Window.getWindows()) {
				// The component count is checked first, so an empty frame does not make
				// getComponent(0) throw.
				if (w instanceof JFrame && ((JFrame)w).getContentPane().getComponentCount() > 0 && ((JFrame)w).getContentPane().getComponent(0) instanceof RP)
					w.removeWindowListener((RP)((JFrame)w).getContentPane().getComponent(0));
				w.dispose();
			}
		});
	}

	/** Starts the program as "java Replexer arg" does, and returns the RP in the frame it opens. */
	static RP start (String arg) throws Exception {
		// The snapshot is taken before main, so that the frame it opens counts as new.
		Set<Window> before = windows();
		Replexer.main(new String[] {new String(arg)});  // a command-line argument is not interned
		JFrame frame = (JFrame)appeared(before, w -> w instanceof JFrame && ((JFrame)w).getContentPane().getComponent(0) instanceof RP);
		return (RP)frame.getContentPane().getComponent(0);
	}

	/**
	 * The result is a copy, so windows opened later do not change the snapshot.
	 */
	static Set<Window> windows () { return new HashSet<Window>(Arrays.asList(Window.getWindows())); }

	/**
	 * Polls every 50 ms for up to 20 s. A window counts only if it is showing, absent from the
	 * snapshot, and accepted by which.
	 */
	static Window appeared (Set<Window> before, Predicate<Window> which) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50))
			for (Window w : Window.getWindows())
				if (w.isShowing() && !before.contains(w) && which.test(w)) return w;
		fail("no window appeared");
		// fail throws, so this line is never reached, but Java still requires a return.
		return null;
	}

	/**
	 * Only JFrames can match, by a prefix of their title.
	 */
	static boolean titled (Window w, String prefix) { return w instanceof JFrame && ((JFrame)w).getTitle().startsWith(prefix); }

	/**
	 * A component of the right kind that fails which does not stop the search, which goes on into
	 * its children depth first.
	 */
	static <T> T find (Component c, Class<T> kind, Predicate<T> which) {
		if (kind.isInstance(c) && which.test(kind.cast(c))) return kind.cast(c);
		if (c instanceof Container)
			for (Component child : ((Container)c).getComponents()) {
				T found = find(child, kind, which);
				if (found != null) return found;
			}
		return null;
	}

	/** From another thread: waits for a dialog holding such a component, and acts on it as a user would. */
	static final List<Thread> answerers = new java.util.ArrayList<Thread>();

	/**
	 * Polls all windows every 50 ms for up to 20 s and acts at most once, on the first match, then
	 * ends. Tests call it before the command that opens the dialog, so the thread is already
	 * waiting when the dialog shows.
	 */
	static <T> void answer (Class<T> kind, Predicate<T> which, Consumer<T> act) {
		Thread t = new Thread(() -> {
			try {
				for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50))
					for (Window w : Window.getWindows()) {
						// Only showing Dialog windows are searched, so a matching component in a
						// frame is ignored.
						T c = w instanceof Dialog && w.isShowing() ? find(w, kind, which) : null;
						if (c != null) {
							Thread.sleep(100);  // an option pane clears its answer when it is first shown
							// The action runs on the event thread, where Swing components are
							// changed, and the helper waits for it to finish.
							SwingUtilities.invokeAndWait(() -> act.accept(c));
							return;
						}
					}
			} catch (InterruptedException e) {
			} catch (Exception e) { e.printStackTrace(); }
		});
		// The thread is kept so that closeWindows can interrupt it if it never fired.
		answerers.add(t);
		t.start();
	}

	/** Presses the button (or menu item) with this label in the next dialog showing one. */
	static void press (String label) { answer(AbstractButton.class, b -> label.equals(b.getText()), AbstractButton::doClick); }

	/** Sets the settings-dialog field labelled label (a choice starting with value, or the text), then presses OK. */
	static void settings (String... labelsAndValues) {
		// Waits for any dialog with an OK button and reads its arguments in label/value pairs. For
		// example, settings("display", "hierarchy") selects the first display choice whose text
		// starts with "hierarchy". Called with no arguments, it only presses OK.
		answer(AbstractButton.class, b -> "OK".equals(b.getText()), ok -> {
			Window w = SwingUtilities.getWindowAncestor(ok);
			for (int i = 0; i < labelsAndValues.length; i += 2) {
				String label = labelsAndValues[i], value = labelsAndValues[i+1];
				JLabel l = find(w, JLabel.class, x -> label.equals(x.getText()));
				Container row = l.getParent();
				// The field is taken to be the component right after the label in the same parent.
				Component field = row.getComponent(Arrays.asList(row.getComponents()).indexOf(l) + 1);
				if (field instanceof JComboBox) {
					JComboBox<?> box = (JComboBox<?>)field;
					// If no item starts with value, the selection is left as it was.
					for (int k = 0; k < box.getItemCount(); k++)
						if (box.getItemAt(k).toString().startsWith(value)) { box.setSelectedIndex(k); break; }
				} else ((JTextField)field).setText(value);
			}
			ok.doClick();
		});
	}

	/** Answers the next file chooser with this file. */
	static void choose (File file, File[] offered) {
		// Matches any file chooser. When offered is given, the file the chooser proposed is
		// recorded in offered[0] before it is replaced and approved.
		answer(JFileChooser.class, c -> true, c -> {
			if (offered != null) offered[0] = c.getSelectedFile();
			c.setSelectedFile(file);
			c.approveSelection();
		});
	}

	/** Waits for the command thread that applyCommand started. */
	static void waitRun (RP rp) throws InterruptedException {
		// Returns at once if runCom is already null, and fails after 60 s.
		for (long end = System.currentTimeMillis() + 60000; rp.runCom != null; Thread.sleep(50))
			assertTrue("the command thread did not end", System.currentTimeMillis() < end);
	}

	static RP absorbed (String input) throws Exception {
		RP rp = start(input);
		rp.applyCommand("Absorb");
		waitRun(rp);
		return rp;
	}

	/** Runs r on the event thread, where a display paints and handles its mouse. */
	static void onEdt (Runnable r) throws Exception { SwingUtilities.invokeAndWait(r); }

	/** The texts a display draws. */
	static Set<Object> drawn (RefinementDisplay display) throws Exception {
		// The draw commands are built on the event thread. Only commands holding a string at index
		// 2 add a text, and the set merges repeated texts.
		Set<Object> texts = new HashSet<Object>();
		onEdt(() -> {
			display.makeDrawComs();
			for (int i = 0; i < display.drawComs.length(); i++)
				if (display.drawComs.vecAt(i).hasStringAt(2)) texts.add(display.drawComs.vecAt(i).at(2));
		});
		return texts;
	}

	/**
	 * The text is split on runs of spaces. An empty area gives a one-element list holding "", not
	 * an empty list.
	 */
	static List<String> words (JTextArea area) { return Arrays.asList(area.getText().trim().split(" +")); }

	@Test
	public void argumentsOpenTheWindowWithThatInput () throws Exception {
		// The argument "standalone" is expected to load eg1's input, and "queen1" that stored
		// input under its own name.
		RP rp = start("standalone");
		assertEquals("b c d b e d b f d b g d", rp.inputTextArea.getText().trim());
		assertEquals("eg1", rp.absorptionSettings.stringOn("inputName"));
		rp = start("queen1");
		assertEquals("c c d b c d e e f e d c d c b c", rp.inputTextArea.getText().trim());
		assertEquals("queen1", rp.absorptionSettings.stringOn("inputName"));
	}

	@Test
	public void absorbBuildsTheHierarchyAndMakeAReplexOfItsSymbols () throws Exception {
		RP rp = absorbed("standalone");
		Vec levels = rp.refiner.getRefinementHierarchy("eg1");
		// Four levels are expected: the twelve input symbols, four $0, two $1, and the name eg1 at
		// the top.
		assertEquals("[[b c d b e d b f d b g d] [$0 $0 $0 $0] [$1 $1] [eg1]]", levels.toString());
		assertEquals("Replexer - [eg1]", ((JFrame)rp.displayFrame).getTitle());
		assertTrue(rp.messageTextArea.getText().trim().startsWith("Accommodated input ("));
		assertTrue(drawn(rp.display).containsAll(Arrays.asList("eg1", "$1", "$0", "b")));
		rp.applyCommand("Make");
		waitRun(rp);
		// Make is expected to produce as many symbols as the input has, twelve, all taken from
		// eg1's symbols.
		assertEquals(12, words(rp.outputTextArea).size());
		assertTrue(EG1_SYMBOLS.containsAll(words(rp.outputTextArea)));
		assertEquals("Generated 12 data", rp.messageTextArea.getText().trim());
		for (String input : new String[] {"queen1", "eg1"}) {  // eg1 absorbed again is the newest hierarchy
			// The answer is queued before Set input, whose dialog picks the stored input by its
			// button label.
			press(input);
			rp.applyCommand("Set input");
			rp.applyCommand("Absorb");
			waitRun(rp);
		}
		// The last absorbed hierarchy is eg1 again, so twelve symbols from eg1 are expected once
		// more.
		rp.applyCommand("Make");
		waitRun(rp);
		assertEquals(12, words(rp.outputTextArea).size());
		assertTrue(EG1_SYMBOLS.containsAll(words(rp.outputTextArea)));
	}

	@Test
	public void setInputFromStoredInputsClipboardGrammarAndDataFile () throws Exception {
		RP rp = start("standalone");
		press("eg2");
		rp.applyCommand("Set input");
		assertEquals("a b c d b c e b c f b c", rp.inputTextArea.getText().trim());
		assertEquals("eg2", rp.absorptionSettings.stringOn("inputName"));
		// Hiding the dialog instead of pressing a button counts as dismissing it, so the input
		// name must stay eg2.
		answer(AbstractButton.class, b -> "eg3".equals(b.getText()), b -> SwingUtilities.getWindowAncestor(b).setVisible(false));
		rp.applyCommand("Set input");  // dismissed
		assertEquals("eg2", rp.absorptionSettings.stringOn("inputName"));
		// The clipboard is filled before <clipboard> is chosen, so that choice has known text to
		// take.
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection("x y z"), null);
		press("<clipboard>");
		rp.applyCommand("Set input");
		assertEquals("x y z", rp.inputTextArea.getText().trim());
		Set<Window> before = windows();
		press("<CFG1>");
		rp.applyCommand("Set input");
		appeared(before, w -> titled(w, "Context-free Grammar"));
		// Four groups of "b", one of c, e, f or g, then "d" are expected, with the last space
		// optional.
		assertTrue(rp.inputTextArea.getText().trim().matches("(b [cefg] d ?){4}"));
		// The file is written into data/ and its name is given as the command. The finally block
		// deletes it even when the assertion fails.
		File file = new File("data", "rptest-input.txt");
		Files.write(file.toPath(), "p q r".getBytes());
		try {
			rp.applyCommand(file.getName());
			assertEquals("p q r", rp.inputTextArea.getText().trim());
		} finally { file.delete(); }
	}

	@Test
	public void typingRenamesTheInputAndCtrlKeysResizeTheFont () throws Exception {
		RP rp = start("standalone");
		// The size is read from the input area but later compared against the output area too, so
		// both areas must start with the same font size.
		int size = rp.inputTextArea.getFont().getSize();
		// A plain key release in the input area is expected to rename the input "unnamed".
		rp.keyReleased(new KeyEvent(rp.inputTextArea, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_A, 'a'));
		assertEquals("unnamed", rp.absorptionSettings.stringOn("inputName"));
		rp.keyReleased(new KeyEvent(rp.inputTextArea, KeyEvent.KEY_RELEASED, 0, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_EQUALS, '='));
		assertEquals(size + 1, rp.inputTextArea.getFont().getSize());
		rp.keyReleased(new KeyEvent(rp.outputTextArea, KeyEvent.KEY_RELEASED, 0, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_MINUS, '-'));
		assertEquals(size - 1, rp.outputTextArea.getFont().getSize());
	}

	@Test
	public void customAbsorbWithAGroupEndSymbolAndWithAFileMask () throws Exception {
		RP rp = start("standalone");
		// The two dots are kept as tokens, so the first refinement has 12 entries: ten letters and
		// two dots.
		rp.inputTextArea.setText("a b a b a b . c d c d .");
		settings("groupEndSymbol", ".", "inputName", "grouped");
		rp.applyCommand("Absorb ...");
		waitRun(rp);
		assertEquals(".", rp.refiner.groupEndSymbol);
		assertEquals("grouped", rp.refiner.inputNames.stringAt(-1));
		assertEquals(12, rp.refiner.refinements.vecAt(0).length());
		File a = new File("data", "rptest-a.txt"), b = new File("data", "rptest-b.txt");
		Files.write(a.toPath(), "a b c a b c a b c".getBytes());
		Files.write(b.toPath(), "x y x y x y".getBytes());
		try {
			rp.absorptionSettings.add("groupEndSymbol", "rptest-?.txt");  // the mask a user gives
			// With no pairs, the dialog's OK is pressed with the mask left in place.
			settings();
			rp.applyCommand("Absorb ...");
			waitRun(rp);
			// Each file that matches the mask is absorbed under its own file name.
			assertEquals("[a b c a b c a b c]", rp.refiner.getRefinementHierarchy("rptest-a.txt").vecAt(0).toString());
			assertEquals("[x y x y x y]", rp.refiner.getRefinementHierarchy("rptest-b.txt").vecAt(0).toString());
		} finally { a.delete(); b.delete(); }
	}

	@Test
	public void makerWindowMakesShowsAndPuts () throws Exception {
		RP rp = absorbed("standalone");
		press("eg1");
		rp.applyCommand("Make ...");
		waitRun(rp);
		// Make ... with eg1 chosen is expected to leave the maker's frame showing.
		assertTrue(rp.maker.frame.isShowing());
		find(rp.maker.frame, AbstractButton.class, b -> "Make".equals(b.getText())).doClick();
		Set<Window> before = windows();
		find(rp.maker.frame, AbstractButton.class, b -> "Show".equals(b.getText())).doClick();
		assertNotNull(find(appeared(before, w -> w instanceof JFrame), RefinementDisplay.class, d -> true));
		find(rp.maker.frame, AbstractButton.class, b -> "Put".equals(b.getText())).doClick();
		assertEquals(12, words(rp.outputTextArea).size());
		assertTrue(EG1_SYMBOLS.containsAll(words(rp.outputTextArea)));
		// Put is expected to copy the maker's instance, joined by single spaces, into the output
		// area.
		assertEquals(rp.maker.getInstance().toString(" "), rp.outputTextArea.getText().trim());
	}

	@Test
	public void displayMenuShowsEachViewAndGraphsLeaveTheCurveAlone () throws Exception {
		RP rp = absorbed("standalone");
		// Each mode is chosen before Display and must open a window titled eg1 whose display draws
		// at least one text.
		for (String mode : new String[] {"tree", "and/or-tree", "n-grams", "grammar", "listing", "rules", "hierarchy"}) {
			Set<Window> before = windows();
			press(mode);
			rp.applyCommand("Display");
			RefinementDisplay view = find(appeared(before, w -> titled(w, "eg1")), RefinementDisplay.class, d -> true);
			assertTrue(mode, drawn(view).size() > 0);
		}
		// The curve is recorded first, so that showing Graphs twice can be checked to leave it
		// unchanged.
		String curve = rp.refiner.meanInformationCurve.toString();
		for (int i = 0; i < 2; i++) {
			Set<Window> before = windows();
			press("Graphs");
			rp.applyCommand("Display");
			appeared(before, w -> titled(w, "Information rise (5.09 bits)"));
		}
		assertEquals(curve, rp.refiner.meanInformationCurve.toString());
	}

	@Test
	public void clickOnAPopupDisplayWritesItsEps () throws Exception {
		RP rp = absorbed("standalone");
		Set<Window> before = windows();
		// A right-button release on the main display at (5,5) is expected to open a separate tree
		// window titled eg1.
		onEdt(() -> rp.display.mouseReleased(new MouseEvent(rp.display, MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON3)));
		RefinementDisplay tree = find(appeared(before, w -> titled(w, "eg1")), RefinementDisplay.class, d -> true);
		assertTrue(drawn(tree).contains("eg1"));
		File eps = File.createTempFile("replexer", ".eps"), offered[] = {null};
		eps.deleteOnExit();
		// The chooser answer is queued before the left click on that window, which asks where to
		// write the EPS.
		choose(eps, offered);
		onEdt(() -> tree.mouseReleased(new MouseEvent(tree, MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1)));
		// The chooser is expected to propose pics/temp.eps, but the test writes to its own
		// temporary file instead.
		assertEquals(new File("pics", "temp.eps").getAbsoluteFile(), offered[0].getAbsoluteFile());
		String text = new String(Files.readAllBytes(eps.toPath()));
		// The file must start with the EPS header and hold an arct operator and the eg1 label.
		assertTrue(text.startsWith("%!PS-Adobe-3.0 EPSF-3.0"));
		assertTrue(text.contains(" arct ") && text.contains("(eg1)"));
	}

	@Test
	public void settingsDisplayReachesTheMainDisplay () throws Exception {
		RP rp = absorbed("standalone");
		// Choosing hierarchy in the settings dialog is expected to change the main display's mode,
		// and with it what it draws.
		settings("display", "hierarchy");
		rp.applyCommand("Settings");
		assertEquals("hierarchy", rp.display.mode);
		assertTrue(drawn(rp.display).contains("Refinement: "));
	}

	@Test
	public void saveResetAndLoadRestoreThePatterns () throws Exception {
		RP rp = absorbed("queen1");
		rp.applyCommand("Make");
		waitRun(rp);
		// This snapshot is taken after Make and before Save, and Load must reproduce it.
		Vec saved = rp.refiner.toVec();
		File state = File.createTempFile("rstate", ".txt");
		state.deleteOnExit();
		choose(state, null);
		rp.applyCommand("Save");
		rp.applyCommand("Reset");
		assertEquals(0, rp.refiner.refinementHierarchies.length());
		assertNull(rp.refiner.getPatternNamed("$0"));
		assertEquals("", rp.outputTextArea.getText());
		choose(state, null);
		rp.applyCommand("Load");
		// The last three entries of the snapshot are not compared here. Each earlier entry holds a
		// pattern name at 0 and its spec at 1.
		for (int i = 0; i < saved.length() - 3; i++)
			assertEquals(saved.vecAt(i).vecAt(1).toString(), rp.refiner.getPatternNamed(saved.vecAt(i).stringAt(0)).spec.toString());
		// The saved refinements correspond to levels 1 to 4, and level 0, the input, is checked on
		// its own below.
		assertEquals(saved.vecOn("refinements").toString(), rp.refiner.refinements.subvec(1, 5).toString());
		assertEquals("c c d b c d e e f e d c d c b c", rp.refiner.refinements.vecAt(0).toString(" "));
		assertTrue(drawn(rp.display).contains("queen1"));
		rp.inputTextArea.setText("the cat sat . the dog sat . the cat ran .");  // typed: no stored input to restore
		// A released '.' renames the input "unnamed", as any typed input is expected to be.
		rp.keyReleased(new KeyEvent(rp.inputTextArea, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_PERIOD, '.'));
		rp.applyCommand("Absorb");
		waitRun(rp);
		choose(state, null);
		rp.applyCommand("Save");
		rp.applyCommand("Reset");
		choose(state, null);
		rp.applyCommand("Load");
		// Typed input is not restored after Load, so level 0 comes back empty.
		assertEquals(0, rp.refiner.refinements.vecAt(0).length());
		assertTrue(drawn(rp.display).contains("unnamed"));
	}

	@Test
	public void crossOfTwoHierarchiesIsStoredAndShown () throws Exception {
		RP rp = absorbed("standalone");
		press("eg2");
		rp.applyCommand("Set input");
		rp.applyCommand("Absorb");
		waitRun(rp);
		// Level 2 of each hierarchy is chosen, and the next answer confirms the pane whose message
		// starts with "Crossing".
		settings("eg1", "Level 2", "eg2", "Level 2");
		answer(JOptionPane.class, p -> ("" + p.getMessage()).startsWith("Crossing"), p -> find(p, AbstractButton.class, b -> "OK".equals(b.getText())).doClick());
		Set<Window> before = windows();
		rp.applyCommand("Cross");
		waitRun(rp);
		// The cross is expected to be named from its two inputs and levels.
		assertEquals("cross(eg1@2,eg2@2)", rp.refiner.inputNames.stringAt(-1));
		appeared(before, w -> titled(w, "cross("));
		assertTrue(words(rp.outputTextArea).size() > 0);
	}

	@Test
	public void helpAndTheRightClickCopyOfATextArea () throws Exception {
		RP rp = start("standalone");
		// The snapshot is taken before Help, so the help window is new too. The predicate below
		// therefore excludes titles starting "Replexer", which covers the help window and the main
		// frame.
		Set<Window> before = windows();
		rp.applyCommand("Help");
		appeared(before, w -> titled(w, "Replexer Help"));
		rp.outputTextArea.setText("u v w");
		// A right-button release on the output area is expected to open a frame holding a copy of
		// its text.
		rp.mouseReleased(new MouseEvent(rp.outputTextArea, MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON3));
		Window copy = appeared(before, w -> w instanceof JFrame && !titled(w, "Replexer"));
		assertNotNull(find(copy, JTextArea.class, t -> "u v w".equals(t.getText())));
		onEdt(() -> copy.dispatchEvent(new WindowEvent(copy, WindowEvent.WINDOW_CLOSING)));  // would end the JVM if it closed the program
		// Only the copy is disposed, and the main frame keeps showing.
		assertFalse(copy.isDisplayable());
		assertTrue(rp.displayFrame.isShowing());
	}

	@Test
	public void interfacesAreAddedAndRemovedWithTheirPanels () throws Exception {
		RP rp = start("standalone");
		press("Arranger");
		rp.applyCommand("Add interface");
		// The added panel is expected to sit inside displayPanel.
		assertSame(rp.displayPanel, rp.arrangerPanel.getParent());
		// The OK must belong to a dialog holding a check box, and the box whose text starts with
		// "http" is ticked. The test then expects the soundbank address on the clipboard.
		answer(AbstractButton.class, b -> "OK".equals(b.getText()) && find(SwingUtilities.getWindowAncestor(b), JCheckBox.class, c -> true) != null, ok -> {
			find(SwingUtilities.getWindowAncestor(ok), JCheckBox.class, c -> c.getText().startsWith("http")).setSelected(true);
			ok.doClick();
		});
		rp.applyCommand("Download soundbank");
		assertEquals("http://java.sun.com/products/java-media/sound/soundbanks.html",
			Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
		rp.applyCommand("Remove interface");
		// Removal must clear the field and detach the panel from its parent.
		assertNull(rp.arranger);
		assertNull(rp.arrangerPanel.getParent());
		press("ChattyBooks");
		rp.applyCommand("Add interface");
		BookChatter chatter = rp.bookChatter;
		assertSame(rp.displayPanel, chatter.getParent());
		rp.applyCommand("Remove interface");
		assertNull(rp.bookChatter);
		assertNull(chatter.getParent());
		// displayPanel must be valid again after the removal.
		assertTrue(rp.displayPanel.isValid());
	}

	@Test
	public void treeViewDrawsSymbolsRaisedFromTheLevelBelow () throws Exception {
		RP rp = absorbed("queen1");
		Vec levels = rp.refiner.getRefinementHierarchy("queen1");
		// A symbol of level 1 that also appears in level 2 checks that the tree draws a raised
		// symbol and does not skip it.
		assertTrue(levels.vecAt(2).hasMember(levels.vecAt(1).at(0)));  // queen1 raises its first symbol
		Set<Object> texts = drawn(new RefinementDisplay(rp.refiner, "tree", "queen1"));
		// Every symbol of every level must appear among the drawn texts.
		for (int i = 0; i < levels.length(); i++)
			for (int k = 0; k < levels.vecAt(i).length(); k++)
				assertTrue(levels.vecAt(i).stringAt(k), texts.contains(levels.vecAt(i).at(k)));
	}

	// RP, PGraphics

	@Test
	public void runAbsorbsAndThenMakes () throws Exception {
		RP rp = start("standalone");
		rp.applyCommand("run");
		waitRun(rp);
		// run is expected to absorb and then make, giving the same hierarchy and twelve output
		// symbols as the separate commands.
		assertEquals("[[b c d b e d b f d b g d] [$0 $0 $0 $0] [$1 $1] [eg1]]", "" + rp.refiner.getRefinementHierarchy("eg1"));
		assertEquals(12, words(rp.outputTextArea).size());
	}

	@Test
	public void pGraphicsFitsTheFontAndTurnsRotatedEpsText () throws Exception {
		java.awt.Graphics g = new java.awt.image.BufferedImage(10, 10, java.awt.image.BufferedImage.TYPE_INT_RGB).getGraphics();
		int size = new PGraphics("", g, new java.awt.Dimension(100, 100)).getFontWhichFits("$00000", 60, 40).getSize();
		java.awt.FontMetrics fm = g.getFontMetrics(new java.awt.Font("Serif", java.awt.Font.PLAIN, size));  // measured in Serif
		// The size must fit strictly inside 60 wide and 40 high when measured in plain Serif.
		assertTrue(size + " overflows", fm.stringWidth("$00000") < 60 && fm.getHeight() < 40);
		PGraphics eps = new PGraphics("rotatedEPS", g, new java.awt.Dimension(100, 100));
		eps.drawString("ab", 10, 20);
		// With a 100x100 area, drawing "ab" at (10, 20) is expected to end the EPS data with 20,
		// the y, and 90, which is 100 minus the x.
		assertEquals("(ab) 20 90 S", eps.getEPSData().stringAt(-1));
	}

	// Refiner, Pattern, GridPos

	@Test
	public void inputEndingInAPartialTagIsTokenized () {
		Refiner refiner = new Refiner();
		// A trailing "<" is expected to be dropped, and a trailing "</i" to leave "i".
		assertEquals("[a b]", refiner.toInputData(new Vec("a b <")).toString());
		assertEquals("[a b i]", refiner.toInputData(new Vec("a b </i")).toString());
	}

	@Test
	public void theCoveringPatternMatchesEveryPosition () {
		Refiner refiner = new Refiner();
		// The pattern is never added to the refiner explicitly. The test relies on the constructor
		// making it findable.
		Pattern xy = new Pattern("$0",new Vec("[x] [y]"),new Vec(),refiner);
		assertNull(refiner.getPatternCovering(new Vec("q y"),0));
		assertSame(xy,refiner.getPatternCovering(new Vec("x y"),0));
	}

	@Test
	public void aPatternPrintsWithoutASpecAndKeepsALargeAbsorbIndex () {
		Refiner refiner = new Refiner();
		assertEquals("$0 =   []", new Pattern("$0",null,new Vec(),refiner).toString().trim());
		refiner.absorbIndex = 40000;
		// Even with absorbIndex at 40000, the new pattern's activation must be exactly 1.0, since
		// the delta is zero.
		assertEquals(1.0, new Pattern("$1",new Vec("[x] [y]"),new Vec(),refiner).getCurrentActivation(), 0);
	}

	@Test
	public void equalGridPositionsAreFoundInListsAndSets () {
		// Both lookups only succeed if GridPos compares and hashes by its coordinates.
		assertTrue(new Vec((Object)new GridPos(1,2)).hasMember(new GridPos(1,2)));
		assertEquals(1, new HashSet<GridPos>(Arrays.asList(new GridPos(1,2),new GridPos(1,2))).size());
	}

	@Test
	public void absorbTakesASingleVecAsItsRefinementsUntokenized () {
		Refiner refiner = new Refiner();
		refiner.absorb(new Vec((Object)new Vec("A&B c A&B c")),"prebuilt",false,null);
		// "A&B" stays one symbol, so the given Vec is used as level 0 without tokenizing.
		assertEquals("[A&B c A&B c]", refiner.refinements.vecAt(0).toString());
	}

	// RefinementDisplay, ReplexerDisplay

	/** Typed input holding its own name: its pattern holds itself, and each and/or view and tree stops where it meets it again. */
	@Test(timeout = 60000)
	public void viewsOfAPatternThatHoldsItselfEnd () throws Exception {
		RP rp = start("standalone");
		// The input holds its own name three times, and the key release below makes that name
		// "unnamed".
		rp.inputTextArea.setText("unnamed a b unnamed a b unnamed a b");
		rp.keyReleased(new KeyEvent(rp.inputTextArea, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_B, 'b'));
		rp.applyCommand("Absorb");
		waitRun(rp);
		// The and/or tree is expected to mark where it meets "unnamed" again with "unnamed ...".
		assertTrue(drawn(new RefinementDisplay(rp.refiner, "and/or-tree", "unnamed")).contains("unnamed ..."));
		RefinementDisplay andor = new RefinementDisplay(rp.refiner, "andor", "unnamed");
		andor.makeDrawComs();  // off the event thread, so that a loop fails by the timeout
		assertTrue(andor.drawComs.toString().contains(" $0 "));
		ReplexerDisplay view = new ReplexerDisplay(rp.refiner);
		view.refinements = rp.refiner.getRefinementHierarchy("unnamed");
		view.limitDrawTime = false;
		for (String mode : new String[] {"tree", "andor"}) {
			view.mode = mode;
			view.makeDrawComs();
			// The == test compares references. It works because equal string literals in one class
			// are the same interned object.
			assertTrue(mode, view.drawComs.toString().contains(mode == "tree" ? "~unnamed~...~" : " $0 "));
		}
	}

	/** A null entry in a hierarchy takes the tree's recovery path, which drops the rest of that picture. */
	@Test
	public void treeViewOfAHierarchyWithANullEntry () throws Exception {
		RP rp = absorbed("standalone");
		Vec levels = rp.refiner.getRefinementHierarchy("eg1").copy();
		// Entry 2 of level 1 becomes null, and the tree must still draw the top symbol and record
		// that it found a null.
		levels.vecAt(1).setAt(null, 2);
		RefinementDisplay tree = new RefinementDisplay(rp.refiner, "tree", levels);
		assertTrue(drawn(tree).contains("eg1"));
		assertTrue(tree.nullSymbolFound);
	}

	/** The and/or views outline each bar with a box of its size, and export a scrolled view whole, each symbol where its command puts it. */
	@Test
	public void andOrBoxesAndTheEpsOfAScrolledView () throws Exception {
		RP rp = absorbed("standalone");
		RefinementDisplay view = new RefinementDisplay(rp.refiner, "andor", "eg1");
		ReplexerDisplay other = new ReplexerDisplay(rp.refiner);
		other.mode = "andor";
		JFrame frame = new JFrame();
		// Only this view is placed in a packed frame. Its scroll panel is given a size; the other
		// view has none.
		frame.add(other.scrollPanel);
		frame.pack();
		view.makeDrawComs();
		other.makeDrawComs();
		// The offsets are set after the draw commands are built. The EPS positions must still
		// equal those in the commands.
		view.displayMinX = other.displayMinX = 30;
		view.displayMinY = other.displayMinY = 40;
		// Together the two views must put eg1 into their EPS exactly twice, each at its command's
		// x and y.
		assertEquals(2, epsAsDrawn(view.drawComs, view.getEPSData()) + epsAsDrawn(other.drawComs, other.getEPSData()));
	}

	/** Checks each outline against a fill of the same box, and returns how many eg1 labels the eps shows where their commands put them. */
	static int epsAsDrawn (Vec coms, Vec eps) {
		int boxes = 0, found = 0;
		for (int i = 0; i < eps.length(); i++)
			if (eps.stringAt(i).endsWith(" R stroke") && ++boxes > 0)
				assertTrue(eps.stringAt(i), eps.hasMember(eps.stringAt(i).replace("stroke", "fill")));
		// At least four outlines are required, so an empty export fails.
		assertTrue(boxes > 3);
		for (int i = 0; i < coms.length(); i++)
			if ("eg1".equals(coms.vecAt(i).at(2)) && eps.hasMember("(eg1) " + coms.vecAt(i).at(0) + " " + coms.vecAt(i).at(1) + " S"))
				found++;
		return found;
	}

	/** A branch label too wide for three lines is hyphenated into three lines that keep all its text. */
	@Test
	public void hyphenatedBranchLabelsKeepTheirText () throws Exception {
		RP rp = absorbed("standalone");
		RefinementDisplay tree = new RefinementDisplay(rp.refiner, "tree", "eg1");
		// The metrics are set by hand because the display is never painted here.
		tree.smallFontMetrics = tree.getFontMetrics(tree.getFont());
		Vec labels = tree.getBranchLabels(new Vec("alpha", "beta", "gamma"), " -1.58", 20);
		assertEquals(3, labels.length());
		// Removing every hyphen and space, including the minus of " -1.58", must leave exactly the
		// joined names and the number.
		assertEquals("alpha/beta/gamma1.58", labels.toString("").replaceAll("[- ]", ""));
	}

	// Maker, MakeFinder

	@Test
	public void findWithRetryEndsWhenNoMakeIsAcceptable () throws Exception {
		RP rp = absorbed("standalone");
		press("OK");  // "Cannot find structure": every make of $0 is unacceptable
		Maker maker = new Maker(new Vec("$0"), 0.0, 0.0, new Vec("[[b c d] [b e d] [b f d] [b g d]]"), rp.refiner);
		MakeFinder finder = new MakeFinder("$0", maker);
		// The thread is a daemon, so a find that never ends cannot keep the JVM alive after the
		// test.
		Thread t = new Thread(() -> finder.find(true));
		t.setDaemon(true);
		t.start();
		t.join(20000);
		assertFalse("find(true) did not end", t.isAlive());
	}

	static void key (Maker maker, int code) throws Exception {
		// The key press is sent on the event thread with no character and no modifiers.
		onEdt(() -> maker.keyPressed(new KeyEvent(maker, KeyEvent.KEY_PRESSED, 0, 0, code, KeyEvent.CHAR_UNDEFINED)));
	}

	/** Paints the maker, then turns the wheel one step over the middle of its given spec bracket. */
	static void wheel (Maker maker, int bracket, int rotation, int modifiers) throws Exception {
		onEdt(() -> {
			// Painting first fills midRectHotSpots with the current bracket rectangles that the
			// wheel event is aimed at.
			maker.paintImmediately(maker.getVisibleRect());
			java.awt.Rectangle r = (java.awt.Rectangle)maker.midRectHotSpots.at(bracket);
			maker.mouseWheelMoved(new java.awt.event.MouseWheelEvent(maker, MouseEvent.MOUSE_WHEEL, 0, modifiers, r.x + r.width/2, r.y + r.height/2, 0, false, java.awt.event.MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, rotation));
		});
	}

	@Test
	public void makerWheelKeysAndClicksKeepTheTreeWhole () throws Exception {
		RP rp = absorbed("frere-jacques");
		press("frere-jacques");
		rp.applyCommand("Make ...");
		waitRun(rp);
		Maker maker = rp.maker;
		// Two Down keys are expected to reach the $2 node.
		key(maker, KeyEvent.VK_DOWN);
		key(maker, KeyEvent.VK_DOWN);
		MakeNode n = maker.getActiveNode();
		assertEquals("$2", n.symbol);  // [[$0 $1 e] [$0]]
		wheel(maker, 0, -1, 0);
		wheel(maker, 0, -1, 0);  // its first child is $0
		onEdt(() -> maker.filteringScrollBar.setValue(100));  // at full filtering $1 has no make
		MakeNode first = n.getSubNode(0);
		// A wheel step with Ctrl held must leave the same first subnode object in place.
		wheel(maker, 0, 1, InputEvent.CTRL_DOWN_MASK);
		assertSame(first, n.getSubNode(0));
		wheel(maker, 0, 1, 0);  // e, a leaf
		key(maker, KeyEvent.VK_DOWN);
		onEdt(() -> maker.paintImmediately(maker.getVisibleRect()));
		assertEquals(0, maker.midRectHotSpots.length());  // no brackets for a leaf
		key(maker, KeyEvent.VK_UP);
		wheel(maker, 0, -1, 0);  // $1 again: no make, so no children
		key(maker, KeyEvent.VK_DOWN);
		onEdt(() -> maker.paintImmediately(maker.getVisibleRect()));
		assertEquals(2, maker.midRectHotSpots.length());  // its own brackets, [g] [a]
		wheel(maker, 0, 1, 0);  // over a bracket with no subnode
		// Four Up keys return from the depth reached to the master node.
		for (int i = 0; i < 4; i++) key(maker, KeyEvent.VK_UP);
		assertSame(maker.masterNode, maker.getActiveNode());
		// A left click near the left edge, at 60% of the upper area's height, must leave the
		// master node active.
		onEdt(() -> maker.mouseReleased(new MouseEvent(maker, MouseEvent.MOUSE_RELEASED, 0, 0, 2, (int)(maker.upperRect.getHeight()*0.6), 1, false, MouseEvent.BUTTON1)));
		assertSame(maker.masterNode, maker.getActiveNode());
	}

	@Test
	public void makerWheelsASentenceToItsSchemaWithoutSymbols () throws Exception {
		RP rp = absorbed("queen1");
		press("queen1-sentence");  // [[$5-s $6-s $7-s]], where $6-s is []
		rp.applyCommand("Make ...");
		waitRun(rp);
		// Two steps back and one forward are expected to put the empty-spec $6-s as the first
		// child.
		for (int rotation : new int[] {-1, -1, 1}) wheel(rp.maker, 0, rotation, 0);
		assertEquals("$6-s", rp.maker.getActiveNode().getSubNode(0).symbol);
	}

	@Test
	public void makerFiltersWithContinuityOff () throws Exception {
		RP rp = absorbed("standalone");
		press("eg1");
		rp.applyCommand("Make ...");
		waitRun(rp);
		settings("considerContinuity", "no");
		find(rp.maker.frame, AbstractButton.class, b -> "Settings".equals(b.getText())).doClick();
		// The filtering bar is set to 50 with continuity off, and a make must still have twelve
		// symbols.
		rp.maker.filteringScrollBar.setValue(50);
		find(rp.maker.frame, AbstractButton.class, b -> "Make".equals(b.getText())).doClick();
		assertEquals(12, rp.maker.getInstance().length());
	}
}
