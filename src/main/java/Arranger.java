/*
 * Edits and plays a MIDI sequence through the Java Sound sequencer and synthesizer, and lays out a
 * button row, one track window per track, a time scrollbar and a message line. Whole sequences
 * from MIDI files, URLs or stored tag lists go through install or installEvents, which rebuild the
 * panels; note codes are written into a single track. Within a track a noteOn keeps its noteOff as
 * the first item of its addendum, and setting changes and samples keep the events generated from
 * them in their dependents, in the same track. addEvent, deleteEvent, registerAlteration and
 * validateEndOfTrackEvent keep these links and the tick order, with noteOns last at a tick. Type
 * and command strings are compared with ==, so callers pass literals or interned strings.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import javax.sound.midi.Instrument;
import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.MidiUnavailableException;
import javax.sound.midi.Patch;
import javax.sound.midi.Receiver;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.Track;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * The MIDI arranger: a row of buttons, one TrackWindow per track of the sequence, a time scrollbar and a message line.
 * Track i of the sequence is shown by TrackPanel i; track 0 also holds the tempo, time signature and global settings.
 * A "measure" is one grid column: getTicksPerMeasure() is the bar length divided by zoom.
 */
public class Arranger extends JPanel implements ActionListener, AdjustmentListener {
	static Arranger main;  // the current arranger, set first by every constructor
	static Vec emptyVec= new Vec();  // the dependents of a generated event are this very Vec
	static Vec names= new Vec();  // texts of the track name events read since the last load
	/**
	 * Each entry pairs a colour family with the RGB of its darkest shade; getColor blends that
	 * toward white, and an unknown family falls back to gray.
	 */
	static Vec palette= new Vec("[[blue [0 0 128]][brown [100 60 20]][red [160 0 0]][gray [40 40 40]][green [0 100 0]][yellow [180 150 0]]]");
	/**
	 * Indexed by pitch modulo 12 in getPitchName, so index 0 is C and index 11 is B.
	 */
	static Vec pitchNames= new Vec("C C# D D# E F F# G G# A A# B");
	/**
	 * setUp maps entry i to drum key 35+i in drumMap, so the first entry goes to key 35 and the
	 * second to 36.
	 */
	static Vec drumNames= new Vec("~Bass~Drum~2~ ~Bass~Drum~1~ ~Side~Stick~ ~Snare~1~ ~Hand~Clap~ ~Snare~2~ ~Low~Tom~2~ ~Closed~Hi-hat~ ~Low~Tom~1~ ~Pedal~Hi-hat~ ~Mid~Tom~2~ ~Open~Hi-hat~ ~Mid~Tom~1~ ~High~Tom~2~ ~Crash~Cymbal~1~ ~High~Tom~1~ ~Ride~Cymbal~1~ ~Chinese~Cymbal~ ~Ride~Bell~ Tambourine ~Splash~Cymbal~ Cowbell ~Crash~Cymbal~2~ Vibraslap ~Ride~Cymbal~2~ ~High~Bongo~ ~Low~Bongo~ ~Mute~High~Conga~ ~Open~High~Conga~ ~Low~Conga~ ~High~Timbale~ ~Low~Timbale~ ~High~Agogo~ ~Low~Agogo~ Cabasa Maracas ~Short~Whistle~ ~Long~Whistle~ ~Short~Guiro~ ~Long~Guiro~ Claves ~High~Wood~Block~ ~Low~Wood~Block~ ~Mute~Cuica~ ~Open~Cuica~ ~Mute~Triangle~ ~Open~Triangle~");

	Sequencer sequencer;
	Synthesizer synthesizer;
	Receiver receiver;
	Sequence sequence;
	Track specialEventsTrack;
	/**
	 * Each entry is [name value [choices]]; respondToPossibleSettingChange reads zoom and cellSize
	 * from here, loadSequence reads interactiveSequenceNameReset, and prepareTrack overwrites
	 * values with those found in a globalSettings event.
	 */
	Vec settings= new Vec("[[settingToGraph none [none volume pan reverb chorus]][playWhenScrubbing yes [yes no]][countIn on [on off]][zoom 1 [1 2 4 8]][cellSize 12 [6 8 10 12 16 20 24 32]][interactiveSequenceNameReset yes [yes no]]]");
	/**
	 * copiedEvents is emptied by clearAllData; while indicatedBars is null (install and
	 * unselectAll reset it), getIndicatedBars reports the whole used range.
	 */
	Vec trackPanels= new Vec(), trackWindows= new Vec(), copiedEvents= new Vec(), indicatedBars;
	/**
	 * instrumentNames keeps the soundbank order and its first name is the default instrument in
	 * collectSettings; instrumentLocations maps each name to [bank program]; storedSequences is
	 * read in setUp.
	 */
	Vec instrumentNames= new Vec(), instrumentLocations= new Vec(), drumMap= new Vec(), storedSequences;
	Vec trackStatus= new Vec();  // "Set track status" answers: "on" or "off" on "<track> <attribute>", such as "2 solo"
	Zone indicatedZone, selectionZone;
	/**
	 * tempSolo is reset to -1 by Stop and install; windowOffset mirrors the scrollbar, in quarter
	 * notes; pitchRange is only used by availablePitchRange before any panel exists; install
	 * replaces ticksPerQuarterNote by the resolution of the sequence.
	 */
	int tempSolo= -1, zoom= 1, cellSize= 12, pitchRange= 127, windowOffset= 0, ticksPerQuarterNote= 480;
	/**
	 * beatsToTheBar is reset to 4 by install and then taken from a timeSignature event by
	 * prepareTrack; intensityCodeRange is stored by getCodesFromEvents and scales the intensities
	 * read back by getEventsFromCodes.
	 */
	int beatsToTheBar= 4, firstWindow= 0, intensityCodeRange= 3;
	/**
	 * finalTickUsed is the tick length of the sequence; finalTickViewable only grows in
	 * checkFinalTickValues and is set back to 0 by install.
	 */
	long tick= 0, finalTickUsed= 0, finalTickViewable= 0;  // tick is the play position while stopped
	String midiFileName, sequenceName= "untitled";
	boolean isApplet, standalone;
	JPanel trackWindowPanel= new JPanel( new GridLayout(0, 1));
	/**
	 * Its maximum is set by checkFinalTickValues and its value becomes windowOffset.
	 */
	JScrollBar windowScrollbar= new JScrollBar( JScrollBar.HORIZONTAL);  // in quarter notes
	JLabel messageLine= new JLabel(" ");
	JFrame frame;
	/**
	 * Calls actionPerformed every 100 ms; Play starts it and stopSequencer stops it.
	 */
	Timer playMonitor= new Timer( 100, this);

	/** application: the arranger has a frame of its own; command is a .mid file, a stored sequence or a command **/

	public Arranger( String command, boolean underApplet) {
		// setUp opens the sound devices and installs an empty sequence before the frame exists,
		// which is why repaintAll checks for a null frame. Closing is left to the
		// WindowActionListener, since the frame itself does nothing on close.
		main= this;
		standalone= true;
		setUp( underApplet);
		frame= new JFrame( "Arranger - "+sequenceName);
		WindowActionListener listener= new WindowActionListener();
		frame.addWindowListener( listener);
		frame.addWindowStateListener( listener);
		frame.setDefaultCloseOperation( JFrame.DO_NOTHING_ON_CLOSE);
		frame.getContentPane().add( this);
		RefinementDisplay.setCentral( frame, 0.8);
		if (command!=null) {
			// A name such as song.mid is used as given when that file exists, otherwise it is
			// looked up as data/song.mid; other commands are tried as a stored sequence name and
			// last as a play command.
			if (command.endsWith( ".mid")) { loadSequence( new File( command).exists()? new File( command): new File( "data", command));}
			else if (storedSequences.vecOn( new Vec( command))!=null) { loadSequence( new Vec( command));}
			else { doCommand( command);}
		}
	}

	/** applet, Replexer or hidden host: the arranger fills host **/

	public Arranger( Container host, boolean underApplet) {
		// standalone stays false here, so exit neither closes the sound devices nor ends the
		// program; it only hides the panel.
		main= this;
		setUp( underApplet);
		host.setLayout( new BorderLayout());
		host.add( this, BorderLayout.CENTER);
		host.validate();
	}

	void setUp( boolean underApplet) {
		isApplet= underApplet;
		try {
			// With false the sequencer is not tied to the default device; its transmitter is wired
			// to this synthesizer's receiver below, the same receiver Stop sends all-notes-off to.
			sequencer= MidiSystem.getSequencer( false);
			sequencer.open();
			synthesizer= MidiSystem.getSynthesizer();
			synthesizer.open();
			receiver= synthesizer.getReceiver();
			sequencer.getTransmitter().setReceiver( receiver);
			Instrument instruments[]= synthesizer.getDefaultSoundbank().getInstruments();
			for (int i=0; i<instruments.length; i++) {
				String name= instruments[i].getName().trim().intern();
				Patch patch= instruments[i].getPatch();
				instrumentNames.add( name);
				// Only the program number, the second item, is used when program changes are built
				// from this table.
				instrumentLocations.add( name, new Vec( Integer.valueOf( patch.getBank()), Integer.valueOf( patch.getProgram())));
			}
		} catch (MidiUnavailableException e) { e.printStackTrace();}
		for (int i=0; i<drumNames.length(); i++) { drumMap.add( Integer.valueOf( 35+i), drumNames.at(i));}
		// Read from the data folder relative to the working directory; its entries are looked up
		// by name in the constructor and in loadSequence.
		storedSequences= new Vec( new File( "data", "storedSequences.txt"), true);
		setLayout( new BorderLayout());
		add( new ButtonPanel( this), BorderLayout.NORTH);
		add( trackWindowPanel, BorderLayout.CENTER);
		JPanel south= new JPanel( new BorderLayout());
		south.add( windowScrollbar, BorderLayout.NORTH);
		south.add( messageLine, BorderLayout.SOUTH);
		add( south, BorderLayout.SOUTH);
		windowScrollbar.addAdjustmentListener( this);
		// Installs an empty two-track sequence, so sequence, panels and track 0 exist before any
		// command arrives.
		clearAllData();
	}

	void exit() {
		// Playback is stopped first whether or not the arranger is standalone.
		stopSequencer();
		if (standalone) {
			sequencer.close();
			synthesizer.close();
			System.exit(0);
		}
		setVisible( false);
	}

	boolean isApplication() { return !isApplet;}
	boolean isStandalone() { return standalone;}

	/** shows the TrackWindows from index first on (-1 keeps the current first) **/

	void allocateTrackWindowsFrom( int first) {
		// -1 keeps firstWindow, which is then clamped to the existing windows: with 5 windows a
		// request for 9 shows from window 4, and with none it becomes 0.
		if (first>=0) { firstWindow= first;}
		firstWindow= Math.max( 0, Math.min( firstWindow, trackWindows.length()-1));
		trackWindowPanel.removeAll();
		for (int i=firstWindow; i<trackWindows.length(); i++) { trackWindowPanel.add( (Component) trackWindows.at(i));}
		trackWindowPanel.revalidate();
		repaintAll();
	}

	void repaintAll() {
		for (int i=0; i<trackPanels.length(); i++) {
			getTrackPanel(i).channelUsage= null;  // the panel finds its channel again as it draws
			getTrackPanel(i).repaint();
		}
		windowScrollbar.repaint();
		if (frame!=null) { frame.setTitle( "Arranger - "+sequenceName);}
	}

	void showMessage( String message) { messageLine.setText( message);}

	/**
	 * With panel 0 at 240 pixels high and cells of 12, 20 pitches fit.
	 */
	int availablePitchRange() { return trackPanels.length()==0? pitchRange: getTrackPanel(0).getHeight()/cellSize;}

	/** index of the track for a new panel; the track is created if the sequence has none left **/

	int getNextUnusedTrackIndex() {
		// Panel i shows track i, so the next panel takes index trackPanels.length(); tracks are
		// created until the sequence has one at that index. The index only moves on once the new
		// panel joins trackPanels.
		while (sequence.getTracks().length<=trackPanels.length()) { sequence.createTrack();}
		return trackPanels.length();
	}

	TrackPanel getTrackPanel( int panelIndex) { return (TrackPanel) trackPanels.at( panelIndex);}
	Track getTrack( int trackIndex) { return sequence.getTracks()[trackIndex];}
	/**
	 * -1 for a track not in the current sequence, which collectSettings then reports as the
	 * default name.
	 */
	int getTrackIndex( Track track) { return Arrays.asList( sequence.getTracks()).indexOf( track);}

	public void adjustmentValueChanged( AdjustmentEvent event) {  // windowScrollbar
		// The value counts quarter notes and is read again by getFirstVisibleMeasure.
		windowOffset= windowScrollbar.getValue();
		repaintAll();
	}

	/** ticks and measures **/

	int getTicksPerBeat() { return ticksPerQuarterNote;}
	int getBeatsToTheBar() { return beatsToTheBar;}
	int getMeasuresToTheBar() { return zoom;}
	/**
	 * A measure is a grid column, not a bar: with 4 beats of 480 ticks and zoom 2 it is 960 ticks.
	 */
	double getTicksPerMeasure() { return getBeatsToTheBar()*getTicksPerBeat()/(double)zoom;}
	/**
	 * Truncates, so with 960 ticks per measure tick 2000 is in measure 2.
	 */
	int getMeasure( long tick) { return (int)(tick/getTicksPerMeasure());}
	int getMeasure() { return getMeasure( getTick());}
	/**
	 * An offset of 10 quarter notes at 480 ticks is tick 4800, measure 5 at zoom 2.
	 */
	int getFirstVisibleMeasure() { return getMeasure( (long) windowOffset*ticksPerQuarterNote);}
	long getFirstVisibleTick() { return (long)(getFirstVisibleMeasure()*getTicksPerMeasure());}
	/**
	 * One past the measure holding finalTickViewable, so that measure is counted.
	 */
	int getFinalViewableMeasure() { return getMeasure( finalTickViewable)+1;}

	/**
	 * The viewable end never shrinks here and reaches at least 8 bars past the last used tick and
	 * at least 64 bars. With 480 ticks and 4 beats a bar is 1920 ticks; a length of 10000 gives
	 * max(25360, 122880) = 122880, so the scrollbar runs to 256 quarter notes.
	 */
	void checkFinalTickValues() {
		finalTickUsed= sequence.getTickLength();
		long barTicks= (long) getBeatsToTheBar()*ticksPerQuarterNote;
		finalTickViewable= Math.max( finalTickViewable, Math.max( finalTickUsed+8*barTicks, 64*barTicks));
		windowScrollbar.setMaximum( (int)(finalTickViewable/ticksPerQuarterNote));
	}

	/** playing **/

	void doCommand( String command) {
		// A command string must be the literal or an interned copy; any other string is reported
		// as unknown. Play hands the current sequence to the sequencer each time, so edits made
		// since install are heard.
		if (command=="Play") {
			try { sequencer.setSequence( sequence);} catch (InvalidMidiDataException e) { e.printStackTrace();}
			for (int i=0; i<trackPanels.length(); i++) { getTrackPanel(i).setPlayStatus();}
			// loopStart and loopEnd are settings in quarter notes: 8 and 16 at 480 ticks give a
			// loop from 3840 to 7680.
			long loopStart= settings.intOn( "loopStart")*(long) ticksPerQuarterNote;
			long loopEnd= settings.intOn( "loopEnd")*(long) ticksPerQuarterNote;
			// The old loop is cleared first, end before start: the sequencer refuses a start point
			// after its current end point, and an end of -1 means the end of the sequence.
			sequencer.setLoopCount(0);
			sequencer.setLoopEndPoint(-1);
			sequencer.setLoopStartPoint(0);
			// A loop is used only when it is non-empty and ends within the sequence; otherwise
			// playing runs once to the end.
			if (loopStart<loopEnd && loopEnd<=sequence.getTickLength()) {
				sequencer.setLoopStartPoint( loopStart);
				sequencer.setLoopEndPoint( loopEnd);
				sequencer.setLoopCount( Sequencer.LOOP_CONTINUOUSLY);
			}
			// At or past the end the sequencer would stop at once, so play restarts from the
			// beginning.
			if (getTick()>=sequence.getTickLength()) { setTick(0);}
			sequencer.setTickPosition( getTick());
			sequencer.start();
			playMonitor.start();
		} else if (command=="Stop") {
			// Stop also runs when the timer finds the sequencer has stopped at the end.
			stopSequencer();
			tempSolo= -1;
			for (int i=0; i<trackPanels.length(); i++) { getTrackPanel(i).setPlayStatus();}
			try {
				// Controller 123 on each of the 16 channels; the timestamp -1 asks the receiver to
				// act at once.
				for (int channel=0; channel<16; channel++) { receiver.send( new ShortMessage( ShortMessage.CONTROL_CHANGE, channel, 123, 0), -1);}  // all notes off
			} catch (InvalidMidiDataException e) { e.printStackTrace();}
			repaintAll();
		} else {
			showMessage( "Unknown command "+command);
		}
	}

	public void actionPerformed( ActionEvent event) {  // playMonitor: follows the play position, and stops at the end
		// While playing, each panel may scroll to follow the position before the repaint.
		if (sequencer.isRunning()) {
			for (int i=0; i<trackPanels.length(); i++) { getTrackPanel(i).autoScrollWindow();}
			repaintAll();
		} else {
			doCommand( "Stop");
		}
	}

	void stopSequencer() {
		// The timer is stopped first so it cannot call Stop again; the position is saved only if
		// the sequencer was running, so a second stop keeps the stopped position.
		playMonitor.stop();
		if (sequencer.isRunning()) {
			sequencer.stop();
			tick= sequencer.getTickPosition();
		}
	}

	/**
	 * While stopped the tick field holds the position, which setTick may have moved.
	 */
	long getTick() { return sequencer.isRunning()? sequencer.getTickPosition(): tick;}

	void setTick( long tick) {
		// Negative ticks are clamped: setTick(-5) moves to 0. The sequencer is moved too, so Play
		// starts from here.
		this.tick= Math.max( 0, tick);
		sequencer.setTickPosition( this.tick);
	}

	void resetTick() {
		// Panel 0's window is reset only when a panel exists.
		setTick(0);
		if (trackPanels.length()>0) { getTrackPanel(0).resetWindow();}
	}

	String getPlayStatus( Track track) {
		// Collected with defaults up to the last possible tick, so it is "normal" unless a setting
		// change in the track sets it; the result is interned so callers can compare it with ==.
		return String.valueOf( collectSettings( new Vec("playStatus"), Long.MAX_VALUE, true, track).vecAt(0).at(1)).intern();
	}

	/** sounds a note now, with the instrument its track has at its tick **/

	void sendEvent( Event event) {
		if (event.getType().startsWith( "sampled")) { event= event.getSampledEvent();}
		if (!(event.getMessage() instanceof ShortMessage)) { return;}
		// For the track holding the event, a program change for the instrument in force at the
		// event's tick is sent first, with the program number only; an instrument not in the
		// soundbank sends none. Meta events were already skipped.
		for (int i=0; i<sequence.getTracks().length; i++) {
			if (getEvents(i).indexOf( event)>=0) {
				Vec location= instrumentLocations.vecOn( collectSettings( new Vec("instrument"), event.getTick(), true, getTrack(i)).vecAt(0).at(1));
				if (location!=null) { NotePlayer.send( new Event( event.getChannel(), "programChange", 0, location.intAt(1), 0, 0, null, null).getMessage());}
			}
		}
		NotePlayer.play( event);
	}

	void sendEventsAt( long tick, Track track) {
		Vec events= getNoteOnEventsAt( tick, track);
		for (int i=0; i<events.length(); i++) {
			Event event= (Event) events.at(i);
			// Setting changes of the measure also come back from getNoteOnEventsAt; only types
			// ending in noteOn are sounded.
			if (event.getType().endsWith( "noteOn")) { sendEvent( event);}
		}
	}

	/** RP loads files and writes codes from its command thread: the tracks change on the event thread, where the panels draw them **/

	static void onEventThread( Runnable job) {
		// invokeAndWait blocks the caller until the job has run on the event thread and must not
		// be called from that thread, so callers check isEventDispatchThread first; an interrupt
		// or a failure inside the job becomes an IllegalStateException.
		try { SwingUtilities.invokeAndWait( job);} catch (InterruptedException | InvocationTargetException e) { throw new IllegalStateException( e);}
	}

	static void sleep( long milliseconds) {
		// An interrupt ends the sleep early and is otherwise ignored.
		try { Thread.sleep( milliseconds);} catch (InterruptedException e) { }
	}

	static void setTempoMessage( int beatsPerMinute, MetaMessage message) throws InvalidMidiDataException {
		// Tempo is stored as microseconds per quarter note in three big-endian bytes: 120 beats
		// per minute gives 500000, bytes 07 A1 20; zero or negative input is treated as 120. Meta
		// type 0x51 is the standard set tempo.
		int microseconds= 60000000/(beatsPerMinute>0? beatsPerMinute: 120);  // per quarter note
		byte data[]= { (byte)(microseconds>>16), (byte)(microseconds>>8), (byte) microseconds};
		message.setMessage( 0x51, data, 3);
	}

	static int getBPMFromTempoMessage( MetaMessage message) {
		byte data[]= message.getData();
		// The reverse: 500000 gives 120. Integer division truncates, and 0 microseconds gives 0
		// instead of dividing by zero.
		int microseconds= (data[0]&0xff)<<16 | (data[1]&0xff)<<8 | (data[2]&0xff);
		return microseconds==0? 0: 60000000/microseconds;
	}

	/** reading the events of a track **/

	Event getEvent( int i, Track track) { return (Event) track.get(i);}

	Vec getEvents( Track track) {  // every Event, that is all but the end of track
		// Builds a fresh Vec, so callers may add to or remove from the track while walking the
		// result.
		Vec events= new Vec();
		for (int i=0; i<track.size(); i++) {
			if (track.get(i) instanceof Event) { events.add( track.get(i));}
		}
		return events;
	}

	Vec getEvents( int trackIndex) { return getEvents( getTrack( trackIndex));}

	Vec getEventsOfType( String type, Track track) {
		Vec events= getEvents( track);
		Vec result= new Vec();
		for (int i=0; i<events.length(); i++) {
			// The type must be the same interned string, as literals are.
			if (((Event) events.at(i)).getType()==type) { result.add( events.at(i));}
		}
		return result;
	}

	/** noteOffs of noteOns and events generated for other events **/

	HashSet<MidiEvent> getOwnedEvents( Track track) {
		// Owned events are the noteOff of each note and any generated event; getMainEvents and
		// validateEndOfTrackEvent are built on this set.
		HashSet<MidiEvent> owned= new HashSet<MidiEvent>();
		Vec events= getEvents( track);
		for (int i=0; i<events.length(); i++) {
			Event event= (Event) events.at(i);
			if (event.getNoteOff()!=null) { owned.add( event.getNoteOff());}
			// hasDependentEvents is checked before dependents is read.
			for (int j=0; event.hasDependentEvents() && j<event.dependents.length(); j++) {
				if (event.dependents.at(j) instanceof Event) { owned.add( (Event) event.dependents.at(j));}
			}
		}
		return owned;
	}

	Vec getMainEvents( Track track) {  // the events that are not owned by others
		// Leaving out noteOffs and generated events means copying or tagging main events takes
		// each note once.
		HashSet<MidiEvent> owned= getOwnedEvents( track);
		Vec events= getEvents( track);
		Vec result= new Vec();
		for (int i=0; i<events.length(); i++) {
			if (!owned.contains( events.at(i))) { result.add( events.at(i));}
		}
		return result;
	}

	/** the event of type at tick, else one in the measure of tick (mark -1 for any) **/

	Event getEventAt( String type, long tick, int mark, Track track) {
		// An event exactly at tick wins over an earlier one of the same measure: with 1920 ticks
		// per measure and events at 100 and 960, asking for 960 returns the second and asking for
		// 500 the first.
		Event inMeasure= null;
		Vec events= getEventsOfType( type, track);
		for (int i=0; i<events.length(); i++) {
			Event event= (Event) events.at(i);
			if (mark==-1 || event.getMark()==mark) {
				if (event.getTick()==tick) { return event;}
				if (inMeasure==null && event.getMeasure()==getMeasure( tick)) { inMeasure= event;}
			}
		}
		return inMeasure;
	}

	Event getEventWith( String type, int mark, Vec events) {
		// The first match in list order; a null list gives null.
		for (int i=0; events!=null && i<events.length(); i++) {
			Event event= (Event) events.at(i);
			if (event.getType()==type && (mark==-1 || event.getMark()==mark)) { return event;}
		}
		return null;
	}

	/** notes sounding at tick, and the setting changes of its measure **/

	Vec getNoteOnEventsAt( long tick, Track track) {
		Vec events= getEvents( track);
		Vec result= new Vec();
		for (int i=0; i<events.length(); i++) {
			Event event= (Event) events.at(i);
			// The end is inclusive: a note at 0 with extent 480 is found at ticks 0 through 480.
			if ((event.isNoteType() && event.getTick()<=tick && tick<=event.getTick()+event.getExtent())
					|| (event.getType()=="settingChange" && event.getMeasure()==getMeasure( tick))) {
				result.add( event);
			}
		}
		return result;
	}

	Event getNoteOnEventAt( int pitch, Vec events) {
		for (int i=0; events!=null && i<events.length(); i++) {
			Event event= (Event) events.at(i);
			// The first note-type event at that pitch, in list order.
			if (event.isNoteType() && event.getMark()==pitch) { return event;}
		}
		return null;
	}

	Event getInitialSettingEvent( Track track) {
		// Only the first setting change in track order is considered, and it counts only at tick
		// 0; after sortTrack that is the earliest one.
		Event event= getEventWith( "settingChange", -1, getEventsOfType( "settingChange", track));
		return event!=null && event.getTick()==0? event: null;
	}

	/** [[name value]...]: the defaults overlaid by the setting changes up to tick **/

	Vec collectSettings( Vec settingNames, long tick, boolean withDefaults, Track track) {
		// Defaults are name = track index, instrument = first soundbank instrument and channel =
		// the track's most used channel. A later change in track order overrides an earlier one,
		// so in a sorted track the latest change at or before tick wins: with volume 80 at 0 and
		// 90 at 1920, tick 1000 gives [[volume 80]]. Without defaults an unset name gets null.
		Vec defaults= new Vec("[[playStatus normal][volume 100][pan 64][reverb 0][chorus 0][beatsPerMinute 120]]");
		defaults.add( "name", Integer.valueOf( getTrackIndex( track)));
		defaults.add( "instrument", instrumentNames.at(0));
		defaults.add( "channel", getChannelUsage( track).at(0));
		Vec changes= getEventsOfType( "settingChange", track);
		Vec result= new Vec();
		for (int i=0; i<settingNames.length(); i++) {
			Object name= settingNames.at(i);
			Object value= withDefaults? defaults.on( name): null;
			for (int j=0; j<changes.length(); j++) {
				Event event= (Event) changes.at(j);
				if (event.getTick()<=tick && event.addendum.on( name)!=null) { value= event.addendum.on( name);}
			}
			result.add( new Vec( name, value));
		}
		return result;
	}

	void resetEventsChannelVal( int channel, long tick, Track track) {
		Vec events= getEvents( track);
		for (int i=0; i<events.length(); i++) {
			Event event= (Event) events.at(i);
			// Every short-message event from tick on takes the channel, noteOffs and generated
			// events included.
			if (event.getTick()>=tick && event.getMessage() instanceof ShortMessage) { event.setChannel( channel);}
		}
	}

	/** [usualChannel uniform]: the most used channel and whether it is the only one **/

	Vec getChannelUsage( Track track) {
		// Only independent short messages count. Ties go to the lower channel because the
		// comparison is strict, and an empty track gives [0 true].
		int counts[]= new int[16];
		int usual= 0, used= 0;
		Vec events= getEvents( track);
		for (int i=0; i<events.length(); i++) {
			Event event= (Event) events.at(i);
			if (event.getMessage() instanceof ShortMessage && event.isIndependent()) { counts[event.getChannel()]++;}
		}
		for (int channel=0; channel<16; channel++) {
			if (counts[channel]>counts[usual]) { usual= channel;}
			if (counts[channel]>0) { used++;}
		}
		return new Vec( Integer.valueOf( usual), Boolean.valueOf( used<=1));
	}

	boolean containsSamples( Track track) { return getEventsOfType( "sample", track).length()>0;}

	/** the track a sample plays from: the track index, or for -1 the track above **/

	Track getReferredTrack( Object trackReference, Track track) {
		// A non-number reference means the track above, which for track 0 is track 0 itself; an
		// index past the end is clamped, so 7 in a four-track sequence gives track 3.
		int index= trackReference instanceof Number? ((Number) trackReference).intValue(): -1;
		if (index<0) { index= Math.max( 0, getTrackIndex( track)-1);}
		return getTrack( Math.min( index, sequence.getTracks().length-1));
	}

	/** the bounds of the notes among events (of all events if there is no note) **/

	Zone getZone( Vec events) {
		// If events holds no notes, its other events give the bounds; with no events at all the
		// zone is one cell at measure 0, pitch 60.
		Vec notes= new Vec();
		for (int i=0; events!=null && i<events.length(); i++) {
			if (((Event) events.at(i)).isNoteType()) { notes.add( events.at(i));}
		}
		if (notes.length()==0 && events!=null) { notes= events;}
		if (notes.length()==0) { return new Zone( 0, 60, 1, 1);}
		long first= Long.MAX_VALUE, last= 0;
		int low= Integer.MAX_VALUE, high= Integer.MIN_VALUE;
		for (int i=0; i<notes.length(); i++) {
			Event event= (Event) notes.at(i);
			first= Math.min( first, event.getTick());
			// The last tick of a note is its end minus one, so a note filling one measure does not
			// spill over: at 1920 ticks per measure a note at 0 with extent 1920 spans measure 0
			// only.
			last= Math.max( last, event.getTick()+Math.max( 0, event.getExtent()-1));
			low= Math.min( low, event.getMark());
			high= Math.max( high, event.getMark());
		}
		// The Zone takes first measure, lowest pitch, then the counts of measures and pitches.
		return new Zone( getMeasure( first), low, getMeasure( last)-getMeasure( first)+1, high-low+1);
	}

	/** notes of the other tracks inside the indicated zone **/

	int nEventsElsewhere( int trackIndex) {
		// With no indicated zone every note of the other tracks counts; only main events are read,
		// so notes generated by samples are not counted.
		Zone zone= indicatedZone;
		int n= 0;
		for (int i=0; i<sequence.getTracks().length; i++) {
			Vec events= i==trackIndex? new Vec(): getMainEvents( getTrack(i));
			for (int j=0; j<events.length(); j++) {
				Event event= (Event) events.at(j);
				int measure= event.getMeasure();
				if (event.isNoteType() && (zone==null || (measure>=zone.getMeasure() && measure<zone.getMeasure()+zone.getMeasureRange( getMeasure( finalTickUsed))
						&& event.getMark()>=zone.getPitch() && event.getMark()<zone.getPitch()+zone.getPitchRange()))) { n++;}
			}
		}
		return n;
	}

	boolean isEndOfTrackMessage( MidiMessage message) {
		// Meta type 47 (0x2F) is the standard end of track.
		return message instanceof MetaMessage && ((MetaMessage) message).getType()==47;
	}

	/** selection **/

	void selectAll( int trackIndex) {
		// Every event of the track is selected, noteOffs and generated events included.
		Vec events= getEvents( trackIndex);
		for (int i=0; i<events.length(); i++) { ((Event) events.at(i)).setSelected( true);}
	}

	Vec unselectAll() {  // returns the events that were selected
		Vec selected= new Vec();
		for (int i=0; i<sequence.getTracks().length; i++) {
			Vec events= getEvents(i);
			for (int j=0; j<events.length(); j++) {
				Event event= (Event) events.at(j);
				if (event.isSelected) { selected.add( event); event.isSelected= false;}
			}
		}
		// The indicated bar range is dropped with the selection.
		indicatedBars= null;
		return selected;
	}

	int adjustedTrackIndex( int trackIndex) {  // -1 (all tracks) when the selection spans tracks
		// Counts the tracks holding selected events: a selection in tracks 1 and 3 gives -1.
		int nTracks= 0;
		for (int i=0; i<sequence.getTracks().length; i++) {
			if (applyToEvents( "collectSelected", i).length()>0) { nTracks++;}
		}
		return nTracks>1? -1: trackIndex;
	}

	/** "collectSelected": the selected editable events; "collectSelected+" adds the setting changes in force **/

	Vec applyToEvents( String operation, int trackIndex) {
		// Only independent main events are collected. With "collectSelected+", unselected setting
		// changes at or before the track's last selected tick are added after the selection; a
		// track with nothing selected adds none, since lastSelectedTick stays -1.
		Vec result= new Vec();
		for (int i=0; i<sequence.getTracks().length; i++) {
			if (trackIndex!=-1 && i!=trackIndex) { continue;}
			Vec events= getMainEvents( getTrack(i));
			long lastSelectedTick= -1;
			for (int j=0; j<events.length(); j++) {
				Event event= (Event) events.at(j);
				if (event.isSelected && event.isIndependent()) { result.add( event); lastSelectedTick= event.getTick();}
			}
			for (int j=0; operation=="collectSelected+" && j<events.length(); j++) {
				Event event= (Event) events.at(j);
				if (!event.isSelected && event.getType()=="settingChange" && event.getTick()<=lastSelectedTick) { result.add( event);}
			}
		}
		return result;
	}

	Vec getIndicatedBars() {
		// Bars count from 1: with 480 ticks, 4 beats, zoom 1 and 7680 ticks used, the default is
		// [1 5].
		return indicatedBars!=null? indicatedBars: new Vec( Integer.valueOf(1), Integer.valueOf( 1+getMeasure( finalTickUsed)/zoom));
	}

	void showData( int trackIndex, boolean selectedOnly) {
		Vec events= selectedOnly? applyToEvents( "collectSelected", trackIndex): new Vec();
		// When selectedOnly is false or nothing is selected, all events of the track or tracks are
		// shown, noteOffs and generated events included.
		boolean all= events.length()==0;
		for (int i=0; i<sequence.getTracks().length; i++) {
			if (all && (trackIndex==-1 || i==trackIndex)) { events.addAll( getEvents(i));}
		}
		Vec lines= new Vec();
		for (int i=0; i<events.length(); i++) { lines.add( events.at(i).toString());}
		lines.showAsText( "Data of "+(trackIndex==-1? "all tracks": "track "+trackIndex));
	}

	void showAllData() {
		Vec lines= new Vec();
		lines.add( "Sequence "+sequenceName+", file "+midiFileName+", "+ticksPerQuarterNote+" ticks per quarter note, "+sequence.getTickLength()+" ticks");
		lines.add( "Settings "+settings);
		for (int i=0; i<trackPanels.length(); i++) {
			TrackPanel trackPanel= getTrackPanel(i);
			lines.add( "Track "+i+" "+trackPanel.getTrackName()+" "+trackPanel.getPlayStatus()+" "+trackPanel.getTrackReport());
		}
		lines.showAsText( "All data");
	}

	/** editing: every change goes through addEvent and deleteEvent, which keep noteOffs and generated events **/

	void addEvent( Event event, Track track) {
		// The noteOff and generated events go into the track before the event itself, and
		// checkFinalTickValues runs last. Only independent events have their message rebuilt by
		// validateMidiMessage.
		if (event.isIndependent()) { event.validateMidiMessage();}
		if (event.getType()=="noteOn") {
			Event noteOff= event.getNoteOff();
			if (noteOff==null) {
				noteOff= new Event( event.getChannel(), "noteOff", 0, event.getMark(), 0, 0, null, null);
				if (event.addendum==null) { event.addendum= new Vec();}
				// The noteOff becomes the first addendum item, the same place pairNote puts it.
				event.addendum.insertAt( noteOff, 0);
			}
			// Set on every call, so adding a changed note again moves its noteOff: a note at 960
			// with extent 240 ends at 1200.
			noteOff.setTick( event.getTick()+event.getExtent());
			addInOrder( noteOff, track);
		} else if ((event.getType()=="settingChange" || event.getType()=="sample") && event.isIndependent()) {
			generateDependents( event, track);
		}
		addInOrder( event, track);
		checkFinalTickValues();
	}

	/** adds event after the events of its tick, but before the noteOns there **/

	void addInOrder( Event event, Track track) {
		// Other events at the same tick are moved ahead of its noteOns, so program and controller
		// changes reach the synthesizer before those notes.
		track.add( event);  // Track puts it after every event of its tick
		if (event.getType()=="noteOn") { return;}
		Vec noteOns= new Vec();
		// Scans back from the end only while ticks are at or after the event's tick; insertAt 0
		// keeps the noteOns in their track order.
		for (int i=track.size()-1; i>=0 && track.get(i).getTick()>=event.getTick(); i--) {
			MidiEvent other= track.get(i);
			if (other.getTick()==event.getTick() && other instanceof Event && ((Event) other).getType()=="noteOn") { noteOns.insertAt( other, 0);}
		}
		for (int i=0; i<noteOns.length(); i++) {
			// Removing and adding again puts each noteOn after everything else at its tick.
			track.remove( (MidiEvent) noteOns.at(i));
			track.add( (MidiEvent) noteOns.at(i));
		}
	}

	boolean deleteEvent( Event event, Track track) {
		// present tells whether the event itself was in the track; its noteOff and generated
		// events are removed regardless, and it is dropped from each panel's dependentSamples.
		boolean present= track.remove( event);
		track.remove( event.getNoteOff());
		removeDependents( event, track);
		for (int i=0; i<trackPanels.length(); i++) { getTrackPanel(i).dependentSamples.delete( event);}
		checkFinalTickValues();
		return present;
	}

	void removeDependents( Event event, Track track) {
		// Takes the generated events and their noteOffs out of the track but leaves
		// event.dependents as it is, so registerAlteration can regenerate afterwards.
		for (int i=0; event.hasDependentEvents() && i<event.dependents.length(); i++) {
			if (event.dependents.at(i) instanceof Event) {
				track.remove( (Event) event.dependents.at(i));
				track.remove( ((Event) event.dependents.at(i)).getNoteOff());
			}
		}
	}

	void addAndValidateEvent( Event event, Track track) { addEvent( event, track);}

	Event createAddAndValidateEvent( int channel, long tick, String type, int mark, int intensity, int extent, Vec addendum, Vec dependents, Track track) {
		Event event= new Event( channel, type, tick, mark, intensity, extent, addendum, dependents);
		addEvent( event, track);
		return event;
	}

	/** the MIDI a setting change stands for, or the notes a sample plays, as dependent events in the track **/

	void generateDependents( Event event, Track track) {
		// For a setting change the channel comes from the addendum's channel entry if present; a
		// program change is made for a known instrument, a control change for each controller with
		// a numeric value, and a tempo change on channel 0. Generated events get emptyVec as
		// dependents and go through addEvent, so sampled notes get noteOffs too.
		Vec dependents= new Vec();
		long tick= event.getTick();
		Vec addendum= event.addendum;
		if (event.getType()=="settingChange") {
			int channel= addendum.hasIntOn( "channel")? addendum.intOn( "channel"): event.getChannel();
			Vec location= instrumentLocations.vecOn( addendum.on( "instrument"));
			if (location!=null) { dependents.add( new Event( channel, "programChange", tick, location.intAt(1), 0, 0, null, emptyVec));}
			for (int i=0; i<Event.controllerNames.length(); i++) {
				String name= Event.controllerNames.stringAt(i);
				if (addendum.hasNumOn( name)) { dependents.add( new Event( channel, "controlChange", tick, Event.getControllerNumber( name), addendum.intOn( name), 0, null, emptyVec));}
			}
			if (addendum.hasNumOn( "beatsPerMinute")) { dependents.add( new Event( 0, "setTempo", tick, 0, addendum.intOn( "beatsPerMinute"), 0, null, emptyVec));}
		} else {  // sample
			Track source= getReferredTrack( addendum.on( "trackReference"), track);
			// beatOffset is in quarter notes and may be fractional. At 480 ticks, a sample at tick
			// 3840 with beatOffset 1, extent 960, one repeat and pitchShift 2 copies a source note
			// at 600 of pitch 60 to ticks 3960 and 4920, pitch 62.
			long from= (long)(addendum.numOn( "beatOffset")*ticksPerQuarterNote);
			long extent= event.getExtent();
			Vec notes= getEventsOfType( "noteOn", source);
			for (int r=0; r<=addendum.intOn( "numberOfRepeats"); r++) {
				for (int i=0; i<notes.length(); i++) {
					Event note= (Event) notes.at(i);
					// Only independent notes of the source within [from, from+extent) are copied,
					// so notes that other samples generated there are not sampled again.
					if (note.isIndependent() && note.getTick()>=from && note.getTick()<from+extent) {
						dependents.add( new Event( note.getChannel(), "noteOn", tick+r*extent+note.getTick()-from, note.getMark()+addendum.intOn( "pitchShift"), note.getIntensity(), note.getExtent(), null, emptyVec));
					}
				}
			}
			int sourceIndex= getTrackIndex( source);
			// addIfNew keeps the sample listed once on the source track's panel, and only when
			// that panel already exists.
			if (sourceIndex<trackPanels.length()) { getTrackPanel( sourceIndex).dependentSamples.addIfNew( event);}
		}
		event.dependents= dependents;
		for (int i=0; i<dependents.length(); i++) { addEvent( (Event) dependents.at(i), track);}
	}

	/** after notes were changed in place: noteOffs follow their notes, generated events are made again, and the order is restored **/

	void registerAlteration( Track track) {
		// Order matters: noteOffs are moved and generated events rebuilt first, then sortTrack
		// restores tick order after changes made in place, and validateEndOfTrackEvent drops
		// leftovers and moves the end of track.
		Vec events= getMainEvents( track);
		for (int i=0; i<events.length(); i++) {
			Event event= (Event) events.at(i);
			if (event.getNoteOff()!=null) { event.getNoteOff().setTick( event.getTick()+event.getExtent());}
			if ((event.getType()=="settingChange" || event.getType()=="sample") && event.isIndependent()) {
				removeDependents( event, track);
				generateDependents( event, track);
			}
		}
		sortTrack( track);
		validateEndOfTrackEvent( track);
	}

	/** puts the events in tick order, noteOns last within a tick, and makes every entry but the end of track an Event **/

	void sortTrack( Track track) {
		// Walking backward and inserting at 0 keeps the track order in the list; List.sort is
		// stable, so events at one tick keep their order except that noteOns go last (false sorts
		// before true). Plain MidiEvents are wrapped as Events here, and the end of track stays in
		// the track.
		ArrayList<Event> events= new ArrayList<Event>();
		for (int i=track.size()-1; i>=0; i--) {
			MidiEvent midiEvent= track.get(i);
			if (!isEndOfTrackMessage( midiEvent.getMessage())) {
				events.add( 0, midiEvent instanceof Event? (Event) midiEvent: new Event( midiEvent));
				track.remove( midiEvent);
			}
		}
		events.sort( (a, b) -> a.getTick()!=b.getTick()? Long.compare( a.getTick(), b.getTick()): Boolean.compare( a.getType()=="noteOn", b.getType()=="noteOn"));
		for (int i=0; i<events.size(); i++) { track.add( events.get(i));}
	}

	/** drops noteOffs and generated events left without their owner, and puts the end of track at the last event **/

	void validateEndOfTrackEvent( Track track) {
		// Walks backward so removals do not shift entries not yet visited. A noteOff or generated
		// short message that no event owns is removed; lastTick is the latest tick among what
		// stays, and the end of track is moved there, or added if the last entry is not one.
		HashSet<MidiEvent> owned= getOwnedEvents( track);
		long lastTick= 0;
		for (int i=track.size()-1; i>=0; i--) {
			MidiEvent midiEvent= track.get(i);
			if (midiEvent instanceof Event && !owned.contains( midiEvent)
					&& (((Event) midiEvent).getType()=="noteOff" || (((Event) midiEvent).isDependent() && midiEvent.getMessage() instanceof ShortMessage))) {
				track.remove( midiEvent);
			} else if (!isEndOfTrackMessage( midiEvent.getMessage())) {
				lastTick= Math.max( lastTick, midiEvent.getTick());
			}
		}
		MidiEvent last= track.size()>0? track.get( track.size()-1): null;
		if (last!=null && isEndOfTrackMessage( last.getMessage())) { last.setTick( lastTick);}
		else { track.add( Event.getEndOfTrackEvent( lastTick));}
		checkFinalTickValues();
	}

	/** the sequence **/

	void clearAllData() {
		// Two tracks at 480 ticks per quarter note; the copy buffer is emptied as well.
		midiFileName= null;
		copiedEvents= new Vec();
		install( newSequence(2, 480), "untitled");
	}

	Sequence newSequence( int nTracks, int resolution) {
		try {
			// PPQ timing makes resolution the ticks per quarter note; InvalidMidiDataException is
			// rethrown unchecked.
			Sequence sequence= new Sequence( Sequence.PPQ, resolution);
			for (int i=0; i<nTracks; i++) { sequence.createTrack();}
			return sequence;
		} catch (InvalidMidiDataException e) { throw new IllegalStateException(e);}
	}

	/** makes sequence the edited one: Events in order, notes paired, generated events made, one panel per track **/

	void install( Sequence sequence, String name) {
		// Called from another thread it reruns itself on the event thread and waits, since the
		// panels are rebuilt here.
		if (!SwingUtilities.isEventDispatchThread()) { onEventThread( () -> install( sequence, name)); return;}
		stopSequencer();
		trackWindowPanel.removeAll();
		names.deleteAll();
		this.sequence= sequence;
		sequenceName= name;
		ticksPerQuarterNote= sequence.getResolution();
		beatsToTheBar= 4;
		tempSolo= -1;
		finalTickViewable= 0;
		indicatedZone= selectionZone= null;
		indicatedBars= null;
		// Track 0 becomes the special events track, so at least one track is made.
		if (sequence.getTracks().length==0) { sequence.createTrack();}
		specialEventsTrack= sequence.getTracks()[0];
		trackPanels.deleteAll();
		trackWindows.deleteAll();
		// The windows exist before any track is prepared, so samples can register with their
		// source panel while dependents are generated.
		for (int i=0; i<sequence.getTracks().length; i++) { new TrackWindow( this);}
		for (int i=0; i<sequence.getTracks().length; i++) { prepareTrack( getTrack(i));}
		try { sequencer.setSequence( sequence);} catch (InvalidMidiDataException e) { e.printStackTrace();}
		// Runs after preparing, because a globalSettings event may have changed zoom or cellSize.
		respondToPossibleSettingChange();
		resetTick();
		allocateTrackWindowsFrom(0);
		centreNotes();
	}

	void centreNotes() {  // each panel shows the pitches of its notes
		for (int i=0; i<trackPanels.length(); i++) {
			if (getEventsOfType( "noteOn", getTrack(i)).length()>0) { getTrackPanel(i).centreNotes();}
		}
	}

	void prepareTrack( Track track) {
		// Sorting first puts each noteOff after its noteOn in the list pairNote scans. The time
		// signature numerator is the first data byte.
		sortTrack( track);
		Vec events= getEvents( track);
		HashSet<Event> pairedNoteOffs= new HashSet<Event>();
		for (int i=0; i<events.length(); i++) {
			Event event= (Event) events.at(i);
			if (event.getType()=="noteOn" && event.getNoteOff()==null) { pairNote( event, events, i, pairedNoteOffs);}
			else if (event.getType()=="timeSignature") { beatsToTheBar= ((MetaMessage) event.getMessage()).getData()[0];}
			else if (event.getType()=="globalSettings") {
				for (int j=0; j<event.addendum.length(); j++) {
					Vec entry= event.addendum.vecAt(j);
					// Each [name value] of a globalSettings addendum overwrites that arranger
					// setting.
					if (entry!=null) { settings.add( entry.at(0), entry.at(1));}
				}
			}
		}
		for (int i=0; i<events.length(); i++) {  // setting changes and samples read from a file: their generated events are there too
			Event event= (Event) events.at(i);
			// Events read from a file have no dependents yet, but their generated MIDI was written
			// to the file too; it is regenerated on the track's usual channel and the copies read
			// from the file are removed, leaving one of each.
			if ((event.getType()=="settingChange" || event.getType()=="sample") && event.dependents==null) {
				event.setChannel( getChannelUsage( track).intAt(0));
				generateDependents( event, track);
				removeCopies( event.dependents, events, track);
			}
		}
		validateEndOfTrackEvent( track);
	}

	/** a noteOn takes the next free noteOff of its pitch and channel **/

	void pairNote( Event noteOn, Vec events, int i, HashSet<Event> pairedNoteOffs) {
		// Takes the next noteOff after i with the same pitch and channel that no earlier note
		// took; pairedNoteOffs.add returns false for taken ones. Same-pitch events on, on, off,
		// off at 0, 100, 200, 300 pair as 0-200 and 100-300. A noteOn with no free noteOff stays
		// unpaired, and a paired note's addendum is replaced by its noteOff.
		for (int j=i+1; j<events.length(); j++) {
			Event noteOff= (Event) events.at(j);
			if (noteOff.getType()=="noteOff" && noteOff.getMark()==noteOn.getMark() && noteOff.getChannel()==noteOn.getChannel() && pairedNoteOffs.add( noteOff)) {
				noteOn.setExtent( (int)(noteOff.getTick()-noteOn.getTick()));
				noteOn.addendum= new Vec( noteOff);
				return;
			}
		}
	}

	void removeCopies( Vec dependents, Vec events, Track track) {
		// For each generated event, the first snapshot event with the same tick and message bytes
		// is removed with its noteOff; a failed remove (already gone) lets the search go on, so
		// two equal dependents remove two copies.
		for (int i=0; i<dependents.length(); i++) {
			Event dependent= (Event) dependents.at(i);
			for (int j=0; j<events.length(); j++) {
				Event event= (Event) events.at(j);
				if (event.getTick()==dependent.getTick() && Arrays.equals( event.getMessage().getMessage(), dependent.getMessage().getMessage()) && track.remove( event)) {
					track.remove( event.getNoteOff());
					break;
				}
			}
		}
	}

	/** one track per list, the events added as new **/

	void installEvents( Vec eventLists, String name) {
		// The new sequence has at least one track and keeps the current ticks per quarter note;
		// list i goes to track i. Two passes add samples after all other events of all tracks,
		// since a sample copies notes of another track.
		install( newSequence( Math.max(1, eventLists.length()), ticksPerQuarterNote), name);
		for (int pass=0; pass<2; pass++) {  // samples last, once the notes they play are there
			for (int i=0; i<eventLists.length(); i++) {
				Vec events= eventLists.vecAt(i);
				for (int j=0; j<events.length(); j++) {
					Event event= (Event) events.at(j);
					if ((event.getType()=="sample")==(pass==1)) { addEvent( event, getTrack(i));}
				}
			}
		}
		centreNotes();
		repaintAll();
	}

	void loadSequence( File file) {
		try {
			Sequence sequence= MidiSystem.getSequence( file);
			midiFileName= file.getPath();
			// The name drops a trailing .mid; midiFileName is shown by showAllData.
			install( sequence, file.getName().replaceFirst( "\\.mid$", ""));
			// != compares references, so only the interned "no" turns the question off.
			if (settings.on( "interactiveSequenceNameReset")!="no") { selectSequenceName();}
		} catch (IOException | InvalidMidiDataException e) {
			showMessage( "Cannot load "+file+": "+e);
		}
	}

	void loadSequence( Vec nameVec) {
		// The stored entry holds one tag list per track; midiFileName is cleared since nothing was
		// read from a file.
		Vec trackTags= storedSequences.vecOn( nameVec);
		if (trackTags==null) {
			showMessage( "No stored sequence "+nameVec.toString(" "));
			return;
		}
		Vec eventLists= new Vec();
		for (int i=0; i<trackTags.length(); i++) { eventLists.add( getEventsFromTags( trackTags.vecAt(i)));}
		midiFileName= null;
		installEvents( eventLists, nameVec.toString(" "));
	}

	void loadSequenceFromURL() {
		Vec answer= new Vec( (Object) "URL of a MIDI file").showAsQuestion();
		if (answer.length()>0) {
			try {
				// A malformed URL raises MalformedURLException, an IOException, so it is reported
				// like a failed load.
				URL url= new URL( answer.stringAt(0));
				Sequence sequence= MidiSystem.getSequence( url);
				midiFileName= null;
				install( sequence, new File( url.getPath()).getName().replaceFirst( "\\.mid$", ""));
			} catch (IOException | InvalidMidiDataException e) {
				showMessage( "Cannot load "+answer.stringAt(0)+": "+e);
			}
		}
	}

	/** the names of the stored sequences of a category: composition, replex or hyper-replex **/

	Vec getSequenceNames( String category) {
		// hyper-replex is tested before replex, since a hyper-replex name contains replex too.
		Vec result= new Vec();
		for (int i=0; i<storedSequences.length(); i++) {
			String name= storedSequences.vecAt(i).vecAt(0).toString(" ");
			String kind= name.indexOf( "hyper-replex")>=0? "hyper-replex": name.indexOf( "replex")>=0? "replex": "composition";
			if (kind.equals( category)) { result.add( name);}
		}
		return result;
	}

	void selectSequenceName() {
		Vec answer= new Vec( (Object) ("Sequence name (now "+sequenceName+")")).showAsQuestion();
		// An empty answer keeps the current name.
		if (answer.length()>0) { sequenceName= answer.toString(" ");}
		repaintAll();
	}

	/** "Load", "Save" (a MIDI file, global settings included) or "PlayDirect" (plays a file without loading it) **/

	void applyDiskOperation( String operation) {
		// Dialogs open in the data folder. operation is compared with ==, and any value other than
		// "Save" or "Load" plays the chosen file.
		JFileChooser chooser= new JFileChooser( new File( "data"));
		chooser.setFileFilter( new FileNameExtensionFilter( "MIDI files", "mid"));
		if (operation=="Save") {
			if (chooser.showSaveDialog( this)!=JFileChooser.APPROVE_OPTION) { return;}
			File file= chooser.getSelectedFile();
			// A file chosen as song is saved as song.mid.
			if (!file.getName().endsWith( ".mid")) { file= new File( file.getPath()+".mid");}
			// A globalSettings event is created in track 0, or has its message rebuilt, before
			// writing; getEventAt also finds one elsewhere in the first measure.
			Event globalSettings= getEventAt( "globalSettings", 0, -1, specialEventsTrack);
			if (globalSettings==null) { addEvent( new Event( 0, "globalSettings", 0, 0, 0, 0, new Vec(), null), specialEventsTrack);}
			else { globalSettings.validateMidiMessage();}
			try {
				// The file type is the last one the system lists for this sequence.
				int types[]= MidiSystem.getMidiFileTypes( sequence);
				MidiSystem.write( sequence, types[types.length-1], file);
				midiFileName= file.getPath();
				sequenceName= file.getName().replaceFirst( "\\.mid$", "");
				showMessage( "Saved "+file);
			} catch (IOException e) {
				showMessage( "Cannot save "+file+": "+e);
			}
		} else if (chooser.showOpenDialog( this)==JFileChooser.APPROVE_OPTION) {
			if (operation=="Load") {
				loadSequence( chooser.getSelectedFile());
			} else {
				try {
					stopSequencer();
					// The file plays without being installed; the next Play hands the edited
					// sequence back to the sequencer.
					sequencer.setSequence( MidiSystem.getSequence( chooser.getSelectedFile()));
					sequencer.setTickPosition(0);
					sequencer.start();
				} catch (IOException | InvalidMidiDataException e) {
					showMessage( "Cannot play "+chooser.getSelectedFile()+": "+e);
				}
			}
		}
	}

	/** "By channel": one track per channel; "All in one": one track; meta events go to the special events track **/

	void redistributeEvents( String mode) {
		// Dependent main events and the globalSettings event go to the first list, which becomes
		// track 0. Other events are grouped by channel, or all under 0, and groups are sorted by
		// key: events on channels 9 and 0 become track 1 (channel 0) and track 2 (channel 9).
		Vec special= new Vec();
		Vec groups= new Vec();
		for (int i=0; i<sequence.getTracks().length; i++) {
			Vec events= getMainEvents( getTrack(i));
			for (int j=0; j<events.length(); j++) {
				Event event= (Event) events.at(j);
				if (event.isDependent() || event.getType()=="globalSettings") { special.add( event);}
				else { groups.getVecOn( Integer.valueOf( mode=="All in one"? 0: event.getChannel())).add( event);}
			}
		}
		groups.sort(0);
		Vec eventLists= new Vec( special);
		for (int i=0; i<groups.length(); i++) { eventLists.add( groups.vecAt(i).at(1));}
		installEvents( eventLists, sequenceName);
	}

	void deleteEmptyTracks() {
		// Walks backward so deleting a panel does not shift those still to be checked, and stops
		// before track 0. A track counts as empty when its only independent main events are
		// setting changes at tick 0.
		for (int i=trackPanels.length()-1; i>0; i--) {
			Vec events= getMainEvents( getTrack(i));
			boolean empty= true;
			for (int j=0; j<events.length(); j++) {
				Event event= (Event) events.at(j);
				if (event.isIndependent() && !(event.getType()=="settingChange" && event.getTick()==0)) { empty= false;}
			}
			if (empty) { getTrackPanel(i).deleteMe();}
		}
	}

	void respondToPossibleSettingChange() {
		// A zoom of 0 becomes 1 and a cell size below 2 becomes 2.
		zoom= Math.max( 1, settings.intOn( "zoom"));
		cellSize= Math.max( 2, settings.intOn( "cellSize"));
		checkFinalTickValues();
		repaintAll();
	}

	/** tags: one Vec [tick type channel mark intensity extent addendum] per event that is not generated **/

	Vec getTagRepresentations( Vec events) {
		// noteOffs owned by listed events and dependent events are skipped. The addendum is copied
		// only for events with no noteOff, since a note's addendum holds its noteOff: a note at
		// 960, channel 0, pitch 60, intensity 100, extent 240 gives [960 noteOn 0 60 100 240].
		HashSet<MidiEvent> noteOffs= new HashSet<MidiEvent>();
		for (int i=0; i<events.length(); i++) { noteOffs.add( ((Event) events.at(i)).getNoteOff());}
		Vec tags= new Vec();
		for (int i=0; i<events.length(); i++) {
			Event event= (Event) events.at(i);
			if (event.isIndependent() && !noteOffs.contains( event)) {
				Vec tag= new Vec();
				tag.add( event.getTick());
				tag.add( event.getType());
				tag.add( event.getChannel());
				tag.add( event.getMark());
				tag.add( event.getIntensity());
				tag.add( event.getExtent());
				if (event.addendum!=null && event.getNoteOff()==null) { tag.add( event.addendum.copy());}
				tags.add( tag);
			}
		}
		return tags;
	}

	/** [[name] [tags of track 0] [tags of track 1] ...]: the form of a stored sequence **/

	Vec getTagSequenceRepresentation( Vec trackTags) { return new Vec( new Vec( sequenceName), trackTags);}

	Vec getEventsFromTags( Vec tags) {
		Vec events= new Vec();
		for (int i=0; tags!=null && i<tags.length(); i++) {
			Vec tag= tags.vecAt(i);
			// The addendum is copied so the stored tags and the new event do not share it; the
			// events are not in any track yet.
			Vec addendum= tag.vecAt(6)==null? null: tag.vecAt(6).copy();
			events.add( new Event( tag.intAt(2), tag.stringAt(1), tag.longAt(0), tag.intAt(3), tag.intAt(4), tag.intAt(5), addendum, null));
		}
		return events;
	}

	void setSystemClipboardContents( String string) {
		// Only outside an applet; an unavailable clipboard is reported on the message line.
		if (!isApplet) {
			try {
				StringSelection selection= new StringSelection( string);
				Toolkit.getDefaultToolkit().getSystemClipboard().setContents( selection, selection);
			} catch (IllegalStateException e) { showMessage( "Clipboard: "+e.getMessage());}
		}
	}

	/**
	 * o:p:e:i codes of the selected notes (else of all notes): o the ticks since the previous note and e the extent, as
	 * duration codes; p the pitch name; i the intensity from 1 to intensityCodeRange.  Every part ends in a digit, so
	 * Refiner.toInputData keeps a code in one piece (as "o.p.e.i").
	 */

	Vec getCodesFromEvents( int durationCodeRange, int intensityCodeRange) {
		// Codes come from independent noteOns of the selection, or of all main events when nothing
		// is selected, in tick order. At 480 ticks a first note at 0 of pitch 60, extent 240 and
		// intensity 100, with ranges 4 and 3, gives 0:C5:3:3, and a next note one quarter note
		// later starts with 4.
		this.intensityCodeRange= intensityCodeRange;
		Vec events= applyToEvents( "collectSelected", -1);
		if (events.length()==0) {
			for (int i=0; i<sequence.getTracks().length; i++) { events.addAll( getMainEvents( getTrack(i)));}
		}
		ArrayList<Event> notes= new ArrayList<Event>();
		for (int i=0; i<events.length(); i++) {
			Event event= (Event) events.at(i);
			if (event.getType()=="noteOn" && event.isIndependent()) { notes.add( event);}
		}
		notes.sort( (a, b) -> Long.compare( a.getTick(), b.getTick()));
		Vec codes= new Vec();
		long previousTick= notes.size()>0? notes.get(0).getTick(): 0;
		for (Event note : notes) {
			// Intensities 0 to 127 map to 1 to intensityCodeRange: with range 3, 42 gives
			// 1+126/128 = 1 and 127 gives 3.
			codes.add( getDurationCode( note.getTick()-previousTick, durationCodeRange)+":"+getPitchName( note.getMark())+":"
				+getDurationCode( note.getExtent(), durationCodeRange)+":"+(1+note.getIntensity()*intensityCodeRange/128));
			previousTick= note.getTick();
		}
		return codes;
	}

	/** c in 1..range for 2^(c-1) 32nd notes, 0 for none, else -ticks **/

	String getDurationCode( long ticks, int range) {
		// The unit is a 32nd note, at least 1 tick: at 480 ticks it is 60, so 60 gives 1, 120
		// gives 2 and 240 gives 3, while 90 gives -90, as does any length past the range.
		long unit= Math.max( 1, ticksPerQuarterNote/8);
		for (int code=1; code<=range; code++) {
			if (ticks==unit<<(code-1)) { return ""+code;}
		}
		return ticks==0? "0": "-"+ticks;
	}

	long getDurationTicks( String code) {
		int value= Integer.parseInt( code);
		// The inverse: "3" gives 240 at 480 ticks, "-90" gives 90 and "0" gives 0; a non-number
		// throws NumberFormatException, which getEventsFromCodes catches.
		return value<=0? -value: Math.max( 1, ticksPerQuarterNote/8)<<(value-1);
	}

	/**
	 * writes codes as the notes of the track named name (made if there is none).  Besides o:p:e:i (or o.p.e.i) codes,
	 * a bare pitch is read: a name such as C5 or Eb (the octave nearest the last note), a step up a=1, b=2 ... or down
	 * Z=-1, Y=-2 ..., or 0 for the same pitch.  Anything else is skipped.
	 */

	Vec getEventsFromCodes( Vec codes, String name) {
		// From another thread it runs on the event thread and hands back its result through a
		// one-element array. If several panels carry the name the last one is used; its noteOns
		// are deleted first and the codes are written on its most used channel.
		if (!SwingUtilities.isEventDispatchThread()) { Vec events[]= {null}; onEventThread( () -> events[0]= getEventsFromCodes( codes, name)); return events[0];}
		TrackPanel trackPanel= null;
		for (int i=0; i<trackPanels.length(); i++) {
			if (getTrackPanel(i).getTrackName().equals( name)) { trackPanel= getTrackPanel(i);}
		}
		Track track;
		int channel;
		if (trackPanel==null) {
			trackPanel= new TrackWindow( this).trackPanel;
			track= trackPanel.getTrack();
			// Track index 8 gives channel 8, 9 gives 10, 14 gives 15 and 15 wraps to 0.
			channel= trackPanel.trackIndex%15 + (trackPanel.trackIndex%15>=9? 1: 0);  // not the drum channel
			Vec addendum= new Vec();
			addendum.add( "name", name);
			// The new track starts with a tick-0 setting change carrying its name.
			createAddAndValidateEvent( channel, 0, "settingChange", 0, 0, -1, addendum, null, track);
			allocateTrackWindowsFrom(0);
		} else {
			track= trackPanel.getTrack();
			channel= getChannelUsage( track).intAt(0);
			Vec notes= getEventsOfType( "noteOn", track);
			for (int i=0; i<notes.length(); i++) { deleteEvent( (Event) notes.at(i), track);}
		}
		TrackMemo memo= new TrackMemo();
		// With a range of 3 each intensity step is 42, so code 3 gives 126; 127 is the cap.
		memo.intensityBand= 127/Math.max( 1, intensityCodeRange);
		for (int i=0; i<codes.length(); i++) {
			// Splitting on . or : reads o.p.e.i and o:p:e:i alike; a bare pitch is one part, and
			// any other count, or a bad number, skips the code.
			String parts[]= String.valueOf( codes.at(i)).split( "[.:]");
			// Without timing a note follows the previous one by a beat and lasts a beat at
			// intensity 100; the first note gets no offset.
			long offset= memo.firstNoteTick==0? 0: getTicksPerBeat();
			long extent= getTicksPerBeat();
			int intensity= 100;
			try {
				if (parts.length==4) {
					offset= getDurationTicks( parts[0]);
					extent= getDurationTicks( parts[2]);
					intensity= Math.min( 127, Integer.parseInt( parts[3])*memo.intensityBand);
				} else if (parts.length!=1) { continue;}
			} catch (NumberFormatException e) { continue;}
			int pitch= getPitchFromCode( parts.length==4? parts[1]: parts[0], memo.pitch);
			if (pitch<0) { continue;}
			memo.tick+= offset;
			memo.pitch= pitch;
			// firstNoteTick records where the first note landed.
			if (memo.firstNoteTick==0) { memo.firstNoteTick= (int) memo.tick;}
			createAddAndValidateEvent( channel, memo.tick, "noteOn", pitch, intensity, (int) extent, null, null, track);
		}
		repaintAll();
		return getEvents( track);
	}

	int getPitchFromCode( String code, int previousPitch) {
		char c= code.length()>0? code.charAt(0): ' ';
		// The letter's place in "C D EF G A B" is its semitone: C 0, D 2, E 4, F 5, G 7, A 9, B
		// 11. The space at place 1 is why an empty code, read as ' ', is rejected below.
		int pitch= "C D EF G A B".indexOf(c);
		if (code.equals( "0")) { return previousPitch;}
		// Only single letters step: lowercase up (a=1), H to Z down (Z=-1), so a lone b is a step
		// of 2, not a flat, while single A to G are pitch names.
		if (code.length()==1 && c>='a' && c<='z') { pitch= previousPitch+(c-'a'+1);}
		else if (code.length()==1 && c>='H' && c<='Z') { pitch= previousPitch-('Z'-c+1);}
		else if (pitch>=0 && c!=' ') {
			int i=1;
			for (; i<code.length() && (code.charAt(i)=='#' || code.charAt(i)=='b'); i++) { pitch+= code.charAt(i)=='#'? 1: -1;}
			try {
				// Without an octave the pitch goes to the octave nearest previousPitch: with 62,
				// "C" gives 0+12*round(62/12) = 60, and "Eb5" gives 3+60 = 63. A suffix that is
				// not a number gives -1.
				pitch= i==code.length()? pitch+12*(int) Math.round( (previousPitch-pitch)/12.0): pitch+12*Integer.parseInt( code.substring(i));
			} catch (NumberFormatException e) { return -1;}
		} else { return -1;}
		// Results are clamped, so a step above 127 stays at 127.
		return Math.max( 0, Math.min( 127, pitch));
	}

	/** display helpers **/

	static Color getColor( String family, int shade) {  // shade 0 is the lightest, 9 the darkest
		Vec darkest= palette.vecOn( family);
		if (darkest==null) { darkest= palette.vecOn( "gray");}
		// t runs from 0.1 for shade 0 to 1.0 for shade 9, the darkest colour itself; blue [0 0
		// 128] at shade 4 gives t 0.5 and (127 127 191).
		double t= (shade+1)/10.0;
		return new Color( (int)(255-(255-darkest.intAt(0))*t), (int)(255-(255-darkest.intAt(1))*t), (int)(255-(255-darkest.intAt(2))*t));
	}

	String getPitchName( int pitch) {  // middle C (60) is C5
		// floorMod and floorDiv keep negative pitches consistent: 61 gives C#5 and -1 gives B-1.
		return pitchNames.stringAt( Math.floorMod( pitch, 12))+Math.floorDiv( pitch, 12);
	}

	/**
	 * The == test matches only the interned name; 300 tops the tempo scale and 127 is the MIDI
	 * controller maximum.
	 */
	static double getMaxControlValue( String setting) { return setting=="beatsPerMinute"? 300: 127;}
}
