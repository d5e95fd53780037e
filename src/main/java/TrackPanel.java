/*
 * Renders one MIDI track as a grid of measures by pitches and turns mouse, key and popup-menu
 * input into edits of that track through the shared Arranger. mousePressed records the indicated
 * tick, measure, pitch and vertical level, and picks what was hit: a note, the current selection,
 * a setting change, the play-position bar, or nothing. mouseDragged then moves or reshapes notes,
 * scrubs the play position, drags a setting or grows an indicated zone. mouseReleased finishes the
 * gesture by creating a note, selecting, or opening the popup menu. Menu items and key shortcuts
 * both run through actionPerformed, and the indication fields plus the Arranger's indicatedZone
 * carry state from press to drag to release. draw paints the grid, setting changes, samples and
 * notes, both for the screen and for EPS export.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;

import javax.sound.midi.MidiEvent;
import javax.sound.midi.Track;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/** One panel per Track of the Sequence.  Draws the track and handles its mouse, key and popup menu events.
The methods that take x, y and a size (a java.awt.Dimension) are convenience methods for working out what is indicated.
**/
class TrackPanel extends JPanel implements MouseListener, MouseMotionListener,ActionListener,KeyListener {
  /**
   * Shared editor state; every edit, lookup and repaint in this panel goes through it.
   */
  Arranger arranger;
  int nNotes=0;

  int trackIndex;
  /**
   * Channel written onto new and pasted events; the first draw sets it from the track's channel
   * usage.
   */
  int usualChannel= 0;
  /**
   * Computed only once, so later channel edits do not change the "uniform" or "varied" verdict
   * shown by draw.
   */
  String channelUsage= null;  // "uniform" or "varied", or null until first drawn.

Font smallFont;
  Font mediumFont;
  Font largeFont;
  Font hugeFont;
  FontMetrics largeFontMetrics;
  FontMetrics hugeFontMetrics;
  FontMetrics mediumFontMetrics;
  /**
   * Panel height the fonts were built for; -1 makes the first draw build them, and any later
   * height change rebuilds them.
   */
  int heightAtFontSetup= -1;

  TrackWindow trackWindow;
  Vec repeats= new Vec();
  /**
   * These four static sentinels are compared by identity (==) to record what a press indicated,
   * and all panels share them; selection's addendum holds the events dragged together.
   */
  static Event nonEvent=new Event();
  static Event areaDefinition= new Event();
  static Event bar= new Event();
  static Event selection= new Event();
  Event indicatedEntity;
  /**
   * Samples in other tracks that take their material from this one; a non-empty list makes this a
   * source track, and draw highlights their spans.
   */
  Vec dependentSamples= new Vec();

  /**
   * Filled in by mousePressed; -1 means no press has been recorded since resetIndications.
   */
  int indicatedMeasure= -1;
  int indicatedPitch= -1;
  long indicatedTick= -1;
  double indicatedLevel= -1D;  // vertical level of the press, from 0 to 1
  int lastDragPitch= -1;
  /**
   * Position at the previous drag event, so each drag step applies only the movement since the
   * last step.
   */
  long lastDragTick= 0;
  int indicatedMeasureTick= -1;
  boolean rightClick, leftClick, doubleClick;
  /**
   * Panel coordinates of the press; mouseScreenX/Y add the track window panel's screen location
   * and are used to place dialogs.
   */
  int mousePressX= -1, mousePressY= -1;
  int mouseScreenX= -1, mouseScreenY= -1;
  boolean  // an indicated noteOn Event has a focus of editing
    pitchTickFocus, volumeFocus,  durationFocus;
  String graphSelection= null;  // indication as to which part of graph motion is affecting.
  /**
   * "zoneCancel" or "stop" when the press already did something, so the matching release on the
   * bar does not also create a note.
   */
  String mousePressSideEffect= null;
  JPopupMenu popupMenu;
  /**
   * Target of the last popup ("track", "note", "selectedNotes", "indicatedZone" or null);
   * actionPerformed applies menu commands to it.
   */
  String popupTarget= null;
  long feedbackMeasure= -1;  // for scrub feedback.

  static Vec trackConstantSettingNames= new Vec("name playStatus");
  static Vec trackVariableSettingNames= new Vec("instrument channel volume pan reverb chorus beatsPerMinute");
  /**
   * All nine setting names (two constant, seven variable), in the order reviewSettings walks them.
   */
  static Vec trackSettingNames= trackConstantSettingNames.join(trackVariableSettingNames);

  /**
   * Set false in resetIndications and set true in mouseReleased once the release cell differs from
   * the press cell.
   */
  boolean draggingDone=false;  // true once the mouse has moved to another cell since the press.  Must be false on mouse down.
  static Color countInColor= Arranger.getColor("brown",0);
  static Color bigNumberColor= Arranger.getColor("blue",1);
  static Color sampleBorderColor= Arranger.getColor("red",8);
  static Color sampleColor= Arranger.getColor("red",7);
  static Color sampleRepeatColor= Arranger.getColor("red",2);
  static Color gray0= Arranger.getColor("gray",0);
  static Color gray1= Arranger.getColor("gray",1);
  static Color gray2= Arranger.getColor("gray",2);
  static Color gray3= Arranger.getColor("gray",3);
  static Color gray5= Arranger.getColor("gray",5);
  static Color settingColor= Arranger.getColor("blue",1);
  static Color textColor= Arranger.getColor("blue",7);
  static Color graphFillColor= Arranger.getColor("blue",0);
  static Color pitchCueColor= Arranger.getColor("green", 9);
  /**
   * Maps a play status to the colour family draw uses for grid lines.
   */
  static Vec statusColorMap= new Vec("[[normal gray][mute red][solo green]]");

  /** constructor **/

  public TrackPanel( TrackWindow trackWindow) {
    // Registers this panel with the Arranger under the next free track index and builds one popup
    // menu that configurePopupMenuFor enables item by item.
    super();
    this.trackWindow= trackWindow;
    arranger= trackWindow.arranger;
    trackIndex= arranger.getNextUnusedTrackIndex();
    arranger.trackPanels.add(this);
    addMouseListener( this);
    addMouseMotionListener( this);
    addKeyListener( this);
    popupMenu= new JPopupMenu();
    // Each ~-joined group is one item, and its text must match the literals compared in
    // actionPerformed and in configurePopupMenuFor's map (for example "Play from start").
    Vec menuItemNames= new Vec("Play ~Play~from~start~ Copy ~Copy~misc~ Cut Paste Select ~Configure~settings~ ~Show~data~ ~Delete~track~ ~Paste~sequence~data~ ~Coerce~events~ ~Save~display~ Centre ~Define~loop~");
    for (int i=0; i<menuItemNames.length(); i++) {
      JMenuItem item= new JMenuItem( menuItemNames.stringAt(i));
      item.addActionListener( this);
      popupMenu.add( item);
    }
  }

  void cancelIndicatedZone() {
    // The zone lives in the Arranger, so clearing it here clears it for every panel that reads it.
    arranger.indicatedZone= null;
  }

  void selectAsIndicated( String target) {
    // Targets are interned strings, so == works. "track" selects everything in this track,
    // "indicatedZone" selects inside the zone, and "note" selects the pressed note only.
    if (target=="track") { arranger.selectAll( getTrackIndex());}
    else if (target=="indicatedZone") { selectEventsInIndicatedZone();}
    else if (target=="note") { indicatedEntity.setSelected(true);}
  }

   /** handle menu items, and equivalents **/

  public void actionPerformed( ActionEvent event) {
    // intern() makes == comparisons with the string literals below reliable; commands built in
    // keyReleased pass through the same path.
    String command= event.getActionCommand().intern();
    // The field is copied first because several branches open dialogs or menus before they use it.
    String popupTarget= this.popupTarget;
    if (command=="Play") {
      // tempSolo makes setPlayStatus mute every other track except the special-events track while
      // this one plays.
      arranger.tempSolo= getTrackIndex();
      arranger.doCommand( "Play");
    } else if (command=="Play from start") {
      arranger.resetTick();
      arranger.tempSolo= getTrackIndex();
      arranger.doCommand( "Play");
    } else if (command=="Stop") {
      arranger.doCommand( "Stop");
    } else if (command=="Cut") {
      selectAsIndicated( popupTarget);
      deleteSelectedEvents();
    } else if (command=="Copy") {
      selectAsIndicated( popupTarget);
      copySelectedEvents();
    } else if (command=="Copy misc") {  // copy pitches as named pitches
      selectAsIndicated( popupTarget);
      Vec images= new Vec( "pitches durations");
      images.showAsMenu();
      Vec events= getSelectedEvents();
      Vec vec= new Vec();
      for (int i=0; i<events.length(); i++) {
        Event ev= (Event) events.at(i);
        if (ev.getType()=="noteOn") {
          vec.add( arranger.getPitchName(ev.getMark()));
        }
      }
      arranger.setSystemClipboardContents( vec.toString());
    } else if (command=="Delete track") {
      if (popupTarget=="track") { deleteMe();}
    } else if (command=="Paste sequence data") {
      // Lets the user pick a stored sequence by name; each of its entries is turned into events
      // and pasted with its own ticks and pitches.
      String sequenceName= arranger.storedSequences.apply("first").showAsMenu();
      if (sequenceName!=null) {
        Vec seq;
        if ((seq= arranger.storedSequences.vecOn( new Vec( sequenceName)))!=null) {
          for (int i=0; i<seq.length(); i++) {
            pasteEvents( arranger.getEventsFromTags( seq.vecAt(i)), false);
          }
        }
      }
    } else if (command=="Coerce events") {   // impose channel and intensity on all events of the track
      // A value of -1 leaves that property of each event unchanged.
      Vec vec= new Vec("[[channel -1][intensity 90]]");
      if ((vec.showAsSettingsDialog( "Imposed settings", mouseScreenX, mouseScreenY))==Boolean.TRUE) {
        int channel= vec.intOn( "channel");
        int intensity= vec.intOn( "intensity");
        if (channel!=-1 || intensity!=-1) {
          Track track= getTrack();
          // Stops one short of the end so the final end-of-track event is never altered.
          for (int i=0; i<track.size()-1; i++) {  // -1 for EOT
            if (track.get(i) instanceof Event){
              Event ev= (Event) track.get(i);
              if (channel!=-1) { ev.setChannel( channel);}
              if (intensity!=-1) {
                ev.setIntensity( intensity);
              }
            }
          }
        }
      }
    } else if (command=="Centre") {
      centreNotes();
    } else if (command=="Save display") {
      Vec vec= getEPSData();
      // Always writes to temp.eps in the working directory, overwriting any earlier export.
      vec.write( new File( "temp.eps"), false);
      arranger.showMessage( "Saved display in EPS format to temp.eps");
    } else if (command=="Select") {
      // The all-tracks choice is offered only for a zone when other tracks have events; a single
      // track, or the other choice, selects here only.
      if (popupTarget=="indicatedZone" && arranger.nEventsElsewhere( trackIndex)>0 && new Vec("~~In~this~track~ ~In~all~tracks~").showAsMenu()=="In all tracks") {
        for (int i=0; i<arranger.trackPanels.length(); i++) {
          TrackPanel trackPanel= arranger.getTrackPanel(i);
          trackPanel.selectAsIndicated( popupTarget);
        }
      } else {
        selectAsIndicated( popupTarget);
      }
    } else if (command=="Record") {
      // Toggles recording: the first use arms this track and starts recording, and the next use
      // stops and disarms it.
      if (arranger.sequencer.isRecording()) {
        arranger.sequencer.stopRecording();
        arranger.sequencer.recordDisable( getTrack());
      } else {
        arranger.sequencer.recordEnable( getTrack(), 0);
        arranger.sequencer.startRecording();
      }
    } else if (command=="Show data") {
      selectAsIndicated( popupTarget);
      arranger.showData( arranger.adjustedTrackIndex( trackIndex), true);  // data for this track
    } else if (command=="Paste") {
      // With a zone and an empty clipboard a generator menu is shown; with no zone and nothing
      // copied the paste just beeps.
      if (arranger.indicatedZone!=null && arranger.copiedEvents.length() ==0 ) {
        Vec vec= new Vec("~Paste~named~sequence~ ~Paste~random~sequence~ ~Paste~noise~ ~Paste~sample~");
        String result= vec.showAsMenu();
        if (result=="Paste noise") {
          pasteRandomNotes( false);
        } else if (result=="Paste random sequence") {
          pasteRandomNotes( true);
        }
      } else if (arranger.copiedEvents.length()==0){
        Toolkit.getDefaultToolkit().beep();
      } else {
        // A paste is stretched to fit only when the popup targeted a zone; otherwise copied events
        // keep their size.
        pasteEvents( arranger.copiedEvents, this.popupTarget=="indicatedZone");
      }
    } else if (command=="Define loop") {
      // Loop points are stored in quarter notes. With ticksPerMeasure 1920 and ticksPerQuarterNote
      // 480, a zone at measure 4 spanning 2 measures gives loopStart 16 and loopEnd 24.
      int l= (int)((arranger.indicatedZone.measure*arranger.getTicksPerMeasure())/arranger.ticksPerQuarterNote);
      int p= l + (int)((arranger.indicatedZone.measureRange*arranger.getTicksPerMeasure())/arranger.ticksPerQuarterNote);
      arranger.settings.add( "loopStart", l);
      arranger.settings.add( "loopEnd", p);
    } else if (command=="Configure settings") {
      // Settings are edited at the pressed measure for a track target, and on the pressed entity
      // itself for a note target.
      if (popupTarget=="track") {
        updateIndicatedSettingChangeEvent();
      } else if (popupTarget=="note") {
        Event entity=indicatedEntity;
        if (entity.getType()=="sample") {
          configureSample( entity, mouseScreenX, mouseScreenY);
        } else {
          entity.updateNoteSettings( mouseScreenX, mouseScreenY);
        }
      }
    }
    // Every command ends here, so the zone is gone and all panels repaint whatever the command
    // did.
    cancelIndicatedZone();
    arranger.validate();
    arranger.repaintAll();
  }

  public String getPlayStatus() {  // check track only not sequence
    return arranger.getPlayStatus( getTrack());
  }

  void configurePopupMenuFor( String _target) {
    // Maps each popup target to the item texts it allows; items not listed for the target are
    // disabled rather than removed.
    Vec map= new Vec("[[selectedNotes [Cut Copy ~Show~data~]][note [Copy]][track [Play ~Play~from~start~ Cut Copy ~Copy~misc~ Paste Select ~Configure~settings~ ~Show~data~ ~Delete~track~ ~Coerce~events~ ~Save~display~ ~Paste~sequence~data~ Centre]][indicatedZone [Play Cut Copy ~Copy~misc~ Paste Select ~Show~data~]]]");
    popupTarget= _target;
    Vec popupTargetItems= map.vecOn( popupTarget);
    Component comps[]= popupMenu.getComponents();
    for (int i=0; i<comps.length; i++) {
      JMenuItem comp= (JMenuItem) popupMenu.getComponent(i);
      // Enabling by item text ties this list to the names given in the constructor.
      comp.setEnabled( popupTargetItems.hasMember( comp.getText()));
    }
  }

  /** Pastes copies of the events into this track, moved to the indicated zone and, if isRelative, stretched to fit it. **/

    void pasteEvents( Vec src, boolean isRelative) {
      // A worked paste with ticksPerMeasure 480: a source zone at measure 4 and pitch 60, and an
      // event at tick 2100 with mark 64, gives offsets 180 and 4. Stretched by 2 and 0.5, these
      // become 360 and 2; pasted at measure 10 and pitch 70, the event lands at tick 5160 and
      // pitch 72.
      int ticksPerMeasure= (int)arranger.getTicksPerMeasure();
      Zone sz= arranger.getZone( src);
      double stretchedness= 1d;
      double heightStretchedness= 1d;
      // Stretch factors apply only to a relative paste into a zone that is not a bar; otherwise
      // both stay at 1.
      if (isRelative && !arranger.indicatedZone.isBar()) {
        stretchedness= arranger.indicatedZone.measureRange/(double)sz.measureRange;
        heightStretchedness= arranger.indicatedZone.pitchRange/(double)sz.pitchRange;
      }
      int m= arranger.indicatedZone!=null? arranger.indicatedZone.measure: indicatedMeasure;
      // Without a zone the block is placed so that its top pitch sits on the pressed pitch: a
      // pitch range of 5 pressed at 70 starts at 66.
      int p= arranger.indicatedZone!=null? arranger.indicatedZone.pitch: indicatedPitch-sz.pitchRange + 1;
      Track targetTrack= getTrack();
      for (int i=0; i<src.length(); i++) {
        Event srcEvent= (Event)src.at(i);
        // Clones are pasted, so the source list stays intact for repeated pastes.
        Event event= (Event) srcEvent.clone();
        // Copied events go to the zone, or without one to the indicated cell; pasted sequence data
        // keeps its own ticks and pitches.
        if (arranger.indicatedZone!=null || src==arranger.copiedEvents) {  // lengths will depend on double valued factor; may round down to 0
          long tickOffset= event.getTick()-(sz.measure*ticksPerMeasure);
          int markOffset= event.getMark()-sz.pitch;
          if (isRelative) {
            tickOffset= (long)(tickOffset*stretchedness);
            markOffset= (int)(markOffset*heightStretchedness);
          }
          event.setTick( m*ticksPerMeasure+tickOffset);
          event.setMark( p+markOffset);
          // A negative target pitch ends the paste at once; events already added in this call stay
          // in the track.
          if (p+markOffset < 0) { return;}
          // The duration is scaled by the horizontal factor only, and the product is rounded.
          event.setExtent( (int)Math.round( event.getExtent()*stretchedness));
        }
        // The track's usual channel is written as the MIDI channel of every pasted event.
        event.setChannel( usualChannel);
        // The Arranger places the event in the track, which keeps the track's tick order.
        arranger.addEvent( event, targetTrack);
      }
    }

  /** Mutes or solos this track in the sequencer according to its play status and "Set track status"; a temporary solo of another track mutes it. **/

  public void setPlayStatus() {
    // During a temporary solo of another track, this track is forced to "mute" unless it is the
    // special-events track.
    Track track= getTrack();
    String st= getPlayStatus();
    if (track!=arranger.specialEventsTrack && arranger.tempSolo!=-1 && trackIndex!=arranger.tempSolo) {
      st= "mute";
    }
    // A status given through "Set track status" holds too, except during a temporary solo.
    boolean ownStatus= arranger.tempSolo==-1;
    // The per-track entries in trackStatus are keyed as "<index> mute" and "<index> solo".
    arranger.sequencer.setTrackMute( trackIndex, st=="mute" || ownStatus && arranger.trackStatus.on( trackIndex+" mute")=="on");
    arranger.sequencer.setTrackSolo( trackIndex, st=="solo" || ownStatus && arranger.trackStatus.on( trackIndex+" solo")=="on");
  }

  boolean isSourceTrack() {
    // Derived only from dependentSamples; draw skips the play marker for source tracks.
    return dependentSamples.length()>0;
  }

  /**
   * Position in the panel list, which is not always the same as the track index.
   */
  int getTrackPanelIndex() { return arranger.trackPanels.indexOf( this);}
  int getTrackIndex() { return trackIndex;}
  Track getTrack() { return arranger.getTrack( getTrackIndex());}

  public boolean deleteEvent( Event event) { return arranger.deleteEvent( event, getTrack());}

  public void addEvent( Event event) {
    Track track= getTrack();
    arranger.addEvent( event, track);
  }

  /**
   * Counts noteOn events per duration, keyed by the duration as text: two notes of 480 ticks and
   * one of 240 add 480→2 and 240→1 to the counts already in vec.
   */
  Vec addNoteDurations( Vec vec) {  // counts of noteOn events per extent
    int n= nEvents();
    Event event=null;
    Track track= getTrack();
    for (int i=0; i<n; i++) {
      event= arranger.getEvent( i, track);
      if (event.getType()=="noteOn") {
        String ext=(event.getExtent()+"").intern();
        if (vec.on( ext)==null) { vec.add( ext, new Integer(0));}
        int v= vec.intOn( ext)+1;
        vec.add( ext, v);
      }
    }
    return vec;
  }

  public Vec getTrackReport() {
    Track track= getTrack();
    // The counters start at 0 and grow per event. Each Event subtype also gets its own count, and
    // the end-of-track tick is recorded with its index.
    Vec vec= new Vec("[[mute "+arranger.sequencer.getTrackMute( trackIndex)+"][solo "+arranger.sequencer.getTrackSolo( trackIndex)+"][events 0][midiEvents 0]]");
    for (int i=0; i<track.size(); i++) {
      MidiEvent midiEvent= track.get(i);
      vec.add( "midiEvents", vec.intOn( "midiEvents")+1);
      if( midiEvent instanceof Event){
        vec.add( "events", vec.intOn( "events")+1);
        String type= ((Event)midiEvent).getType();
        if( !vec.hasIntOn( type)){ vec.add( type, new Integer(0));}
        vec.add( type, vec.intOn( type)+1);
      }
      if (arranger.isEndOfTrackMessage( midiEvent.getMessage())) {
        vec.add( "endOfTrackAt", midiEvent.getTick()+" ("+i+")");
      }
    }
    return vec;
  }

  /**
   * False when any tick is lower than the one before it, or when an end-of-track message appears
   * anywhere but last.
   */
  boolean eventsInOrder() {
    Track track= getTrack();
    int n= track.size();
    long last= 0;
    String desc= null;
    boolean eventsInOrder= true;
    for (int i=0; i<n; i++) {
      MidiEvent event= track.get(i);
      long tick= event.getTick();
      if (tick < last) {
        desc= "tick value for event at "+i+" out of order";
        eventsInOrder= false;
      }
      if ((i<(n-1)) &&  arranger.isEndOfTrackMessage( event.getMessage())){
        desc= "premature endOfTrack event at "+i+" instead of "+(n-1);
        eventsInOrder= false;
      }
      last= tick;
    }
    return eventsInOrder;
  }

   /**
    * Takes every non-end-of-track event off the front of the track and adds them back through
    * Track.add, which keeps the track in tick order. Plain MidiEvents come back wrapped as Event.
    */
   void orderEvents( Track track) {
    Event event=null;
    int n= track.size();
    Vec events= new Vec();
    long endOfTrackAt= 0;
    for (int i=0; i<n; i++) {
      MidiEvent midiEvent= track.get(0);  // 0 is right: each pass removes the first event
      if (arranger.isEndOfTrackMessage( midiEvent.getMessage())) {
        midiEvent= event;
      } else {
        track.remove( midiEvent);
        events.add( midiEvent);
        if (midiEvent.getTick()> endOfTrackAt) { endOfTrackAt= midiEvent.getTick();}
      }
    }
    int m= events.length();
    for( int i=0; i<m; i++) {
      MidiEvent midiEvent= (MidiEvent) events.at(i);
      event=null;
      if (midiEvent instanceof Event) {
        event= (Event)midiEvent;
      } else { event= new Event( midiEvent);}
      // Track.add also keeps the end-of-track event last.
      track.add( event);
    }
  }

   /**
    * Assumes the track always ends with its end-of-track event; an empty track would give -1.
    */
   int nEvents() { return getTrack().size()-1;}  // 1 is for EOT.

  /** initial name **/

  String getTrackName() {
    // Reads the name from the initial setting-change event, and falls back to the track index as
    // text when there is none or it has no name.
    Event initEvent= arranger.getInitialSettingEvent( getTrack());
    String name= null;
    if (initEvent==null || (name= initEvent.addendum.stringOn( "name"))==null) {
      name= getTrackIndex()+"";
    }
    return name;
  }

  void selectEventsInIndicatedZone() {
    Zone zone= arranger.indicatedZone;
    long ticksPerMeasure= (long)arranger.getTicksPerMeasure();
    // The zone's measure range is resolved against the last used measure, so a zone with an open
    // range ends there.
    int nMeasures= zone.getMeasureRange( (int)(arranger.finalTickUsed/ticksPerMeasure));
    int m= zone.getMeasure();
    int n= m+nMeasures;
    // With ticksPerMeasure 480, a zone at measure 3 spanning 2 measures covers ticks 1440 up to
    // but not including 2400.
    long leftTick= m*ticksPerMeasure;
    long rightTick= leftTick+nMeasures*ticksPerMeasure;
    int p= arranger.indicatedZone.getPitch();
    int q= p+ zone.getPitchRange();
    int nEvents= nEvents();
    int nSelected= 0;
    Track track= getTrack();
    // Bar numbers shown for the selection are 1-based measures divided by zoom.
    arranger.indicatedBars= new Vec( new Integer( 1+m/arranger.zoom), new Integer( 1+n/arranger.zoom));
    for (int i=0; i<nEvents; i++) {
      Event event= arranger.getEvent( i, track);
      long tick= event.getTick();
      int h= event.getMark();
      // The upper bounds are exclusive: rightTick starts the next measure and q is the pitch above
      // the zone.
      if (tick>=leftTick && tick<rightTick && h>=p && h<q) { nSelected++; event.setSelected( true);}
    }
  }

  /**
   * A null event creates a new sample from the indicated zone with default settings; otherwise the
   * existing sample's addendum is edited. In both cases a confirmed dialog removes the old sample
   * and creates a fresh one.
   */
  void configureSample( Event event, int screenX, int screenY) {
    Vec vec= null;
    int extent;
    long measure;
    int pitch;
    if (event==null) {
      int ticksPerMeasure= (int)arranger.getTicksPerMeasure();
      // Holds a tick despite its name; it is passed as the tick of the new event.
      measure= arranger.indicatedZone.measure*ticksPerMeasure;
      pitch= arranger.indicatedZone.pitch;
      extent= arranger.indicatedZone.measureRange*ticksPerMeasure;
      vec= new Vec("[[trackReference -1][beatOffset 0][pitchShift 0][numberOfRepeats 0][extent "+extent+"][text none]]");
    } else {
      measure= event.getTick();
      pitch= event.getMark();
      extent= event.getExtent();
      vec= event.addendum;
    }
    if ((vec.showAsSettingsDialog( "Sample settings", null, null, null, screenX, screenY, true))==Boolean.TRUE) {
      if (event!=null) { deleteEvent( event); }
      Track track= getTrack();
      // An existing sample keeps its own channel, while a new one gets usualChannel.
      arranger.createAddAndValidateEvent( event!=null? event.getChannel(): usualChannel, measure, "sample",  pitch, 0, extent, vec, null, track);
    }
  }

  /** remove this panel and its track, renumber the later panels and reallocate the TrackWindows **/

  public void deleteMe() {
    // The panel index is read before anything is deleted, because the panel and window lists are
    // parallel and both lose that entry.
    int trackPanelindex= arranger.trackPanels.indexOf( this);
    arranger.sequence.deleteTrack( getTrack());
    arranger.trackPanels.delete( trackPanelindex);
    arranger.trackWindows.delete( trackPanelindex);
    for (int i=0; i<arranger.trackPanels.length(); i++) {
      TrackPanel trackPanel= (TrackPanel) arranger.trackPanels.at(i);
      // Later panels move down by one so that each trackIndex matches the sequence's track order
      // after deleteTrack.
      if (trackPanel.trackIndex > trackIndex) { trackPanel.trackIndex--;}
    }
    arranger.allocateTrackWindowsFrom( -1);
  }

 /**
  * The last values confirmed in the scatter dialog are kept here and shown again the next time.
  */
 Vec scatterSettings= new Vec("[[noteDensity 0.1][minVolume 0.6][maxVolume 1.0][minDuration 1][maxDuration 4]]");

  public void pasteRandomNotes( boolean patterned) {
    double ticksPerMeasure= arranger.getTicksPerMeasure();
    if (scatterSettings.showAsSettingsDialog( "Scatter settings", null, null, null, 100, 100, true)==Boolean.TRUE) {
      Vec settings= scatterSettings;
      // Volumes are entered as fractions of 127: 0.6 gives intensity 76.
      int minIntensity= (int)(settings.numOn( "minVolume")*127);
      int maxIntensity= (int)(settings.numOn( "maxVolume")*127);
      int minDuration= (int)settings.numOn( "minDuration");
      int maxDuration= (int)settings.numOn( "maxDuration");
      int m= arranger.indicatedZone.measure;
      int p= arranger.indicatedZone.pitch;
      int n= arranger.indicatedZone.measureRange;
      int h= arranger.indicatedZone.pitchRange;
      double noteDensity= settings.numOn( "noteDensity");
      Track targetTrack= getTrack();
      // The note count is density times zone cells: 0.1 × 8 measures × 12 pitches gives 9 notes
      // (9.6 truncated).
      int nNotes= (int)(noteDensity*(n*h));
      long tick= (long)(m*ticksPerMeasure);
      int pitch= p;
      int channel= usualChannel;
      for (int i=0; i<nNotes; i++) {
        // Unpatterned notes start on a random measure inside the zone; patterned notes follow one
        // another from the zone's start.
        if (!patterned) { tick= (long)((m+(long)(n*Math.random()))*ticksPerMeasure);}
        pitch= (int)(p+h*Math.random());
        int volume= (int)(minIntensity+Math.random()*(maxIntensity-minIntensity));
        // Durations are whole measures from minDuration up to maxDuration-1: settings 1 and 4 give
        // 1, 2 or 3 measures.
        int extent= (int)((minDuration + (int)(Math.random()*(maxDuration-minDuration)))*arranger.getTicksPerMeasure());
        arranger.createAddAndValidateEvent( channel, tick, "noteOn",  pitch, volume, extent, null, null, targetTrack);
        if (patterned) {
          // Each patterned note moves the start on by 1 to 3 measures, and the loop stops once the
          // start passes the zone's end.
          tick += (long)(ticksPerMeasure*(int)(1+Math.random()*3));
          if (tick>(m+n)*ticksPerMeasure) { break;}
        }
      }
    }
  }

  /** scroll the pitch view so that the notes of this track come into view **/

  public void centreNotes() {
    Vec.trace( ">centreNotes");
    // The zone spanning this track's events supplies the scroll value, as though the pitch
    // scrollbar had moved. With pitchRange 128 and notes spanning pitches 60 to 69, the value is
    // 58, which puts pitch 69 in the top row.
    Zone zone= arranger.getZone( arranger.getEvents( trackIndex));
    trackWindow.adjustmentValueChanged( new AdjustmentEvent( trackWindow.pitchScrollbar, 5, 0,
      arranger.pitchRange-(zone.pitch+zone.pitchRange)));
    Vec.trace( "<centreNotes");
   }

  Vec getIndicatedVals( int x, int y, Dimension size) {
    int cellSize=arranger.cellSize;
    double ticksPerMeasure= arranger.getTicksPerMeasure();
    // With width 400, cellSize 10 and 480 ticks per measure, 19200 ticks are visible, so x=100
    // points to tick 4800 past the first visible tick.
    int nTicksVisible= (int)((size.width/(double)cellSize)*ticksPerMeasure);
    long tick= (long)(((double)x/size.width)*nTicksVisible+arranger.getFirstVisibleTick());
    // Rows count down from the top: pitchRange 128, y=35, cellSize 10 and pitchOffset 40 give
    // pitch 85.
    int pitch= (arranger.pitchRange-(y/cellSize+trackWindow.pitchOffset));
    int measure= arranger.getMeasure( tick);
    // The level is 1 at the top and 0 at the bottom, clamped for drags outside the panel: y=50 in
    // a 200-pixel panel gives 0.75.
    double level= Math.min( 1.0, Math.max( 0, (size.height-y)/((double)size.height)));
    // Entries in order: tick, measure, pitch, cellSize, level; callers read them by position.
    Vec vec= new Vec( new Long(tick), new Integer( measure), new Integer( pitch), new Integer( cellSize));
    vec.add( level);
    return vec;
  }

  String getTypeOf( Event e) { return e==null? null: e.getType();}

  void resetIndications() {
    indicatedPitch= -1;
    indicatedMeasure= -1;
    // Clears the press state at the start of each press, so nothing from an earlier gesture
    // carries into the new one.
    durationFocus= volumeFocus= pitchTickFocus= false;
    indicatedEntity= null;
    graphSelection= null;
    draggingDone= false;
  }

  /**
   * Values outside 0..127 become 64: -5 and 200 both give 64, and 100 stays 100.
   */
  int getMidiVal( int i) { return i < 0 || i > 127 ? 64 : i;}

  /**
   * Shows the settings dialog and returns only the settings that changed from origVec, each
   * corrected into range; returns null if the dialog is not confirmed.
   */
  Vec reviewSettings( Vec vec, Vec origVec, long tick) {
    Vec result= null;
    Track track= getTrack();
    // The choice lists are appended to these entries so the dialog can offer them; pairs are cut
    // back to two elements before they are returned.
    if (vec.on( "instrument")!=null) { vec.vecWithHead( "instrument").add( arranger.instrumentNames);}
    if (vec.on( "playStatus")!=null) { vec.vecWithHead( "playStatus").add( new Vec("normal mute solo"));}
    if ((vec.showAsSettingsDialog( "Track settings dialog", null, null, null, mouseScreenX, mouseScreenY, true))==Boolean.TRUE) {
      result= new Vec();
      for (int i=0; i<trackSettingNames.length(); i++) {
        String name= trackSettingNames.stringAt(i);
        Vec pair= new Vec(vec.on( name));
        if (!pair.equals( new Vec( origVec.on( name)))) {
          pair= vec.vecWithHead( name);
          // Controller settings are forced into 0..127; beatsPerMinute is excluded because tempo
          // is not limited to a MIDI value.
          if (Event.controllerNames.hasMember( name) && name!="beatsPerMinute") { pair.setAt( getMidiVal( pair.intAt( 1)), 1); }
          else if (name=="channel") {
            // A channel outside 0..15 falls back to 0, and the track's events from tick onward are
            // given the new channel.
            if (pair.intAt( 1) < 0 ||  pair.intAt(1) > 15) { pair.setAt( 0, 1);}
            arranger.resetEventsChannelVal(  pair.intAt( 1), tick, track);
          } else if (name=="beatsPerMinute" && pair.intAt( 1)<=0) { pair.setAt( 120, 1);
          } else if (name=="instrument" || name=="playStatus") { pair.setLength( 2);}
          result.add (pair);
        }
      }  // for
    }  //if OK'ed
    return result;
  }

  void checkSettingChangeEventAt( long tick) {  // drop settings that repeat the ones already in force
    Track track= getTrack();
    Vec vecOfInstrument= new Vec("instrument");
    // A change is rebuilt only when one exists at tick or tick is 0 or less, so the start of the
    // track always ends up with a setting-change event.
    Event event= arranger.getEventAt( "settingChange", tick, -1, track);
    Vec trackSettings= arranger.collectSettings( trackSettingNames.copy(), tick-1, true, track);
    if (event!=null || tick<=0) {
      Vec updated= event==null? new Vec(): event.addendum.copy();
      for (int i=0; i<trackSettings.length(); i++) {
        String name= trackSettings.vecAt(i).stringAt(0);
        if (updated.on(name) == trackSettings.on(name)) { updated.delete( updated.vecWithHead( name));}
        // At tick 0 a missing instrument is filled in from the settings in force, so the track's
        // opening instrument is always stated.
        if (tick==0  && vecOfInstrument.hasMember( name) && updated.on(name)==null) { updated.add( name, trackSettings.on( name));}
      }
      // Replaced by deleting and re-creating, which keeps the original channel.
      if (event!=null) { arranger.deleteEvent( event, track);}
      int channelVal= event!=null? event.getChannel(): usualChannel;
      arranger.createAddAndValidateEvent( channelVal,  tick, "settingChange",  0, 0, -1, updated, null, track);
    }
    arranger.repaintAll();
  }

  /** lets the user edit the setting change at the indicated measure, creating it if there is none **/

  void updateIndicatedSettingChangeEvent() {
    Vec.trace( ">updateIndicatedSettingChangeEvent");
    Track track= getTrack();
    // getEventAt may return a change at another tick; only one exactly at the pressed measure
    // start is edited.
    Event event= arranger.getEventAt( "settingChange", indicatedMeasureTick, -1, track);
    if (event!=null && event.getTick()!=indicatedMeasureTick  ) { event= null;}
    Vec trackSettings= arranger.collectSettings( trackSettingNames.copy(), indicatedMeasureTick-1, true, track);
    // The dialog starts from the existing change, or from the settings in force, plus any track
    // setting it lacks.
    Vec config= event==null? trackSettings.copy(): event.addendum.copy();
    for (int i=0; i< trackSettings.length(); i++) {
      String name= trackSettings.vecAt(i).stringAt(0);
      if (config.on( name)==null) { config.add (trackSettings.vecWithHead( name).copy());}
    }
    long tick= event!=null? event.getTick(): indicatedMeasureTick;
    int channel= event!=null? event.getChannel(): usualChannel;
    config= reviewSettings( config, trackSettings, tick);
    if (config==null) {   // cancelled
      // Cancelling deletes an existing change, except one at tick 0.
      if (event!=null && event.getTick()>0) { arranger.deleteEvent( event, track);}
    } else {
      if (event!=null) {arranger.deleteEvent( event, track);}
      // Only the changed settings are stored; checkSettingChangeEventAt then tidies the event it
      // just created.
      arranger.createAddAndValidateEvent( channel,  indicatedMeasureTick, "settingChange",  0, 0, -1, config, null, track);
      checkSettingChangeEventAt( indicatedMeasureTick);
    }
    arranger.repaintAll();
    Vec.trace( "<updateIndicatedSettingChangeEvent");
  }

  public void mouseClicked( MouseEvent event){}
  public void mouseEntered( MouseEvent event){
    // Taking focus on entry is what lets this panel receive the key shortcuts without a click.
    requestFocusInWindow();
    arranger.repaintAll();
  }
  public void mouseExited( MouseEvent event){}
  public void mouseMoved( MouseEvent event){}
  public void keyPressed( KeyEvent event){}  // not used
  public void keyTyped( KeyEvent event){}  // not used

  public void keyReleased( KeyEvent event){
    Vec.trace(">keyReleased");
    String command= null;
    int keyCode= event.getKeyCode();
    // Space and Enter go through actionPerformed, so Play also solos this track temporarily; the
    // arrow keys call the Arranger directly with no solo.
    if (keyCode== KeyEvent.VK_SPACE) { command= "Play";}
    else if (keyCode== KeyEvent.VK_ENTER) { command= "Stop";}
    else if (keyCode== KeyEvent.VK_RIGHT) { arranger.doCommand( "Play");}
    else if (keyCode== KeyEvent.VK_LEFT) { arranger.doCommand( "Stop");}
    else if (keyCode==KeyEvent.VK_DELETE || keyCode==KeyEvent.VK_BACK_SPACE) { deleteSelectedEvents();}
    else if (event.isControlDown()) {
      if (keyCode==KeyEvent.VK_X) { command= "Cut";}
      else if (keyCode==KeyEvent.VK_C) { command= "Copy";}
      else if (keyCode==KeyEvent.VK_V) { command= "Paste";}
    }
    // Keys act on a zone still shown, else on the selection, not on the target of an earlier popup.
    popupTarget= arranger.indicatedZone!=null? "indicatedZone": null;
    if (command!=null) { actionPerformed( new ActionEvent( this, 0, command)); }
    Vec.trace("<keyReleased " + command);
  }

int getNTicksVisible( Dimension size) {
  // Integer division here drops a partial measure at the right edge, unlike the double division in
  // getIndicatedVals.
  return (int)( (size.width/arranger.cellSize)*arranger.getTicksPerMeasure());
}

public void mousePressed( MouseEvent event){
  Dimension size= getSize();
  mousePressX= event.getX();
  mousePressY= event.getY();
  resetIndications();
  // Reads BUTTON3 from the modifiers, and every other button counts as a left click.
  rightClick= (event.getModifiers() & InputEvent.BUTTON3_MASK) == InputEvent.BUTTON3_MASK;
  doubleClick= event.getClickCount()>1;
  leftClick= !rightClick;
  // Screen coordinates are measured from the track window panel and are only used to position
  // dialogs.
  Point trackWindowLocation= arranger.trackWindowPanel.getLocationOnScreen();
  mouseScreenX= trackWindowLocation.x+mousePressX;
  mouseScreenY= trackWindowLocation.y+mousePressY;
  double ticksPerMeasure= arranger.getTicksPerMeasure();
  Vec vec= getIndicatedVals( mousePressX, mousePressY, size);
  indicatedTick= lastDragTick= vec.longAt(0);
  indicatedMeasure= vec.intAt(1);
  indicatedPitch= lastDragPitch= vec.intAt(2);  // for motion
  int cellSize= vec.intAt(3);
  indicatedLevel= vec.numAt(4);
  // indicatedMeasureTick is the first tick of the pressed measure; new notes and setting changes
  // are placed there.
  indicatedMeasureTick= (int)Math.round( indicatedMeasure*arranger.getTicksPerMeasure());
  Track track= getTrack();
  // A press that cancels a zone or stops playback records the fact, so the release on the bar does
  // not also add a note.
  if (arranger.indicatedZone!=null) { mousePressSideEffect= "zoneCancel"; cancelIndicatedZone(); }
  if (arranger.sequencer.isRunning()) {
    mousePressSideEffect= "stop";
    arranger.doCommand( "Stop");
  }
  // A press past the viewable end extends it by 5 ticks and marks nonEvent, so the release only
  // beeps.
  if (indicatedTick > arranger.finalTickViewable)  {
    arranger.finalTickViewable= indicatedTick+5;
    arranger.checkFinalTickValues();
    indicatedEntity= nonEvent;
  } else {
    Vec eventsAtTick= arranger.getNoteOnEventsAt( indicatedTick, track);
    Event entity;
    if (eventsAtTick!=null && ((entity= arranger.getNoteOnEventAt( indicatedPitch, eventsAtTick))!=null)) {    //  cannot modify dependent;  manipulate dependents indirectly
      indicatedEntity= entity;
      if (indicatedEntity.isDependent()) {
        Toolkit.getDefaultToolkit().beep();
        (new Vec("Repeat notes controlled by note origin")).showAsInfo( "Repeat note warning", true);
        indicatedEntity= nonEvent;
      } else {  // good noteOn
        // Pressing a selected note drags the whole sorted selection, and shift-pressing it
        // unselects it instead. Pressing an unselected note adds it to the selection with shift,
        // or replaces the selection without.
        if (indicatedEntity.isSelected) {
          if (event.isShiftDown()) { indicatedEntity.isSelected= false;}
          else {
            indicatedEntity= selection;
            selection.addendum= getSelectedEvents();
          }
        } else {
          if (!event.isShiftDown() ) { arranger.unselectAll();}
          indicatedEntity.isSelected= true;
        }
        long relIndicatedTick= indicatedTick-entity.getTick();
        long relEndTick=  entity.getExtent();
        // The duration and volume zones apply only when cells are wide enough (more than 8 pixels
        // per zoom step).
        if (arranger.cellSize/(double)arranger.zoom > 8.0) {
          // For a 480-tick note, a press 300 ticks in (past 60%) edits duration, 220 ticks (past
          // 40%) edits volume, and 100 ticks moves pitch and time.
          durationFocus= relIndicatedTick>relEndTick*0.6;
          volumeFocus= !durationFocus && relIndicatedTick>relEndTick*0.4;
        }
        pitchTickFocus= !durationFocus && !volumeFocus;
      } // good noteOn
    } else if (((indicatedEntity= arranger.getEventWith( "settingChange", -1, eventsAtTick))!=null) && indicatedEntity.getTick()==indicatedMeasureTick) {
      Vec settingValues= indicatedEntity.addendum;
      String settingToGraph;
      // A setting change becomes a graph handle only when the graphed setting has a value and the
      // press is within 0.1 of its level. graphSelection is "in" for the first half of the measure
      // and "out" for the second.
      if (settingValues.hasNumOn( (settingToGraph= arranger.settings.stringOn( "settingToGraph")))) {
        double value= settingValues.numOn( settingToGraph);
        if (Math.abs( value/Arranger.getMaxControlValue( settingToGraph) - indicatedLevel) < 0.1) {
          graphSelection= (indicatedTick-indicatedMeasureTick) < (ticksPerMeasure/2)? "in": "out";
        }
      }
    } else { // no note on or setting change
      // The bar is hit by a left press within one cell of the play position's column.
      boolean isBar= leftClick && Math.abs( (mousePressX - (arranger.getMeasure()-arranger.getFirstVisibleMeasure())*cellSize))<cellSize;
      indicatedEntity= isBar? bar: null;
    }
  }
  arranger.repaintAll();
  // Reports the press in the status message; a press that hit nothing is reported as "track".
  arranger.showMessage( "Indicated entity: "+(indicatedEntity==areaDefinition?  "areaDefinition":
    indicatedEntity==selection? "selection":
    indicatedEntity==bar? "bar":
    indicatedEntity==null? "track": "note")+
    ",  focus = "+(pitchTickFocus? "pitchTick": durationFocus? "duration": "volume"));
}

Vec getSelectedEvents() {
  Vec.trace( ">getSelectedEvents");
  // Sorted so the selection's events are in a stable order when it is copied or dragged.
  Vec events= arranger.applyToEvents( "collectSelected", arranger.adjustedTrackIndex( trackIndex));
  events.sort();
  Vec.trace( "<getSelectedEvents ("+events.length() +")");
  return events;
}

void copySelectedEvents() {
  // The "+" collection can contain unselected events; the system clipboard gets them all in tag
  // form, but the loop below keeps only selected ones for copiedEvents.
  Vec events= arranger.applyToEvents( "collectSelected+", arranger.adjustedTrackIndex( trackIndex));
  if (!arranger.isApplet) {
    Vec tagRepresentations= arranger.getTagRepresentations( events);
    Vec tagSequenceRepresentation= arranger.getTagSequenceRepresentation(new Vec(tagRepresentations));
    arranger.setSystemClipboardContents( tagSequenceRepresentation.toString());
  }
  int n= events.length();
  for (int i=0; i<n; i++) {
    // Stepping i and n back keeps the index on the element that slid into the deleted slot.
    if (!((Event)events.at(i)).isSelected) { events.delete(i); i--; n--;}  // only selected
  }
  arranger.copiedEvents= events;
}

void deleteSelectedEvents() {
  Vec.trace(">deleteSelectedEvents");
  Track track= getTrack();
  // Walks backwards so that removing an event never shifts an index still to be visited.
  for (int i=track.size()-1; i>=0 ; i--) {
    MidiEvent event= track.get(i);
    if (event instanceof Event) {
      if (((Event)event).isSelected) { track.remove(event);}
    }
  }
  // The Arranger checks the track's end-of-track event once all removals are done.
  arranger.validateEndOfTrackEvent( track);
  repaint();
  Vec.trace("<deleteSelectedEvents");
}

  void setSelectedVerticalLevel( int y, Dimension size) {
    // Stored as the new reference level, so the next volume drag step measures from here.
    indicatedLevel= Math.min( 1.0, Math.max( 0, (size.height-y)/((double)size.height)));
  }

  Event getFirstSelectedEvent() {
    Event first= null;
    Track track= getTrack();
    for (int j=0; j < track.size() ; j++) {
      if (track.get(j) instanceof Event && ((Event)track.get(j)).isSelected) { first= (Event)track.get(j); break;}
    }
    return first;
  }

  void modifyNotes( long shift, String dim, Vec events)  {
    Vec.trace( ">modifyNotes " + shift + " " + dim + " ("+events.length()+")");
    for (int i=0; i<events.length(); i++) {
      Event event= (Event) events.at(i);
      // Pitch is clamped to 0..127 and volume to 1..127; tick and duration shifts are applied
      // unclamped.
      if (dim=="pitch") { event.setMark( Math.max( 0, Math.min( 127, event.getMark()+(int)shift)));}
      else if (dim=="tick") { event.setTick( event.getTick()+shift);}
      else if (dim=="volume") { event.setIntensity( Math.max( 1, Math.min( 127, event.getIntensity()+(int)shift)));}
      else if (dim=="duration") { event.setExtent( event.getExtent()+(int)shift);}
    }
    // Reports the change to the Arranger once per batch, not once per event.
    arranger.registerAlteration( getTrack());
    Vec.trace("<modifyNotes");
  }

  long getTickShift( long currTick, long lastTick, MouseEvent event) {
    Vec.trace( ">getTickShift " + currTick + " " + lastTick);
    long ticks= (currTick - lastTick);
    double ticksPerMeasure= arranger.getTicksPerMeasure();
    if (!event.isControlDown()) { // freeze the movement to the grid
      // Without Ctrl the shift snaps to whole measures: with 480 ticks per measure, ticks that the
      // Arranger places in measures 2 and 0 give a shift of 960, while a drag inside one measure
      // gives 0.
      ticks= Math.round( arranger.getMeasure( currTick)*ticksPerMeasure - arranger.getMeasure( lastTick)*ticksPerMeasure);
    }
    Vec.trace("<getTickShift " +ticks);
    return ticks;
  }

  void modifyNotes( long deltaTick, int deltaPitch, Vec events) {  // from dragging
    // Pitch-and-time focus applies the vertical and horizontal deltas together; volume uses the
    // vertical delta and duration uses the horizontal one.
    if (pitchTickFocus) { modifyNotes( deltaPitch, "pitch", events); modifyNotes( deltaTick, "tick", events);}
    else if (volumeFocus) { modifyNotes( deltaPitch, "volume", events);}
    else if (durationFocus) { modifyNotes( deltaTick, "duration", events);}
  }

public void mouseDragged( MouseEvent event) {
  int x= event.getX();
  int y= event.getY();
  double ticksPerMeasure= arranger.getTicksPerMeasure();
  Dimension size= getSize();
  Track track= getTrack();
  Vec vec= getIndicatedVals( x, y, size);
  long tick= vec.longAt(0);
  int measure= vec.intAt(1);
  int pitch= vec.intAt(2);
  double level= vec.numAt(4);
  // A right-drag drops any indication except an area definition, so it can only start or grow a
  // zone.
  if (rightClick && indicatedEntity!=areaDefinition) { indicatedEntity= null;}
  if (indicatedEntity==bar)  {
    // Moves the play position with the drag. The feedback below plays the events at the new
    // position once per measure change, and only when playWhenScrubbing is "yes".
    arranger.setTick( Math.round( (tick/ticksPerMeasure)*ticksPerMeasure));
    if (feedbackMeasure!= arranger.getMeasure()) {
      if (arranger.settings.on( "playWhenScrubbing")=="yes") { arranger.sendEventsAt( arranger.getTick(), track);}
      feedbackMeasure= arranger.getMeasure();
    }
    arranger.repaintAll();
  } else if (indicatedEntity!=null) {
    Event entity= indicatedEntity;
    if (entity==areaDefinition) {
      // The zone spans the press cell and the current cell inclusively whichever way the drag
      // goes: press measure 5, now 3 gives measure 3 with range 3.
      arranger.indicatedZone.measure= Math.min( measure, indicatedMeasure);
      arranger.indicatedZone.measureRange= Math.max( 0, Math.abs( measure-indicatedMeasure)+1);
      arranger.indicatedZone.pitch= Math.min( pitch, indicatedPitch);
      arranger.indicatedZone.width= Math.abs( x-mousePressX);
      arranger.indicatedZone.height= Math.abs( y-mousePressY);
      arranger.indicatedZone.pitchRange= Math.max( pitch, indicatedPitch) - arranger.indicatedZone.pitch + 1;
    } else if (entity.getType()=="settingChange" && leftClick) {
      if (graphSelection!=null) {
        String settingToGraph= arranger.settings.stringOn( "settingToGraph");
        // A graph-handle drag sets the value from the vertical level: level 0.5 with a maximum of
        // 127 stores 63.
        entity.addendum.add( settingToGraph, (int)(level*Arranger.getMaxControlValue( settingToGraph)));
      } else {
        indicatedEntity.setTick( Math.round( measure*arranger.getTicksPerMeasure() ));
      }
      // Deleting and re-adding puts the moved or changed event back at its proper place in the
      // track.
      arranger.deleteEvent( indicatedEntity, track);
      arranger.addAndValidateEvent( indicatedEntity, track);
    } else if (entity==selection || entity.isNoteType()) {
      // A single note is wrapped as a one-event list so notes and selections share one path.
      Vec events= entity.isNoteType()? new Vec( entity): entity.addendum;
      // In volume focus the panel height is cut into 20 volume steps, and the drag moves the
      // volume by the steps crossed since the previous drag event.
      modifyNotes( getTickShift( tick, lastDragTick, event), volumeFocus? (int)(level*20)-(int)(indicatedLevel*20): pitch-lastDragPitch, events);
    }
  } else if (Math.abs( x-mousePressX) > 20 ||  Math.abs(y-mousePressY)> 20) {
    arranger.unselectAll();
    indicatedEntity= areaDefinition;
    arranger.indicatedZone= new Zone( indicatedMeasure, indicatedPitch, 1, 1);
    System.out.println( "Starting area definition");
  }
  repaint();
  // These run after every drag step, so the next step's shifts are relative to this position.
  lastDragTick= tick;
  lastDragPitch= pitch;
  setSelectedVerticalLevel( y, size);
}

public void mouseReleased( MouseEvent event){
  // A release with no recorded press measure is ignored.
  if ( indicatedMeasure== -1) { return;}
  mousePressX= event.getX();
  mousePressY= event.getY();
  Dimension size= getSize();
  int y= mousePressY;
  Vec vec= getIndicatedVals( mousePressX, mousePressY, size);
  Event entity= null;
  Track track= getTrack();
  // Once set, draggingDone stays true for this gesture even if the pointer comes back to the press
  // cell.
  draggingDone= draggingDone || indicatedMeasure != vec.intAt(1) || indicatedPitch != vec.intAt(2);
  String type=  getTypeOf( indicatedEntity);
  int channel= usualChannel;
  if (indicatedEntity==bar) {
    // A plain click on the bar adds a one-measure note at full velocity (127) only when nothing
    // was selected and the press caused no side effect; it is also played at once.
    if (!draggingDone && !event.isShiftDown() && arranger.unselectAll().length()==0 && mousePressSideEffect==null) { // click creates event but shift click does not.
      indicatedEntity= arranger.createAddAndValidateEvent( channel, indicatedMeasureTick, "noteOn", indicatedPitch, 127, (int)arranger.getTicksPerMeasure(), null, null, track);
      arranger.sendEvent( indicatedEntity);
    }
  } else if (indicatedEntity==selection) {
    if (rightClick) {
      configurePopupMenuFor( "selectedNotes");
      popupMenu.show( this, event.getX(), event.getY());
    } else if (!draggingDone)  {
      Vec eventsAtTick= arranger.getNoteOnEventsAt( indicatedTick, track);
      // A click without a drag on a selected note narrows the selection to that note; a
      // double-click then deletes it.
      entity= arranger.getNoteOnEventAt( indicatedPitch, eventsAtTick);
      if (entity!=null) {
        arranger.unselectAll();
        entity.isSelected= true;
        if (doubleClick) { deleteSelectedEvents();}  // the first click of a double-click selected the note
      }
    }
  }
  else if (doubleClick && !draggingDone && type=="noteOn") { deleteSelectedEvents();}
  else if (type=="settingChange") {
    if (rightClick) {
      updateIndicatedSettingChangeEvent();
    } else if (draggingDone) {
      // A dragged setting change snaps to the start of the measure released on.
      indicatedEntity.setTick( Math.round( vec.intAt(1) * arranger.getTicksPerMeasure()));
      deleteEvent( indicatedEntity);
      arranger.addAndValidateEvent( indicatedEntity, track);
    } else {
      // A click on a setting change without a drag adds and plays a one-measure note there, just
      // as a click on the bar does.
      indicatedEntity= arranger.createAddAndValidateEvent( channel, indicatedMeasureTick, "noteOn", indicatedPitch, 127, (int)arranger.getTicksPerMeasure(), null, null, track);
      arranger.sendEvent( indicatedEntity);
    }
  } else if (indicatedEntity==areaDefinition) {
    if (rightClick) {
      configurePopupMenuFor( "indicatedZone");
      popupMenu.show( this, event.getX(), event.getY());
    } else {
      // A left release selects inside the zone (adding to the selection with shift), keeps the
      // zone as the selection zone, and removes the shown zone.
      if (!event.isShiftDown()) { arranger.unselectAll();}
      selectEventsInIndicatedZone();
      arranger.selectionZone= arranger.indicatedZone;
      cancelIndicatedZone();
    }
  } else if (indicatedEntity!=null && indicatedEntity.isNoteType()) {
    if (rightClick) {
      configurePopupMenuFor( indicatedEntity.isSelected? "selectedNotes": "note");
      popupMenu.show( this, event.getX(), event.getY());
    } else if (draggingDone) {  // dragged beyond the panel: scroll the pitches
      int cellSize= arranger.cellSize;
      if (y< 0 || y> ( size.height-cellSize)) {
        // A note dragged past the top or bottom scrolls the pitches: y=-25 with cellSize 10
        // scrolls by -2, and y=215 in a 200-pixel panel scrolls by (215-180)/10 = 3. The result is
        // clamped to 0..127.
        trackWindow.pitchOffset += y<0? y/cellSize : (y-(size.height-(cellSize*2)))/cellSize;
        trackWindow.pitchOffset= Math.max( 0, Math.min( 127, trackWindow.pitchOffset));
        trackWindow.pitchScrollbar.setValue( trackWindow.pitchOffset);
      }
    } else { arranger.sendEvent(  indicatedEntity); }
  } else if (indicatedEntity==nonEvent) {
    Toolkit.getDefaultToolkit().beep();
  } else if (rightClick) {
    configurePopupMenuFor( "track");
    popupMenu.show( this, event.getX(), event.getY());
  } else { //nothing is indicated
    arranger.unselectAll();
    arranger.setTick( indicatedMeasureTick);
  }
  // Only an area definition survives a release, so the zone stays shown for its popup menu.
  if (indicatedEntity!=areaDefinition) { cancelIndicatedZone();}
  mousePressSideEffect= null;
  arranger.repaintAll();
}

/**
 * Tries SansSerif sizes from 6 upward and returns two points below the first size that is too wide
 * or tall. A text already too big at 6 gets 4, and if nothing fails by 100 the result is 98.
 */
Font getFontToFit( String text, int width, int height, Graphics g) {
  Font font= null;
  int n= 100;
  for (int i=6; i<=n; i++) {
    FontMetrics fontMetrics= g.getFontMetrics( new Font( "SansSerif", Font.PLAIN, i));
    if (fontMetrics.stringWidth( text)>=width || fontMetrics.getHeight()> height || i==n) {
      font= new Font( "SansSerif", Font.PLAIN, i-2);
      break;
    }
  }
  return font;
}

  /** creates the fonts for the current panel height **/

  void setupFonts( Dimension size, PGraphics g) {
    smallFont = new Font( "SansSerif", Font.PLAIN, 10);
    mediumFont = new Font( "SansSerif", Font.BOLD, 11);
    mediumFontMetrics = g.getFontMetrics( mediumFont);
    largeFont = new Font( "SansSerif", Font.ITALIC, 20);
    largeFontMetrics = g.getFontMetrics( largeFont);
    // The huge font fits a single digit within 50 pixels of width and at most 70 pixels, or the
    // panel height less 20, of height.
    hugeFont = g.getFontWhichFits( "0", 50.0, Math.min(70, size.height-20));
    hugeFontMetrics = g.getFontMetrics( hugeFont);
    heightAtFontSetup= size.height;
  }

  /* quadrilateral from its four corners, in order */

  Polygon makeSimplePolygon( int x1, int y1,   int x2, int y2,    int x3, int y3,  int x4, int y4) {
    // The corners are joined in the order given, so they must run round the shape for it to fill
    // without crossing.
    int xPoints[]= {  x1, x2, x3, x4 };
    int yPoints[]= {  y1, y2, y3, y4 };
    return new Polygon( xPoints, yPoints, 4);  // 4 elements
  }

  /** first dependent with the given mark, searching forwards (inc 1) or backwards (inc -1) **/

public Event getDependent( Vec _dependents, int id, int inc) {
  Event dependent= null;
  if (_dependents!=null){
    int l= _dependents.length();
    // inc 1 scans from the front; any other value scans from the back, so from and thru can be the
    // first and last matching dependents.
    for (int i= inc==1? 0: l-1;  
      inc==1? i<l: i>=0; 
      i=i+inc) {
      Event e= (Event)_dependents.at(i);
      if ( e.getMark()==id) { dependent= e; break;}
    }
  }
  return dependent;
}

/** draws the grid, setting changes, samples and notes of this track **/

  public void draw(  PGraphics g){
    Dimension size= getSize();
    Track track= getTrack();
    String countInSetting= arranger.settings.stringOn( "countIn");
    int nEvents= nEvents();
    int previousMeasure= -1;
    int k=1;  // row of the next setting label within a measure
    int cellSize= arranger.cellSize;
    int maxPitchNameWidth= -1;  // widest pitch name drawn so far; keeps other drawing clear of the names
    int measuresToTheBar= arranger.getMeasuresToTheBar();
    double ticksPerMeasure=  arranger.getTicksPerMeasure();
    // Drawing x positions come from ticks divided by this: 480 ticks per measure with 10-pixel
    // cells gives 48 ticks per pixel.
    double ticksPerCell= ticksPerMeasure/cellSize;
    int nVisibleMeasures= Math.min(size.width/cellSize, arranger.getFinalViewableMeasure());
    int nVisibleRows= size.height/cellSize;
    int firstVisibleMeasure= arranger.getFirstVisibleMeasure();
    long firstVisibleTick= (long)(firstVisibleMeasure * ticksPerMeasure);
    if (channelUsage==null) {
      Vec channelUsageInfo= arranger.getChannelUsage( getTrack());
      usualChannel= channelUsageInfo.intAt(0);
      channelUsage= channelUsageInfo.booleanAt(1)? "uniform": "varied";
    }
    // Channel 9 (zero-based) is the General MIDI drum channel, so rows are labelled from the drum
    // map and the instrument is shown as "Drums".
    int drums= usualChannel==9? 1: 0;  // drum channel
    boolean containsSamples= arranger.containsSamples( track);
    // Pitch names are not drawn on a track holding samples.
    String pitchCueSide= containsSamples? "off": "onRight";
    int lastVisibleMeasure= Math.min(firstVisibleMeasure+nVisibleMeasures, arranger.getFinalViewableMeasure());
    int topPitch= arranger.pitchRange-trackWindow.pitchOffset;
    int bottomPitch= topPitch-nVisibleRows;
    // Width of the count-in shading: the measures before the first bar, less those scrolled off.
    int countInWidth= (measuresToTheBar-firstVisibleMeasure)*cellSize;

    String playStatus= arranger.getPlayStatus( track);
    // The temporary soloist is drawn in the solo colours while it plays.
    if (getTrackIndex()==arranger.tempSolo) { playStatus= "solo";} // override play status so that play sounds clear.
    String playStatusKey= statusColorMap.stringOn( playStatus);
    Color normalColor= Arranger.getColor( playStatusKey, 1);
    Color measureColor= Arranger.getColor( playStatusKey, 3);
    Color barColor= Arranger.getColor( playStatusKey, 5);
    if (size.height != heightAtFontSetup) {
    	setupFonts( size, g);
    }
   Font labelFont= largeFont;
   FontMetrics labelFontMetrics= largeFontMetrics;
  g.setColor( Color.white);
  g.fillRect( 0, 0, size.width, size.height);
  if ((countInSetting != "off") && ( firstVisibleMeasure < measuresToTheBar*cellSize)) {
    g.setColor( TrackPanel.countInColor);
    g.fillRect( 0, 0, countInWidth, nVisibleRows*cellSize);
  }
  g.setColor( Color.white);
  for (int i=0; i<dependentSamples.length(); i++)  {
    Event event= (Event)dependentSamples.at(i);
    // beatOffset is in quarter notes: 8 quarters with 480 ticks each and 1920 ticks per measure
    // gives measure 2.
    int measure= (int)(event.addendum.intOn( "beatOffset")*arranger.ticksPerQuarterNote/ticksPerMeasure);
    // Samples whose source lies outside the view are skipped; the others are still highlighted.
    if (measure>lastVisibleMeasure || measure < firstVisibleMeasure) { continue;}
    // Samples whose source lies in view get their span painted white, marking the material they
    // refer to.
    g.fillRect( (measure-firstVisibleMeasure)*cellSize,  0, (int)( event.getExtent()/ticksPerMeasure*cellSize), nVisibleRows*cellSize);
  }
  if (indicatedEntity==areaDefinition && arranger.indicatedZone!=null){
    Zone zone= arranger.indicatedZone;
    int pitch= zone.getPitch();
    int pitchHeight= zone.getPitchRange();
    int measure= zone.getMeasure();
    int nMeasures= zone.getMeasureRange( (int)(arranger.finalTickUsed/ticksPerMeasure));
    int width= nMeasures*cellSize;
    int height= pitchHeight*cellSize;
    // Rows count down from topPitch, so the zone's highest pitch sets the top: topPitch 100, pitch
    // 60, range 5 gives row 36, or 360 pixels with 10-pixel cells.
    int top= topPitch-(pitch+pitchHeight-1);
    top= top*cellSize;
    int left= (measure-firstVisibleMeasure)*cellSize;
    if (height<0) { top += height; height= -height;}
    g.setColor( Color.pink);
    g.fillRect( left, top, width, height);
  }
  Vec settingChangeEvents= arranger.getEventsOfType( "settingChange", track);
  for (int i=0; i< settingChangeEvents.length(); i++) {
    Event event= (Event) settingChangeEvents.at( i);
    int measure= event.getMeasure();
    // Setting changes come in tick order, so the first one past the view ends the loop.
    if (measure > lastVisibleMeasure) { break;}
    if (measure >= firstVisibleMeasure) {
      int x= (measure-firstVisibleMeasure)*cellSize;
      int y= (topPitch-event.getMark())*cellSize;
      Vec addendum= event.addendum;
      g.setColor( settingColor);
      g.fillRect( x, 0, cellSize, nVisibleRows*cellSize);
      String graphedSetting= arranger.settings.stringOn( "settingToGraph");
      double maxGraphedValue= Arranger.getMaxControlValue( graphedSetting);
      int controllerNumber;
      if (graphedSetting != "none" && (controllerNumber= Event.getControllerNumber( graphedSetting)) != -1) {
        // The graphed controller's first and last dependents give the ends of a filled ramp; a
        // change without two distinct ones shows just its own stored value as a marker.
        Event from= getDependent( event.dependents, controllerNumber, 1);
        Event thru= getDependent( event.dependents, controllerNumber, -1);
        if (from!=thru && from!=null && thru!=null) {
          x= (from.getMeasure() - firstVisibleMeasure)*cellSize + cellSize;
          // Values map upward from the bottom: 64 out of 127 in a 200-pixel panel gives y = 99.
          y= (int)((1.0-from.getIntensity()/maxGraphedValue)*size.height);
          int xThru= (thru.getMeasure() - firstVisibleMeasure)*cellSize;
          int yThru= (int)((1.0-thru.getIntensity()/maxGraphedValue)*size.height);
          int bottom= nVisibleRows*cellSize;
          g.setColor( graphFillColor);
          Polygon polygon= makeSimplePolygon( x-cellSize, y, xThru+cellSize, yThru, xThru+cellSize, bottom, x-cellSize, bottom);
          g.fillPolygon( polygon);
          g.setColor( Color.yellow);
          g.fillRect( x-cellSize, y-cellSize/4, cellSize, cellSize/2);
          g.fillRect( xThru, yThru-cellSize/4, cellSize, cellSize/2);
        } else if (addendum.hasNumOn( graphedSetting)) {
          x= (event.getMeasure() - firstVisibleMeasure)*cellSize + cellSize;
          y= (int)((1.0-addendum.numOn( graphedSetting)/maxGraphedValue)*size.height);
          g.setColor( Color.yellow);
          g.fillRect( x-cellSize, y-cellSize/4, cellSize, cellSize/2);
        }
      }
    }
  }
  if(  cellSize  > 4) {
    g.setFont( smallFont);
    // The small font is resized to the cell height so pitch names fit their rows.
    if (smallFont.getSize() != cellSize) {
      smallFont= new Font( "SansSerif", Font.PLAIN, cellSize);
    }
    for (int i=1; i<nVisibleRows; i++) {
      g.setColor( normalColor);
      int rightFix= (lastVisibleMeasure-firstVisibleMeasure)*cellSize;
      // maxPitchNameWidth grows as names are drawn, so the grid lines are cut short of the
      // right-hand pitch labels.
      if (rightFix > size.width-(maxPitchNameWidth+cellSize)) { rightFix= size.width-(maxPitchNameWidth+cellSize);}
      g.drawLine( 0, i*cellSize, rightFix, i*cellSize);
      if (pitchCueSide != "off" && cellSize > 7) {
        g.setColor( pitchCueColor);
        String pitchName= null;
        int pitch= topPitch-i+1;
        if (drums != 0) { pitchName= arranger.drumMap.stringOn( new Integer( pitch));}
        else {pitchName= arranger.getPitchName( pitch);}
        int xCue= (pitchCueSide == "onLeft"? 0:
          pitchCueSide == "onCenter"? size.width/2:
          size.width-10);
        // On the right side the pitch number is appended and the label is right-aligned 10 pixels
        // from the edge.
        if (pitchCueSide=="onRight") {
          pitchName= pitchName + ":" + pitch;
          int stringWidth= g.getFontMetrics( smallFont).stringWidth( pitchName);
          if (stringWidth > maxPitchNameWidth) {maxPitchNameWidth= stringWidth;}
          xCue -= stringWidth;
        }
        if (pitchName!=null) {
          g.drawString( pitchName, xCue, i*cellSize+1);
        }
      }
    }
  }
    if (cellSize> 3) {
      g.setFont( mediumFont);
      int i=0;
      for (int measure= firstVisibleMeasure; measure < lastVisibleMeasure; measure++) {
        // Cells narrower than 5 pixels show only bar lines. Lines are stronger at bars, medium
        // every 4th measure, and normal otherwise.
        if (cellSize >=5  || measure % measuresToTheBar==0) {
          if ((i+1)*cellSize  >= size.width-(maxPitchNameWidth+cellSize)) break;  // would be out of panel
          Color color= measure % measuresToTheBar==0? barColor: measure % 4==0? measureColor: normalColor;
          g.setColor( color);
          g.drawLine( i*cellSize, 0, i*cellSize, (nVisibleRows-1)*cellSize);
          if (cellSize > 7 && i >0 && measure % measuresToTheBar==0 ) {
            g.setColor( pitchCueColor);
            // Bar numbers are measures divided by zoom, drawn under the grid and half a cell left
            // of the line.
            g.drawString( (measure/arranger.zoom)+"", i*cellSize-cellSize/2, nVisibleRows*cellSize);
          }
        }
        i++;
      }
    }
    Vec samples= arranger.getEventsOfType( "sample", track);
    if (getTypeOf( indicatedEntity)=="sample") { samples.add( indicatedEntity); }
    // The pressed sample is added again, so it is drawn on top of the others.
    for (int s=0; s<samples.length(); s++)  {
      Event event= (Event)samples.at( s);
      Object trackRef= event.addendum.on( "trackReference");
      arranger.getReferredTrack( trackRef, track);
      int nRepeats= event.addendum.intOn( "numberOfRepeats");
      int repWidth= (int)(event.getExtent()/ticksPerMeasure);
      int repOffset= (int)event.addendum.numOn( "beatOffset");
      int lastBeat= repOffset+ event.getExtent()/arranger.ticksPerQuarterNote;
      int semitoneOffset= (int)event.addendum.numOn( "pitchShift");
      int left= event.getMeasure()-firstVisibleMeasure;
      Object value= event.addendum.on( "text");
      int kC;
      int k1;
      // A sample is drawn nRepeats+1 times, each copy repWidth measures wide; the first copy uses
      // sampleColor and carries the range and source label.
      for (kC=0,k1=left; kC<=nRepeats; kC++,k1=k1+repWidth) {
        int x= k1*cellSize;
        int y= 0;
        int width= repWidth*cellSize;
        int height= (nVisibleRows/2)*cellSize;
        g.fillRect( x, y, width, height);
        g.setColor( event.isSelected?  Color.yellow:   sampleBorderColor);
        g.fillRect( x+1, y+1, width-2, height-2);
        g.setColor( kC==0? sampleColor: sampleRepeatColor);
        g.fillRect( x+3, y+3, width-6, height-6);
        g.setColor( Color.yellow);
        String line1= kC==0? (repOffset+"-"+lastBeat+ " from "+ trackRef): ("#"+kC);
        String line2= "";
        if (kC==0 && semitoneOffset!=0) { line2= "pitch + " + semitoneOffset;}
        // The label font shrinks only when the current one does not fit, and the smaller font
        // carries on to later samples in the same draw.
        if (labelFontMetrics.stringWidth( line1)+10 >= width || labelFont.getSize()*3 > height)  {
          labelFont= g.getFontWhichFits( line1, width, height/3);
          labelFontMetrics= g.getFontMetrics( labelFont);
        }
        int fontSize= labelFont.getSize();
        g.setFont( labelFont);
        g.drawString( line1, x+3+fontSize/4, y+3+fontSize);
        g.drawString( line2, x+3+fontSize/4, y+3+fontSize*2);
        if( value != null && value != "none"){
          g.setColor( textColor);
          g.drawString( value+"", x, y+height+fontSize*2);
        }
      }
    }
    g.setFont( hugeFont);
    g.setColor( bigNumberColor);
    String trackLabel= trackIndex+"";
    // The track number is drawn large at mid-height, left of the pitch names.
    g.drawString( trackLabel,  size.width-( maxPitchNameWidth+hugeFontMetrics.stringWidth( trackLabel) + 25),  nVisibleRows/2*cellSize + hugeFont.getSize());
    // The channel number is shown only when all the track's events use one channel.
    if (channelUsage=="uniform") {
      g.setFont( mediumFont);
      String channelLabel= usualChannel+"";
      g.drawString( channelLabel,   size.width-( maxPitchNameWidth+mediumFontMetrics.stringWidth( channelLabel) + 18),  nVisibleRows/2*cellSize + hugeFont.getSize());
    }
    int firstSetting= -1;
    int x;
    g.setColor( settingColor);
    g.setFont( largeFont);
    for (int i=0; i < settingChangeEvents.length(); i++) {
      Event event= (Event) settingChangeEvents.at( i);
      int measure= event.getMeasure();
      if (measure != previousMeasure) {
        // Each new measure restarts the label rows at 2, because row 1 is reserved for the
        // instrument.
        k=2; previousMeasure= measure;
      }
      if (measure > lastVisibleMeasure) { break;}
      if (measure >= firstVisibleMeasure) {
        if (firstSetting== -1) { firstSetting= i;}
        x= (measure -firstVisibleMeasure)*cellSize;
        Vec vec= event.addendum;
        for (int j=0; j < vec.length(); j++) {
          String setting= vec.vecAt(j).stringAt( 0);
          int kk= setting=="instrument"? 1: k;
          if (setting != "instrument") {k++; }
          String val= vec.on( setting).toString();
          if (setting=="instrument" && drums!=0) { val= "Drums";}
          if( setting=="instrument") {
            // Rows stack upward from the bottom edge: with a 20-point font in a 200-pixel panel,
            // the instrument sits at 180 and the next settings at 160, 140 and so on.
            g.drawString(   ""+val, x +(int)(cellSize*1.5), size.height-largeFont.getSize()*kk  );
          }else {
            g.drawString(   setting=="volume"? ("vol="+val):  setting=="reverb"? ("rev="+val): setting=="chorus"? ("cho="+val): setting=="beatsPerMinute"? ("bpm="+val):  setting+"="+val, x +(int)(cellSize*1.5), size.height-largeFont.getSize()*kk);
          }
        }
      }
    }
    // The magenta play-position marker is left out on source tracks.
    if (!isSourceTrack()) {   // play position marker
      int measure= arranger.getMeasure();
      x= (measure-firstVisibleMeasure)*cellSize;
      if (measure < lastVisibleMeasure) {
        g.setColor( Color.magenta);
        g.fillRect( x, 0, 3, nVisibleRows*cellSize);
      }
    }
    if (!containsSamples) {
      if (firstSetting< 0) { firstSetting=0;}
      for (int i=firstSetting; i<nEvents; i++) {
        Event event= arranger.getEvent( i, track);
        int noteNumber= event.getMark();
        int measure= event.getMeasure();
        String type= event.getType();
        // Events are in tick order, so the first event past the view ends the whole draw; nothing
        // after this loop is drawn.
        if (measure > lastVisibleMeasure) { return;}
        if (measure >= firstVisibleMeasure && noteNumber <= topPitch && noteNumber > bottomPitch
            && type.endsWith( "noteOn")  &&  event.getIntensity() > 0) {
          int top;
          // Louder notes are redder: intensity 127 gives pure red (255,0,0), and intensity 27
          // gives the pale (255,200,200).
          int igain= event.getIntensity()%128;
          int xGain= (127- igain)*2;
          x= (int)Math.round( ((event.getTick()- firstVisibleTick)/ ticksPerCell));
          top= (topPitch-noteNumber)*cellSize;
          g.setColor(  cellSize < 4? Color.black: new Color( 255, xGain, xGain));
          int width= (int)(event.getExtent()/ticksPerCell);
          // A note narrower than a cell is widened to one cell and kept centred: width 4 with
          // cellSize 10 moves x back by 3.
          if (width < cellSize) { x -= (cellSize-width)/2; width= cellSize;} // make visible, centered on the tick value
          if (cellSize==1) { g.fillRect( x, top, cellSize, cellSize);}
          else if (cellSize<4) { g.fillOval( x, top, cellSize, cellSize);}
          else {
            g.fillRect( x, top, width, cellSize);
            g.setColor( cellSize < 3 && event.isSelected ?   Color.orange: Color.black);
            g.drawRect( x, top, width, cellSize);
            if (event.isSelected ) {
              g.setColor( Color.yellow);
              g.drawRect( x+1, top+1, width-2  ,cellSize-2);
            }
          }
        }
      }
    }
  }  // draw

public void resetWindow() {
  arranger.windowOffset= 0;
  arranger.windowScrollbar.setValue(0);
}

public void autoScrollWindow() {
  long tick= arranger.getTick();
  int cellSize= arranger.cellSize;
  int tPM= (int)arranger.getTicksPerMeasure();
  Dimension size= getSize();
  int shownWidth= Math.min( size.width/cellSize, arranger.getFinalViewableMeasure());
  // windowOffset counts quarter notes. With 30 shown measures, 1920 ticks per measure and 480 per
  // quarter, the window jumps once the play tick passes offset×480 + 57600. The new offset puts
  // the play position 10 measures (a third) in.
  if (tick > arranger.windowOffset*arranger.ticksPerQuarterNote + shownWidth*tPM) {
    arranger.windowOffset= (int)((tick-(shownWidth/3)*tPM)/arranger.ticksPerQuarterNote);  // about a third in
    arranger.windowScrollbar.setValue( arranger.windowOffset);
    arranger.repaintAll();
  }
}

public Vec getEPSData() {
  // Paints the same picture through an EPS-producing graphics object, so the export matches the
  // screen.
  PGraphics g= new PGraphics( "EPS", this.getGraphics(), getSize());
  draw( g);
  return g.getEPSData();
}

public void paintComponent( Graphics g){
  // The superclass clears the background first; draw then fills the panel itself.
  super.paintComponent( g);
  Dimension size= getSize();
  draw( new PGraphics( "", g, size));
}

}  /* TrackPanel */
