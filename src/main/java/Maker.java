/*
 * Shows a generated tree of MakeNodes in a Swing window, together with the active node's spec and
 * the flat instance read off the tree, and offers commands to regrow, play, store, enumerate and
 * adjust it. The constructors fill rootSymbols, and init builds the frame, buttons and listeners
 * before grow asks a MakeFinder for a tree rooted at the active node. activeNodePath is a list of
 * expansion indices from masterNode, and getActiveNode resolves it to the node that most edits act
 * on. paintComponent rebuilds the three region shapes and their hot-spot lists, and the mouse
 * handlers then test clicks against whatever the last paint produced. A cycle thread steps through
 * alternative constitutions by posting tree changes to the event thread, while MIDI meta events
 * move the playback highlight.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.RoundRectangle2D;

import javax.sound.midi.MetaEventListener;
import javax.sound.midi.MetaMessage;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;

/**
 * The panel is its own listener for keys, mouse, wheel, buttons, sliders and MIDI meta events, and
 * its own Runnable for cycleThread.
 */
public class Maker extends JPanel
implements MouseWheelListener,
           KeyListener,
           ActionListener,
           MouseListener,
           Runnable,
           MouseMotionListener,
           MetaEventListener,
           AdjustmentListener
           {
// displays a generated hierarchy and the instance derived from it, with
// commands to regenerate, play, store and enumerate instances; sliders
// set filtering and ordering.
  JFrame               frame = null;
  /**
   * Set only when the base data is an Essenizer. Its presence enables the Play button and all
   * playback, and it is handed this panel through setSequencer.
   */
  Essenizer            essenizer;
  Refiner              refiner;
  Thread               makeThread = null;
  Thread               cycleThread = null;
  JPanel               buttonPanel = new JPanel();
  /**
   * Each entry holds a name, a current value and its choices. run reads cycleInterval from here,
   * and init appends a copy of the refiner's display settings.
   */
  Vec                  settings = new Vec("[ [considerContinuity yes [yes no]] [considerActivation yes [yes no]] [cycleInterval 1 [1 50 100 250 500 1000 10000]] ]");
  /**
   * init replaces each entry that gets a button with a pair of name and button, so setPlayButton
   * can look the button up by name.
   */
  Vec                  commands = new Vec("Play Make Reset All Show Put Settings"); // maps names as strings to buttons
  Vec                  rootSymbols = new Vec();
  MakeNode             masterNode = null;
  /**
   * Expansion indices leading down from masterNode. getActiveNode follows them only while each
   * step reaches a MakeNode, so trailing steps that lead nowhere are ignored.
   */
  Vec                  activeNodePath = new Vec();
  /**
   * Rebuilt on every paint with one rectangle per drawn instance symbol, so a hot-spot index
   * equals an instance position.
   */
  Vec                  lowerRectHotSpots = new Vec();
  /**
   * One rectangle per drawn root-symbol label, in root order.
   */
  Vec                  upperRectHotSpots = new Vec();
  /**
   * One rectangle per spec slot of the active node, in spec order.
   */
  Vec                  midRectHotSpots = new Vec();
  /**
   * Instance position chosen by clicking a symbol in the lower region; -1 means none. Play and the
   * cue marker use it only when it is above 0.
   */
  int                  cuePoint = -1;
  int                  mouseX = -1;
  int                  mouseY = -1;
  /**
   * Instance position currently sounding, or -1 when idle. It is set from meta events with
   * sequencerOffset added.
   */
  int                  sequencerIndex = -1;
  int                  sequencerOffset = -1;
  int                  editDistance = 0;
  /**
   * The value runs from 0 to 100, because the maximum is 110 and the extent is 10.
   * adjustmentValueChanged divides it by 100.
   */
  JScrollBar           filteringScrollBar = new JScrollBar(JScrollBar.HORIZONTAL,0,10,0,110);
  JScrollBar           orderingScrollBar = new JScrollBar(JScrollBar.HORIZONTAL,0,10,0,110);
  double               filtering = 0.0;
  double               ordering = 0.0;
  /**
   * Set true when advanceActiveNode finds no further constitution.
   */
  boolean              cycleComplete = true;
  RoundRectangle2D     upperRect;
  RoundRectangle2D     midRect;
  RoundRectangle2D     lowerRect;
  /**
   * Bounds of the red dot drawn on the active node by drawNode.
   */
  Rectangle            activeNodeHotSpot = null;
  Point                screenCoords = null; // screen coords for dialogs and menus
  int                  nColorTypes = 2; // number of colors per region (upper, mid, lower)
  /**
   * Start and end leaf indices of the active node, refreshed by setActiveNodePath from
   * getDataRange.
   */
  Vec                  activeNodeRange = new Vec("-1 -1");
  Vec                  unacceptableInstances = null;
  /**
   * Static, so every Maker shares these six colors, and modifyColor rewrites them. Entries 0, 2
   * and 4 fill the upper, mid and lower regions, and entry 1 draws the active symbol name.
   */
  static Color[]       colors = {new Color(124,151,207), // upper
				 new Color(0,0,128), // upper
				 new Color(125,176,246), // mid
				 new Color(240,40,10), // mid
				 new Color(122,196,165), // lower
				 new Color(0,0,0) // lower
                                                    };

  /**
   * Single-root form; init then derives the refiner from baseData and opens the window.
   */
  public Maker(String symbol,Object baseData) {
    Vec.trace(">Maker " + symbol);
    rootSymbols.add(symbol);
    init(baseData);
    Vec.trace("<Maker");
  }

  /**
   * Copies each symbol as a string into rootSymbols before init runs.
   */
  public Maker(Vec symbols,Object baseData) {
    int i = 0;
    for (i = 0; i < symbols.length(); i++) {
      rootSymbols.add(symbols.stringAt(i));
    }
    init(baseData);
  }

  /**
   * Builds no frame, buttons or listeners; it only builds masterNode and grows a tree at once.
   * rootSymbols refers to the caller's Vec rather than a copy, so later root edits change both.
   */
  public Maker(Vec symbols,double filtering,double ordering,Vec unacceptableInstances,Refiner refiner) {
    Vec.trace(">Maker " + symbols + " " + ordering + " " + refiner);
    this.refiner = refiner;
    rootSymbols = symbols;
    this.ordering = ordering;
    this.filtering = filtering;
    this.unacceptableInstances = unacceptableInstances;
    setMasterNode();
    grow();
    Vec.trace("<Maker");
  }


  /**
   * Opens the window and sets the refiner from baseData. The panel must be made focusable and
   * given the key listener before the final grabFocus can deliver arrow keys.
   */
  void init(Object baseData) {

  // copy settings from refiner so they can be changed in dialog
  // without affecting refiner settings:

    if (baseData instanceof Essenizer) { 
      essenizer = (Essenizer)baseData;
      essenizer.setSequencer(this);
      refiner = essenizer.refiner;
    } else if (baseData instanceof Refiner) {
      refiner = (Refiner)baseData;
    }

    settings.add(refiner.rp.settings.vecWithHead("display").copy());
    // Sets element 1 of the copied display entry, so Show always opens the tree form without
    // touching the refiner's own settings.
    settings.vecWithHead("display").setAt("tree",1);
    frame = new JFrame();
    // Closing only hides the window, so the panel, its sequencer link and any cycle thread stay
    // alive.
    frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
    addKeyListener(this);
    setFocusable(true);
    addMouseWheelListener(this);
    addMouseListener(this);
    addMouseMotionListener(this);

    Container c = frame.getContentPane();
    c.setFocusable(true);
    c.add(this,BorderLayout.CENTER);
    setTitle();
    int i = 0;
    JPanel scrollPanel = new JPanel();
    scrollPanel.setLayout(new GridLayout(0,1));

    filteringScrollBar.addAdjustmentListener(this);
    scrollPanel.add(filteringScrollBar);
    orderingScrollBar.addAdjustmentListener(this);
    scrollPanel.add(orderingScrollBar);
    buttonPanel.add(scrollPanel);
    
    for (i = 0; i < commands.length(); i++) {
      // Play gets a button only when an essenizer exists; every other command always gets one.
      if (commands.at(i) != "Play" || essenizer != null) {
	JButton b = new JButton(commands.stringAt(i));
	b.addActionListener(this);
	buttonPanel.add(b);
	// Stores the name and button pair in place of the plain name.
	commands.setAt(new Vec(commands.stringAt(i),b),i);
      }
    }
    buttonPanel.setLayout(new GridLayout(1,0));
    c.add(buttonPanel,BorderLayout.SOUTH);
    // grow runs while the path is still empty, so it grows from masterNode; resetActiveNodePath
    // then points at the first root subtree.
    grow();
    resetActiveNodePath();
    frame.setSize(600,300);
    frame.setLocation(100,100);
    frame.setVisible(true);
    grabFocus();
  }

  public void actionPerformed(ActionEvent e) {
    MakeNode n = null;
    String s = e.getActionCommand();
    MakeFinder f = null;
    Vec instance = null;
    n = getActiveNode();
    // Dialogs opened by the commands below appear at the pressed button's screen position.
    screenCoords = ((Component) e.getSource()).getLocationOnScreen();
    // Play and Stop share one handler. stopSequencer returns true only when it actually stopped
    // running playback, so a press during playback just stops, and a press when idle starts
    // playing.
    if ((s == "Play" || s == "Stop") && essenizer != null) {
      stopThread();
      if (!stopSequencer()) {
	instance = getInstance();
	sequencerOffset = 0;
	if (activeNodeRange != null) {
	  // A cue point counts only when it is above 0 and below the active range's upper bound.
	  // Playback then starts there, and sequencerOffset shifts the played indices back to instance
	  // positions; without one it stays 0.
	  if (cuePoint > 0 && cuePoint < activeNodeRange.intAt(1)) {
	    sequencerOffset = cuePoint;
	    instance = instance.subvec(cuePoint,activeNodeRange.intAt(1)+1);
	  }
	}
	// Playback reports its progress back through meta, which moves sequencerIndex.
	essenizer.playSong(essenizer.translateToMidi(instance));
	setPlayButton("Stop");
      }
    } else if (s == "Show") {
      // Returns early, so Show skips the repaint at the end.
      RefinementDisplay.setCentral(new RefinementDisplay(refiner,settings.stringOn("display"),getHierarchy()).frame,0.5);
      return;
    } else if (s == "Put") {
      // With refiner.rp the instance tree is stored under the derivation name in both places;
      // otherwise only the essenizer receives the flat instance.
      if (refiner.rp != null) {
	s = getDerivationName();
	refiner.storeRefinementHierarchy(s,getHierarchy());
	refiner.rp.putRefinementHierarchy(s,getHierarchy());
      } else if (essenizer != null) {
	essenizer.setInstance(getInstance(),getDerivationName());
      }
    } else if (s.equals("Make")) {
      grow();
    } else if (s == "Reset") { // regrow using base data
      String rootSymbol = getActiveNode().symbol;
      if (getBaseData(rootSymbol) == null) {
	new Vec("No base data for " + rootSymbol).showAsInfo("",
							     screenCoords.x,
							     screenCoords.y);
      } else {
	grow(true,false);
      }
    } else if (s == "All" && n != null) { // all legal instances, display result
      f = new MakeFinder(n.symbol,this);
      f.makeMax = 100;
      f.instances = new Vec();
      f.run(); // try fast limited find
      if (f.maxExceeded) {
	if (new Vec("More than " + f.nSolutions + " instances - construct them all?").showAsConfirmationCheck("",
													     screenCoords.x,
													     screenCoords.y
													     )) {
	  f = new MakeFinder(n.symbol,this);
	  f.instances = new Vec();
	  f.makeMax = -1;
	  f.run();
	}
      }
      if (f.instances != null && f.instances.length() > 0) {
	f.instances.showAsText(f.instances.length() + " instances", screenCoords.x,screenCoords.y);
	if (refiner != null && refiner.rp != null) {
	  refiner.rp.setSystemClipboardContents(f.instances.toString("\n"));
	}
      }
    } else if (s == "Settings") {
      settings.showAsSettingsDialog("Make Settings", screenCoords.x, screenCoords.y);
    }
    repaint();
  }

  public void adjustmentValueChanged(AdjustmentEvent e) {
// scroll bars to control degree of filtering/ordering
    double sliderValue = e.getValue()/100.0;
    if (e.getSource() == filteringScrollBar) {
      filtering = sliderValue;
    } else {
      ordering = sliderValue;
    }
    repaint();
  }

  /**
   * For a null symbol the result is one above the first root symbol's level, so a root at level 2
   * gives 3. An unknown pattern counts as level 0.
   */
  int getLevelOf(String symbol) {
    int r = 0;
    Pattern p = null;
    if (symbol == null) {
      if (rootSymbols.at(0) != null) {
	r = getLevelOf(rootSymbols.stringAt(0)) + 1;
      }
    } else {
      p = refiner.getPatternNamed(symbol);
      r = (p == null ? 0 : p.level);
    }
    return r;
  }

  void setMasterNode() {
    // Every root symbol becomes a child of one master node, and the state counts are set only once
    // the node is fully built.
    masterNode = new MakeNode(rootSymbols,this);
    masterNode.setStateCounts();
  }

    MakeNode getMasterNode() {
    if (masterNode == null) {
      setMasterNode();
    }
    return masterNode;
  }

  Vec getHierarchy() {
// returns current structure of hierarchy
    return getMasterNode().getHierarchy();
  }

  /**
   * Regrows the active node's subtree. With useBaseData, the finder is seeded with base data
   * for that symbol. For a non-root node, the rest of the hierarchy is passed so the new subtree
   * fits its context. The new node replaces the old one at the same index in the parent's
   * expansion, or replaces masterNode when the active node is the root.
   */
  void grow(boolean useBaseData,boolean retry) { 
    Vec.trace(">grow");
    MakeNode n = getActiveNode();
    // The index in the parent is taken before the search, so the new node can go into the same
    // slot later.
    int ei = n.getIndex();
    MakeFinder f = new MakeFinder(n.symbol,this);
    MakeNode newNode = null;
    if (useBaseData) {
      f.baseData = getBaseData(n.symbol);
    }
    if (n != masterNode) {
      f.existingHierarchy = masterNode.getHierarchy(n);
    }
    if (f.find(retry)) {
      // The node is built without a parent, which is assigned just below when a parent exists.
      newNode = new MakeNode(f.makePath,null,this);
      if (n.parent != null) {
	newNode.parent = n.parent;
	n.parent.expansion.setAt(newNode,ei);
      } else {
	masterNode = newNode;
      }
      // The new subtree may cover a different number of leaves, so the highlighted range is
      // recomputed.
      setActiveNodeRange();
    } else {
      // When nothing is found the old tree stays unchanged.
      new Vec("Cannot find structure").showAsInfo();
    }
    Vec.trace("<grow " + getHierarchy());
  }

  void grow() {
    grow(false,false);
  }

  Vec getInstance() {
    getMasterNode();
    // The first element of the hierarchy is the flat instance.
    return getHierarchy().vecAt(0);
  }

  Vec getBaseData(String symbol) {
    Vec.trace(">getBaseData " + symbol);
    Vec symbolBaseData;

    // A null symbol gathers the data of every root symbol, appended in root order.
    Vec symbols = (symbol == null ? rootSymbols : new Vec(symbol));
    Vec baseData = new Vec();
    for (int h = 0; h < symbols.length(); h++) {
      symbolBaseData = refiner.getBaseData(symbols.stringAt(h));
      if (symbolBaseData != null) {
	baseData.addAll(symbolBaseData);
      }
    }
    // An empty result becomes null, which is what Reset tests for.
    if (baseData.length() == 0) {
      baseData = null;
    }
    Vec.trace("<getBaseData " + baseData);
    return baseData;
  }

  /**
   * Adds one symbol per call and recurses with extension reduced by one, so extension e can add up
   * to e+1 symbols. Example: 30 adds at most 31. It stops early when there is no distribution or
   * no choice.
   */
  void extendMarkovSequence(Vec seq,int order,int extension) {
    Vec vTransitionProbabilities = null;
    Vec.trace(">extendMarkovSequence " + seq + " " + order + " " + extension);
    vTransitionProbabilities = getContinuationDistribution(seq,order);
    if (vTransitionProbabilities != null) {
      String nextSymbol = getRouletteWheelChoice(vTransitionProbabilities);
      if (nextSymbol != null) {
	seq.add(nextSymbol);
	if (extension > 0) {
	  extendMarkovSequence(seq,order,--extension);
	}
      }
    }
    Vec.trace("<extendMarkovSequence");
  }

  void generateMarkovSequence() {
    Vec.trace(">generateMarkovSequence");
    Vec seq = refiner.getInputData();
    getNGramTreeFor(seq.stringAt(0)).showAsData("and/or-tree");
    // The first three input symbols serve as the seed for extension; npr then outputs the result.
    seq.setLength(3);
    extendMarkovSequence(seq,4,30);
    seq.npr();
    Vec.trace("<generateMarkovSequence");
  }

  void cycle() {
    Vec.trace(">cycle");
    // A second call while the thread is alive acts as a stop toggle.
    if (cycleThread != null && cycleThread.isAlive()) { // stop on command
      stopThread();
    } else {
      stopSequencer();
      if (cycleComplete) {
	cycleComplete = false;
      }
      cycleThread = new Thread(this);
      cycleThread.start();
    }
    Vec.trace("<cycle");
  }

  Vec getFlatDistribution(Vec symbols) {
    Vec r = new Vec();
    // Example: four symbols each get 0.25. For an empty list the loop adds nothing.
    Double p = new Double(1.0/symbols.length());
    for (int i = 0; i < symbols.length(); i++) {
      r.add(symbols.stringAt(i),p);
    }
    return r;
  }

  Vec getCombinedDistribution(Vec vvSymbolDistributions) {
// combines distributions, keeping the highest probability found
// for each symbol
    Vec vSymbolDistribution;
    Vec vBestCombination = new Vec();
    for (int i = 0; i < vvSymbolDistributions.length(); i++) {
      vSymbolDistribution = vvSymbolDistributions.vecAt(i);
      for (int j = 0; j < vSymbolDistribution.length(); j++) {
	Vec entry = vSymbolDistribution.vecAt(j);
	if (entry.at(0) instanceof String) {
	  String symbol = entry.stringAt(0);
	  // A symbol is added only when its probability is above its best value so far, which starts
	  // at 0.0, so entries with probability zero or below are never added. Entries whose first
	  // element is not a string are skipped.
	  double currentProb = vBestCombination.getNumOn(symbol,0.0);
	  if (entry.numAt(1) > currentProb) {
	    vBestCombination.add(symbol,entry.numAt(1));
	  }
	}
      }
    }
    return vBestCombination;
  }

  Vec getSpecFor(String symbol) {
    Vec vSpec = null;
    if (symbol == null) {
      if (masterNode == null) {
	throw new Error("masterNode is null"); 
      } else {
	// With no symbol, each current root symbol is wrapped as a one-choice slot. Unknown pattern
	// names give null.
	vSpec = masterNode.getCurrentSymbols();
	for (int i = 0; i < vSpec.length(); i++) { // wrap each symbol in its own Vec
	  vSpec.setAt(new Vec(vSpec.at(i)),i);
	}
      }
    } else if (symbol != null) {
      Pattern p = refiner.getPatternNamed(symbol);
      if (p != null) {
	vSpec = p.spec;
      }
    }
    return vSpec;
  }

  Vec getActivationDistribution(Vec vPatName_l) {
// returns the normalized activation distribution over the patterns
// named in vPatName_l
    Vec vPatNameDist = new Vec();
    double sumActivations = 0.0;
    for (int i = 0; i < vPatName_l.length(); i++) {
      Vec vPatName_n = vPatName_l.vecAt(i);
      if (vPatName_n.at(0) instanceof String) {
	String patName = vPatName_n.stringAt(0);
	Pattern p = refiner.getPatternNamed(patName);
	if (p != null) {
	  double currentActivation = p.getCurrentActivation();
	  sumActivations += currentActivation;
	  vPatNameDist.add(patName,currentActivation);
	}
      }
    }
    // Divides each activation by the sum. Example: activations 1 and 3 become 0.25 and 0.75.
    for (int i = 0; i < vPatNameDist.length(); i++) {
      vPatNameDist.vecAt(i).setAt(vPatNameDist.vecAt(i).numAt(1)/sumActivations,1);
    }
    return vPatNameDist;
  }

  /**
   * Example: entries [a x 3] and [b x] give a total of 4, so a gets 0.75 and b gets 0.25, the
   * count of b defaulting to 1.
   */
  Vec getDistribution (Vec vspl) {
// returns relative frequencies of the first elements of vspl, using
// the count at position 2 where present, otherwise 1
    Vec dist = new Vec();
    double total = 0.0;
    for (int i = 0; i < vspl.length(); i++) {
      total += (vspl.vecAt(i).hasNumAt(2) ? vspl.vecAt(i).numAt(2) : 1.0);
    }
    for (int i = 0; i < vspl.length(); i++) {
      Vec symn = vspl.vecAt(i);
      int count = (symn.length() == 3 ? symn.intAt(2) : 1);
      // total is a double, so the integer count is divided in floating point.
      dist.add(symn.at(0),new Double(count/total));
    }
    return dist;
  }

   Vec getNGramTreeFor(String startElt) {
    Vec t = null;
    for (int i = 0; i < refiner.nGramTrees.length(); i++) {
      t = refiner.nGramTrees.vecAt(i);
      // Returns the first tree containing startElt. If none does, t is left as the last tree
      // checked, or null when there are no trees.
      if (t.on(startElt) != null) {
	break;
      } 
    }
    return t;
  }

 Vec getContinuationDistribution (Vec seq,int order) {
// returns the distribution of continuations of seq found in the n-gram
// tree for seq's first element; null if seq is shorter than order or
// no continuations are found
    int s = seq.length();
    Vec dist = null;
    if (s >= order) {
      Vec tree = getNGramTreeFor(seq.stringAt(0));
      // The offset s-order is passed on; example: a sequence of 5 with order 2 gives offset 3.
      Vec matchingFreqs = refiner.getNGramNodeFor(seq,s-order,
						 tree);
      if (matchingFreqs != null && matchingFreqs.length() > 0) {
	dist = getDistribution(matchingFreqs);
      }
    }
    return dist;
  }

  double getProbabilityOfContinuation(Vec dist,String symbol) {
// returns probability of symbol in dist, or 0 if it is absent
    double p = 0.0;
    if (dist.hasNumOn(symbol)) {
      p = dist.numOn(symbol);
    }
    return p;
  }

 String getRouletteWheelChoice(Vec wdist,double total) {
// returns constituting element of an (element weight) Vec
// consistent with roulette wheel interpretation of weights.
   String elt = null;
   int i = 0;
   int max = wdist.length();
   double total_p = 0.0;    
   // Example: weights a 0.2, b 0.5, c 0.3 and a hit of 0.6; the running sum reaches 0.7 at b, so b
   // is chosen. An empty list returns null.
   double hit = total * Math.random();
   for (i = 0; i < max; i++) {
     total_p += wdist.vecAt(i).numAt(1);
     if  (total_p > hit || i == max - 1) { // falls back to the last element
       elt = wdist.vecAt(i).stringAt(0);
       break;
     }
   }
    return elt;
  }

 String getRouletteWheelChoice(Vec wdist) {
    int i = 0;
    double sum_p = 0.0;
    int max = wdist.length();
    // Weights need not sum to 1, because the hit is scaled by their sum.
    for (i = 0; i < max; i++) {
      sum_p += wdist.vecAt(i).numAt(1);
    }
    return getRouletteWheelChoice(wdist,sum_p);
 }


 String getMostProbableChoice(Vec dist) {
// returns the symbol in a vector containing symbol weights having the highest
// weight.
   String mostProbable = null;
   double maxWeight = 0.0;
   for (int i = 0; i < dist.length(); i++) {
     Vec symWeight = dist.vecAt(i);
     // The comparison is strict, so on a tie the earlier symbol wins; if every weight is 0 or less
     // the result is null.
     if (symWeight.numAt(1) > maxWeight) {
       mostProbable = symWeight.stringAt(0);
       maxWeight = symWeight.numAt(1);
     }
   }
   return mostProbable;
 }

 Vec getFirstOrderMarkovModel (int level) {
// returns strings of form P(b|a)=p giving the first order transition
// probabilities from each symbol shown at level
   Vec model = new Vec();
   Vec elt0;
   Vec dist;
  Vec.trace(">getFirstOrderMarkovModel");
  Vec startElts = refiner.getLevelProps(level).getVecOn("symbolShows").apply("first");
  // With a unified n-gram tree, every level reads tree 0; otherwise the tree at index level is
  // used.
  Vec tree = refiner.nGramTrees.vecAt(refiner.unifiedNGramTree? 0: level);
  for (int i = 0; i < startElts.length(); i++) {
    String elt = startElts.stringAt(i);
    dist  = refiner.getNGramNodeFor(new Vec(elt),0,tree);
    dist = getDistribution(dist);
    for (int j = 0; j < dist.length(); j++) {
      elt0 = dist.vecAt(j);
      // tail drops the symbol, leaving the probability, which is written without separators.
      model.add("P(" + elt0.stringAt(0) + "|" + elt + ")=" +
		       elt0.tail().toString(""));
    }
  }
  Vec.trace("<getFirstOrderMarkovModel " + model);
  return model;
 }

  Vec getDataRange(MakeNode node) {
// returns the range of leaf indices covered by node under masterNode
    Vec range = new Vec(new Integer(0));
    masterNode.getDataRange(range,node);
    return range;
  }

  int getDataIndex(MakeNode n) {
// returns index of the first leaf of n
    return getDataRange(n).intAt(0);
  }

  public void meta(MetaMessage msg) {
// type 0 meta events carry the index of the symbol being played, used to
// highlight it; any other meta event ends playback
    if (msg.getType() == 0) {
      // The meta data bytes are read as decimal text. The offset realigns positions after playing
      // from a cue point: example, cue 5 and meta index 2 highlight position 7.
      sequencerIndex = Integer.parseInt(new String(msg.getData())) + sequencerOffset;
    } else {
      sequencerOffset = 0;
      sequencerIndex = -1;
      setPlayButton("Play");
    }
    repaint();
  }

  void stopThread() {
    if (cycleThread != null && cycleThread.isAlive()) {
      // interrupt only signals the thread. run sees it through Thread.interrupted or through an
      // exception from invokeAndWait, and the field is cleared either way.
      cycleThread.interrupt();
      repaint();
    }
    cycleThread = null;
  }

  boolean stopSequencer() {
    // Returns true only if running playback was stopped, but it always resets the button label and
    // the highlight.
    boolean r = false;
    if (essenizer != null && essenizer.sequencer != null) {
      if (essenizer.sequencer.isRunning()) {
	essenizer.sequencer.stop();
	r = true;
      }
    }
    setPlayButton("Play");
    sequencerIndex = -1;
    return r;
  }

  void stopAll() {
    stopThread();
    stopSequencer();
  }

  void setPlayButton(String label) {
    // Finds the button stored under Play by init; nothing changes when there is no button.
    JButton playButton = (JButton) commands.on("Play");
    if (playButton != null) {
      playButton.setText(label);
    }
  }

  String prefixInputName(String symbol) {
    Pattern p = null;
    String labelName = null;
    p = refiner.getPatternNamed(symbol);
    // Example: a label name in1 and symbol S give in1S; a symbol already starting with the label
    // is left as is.
    if (p != null && (labelName = refiner.inputNames.stringAt(p.creationIndex)) != null) {
      if (!symbol.startsWith(labelName)) {
	symbol = labelName + symbol;
      }
    }
    return symbol;
  }
  
  String getDerivationName() {
    String s = "";
    String symbol = null;
    MakeNode n = getActiveNode();
    if (n == null || n == masterNode) {
      // At the root, the prefixed root names are joined with a plus sign, as in A+B-instance.
      for (int i = 0; i < rootSymbols.length(); i++) {
	symbol = rootSymbols.stringAt(i);
	s += prefixInputName(symbol);
	if (i < rootSymbols.length() - 1) {
	  s += "+";
	}
      }
    } else {
      s = prefixInputName(n.symbol);
    }
    return s + "-instance";
  }

  int getSymbolIn(int x,int y,Vec symbolHotSpots) { // which symbol spatially corresponds to x,y
    int r = -1;
    int i = 0;
    for (i = 0; i < symbolHotSpots.length(); i++) {
      if (((Shape) symbolHotSpots.at(i)).contains(x,y)) {
	r = i;
	break;
      }
    }
    return r;
  }

  void setTitle() {
    MakeNode n = getActiveNode();
    // subStateIndex is shown counting from 1, and the addition is done as a long.
    String instanceInfo = "Make #" + (n.subStateIndex + 1L) + "  " + rootSymbols;
    instanceInfo += 
      "   filtering " + trunc(filtering) + ", ordering = " + trunc(ordering);
    if (frame != null) {
      frame.setTitle(instanceInfo);
    }
  }

   boolean advanceActiveNode() {
    MakeNode makeNode = getActiveNode();
    // The constitution moves one step forward. When no further step exists the cycle is marked
    // complete and a beep sounds.
    boolean r = (makeNode != null && makeNode.changeConstitution(1));
    if (!r) {
      cycleComplete = true;
      Toolkit.getDefaultToolkit().beep();
    }
    return r;
  }

   /**
    * Runs on cycleThread. It advances the active node's constitution on every pass, but regrows
    * and repaints only once per cycleInterval milliseconds. The interval is re-read so that
    * changes in the dialog take effect. The loop ends on interrupt, or when no further
    * constitution exists, in which case there is a beep. Advancing and regrowing change the tree,
    * so they run on the event thread, which paints the tree and handles the mouse.
    */
   public void run() { // for cycling through alternative instances in MakeNode structures
    // Starts the clock at launch, so the first regrowth waits a full interval.
    long lastGrowTime = System.currentTimeMillis();
    int interval = settings.intOn("cycleInterval");
    // The interrupt check comes before the advance, so a stop request never triggers one more
    // advance.
    while (!Thread.interrupted() && advanceActiveNodeOnEventThread()) {
      try {
	long now = System.currentTimeMillis();
	if (now - lastGrowTime > interval) {
	  // Waits until grow has finished on the event thread before repainting, then re-reads the
	  // interval so edits in the Settings dialog apply.
	  SwingUtilities.invokeAndWait(() -> grow());
	  repaint();
	  interval = settings.intOn("cycleInterval");
	  lastGrowTime = now;
	}
      } catch (Exception e) {
	break;
      }
    }
    // One last regrowth after the loop makes the tree match the final constitution.
    SwingUtilities.invokeLater(() -> {
      grow();
      repaint();
    });
  }

  boolean advanceActiveNodeOnEventThread() {
    // An array lets the lambda write the result back. If the wait fails the result stays false,
    // which ends the cycle.
    boolean[] r = {false};
    try {
      SwingUtilities.invokeAndWait(() -> r[0] = advanceActiveNode());
    } catch (Exception e) { // interrupted: the cycle ends
    }
    return r[0];
  }

  boolean isActiveSymbolAt(int symbolIndex) { // does symbolIndex correspond to active symbol?
    boolean r = false;
    if (activeNodeRange != null) {
      // The start is inclusive and the end exclusive. Example: a range of 2 to 5 highlights
      // positions 2, 3 and 4.
      r = symbolIndex >= activeNodeRange.intAt(0) && symbolIndex < activeNodeRange.intAt(1);
    }
    return r;
  }

  /**
   * The region shapes and hot spots come from the last paint. In the upper region, the bottom edge
   * changes colors, the lower three quarters move the active node among its siblings, and the
   * label strip adds or deletes roots.
   */
  public void mouseReleased (MouseEvent e) {
    int x = e.getX();
    int y = e.getY();
    int hotSpotIndex = -1; // which hotSpot contains click
    MakeNode n = getActiveNode();
    if (upperRect.contains(x,y)) {
      if (!modifyColor(0,upperRect,e)) {
	if (activeNodeHotSpot != null && activeNodeHotSpot.contains(x,y)) { // active node clicked
	  System.out.println("Clicked on active node???");
	} else if (y - upperRect.getY() > upperRect.getHeight()/4.0 && n != null) { // below the root symbol labels
	  // The master node has no parent and so no siblings to move to.
	  if (n.parent != null) {
	    // Button 1 moves to the previous sibling and any other button to the next one.
	    changeNode(n.parent,e.getButton() == MouseEvent.BUTTON1 ? -1 : 1);
	  }
	} else {
	  hotSpotIndex = getSymbolIn(x,y,upperRectHotSpots);
	  // A miss inserts a root before the first label that starts to the right of the click, or at
	  // the end. Example: labels at x 10 and 80 and a click at 50 give index 1.
	  if (hotSpotIndex == -1) { // adding
	    int max = upperRectHotSpots.length();
	    Rectangle spot = null;
	    for (int h = 0; h <= max; h++) {
	      spot = (Rectangle) upperRectHotSpots.at(h);
	      if (h == max || x < spot.x) {
		addRootSymbol(h,e);
		break;
	      }
	    }
	  } else { // deleting
	    deleteRoot(hotSpotIndex,e);
	  }
	}
      }
    } else if (midRect.contains(x,y) && n != null) {
      modifyColor(2,midRect,e);
    } else if (lowerRect.contains(x,y)) {
      // Clicking a symbol makes it the cue point; clicking an empty spot regrows the tree.
      hotSpotIndex = getSymbolIn(x,y,lowerRectHotSpots);
      if (!modifyColor(4,lowerRect,e)) {
	if (hotSpotIndex != -1) {
	  cuePoint = hotSpotIndex;
	} else {
	  grow();
	}
      }
    }
    repaint();
  }

   boolean changeNode(MakeNode n,int step) {
// change current node (subNode pointed to relative to parent)
    Vec.trace(">changeNode " + n + " " + step);
    boolean r = false; // was some change of node possible
    MakeNode m = null;
    if (n.expansion != null) {
      int max = n.expansion.length();
      // Java's % keeps the sign, so stepping -1 from the first child gives -1 and no change, while
      // stepping +1 from the last child wraps to 0.
      int ni = (n.getIndicatedSubNodeIndex() + step) % max;
      while (ni >= 0 && ni < max && !r) {
	m = n.getSubNode(ni);
	if (m != null) { // toggle active node and reset activeNodeRange
	  // Rewrites the last step of the path so the chosen sibling becomes active.
	  activeNodePath.setAt(ni,-1);
	  setActiveNodeRange();
	  n.indicatedSubNode = ni;
	  r = true;
	} else {
	  // Empty slots are skipped in the step's direction; a zero step is turned into +1 so the
	  // search still moves.
	  if (step == 0) {
	    step = 1;
	  } 
	  ni += step;
	}
      }
    }
    Vec.trace("<changeNode " + r);
    return r;
  }

  void changeLevel(boolean traverseUp) {
// change current node level relative to masterNode
    Vec.trace(">changeLevel " + traverseUp);
    MakeNode n = getActiveNode();
    if (n == null) {
      resetActiveNodePath();
    } else if (traverseUp && n.parent != null && n.parent.expansion != null) {
      // Going up records the child's slot in the parent, so going down again returns to the same
      // child.
      n.parent.indicatedSubNode = n.parent.expansion.indexOf(n);
      activeNodePath.delete(-1); // delete leaf
    } else if (!traverseUp) {
      // Going down appends the active node's indicated child. At a node with no MakeNode child,
      // getActiveNode stops at that node, so the path grows while the active node stays the same.
      activeNodePath.add(n.getIndicatedSubNodeIndex());
    }
    setActiveNodeRange();
    Vec.trace("<changeLevel " + n);
  }

  String getHexColorSpec(int[] rgb) {
// returns String RGB hex spec like #FF0000
    String[] char16 = {"0","1","2","3","4","5","6","7","8","9","A","B","C","D","E","F","G"};
    String r = "#";
    int cc;
    for (int i = 0; i < 3; i++) {
      cc = rgb[i];
      // Components are 0 to 255, so both digits index within the table. Example: 255, 0, 128 gives
      // #FF0080.
      r += char16[cc/16] + char16[cc%16];
    }
    return r;
  }

  boolean modifyColor(int colorIndexOffset,Shape rect,MouseEvent e) {
// cycle color adjacent to mouse (click, i.e. rotation == 0, to generate
//  random)
    int rotation = 0;
    int edge = 10; // thickness of clickable "change" edge
    Rectangle r = rect.getBounds();
    boolean onEdge = false;
    if (e instanceof MouseWheelEvent) {
      rotation = ((MouseWheelEvent) e).getWheelRotation();
    }
    // Only the bottom 10 pixels of the region count. The region is split into two columns: the
    // left column picks the region's first color, the right its second. Example: with a width of
    // 600, x 400 gives column 1.
    if (r.getHeight() - (e.getY() - r.getY()) < edge) {
      onEdge = true;
      int colorWidth = ((int) r.getWidth())/nColorTypes;
      int cIndex = colorIndexOffset + (int) Math.min((e.getX() - r.getX())/colorWidth,nColorTypes-1);
      Color c = colors[cIndex];
      int[] colVals = {c.getRed(),c.getGreen(),c.getBlue()};
      // Without Shift a wheel step changes the value by 10, with Shift by 1.
      if (!e.isShiftDown()) { 
	rotation *= 10;
      }
      // A click has rotation 0 and randomizes all three components in the range 0 to 254. With the
      // wheel, Ctrl adjusts green, Alt blue and otherwise red, each clamped to 0 to 255.
      if (rotation == 0) { // randomize
	colVals[0] = (int) (Math.random()*0xFF);
	colVals[1] = (int) (Math.random()*0xFF);
	colVals[2] = (int) (Math.random()*0xFF);
      } else if (e.isControlDown()) {
	colVals[1] = Math.max(0,Math.min(0xFF,colVals[1]-rotation));
      } else if (e.isAltDown()) {
	colVals[2] = Math.max(0,Math.min(0xFF,colVals[2]-rotation));
      } else {
	colVals[0] = Math.max(0,Math.min(0xFF,colVals[0]-rotation));
      }
      c = new Color(colVals[0],colVals[1],colVals[2]);
      colors[cIndex] = c;
      System.out.println(getHexColorSpec(colVals));
      // Copies a Java initializer for all six colors to the clipboard; the substring removes the
      // trailing comma.
      if (refiner != null && refiner.rp != null) {
	String colorInit = "Color colors[] = {";
	for (int i = 0; i < colors.length; i++) {
	  c = colors[i];
	  colorInit += "new Color(" + c.getRed() + "," + c.getGreen() + "," + c.getBlue() + "),";
	}
	colorInit = colorInit.substring(0,colorInit.length()-1) + "};";
	refiner.rp.setSystemClipboardContents(colorInit);
	System.out.print(colorInit + "\n");
      }
    }
    // Returns true whenever the click was on the edge, so callers skip their normal action.
    return onEdge;
  }

  public void keyReleased(KeyEvent e) {
  }

  public void keyTyped(KeyEvent e) {
  }

  public void keyPressed(KeyEvent e) { // move node pointer
      int keyCode = e.getKeyCode();
      MakeNode n = getActiveNode();

      if (keyCode == KeyEvent.VK_UP) {
	changeLevel(true);
      } else if (keyCode == KeyEvent.VK_DOWN) {
	changeLevel(false);
      } else if (n != null && n.parent != null) {
	if (keyCode == KeyEvent.VK_RIGHT || keyCode == KeyEvent.VK_LEFT) {
	  changeNode(n.parent, keyCode == KeyEvent.VK_RIGHT ? 1 : -1);
	}
      }
      repaint();
  }

  public void mouseWheelMoved(MouseWheelEvent e) {
    MakeNode n = null;
    MakeFinder f = null;
    int rotationAmount = e.getWheelRotation();
    int x = e.getX();
    int y = e.getY(); 
    int hotSpotIndex = -1;
    // Any wheel action first stops cycling, so manual edits do not interleave with the cycle
    // thread.
    stopThread();
    n = getActiveNode();
    if (upperRect.contains(x,y)) {
      if (!modifyColor(0,upperRect,e)) {
	if (e.isControlDown() && n != null && n.parent != null) {
	  changeNode(n.parent,rotationAmount > 0 ? 1 : -1);
	} else {
	  // Wheel up, a negative rotation, moves up a level; wheel down moves down.
	  changeLevel(rotationAmount < 0);
	}
      }
    } else if (midRect.contains(x,y) && n != null) {
      hotSpotIndex = getSymbolIn(x,y,midRectHotSpots);
      if (!modifyColor(2,midRect,e)) {
	if (hotSpotIndex != -1 && n.getSubNode(hotSpotIndex) != null) {
	  MakeNode m = n.getSubNode(hotSpotIndex);
	  // The hot-spot index equals the spec slot index, so it selects the matching child node.
	  m.changeSymbol(rotationAmount > 0 ? 1 : -1);
	  // With Ctrl, a non-primitive symbol that was just changed gets a fresh subtree, found from
	  // its current leaf position, when one is found.
	  if (e.isControlDown() && !refiner.isPrimitive(m.symbol)) {
	    f = new MakeFinder(m.symbol,this);
	    // The search starts at the child's first leaf position within the whole instance.
	    f.dataIndex = getDataIndex(m);
	    if (f.find()) {
	      n.expansion.setAt(new MakeNode(f.makePath,n,this),hotSpotIndex);
	    }
	  }
	}
      }
    } else if (lowerRect.contains(x,y)) {
      if (n != null) {
	if (!modifyColor(4,lowerRect,e)) {
	  if (e.isShiftDown()) {
	    // With Shift the wheel starts or stops cycling instead of stepping the constitution.
	    cycle();
	  } else {
	    n.changeConstitution(rotationAmount > 0 ? 1 : -1);
	    setActiveNodeRange(); // because constituent length may have changed
	  }
	}
      }
    }
    repaint();
  }

  public void mouseDragged(MouseEvent e) {
  }

  public void mouseMoved(MouseEvent e) {
  }

  public void mousePressed(MouseEvent e) {
  }

  public void mouseClicked(MouseEvent e) {
  }

  public void mouseExited(MouseEvent e) {
  }

  public void mouseEntered(MouseEvent e) {
  }

  void deleteRoot(int index,MouseEvent e) {
    // The menu opens at the click point, in screen coordinates.
    screenCoords = getLocationOnScreen();
    if (e != null) {
      screenCoords.x += e.getX();
      screenCoords.y += e.getY();
    }
    String option = new Vec("~Delete~" + rootSymbols.at(index) + "~ ~Delete~all~").showAsMenu(null,
												  screenCoords.x,
												  screenCoords.y
												  );
    if (option != null) {
      if (option == "Delete all") { 
	rootSymbols.deleteAll();
	setMasterNode();
      } else {
	rootSymbols.delete(index);
	setMasterNode();
      }
      // If no root remains, the user is asked at once for a new one, so the tree is never left
      // empty.
      if (masterNode.expansion.length() == 0) {
	addRootSymbol(0,e);
      }
      repaint();
    }
  }

  void addRootSymbol(int index,String symbolName) {
    // The master node is rebuilt from the updated root list.
    rootSymbols.insertAt(symbolName,index);
    setMasterNode();
    repaint();
  }
  
   void addRootSymbol(int index,MouseEvent e) { // index is where object will be added
// offers the names of the refiner's refinement hierarchies as choices
// for the new root symbol
    Vec.trace(">addRootSymbol " + index);
    // The first element of each refinement hierarchy entry is its name.
    Vec hierarchyNames = refiner.refinementHierarchies.apply("first"); 

    Point ms = getLocationOnScreen();
    if (e != null) {
      ms.x += e.getX();
      ms.y += e.getY();
    }
    String selection = hierarchyNames.showAsMenu(null,ms.x,ms.y);
    if (selection != null) {
      refiner.getRefinementHierarchy(selection).vecAt(0);
      addRootSymbol(index,selection);
    }
    Vec.trace("<addRootSymbol");
  }

  int getNDifferencesBetween(Vec hierarchy1,Vec hierarchy2) {
// returns nodes that differ between two hierarchies (e.g. active and master)
    int r = 0;
    for (int i = 0; i < Math.max(hierarchy1.length(),hierarchy2.length()); i++) {
      // Compares elements by identity, so equal but distinct objects count as differences.
      if (hierarchy1.at(i) != hierarchy2.at(i)) {
	r++;
      }
    }
    return r;
  }

   MakeNode getActiveNode(int i,Vec stringPath,MakeNode n) {
// follows the path of expansion indices from n, starting at position i,
// stopping where a step does not lead to a MakeNode
    MakeNode subNode = null;
    if  (i < stringPath.length() && n != null) {
      int subNodeIndex = stringPath.intAt(i); 
      // Stops at n when the step does not reach a MakeNode, so an out-of-date path still resolves
      // to the deepest valid node.
      if (n.expansion != null && n.expansion.at(subNodeIndex) instanceof MakeNode) {
	subNode = getActiveNode(i+1,stringPath,
			       (MakeNode) n.expansion.at(subNodeIndex));
      } else {
	subNode = n;
      }
    } else {
      subNode = n;
    }
    return subNode;
  }

  MakeNode getActiveNode() {
    if (masterNode == null) {
      // Makes sure masterNode exists before the path is followed.
      setMasterNode();
    }
    return getActiveNode(0,activeNodePath,masterNode); 
  }

  void setActiveNodePath (Vec nodeStringIndices) {
// sets active path in terms a sequence of expansion indices
    if (nodeStringIndices != null) {
      activeNodePath = nodeStringIndices;
    } 
    activeNodeRange = getDataRange(getActiveNode());
  }

 void setActiveNodeRange() {
// resets active node range due to change in itself or in active path to itself
    setActiveNodePath(null);
 }

  void resetActiveNodePath() {
    // The path [0] selects the first root subtree under masterNode.
    setActiveNodePath(new Vec("0"));
  }

  /**
   * Lays out leaves left to right, advancing the shared x in xPos by 3 pixels per leaf. Each
   * inner node is centred over the average x of its children. The active node's dot also sets
   * activeNodeHotSpot.
   */
  int drawNode(int y,MakeNode n,Vec xPos,Graphics g) { // call with root
    int cx = 3;
    int yIncrement = 15;
    int offsetx = -1;
    // A leaf takes the next x position, 3 pixels past the previous leaf.
    if (n.expansion == null || n.expansion.length() ==0) { // leaf
      offsetx = xPos.intAt(0) + cx;
      xPos.setAt(offsetx,0);
    } else {
      Vec subNodeXs = new Vec();
      MakeNode subNode = null;
      for (int i = 0; i < n.expansion.length(); i ++) {
	subNode = (MakeNode) n.expansion.at(i);
	// Null children are skipped, both in layout and in the connecting lines.
	if (subNode != null) {
	  subNodeXs.add(drawNode(y + yIncrement,subNode,xPos,g));
	}
      }
      // Example: with xPos at 10, three leaves land at 13, 16 and 19, and their parent at 16.
      offsetx = (int) Math.round(subNodeXs.average());
      for (int sx = 0; sx < subNodeXs.length(); sx++) {
	g.drawLine(offsetx,y,subNodeXs.intAt(sx),y + yIncrement);
      }
    }
    // The red dot and its hot spot are set only on the node that getActiveNode returns.
    if (n == getActiveNode()) {
      g.setColor(Color.red);
      int w = 6;
      g.fillOval(offsetx-w/2,y-w/2,w,w);
      g.setColor(Color.black);
      activeNodeHotSpot = new Rectangle(offsetx-(w/2),y-(w/2),w,w);
    }
    return offsetx;
  }

  String toString(long i) {
// returns String representation for long integer i in scientific notation:
    String r = null;
    // Example: 2500000 has a base-10 log near 6.4 and shows as 10^6; 100000 itself is printed in
    // full.
    if (i > 100000) {
      double x = Math.log(i)/Math.log(10);
      r = "10^" + Math.round(x);
    } else {
      r = i+"";
    }
    return r;
  }


public void paintComponent(Graphics g2) {
    int cy = 3;
    Graphics2D g = (Graphics2D) g2;
    super.paintComponent(g);
    Dimension size = this.getSize();

    // The upper region takes a third of the height and the mid region a sixth; the lower region
    // fills the rest. Example: at a height of 300 the lower region starts at 155 and is 143 tall.
    upperRect = new RoundRectangle2D.Float(1,1,size.width-3,(size.height)/3,14,14);
    midRect = new RoundRectangle2D.Float(1,(int) (upperRect.getHeight() + cy),size.width-3,(size.height)/6,14,14);
    lowerRect = new RoundRectangle2D.Float(1,(int) (upperRect.getHeight() + midRect.getHeight() + cy + 2),size.width-3,(int)( size.height - (upperRect.getHeight() + midRect.getHeight() + cy + 4)),14,14);
    // The hot-spot lists are cleared so their indices match only what this paint draws.
    lowerRectHotSpots.setLength(0); // gets recalculated below
    upperRectHotSpots.setLength(0);
    midRectHotSpots.setLength(0);

    Font fnt = g.getFont();
    Font boldFont = fnt.deriveFont((float) fnt.getSize()+1).deriveFont(Font.BOLD);
    FontMetrics fntMetr = g.getFontMetrics(boldFont);
    Font textFont = fnt;

    g.setColor(colors[0]);
    g.fill(upperRect);
    g.setColor(colors[2]);
    g.fill(midRect);
    g.setColor(colors[4]);
    g.fill(lowerRect);
    g.setColor(Color.gray);
    g.draw(upperRect);
    g.draw(midRect);
    g.draw(lowerRect);
    g.setColor(Color.black);
    // Clipping keeps the trees inside the upper region.
    g.setClip(upperRect);

    int leading = fntMetr.getHeight();
    int spaceWidth = fntMetr.stringWidth(" ");
    int y = leading;
    y += leading/4;
    int x = 3*spaceWidth;
    MakeNode subNode = null;
    int max = masterNode.expansion.length();
    int labx = -1;
    int symbolWidth = -1;
 
   
    for (int i = 0; i < max; i++) {
      subNode = masterNode.expansion.at(i) instanceof MakeNode ? (MakeNode) masterNode.expansion.at(i) : null;
      if (subNode != null) {
	symbolWidth = fntMetr.stringWidth(subNode.symbol);
	Vec xPos = new Vec(new Integer(x)); // mutable
	g.setColor(Color.black);
	// The label is centred over its tree's top node but never starts left of x.
	labx = Math.max(x,drawNode(y+leading/2,subNode,xPos,g) - symbolWidth/2);
	g.setColor(Color.black);
	g.drawString(subNode.symbol,labx,y);
	upperRectHotSpots.add(new Rectangle(labx,y-leading,symbolWidth,leading));
	// The next tree starts after the wider of the tree and its label.
	x = Math.max(xPos.intAt(0) + spaceWidth,x + symbolWidth + spaceWidth);
      }
    }
    MakeNode n = getActiveNode();
    if (n != null) {
      String symbolName = null;
      if (n.symbol != null) {
	g.setClip(midRect);
	g.setFont(boldFont);
	g.setColor(colors[1]);
	symbolName = n.symbol;
	int bly = (int) (upperRect.getHeight() + (midRect.getHeight())/2.0);
	int blx = spaceWidth*2;
	g.drawString(symbolName,blx,bly);
	symbolWidth = fntMetr.stringWidth(symbolName);
	blx += symbolWidth + spaceWidth*4;
	if (n.spec != null) {
	  for (int i = 0; i < n.spec.length(); i++) {
	    Vec disjunct = n.spec.vecAt(i);
	    subNode = n.getSubNode(i);
	    g.drawString("[",blx,bly);
	    int bracketX = blx;
	    blx += fntMetr.stringWidth("[");
	    for (int j = 0; j < disjunct.length(); j++) {
	      String sym = disjunct.stringAt(j);
	      if (sym != null) {
		g.drawString(sym,blx,bly);
		// A dot marks the chosen alternative, but only in slots that offer more than one.
		if (disjunct.length() > 1 && subNode != null && subNode.getSymbolIndex() == j) {
		  g.fillOval(blx + fntMetr.stringWidth(sym)/2 - 4,bly + leading/4,8,8);
		}
		int width = fntMetr.stringWidth(sym);
		blx += width + (j < disjunct.length() - 1 ? spaceWidth : 0);
	      }
	    }
	    g.drawString("]",blx,bly);
	    // Exactly one rectangle per spec slot, which the wheel handler relies on.
	    midRectHotSpots.add(new Rectangle(bracketX,bly-leading,blx - bracketX,leading));
	    blx += fntMetr.stringWidth("]") + spaceWidth*2;

	  }
	}
      }
    }
   
    //   draw instance:
    int instancex = spaceWidth * 2;
    g.setFont(textFont);
    g.setClip(lowerRect);
    g.setColor(Color.black);
    int instancey = (int) (upperRect.getHeight() + midRect.getHeight() + leading + leading/2);
    int h1y;
    FontMetrics bodyFontMetrics = g.getFontMetrics(textFont);
    int width;
    Vec instance = getInstance();
    String arrow = ">>";
    String symbolElt;
    for (int i = 0; i <  instance.length(); i++) {
      // The cue marker is drawn before its symbol, only for positions above 0, matching the Play
      // rule.
      if (i > 0 && i == cuePoint) { // mark the cue point
	g.setColor(new Color(.5f,0f,0f));
	g.drawString(arrow,instancex,instancey);
	instancex += bodyFontMetrics.stringWidth(arrow) + spaceWidth;
	g.setColor(Color.black);
      } 
      symbolElt = instance.stringAt(i);
      width = bodyFontMetrics.stringWidth(symbolElt);
      // Wraps to a new line when the next symbol would pass the panel's width.
      if (instancex + width + spaceWidth > size.width) {
	instancey += leading + leading/4;
	instancex = spaceWidth;
      }
      h1y = instancey - (leading - leading/4);
      if (isActiveSymbolAt(i) || i == sequencerIndex) {
	// The playing symbol's magenta takes priority over the active range's yellow.
	g.setColor(i == sequencerIndex ? Color.magenta : Color.yellow);
	g.fill(new RoundRectangle2D.Double(instancex,h1y,width + spaceWidth - 1,leading,2,2));
      }
      lowerRectHotSpots.add(new Rectangle(instancex,h1y,width,leading));
      g.setColor(Color.black);
      g.drawString(symbolElt,instancex,instancey);

      instancex += (width + (spaceWidth + spaceWidth/2));
    }
    instancey += leading + leading/4;
    if (n != null) {
      // The title is refreshed on each paint, so it tracks the slider values and the active state
      // index.
      setTitle();
    }
    // Focus is reclaimed after each paint so the arrow keys keep working after button presses.
    grabFocus();
  }

  double trunc(double x) {
// returns x truncated for display purposes
    return Refiner.trunc(x);
  }
}
