/*
 * Drives one shared Arranger in a frame the way a user would, and checks the results as tracks,
 * events, settings, clipboard text and sequencer state. Synthetic mouse, wheel and key events go
 * to track panels; buttons are clicked; the dialogs and file choosers a job opens are answered one
 * after another by withDialogs. The arranger and frame are built once for the class, so @Before
 * resets the settings the tests change and clears all data, leaving an empty track 1 for notes.
 * Work that touches Swing or the arranger's data runs through edt, and the notes helper renders a
 * track as text for comparison.
 */
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import javax.sound.midi.VoiceStatus;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The arranger's jobs through its buttons, menus, dialogs and track panels, then the rules they rest on. */
public class ArrangerTest {
	/**
	 * Static and shared: a test's leftovers that clearAllData does not undo, such as windowOffset
	 * or indicatedZone, must be reset by that test itself.
	 */
	static JFrame frame;
	static Arranger arranger;

	@BeforeClass public static void start() {
		// Frame size gives the track panels a real layout, which the cell and height arithmetic
		// below relies on.
		Vec.setTracing(false);
		frame= new JFrame("test");
		arranger= new Arranger(frame, false);
		frame.setSize(1100, 800);
		frame.setVisible(true);
	}

	@AfterClass public static void end() { frame.dispose();}

	@Before public void clear() throws Exception {
		edt(() -> {
			// Zoom 1 makes one panel column a whole measure of 1920 ticks, which every
			// column-to-tick figure in these tests assumes; clearAllData leaves two tracks, a
			// conductor track 0 and an empty track 1.
			arranger.settings.add("zoom", 1);
			arranger.settings.add("interactiveSequenceNameReset", "no");
			arranger.settings.add("settingToGraph", "none");
			arranger.clearAllData();
			// Validating lays out the panels clearAllData rebuilt, so their heights are known
			// before a test computes positions from them.
			frame.validate();
		});
	}

	interface Body { void run() throws Exception;}

	/** runs body on the event thread, as the program runs its jobs **/

	static void edt(Body body) throws Exception {
		// One-element arrays carry the throwable out of the lambda; rethrowing on the calling
		// thread makes an assertion failed inside the body fail the test instead of being lost on
		// the event thread. An Error, such as AssertionError, is rethrown before an Exception.
		Exception failure[]= {null};
		Error error[]= {null};
		SwingUtilities.invokeAndWait(() -> {
			try { body.run();} catch (Exception e) { failure[0]= e;} catch (Error e) { error[0]= e;}
		});
		if (error[0]!=null) throw error[0];
		if (failure[0]!=null) throw failure[0];
	}

	// helpers: a MIDI file, the notes of a track, and a user at the mouse, keys and dialogs

	static File midiFile(Sequence sequence) throws Exception {
		// Written as a type 1 MIDI file so each Track stays a track of its own when loaded back.
		File file= File.createTempFile("arranger", ".mid");
		file.deleteOnExit();
		MidiSystem.write(sequence, 1, file);
		return file;
	}

	static void note(Track track, int channel, int pitch, long on, long off) throws Exception {
		track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, channel, pitch, 100), on));
		track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, channel, pitch, 0), off));  // velocity 0 ends a note
	}

	/**
	 * Each note ends with a space, so an empty track gives "" and strings can be compared whole.
	 */
	static String notes(int trackIndex) {  // tick:pitch:extent:velocity:noteOff tick of each note
		String s= "";
		Vec events= arranger.getEventsOfType("noteOn", arranger.getTrack(trackIndex));
		for (int i=0; i<events.length(); i++) {
			Event e= (Event) events.at(i);
			s+= e.getTick()+":"+e.getMark()+":"+e.getExtent()+":"+e.getIntensity()+":"+e.getNoteOff().getTick()+" ";
		}
		return s;
	}

	static int count(String type, int trackIndex) { return arranger.getEventsOfType(type, arranger.getTrack(trackIndex)).length();}

	static void mouse(int trackIndex, int id, int column, int pitch, int modifiers, int clicks) {  // in the middle of a cell
		TrackPanel panel= arranger.getTrackPanel(trackIndex);
		// The row counts down from the top: pitchRange minus the scroll offset minus the pitch,
		// times cellSize, plus half a cell to land mid-row; x sits 2 pixels inside the column.
		// With cell size 12 and pitchRange minus pitchOffset equal to 67, as the test below takes,
		// pitch 60 gives y = 7 × 12 + 6 = 90.
		int y= (arranger.pitchRange-panel.trackWindow.pitchOffset-pitch)*arranger.cellSize+arranger.cellSize/2;
		panel.dispatchEvent(new MouseEvent(panel, id, System.currentTimeMillis(), modifiers, column*arranger.cellSize+2, y, clicks, false));
	}

	static void click(int trackIndex, int column, int pitch) {
		mouse(trackIndex, MouseEvent.MOUSE_PRESSED, column, pitch, InputEvent.BUTTON1_MASK, 1);
		mouse(trackIndex, MouseEvent.MOUSE_RELEASED, column, pitch, InputEvent.BUTTON1_MASK, 1);
	}

	static void key(int trackIndex, int keyCode, int modifiers) {
		TrackPanel panel= arranger.getTrackPanel(trackIndex);
		// The panel acts on KEY_RELEASED, so no press is sent.
		panel.dispatchEvent(new KeyEvent(panel, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), modifiers, keyCode, KeyEvent.CHAR_UNDEFINED));
	}

	/** runs action on the event thread, answers the dialogs it opens in turn, and waits for it to end **/

	@SafeVarargs
	static void withDialogs(Runnable action, Consumer<Container>... answers) throws Exception {
		// Windows already present are recorded so only a newly opened dialog counts as the
		// answer's target.
		List<Window> before= Arrays.asList(Window.getWindows());
		// invokeLater, not invokeAndWait, because a modal dialog opened by the action blocks the
		// event queue's current job; this thread must stay free to find and answer it.
		SwingUtilities.invokeLater(action);
		for (Consumer<Container> answer : answers) {
			Window dialog= null;
			// Polls about 10 seconds (200 × 50 ms); if several new dialogs show, the last one in
			// getWindows wins.
			for (int i=0; dialog==null && i<200; i++) {
				Thread.sleep(50);
				for (Window w : Window.getWindows()) { if (w instanceof Dialog && w.isShowing() && !before.contains(w)) dialog= w;}
			}
			assertNotNull("a dialog", dialog);
			Window shown= dialog;
			// The answer runs on the event thread, and the loop then waits for the dialog to hide,
			// so the next answer cannot pick up the same dialog again.
			SwingUtilities.invokeAndWait(() -> answer.accept(shown));
			while (shown.isShowing()) Thread.sleep(20);
		}
		// An empty job queued behind the action makes sure everything after the last dialog has
		// finished before the asserts.
		edt(() -> {});
	}

	/**
	 * Depth-first in component order: a child is tested before its own children are searched. Text
	 * comes only from buttons and labels, and a null text matches any component of the type.
	 */
	static <T extends Component> T find(Container c, Class<T> type, String text) {
		for (Component child : c.getComponents()) {
			String childText= child instanceof AbstractButton? ((AbstractButton) child).getText(): child instanceof JLabel? ((JLabel) child).getText(): null;
			if (type.isInstance(child) && (text==null || text.equals(childText))) return type.cast(child);
			T found= child instanceof Container? find((Container) child, type, text): null;
			if (found!=null) return found;
		}
		return null;
	}

	/**
	 * The click happens on whatever thread runs the Runnable, so callers pass it to withDialogs or
	 * run it inside edt.
	 */
	static Runnable button(String label) { return () -> find(arranger, AbstractButton.class, label).doClick();}
	static Consumer<Container> choose(String item) { return d -> find(d, AbstractButton.class, item).doClick();}
	static Consumer<Container> ok() { return d -> find(d, JOptionPane.class, null).setValue(JOptionPane.OK_OPTION);}
	static Consumer<Container> type(String answer) {
		return d -> { JOptionPane pane= find(d, JOptionPane.class, null); pane.setInputValue(answer); pane.setValue(JOptionPane.OK_OPTION);};
	}
	static Consumer<Container> file(File file) {
		return d -> { JFileChooser chooser= find(d, JFileChooser.class, null); chooser.setSelectedFile(file); chooser.approveSelection();};
	}
	/**
	 * The field is taken to be the component right after its label in the same parent row, so the
	 * label must have a following sibling.
	 */
	static Component field(Container dialog, String label) {
		JLabel l= find(dialog, JLabel.class, label);
		Container row= l.getParent();
		for (int i=0; ; i++) { if (row.getComponent(i)==l) return row.getComponent(i+1);}
	}

	static Frame window(String title) {
		for (Frame f : Frame.getFrames()) { if (f.isShowing() && title.equals(f.getTitle())) return f;}
		return null;
	}

	// one test per job

	@Test public void loadButtonLoadsMidiFileWithOnePanelPerTrack() throws Exception {
		Sequence sequence= new Sequence(Sequence.PPQ, 480);
		Track conductor= sequence.createTrack(), melody= sequence.createTrack(), bass= sequence.createTrack();
		// The conductor track carries a set-tempo meta message at tick 0, which the last assertion
		// reads back as 120 BPM.
		conductor.add(new MidiEvent(new MetaMessage(0x51, new byte[] {7, (byte) 0xA1, 0x20}, 3), 0));
		note(melody, 0, 60, 0, 480);
		note(melody, 0, 64, 480, 960);
		note(bass, 1, 48, 0, 1920);
		File file= midiFile(sequence);
		withDialogs(button("Load"), file(file));
		// Three tracks in the file give three panels, with track 0 as conductor.
		assertEquals(3, arranger.trackPanels.length());
		assertEquals(3, arranger.trackWindowPanel.getComponentCount());
		assertEquals(file.getPath(), arranger.midiFileName);
		assertEquals("0:60:480:100:480 480:64:480:100:960 ", notes(1));
		assertEquals("0:48:1920:100:1920 ", notes(2));
		Event tempo= (Event) arranger.getEventsOfType("setTempo", arranger.getTrack(0)).at(0);
		assertEquals(120, Arranger.getBPMFromTempoMessage((MetaMessage) tempo.getMessage()));
	}

	@Test public void playButtonMovesMarkerAndSoundsAndStopButtonStops() throws Exception {
		edt(() -> arranger.loadSequence(new Vec("c-major-scale")));
		edt(() -> button("Play").run());
		Thread.sleep(2500);  // the scale starts in the second bar, two seconds in
		assertTrue(arranger.sequencer.isRunning());
		assertTrue(arranger.getMeasure()>=1);
		boolean sounding= false;
		for (VoiceStatus voice : arranger.synthesizer.getVoiceStatus()) sounding|= voice.active;
		assertTrue(sounding);
		edt(() -> button("Stop").run());
		assertFalse(arranger.sequencer.isRunning());
		// Stop leaves the position where playing stopped, beyond the first bar.
		assertTrue(arranger.getTick()>=1920);
	}

	@Test public void clickOnThePlayMarkerColumnAddsNote() throws Exception {
		edt(() -> {
			click(1, 0, 60);
			// A click on an empty cell adds a whole-measure note at velocity 127 with one noteOff.
			assertEquals("0:60:1920:127:1920 ", notes(1));
			assertEquals(1, count("noteOff", 1));
		});
	}

	@Test public void draggingNoteMovesIt() throws Exception {
		edt(() -> {
			arranger.createAddAndValidateEvent(0, 0, "noteOn", 60, 100, 1920, null, null, arranger.getTrack(1));
			mouse(1, MouseEvent.MOUSE_PRESSED, 0, 60, InputEvent.BUTTON1_MASK, 1);
			// Two columns right and two rows up move the note by 2 × 1920 = 3840 ticks and from
			// pitch 60 to 62; its noteOff moves with it to tick 5760 and pitch 62.
			mouse(1, MouseEvent.MOUSE_DRAGGED, 2, 62, InputEvent.BUTTON1_MASK, 1);
			mouse(1, MouseEvent.MOUSE_RELEASED, 2, 62, InputEvent.BUTTON1_MASK, 1);
			assertEquals("3840:62:1920:100:5760 ", notes(1));
			assertEquals(62, ((Event) arranger.getEventsOfType("noteOff", arranger.getTrack(1)).at(0)).getMark());
			// The move must leave the track's events sorted by tick.
			assertTrue(arranger.getTrackPanel(1).eventsInOrder());
		});
	}

	@Test public void draggingNoteEndLengthensItAndItsMiddleChangesItsVelocity() throws Exception {
		edt(() -> {
			arranger.createAddAndValidateEvent(0, 0, "noteOn", 60, 100, 1920, null, null, arranger.getTrack(1));
			TrackPanel panel= arranger.getTrackPanel(1);
			// Cell size 12 and the row of pitch 60 at 7 rows down, as the panel shows after
			// @Before.
			int y= (67-60)*12+6;
			panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_MASK, 10, y, 1, false));  // last 40% of the note
			panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_MASK, 34, y, 1, false));
			panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_RELEASED, 0, InputEvent.BUTTON1_MASK, 34, y, 1, false));
			// Pressing at x = 10 is 10/12 along a one-column note, in its last 40%; dragging to x
			// = 34, in column 2, stretches it to the end of measure 3, 5760 ticks.
			assertEquals("0:60:5760:100:5760 ", notes(1));
			int h= panel.getHeight(), down= h/4;  // 20 volume steps over the height: about 5 steps down
			// The note now spans 36 pixels, so x = 18 is at its 50% point, inside the middle band
			// that changes velocity.
			panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_MASK, 18, y, 1, false));  // 40% to 60% of the note
			// Ten drag steps of down/10 each move the pointer a quarter of the panel height.
			for (int i=1; i<=10; i++) panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_MASK, 18, y+i*down/10, 1, false));
			panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_RELEASED, 0, InputEvent.BUTTON1_MASK, 18, y+down, 1, false));
			// Velocity drops by the change in the whole step index at the press and release
			// heights. With a height of 400 and y = 90, 20 × 310 / 400 = 15.5 gives 15 and 20 ×
			// 210 / 400 = 10.5 gives 10, so 5 steps: velocity 95.
			int steps= (int)(20*(h-y)/(double)h)-(int)(20*(h-y-down)/(double)h);
			assertEquals("0:60:5760:"+(100-steps)+":5760 ", notes(1));
		});
	}

	@Test public void deleteKeyOrDoubleClickDeletesTheClickedNote() throws Exception {
		edt(() -> {
			arranger.createAddAndValidateEvent(0, 1920, "noteOn", 60, 100, 1920, null, null, arranger.getTrack(1));
			// The click selects the note at column 1 before Delete acts on it.
			click(1, 1, 60);
			key(1, KeyEvent.VK_DELETE, 0);
			assertEquals(0, arranger.getEvents(1).length());  // its noteOff went too
			arranger.createAddAndValidateEvent(0, 3840, "noteOn", 62, 100, 1920, null, null, arranger.getTrack(1));
			click(1, 2, 62);
			// A second press and release with a click count of 2 is the double-click that deletes.
			mouse(1, MouseEvent.MOUSE_PRESSED, 2, 62, InputEvent.BUTTON1_MASK, 2);
			mouse(1, MouseEvent.MOUSE_RELEASED, 2, 62, InputEvent.BUTTON1_MASK, 2);
			assertEquals(0, arranger.getEvents(1).length());
		});
	}

	@Test public void copyThenPasteIntoZone() throws Exception {
		edt(() -> {
			arranger.createAddAndValidateEvent(0, 0, "noteOn", 60, 100, 1920, null, null, arranger.getTrack(1));
			click(1, 0, 60);
			key(1, KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK);
			assertEquals(1, arranger.copiedEvents.length());
			String clipboard= (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
			// The clipboard holds the copied notes as text: a name and a list of event fields.
			assertEquals("[[untitled] [[[0 noteOn 0 60 100 1920]]]]", clipboard);
			// The zone starts at column 4 and pitch 50, so the paste lands at 4 × 1920 = 7680 with
			// pitch 50.
			Zone zone= new Zone(4, 50, 1, 1);
			zone.width= 20;
			arranger.indicatedZone= zone;
			key(1, KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK);
			assertEquals("0:60:1920:100:1920 7680:50:1920:100:9600 ", notes(1));
			// The original note's noteOff keeps pitch 60: the paste added new events and did not
			// move the copied ones.
			assertEquals(60, ((Event) arranger.getEventsOfType("noteOn", arranger.getTrack(1)).at(0)).getNoteOff().getMark());
		});
	}

	@Test public void configureSettingsEditsTrackSettings() throws Exception {
		// BUTTON3 press and release at column 2 open the track popup; it is hidden before its item
		// is clicked directly.
		edt(() -> mouse(1, MouseEvent.MOUSE_PRESSED, 2, 60, InputEvent.BUTTON3_MASK, 1));
		edt(() -> mouse(1, MouseEvent.MOUSE_RELEASED, 2, 60, InputEvent.BUTTON3_MASK, 1));
		TrackPanel panel= arranger.getTrackPanel(1);
		edt(() -> panel.popupMenu.setVisible(false));
		withDialogs(() -> find(panel.popupMenu, AbstractButton.class, "Configure settings").doClick(), d -> {
			((JComboBox<?>) field(d, "instrument")).setSelectedItem("Violin");
			((JTextField) field(d, "volume")).setText("90");
			ok().accept(d);
		});
		// Column 2 puts the setting change at 2 × 1920 = 3840.
		Event change= arranger.getEventAt("settingChange", 3840, -1, arranger.getTrack(1));
		assertEquals("[[instrument Violin] [volume 90]]", change.addendum.toString());
		assertEquals("Violin", arranger.collectSettings(new Vec("instrument"), 3840, true, arranger.getTrack(1)).vecAt(0).at(1));
		Event program= (Event) arranger.getEventsOfType("programChange", arranger.getTrack(1)).at(0);
		Event volume= (Event) arranger.getEventsOfType("controlChange", arranger.getTrack(1)).at(0);
		// The setting change also produces MIDI events at the same tick: a program change to 40
		// and controller 7, the MIDI channel volume, at 90.
		assertEquals("3840 40 3840 7 90", program.getTick()+" "+program.getMark()+" "+volume.getTick()+" "+volume.getMark()+" "+volume.getIntensity());
		edt(() -> {  // the volume curve's marker is dragged from 90 to half height
			arranger.settings.add("settingToGraph", "volume");
			int h= panel.getHeight();
			// x = 26 lies in column 2 (24 to 36 at cell size 12), and y is where 90 of 127 sits on
			// the curve; the drag goes one pixel at a time down to half height.
			panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_MASK, 26, (int)(h*(1-90/127.0)), 1, false));
			for (int y= (int)(h*(1-90/127.0)); y<=h/2; y++) panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_MASK, 26, y, 1, false));
			panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_RELEASED, 0, InputEvent.BUTTON1_MASK, 26, h/2, 1, false));
		});
		// Half height gives 127 × 0.5 = 63.5, stored as 63.
		assertEquals(63, arranger.getEventAt("settingChange", 3840, -1, arranger.getTrack(1)).addendum.intOn("volume"));
	}

	@Test public void saveButtonWritesMidiThatLoadsBackWithTheSameNotes() throws Exception {
		edt(() -> arranger.loadSequence(new Vec("little-march")));
		String melody= notes(1), bass= notes(2);
		File file= File.createTempFile("saved", ".mid");
		file.deleteOnExit();
		withDialogs(button("Save"), file(file));
		assertEquals(file.getPath(), arranger.midiFileName);
		edt(() -> arranger.clearAllData());
		edt(() -> arranger.loadSequence(file));
		assertEquals(melody, notes(1));
		assertEquals(bass, notes(2));
		assertEquals(1, count("programChange", 1));  // made again from the setting change, not doubled
		assertEquals("bass", arranger.getTrackPanel(2).getTrackName());
		assertEquals(1, count("globalSettings", 0));
	}

	@Test public void otherLoadStoredCompositionLoadsItByName() throws Exception {
		// Each choice answers one dialog in turn: the Other menu, then the list of stored
		// compositions.
		withDialogs(button("Other"), choose("Load stored composition"), choose("frere-jacques"));
		assertEquals("frere-jacques", arranger.sequenceName);
		assertEquals(3, arranger.trackPanels.length());
		assertEquals("voice2", arranger.getTrackPanel(2).getTrackName());
		assertEquals(32, count("noteOn", 2));
		// Loading a composition also finds the stored sequences named after it for the given
		// kinds.
		assertEquals("[frere-jacques-replex]", arranger.getSequenceNames("replex").toString());
		assertEquals("[frere-jacques-hyper-replex]", arranger.getSequenceNames("hyper-replex").toString());
	}

	@Test public void otherRedistributeEventsByChannelAndAllInOne() throws Exception {
		edt(() -> arranger.loadSequence(new Vec("frere-jacques")));
		// All in one leaves one note track holding both voices' 32 notes; By channel splits them
		// again, one track per channel.
		withDialogs(button("Other"), choose("Redistribute events"), choose("All in one"), ok());
		assertEquals(2, arranger.trackPanels.length());
		assertEquals(64, count("noteOn", 1));
		withDialogs(button("Other"), choose("Redistribute events"), choose("By channel"));
		assertEquals(3, arranger.trackPanels.length());
		assertEquals(32, count("noteOn", 1));
		assertEquals(1, ((Event) arranger.getEventsOfType("noteOn", arranger.getTrack(2)).at(0)).getChannel());
	}

	@Test public void otherAddTrackThenDeleteEmptyTracks() throws Exception {
		withDialogs(button("Other"), choose("Add track"));
		assertEquals(3, arranger.trackPanels.length());
		assertEquals(3, arranger.trackWindowPanel.getComponentCount());
		assertNotNull(arranger.getInitialSettingEvent(arranger.getTrack(2)));
		// Track 1 gets a note so that only the added track 2 is empty and removed; track 1 keeps
		// its index.
		edt(() -> arranger.createAddAndValidateEvent(0, 0, "noteOn", 60, 100, 480, null, null, arranger.getTrack(1)));
		withDialogs(button("Other"), choose("Delete empty tracks"));
		assertEquals(2, arranger.trackPanels.length());
		assertEquals(1, arranger.getTrackPanel(1).trackIndex);
		assertEquals(1, count("noteOn", 1));
	}

	@Test public void otherSetSequenceNameAndTrackStatus() throws Exception {
		edt(() -> arranger.loadSequence(new Vec("frere-jacques")));
		withDialogs(button("Other"), choose("Set sequence name"), type("round one"));
		assertEquals("round one", arranger.sequenceName);
		withDialogs(button("Other"), choose("Set track status"), type("2 solo on"));
		assertTrue(arranger.sequencer.getTrackSolo(2));
		// A solo status set by the user survives Play and Stop.
		edt(() -> { button("Play").run(); button("Stop").run(); button("Play").run();});
		assertTrue(arranger.sequencer.getTrackSolo(2));
		TrackPanel panel= arranger.getTrackPanel(1);
		// The track popup's Play mutes track 2 and drops its solo only while that track plays;
		// Stop brings the user's solo back.
		edt(() -> { button("Stop").run(); panel.actionPerformed(new ActionEvent(panel, 0, "Play"));});  // the track popup's Play: track 1 alone
		assertFalse(arranger.sequencer.getTrackSolo(2));
		assertTrue(arranger.sequencer.getTrackMute(2));
		edt(() -> button("Stop").run());
		assertTrue(arranger.sequencer.getTrackSolo(2));
		withDialogs(button("Other"), choose("Set track status"), type("2 solo off"));
		edt(() -> { button("Play").run(); button("Stop").run();});
		assertFalse(arranger.sequencer.getTrackSolo(2));
	}

	@Test public void otherCopySequenceToClipboardGivesAStoredSequence() throws Exception {
		edt(() -> arranger.loadSequence(new Vec("little-march")));
		edt(() -> arranger.sequenceName= "march-copy");
		String melody= notes(1), bass= notes(2);
		withDialogs(button("Other"), choose("Copy sequence to clipboard"));
		String clipboard= (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
		// The clipboard text parses as a stored sequence under the current sequenceName, which the
		// next load finds by that name.
		edt(() -> arranger.storedSequences.add(new Vec(clipboard)));
		edt(() -> arranger.clearAllData());
		edt(() -> arranger.loadSequence(new Vec("march-copy")));
		arranger.storedSequences.delete(-1);
		assertEquals(3, arranger.trackPanels.length());
		assertEquals(melody, notes(1));
		assertEquals(bass, notes(2));
	}

	@Test public void otherLoadOnlineSequenceReadsUrl() throws Exception {
		Sequence sequence= new Sequence(Sequence.PPQ, 240);
		note(sequence.createTrack(), 0, 72, 240, 480);
		File file= midiFile(sequence);
		// A file URL stands for an online address; the single-track file loads into track 0 with
		// its own 240 ticks per quarter.
		withDialogs(button("Other"), choose("Load online sequence"), type(file.toURI().toString()));
		assertEquals(240, arranger.ticksPerQuarterNote);
		assertEquals("240:72:240:100:480 ", notes(0));
	}

	@Test public void otherClearAllData() throws Exception {
		edt(() -> arranger.loadSequence(new Vec("frere-jacques")));
		withDialogs(button("Other"), choose("Clear all data"));
		// Clearing leaves the same two tracks @Before starts from and forgets the file name.
		assertEquals(2, arranger.trackPanels.length());
		assertEquals(0, arranger.getEvents(1).length());
		assertNull(arranger.midiFileName);
	}

	@Test public void otherShowAllDataAndListInstrumentsOpenWindows() throws Exception {
		withDialogs(button("Other"), choose("Show all data"));
		withDialogs(button("Other"), choose("List instruments"));
		for (String title : new String[] {"All data", "Instrument locations"}) {
			Frame window= window(title);
			assertNotNull(title, window);
			window.dispose();
		}
	}

	@Test public void codesRoundTripThroughRefinerInput() throws Exception {
		edt(() -> {
			arranger.loadSequence(new Vec("little-march"));
			// Each code joined by ':' must come through Refiner input as a single item with '.' in
			// place of ':'.
			Vec codes= arranger.getCodesFromEvents(10, 3);
			Vec input= new Refiner().toInputData(codes);
			assertEquals(codes.toString().replace(':', '.'), input.toString());  // no code is split
			arranger.getEventsFromCodes(input, "march");
			String expected= "";
			// The expected track is built by scanning 32 positions 240 ticks apart from tick 1920
			// in both note tracks, shifting each note 960 ticks earlier and setting velocity 126.
			for (int i=0; i<32; i++) {  // the melody's and the bass' notes in time order, from two beats in, in the loudest of 3 classes
				for (int t=1; t<=2; t++) {
					Vec events= arranger.getEventsOfType("noteOn", arranger.getTrack(t));
					for (int j=0; j<events.length(); j++) {
						Event e= (Event) events.at(j);
						if (e.getTick()==1920+i*240) expected+= (e.getTick()-960)+":"+e.getMark()+":"+e.getExtent()+":126:"+(e.getTick()-960+e.getExtent())+" ";
					}
				}
			}
			assertEquals("march", arranger.getTrackPanel(3).getTrackName());
			assertEquals(expected, notes(3));
		});
	}

	@Test public void loadAndCodesFromRPsCommandThreadWaitWhilePanelsDraw() throws Exception {  // "Absorb ..." with a file mask
		Sequence sequence= new Sequence(Sequence.PPQ, 480);
		note(sequence.createTrack(), 0, 60, 0, 480);
		File file= midiFile(sequence);
		// Both jobs run on their own threads as the RP command thread would, while the event
		// thread is kept busy below.
		Thread load= new Thread(() -> arranger.loadSequence(file)), codes= new Thread(() -> arranger.getEventsFromCodes(new Vec("1:C5:3:3"), "codes"));
		edt(() -> {  // the panels draw on this thread: their tracks must stay as they are meanwhile
			Sequence drawn= arranger.sequence;
			load.start();
			codes.start();
			Thread.sleep(500);
			assertSame(drawn, arranger.sequence);
			assertEquals(2, drawn.getTracks().length);
		});
		load.join();
		codes.join();
		assertEquals(file.getName().replace(".mid", ""), arranger.sequenceName);
	}

	// rules

	@Test public void notesPairWithTheNextNoteOffOfTheirPitchAndChannel() throws Exception {
		edt(() -> {
			Sequence sequence= new Sequence(Sequence.PPQ, 480);
			Track track= sequence.createTrack();
			note(track, 0, 60, 0, 480);
			note(track, 0, 60, 240, 720);  // overlaps the first
			note(track, 1, 60, 100, 200);  // other channel
			track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, 61, 0), 300));  // no note
			arranger.loadSequence(midiFile(sequence));
			// Each noteOn takes the first unused noteOff of its pitch and channel after it: the
			// note at 0 takes 480, the overlapping one at 240 takes 720, and the channel 1 note
			// takes 200. The stray NOTE_OFF of pitch 61 pairs with nothing, so three noteOffs
			// remain.
			assertEquals("0:60:480:100:480 100:60:100:100:200 240:60:480:100:720 ", notes(0));
			assertEquals(3, count("noteOff", 0));
		});
	}

	@Test public void ticksMeasuresAndBars() throws Exception {
		edt(() -> {
			Track track= arranger.getTrack(1);
			assertEquals(1920, arranger.getTicksPerMeasure(), 0);
			assertEquals(0, arranger.getMeasure(1919));
			assertEquals(1, arranger.getMeasure(1920));
			arranger.settings.add("zoom", 4);
			arranger.respondToPossibleSettingChange();
			// At zoom 4 a column covers 1920 / 4 = 480 ticks, so a window offset of 8 starts at 8
			// × 480 = 3840.
			assertEquals(480, arranger.getTicksPerMeasure(), 0);
			arranger.windowOffset= 8;
			assertEquals(8, arranger.getFirstVisibleMeasure());
			assertEquals(3840, arranger.getFirstVisibleTick());
			Event note= arranger.createAddAndValidateEvent(0, 4000, "noteOn", 60, 100, 1000, null, null, track);
			// A 1000-tick note spans 1000 / 480 ≈ 2.08 columns and reports a duration of 2.
			assertEquals(2, note.getDuration());
			arranger.indicatedZone= new Zone(8, 50, 4, 20);
			arranger.indicatedZone.width= 20;
			arranger.getTrackPanel(1).selectEventsInIndicatedZone();
			assertEquals("3-4", arranger.getIndicatedBars().toString("-"));
			assertTrue(note.isSelected);
			// Zoom, window offset and zone are put back by hand, since @Before does not reset the
			// last two.
			arranger.settings.add("zoom", 1);
			arranger.respondToPossibleSettingChange();
			arranger.windowOffset= 0;
			arranger.indicatedZone= null;
		});
	}

	@Test public void tagsKeepEveryEventThatIsNotGenerated() throws Exception {
		edt(() -> {
			Track track= arranger.getTrack(1);
			Vec settings= new Vec("[[name ~first voice~][instrument ~Acoustic~Grand~Piano~][pan 20]]");
			arranger.createAddAndValidateEvent(0, 0, "settingChange", 0, 0, -1, settings, null, track);
			arranger.createAddAndValidateEvent(0, 480, "noteOn", 64, 90, 240, null, null, track);
			arranger.createAddAndValidateEvent(0, 1920, "sample", 0, 0, 960, new Vec("[[trackReference 1][beatOffset 1][pitchShift 12][numberOfRepeats 1][text none]]"), null, track);
			// The sample replays track 1's note once more, so one written note plus its sampled
			// copies makes three noteOns.
			assertEquals(3, count("noteOn", 1));  // the sample plays the note twice
			Vec tags= arranger.getTagRepresentations(arranger.getEvents(1));
			// Only the three events written here get tags; the notes the sample generates are left
			// out and made again from it.
			assertEquals(3, tags.length());
			// Tags go through their text form and back to events, and must give equal tags again.
			Vec again= arranger.getTagRepresentations(arranger.getEventsFromTags(new Vec(tags.toString())));
			assertTrue(again.equals(tags));
		});
	}

	@Test public void codesOfDurationsPitchesAndIntensities() throws Exception {
		edt(() -> {
			arranger.createAddAndValidateEvent(0, 0, "noteOn", 60, 127, 480, null, null, arranger.getTrack(1));
			arranger.createAddAndValidateEvent(0, 480, "noteOn", 61, 20, 720, null, null, arranger.getTrack(1));
			// Pitch 60 reads as C5 and 61 as C#5; velocity 127 falls in class 3 and 20 in class 1
			// of 3.
			assertEquals("[0:C5:4:3 4:C#5:-720:1]", arranger.getCodesFromEvents(10, 3).toString());
			// A mix of bare names, full codes with negative fields, a dotted code as Refiner input
			// has it, and tokens such as oops; the expected notes fix what each token yields.
			arranger.getEventsFromCodes(new Vec("b c Z Eb 0 C4 -60:C5:-720:2 oops 8ee- 4.C#6.1.1"), "rules");
			assertEquals("rules", arranger.getTrackPanel(2).getTrackName());
			assertEquals("960:62:480:100:1440 1440:65:480:100:1920 1920:64:480:100:2400 2400:63:480:100:2880 2880:63:480:100:3360 "
				+"3360:48:480:100:3840 3420:60:720:84:4140 3900:73:60:42:3960 ", notes(2));
		});
	}

	// TrackWindow, ButtonPanel, Event, NotePlayer

	@Test public void otherProduceScoreQuotesPathsWithSpaces() throws Exception {  // no score tools here: the first step fails
		File bat= new File("command.bat");
		edt(() -> arranger.midiFileName= "/tmp/my songs/tune.mid");
		withDialogs(button("Other"), choose("Produce score"), ok());
		// The score job writes its first command to command.bat in the working directory even
		// though that command cannot run here.
		String command= new String(java.nio.file.Files.readAllBytes(bat.toPath())).trim();
		bat.delete();
		assertEquals("\"C:\\Program Files\\LilyPond\\usr\\bin\\midi2ly\" -o \"/tmp/my songs/tune-old.ly\" \"/tmp/my songs/tune.mid\"", command);
	}

	@Test public void aNotesStopperLeavesTheNextNoteSounding() throws Exception {
		List<String> sent= new java.util.concurrent.CopyOnWriteArrayList<>();
		javax.sound.midi.Receiver receiver= arranger.receiver;
		// A recording receiver replaces the arranger's and is restored in finally, so later tests
		// sound again; 144 and 128 are the MIDI note-on and note-off commands.
		arranger.receiver= new javax.sound.midi.Receiver() {
			public void send(javax.sound.midi.MidiMessage m, long t) { sent.add(((ShortMessage) m).getCommand()+":"+((ShortMessage) m).getData1());}
			public void close() {}
		};
		try {
			NotePlayer.play(new Event(0, "noteOn", 0, 60, 100, 300, null, null));
			Thread.sleep(100);
			NotePlayer.play(new Event(0, "noteOn", 0, 62, 100, 1500, null, null));
			Thread.sleep(600);  // the first note's stopper has woken
			// The first note's stopper sends a note-off for pitch 60 only, and pitch 62 keeps
			// sounding.
			assertEquals("[144:60, 128:60, 144:62]", sent.subList(sent.indexOf("144:60"), sent.size()).toString());  // after a note-off still pending from an earlier test
		} finally { arranger.receiver= receiver;}
	}

	@Test public void eventTypesFollowTheirMidiStatus() throws Exception {
		// The status byte is the command plus the channel: channel 2 adds 2.
		assertEquals(ShortMessage.POLY_PRESSURE+2, ((ShortMessage) new Event(2, "polyPressure", 0, 60, 50, 0, null, null).getMessage()).getStatus());
		assertEquals("polyPressure", new Event(new MidiEvent(new ShortMessage(ShortMessage.POLY_PRESSURE, 2, 60, 50), 0)).getType());
		Event clock= new Event(new MidiEvent(new ShortMessage(ShortMessage.TIMING_CLOCK), 0));
		assertEquals("timingClock", clock.getType());
		assertEquals(ShortMessage.TIMING_CLOCK, ((ShortMessage) ((Event) clock.clone()).getMessage()).getStatus());  // as pasted
		assertEquals("stop", new Event(new MidiEvent(new ShortMessage(ShortMessage.STOP), 0)).getType());
		// The original of a sampled note ends at its tick plus extent: 480 + 240 = 720.
		assertEquals(720, new Event(0, "samplednoteOn", 480, 60, 100, 240, new Vec(), null).getOriginalEvent().getNoteOff().getTick());
		Event pressure= new Event(new MidiEvent(new ShortMessage(ShortMessage.CHANNEL_PRESSURE, 1, 40, 0), 0));
		edt(() -> arranger.addEvent(pressure, arranger.getTrack(1)));  // as Redistribute events adds a loaded file's events
		// Adding the event to track 1 keeps its own channel 1 in the status.
		assertEquals(ShortMessage.CHANNEL_PRESSURE+1, ((ShortMessage) pressure.getMessage()).getStatus());
	}

	@Test public void wheelOverATrackMovesItsPitchScrollbar() throws Exception {
		edt(() -> {
			TrackWindow window= arranger.getTrackPanel(1).trackWindow;
			int offset= window.pitchOffset;
			// The wheel moves the pitch offset by the rotation, −5, not by the scroll amount of 3,
			// and the scrollbar follows.
			window.dispatchEvent(new java.awt.event.MouseWheelEvent(window, MouseEvent.MOUSE_WHEEL, 0, 0, 10, 10, 0, false, java.awt.event.MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, -5));
			assertEquals(offset-5, window.pitchOffset);
			assertEquals(offset-5, window.pitchScrollbar.getValue());
		});
	}

	// TrackPanel finds

	@Test public void copyFromZonePopupThenKeyPasteWithoutZone() throws Exception {
		edt(() -> {
			arranger.createAddAndValidateEvent(0, 0, "noteOn", 60, 100, 1920, null, null, arranger.getTrack(1));
			mouse(1, MouseEvent.MOUSE_PRESSED, 3, 62, InputEvent.BUTTON3_MASK, 1);
			// The first drag starts the zone and the second extends it, spanning columns 0 to 3
			// and pitches 58 to 62 around the note.
			mouse(1, MouseEvent.MOUSE_DRAGGED, 0, 58, InputEvent.BUTTON3_MASK, 1);
			mouse(1, MouseEvent.MOUSE_DRAGGED, 0, 58, InputEvent.BUTTON3_MASK, 1);
			mouse(1, MouseEvent.MOUSE_RELEASED, 0, 58, InputEvent.BUTTON3_MASK, 1);
			TrackPanel panel= arranger.getTrackPanel(1);
			panel.popupMenu.setVisible(false);
			panel.actionPerformed(new ActionEvent(panel, 0, "Copy"));  // the zone popup's Copy
			click(1, 5, 50);
			key(1, KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK);
			// With no zone left, the paste goes to the clicked cell: column 5 × 1920 = 9600, pitch
			// 50.
			assertEquals("0:60:1920:100:1920 9600:50:1920:100:11520 ", notes(1));  // at the clicked cell
			assertEquals(0, ((Event) arranger.getEventsOfType("noteOn", arranger.getTrack(1)).at(1)).getChannel());  // the track's channel
		});
	}

	@Test public void leftDragSelectsOnlyTheNotesInsideTheZone() throws Exception {
		edt(() -> {
			Track track= arranger.getTrack(1);
			Event inside= arranger.createAddAndValidateEvent(0, 3840, "noteOn", 60, 100, 480, null, null, track);
			Event above= arranger.createAddAndValidateEvent(0, 3840, "noteOn", 61, 100, 480, null, null, track);
			Event after= arranger.createAddAndValidateEvent(0, 7680, "noteOn", 60, 100, 480, null, null, track);
			// Only the note at 3840, column 2 and pitch 60, lies inside; pitch 61 is a row above
			// and tick 7680 is column 4.
			mouse(1, MouseEvent.MOUSE_PRESSED, 1, 60, InputEvent.BUTTON1_MASK, 1);  // a zone over measures 1 to 3, one row high
			mouse(1, MouseEvent.MOUSE_DRAGGED, 3, 60, InputEvent.BUTTON1_MASK, 1);
			mouse(1, MouseEvent.MOUSE_DRAGGED, 3, 60, InputEvent.BUTTON1_MASK, 1);
			mouse(1, MouseEvent.MOUSE_RELEASED, 3, 60, InputEvent.BUTTON1_MASK, 1);
			assertEquals("true false false", inside.isSelected+" "+above.isSelected+" "+after.isSelected);
		});
	}

	@Test public void keyCutAfterATrackPopupCutsOnlyTheSelectedNote() throws Exception {
		edt(() -> {
			// Three whole-measure notes at columns 1, 2 and 3.
			for (int m=1; m<=3; m++) arranger.createAddAndValidateEvent(0, m*1920, "noteOn", 60, 100, 1920, null, null, arranger.getTrack(1));
			TrackPanel panel= arranger.getTrackPanel(1);
			click(1, 1, 60);
			mouse(1, MouseEvent.MOUSE_PRESSED, 5, 50, InputEvent.BUTTON3_MASK, 1);
			mouse(1, MouseEvent.MOUSE_RELEASED, 5, 50, InputEvent.BUTTON3_MASK, 1);
			panel.popupMenu.setVisible(false);
			panel.actionPerformed(new ActionEvent(panel, 0, "Centre"));  // an item of the track popup
			// After the popup's Centre item, Ctrl-X cuts only the note selected by the earlier
			// click.
			key(1, KeyEvent.VK_X, InputEvent.CTRL_DOWN_MASK);
			assertEquals(2, count("noteOn", 1));
			mouse(1, MouseEvent.MOUSE_PRESSED, 5, 50, InputEvent.BUTTON3_MASK, 1);
			mouse(1, MouseEvent.MOUSE_RELEASED, 5, 50, InputEvent.BUTTON3_MASK, 1);
			panel.popupMenu.setVisible(false);  // closed without an item
			// A fresh click selects the note at column 2, leaving only the note at 5760 after the
			// cut.
			click(1, 2, 60);
			key(1, KeyEvent.VK_X, InputEvent.CTRL_DOWN_MASK);
			assertEquals("5760:60:1920:100:7680 ", notes(1));
		});
	}
}
