/*
 * Renders a Refiner's refinements in a Swing panel in one of several display modes: and/or tree,
 * rules, hierarchy or grid, listing, grammar, n-gram rings and tree. makeDrawComs picks a builder
 * from the mode string. Each builder calls the addDrawCom overloads, which append a Vec of
 * coordinates plus a type, text or image and trailing options to drawComs, and widen drawMaxX and
 * drawMaxY. paintComponent rebuilds that list only when it is empty, then applyDrawComs clips and
 * shifts each command by the scroll origin displayMinX/displayMinY and draws it through a
 * PGraphics, undoing per-command colors, fonts and line styles recorded in drawingDefaults. Mouse
 * drags, scroll bars and the wheel move the origin, while font and lapse-point changes empty
 * drawComs so the next paint rebuilds it.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.Hashtable;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollBar;

/**
 * The panel is the drawing surface and its own listener for mouse, wheel, key and scroll-bar
 * events; Runnable lets a background thread build the draw commands and then request a repaint.
 */
class ReplexerDisplay extends JPanel
  implements MouseWheelListener, MouseListener,
             MouseMotionListener, AdjustmentListener, KeyListener,
             Runnable {

  Refiner refiner;
  /**
   * Largest x and y seen by addDrawCom since makeDrawComs last reset them to zero; they set the
   * scroll span, the y flip when yOriginAtBottom is set, and the EPS page size.
   */
  int drawMaxX = 0;
  int drawMaxY = 0;
  int levelGap = 100;  // overriden in makeDrawComs
  int yOffset;         // overriden in makeBranchComs
  /**
   * Scroll origin in drawing coordinates; -1 means unset, the first paintComponent turns it into
   * 0, and getEPSData sets it back to -1 for one replay so nothing is clipped or shifted.
   */
  int displayMinX = -1;
  int displayMinY = -1;
  int charHeight;
  int charWidth;
  int scrollBarMult = 10;
  /**
   * When non-null, hierarchy mode draws at each level only the symbols whose index appears in that
   * level's entry; makeDrawComs fills it only when refiner.lapsePoint is zero or more.
   */
  Vec unlapsedShows = null;
  int mouseX = -1;
  int mouseY = -1;
  JScrollBar horizScrollBar;
  JScrollBar vertScrollBar;
  /**
   * When true, timeExpired reports true after 3000 ms of building; the frame-creating constructor
   * turns it off so separate windows draw the full picture.
   */
  boolean limitDrawTime = true;
  /**
   * Set by a drag so that the release ending it only clears the drag state instead of exporting or
   * opening a window.
   */
  boolean draggingDone = false;
  /**
   * When true, applyDrawComs flips y as drawMaxY - y, so builders can use coordinates that grow
   * upward; tree mode clears it.
   */
  boolean yOriginAtBottom = false;
  boolean showActivationLevels = true;
  long drawStartTime = -1;
  JPanel scrollPanel;
  /**
   * Each entry is either [x, y, text, options...] or [x1, y1, x2, y2, type-or-Image, options...];
   * an empty list tells paintComponent to rebuild it.
   */
  Vec drawComs = new Vec();
  FontMetrics metrics;
  Dimension size;
  /**
   * Display mode chosen at construction; null means makeDrawComs reads it from the settings on
   * each build.
   */
  String mode = null;
  /**
   * Patterns already expanded in tree mode, reset on each build, so a repeated symbol is marked
   * with "..." and expanded only once.
   */
  Vec done = new Vec();
  String inputName = null;
  Vec refinements = null;
  JFrame frame = null;
  PGraphics pg = null;
  /**
   * Depth at which n-gram tree nodes are treated as leaves by the counting, angle and drawing
   * methods.
   */
  int maxLevel = 3;
  /**
   * One Vec per level mapping each n-gram subtree Vec to its angle in degrees; makeNgramComs()
   * replaces it for each ring it draws.
   */
  Vec nGramDirMap = new Vec();
  Vec symbolsDrawn = new Vec();
  /**
   * Values that applyOptions records while one command is drawn, replayed afterwards to restore
   * the previous color, font and line style.
   */
  Vec drawingDefaults = new Vec();

  public ReplexerDisplay (Refiner refiner) { 
  
    this.refiner = refiner;
    inputName = refiner.getInputName();
    refinements = refiner.refinements;
    setBackground(Color.white);
	scrollPanel = new JPanel();
	scrollPanel.setLayout(new BorderLayout());
    scrollPanel.add(this,"Center");
	// A visible amount of 10 within a maximum of 110 leaves scroll values 0 to 100, which
	// adjustmentValueChanged treats as a fraction of the scrollable span.
	horizScrollBar = new JScrollBar(JScrollBar.HORIZONTAL,0,10,0,110);
	horizScrollBar.addAdjustmentListener(this);
	vertScrollBar = new JScrollBar(JScrollBar.VERTICAL,0,10,0,110);
	vertScrollBar.addAdjustmentListener(this);
    scrollPanel.add(horizScrollBar,"South");
    scrollPanel.add(vertScrollBar,"East");
	addMouseWheelListener(this);
	addMouseListener(this);
	addMouseMotionListener(this);
	addKeyListener(this);
	// Focus is needed for keyReleased to receive the Ctrl+plus and Ctrl+minus font keys.
	setFocusable(true);
	requestFocusInWindow();
  }

  // creates its own frame
  public ReplexerDisplay (Refiner refiner,String mode,Object input) { 
    this(refiner);
    inputName = "unnamed";
    // A String input names a hierarchy fetched from the refiner, and a Vec input is used directly
    // as the refinement list; anything else keeps the refiner's refinements, and non-String inputs
    // keep the title "unnamed".
    if (input instanceof String) {
      inputName = (String)input;
      refinements = refiner.getRefinementHierarchy(inputName);
    }
    else if (input instanceof Vec) {
      refinements = (Vec)input;
    }
    frame = new JFrame(inputName);
    frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    this.mode = mode;
    // The list is emptied so the build for the given mode happens in the run thread or in the
    // first paint; makeDrawComs is synchronized, so the two builds do not interleave.
    drawComs.setLength(0);
    limitDrawTime = false;
    // The preferred size is a third of the screen width and half its height, for example 640x540
    // on a 1920x1080 screen.
    Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
    d.height = d.height/2;
    d.width = d.width/3;
    setPreferredSize(d);
    new Thread(this).start();
    frame.getContentPane().add(scrollPanel);
    frame.pack();
    frame.validate();
  }

  /**
   * Centres the frame from its current size and then shows it, so the size must already be set,
   * either by pack or by the fractional overload.
   */
  static void setCentral(JFrame f) {
    Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
    Dimension fsize = f.getSize();
    f.setLocation((d.width-fsize.width)/2,
                  (d.height-fsize.height)/2);
    f.setVisible(true);
  }

  static void setCentral(JFrame f,double frac) {
    Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
    // The frame becomes a fraction of the screen, for example frac 0.5 on a 1920x1080 screen gives
    // 960x540, before it is centred.
    f.setSize(new Dimension((int)(d.width*frac),
                            (int)(d.height*frac)));
    setCentral(f);    
  }

  public void mouseReleased (MouseEvent e) {
    // A release that ends a drag only clears the drag state; mouseDragged needs mouseX back at -1
    // so it waits for the next press.
    if (draggingDone) {
      draggingDone = false;
      mouseY = -1;
      mouseX = -1;
    }
    else if ((refiner != null)
      && (refiner.rp == null)
      || ((Object) this != refiner.rp.display)) {
      // Exports the full picture as EPS through refiner.saveData under "pics" as "temp.eps" when
      // there is no refiner.rp or this panel is not its display.
      refiner.saveData(getEPSData(),"pics","temp.eps",this);
    }
    else if ((refiner != null)
             && (refiner.rp != null)
             && (refiner.rp.display == (Object) this)
             && (e.getButton() == MouseEvent.BUTTON3)) {
      // A right-button release on the main display opens a separate frame at half screen size,
      // using the current display mode and input name from the settings.
      setCentral(new ReplexerDisplay(refiner,
                                     refiner.rp.settings.stringOn("display"),
                                     refiner.rp.absorptionSettings.
                                     stringOn("inputName")).frame,0.5);
    }
  }
  public void mousePressed (MouseEvent e) {
    mouseX = e.getX();
    mouseY = e.getY();
  }
  public void mouseClicked (MouseEvent e) { }
  public void mouseExited (MouseEvent e) { }
  public void mouseEntered (MouseEvent e) {
    requestFocusInWindow();
  }
  public void mouseMoved (MouseEvent e) { }
  /**
   * Moves the origin against the pointer so the picture follows it: a press at x 100 dragged to x
   * 130 lowers displayMinX by 30; mouseX is -1 until a press, so no drag is applied before one.
   */
  public void mouseDragged (MouseEvent e) {
    if (mouseX != -1) {
      displayMinX = displayMinX + (mouseX - e.getX());
      displayMinY = displayMinY + (mouseY - e.getY());
      repaint();
      mouseX = e.getX();
      mouseY = e.getY();
	  draggingDone = true;
    }
  }

  /**
   * Maps the scroll value 0 to 100 onto an origin; the span is the larger of the overflow plus a
   * 20-pixel margin and the panel size. For example drawMaxX 1500 and width 600 give span
   * max(920,600) = 920, so value 50 over range 100 gives displayMinX 460.
   */
  public void adjustmentValueChanged(AdjustmentEvent e) {
	Dimension d = getSize();
	int min;
	if (e.getSource() == horizScrollBar) {
      min = Math.max((drawMaxX+20)-d.width,d.width);
      double hrange 
        = horizScrollBar.getMaximum() - horizScrollBar.getVisibleAmount();
	  displayMinX = (int)Math.round(min*(horizScrollBar.getValue()/hrange));
	}
	if (e.getSource() == vertScrollBar) {
      min = Math.max((drawMaxY+20)-d.height,d.height);
      double vrange
        = vertScrollBar.getMaximum() - vertScrollBar.getVisibleAmount();
	  displayMinY = (int)Math.round(min*(vertScrollBar.getValue()/vrange));
	}
    repaint();
  }

  public void mouseWheelMoved (MouseWheelEvent e) { 
    // Alt plus the wheel moves the refiner's lapse point, never below 0, and empties drawComs so
    // the repaint rebuilds with the new point.
    if ((e.isAltDown())
        && (refiner != null)) {
      refiner.lapsePoint
        = Math.max(0,refiner.lapsePoint+e.getWheelRotation());
      drawComs.setLength(0);
      repaint();
    }
    else if (e.isControlDown()) {
      changeFontSize(e.getWheelRotation());
    }
    else {
      // Plain wheel scrolling moves the vertical bar four units per notch; with Alt held this
      // branch is reached only with a null refiner, and then the horizontal bar moves one unit per
      // notch.
      int amount = e.getWheelRotation();
	  JScrollBar sb
        = (e.isAltDown() ? horizScrollBar : vertScrollBar);
      if (! e.isAltDown()) {
        amount = amount*4;
      }
      sb.setValue(sb.getValue()+amount);
      // The listener is called directly with the bar as the source so the origin is recomputed
      // from the bar's new value.
      adjustmentValueChanged(new AdjustmentEvent(sb,0,601,amount));
    }
  }

  public void keyTyped (KeyEvent e) { }
  public void keyPressed (KeyEvent e) { }
  public void keyReleased(KeyEvent e) {
    int code = e.getKeyCode();
    int size = ((Container)e.getSource()).getFont().getSize();
    // Ctrl with minus shrinks the font by one point, and Ctrl with plus or equals grows it by one.
    if ((e.isControlDown())
       && ((code == KeyEvent.VK_PLUS)
           || (code == KeyEvent.VK_MINUS)
           || (code == KeyEvent.VK_EQUALS))) {
      changeFontSize
        (code == KeyEvent.VK_MINUS ? -1 : 1);
    }
  }

  /**
   * Returns the requested size even when it is refused: sizes of zero or less leave the font as
   * is. An accepted change empties drawComs, because all layout depends on the font metrics.
   */
  int changeFontSize (int amount) {
    Font f = getFont();
    int size = f.getSize()+amount;
    if (size > 0) {
      setFont(new Font(f.getName(),f.getStyle(),size));
      drawComs.setLength(0);
    }
    return size;
  }

  void updateMaxima (int x1,int y1,int x2,int y2) {
    drawMaxX = Math.max(drawMaxX,Math.max(x1,x2));
    drawMaxY = Math.max(drawMaxY,Math.max(y1,y2));
  }

  /**
   * drawStartTime is set at the start of makeDrawComs, so the 3000 ms limit is measured from the
   * start of the current build.
   */
  boolean timeExpired() {
    return limitDrawTime
      && ((System.currentTimeMillis()-drawStartTime) > 3000);
  }

  /**
   * For lines, x2 and y2 are the far endpoint; for oval, box, bar and boxed-label commands
   * applyDrawComs reads them as width and height. Any type string other than the known names is
   * drawn by applyDrawComs as text inside a box.
   */
  void addDrawCom (int x1,int y1,int x2,int y2,String type,
                   Vec options) {
    Vec com = new Vec(new Integer(x1),
                      new Integer(y1),
                      new Integer(x2),
                      new Integer(y2));
    com.add(type);
    if (options != null) {
      com.addAll(options);
    }
    drawComs.add(com);
    updateMaxima (x1,y1,x2,y2);
  }

  /**
   * The text extent is estimated as the width of five spaces plus the text width and two line
   * heights, so metrics must already be set by makeDrawComs. On a NullPointerException the command
   * is already in drawComs, and only the extent update is lost.
   */
  void addDrawCom (int x,int y,String sym,Vec options) {
    Vec com = null;
    try {
      com = new Vec(new Integer(x),new Integer(y),sym);
      if (options != null) {
        com.addAll(options);
      }
      drawComs.add(com);
      updateMaxima(x,y,
                   x+metrics.stringWidth("     ")+
                   metrics.stringWidth(sym),
                   y+charHeight*2);
    }
    catch (NullPointerException e) {
      com.npr();
      e.printStackTrace();
    }
  }

  /**
   * x2 and y2 are the image's width and height; with the y flip, y1 is the top edge in upward
   * coordinates, so the extent reaches y1 minus the height.
   */
  void addDrawCom (int x1,int y1,int x2,int y2,Image img,Vec options) {
    Vec com = new Vec(new Integer(x1),
                      new Integer(y1),
                      new Integer(x2),
                      new Integer(y2));
    com.add(img);
    if (options != null) {
      com.addAll(options);
    }
    drawComs.add(com);
    updateMaxima(x1,y1,x1+x2,y1+(yOriginAtBottom ? -y2 : y2));
  }

  /**
   * Draws one branch of the tree view. Each child gets a vertical connector from the branch
   * opening and a horizontal tick at the shared yOffset, then either a symbol row, a boxed slash
   * label for an all-primitive sub-branch, or a nested blue branch. yOffset is advanced by every
   * row drawn anywhere below, while localYOffset keeps this branch's start.
   */
  void makeBranchComs (Color color,Vec branch,int xOffset) {
    Object next;
    Vec nextBranch;
    int lastY = -1;
    int localYOffset = yOffset;
    int x = xOffset;
    int lineGap = charWidth;
    // Nested blue branches open a full line above their first child and red ones a third of a
    // line, so alternatives stand out from pattern expansions.
    int openingGap = (color == Color.blue ? charHeight : charHeight/3);
    for (int i=0; i<branch.length(); i++) {
      if (timeExpired()) {
        return;
      }
      next = branch.at(i);
      // lastY records the row of the last child, so the closing vertical line after the loop ends
      // exactly there.
      if (i == branch.length()-1) {
        lastY = yOffset;
      }
      addDrawCom(x+lineGap,localYOffset-openingGap,
                 x+lineGap,yOffset,
                 "line",new Vec(color));
      addDrawCom(x+lineGap,yOffset,
                 x+lineGap*2,yOffset,
                 "line",new Vec(color));
      if (color == Color.blue) {
        addDrawCom(x-lineGap,localYOffset-openingGap,
                   x+lineGap,localYOffset-openingGap,
                   "line",new Vec(color));
      }
      // A one-element Vec is unwrapped in the test itself, because the assignment replaces next,
      // so it is drawn as a plain symbol row.
      if ((next instanceof String)
          || ((((Vec)next).length() == 1)
              && ((next = ((Vec)next).at(0)) != null))) {
        makeTreeComs(color,(String)next,x+lineGap*2);
      }
      else {
        nextBranch = (Vec)next;
        if ((refiner!=null) && refiner.allPrimitive(nextBranch)) {
          // An all-primitive sub-branch becomes one label built by toString("/") and is underlined
          // by a blue bracket instead of being expanded.
          String label = nextBranch.toString("/");
          addDrawCom(x+lineGap*3,yOffset+charHeight/2,label,null);
          int labelEnd = x+lineGap*3+metrics.stringWidth(label);
          // The bracket hangs three quarters of a line below the row: with charHeight 16 that is 8
          // + 4 = 12 pixels.
          int vLineLength = charHeight/2+charHeight/4;
          addDrawCom
            (x+lineGap*2,yOffset+vLineLength,
             labelEnd+lineGap/2,yOffset+vLineLength,
             "line",new Vec(Color.blue));
          addDrawCom(x+lineGap*2,yOffset+vLineLength,
                     x+lineGap*2,yOffset,
                     "line",new Vec(Color.blue));
          addDrawCom(labelEnd+lineGap/2,yOffset+vLineLength,
                     labelEnd+lineGap/2,yOffset,
                     "line",new Vec(Color.blue));
          // A bracketed label takes two line heights, leaving room for the bracket before the next
          // row.
          yOffset += charHeight*2;
        }
        else {
          yOffset += charHeight;
          makeBranchComs(Color.blue,nextBranch,x+lineGap*2);
        }
      }
    }
    // The closing line runs from half a line below the opening to the last child; red branches get
    // a second line one pixel to the left, doubling its weight.
    addDrawCom(x+lineGap,localYOffset+(charHeight/2),
               x+lineGap,lastY,"line",new Vec(color));
    if (color == Color.red) {
      addDrawCom(x+lineGap-1,localYOffset-(charHeight/3),
                 x+lineGap-1,lastY,
                 "line",new Vec(color));
    }
  }

  /**
   * Writes a symbol row and expands its pattern's spec as a red branch only the first time the
   * pattern is met; done records expanded patterns so repeats show "..." and cycles end.
   */
  void makeTreeComs (Color color,String sym,int xOffset) {
    int x = xOffset;
    Pattern pat = refiner.getPatternNamed(sym);
    int patternCount = refiner.getInputIndex();
    // A creation label is appended only for patterns created before the refiner's current input
    // index.
    if ((pat != null)
        && (pat.creationIndex < patternCount)) {
      String info = pat.getCreationLabel();
      sym = sym+" "+info;
    }
    if (done.on(pat) != null) {
      sym = sym+" ...";
    }
    addDrawCom(x+charWidth,yOffset+charHeight/2,sym,null);
    yOffset = yOffset+charHeight;
    // Once the time limit passes, a truncation marker is placed ten lines below the current row
    // and expansion stops.
    if (timeExpired()) {
      addDrawCom(20,yOffset+charHeight*10,
                 " ---- TRUNCATED ----",null);
    }
    else {
      if ((pat != null)
          && (done.on(pat) == null)) {
        done.add(pat,"yes");
        makeBranchComs(Color.red,pat.spec,x+charWidth*2);
      }
    }
  }

  /**
   * Draws one grid level: the grid image scaled to 15 line heights, each non-null cell string over
   * its cell, and the patterns it uses listed to the right. It then recurses while the next
   * entry's first member is a Grid. The return value is always null.
   */
  Vec makeGridConstructionComs(int gridLevel,Vec grids) {
    float gridScaleFactor = 15f;
    Vec grid = grids.vecAt(gridLevel);
    Grid g = (Grid)grid.at(0);
    Image img = Imager.getImageFromImageMap(g.map);
    int imgHeight = img.getHeight(null);
    int imgWidth = img.getWidth(null);
    float scaledHeight = charHeight*gridScaleFactor;
    // Width keeps the image's aspect ratio: charHeight 16 gives a height of 240, so a 100x50 image
    // is drawn 480 wide.
    float scaledWidth = (scaledHeight/imgHeight)*imgWidth;
    int leftBorder = 20;
    float xOffset = leftBorder;
    int levelSpacer = 10;
    // Levels stack upward with a 10-pixel spacer: level 2 at height 240 starts at 2 * 250 = 500.
    int levelHeight = Math.round(gridLevel*(scaledHeight+levelSpacer));
    // The image command's y is the image's top edge in upward coordinates, since makeDrawComs
    // turns the y flip on.
    addDrawCom(leftBorder,Math.round(levelHeight+scaledHeight),
               Math.round(scaledWidth),Math.round(scaledHeight),
               img,null);
    // g.w columns and g.h rows divide the scaled image into cells of xSpacer by ySpacer.
    float nVerticalRuns = g.w;
    float nHorizontalRuns = g.h;
    float xSpacer = scaledWidth/nVerticalRuns;
    float ySpacer = scaledHeight/nHorizontalRuns;
    Font font = null;
    if (pg != null) {
      // The sample "$00000" sizes a common font to 80% of a cell; without a PGraphics or a fitting
      // font, size 12 is used.
      font = pg.getFontWhichFits("$00000",Math.round(xSpacer*0.8f),
                                 Math.round(ySpacer*0.8f));
    }
    int fontSize = (font == null ? 12 : font.getSize());
    Vec drawOpts = new Vec(new Float(fontSize),Color.black);
    // Cell strings of level 0 are drawn only in a panel that owns its own frame.
    if ((frame == null) && (gridLevel == 0)) {
      // the first grid's strings are only drawn in a separate frame
    }
    else {
      String e;
      Vec curDrawOpts;
      float y;
      for (float x=0;x<nVerticalRuns;x++) {
        // Each column starts at the top row and steps down by one cell per z, so map index z = 0
        // is drawn in the top row.
        y = (levelHeight+scaledHeight)-ySpacer;
        for (float z=0;z<nHorizontalRuns;z++) {
          e = g.map[Math.round(x)][Math.round(z)];
          if (e != null) {
            curDrawOpts = drawOpts;
            // Strings longer than five characters get their own fitted font when one fits the
            // cell.
            if (e.length() > 5) {
              if (pg != null) {
                Font f = pg.getFontWhichFits(e,Math.round(xSpacer*0.8f),
                                             Math.round(ySpacer*0.8f));
                if (f != null) {
                  curDrawOpts = new Vec(new Float(f.getSize()),
                                        Color.black);
                }
              }
            }
            // Text is inset a fifteenth of a cell from the left and raised a third of a cell from
            // the row's lower line.
            addDrawCom(Math.round(xOffset+(xSpacer/15)),
                       Math.round(y+(ySpacer/3)),e,curDrawOpts);
          }
          y = y-ySpacer;
        }
        xOffset += xSpacer;
      }
    }
    int localXOffset = ((int)(scaledWidth))+50;
    int symbolGap = charHeight;
    // The list starts half a line below the level's base, and the loop stops once the next line
    // would come within one line of the image's top.
    int localYOffset = levelHeight-(charHeight/2);
    Vec orderedSymbolsUsed = g.getSymbolsUsed();
    orderedSymbolsUsed.reverse();
    String sym;
    for (int si=0;
         (si < orderedSymbolsUsed.length())
           && (localYOffset < (levelHeight+scaledHeight-charHeight));
         si++) {
      sym = orderedSymbolsUsed.stringAt(si);
      Pattern pat = refiner.getPatternNamed(sym);
      // Only patterns with a nonempty spec are listed, one line apart.
      if ((pat != null)
          && (pat.spec.length()>0)) {
        localYOffset += symbolGap;
        String s = pat.toString();
        addDrawCom(localXOffset,localYOffset,s,drawOpts);
      }
    }
    // After the last grid level, an empty string at (10, (level+1)*11 lines) reserves height
    // through updateMaxima.
    if ((gridLevel+1 >= grids.length())
        || (! (grids.vecAt(gridLevel+1).at(0) instanceof Grid))) {
      // draw blank point
      addDrawCom(10,(gridLevel+1)*charHeight*11,"",null);
    }
    else {
      makeGridConstructionComs(gridLevel+1,grids);
    }
    return null;
  }

  double trunc (double n) {
    return Refiner.trunc(n);
  }

  /**
   * Joins the specs after the symbol with "|" between them: sym "S" with specs [a, b, c] gives [S,
   * a, |, b, |, c].
   */
  Vec makeRule (String sym,Vec specs) {
    Vec.trace(">makeRule "+sym+" "+specs);
    Vec rule = new Vec(sym);
    for (int i=0; i<specs.length(); i++) {
      rule.add(specs.at(i));
      if (i < specs.length()-1) {
        rule.add("|");
      }
    }
    Vec.trace("<makeRule "+rule);
    return rule;
  }

  /**
   * Collects grammar rules breadth-first from topSym. The queue holds symbol Strings and finished
   * rule Vecs, and a local table of Patterns, separate from the field done, visits each pattern
   * once. Unknown symbols and patterns already seen add no rule. Rules are emitted in the order
   * their queue entries reach the head.
   */
  Vec getGrammarRules (String topSym) {
    Vec.trace(">getGrammarRules "+topSym);
    Vec rules = new Vec();
    Vec queue = new Vec(topSym);
    Pattern pat;
    String sym;
    String altSym = null;
    int aux = refiner.symbolIndex+1;
    Vec rule;
    Vec spec;
    Vec part;
    Hashtable done = new Hashtable();
    Hashtable partsToAuxSyms = new Hashtable();
    String altSymCache = null;
    while (queue.length() > 0) {
      rule = null;
      if (queue.hasVecAt(0)) {
        rule = queue.vecAt(0);
      }
      else if (((sym = queue.stringAt(0)) != null)
               && ((pat = refiner.getPatternNamed(sym))
                   != null)
               && (done.get(pat) == null)) {
        done.put(pat,new Integer(0));
        spec = pat.spec;
        // A single-alternative pattern becomes one rule via makeRule, and its members are queued
        // for expansion.
        if (spec.length() == 1) {
          rule = makeRule(pat.getName(),spec.vecAt(0));
          queue.addAll(spec.vecAt(0));
        }
        else {
          // With several alternatives, the spec is copied so that the replacements below do not
          // change the pattern itself.
          rule = pat.spec.copy();
          for (int i=0; i<rule.length(); i++) {
            part = rule.vecAt(i);
            altSym = null;
            if (part.length() == 1) {
              rule.setAt(part.at(0),i); // trim unary rules
              queue.add(part.at(0));
            }
            else if ((altSym = (String)partsToAuxSyms.get
                      (part.toString().intern()))
                     != null) {
              rule.setAt(altSym,i);
            }
            else {
              altSymCache = part.toString().intern();
              // Auxiliary symbols are numbered from refiner.symbolIndex + 1: with symbolIndex 41
              // the first is "$42".
              altSym = "$"+(aux++);
              rule.setAt(altSym,i);
              partsToAuxSyms.put(altSymCache,altSym);
              // The auxiliary rule is queued as a finished Vec so it is emitted in breadth-first
              // order, and its members are queued for expansion.
              queue.add(makeRule(altSym,part));
              queue.addAll(part);
            }
          }
          rule.insertAt(sym,0);
        }
      }
      if (rule != null) {
        rules.add(rule);
      }
      queue.delete(0);
    }
    Vec.trace("<getGrammarRules "+rules);
    return rules;
  }

  /**
   * Starts from the first symbol of the top refinement, or, when a "<symbol>-sentence" hierarchy
   * exists, from the first symbol of its last refinement.
   */
  void makeGrammarComs () {
    String topSym = refiner.getTopRefinement().stringAt(0);
    Vec sentenceHierarchy
      = refiner.refinementHierarchies.vecOn(topSym+"-sentence");
    if (sentenceHierarchy != null) {
      topSym = sentenceHierarchy.vecAt(-1).stringAt(0);
    } 
    Vec rules = refiner.getGrammarListing(getGrammarRules(topSym));
    String rule = "";
    int xOffset = charWidth*4;
    int yOffset = charHeight;
    // The loop runs backwards because y grows upward: the last listing line lands lowest, so the
    // listing reads top-down in its own order.
    for (int i=rules.length()-1; i>=0; i--) {
      rule = rules.stringAt(i);
      addDrawCom(xOffset,yOffset,rule,null);
      yOffset += Math.round(charHeight*1.1);
    }
  }

  /**
   * Builds one summary line per refinement, "__ symbols __ (inf-loss=rest)/support = mean",
   * preceded by a line defining the patterns first seen in it. For example inf 100, loss 12.5 and
   * support 10 give "(100-12.5=87.5)/10 = 8.75". The information passed to the next refinement
   * drops by this refinement's truncated loss.
   */
  Vec getHierarchyListing() {
	Vec.trace(">getHierarchyListing");
    double totalInf = refiner.inputInformation;
	String leftSide, rightSide;
	String topSym, insert, refExprsText;
    Vec text = new Vec(); // last lines to be printed will be first in this vec
	Vec refinement;
	Pattern pat;
    double loss;
    double uncertainty;
	Hashtable seenPats = new Hashtable();
	Integer seenLevel;
	
	for (int i=0; i<refinements.length(); i++) {
      // this loop prints out each refinement line
	  loss = 0.0;
	  refinement = refinements.vecAt(i);
	  int totalSupp = 0;
	  leftSide = "__ "+refinement.toString(" ");
      refExprsText = "";
	  for (int j=0; j<refinement.length(); j++) {
		topSym = refinement.stringAt(j);
		pat = refiner.getPatternNamed(topSym);
        // Support counts one per symbol, plus the spec length of each pattern the first time it is
        // seen.
        totalSupp++;
		if (pat != null) {
          Vec symbols = pat.spec;
          uncertainty = Pattern.uncertainty(symbols);
          seenLevel = (Integer)seenPats.get(pat);
          // A pattern repeated within the same refinement adds its uncertainty again, but its
          // support and definition text are added only once.
          if ((seenLevel == null)
              || (seenLevel.intValue() == i)) {
            loss += uncertainty;
            if (seenLevel == null) {
              // support is only counted the first time a pattern is seen
              totalSupp += pat.spec.length();
              refExprsText = refExprsText+";  "+topSym+" = "
                +Pattern.getSymbols(symbols).toString(" ");
              if (uncertainty > 0.0) {
                refExprsText = refExprsText+" (-"+trunc(uncertainty)+")";
              }
            }
          }
          seenPats.put(pat,new Integer(i));
		}
	  }
	  double tI = totalInf;
      double otl = trunc(tI-loss);
      double tL = trunc(loss);
	  if (tL > 0) {
		rightSide 
          = " __   ("+trunc(tI)+"-"+tL
            +"="+otl+")/"+totalSupp+" = "+trunc(otl/totalSupp);
	  }
	  else {
		rightSide = " __   "+otl+"/"+totalSupp+" = "+trunc(otl/totalSupp);
	  }
	  insert = leftSide+rightSide;
	  if (refExprsText.length () > 0) {
		// substring(1) drops the leading ";" of the first definition and keeps the rest of the
		// separator.
		text.add("    "+refExprsText.substring(1,refExprsText.length()));
	  }
	  text.add(insert);
	  totalInf = totalInf-tL;
	}
	// After reversal the newest refinement comes first, with its summary line ahead of its
	// definitions.
	text.reverse();
	Vec.trace("<getHierarchyListing "+text);
	return text;
  }

  /**
   * Copies the listing to the system clipboard through refiner.rp when present, then draws it two
   * lines apart; drawing from the end upward puts the first entry at the top of the screen.
   */
  void makeListingComs () {
    Vec text = getHierarchyListing();
    if (refiner.rp != null) {
      refiner.rp.setSystemClipboardContents(text.toString("\n"));
    }
    String l;
    int h = charHeight;
    int w = charWidth;
    int hPad = h;
    for (int i=text.length()-1; i>=0; i--) {
      l = text.stringAt(i);
      addDrawCom(w,hPad,l,null);
      hPad = hPad+(h*2);
    }
  }

  /**
   * Draws one hierarchy level as a row of ovals, then recurses upward with the information left
   * after this level's loss. parentXPoints holds the centres of the row below, with null for
   * hidden symbols. The method returns this row's centres in the same form. seenPats is shared
   * across all levels so that each symbol's definition appears only once.
   */
  Vec makeHierarchyComs (int currentLevel,
                         Vec parentXPoints,
                         double totalInf,    // at beginning of level
                         Vec hierarchy,
                         Vec seenPats) {
    Color defaultFillColor = Color.getHSBColor(0.12f,0.4f,1.0f);  
    Color outlineColor = defaultFillColor.darker().darker();
    Color backgroundColor = new Color(0.8f,1.0f,0.8f,1.0f);
    Color blue = new Color(0.0f,0.0f,0.8f,1.0f);
    Color pale = new Color(0.85f,0.85f,1.0f);
    Color bluePalid = new Color(0.9f,0.9f,1.0f);
    Vec refinement = hierarchy.vecAt(currentLevel);
    Vec xPoints = new Vec();
    // Each level is indented six character widths more than the one below, and level 0 gets
    // another six for its index labels.
    int xpoint = charWidth*2+currentLevel*charWidth*6;
    int ypoint = currentLevel*levelGap+charHeight*2;
	int basePoint = charHeight*1;
	int shift = basePoint/2;
	int smallShift = shift/2;
	int unitLength = charWidth;
    if (currentLevel == 0) {
      xpoint = xpoint+charWidth*6;
    }
    Pattern pat;
    double totalLoss = 0;
    int symbolCount = 0;
    String topSym = "";
    if (refinement != null) {
      int nParentNodesProcessed = 0;
      for (int i=0; i<refinement.length(); i++) {
        Color backColor = defaultFillColor;
        String drawString = refinement.stringAt(i);
        if (drawString == null) {
          throw new Error
            ("Null symbol in refinement "+i+" "+refinement);
        }
        topSym = drawString;
        pat = refiner.getPatternNamed(topSym);
        // A reference is a symbol whose pattern belongs to a lower level, or an unknown symbol
        // above level 0. It is joined by one line to the node at the current position in the row
        // below, instead of through its pattern's occurrences.
        boolean reference = 
          (((pat != null) && (pat.level < currentLevel))
           || ((pat == null) && (currentLevel > 0)));
        // creatingParent is true at the symbol's first appearance in the drawing; only then is its
        // definition written and its spec length added to symbolCount.
        boolean creatingParent = (seenPats.on(topSym) == null);
        symbolCount++;
        if (pat != null) {
          double actV = pat.getCurrentActivation();
          // Activation a maps to saturation 0.4 + 0.6a, so 0.5 gives 0.7 and stronger activation
          // gives a deeper fill.
          float fillColorLevel
            = ((float)(0.4+(0.6*actV)));
          backColor = Color.getHSBColor(0.12f,fillColorLevel,1.0f);
          if (creatingParent) {
            symbolCount += pat.spec.length();
          }
          if (creatingParent) {
            drawString = topSym+" = "+pat.getSymbols().toString(" ");
          }
        }
        int width = metrics.stringWidth(drawString);
        // With a lapse filter, hidden symbols get a null centre and are not drawn, but they still
        // advance the position in the row below.
        if ((unlapsedShows != null)
            && (unlapsedShows.getVecAt(currentLevel).on(new Integer(i))
                == null)) {
          xPoints.add(null);
        }
        else {
          int mCenterXpoint = xpoint+width/2;
          xPoints.add(mCenterXpoint);
          // The oval is the text width plus two character widths wide and 2.5 lines tall: with
          // charHeight 16 that is 32 + 8 = 40 pixels.
          addDrawCom(xpoint-charWidth,
                     ypoint+basePoint+shift,
                     width+2*charWidth,
                     2*basePoint+shift,
                     "oval",
                     (showActivationLevels
                        ? new Vec(backColor,outlineColor)
                        : new Vec(Color.white,Color.black)));
          // parentY is one and a half lines above the base of the row below, where lines from this
          // row end.
          int parentY = levelGap*(currentLevel-1)+charHeight*3+charHeight/2;
          if (reference) {
            addDrawCom
              (mCenterXpoint,ypoint-basePoint,
               parentXPoints.intAt(nParentNodesProcessed),parentY,
               "line",new Vec((charHeight > 9) && showActivationLevels
                                  ? "2" : "1",
                              (showActivationLevels
                                 ? blue : Color.black)));
          }
          else {
            if (pat != null) {
              double loss = pat.uncertainty();
              totalLoss += loss;
              if ((loss > 0)
                  && creatingParent) {
                // The loss is shown rounded to two decimals: 1.23456 becomes "-1.23".
                String outString = "-"+(Math.round(loss*100)/100.0);
                addDrawCom(mCenterXpoint-metrics.stringWidth(outString)/2,
                           ypoint+smallShift+smallShift+smallShift/2,
                           outString,
                           new Vec(Color.black));
              }
              int showPoint;
              Vec points = pat.shows;
              // Each index in pat.shows points into the row below. Each index at or beyond the
              // current position whose first and last covered nodes are visible gets a line to its
              // first node. Only the index equal to the current position is drawn in blue or black
              // with a bar across its covered nodes; later ones are pale.
              for (int si=0; si<points.length(); si++) {
                showPoint = points.intAt(si);
                if ((showPoint >= nParentNodesProcessed)
                    && (parentXPoints.at(showPoint) != null)
                    && (parentXPoints.at(showPoint+
                                         (pat.spec.length() - 1))
                        != null)) {
                  int sourceX 
                    = parentXPoints.intAt(showPoint)+2;
                  int endX
                    = parentXPoints.intAt(showPoint+(pat.spec.length() - 1))
                      -1;
                  addDrawCom(mCenterXpoint,ypoint-basePoint,sourceX,parentY,
                             "line",new Vec((showActivationLevels
                                               && (charHeight > 9))
                                            ? "2" : "1",
                                            ((showPoint == nParentNodesProcessed)
                                               ? (showActivationLevels
                                                    ? blue : Color.black)
                                               : pale)));
                  if (showPoint == nParentNodesProcessed) {
                    addDrawCom(sourceX,parentY,endX,parentY,
                               "line",
                               new Vec((showActivationLevels
                                          ? blue : Color.black),
                                       (showActivationLevels && (charHeight > 9))
                                         ? "2" : "1"));
                  }
                }
              }
            }
          }
          // A definition whose pattern has positive uncertainty is raised a quarter line, leaving
          // room for the loss figure drawn below it.
          addDrawCom(xpoint,
                     ypoint-(((drawString == topSym)
                              || (pat.uncertainty() <= 0))
                               ? 0
                               : (charHeight/4)),
                      drawString,
                      new Vec(Color.black));
          if (currentLevel == 0) {
            // Level 0 writes each symbol's index in magenta at y 0, the bottom edge after the
            // flip.
            addDrawCom(xpoint+width/4,0,i+"",new Vec(Color.magenta));
          }
          xpoint = xpoint+width+2*unitLength+unitLength/2;
        }
        seenPats.add(topSym,new Integer(currentLevel));
        // The position in the row below advances by the spec length of a non-reference pattern and
        // by one otherwise, matching how many nodes this symbol covers.
        nParentNodesProcessed
          += ((pat != null) && (! reference)
               ? pat.spec.length() : 1);
      }
      int xp = xpoint+unitLength;
      double inf;
      if (currentLevel > 0) {
        // For example totalInf 200, totalLoss 15 and symbolCount 37 give inf 185 and a mean of
        // 5.0.
        inf = totalInf - totalLoss;
        double meanInf = inf/symbolCount;
        addDrawCom(xp,ypoint+charHeight+1,"Refinement: ",null);
        // Passing -1,-1 with the refinement text as the type makes applyDrawComs draw a boxed
        // label, filled bluePalid with a black outline.
        addDrawCom(xp+3+metrics.stringWidth("Refinement :"),ypoint+charHeight+1,-1,-1,refinement.toString(" "),
                   new Vec(bluePalid,Color.black));
        addDrawCom(xp,ypoint,
                   "Loss = "+trunc(totalLoss)
                     +", Inf = ("+trunc(totalInf)+"-"+trunc(totalLoss)+") = "+trunc(inf),
                   null);
        String outString = "Mean inf = "+trunc(inf)+" / "+symbolCount+" = ";
        addDrawCom(xp,ypoint-(charHeight+1),outString,null);
        // The mean is a boxed label with a pale green fill, a red outline and black text, the
        // third color being applied just before the text is drawn.
        addDrawCom(xp+metrics.stringWidth(outString),ypoint-(charHeight+1),-1,-1,""+trunc(meanInf),
                   new Vec(backgroundColor,Color.red,Color.black));
      }
      else {
        // The baseline is the total information divided by the number of symbols in the bottom
        // refinement.
        addDrawCom(xp,ypoint+charHeight/2,
                   "Baseline information = "+trunc(totalInf/refinement.length())+" bits",
                   null);
        addDrawCom(xp,ypoint-charHeight/2,
                   "Aggregate information = "+trunc(totalInf)+" bits",
                   null);
        // An empty string at the top of all levels reserves the full height through updateMaxima.
        addDrawCom(0,levelGap*hierarchy.length()-levelGap/2,"",null);
      }
      if (currentLevel+1 < hierarchy.length()) {
        makeHierarchyComs(currentLevel+1,xPoints,totalInf - totalLoss,hierarchy,seenPats);
      }
    }
    return xPoints;
  }

  /**
   * Returns the symbol levels from the top refinement downward through pattern specs, with new
   * symbols only, reversed so leaves come first. A symbol cycle ends the loop when a level repeats
   * an earlier one.
   */
  Vec getLevels () {
    Vec top = refinements.vecAt(-1).copy();
    Vec result = new Vec(); // first member should be top level
    Vec level = top;
    // An empty level or a level equal to one already collected ends the descent, and addAllNew
    // keeps each symbol once per level.
    while ((level.length() > 0) && ! result.hasMember(level)) {
      result.add(level);
      Vec newLevel = new Vec();
      for (int i=0;i<level.length();i++) {
        String s = level.stringAt(i);
        Pattern p = refiner.getPatternNamed(s);
        if (p != null) {
          Vec spec = p.spec;
          for (int j=0;j<spec.length();j++) {
            newLevel.addAllNew(spec.vecAt(j));
          }
        }
      }
      level = newLevel;
    }
    result.reverse();
    return result;
  }

  /**
   * For each refinement, writes its symbol sequence as "R<r> = ..." and, below it on screen, the
   * patterns in that sequence not listed for an earlier refinement. Each later refinement is
   * placed higher, since y grows upward.
   */
  void makeRuleComs () {
    Vec.trace(">makeRuleComs");
    Vec topSymbols = new Vec();
	  int h = charHeight;
	  int w = charWidth;
    String ruleOutStr = "";
    // The first refinement starts one levelGap plus one line above the bottom edge.
    int lastRuleY = this.levelGap;
    String topSym;
    int vOffset;
    Pattern p;
    for (int r=0; r<refinements.length(); r++) {
      // this loop prints out each rule line
      Vec refVs = refiner.getSymbolSequence(refinements.vecAt(r));
      vOffset = lastRuleY+h;
      Vec patterns = new Vec();
      for (int i=0; i<refVs.length(); i++) {
        topSym = refVs.stringAt(i);
        p = refiner.getPatternNamed(topSym);
        if ((p != null)
            && (! patterns.hasMember(p))) {
          patterns.add(p);
        }
      }
      patterns.reverse();
      String s;
      for (int i=0; i<patterns.length(); i++) {
        if (! topSymbols.hasMember((p = (Pattern)patterns.at(i)))) {
          s = p.toString();
          ruleOutStr = "\n\t"+s+ruleOutStr;
          vOffset += h;
          addDrawCom(w*6,vOffset,s,null);
          topSymbols.add(p);
        }
      }
      s = "R"+r+" = "+refVs;
      ruleOutStr = "\n"+s+ruleOutStr;
      vOffset += h*2;
      addDrawCom(w*3,vOffset,s,null);
      lastRuleY = vOffset;
    }
    // An empty string two lines above the last rule reserves height through updateMaxima.
    addDrawCom(0,lastRuleY+h*2,"",null);
    Vec.trace("<makeRuleComs");
  }

  /**
   * Draws getLevels' rows from the leaves upward, one levelGap apart, boxing each symbol the first
   * time it appears. Each spec part of a pattern gets lines from a point on its box's lower edge
   * to the top centres of member symbols already boxed. xps stores each box as a Vec built from
   * the string "centreX top width height".
   */
  void makeRootExpansionComs () {
    Color backgroundColor = new Color(0.9f,1.0f,0.9f);
    Color outlineColor = new Color(0.7f,0.2f,0.0f);
    Vec spec;
    String topSym;
    boolean showCode = false;
    int xpoint, boxWidth;
	  int w = charWidth;
	  int h = charHeight;
	  int rectHeight = h+h/4;
    Vec levels = getLevels();
    Vec mem;
    Vec xps = new Vec();
    Pattern pat;
    for (int i=0; i<levels.length(); i++) {
      int level = levelGap*i;
      xpoint = w*3*(i+1);
      mem = levels.vecAt(i);
      for (int j=0; j<mem.length(); j++) {
        topSym = mem.stringAt(j);
          boxWidth = metrics.stringWidth(topSym)+2*w;
          // showCode stays false here, so a symbol met again keeps its first box and gets no
          // second one.
          if ((xps.on(topSym) == null) || showCode) {
            addDrawCom(xpoint-w/4,level+rectHeight,
                       boxWidth+w/2,rectHeight,
                       "bar",new Vec(backgroundColor));
            addDrawCom(xpoint-w/4,level+rectHeight,
                       boxWidth+w/2,rectHeight,
                       "box",new Vec(outlineColor));
            addDrawCom(xpoint+w,level+h/4,
                       topSym,new Vec(Color.black));
            xps.add(topSym,new Vec((xpoint+boxWidth/2)+" "
                                   +(level+rectHeight)+" "
                                   +boxWidth+" "
                                   +rectHeight));
            pat = refiner.getPatternNamed(topSym);
            if (pat != null) {
              spec = pat.spec;
              int lineX = xpoint;
              for (int si=0; si<spec.length(); si++) {
                Vec part = spec.vecAt(si);
                // Attachment points spread evenly along the box: three parts on an 80-pixel box
                // sit 20, 40 and 60 pixels from xpoint.
                lineX += boxWidth/(spec.length()+1);
                for (int mi=0; mi<part.length(); mi++) {
                  Vec target = xps.vecOn(part.stringAt(mi));
                  if (target != null) {
                    addDrawCom(lineX,level,
                               target.intAt(0),target.intAt(1),
                               "line",null);
                  }
                }
              }
            }
            xpoint += boxWidth+w*2;
          }
      }
    }
    // Reserves height for all levels through updateMaxima.
    addDrawCom(0,levelGap*levels.length()-levelGap/2,"",null);
  }

  /**
   * Divides by 57.2958, approximately the number of degrees in a radian.
   */
  static double toRadians (double d) {
    return d/57.2958;
  }

  /**
   * Rotates (x, y) about (h, k) and returns [x', y']. For example rotate(0, -10, 0, 0, 90) uses
   * theta = 270 degrees, so sin is -1 and cos is about 0, which gives (10, 0).
   */
  public static Vec rotate (double x, double y, double h, double k, 
                            double degrees) {
    Vec points = new Vec();
    double theta = toRadians(360 - degrees);
    double s = Math.sin(theta);
    double c = Math.cos(theta);
    x -= h;
    y -= k;
    double xPrime = x*c + y*s + h;
    double yPrime = -x*s + y*c + k;
    points.setAt(xPrime,0);
    points.setAt(yPrime,1);
    return points;
  }

  /**
   * Counts leaves: a node at maxLevel or one with no children counts one. Each child entry's
   * second member is the child structure, so an empty top structure still counts 1.
   */
  int countTipNGrams (int level,Vec dataStruct) {
    int nElements = 0;
    if ((level == maxLevel) || (dataStruct.length() == 0)) {
      nElements = 1; // count this node
    }
    else {
      for (int i=0;i<dataStruct.length();i++) {
        nElements += countTipNGrams(level+1,dataStruct.vecAt(i).vecAt(1));
      }
    }
    return nElements;
  }

  /**
   * Assigns angles. arcInfo holds [next start angle, arc per leaf]: each leaf takes the current
   * start and advances it by one share. An interior node gets the average of its children's
   * recorded angles. For example four leaves with share 90 sit at 0, 90, 180 and 270, and a parent
   * of the first two gets 45.
   */
  boolean makeNGramDirMap (int level,Vec dataStruct,Vec arcInfo) {
    boolean result = false;
    Vec subArcs;
    double arc = arcInfo.numAt(0);
    Double direction;
    if ((dataStruct.length() == 0) || (level == maxLevel)) {
      // leaf node
      double startDir = arcInfo.numAt(0);
      double size = arcInfo.numAt(1);
      arcInfo.setAt(startDir+size,0);
      result = true;
    }
    else {
      subArcs = new Vec();
      for (int i=0;i<dataStruct.length();i++) {
        Vec subStruct = dataStruct.vecAt(i).vecAt(1);
        if (makeNGramDirMap(level+1,subStruct,arcInfo)) {
          result = true;
          direction = (Double)nGramDirMap.getVecAt(level+1).on(subStruct);
          if (direction != null) {
            subArcs.add(direction.doubleValue());
          }
        }
      }
      if (result) {
        arc = subArcs.average();
      }
    }
    if (result) {
      nGramDirMap.getVecAt(level).add(dataStruct,arc);
    }
    return result;
  }

  // used in tuning for nested vecs of columns

  boolean shuffleAlongTo (int index,double amount,double targetSep,
                          int to,Vec dataSet) {
    // With the columns sorted by angle at index 1, checks the gap between column index and its
    // neighbour on the side away from `to`. Past either end the neighbour is the 0 or 360 boundary
    // and the target is halved. If the gap exceeds the target by more than 0.01, every column from
    // index back to, but not including, `to` moves toward that neighbour by the excess, capped at
    // amount. It returns false as soon as an angle would leave 0..360, by which point earlier
    // columns may already have moved.
    boolean shuffled = false;
    int addend = (index > to ? 1 : -1);
    Vec cvec = dataSet.vecAt(index);
    Vec avec = dataSet.vecAt(index+addend);
    double curArc = cvec.numAt(1);
    double separation = -1;
    int nextIndex = index+addend;
    int nColumns = dataSet.length();
    if ((nextIndex < 0) || (nextIndex >= nColumns)) {
      targetSep = targetSep/2;
    }
    double nextArc = (nextIndex < 0 
                        ? 0 
                        : nextIndex >= nColumns
                        ? 360 : avec.numAt(1));
    separation = Math.abs(curArc-nextArc);
    if ((separation-targetSep) > .01) {
      shuffled = true;
      double shufMax = Math.min(separation-targetSep,amount)*addend;
      for (int di = index; di != to; di -= addend) {
        cvec = dataSet.vecAt(di);
        double newAngle = cvec.numAt(1)+shufMax;
        if ((newAngle < 0) || (newAngle > 360)) {
          return false;
        }
        else {
          cvec.setAt(newAngle,1);
        }
      }
    }
    return shuffled;
  }

  /**
   * Widens the gap between columns at and at+1 to targetSep. Each pass tries ever more distant
   * columns, pushing those above at+1 upward and those below at downward, and stops after the
   * first shift that succeeds. vec1 and vec2 are the column Vecs themselves, so the check sees the
   * shifted angles. It returns false when no shift is possible before the gap is reached.
   */
  boolean createSeparationAt (int at,double amount,double targetSep,
                              Vec dataSet) {
    Vec vec1 = dataSet.vecAt(at);
    Vec vec2 = dataSet.vecAt(at+1);
    boolean satisfied = false;
    boolean shuffleOccurred = true;
    int length = dataSet.length();
    while (shuffleOccurred) {
      if (Math.abs(vec2.numAt(1)-vec1.numAt(1)) >= targetSep) {
        satisfied = true;
        break;
      }
      shuffleOccurred = false;
      for (int si=1; si<length; si++) {
        if ((((at+si) < length) 
             && shuffleAlongTo(at+si,amount,targetSep,at,dataSet))
            || (((at+1-si) >= 0)
                && shuffleAlongTo(at+1-si,amount,targetSep,at+1,dataSet))) {
          shuffleOccurred = true;
          break;
        }
        if (si == length-1) {
          shuffleOccurred = false;
        }
      }
    }
    return satisfied;
  }

  /**
   * Sorts a level's columns by angle and aims for 60% of even spacing, for example 43.2 degrees
   * for five columns. Whenever a neighbouring gap is short by more than a tenth of that target, it
   * widens the gap and rescans from the start; a gap that cannot be widened throws an Error.
   */
  void tuneLevel (int level) {
    Vec dataSet = nGramDirMap.vecAt(level);
    if (dataSet != null) {
      dataSet.sort(1);
      double targetSep = (360.0/dataSet.length())*0.6;
      double curSep;
      boolean newlySatisfied = true;
      while (newlySatisfied) {
        newlySatisfied = false;
        for (int i=0;i<dataSet.length()-1;i++) {
          curSep = Math.abs(dataSet.vecAt(i).numAt(1)-
                            dataSet.vecAt(i+1).numAt(1));
          if ((targetSep-curSep) > (targetSep*0.1)) {
            newlySatisfied
              = createSeparationAt(i,targetSep-curSep,targetSep,dataSet);
            if (! newlySatisfied) {
              throw new Error
                ("Failed to create separation of "+trunc(targetSep)+
                 " at "+i+" "+targetSep+" "+dataSet.apply("last"));
            }
            break;
          }
        }
      }
    }
  }

  /**
   * Draws a ring tree: each node sits level * 4 lines from the origin at its mapped angle, and
   * each drawn child gets a line from this node's point to its own point one ring out. It returns
   * true when this node or something below it was drawn, and then writes sym at the node and
   * records it in symbolsDrawn.
   */
  boolean makeNgramComs (int level,Vec dataStruct,String sym,
                         int xOrigin,int yOrigin) {
    // Leaves, at maxLevel or childless, always count as drawn.
    boolean result = level == maxLevel ? true : dataStruct.length() == 0;
    double levelGap = 4*charHeight;
    double y = yOrigin-(level*levelGap);
    double nextY = yOrigin-((level+1)*levelGap);
    Vec nextStruct;
    Vec nextPos;
    Vec dirs = nGramDirMap.vecAt(level);
    if (dirs != null) {
      // Angles are looked up by the subtree Vec itself, as makeNGramDirMap stored them.
      double dir = dirs.numOn(dataStruct); 
      Vec curPos = rotate(xOrigin,y,xOrigin,yOrigin,dir);
      int x2 = (int)(Math.round(curPos.numAt(0)));
      int y2 = (int)(Math.round(curPos.numAt(1)));
      if (level < maxLevel) {
        for (int i=0;i<dataStruct.length();i++) {
          nextStruct = dataStruct.vecAt(i).vecAt(1);
          if (makeNgramComs(level+1,nextStruct,dataStruct.vecAt(i).stringAt(0),
                        xOrigin,yOrigin)) {
            result = true;
            // A drawn child must have an angle in the next level's map; otherwise an Error names
            // the parent structure.
            if (nGramDirMap.vecAt(level+1).on(nextStruct) == null) {
              throw new Error("Missing dir value for "+dataStruct);
            }
            double nextDir = nGramDirMap.vecAt(level+1).numOn(nextStruct);
            nextPos = rotate(xOrigin,nextY,xOrigin,yOrigin,nextDir);
            int x3 = (int)(Math.round(nextPos.numAt(0)));
            int y3 = (int)(Math.round(nextPos.numAt(1)));
            if (level == 0) {
              // at level zero, lines start halfway out from the origin
              nextPos = rotate(xOrigin,yOrigin-(0.5*levelGap),xOrigin,yOrigin,nextDir);
              x2 = (int)(Math.round(nextPos.numAt(0)));
              y2 = (int)(Math.round(nextPos.numAt(1)));
            }
            addDrawCom(x2,y2,x3,y3,"line",new Vec("1",Color.blue));
          }
        }
      }
      if (result) {
        if (sym != null) {
          symbolsDrawn.addIfNew(sym);
          addDrawCom(x2,y2,sym,null);
        }
      }
    }
    return result;
  }

  /**
   * For each level index of refiner.levelPropsMap, takes that index's n-gram tree, centres its
   * rings 30 lines higher per level, assigns angles from an even share of 360 degrees, and draws
   * the tree. The level number is written in dark red at the centre, fitted to a four-line square
   * when a PGraphics exists. The Double option 1.0 becomes font style 1 in applyOptions, which is
   * Font.BOLD.
   */
  void makeNgramComs () {
    Vec.trace(">makeNgramComs");
    Color colorScheme = new Color(0.7f,0.0f,0.0f);
	  int w = charWidth;
    Font origFont = getFont();
    String level2String;
    int xStart = 100+(30*w);
    int yStart;
    Double wDouble = new Double(1.0);
    int fontSize;
    int baseFontSize = origFont.getSize();
    // An empty string at 70 pixels plus 27 lines reserves height below the first ring.
    addDrawCom(0,70+(charHeight*27),"",null);
    Vec dataStruct;
    int nElements;
    Vec opts;
    for (int l=0; l<refiner.levelPropsMap.length(); l++) {
      dataStruct = refiner.nGramTrees.vecAt(l);
      yStart = 50+Math.round((l+1)*charHeight*30);
      nElements = countTipNGrams(0,dataStruct);
      if (nElements > 0) {
        // arcInfo starts at angle 0 with one share per leaf: eight leaves give 45 degrees each.
        // nGramDirMap is replaced so angles from another level cannot be found.
        Vec arcInfo = new Vec("0.0 "+(360.0/nElements));
        nGramDirMap = new Vec();
        makeNGramDirMap(0,dataStruct,arcInfo);
        makeNgramComs(0,dataStruct,"",xStart,yStart);
      }
      if ((nElements > 0) || (countTipNGrams(0,dataStruct) > 0)) {
        level2String = ""+l;
        fontSize = baseFontSize;
        if (pg != null) {
          Font f = pg.getFontWhichFits(level2String,4*charHeight,4*charHeight);
          if (f != null) {
            fontSize = f.getSize();
          }
        }
        opts = new Vec(new Float(fontSize),colorScheme,wDouble);
        addDrawCom(xStart-(fontSize/3)+2,yStart-(fontSize/3),level2String,opts);
      }
    }
    Vec.trace("<makeNgramComs");
  }

  /**
   * Resets the per-build state and measures the font: charWidth is the width of "c", and levelGap
   * is six times max(charHeight, 6), so charHeight 16 gives 96. Mode and setting strings are
   * compared with ==, which matches only the identical String instance, not merely equal text. The
   * method is synchronized with applyDrawComs, so a paint never sees a half-built list.
   */
  synchronized void makeDrawComs () {
    done = new Vec();
    yOriginAtBottom = true;
    metrics = getFontMetrics(getFont());
    drawStartTime = System.currentTimeMillis();
    charWidth = metrics.stringWidth("c");
    charHeight = metrics.getHeight();
    levelGap = Math.max(charHeight,6)*6;
    int xOrigin = 10;
    drawMaxY = 0;
    drawMaxX = 0;
    Vec xPoints = new Vec();
    drawComs.setLength(0);
    String mode = this.mode;
    if (refiner.rp != null) {
      showActivationLevels
        = (refiner.rp.settings.on("showActivationLevels") == "yes");
      if (mode == null) {
        mode = refiner.rp.settings.stringOn("display");
      }
    }
    // A negative lapse point means no lapse filtering in hierarchy mode.
    unlapsedShows
      = (refiner.lapsePoint >= 0
         ? refiner.getUnlapsedShows()
         : null);
		 if ((refinements == null)
         || (refinements.length() == 0)) {
      refiner.showMessage("No refinements yet");
    }
    else if ((mode == "andOrTree") || (mode == "andor")) {
      makeRootExpansionComs();
    }
	  else if ((mode == "rules") || (mode == "definitions")) {
		  makeRuleComs();
	  }
    else if (mode == "hierarchy") {
      // In grid mode the refinement list is read as grid levels, each entry holding a Grid first.
      if (refiner.gridMode) {
        makeGridConstructionComs(0,refinements);
      }
      else {
        xPoints = makeHierarchyComs(0,xPoints,refiner.inputInformation,
                                  refinements,new Vec());
      }
    }
    else if (mode == "listing") {
      makeListingComs();
    }
    else if (mode == "grammar") {
      makeGrammarComs();
    }
    else if (mode == "n-grams") {
      makeNgramComs();
    }
    else if (mode == "tree") {
      // Tree mode draws downward from y 20 without the flip, starting from the symbol sequence of
      // the last refinement.
      yOffset = 20;
      yOriginAtBottom = false;
      Vec tops = refiner.getSymbolSequence(refinements.vecAt(-1));
      makeBranchComs(Color.red,tops,xOrigin);
    }
  }

  /**
   * Creates a PGraphics from the current Graphics when none exists yet, so builders can fit fonts,
   * then builds and requests a repaint. It runs on a new thread from the frame constructor and
   * from update.
   */
  public void run () {
    if ((pg == null) && (getGraphics() != null)) {
      pg= new PGraphics("",getGraphics(),getSize());
    }
    drawingDefaults = new Vec();
    makeDrawComs();
    repaint();
  }

  boolean inRange (int k,int min,int max) {
    return (k >= min) && (k <= max);
  }

  /**
   * Applies options from position i: a String sets the line style, a Float the font size, a Double
   * the font style through its int value, and a Color the color. It stops right after the first
   * option of class stopWhenFound and returns its index, or returns the length. For command
   * options it records each previous value in drawingDefaults: line style "1", the original size,
   * the original style or the previous color.
   */
  int applyOptions (Vec options,
                    int i,Class stopWhenFound,PGraphics pg) {
    // Used for both state and temporary state changes
    boolean trackDefaults = options != drawingDefaults;
    Font origFont = pg.getFont();
    Font f = origFont;
    Object opt;
    while (i < options.length()) {
      opt = options.at(i);
      if (opt instanceof String) {
        if (trackDefaults) {
          drawingDefaults.add("1");
        }
        pg.setLineStyle((String)opt);
      }
      else if (opt instanceof Float) {
        if (trackDefaults) {
          drawingDefaults.add((float)origFont.getSize());
        }
        f = f.deriveFont(((Number)opt).floatValue());
      }
      else if (opt instanceof Double) {
        if (trackDefaults) {
          drawingDefaults.add((double)origFont.getStyle());
        }
        f = f.deriveFont(((Number)opt).intValue());  
      }
      else if (opt instanceof Color) {
        if (trackDefaults) {
          drawingDefaults.add(pg.getColor());
        }
        pg.setColor((Color)opt);
      }
      if (opt.getClass() == stopWhenFound) {
        break;
      }
      i++;
    }
    // Font changes are combined and applied once, only when something changed.
    if (f != origFont) {
      pg.setNewFont(f);
    }
    return i;
  }

  // Synchronized like makeDrawComs, so a paint never reads the list while a run thread rebuilds it.
  synchronized void applyDrawComs (PGraphics pg) {
    Vec drawCom;
    Dimension d = getSize();
    // The visible window in drawing coordinates, from the scroll origin out to one panel size.
    int xmax = displayMinX+d.width, ymax = displayMinY+d.height;
    int shiftX = (displayMinX == -1 ? 0 : displayMinX), shiftY = (displayMinY == -1 ? 0 : displayMinY); // none on the eps pass (-1)
    pg.setColor(Color.white);
    pg.fillRect(0,0,d.width,d.height);
    for (int i=0; i<drawComs.length(); i++) {
      try {
        drawingDefaults = new Vec();
        drawCom = drawComs.vecAt(i);
        if (drawCom != null) {
          int x1 = drawCom.intAt(0); 
          // Without a third or fourth integer, the second point and the size equal the first
          // point, so text and image commands test as single points.
          int x2 = x1, w = x2;
          int y1 = drawCom.intAt(1); 
          int y2 = y1, h = y2;
          if (drawCom.hasIntAt(2)) {
            x2 = drawCom.intAt(2); w = x2; 
          }
          if (drawCom.hasIntAt(3)) {
            y2 = drawCom.intAt(3); h = y2; 
          }
          // The flip turns upward builder coordinates into screen coordinates: with drawMaxY 500,
          // y 20 is drawn at 480.
          if (yOriginAtBottom) {
            y1 = drawMaxY - y1;
            y2 = drawMaxY - y2;
          }
          // A scroll origin of -1 means no clipping and no shift; getEPSData sets both to -1 so the
          // whole picture is exported.
          if ((displayMinX != -1)
              && (displayMinY != -1)) {
            // A command is kept when it overlaps the window on at least one axis, counting an end
            // inside or a span across it; for example with a window of y 0..400, a line from y -50
            // to 500 is kept.
            if (! (inRange(y1,displayMinY,ymax)
                   || inRange(y2,displayMinY,ymax)
                   // include cases where either end is not in range but line is.
                   || ((Math.min(y1,y2) <= displayMinY)
                       && (Math.max(y1,y2) >= ymax))
                   || inRange(x1,displayMinX,xmax)
                   || inRange(x2,displayMinX,xmax)
                   || ((Math.min(x1,x2) <= displayMinX)
                       && (Math.max(x1,x2) >= xmax)))) {
              continue;
            }
          }
          x1 -= shiftX;
          y1 -= shiftY;
          x2 -= shiftX;
          y2 -= shiftY;
          // Text commands default to black, and their options start right after the text, at index
          // 3.
          if (drawCom.hasStringAt(2)) { 
            String text = drawCom.stringAt(2);
            pg.setColor(Color.black);
            if (drawCom.length() > 3) {
              applyOptions(drawCom,3,null,pg);
            }
            pg.drawString(text,x1,y1);
          }
          else if (drawCom.at(4) instanceof Image) {
            pg.setColor(Color.black);
            if (drawCom.length() > 3) {
              applyOptions(drawCom,3,null,pg);
            }
            // The width and height stored at indexes 2 and 3 are added to the corner here.
            pg.drawImage(((Image)drawCom.at(4)),x1,y1,x1+w,y1+h,this);
          }
          else {
            String type = drawCom.stringAt(4);
            if (type == "line") {
              if (drawCom.length() > 5) {
                // The first call stops after the first String, the line width, and the second
                // starts again at 5 and stops after the first Color; the style is reapplied and
                // then reset to "1" after drawing.
                applyOptions(drawCom,5,String.class,pg);
                applyOptions(drawCom,5,Color.class,pg);
              }
              pg.drawLine(x1,y1,x2,y2); 
              pg.setLineStyle("1");
            }
            else if ((type == "box")
                     || (type == "bar")) {
              // The first Color after the type fills a bar or outlines a box.
              applyOptions(drawCom,5,Color.class,pg);
              if (type == "box") {
                pg.drawRect(x1,y1,w,h);
              }
              else {
                pg.fillRect(x1,y1,w,h);
              }
            }
            else if (type == "blob") {
              applyOptions(drawCom,5,Color.class,pg);
              pg.fillOval(x1,y1,w,h); 
            }
            else if (type == "oval") {
              // The first Color fills the oval, and the search resumes after it for the outline
              // Color.
              int index = applyOptions(drawCom,5,Color.class,pg);
              pg.fillOval(x1,y1,w,h); 
              applyOptions(drawCom,index+1,Color.class,pg);
              pg.drawOval(x1,y1,w,h); 
            }
            else if (type == null) {
              throw new Error("null element in drawcom: "+drawCom);
            }
            else { // boxed label
              // Boxed label: the type string is drawn in bold inside a rectangle padded by a third
              // of the width of "x". Three successive Colors give the fill, the outline and the
              // text color.
              int textWidth = metrics.stringWidth(type);
              int textHeight = metrics.getHeight();
              int inset = metrics.stringWidth("x")/3;
              int index = applyOptions(drawCom,5,Color.class,pg);
              pg.fillRect(x1-3*inset,y1-(textHeight-2*inset),textWidth+4*inset,textHeight+inset);
              index = applyOptions(drawCom,index+1,Color.class,pg);
              pg.drawRect(x1-3*inset,y1-(textHeight-2*inset),textWidth+4*inset,textHeight+inset);
              index = applyOptions(drawCom,index+1,Color.class,pg);
              pg.setBoldFont();
              pg.drawString(type,x1,y1);
              pg.setPlainFont();
            }
          }
          // have to reset to default color and line style
          if (drawingDefaults.length() > 0) {
            applyOptions(drawingDefaults,0,null,pg);
          } 
        }
      }
      catch (ClassCastException e) {
        e.printStackTrace();      
      }
    }
  }

  /**
   * Rebuilds and repaints on a new background thread.
   */
  void update () {
    new Thread(this).start();
  }

  /**
   * The extent as [drawMaxX, drawMaxY], valid after the latest build.
   */
  Vec getSpaceUsed () {
    return new Vec(new Integer(drawMaxX),new Integer(drawMaxY));
  }

  /**
   * Replays the current commands into an EPS PGraphics sized to the drawing extent, with the
   * origin at -1 so applyDrawComs neither clips nor shifts, then restores the scroll origin.
   */
  public Vec getEPSData () {
    PGraphics pg = new PGraphics("EPS",getGraphics(),
                                 new Dimension(drawMaxX,drawMaxY));
    int sminX = displayMinX;
    int sminY = displayMinY;
    displayMinX = -1;
    displayMinY = -1;
    applyDrawComs(pg);
    displayMinX = sminX;
    displayMinY = sminY;
    return pg.getEPSData();
  }

  public void paintComponent (Graphics g) {
	super.paintComponent(g);
    Dimension d = getSize();
    // A fresh PGraphics wraps each paint's Graphics, and run and the builders also use it for font
    // fitting.
    pg = new PGraphics("",g,d);
    // The first paint fixes the origin at 0, which enables clipping and shifting in applyDrawComs.
    if (displayMinX == -1) {
      displayMinY = 0;
      displayMinX = 0;
    }
    if (drawComs.length() == 0) {
      makeDrawComs();
    }
    applyDrawComs(pg);
    g.setColor(Color.black);
    g.drawRect(0,0,d.width-1,d.height-1);
    // Resetting drawStartTime ends the timed window of the build done during this paint.
    drawStartTime = -1;
  }
}
