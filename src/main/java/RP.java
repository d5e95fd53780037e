/*
 * Builds the main Swing panel of an interactive tool that turns symbol or text sequences into
 * refinement hierarchies and generates new sequences from them. Input comes from the upper text
 * area, the built-in samples, the clipboard, files, URLs or attached interface panels (arranger,
 * imager, essenizer, book chatter), and goes to a Refiner whose hierarchy is drawn by a
 * RefinementDisplay. Buttons, popup items, key and mouse events and the command line all reach
 * applyCommand, which handles quick commands itself. For long commands it stores the command in
 * runCom and starts a thread whose run method absorbs, crosses or makes, then clears runCom.
 * Generated output goes to the lower text area and back to any attached interface.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.swing.BoxLayout;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.UIManager;

/**
 * The panel is its own listener for buttons, popup items, text areas and its frame, and also the
 * Runnable handed to each worker thread started by applyCommand.
 */
public class RP 
extends JPanel 
implements 
     WindowListener, 
     ActionListener, 
     MouseListener, 
     Runnable,
     KeyListener
{
  /**
   * Created in the constructor with a back-reference to this panel; every absorb, make, cross,
   * save and load goes through it, and the display reads its refinements.
   */
  Refiner refiner;
  /**
   * Parsed once from bracketed text into entries of the form [name [items...]]. Entry 0 is loaded
   * into the input area at start-up, and getNamedInput finds entries by name. Names beginning with
   * <CFG hold rewrite rules rather than a plain sequence, and the Set input command treats them as
   * a grammar.
   */
  static Vec 
      storedInputs = new Vec("[ [ eg1 [b c d b e d b f d b g d]] [ eg2 [ a b c d b c e b c f b c]]" +
                             " [ eg3 [ a b c d e f g h i j k l]]" +
                             " [<CFG1> [[$A $1 $1][$1 $0 $0][$0 b $B d][$B c | e | f | g]]]" +
                             " [ PD-walking [ .9 .6 .7 .7 .2 .6 .5 .4 .1 .7 .5 .9 .3 .2 .8 .2 .7 .1 .3 .2 .7 .6 .1 .4 ]]" +
                             " [ ladderMan [ h h 0 l h 0 l l h h 0 l 0 h 0 l h l h l h h l l l  l 0 h h l h l h 0 l h 0 l h h h l l ]]" +
                             " [queen1 [c c d b c d e e f e d c d c b c]]" +
                             " [frere-jacques [c d e c c d e c e f g e f g g a g f e c g a g f e c c g c]]" +
                             " [oh-susannah-note-values [1 1 2 2 3 1 2 2 3 1 2 2 2 2 6 1 1 2 2 3 1 2 2 3 1 2 2 2 2 8 4 4 2 2 4 2 2 2 2 6 1 1 2 2 3 1 2 2 3 1 2 2 2 2 8]]" +
                             " [moz-sym40-kern [ 8ee- 8dd == 4dd 8ee- 8dd 4dd 8ee- 8dd == 4dd 4bb- 4r 8bb- 8aa == 4gg 8gg 8ff 4ee- 8ee- 8dd == 4cc 4cc 4r ]]" +
                             " [ bach-chorale-o-haupt-early-pitches [A5 D5 F5 D5 C5 D6 Bb4 F5 D5 G5 E5 C6 A4 A5 F5 Bb5 D5 G4 G5 E5 A5 F4 F5 C5 G5 Bb3 F5 D5 C4 E5 C5 A5 F4 F5 C5]]" +
                             " [beethoven-son2-scherzo-early-pitches [A6 E6 C#7 A6 E7 A4 C#5 E5 C#6 A5 E6 C#6 A6 E4 C#4 A4 A3 C#5 A4 E5 C#5 A5 A4 A5 F#4 Eb5 B4 F#5 A5 B4 Eb4 B4 A5 E4 F#5 E5 G#5 E3 G#6 E6 B6 G#6 D7 B4 G#4 D5 E4 G#5 E5 B5 G#5 D6 G#3 E3 E4 B3 D5 B4 E5 D5 G#5 E4 B4 G#5 D5 D5 G#5 E4 B4 A3 G#4 B5 D5 A4 A5 C#5]]" +
                             " [ moz40 [ Eb D D Eb D D Eb D D Bb Bb A G G F Eb Eb D C C ]]" +
                             " [ bach-p1 [C5 E5 G5 C6 E6 G5 C6 E6 C5 E5 G5 C6 E6 G5 C6 E6 C5 D5 A5 D6 F6 A5 D6 F6 C5 D5 A5 D6 F6 A5 D6 F6 B4 D5 G5 D6 F6 G5 D6 F6]]" +
                             " [ brooks-hymn1 [4e == 4.A 8b 4d 8g 8B == 4B 4c 4G 4c == 8d 8d 8g 8d 4c 8e 8d == 2.B 4c == 4.e 8d 4d 8c 8e == 4e- 4a 4e 4e == 8d 8c 8B 8e 4G 8e 8a == 4.c]]" +
                             " [ brooks-hymn2 [4c == 4.e 8d 4e 4g == 4a 4a 4g 4a == 4c 8g 8f 4g 4g == 2.c 4f == 4.e 8f 4e 4a == 4g 4f 4e 4d == 4a 8g 8f 4g 4g == 2.c]]" +
                             " [ brooks-hymn3 [4g == 4g 4g 4a 8g 8f == 4e 4d 4c 4f == 4e 4g 4f 4d == 2.c 4g == 4cc 4b 4a 8g 8f == 4e 4d 4c 4B == 4A 4G 4A 4B == 2.c]]" +
                             " [ brooks-hymn4 [4c == 4g 4g 4a 4b == 4cc 4b 4a 4a == 4g 4g 4e 4a == 2.G 4g == 4g 4d 4a 4g == 4f 4e 4d 4c == 4A 4B 4c 4B == 2.c]]" +
                             " [ brooks-hymn5 [8g 8f == 4e 8e 8d 4e 8e 8d == 4.e 8d 4c 4g == 4.g 8d 4d 8a 8d == 2.e 4e == 4e 4a 4a 8d 8e == 4e 4A 4A 8c 8d == 4c 4B 4A 4B 4d == 2.c]]" +
                             " [ conklin-witten-chorale [ 4b 4b 4b 4dd == 4cc 4cc 2b == 4a 4a 4dd 4dd == 4b 4a 2g == 1a == 4a 4dd 4dd 4b == 4b 4ee 2dd == 4cc 4a 4g 4a == 4b 4a 2b]]" +
                             " [bach-p1-pitches [C5 E5 G5 C6 E6 G5 C6 E6 C5 E5 G5 C6 E6 G5 C6 E6 C5 D5 A5 D6 F6 A5 D6 F6 C5 D5 A5 D6 F6 A5 D6 F6 B4 D5 G5 D6 F6 G5 D6 F6 B4 D5 G5 D6 F6 G5 D6 F6 C5 E5 G5 C6 E6 G5 C6 E6 C5 E5 G5 C6 E6 G5 C6 E6 C5 E5 A5 E6 A6 A5 E6 A6 C5 E5 A5 E6 A6 A5 E6 A6 C5 D5 F#5 A5 D6 F#5 A5 D6 C5 D5 F#5 A5 D6 F#5 A5 D6 B4 D5 G5 D6 G6 G5 D6 G6 B4 D5 G5 D6 G6 G5 D6 G6 B4 C5 E5 G5 C6 E5 G5 C6 B4 C5 E5 G5 C6 E5 G5 C6 A4 C5 E5 G5 C6 E5 G5 C6 A4 C5 E5 G5 C6 E5 G5 C6 D4 A4 D5 F#5 C6 D5 F#5 C6 D4 A4 D5 F#5 C6 D5 F#5 C6 G4 B4 D5 G5 B5 D5 G5 B5 G4 B4 D5 G5 B5 D5 G5 B5 G4 Bb4 E5 G5 C#6 E5 G5 C#6 G4 Bb4 E5 G5 C#6 E5 G5 C#6 F4 A4 D5 A5 D6]]" +
                             " [weather1 [ cloudy with some outbreaks of mainly light rain and sleet, and risk of some snow over some of the hills. staying cold with light winds. maximum temperature 2 degrees. cloudy with sleet and snow at first gradually clearing from the north. a widespread frost developing with a risk of icy patches on any untreated surfaces. minimum temperature -3 degrees. perhaps still cloudy with sleet or snow in the far southeast. otherwise mostly dry with some sunshine. very cold with a hard and penetrating overnight frost. maximum temperature 2 degrees]]" +
                             " [weather2 [ wednesday will be sunny with some rain during the afternoon . thursday will be dull with some drizzle in the morning . friday will be overcast with some downpours in the evening . saturday will be thundery with some storms during the night.]]" +
                             " [ directions [carry on down to the end . you have tescos on the left . turn right at the lights . over the bridge . carry on down until the next roundabout . second exit . carry on across the park . make a left onto the small sliproad and you are there]]" +
                             " [commandments-6-10 [thou shalt not kill. thou shalt not commit adultery. thou shalt not steal. thou shalt not bear false witness against thy neighbour . thou shalt not covet thy neighbour's house, thou shalt not covet thy neighbour's wife, nor his manservant, nor his maidservant, nor his ox, nor his ass, nor anything that is thy neighbour's .]]" +
                             " [bush1 [As you can posibly see, I have an injury myself, not here at the hospital, but in combat with a cedar. I eventually won. the cedar gave me a little scratch. as a matter of fact, the colonel asked if i needed first aid when she first saw me. i was able to avoid any major surgical operations here, but thanks for your compasion, colonel]]" +
                             " [ nixon1 [When you get in these people when you . get these people in, say: Look, the problem is that this will open the whole, the whole Bay of Pigs thing, and the President just feels that ah, without going into the details . don't, don't lie to them to the extent to say there is no involvement, but just say this is sort of a comedy of errors, bizarre, without getting into it, the President believes that it is going to open the whole Bay of Pigs thing up again. And, ah because these people are plugging for, for keeps and that they should call the FBI in and say that we wish for the country, don't go any further into this case, period!]]" +
                             " [palinSeesRussia [We `Mr. have trade misions back and forth, we do. Its very important when you consider even national security isues with Russia. As Putin rears his head and comes into the air space of the United States of America, where do they go? Its Alaska. Its just right over the border. It is from Alaska that we send those out to make sure that an eye is being kept on this very powerful nation, Russia, because they are right there, they are right next to our state]]" +
                             " [ jabberwocky [ twas brillig, and the slithy toves did gyre and gimble in the wabe, all mimsy were the borogoves, and the mome raths outgrabe . beware the jabberwock, my son! the jaws that bite, the claws that catch! beware the jubjub bird, and shun the frumious bandersnatch! he took his vorpal sword in hand, long time the manxome foe he sought -- so rested he by the tumtum tree, and stood awhile in thought. and, as in uffish thought he stood, the jabberwock, with eyes of flame, came whiffling through the tulgey wood, and burbled as it came! one, two! one, two! and through and through the vorpal blade went snicker-snack! he left it dead, and with its head he went galumphing back. and, has thou slain the jabberwock? come to my arms, my beamish boy! o Frabjous day! callooh! callay!'  he chortled in his joy. twas brillig, and the slithy toves did gyre and gimble in the wabe; all mimsy were the borogoves, and the mome raths outgrabe.]]" +
                             " [forWantOfANail [ for want of a nail the shoe was lost . for want of a shoe the horse was lost . for want of a horse the rider was lost. for want of a rider the battle was lost. for want of a battle the kingdom was lost and all for want of a horseshoe nail ]]" +
                             " [toad [He was about half-way through his meal when an only too familiar sound, approaching down the street, made him start and fall a-trembling all over. the poop-poop! drew nearer and nearer, the car could be heard to turn into the inn-yard and come to a stop, and Toad had to hold on to the leg of the table to conceal his over-mastering emotion. Presently the party entered the coffee-room, hungry, talkative, and gay, voluble on their experiences of the morning and the merits of the chariot that had brought them along so well. Toad listened eagerly, all ears, for a time; at last he could stand it no longer. He slipped out of the room quietly, paid his bill at the bar, and as soon as he got outside sauntered round quietly to the inn-yard. 'There cannot be any harm,' he said to himself, 'in my only just looking at it!']]" +
                             " [forlornMaiden [ this is the maiden all forlorn, that milked the cow with the crumpled horn, that tossed the dog that worried the cat, that killed the rat that ate the malt, that lay in the house that jack built. this is the man all tattered and torn, that kissed the maiden all forlorn, that milked the cow with the crumpled horn, that tossed the dog that worried the cat, that killed the rat that ate the malt, that lay in the house that jack built.]]" +
                             " [queenOfHearts [ the Queen of Hearts she made some tarts all on a summers day. the Knave of Hearts he stole the tarts and took them clean away. the King of Hearts called for the tarts and beat the Knave full sore. the Knave of Hearts brought back the tarts and vowed to steal no more.]]" +
                             " [mondaysChild [Mondays child is fair of face, Tuesdays child is full of grace, Wednesdays child is full of woe, Thursdays child has far to go, Fridays child is loving and giving, Saturdays child works hard for his living, And the child that is born on the Sabbath day Is bonny and blithe, and good and gay ]]" +
                             " [ cat1 [ the cat lay on the mat which lay over the floor that lay inside the house]]" +
                             " [ simpsons1 [ lisa tells bart she plans to save the world . bart tells homer he plans to smash the tv . homer tells marge he wants to sell the house . marge tells lisa she wants to save the family . ] ]" +
                             " [simpsons2 [ marge tells lisa she wants to save the tv ]]" +
                             " [george1 [ on monday night george was found asleep at the wheel of his car . on tuesday night henry was found slumped over the bonnet of my car . on thursday night dora was discovered asleep near the entrance of my house . ]]" +
                             " [boden-creativity-definition [We can now distinguish first-time novelty from radical originality. a merely novel idea is one which can be described and/or produced by the same set of generative rules as are other, familiar ideas. A radically original, or creative, idea is one which cannot. To justify calling an idea creative (in the non-combinational sense), then, one must identify the generative principles with respect to which it is imposible. the more clearly this can be done, the better. p50 2nd ed]]" +
                             " [mcCormack-iteration-conf-notes [Generative systems may be coupled with ontological and semiotic refinementHierarchies for the expresion of what may be described as \u2018generative meaning systems\u2019. Can generative systems be used to evolve language via feedback that interprets the meaning of their output? In what ways have generative systems been applied to semiotic and cognitive spaces - such as in the world of digital games? How are generative systems being used to refiner the growth of language, social and cultural networks? What role does audience interaction and cognitive proces play in generating meaning? the output of generative systems is characterised by scale, complexity and behaviour that transcend the limits of human perception that can be described as the computational sublime. This idea suggests proceses that we cannot comprehend directly, yet can experience through computational machines. How is the theory of the computational sublime placed in relation to other theories of the sublime in nature and art? Although a fundamental understanding of emergence itself remains elusive, it is a defining characteristic of the nature of generative systems. What is the relationship of emergence to the computational sublime? ]]" +
                             " [club-cricket-2008 [ 20th April Stonor 2.00 Pellow Lost by 6 wkts 27th April Princes Risborough 2.00 Pellow Won by 5 wkts 4th May Chippenham 2.00 Quarrie Lost by 14 runs 11th May Hit or Mis 2.30 Tamsett Draw 18th May National Theatre 2.00 Quarrie Won by 7 wkts 29th May (Thursday) Camden CC 2.00 Brindle Draw - rain 1st June Heartaches (Turville Heath) 2.00 Pellow Won by 3 wkts 8th June Horton Kirby 2.00 Ockley Lost by 164 runs 15th June Roehampton 2.00 Fenwick Draw 22nd June Kensington (Dulwich) 2.00 Fenwick Lost by 206 runs 25th June (Wednesday) Clifford Chance 20a-20 (South Bank Uni) 6.00 Quarrie Lost 29th June Oxford Emeriti 2.00 Marlowe Won by 5 wkts 6th July Actors Anonymous 2.00 Holt Won by 12 runs 13th July Arkadin (Dulwich)    2.00 Marlowe Lost by 45 runs 20th July Sargent Men 2.00 Crane Lost by 4 wkts 22nd July (Tuesday) Hertford CC 11.30 Brindle/Ockley Lost by 57 Runs 10th August Sunday Times (South Bank Uni) 2.00 Pellow Draw 17th August Barnes CC 2.00 Marlowe Lost by 96 runs 1st September TBA 6th September (Saturday) Avebury 1.00 Yarrow Drawn - rain 7th September Ampney Crucis 1.00 Yarrow  Cancelled \u2013 waterlogged pitch]]" +
                             " ]"); 
  /**
   * Used as the list of names offered by the Set input menu; the constructor puts <clipboard> at
   * its front when a host is given.
   */
  Vec storedInputsMenuItems = storedInputs.apply("first");
  /**
   * Cleared at the start of every run and set to true by a Reset command branch.
   */
  boolean interrupted = false;
  JPanel leftPanel;
  JPanel displayPanel;
  JPanel arrangerPanel;
  JPanel buttonPanel;
  JTextArea inputTextArea;
  JTextArea outputTextArea;
  JTextArea patternsTextArea;
  JTextArea messageTextArea;
  JPopupMenu popupMenu;
  JButton menuButton;
  /**
   * The Maker window shown by Make ...; Set input and fullReset set it to null so the next Make
   * ... builds one for the current hierarchies.
   */
  Maker maker = null;
  JScrollPane outputScrollPane;
  JScrollPane inputScrollPane;
  /**
   * Holds the RefinementDisplay's scroll panel; setDisplay keeps reusing it as long as its first
   * child is a RefinementDisplay.
   */
  Container displayScrollPane;
  RefinementDisplay display;
  /**
   * Assigned only for a JApplet host or when a frame is built for standalone or frameFromApplet
   * mode; exit and setTitleFromInputSequence act on it.
   */
  Component displayFrame; // alternative to the JPanel this. 
  //    A JFrame if app is standalone. A JApplet if this is an applet.
  MidiArranger midiArranger = new MidiArranger();
  Arranger arranger;
  Imager imager;
  Essenizer essenizer;
  BookChatter bookChatter;
  /**
   * Reset to an empty Vec whenever the arranger is detached.
   */
  Vec arrangerTracks = new Vec();
  /**
   * Each entry is [name value] or [name value [choices]], edited in place by the Settings dialog.
   * The display value sets the RefinementDisplay mode, and useGnuplot chooses between an EPS file
   * and an on-screen graph in showGraphs.
   */
  Vec settings = new Vec("[ [ display tree " +
                         "[ tree and/or-tree n-grams grammar listing rules hierarchy]]" +
                         " [ showProbabilities no [no yes]]" +
                         " [showActivationLevels yes [no yes]]" +
                         " [useGnuplot no [yes no]]" +
                         " [ inputSymbolInformation -1.0]" +
                         " [maxConstructSize 4]" +
                         " [ oneRefinementAtATime no [yes no]]" +
                         " ]");
  /**
   * Replaced by an empty Vec on fullReset.
   */
  Vec mergeSettings = new Vec();
  /**
   * Edited by the Absorb ... dialog and read by run. inputName is rewritten whenever the input
   * changes, and addArranger adds durationCodeRange and intensityCodeRange for
   * getDataFromArranger. In run, a groupEndSymbol value longer than six characters is taken as a
   * file mask rather than a symbol.
   */
  Vec absorptionSettings = new Vec("[ [ groupEndSymbol <none> [. <none> ## Wtci1?.mid]] [allowAcommodation yes [yes no]] ]");
  /**
   * Each entry becomes a popup item whose text is sent as a command to applyCommand. Add interface
   * and Remove interface swap places as interfaces come and go, and addArranger appends Download
   * soundbank.
   */
  Vec popupMenuItems = new Vec("~Set~input~ Reset Save Load Display Settings ~Absorb~...~ ~Make~...~ Cross " +
                               "~Add~interface~");
  /**
   * Label of the button that opens the popup menu; applyCommand compares the interned command with
   * this literal.
   */
  String menuChoice = "Menu";
  Vec buttons = new Vec("Help Absorb "+menuChoice+" Make");
  JMenuItem arrangerMenuItem = null;
  /**
   * Compared by identity throughout, so only the literal values set in this class (applet,
   * standalone, frameFromApplet) match; isApplet, exit, getNamedInput and addArranger all depend
   * on it.
   */
  String mode = "applet"; // or standalone etc.
  /**
   * Last name picked from the Set input menu, or null when that menu was dismissed.
   */
  String inputName = null;
  String replexerTitle = "Replexer";
  /**
   * Screen position for dialogs and menus, recomputed at the start of each applyCommand.
   */
  Point menuPoint;
  /**
   * Shown in a text window by the Help command.
   */
  String helpText = 
      "The applet turns texts into refinement hierarchies, which can then be used to generate " +
      "`replexes'. Type or paste (using CTRL-V) your text into the input (top, left) window "+
      "and pres the Absorb button. Once analysis is complete, the derived refinement hierarchy " +
      "will be displayed in the main window, along with relevant information values. " +
      "Presing the Make button will then cause an instantiation of the structure " +
      "(i.e., a replex) to be generated and displayed in the output window (bottom, left).\n\n " +
      "Where the Arranger is used as an input source (talk to me to find how this is done), " +
      "presing Absorb pulls in data from the Arranger. Presing Make generates output " +
      "and sends it back to the Arranger. It can then be played in the usual way.\n\n" +
      "Midi sequences are encoded using an o:p:e:i format, where o is the offset of the event, " +
      "p is the pitch, e is the extent and i is the intensity. The pitch is either an absolute " +
      "value (e.g., E#3) or an offset where a=1, b=2 etc., and Z=-1, Y=-2, X=-3 etc. Offset and " +
      "extent values are encoded as (base 2) logarithmic values where posible, and as absolute " +
      "millisecond (tick) values otherwise. In the latter case they are preceded by a `-'. " +
      "Intensity values are represented as small integers (1-5) where 1 refiner the lowest " +
      "intensity and 5 the highest. \n";

  /**
   * The host decides how the panel is embedded. With null only the refiner and the two text areas
   * are made, with no layout or menu. A JApplet gets the panel added to it. A String is taken as
   * the mode, a .mid file name under data, or the name of a stored input.
   */
  public RP(Object host) {
    try {
      // A failure to set the cross-platform look and feel is only printed; construction goes on
      // with the default.
      UIManager.setLookAndFeel(
         UIManager.getCrossPlatformLookAndFeelClassName() 
      );
    }
    catch (Exception e) {
      e.printStackTrace(); 
    }
    // Must exist before setDisplay, which builds the RefinementDisplay from it.
    refiner = new Refiner(this); // create the stateful component of the applet.
    // Both text areas are created even without a host so setTextArea and getInputData always have
    // targets.
    inputTextArea = new JTextArea("",70,30);
    outputTextArea = new JTextArea("",70,30);
    if (host != null) {
      // <clipboard> heads the Set input menu; in standalone mode getNamedInput reads the system
      // clipboard for that name.
      storedInputsMenuItems.insertAt("<clipboard>",0);
      setLayout(new BoxLayout(this,BoxLayout.X_AXIS));
      leftPanel = new JPanel();
      leftPanel.setLayout(new BoxLayout(leftPanel, BoxLayout.Y_AXIS));
      // Fixes the left column at 290 pixels wide while letting it grow up to 3000 pixels tall; the
      // right display panel takes the rest.
      int width = 290;
      leftPanel.setMaximumSize(new Dimension(width, 3000));
      leftPanel.setPreferredSize(new Dimension(width, 600));
      /* fill the left panel - the I/O zone */
      // (0.) Input text area + scrollpane
      inputTextArea.addKeyListener(this);
      inputTextArea.addMouseListener(this);
      inputTextArea.setLineWrap(true);
      inputTextArea.setWrapStyleWord(true);
      inputTextArea.setBackground(new Color(220,210,255));
      // The first stored entry supplies both name (index 0) and data (index 1), so the panel
      // starts with a sample loaded and named.
      Vec storedInput = storedInputs.vecAt(0); 
      absorptionSettings.add("inputName", storedInput.at(0));
      setInput(storedInput.vecAt(1)); 
      inputScrollPane = new JScrollPane(inputTextArea, 
          ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, 
          ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
      leftPanel.add(inputScrollPane);
      // (1.) Add the button panel
      buttonPanel = new JPanel();
      buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
      for (int i = 0; i < buttons.length(); i++) {
        JButton button = new JButton(buttons.stringAt(i));
        button.addActionListener(this);
        if (buttons.stringAt(i) == menuChoice) menuButton = button;
        buttonPanel.add(button);            
      }
      leftPanel.add(buttonPanel);
      // Message row
      messageTextArea = new JTextArea("Press Menu for help", 2, 22);
      Font font = messageTextArea.getFont();
      messageTextArea.setFont(new Font(font.getName(), Font.BOLD, font.getSize()));
      messageTextArea.setForeground((new Color(180,0,0))); // somewhat orange red
      JPanel panel = new JPanel();
      // Given the panel's background so the status line reads as a label rather than an editable
      // box.
      messageTextArea.setBackground(panel.getBackground());
      panel.add(messageTextArea);
      leftPanel.add(panel);
      // (2.) Output text area + scrollpane
      outputTextArea.addKeyListener(this);
      outputTextArea.addMouseListener(this);
      outputTextArea.setLineWrap(true);
      outputTextArea.setWrapStyleWord(true);
      outputTextArea.setBackground(new Color(223,233,190));
      outputScrollPane = new JScrollPane(outputTextArea, 
          ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, 
          ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
      leftPanel.add(outputScrollPane);
      add(leftPanel);
      /* fill the display panel - at right, of course */
      displayPanel = new JPanel();
      displayPanel.setLayout(new BoxLayout(displayPanel, BoxLayout.Y_AXIS));
      patternsTextArea = new JTextArea("This panel displays rewrite rules . . . ");
      patternsTextArea.addKeyListener(this);
      patternsTextArea.setMinimumSize(new Dimension(200,100));
      patternsTextArea.setLineWrap(false);
      patternsTextArea.setBackground(new Color(255,255,240)); // light, faint yellow
      // Must come after displayPanel is created, since setDisplay empties and refills it.
      setDisplay(); // adds the arranger and/or essenizer if present
      add(displayPanel);
      if (host instanceof JApplet) {
        displayFrame = (JApplet)host; mode = "applet";
        ((JApplet)displayFrame).add(this);
      }
      else if (host instanceof String) {
        // The host string is kept as the mode until one of the branches below replaces it.
        mode = (String)host;
        // Mode becomes standalone before addArranger, so the Arranger is built with its applet
        // flag false; the named file is then read from the data directory.
        if (mode.endsWith(".mid")) {// if an arg file was specified
          File file = new File("data", mode);
          mode = "standalone"; 
          addArranger(); 
          arranger.loadSequence(file);
        }
        else if (storedInputs.on(mode) != null) {
          applyCommand(mode);
          setInputName(mode);
          mode = "standalone";
        }
        // Any other host string leaves the panel without a frame of its own.
        if (mode == "standalone" || mode == "frameFromApplet") {
          displayFrame = new JFrame(replexerTitle);
          ((JFrame)displayFrame).addWindowListener(this);
          ((JFrame)displayFrame).setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
          ((JFrame)displayFrame).getContentPane().add(this); // this goes directly in
          RefinementDisplay.setCentral((JFrame)displayFrame, 0.8);
        }
      }
      // The popup menu is built last, from popupMenuItems as they stand after any arranger was
      // added.
      resetPopupMenu();
    }
  }

  /** Matches string from stringPos against pattern from patternPos.
    * * matches any run of characters
    * ? matches any single character
    * other characters match themselves
    */
  boolean stringMatches(String string, int stringPos, String pattern, int patternPos) {
    boolean success = false;
    int stringLength = string.length();
    int patternLength = pattern.length();
    // stringPos may equal the length so that a trailing * can still match an empty rest, as in
    // "ab" against "ab*".
    while (stringPos <= stringLength && patternPos < patternLength) {
      char patternSymbol = pattern.charAt(patternPos);
      if (patternSymbol == '*') {
        for (int i = stringPos; i <= stringLength; i++) {
          if (stringMatches(string, i, pattern, patternPos + 1)) {
            success = true;
            break;
          }
        }
        if (success) {
          stringPos = stringLength;
          patternPos = patternLength;
        }
        else return false;
      }
      else if (stringPos >= stringLength) {
        break;
      }
      else if (! (patternSymbol == string.charAt(stringPos) || 
              patternSymbol == '?')) {
        break;
      }
      else {
        stringPos += 1;
        patternPos += 1;
      }
    }
    // Success needs both inputs fully consumed; a mismatch breaks out with at least one position
    // short of its end.
    if (stringPos == stringLength && patternPos == patternLength) success = true;
    return success; 
  }

  /**
   * Whole-string match from the start of both, e.g. "x1.txt" matches "x?.txt" and "*.txt" but not
   * "x?.mid".
   */
  boolean stringMatches(String string, String pattern) {
    return stringMatches(string, 0, pattern, 0);
  }

  /** returns all files in /data that match with pattern */ 
  Vec getFilesMatching(String pattern) {
    String[] files = new File("data").list();
    Vec vec = new Vec();
    for (int i = 0; i < files.length; i++) {
      if (stringMatches(files[i], pattern)) vec.add(files[i]);
    }
    vec.sort();
    return vec;
  }


  //---- populate the popup menu
  void resetPopupMenu()
  {
    popupMenu = new JPopupMenu();
    JMenuItem item;
    for (int i = 0; i < popupMenuItems.length(); i++) {
      item = new JMenuItem(popupMenuItems.at(i).toString());
      item.addActionListener(this);
      popupMenu.add(item);
    }
  }

  /**
   * True for an applet and for a frame opened from an applet; setSystemClipboardContents does
   * nothing in either case.
   */
  boolean isApplet() {
    return mode == "applet" || mode == "frameFromApplet";
  }
  
  /** rebuilds the display panel from the refinement display and any attached interface panels */
  void setDisplay() {
    displayPanel.removeAll();
    String displayType = settings.stringOn("display");
    // The first call finds no scroll pane and creates the RefinementDisplay; later calls reuse it,
    // so the drawn hierarchy survives interface changes.
    if  (displayScrollPane == null || ! (displayScrollPane.getComponent(0) instanceof RefinementDisplay)) {
      display = new RefinementDisplay(refiner);
      displayScrollPane = display.scrollPanel;
    }
    // The display mode is set on every call, so a new display value from Settings takes effect
    // without rebuilding the display.
    display.mode = displayType;
    displayPanel.add(displayScrollPane);
    if (arranger != null) displayPanel.add(arrangerPanel);
    if (imager != null) {
      System.out.println("Adding imager panel");
      displayPanel.add(imager);
    }
    if (essenizer != null) {
      System.out.println("Adding essenizer panel");
      displayPanel.add(essenizer);
    }
    if (bookChatter != null) {
      System.out.println("Adding bookChatter panel");
      displayPanel.add(bookChatter);
    }
    displayPanel.validate();
    updateDisplays();
  }

  /**
   * Each attached interface replaces the input text and name in turn, so when several are attached
   * the last one wins: essenizer over book chatter over imager over arranger. inputData is kept
   * only for the closing trace and stays null for the imager branch.
   */
  void checkForInputOverride() {
    Vec.trace(">checkForInputOverride");
    Vec inputData = null;
    if (arranger != null) {
      setInput(inputData = getDataFromArranger());
      // The name joins the sequence name with the indicated bars, separated by dashes.
      setInputName(arranger.sequenceName + "_" + arranger.getIndicatedBars().toString("-"));
    }
    if (imager != null) {
      setInput(((Grid)getDataFromImager().at(0)).getSymbolSequence());
      setInputName(imager.imageFile.getName());
    }
    if (bookChatter != null) {
      setInput(inputData = bookChatter.getBookText());
      setInputName(bookChatter.bookName);
    }
    if (essenizer != null) {
      setInput(inputData = essenizer.getKernCodes(false));
      setInputName(essenizer.getSongName());
    }
    Vec.trace("<checkForInputOverride " + (inputData == null ? "" : "(" + inputData.length() + ")"));
  }

  /**
   * Toggles the arranger. Attaching creates its panel, clears the input area, adds Download
   * soundbank to the menu, rebuilds the display and sets the code ranges 10 and 3 that
   * getDataFromArranger reads. Detaching removes the panel and forgets the arranger and its
   * tracks.
   */
  void addArranger() {
    if (arranger == null) {
      arrangerPanel = new JPanel();
      Dimension size = getSize();
      if (size.height == 0) {
        size.height = 400;
        size.width = 800;
      }
      // The applet flag comes from the current mode, so callers must set the mode before
      // attaching.
      arranger = new Arranger(arrangerPanel, mode == "applet" || mode == "frameFromApplet");
      setTextArea(new Vec(), inputTextArea, true, false);
      popupMenuItems.addIfNew("Download soundbank");
      resetPopupMenu();
      setDisplay();
      resetPopupMenu();
      absorptionSettings.add("durationCodeRange",new Integer(10));
      absorptionSettings.add("intensityCodeRange",new Integer(3));
      showMessage("Attached arranger");
    }
    else {
      displayPanel.remove(arrangerPanel);
      arranger = null; // indicates if the arranger exists
      arrangerTracks = new Vec();
      showMessage("Detached arranger");
    }
  }

  /** Applies a command received from the menu, a button or the command line.
    */
  public Object applyCommand(String cmd) {
    Vec.trace(">applyCommand " + cmd);
    Object result = null;
    // getLocationOnScreen needs a showing component, so the point falls back to (0,0) when the
    // status line is absent or not yet shown, as during construction from a host string.
    menuPoint = 
        messageTextArea != null && messageTextArea.isShowing() ? 
            messageTextArea.getLocationOnScreen() : new Point(0, 0);
    cmd = cmd.intern();
    runCom = cmd;
    // Shifts dialogs right of the status line by 10 for Absorb, 60 for Make and 40 otherwise; a
    // status line at x=100 puts a Make dialog at 160.
    menuPoint.x += (runCom == "Absorb") ? 10 : (runCom == "Make") ? 60 : 40;
    result = "ok";
    if (cmd == "run") {
      applyCommand("Absorb");
      // The absorb thread reads runCom and clears it when it ends, so Make waits for that rather
      // than overwrite the command before the thread has read it.
      while (runCom == "Absorb") try { Thread.sleep(50); } catch (InterruptedException e) { break; }
      // Make then runs in its own worker thread, started only after absorption has finished.
      applyCommand("Make");
    }
    else if (cmd == "Cross") {
      new Thread(this).start();
    }
    else if (cmd == "Absorb") {
      // Interface data replaces the typed text before the empty check, so an attached arranger or
      // imager can supply input even when the text area is blank.
      checkForInputOverride();
      if (getInputData().length() == 0) {
        new Vec("No input data").showAsInfo("", menuPoint.x, menuPoint.y);
        // Clearing runCom here also ends the wait loop of a run command, which would otherwise
        // poll forever for an absorption that never started.
        runCom = null; // no thread runs it
      }
      else new Thread(this).start();
    }
    else if (cmd == "Absorb ...") {
      if (arranger != null) setInputName(arranger.sequenceName + "_" + arranger.getIndicatedBars().toString("-"));
      // Only a confirmed dialog (Boolean.TRUE) pulls interface data and starts absorption with the
      // edited settings.
      Object dialogResult = absorptionSettings.showAsSettingsDialog("Custom absorb",menuPoint.x, menuPoint.y); 
      if (dialogResult == Boolean.TRUE) {
        checkForInputOverride();
        new Thread(this).start();
      }
    }
    else if (cmd == menuChoice) { // code: String "Menu"
      // The popup opens 100 pixels right of the status line's top-left corner.
      popupMenu.show(messageTextArea, 100, 0);
    }
    else if (cmd == "Make ..." || cmd == "Make") {
      // Both Make variants run in the worker thread, where run tells them apart.
      new Thread(this).start();
    }
    else if (cmd == "Help") {
      new Vec((Object)helpText).showAsText("Replexer Help", menuPoint.x, menuPoint.y, true);
    }
    else if (cmd == "Reset") {
      fullReset();
    }
    else if (cmd == "Save" || cmd == "Load") {
      // The refiner's chooser starts in data with temp-rstate.txt; a cancelled chooser gives null
      // and nothing is read or written.
      File file = refiner.chooseFile(cmd, "data", "temp-rstate.txt", this);
      if (file != null) {
        if (cmd == "Save") refiner.toVec().write(file, true); // save the current refiner state data
        if (cmd == "Load") {
          // Loading replaces the refiner state, so the display and title are refreshed afterwards.
          refiner.fromVec(new Vec(file, true), true); // do the reverse
          updateDisplays();
        }
      }
    }
    else if (cmd == "Graphs") {
      // showGraphs reads refinement 0 as the baseline, so it needs at least one refinement.
      if (refiner.refinements.length() < 1) new Vec("No data").showAsInfo("", menuPoint.x, menuPoint.y);
      else showGraphs();
    }
    else if (cmd == "Display") {
      // The third element of the display setting is its list of choices; it is copied so inserting
      // Graphs does not change the settings themselves.
      Vec menu = settings.vecWithHead("display").vecAt(2).copy();
      menu.insertAt("Graphs", 0);
      String item = menu.showAsMenu("Display menu", menuPoint.x, menuPoint.y);
      if (item == "Graphs") {
        showGraphs();
      }
      else if (item != null) { // then deal with the refinement display
        // Uses the most recent input name, taken with index -1.
        refiner.showDisplay(item, refiner.inputNames.stringAt(-1));
      }
    }
    else if (cmd == "Settings") {
      String oldDisplay = settings.stringOn("display");
      settings.showAsSettingsDialog("",menuPoint.x, menuPoint.y);
      // The display is rebuilt only when the dialog changed the display value.
      if (oldDisplay != settings.on("display")) setDisplay();
    }
    else if (cmd == "Set input") {
      // The name is null when the menu is dismissed, and is then not stored.
      inputName = storedInputsMenuItems.showAsMenu("Inputs", menuPoint.x + 100, menuPoint.y);
      if (inputName != null) {
        absorptionSettings.add("inputName", inputName);
        // A grammar entry is listed in its own window, and the input area is filled with one
        // instance generated from the start symbol $A rather than the rules themselves.
        if (inputName.startsWith("<CFG")) {
          maker = null;
          Vec cfGrammar = getNamedInput(inputName);
          refiner.getGrammarListing(cfGrammar).showAsText("Context-free Grammar");
          setTextArea(refiner.generateInstance("$A", cfGrammar),
                       inputTextArea, true, false);
        }
        else {
          maker = null;
          // Any other name is fetched by getNamedInput and converted by the refiner's toInputData
          // before it reaches the input area.
          setSanitizedInput(getNamedInput(inputName));
        }
      }
    }
    else if (cmd == "Quit") {
      // Ends the process with status 1.
      System.exit(1);
    }
    else if (cmd == "Download soundbank") {
      // The JRE folder from java.home goes into the instructions; a placeholder stands in when the
      // property is absent.
      String javaHome = System.getProperty("java.home");
      if (javaHome == null) javaHome = "<java home>";
      Vec vec = new Vec();
      vec.add("Download the deluxe soundbank to the JRE folder.             ");
      vec.add("First, copy the URL from below by selecting and presing OK");
      vec.add("Paste the URL into the address field of Internet Explorer and hit <return>");
      vec.add("Download the deluxe soundbank and extract to "+javaHome+File.separator+"lib"+
                                                               File.separator+"audio");
      vec.add("");
      vec.add("http://java.sun.com/products/java-media/sound/soundbanks.html");
      vec.add("");
      vec = vec.showAsCheckList();
      // The lines ticked in the checklist are joined by spaces and copied to the clipboard, except
      // in applet modes.
      if (vec != null && vec.length() > 0) setSystemClipboardContents(vec.toString(" "));
    }
    else if (cmd == "Reset") { // indicates that the user wants to halt operation
      interrupted = true;
    }
    else if (cmd == "Add interface") {
      Vec menu = new Vec("Arranger Imager Essenizer ChattyBooks");
      String item = menu.showAsMenu("Interfaces", menuPoint.x, menuPoint.y);
      // A dismissed menu gives null and attaches nothing.
      if (item != null) {
        popupMenuItems.delete("Add interface");
        popupMenuItems.addIfNew("Remove interface");
        resetPopupMenu();
        // setDisplay below adds the new interface's panel; Arranger goes through addArranger,
        // which builds its own panel.
        if (item == "Essenizer") essenizer = new Essenizer(refiner);
        else if (item == "ChattyBooks") bookChatter = new BookChatter(refiner);
        else if (item == "Imager") imager = new Imager();
        else if (item == "Arranger") addArranger();
        setDisplay();
        showMessage("Attached "+item);
      }
    }
    else if (cmd == "Remove interface") {
      // All attached interfaces are dropped in one step, since the menu offers only one Remove
      // interface item.
      if (imager != null) {
        displayPanel.remove(imager);
        imager = null;
      }
      if (arranger != null) {
        displayPanel.remove(arrangerPanel);
        arranger = null;
      }
      bookChatter = null; // setDisplay below lays the display out without the removed panels
      if (essenizer != null) {
        displayPanel.remove(essenizer);
        essenizer = null;
      }
      popupMenuItems.delete("Remove interface");
      popupMenuItems.addIfNew("Add interface");
      resetPopupMenu();
      setDisplay();
    }
    else if (cmd != "dummyCommand"){ // treat any other command as the name of an input
      Vec namedInput = null;
      if ((namedInput = getNamedInput(cmd)) != null) setTextArea(namedInput, inputTextArea, true, false);
    }
    repaint();
    Vec.trace("<applyCommand " + result);
    return result;
  }

  /** builds a menu string holding one [item -] entry for each distinct item of vec
    */
  String getStringMenu(Vec vec) {
    Vec sub = new Vec();
    for (int i = 0; i < vec.length(); i++) {
      if (sub.vecWithHead(vec.at(i)) == null) sub.add(new Vec(vec.at(i), "-"));
    }
    return sub.toString(); 
  }

  /** getStringMenuSelections("[one [two three] four five[six seven] eight]") returns [two six] */
  Vec getStringMenuSelections(String menuString) {
    Vec.trace(">getStringMenuSelections " + menuString);
    Vec vec = new Vec(menuString);
    Vec result = new Vec();
    for (int i = 0; i < vec.length(); i++) {
      // Plain items are skipped; only the head of each nested vector is kept.
      if (vec.hasVecAt(i)) result.add(vec.vecAt(i).at(0));
    }
    Vec.trace("<getStringMenuSelections " + result);
    return result; 
  }

  public void actionPerformed(ActionEvent ev) {
    // Buttons and popup items send their label text, which is used as the command.
    applyCommand(ev.getActionCommand());
  }

  public void keyTyped(KeyEvent ev) {
  }
  public void keyPressed(KeyEvent ev) {
  }
  /**
   * Any key release in the input area renames the input to unnamed, since the text no longer
   * matches a stored or loaded source. Ctrl with plus, = or - changes the font of the area by one
   * point: at size 12, Ctrl and - gives 11, and Ctrl and = gives 13.
   */
  public void keyReleased(KeyEvent ev) {
    int keyCode = ev.getKeyCode();
    // The key listener is added only to text areas, so the source can be cast to Container.
    Container target = (Container)ev.getSource();
    Font font = target.getFont();
    int fsz = font.getSize();
    if (target == inputTextArea) absorptionSettings.add("inputName","unnamed"); //if typed in, it goes unnamed
    if (ev.isControlDown() && (keyCode == KeyEvent.VK_PLUS || keyCode == '-' || keyCode == '=')) {
      int newSize = fsz + (keyCode == '-' ? -1 : +1);
      System.out.print("Changing font size to " + newSize + "\n");
      target.setFont(new Font(font.getName(),font.getStyle(),newSize));
    }
  }

  /** returns the text data stored in path, at a URL, in the clipboard or in the stored inputs, else null */
  Vec getNamedInput(String path) {
    Vec result = null;
    if (storedInputs.on(path) != null) {
      result = storedInputs.vecOn(path);
      showMessage("Accessed stored data");
    }
    else if (mode == "standalone") {
      if (path.equals("") || path.equals("<clipboard>")) {
        result = getSystemClipboardContents();
        showMessage("Obtained data from clipboard");
      }
      else {
        File file;
        if ((file = new File(path)).exists() || (file = new File("data", path)).exists()) {
          result = new Vec(file, false);
          showMessage("Obtained data from "+file);
        }
        else try {
          URL url = new URL(path);
          result = new Vec((InputStream)url.getContent(), false); // dont split
          showMessage("Obtained data from web page");
        } catch (Exception ex) { }
      }
    }
    return result;
  }

  /**
   * Needs an attached arranger and the code ranges that addArranger puts into absorptionSettings.
   */
  Vec getDataFromArranger() {
    showMessage("Getting data from arranger");
    Vec result = arranger.getCodesFromEvents(absorptionSettings.intOn("durationCodeRange"), absorptionSettings.intOn("intensityCodeRange"));
    showMessage("Got " + result.length() + " data from arranger");
    return result;
  }

  /**
   * The grid built from the image's pixels is wrapped with the Grid at index 0, where
   * checkForInputOverride and exportData look for it; the grid's map is also written back to the
   * imager under pane name none.
   */
  Vec getDataFromImager() {
    showMessage("Getting data from arranger");
    Grid grid = new Grid(imager.getImageMapFromPixels());
    Vec vec = new Vec(grid);
    imager.setPixelsFromImageMap(grid.map, "none");
    showMessage("Got data from imager");
    return vec;
  }

  /**
   * The refiner's input names are copied and reversed so the newest comes first without changing
   * the refiner's list; only a JFrame gets the title.
   */
  void setTitleFromInputSequence() {
    Vec vec = refiner.inputNames.copy();
    vec.reverse();
    String title = replexerTitle + " - " + vec;
    if (displayFrame instanceof JFrame) ((JFrame)displayFrame).setTitle(title);
  }

  /** getTrackChoice() asks to the user to select one of the current tracks (of the arranger)
    */
  int getTrackChoice() {
    int firstUnusedTrackIndex = arranger.trackPanels.length();
    int result = -1;
    Vec menu = new Vec();
    for (int i = 0; i < firstUnusedTrackIndex; i++) menu.add("Track "+i);
    Point location = messageTextArea.getLocationOnScreen();
    String trackChoice = menu.showAsMenu("Select a target", location.x + 100, location.y);
    if (trackChoice != null) {
      result = new Vec(trackChoice.substring(5, trackChoice.length())).intAt(0);
    }
    return result;
  }

  /** exports the data specified by inputVec into the pane whose name is paneName. 
    */
  void exportData(Vec inputVec, String paneName) {
    if (arranger != null) arranger.getEventsFromCodes(inputVec, paneName);
    else if (imager != null && inputVec.at(0) instanceof Grid) imager.setPixelsFromImageMap(((Grid)inputVec.at(0)).map, paneName);
    else if (essenizer != null) essenizer.setInstance(inputVec, paneName);
  }

  /**
   * An attached imager takes priority over the text area. Otherwise the text is parsed into a Vec,
   * and text that parses to exactly a p attaches the arranger, reloads the first stored sample
   * into the input area and returns that sample instead.
   */
  Vec getInputData() {
    Vec result = null;
    if (imager != null) {
      result = getDataFromImager();
    }
    else {
      result = new Vec(inputTextArea.getText()); 
      if (arrangerMenuItem == null) {
        if (result != null && result.equals(new Vec("a p"))) {
          addArranger(); // a kludging hack
          result = storedInputs.vecAt(0).vecAt(1);
          inputTextArea.setText(result.toString(" "));
        }
      }
    }
    return result;
  }

  /** writes the items of inputData into textArea, space separated or one per line */
  void setTextArea(Vec inputData, JTextArea textArea, boolean reset, boolean lineByLine) {
    if (textArea != null) {
      if (reset) textArea.setText("");
      if (inputData != null) {
        for (int i = 0; i < inputData.length(); i++) textArea.append(inputData.at(i).toString() + (lineByLine ? "\n" : " "));
        if (lineByLine) {
          textArea.setRows(inputData.length());
          textArea.setCaretPosition(textArea.getText().length());
        }
      }
    }
  }

  void setInputName(String val) {
    absorptionSettings.add("inputName", val);
  }

  void setInput(Vec inputData) {
    setTextArea(inputData, inputTextArea, true, false);
  }

  void setSanitizedInput(Vec vec) {
    // The refiner converts the raw stored or loaded data into the form it absorbs before it is
    // shown.
    setInput(refiner.toInputData(vec));
  }

  /**
   * The display may be null when the panel was built without a host, so only the title is then
   * updated.
   */
  void updateDisplays() {
    setTitleFromInputSequence();
    if (refiner != null && display != null) display.setHierarchy(refiner.refinements);
    repaint();
  }

  /**
   * Plots the refiner's mean-information curve. The y scale runs from the rounded minimum up in
   * steps of 1, and each x label gives a refinement's size as a percentage of refinement 0. The
   * graph goes to pics/temp.eps through gnuplot when useGnuplot is yes and an executable is found,
   * and otherwise to a window.
   */
  void showGraphs() {
    Vec curveNames = new Vec("Mean-information");
    // minTick starts at 0.8, so the lower bound is never above 0.8 even when every curve value is
    // higher.
    double maxTick = 0.0, minTick = 0.8;
    Vec graphParms = new Vec();
    Vec baseRefinement = refiner.refinements.vecAt(0);
    Vec scaleY = new Vec();
    Vec scaleXVals = new Vec();
    double informationRise = refiner.getInformationRise();
    Vec curves = new Vec(refiner.meanInformationCurve);
    for (int j = 0; j < curveNames.length(); j++) {
      Vec curve = curves.vecAt(j);
      for (int k = 0; k < curve.length(); k++) {
        double y = curve.vecAt(k).numAt(1);
        if (y > maxTick) maxTick = y;
        if (y < minTick) minTick = y;
      }
      graphParms.add(new Vec("name" + j, curveNames.at(j)));
    }
    // Rounds the maximum up to a tenth and the minimum down: 3.27 gives 3.3 and 0.46 gives 0.4, so
    // the scale becomes 0.4, 1.4, 2.4, 3.4.
    maxTick = (int)((maxTick + .1) * 10.) / 10.;
    minTick = (int)(minTick * 10.) / 10.;
    for (double i = minTick; i < maxTick + 1.; i++) scaleY.add(i);
    for (int i = 0; i < refiner.refinements.length(); i++) {
      int refinementLength = refiner.refinements.vecAt(i).length();
      // A level of 40 symbols over a base of 100 gives the label R2-(40%) at index 2.
      double symbolReduction = refinementLength /
            ((double)baseRefinement.length());
      int percentageOfOriginal = (int)(symbolReduction * 100.);
      scaleXVals.add("R" + i + "-(" + percentageOfOriginal + "%)");
    }
    graphParms.addAll(new Vec("[[scaleX " + 
         scaleXVals + "][scaleY " + 
         scaleY + "][title ~Information~rise~(" + 
         Refiner.trunc(informationRise) + "~bits)~][gnuplotPersists yes]]"));
    if (true) {
      Vec vec = curves.vecAt(0).copy(); // firstgraph, copied so the refiner's curve is left as it is
      curves.setAt(vec, 0);
      // Two points with a false visibility flag at the last x with maxTick and at x 0 with minTick
      // stretch the axes to the rounded range.
      vec.add(new Vec(new Integer(vec.length() - 1), new Double(maxTick), new Boolean(false))); //Invisible point
      vec.add(new Vec(new Integer(0), new Double(minTick), new Boolean(false))); //Invisible point
    }
    if (settings.on("useGnuplot") == "yes" && (Vec.getGnuplotExeFile() != null)) 
        curves.writeAsGraph(new File("pics","temp.eps"), graphParms);
    else curves.showAsGraph(graphParms);
  }

  /**
   * Written by applyCommand on the event thread and read by worker threads and by the wait loop of
   * the run command; volatile makes the worker's clearing visible to that loop.
   */
  volatile Object runCom = null;
  /**
   * When it is a ReplexerPanel, it is told at the end of every run that new output exists.
   */
  Object runEndOutputObj = null;
  /**
   * Runs on a worker thread and acts on runCom. interrupted is reset first, and runCom is cleared
   * at the end whichever branch ran, which releases anyone waiting for the command.
   */
  public void run(){ // the command to be run comes from runCom
    Vec.trace(">run " + runCom);
    interrupted = false;
    Vec inputVec = null;
    // When the refiner already has a level index of 0 or more, Absorb calls the one-argument
    // absorb with only the accommodation flag and passes no new input; otherwise it absorbs the
    // current input under the current name with no group end symbol.
    if (runCom == "Absorb" && refiner.levelIndex >= 0) refiner.absorb(absorptionSettings.on("allowAcommodation") == "yes");
    else if (runCom == "Absorb") {
      refiner.absorb(getInputData(), 
                absorptionSettings.stringOn("inputName"), absorptionSettings.on("allowAcommodation") == "yes", null);
    }
    else if (runCom == "Absorb ...") {
      if (absorptionSettings.stringOn("groupEndSymbol").length() > 6) {
        String fileMasks = absorptionSettings.stringOn("groupEndSymbol");
        showMessage("Analysis all files matching " + fileMasks);
        Vec fileNames = getFilesMatching(fileMasks);
        for (int i = 0; i < fileNames.length(); i++) {
          File inFile = new File("data", fileNames.stringAt(i));
          showMessage("Analysis input file " + inFile);
          if (arranger != null) {
            arranger.settings.add("interactiveSequenceNameReset","no");
            arranger.loadSequence(inFile);
            setInput(getDataFromArranger());
          }
          else setInput(new Vec(inFile, false));
          refiner.absorb(getInputData(), 
                fileNames.stringAt(i), true, null);
        }
        showMessage("Finished analysing " + fileMasks);
      }
      else {
        refiner.absorb(getInputData(), 
                absorptionSettings.stringOn("inputName"), 
                absorptionSettings.on("allowAcommodation") == "yes",
                absorptionSettings.stringOn("groupEndSymbol"));
      }
    }
    else if (runCom == "Cross") {
      // One dialog entry per hierarchy: its name, the default OMIT, and choices listing levels
      // from top to bottom. A hierarchy with three refinements offers Level 3, Level 2 and Level
      // 1, each with its symbol count.
      Vec crossSettings = new Vec();
      for (int i = 0; i < refiner.refinementHierarchies.length(); i++) {
        String hierarchyName = refiner.refinementHierarchies.vecAt(i).stringAt(0);
        Vec refinements = refiner.getRefinementHierarchy(hierarchyName);
        Vec patterns = new Vec("OMIT");
        for (int k = refinements.length()-1; k >= 0; k--) {
          patterns.add("Level "+(k+1)+" refinement ("+refinements.vecAt(k).length()+" symbols)");
        }
        crossSettings.setAt(new Vec(hierarchyName, "OMIT", patterns), i);
      }
      Object dialogResult = crossSettings.showAsSettingsDialog("Crossing dialog",menuPoint.x, menuPoint.y); 
      if (dialogResult == Boolean.TRUE) {
        Vec patternNames = new Vec();
        Vec levelIndices = new Vec();
        Vec inputNames =  new Vec();
        for (int i = 0; i < crossSettings.length(); i++) {
          Vec cross = crossSettings.vecAt(i);
          // Hierarchies left at OMIT take no part in the cross.
          if (cross.stringAt(1) != "OMIT") { // otherwise no cross specified at this input index
            String hierarchyName = cross.stringAt(0);
            Vec refinements = refiner.getRefinementHierarchy(hierarchyName);
            String patternName = refinements.vecAt(-1).stringAt(0); // the top level
            // A choice such as Level 2 refinement (12 symbols) parses to the word list whose item
            // 1 is 2.
            int levelIndex = (new Vec(cross.stringAt(1))).intAt(1);
            Pattern pattern = refiner.getPatternNamed(patternName);
            if (pattern != null) {
              // Level indices are stored at the position given by the top pattern's creation
              // index; hierarchies whose top pattern cannot be found are left out.
              levelIndices.setAt(levelIndex, pattern.creationIndex);
              patternNames.add(patternName);
              inputNames.add(hierarchyName);
            }
          }
        }
        refiner.makeCross(patternNames, inputNames, levelIndices);
      }
    }
    else if (runCom == "Make ...") {
      if (maker == null) { // need to invoke maker if not done already for a grammaticalising refiner
        Vec grammars = refiner.refinementHierarchies.apply("first");
        /* instantiate a grammaticalising maker */
        Object grammarName = grammars.length() == 1 ? grammars.stringAt(0) :
           grammars.showAsMenu(null, menuPoint.x, menuPoint.y);
        if (grammarName != null) {
          maker = new Maker((String)grammarName, refiner);
        } 
      }
      if (maker != null) {
        maker.frame.setVisible(true);
        maker.frame.toFront();
      }
    }
    else if (runCom == "Make" && refiner.refinementHierarchies.length() > 0) {
      // The top refinement of the most recent hierarchy is the starting point for generation.
      inputVec = refiner.refinementHierarchies.vecAt(-1).vecAt(1).vecAt(-1); // last of current hierarchy
      // Grid data is expanded recursively by the refiner instead of going through a Maker; the
      // result is stored under the refinement's text plus -replex.
      Maker maker = inputVec.at(0) instanceof Grid ? null : new Maker(inputVec, 0.3, 0.0, null, refiner);
      putRefinementHierarchy(inputVec + "-replex", maker == null ? refiner.recursivelyExpand((Grid)inputVec.at(0)) : maker.getHierarchy());
    }
    if (runEndOutputObj instanceof ReplexerPanel) ((ReplexerPanel)runEndOutputObj).setNewOutput();
    runCom = null;
    Vec.trace("<run");
  }

  /**
   * Clears the refiner state, the Maker, merge settings and the output text, then refreshes title
   * and display; the input text is kept.
   */
  void fullReset() {
    refiner.fullReset();
    maker = null;
    mergeSettings = new Vec();
    setTextArea(null, outputTextArea, true, false);
    updateDisplays();
  }

  /**
   * Element 0 of the generated data is the instance, stored as the refiner's replex data even when
   * null. It is exported to an attached interface under the hierarchy name, and a Grid is turned
   * into its symbol sequence before being written to the output area.
   */
  void putRefinementHierarchy(String hierarchyName, Vec instanceVec) {
    Vec.trace(">putRefinementHierarchy " + hierarchyName + " (" + instanceVec.length() + ")");
    Vec instance = instanceVec.vecAt(0);
    refiner.replexData = instance; 
    if (instance != null) {
      exportData(instance, hierarchyName);
      if (instance.at(0) instanceof Grid) {
        Grid grid = (Grid)instance.at(0);
        instance = grid.getSymbolSequence(); 
      }
      setTextArea(instance, outputTextArea, true, false);
      showMessage("Generated " + instance.length() + " data");
    }
    Vec.trace("<putRefinementHierarchy");
  }

  Vec getRefinementAt(int i) {
    return refiner.refinements.vecAt(i);
  }

  /**
   * Both windowClosing and windowClosed call this. Standalone ends the process, a frame opened
   * from an applet is hidden, and an embedded applet does nothing.
   */
  void exit() {
    if (mode == "standalone") System.exit(0);
    else if (mode == "frameFromApplet") {
      displayFrame.setVisible(false); // since it has been created by an applet
    }
  }

  /**
   * Returns a one-element Vec holding the whole clipboard text, or null when the clipboard is
   * empty or has no text; flavor and I/O errors are printed and also give null.
   */
  Vec getSystemClipboardContents() {
    Vec result = null;
    String string = null;
    try {
      Transferable transferable = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null);
      if (transferable != null) string = (String)transferable.getTransferData(DataFlavor.stringFlavor);
    }
    catch (UnsupportedFlavorException e) { e.printStackTrace(); }
    catch (IOException e) { e.printStackTrace(); }
    if (string != null) {
      result = new Vec();
      result.add(string);
    }
    return result;
  }

  public void setSystemClipboardContents(String string) {
    // Skipped in applet modes; if the clipboard is unavailable, the IllegalStateException message
    // is shown in an info box.
    if (!isApplet()) try {
      Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
      StringSelection selection = new StringSelection(string);
      clipboard.setContents(selection, selection);
    } catch (java.lang.IllegalStateException e) { 
      new Vec(e.getMessage()).showAsInfo(); 
      e.printStackTrace(); 
    }
  }

  public void showMessage(String message, boolean printToStdOut) {
    if (printToStdOut) System.out.println("___" + message);
    // The two leading spaces indent the message in the status line.
    if (messageTextArea != null) messageTextArea.setText("  " + message);
  }
  public void showMessage(String message) {
    showMessage(message, true); // prints to console by default
  }
  public void showLevelMessage(String message) {
    // Prefixes the refiner's current level, e.g. Level 2: followed by the message, and writes only
    // to the status line.
    showMessage("Level " + refiner.levelIndex + ": " + message, false); // doesnt print to console by default
  }
  //--- window listener methods
  public void windowActivated(WindowEvent we) { }
  public void windowDeactivated(WindowEvent we) { }
  public void windowDeiconified(WindowEvent we) { }
  public void windowIconified(WindowEvent we) { }
  public void windowOpened(WindowEvent we) { }
  public void windowClosed(WindowEvent we) { exit(); }
  public void windowClosing(WindowEvent we) { System.out.println("Exiting");exit(); }
  //---

  Vec getOutputPane(JTextArea sourcePane) {
    // Copies the source text into a new 15-row area with its own key listener, so the font
    // shortcuts work in the copy; returns the pair of text area and scroll pane.
    JTextArea textPane = new JTextArea("",15,30);
    textPane.addKeyListener(this);
    textPane.setText(sourcePane.getText());
    textPane.setLineWrap(true);
    textPane.setWrapStyleWord(true);
    JScrollPane scrollPane = 
    new JScrollPane(textPane, 
        ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, 
        ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
    return new Vec(textPane, scrollPane);
  }


  // mouse listener methods ---
  public void mouseReleased(MouseEvent ev) {
      JFrame frame = new JFrame();
      frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
      Object target = ev.getSource();
      // A right-button release on a text area opens a copy of its text in a new frame. Closing that
      // frame closes only the copy.
      if (target instanceof JTextArea && ev.getButton() == MouseEvent.BUTTON3) {
        JScrollPane scrollPane = (JScrollPane)getOutputPane((JTextArea)target).at(1);
        frame.getContentPane().add(scrollPane);
        frame.pack();
        // The copy opens at the output area's screen location whichever text area was clicked.
        frame.setLocation(outputTextArea.getLocationOnScreen());
        frame.setVisible(true);
      }
  }
  public void mousePressed(MouseEvent ev) {}
  public void mouseClicked(MouseEvent ev) {}
  public void mouseExited(MouseEvent ev) {}
  public void mouseEntered(MouseEvent ev) {}
  //--- 
    
}
