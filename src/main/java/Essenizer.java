import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;

import javax.imageio.ImageIO;
import javax.sound.midi.MetaEventListener;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.Sequencer;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import javax.swing.JPanel;

/**
 * A class for accessing data stored in the Essen Folksong databases and
 * converting it to Midi for sonification
 */
public class Essenizer extends JPanel 
  implements MouseListener, MouseWheelListener, KeyListener, Runnable {

  // This maintains a map of collection names and the subcollections they contain.
  Vec subsetMap = new Vec("[["+
                          "czech []] "+
                          "[danmark []] "+
                          "[deutschl/allerkbd []] "+
                          "[deutschl/altdeu1 []] "+
                          "[deutschl/altdeu2 []] "+
                          "[deutschl/ballad []] "+
                          "[deutschl/boehme []] "+
                          "[deutschl/dva []] "+
                          "[deutschl/erk []] "+
                          "[deutschl/fink []] "+
                          "[deutschl/kinder []] "+
                          "[deutschl/test []] "+
                          "[deutschl/variant []] "+
                          "[deutschl/zuccal []] "+
                          "[elsass []] "+
                          "[england []] "+           
                          "[france []] "+
                          "[italia []] "+
                          "[jugoslav []] "+
                          "[lothring []] "+
                          "[luxembrg []] "+
                          "[magyar []] "+
                          "[misc []] "+
                          "[nederlan []] "+
                          "[oesterrh []] "+
                          "[polska []] "+
                          "[romania []] "+
                          "[rossiya []] "+
                          "[schweiz []] "+
                          "[sverige []] "+
                          "[tirol []] "+
                          "[ukraina []] "+
                          "[derivations []]");


  // This maintains a map of composite names i.e., two or more songs that have
  // been derived by combining other instances. Each contains the instance names
  // of the songs from which it is derived. If the first element of each list
  // has an appended number (e.g., "boehme21") the composite name is built from
  // it and the numbers of the others (e.g., "boehme21+22+41"); otherwise the
  // names are joined with "+".
  Vec compositeMap =
    new Vec("[ "+
            "[jugos-short [jugos14 jugos56 jugos104]] "+
            "[czech-f#c# [czech04 czech06 czech09 czech10 "+
            "czech19 czech23 czech37]] "+
            "[czech-b- [czech03 czech08 czech11 czech15 czech28]]"+
            "]");

  int songNumber = 0;
  int defaultSongNumber = songNumber;
  String databaseName = subsetMap.vecAt(0).stringAt(songNumber);
  String defaultDatabaseName = databaseName;
  Vec songDetails = new Vec(); // indexed by song name, holds Vecs of parameters (e.g., 'kernCodes', 'title')
  Vec selectedSongNames = new Vec();
  int nPipsPerBar = 1024;
  Refiner refiner;
  Maker maker = null;
  Vec symbolProjections = null;
  Vec refinementProjections = null;
  int bestLevel = -1;
  Vec meanPrecision;
  Vec meanRecall;
  Vec meanF1;
  double precision, recall, f1;
 Sequencer sequencer = null;

  String kernServer = "kern.ccarh.org";


  // instantiation =================================================================================

  /**
   * Defines Essenizer objects
   * @param _r the appropriate enclosing Refiner
   */
  public Essenizer(Refiner _r) {
    _r.rp.showMessage("Adding essenizer");
    refiner = _r;
    setPreferredSize(new Dimension(400,300));
    addMouseListener(this);
    addMouseWheelListener(this);
    addKeyListener(this);
    grabFocus();
  }

  // subsets =================================================================================
  
  /**
   * Remember instance and reset some variables in order to show it and hear it
   */
  void setInstance(Vec _codes, String _name) {
    Vec.trace(">setInstance ("+_codes.length()+") "+_name);
    Vec details = new Vec(); details.add("kernCodes",_codes);
    // The current database is remembered only when leaving a real collection, so repeated
    // instances still return to the last real database in resetDatabase.
    if (databaseName != "derivations") {
      defaultDatabaseName = databaseName;
      defaultSongNumber = songNumber;
    }
    databaseName = "derivations";
    if (subsetMap.on(databaseName) == null)
      throw new Error("No such database "+databaseName);
    // A name that already has details (a song or an earlier instance) gets "#" plus the new list
    // length, e.g. the third entry of a list of two becomes "name#3".
    if (songDetails.on(_name) != null) {
      _name += "#"+ (subsetMap.vecOn(databaseName).length()+1);
    }    
    subsetMap.vecOn(databaseName).add(_name);
    details.add("header","Name: "+_name);
    // The new instance is appended last, so this index makes getSongName return it for the details
    // entry below.
    songNumber = subsetMap.vecOn(databaseName).length()-1;
    songDetails.add(getSongName(),details);
    // Unnamed instances are stored but neither rendered nor played.
    if (_name != "unnamed") {
      new Thread(this).start();
      playSong(translateToMidi(_codes));
    }
    // Pauses for a second after starting image building and playback.
    try {Thread.currentThread().sleep(1000);} catch (Exception e) {}
    Vec.trace("<setInstance");
  }

  // data access =================================================================================

  /**
   * Write data to a file under the current database's data directory
   * @param _v the data to be written out
   * @param _filename name of the file to be written to
   */
  void saveTo(Vec _v, String _filename) {
    if (refiner.canAccessDisk()) {
      File f = new File("data/kern/"+databaseName+"/"+_filename);
      File d = f.getParentFile();
      // The grandparent directory is created first because mkdir makes only one level.
      if (!d.getParentFile().exists())
        d.getParentFile().mkdir();
      if (!d.exists())
        d.mkdir();
      _v.write(new File(d,_filename),false);
    }
  }

  /**
   * Get a stream from which kern codes for the specified song can be read
   */
  InputStream getKernInputStream(String _format) {
    InputStream result = null;
    try {
      String request = 
        "http://"+kernServer+
        "/cgi-bin/ksdata?l=essen/europa/"+databaseName+
        "&file="+getSongName()+".krn"+
        "&f="+_format;
      result = (new URL(request)).openStream();
    } catch (Exception _e) {_e.printStackTrace();}
    return result;
  }

  /**
   * Get the names of songs contained in the specified subset;
   * if these are unknown, download them from the kern server
   * and save them in the data subdirectory 
   * @return a Vec of song names in which string numbers correspond
   * to kern file (.krn) numbers
   */
  Vec getSongNames() {
    // An empty list in subsetMap means the names are not known yet and must be fetched.
    Vec result = subsetMap.vecOn(databaseName);
    if (result == null || result.length() == 0)
      try {
        String request =
          "http://"+kernServer+"/cgi-bin/ksdata?l=essen/europa/"+
          databaseName+"&format=abcplus";
        result = new Vec((new URL(request)).openStream(),false);
        for (int i=0; i<result.length(); i++) {
          // Only the last "/" separated part of each returned line is kept, and ".krn" is dropped,
          // so a path ending "x0001.krn" becomes "x0001".
          String song = 
           new Vec(result.stringAt(i),"/",1).stringAt(-1);
          if (song.endsWith(".krn"))
            song = song.substring(0,song.length()-4);
          result.setAt(song,i);
        }
        // This Error is not an Exception, so it escapes the catch below.
        if (result.length() == 0)
          throw new Error("Cannot get song names from "+databaseName);
        saveTo(result,"names");
        subsetMap.add(databaseName,result);
      } catch (Exception e) {throw new Error("Cannot get song names from "+databaseName,e);} // never an empty list to index
    return result;
  }
  /**
   * The name of the current song
   * @return database-relative name of current song
   */
  String getSongName() {
    // songNumber must be within the name list of databaseName.
    return getSongNames().stringAt(songNumber);
  }

  // composites =================================================================================

  /**
   * Separate a song name into its name and trailing digits (e.g.,
   * via ("boehm10") ==> new Vec("boehm","10") )
   * @param _songName the song name to be parsed
   * @return a vec of the name and number of _songName
   */
  Vec parseSongName(String _songName) {
    Vec result = null;
    // The split is at the first digit, so "boehm10" gives "boehm" and "10"; a name with no digit
    // gives null.
    for (int i=0; i<_songName.length(); i++)  
      if (Character.isDigit(_songName.charAt(i))) { 
        result = new Vec(_songName.substring(0,i),
                         _songName.substring(i,_songName.length()));
        break;
      }
    return result;
  }

  /**
   * Get a name for a composite song composed of the specified songs
   * @param _songNames a Vec of names to be concatenated into a composite name
   * @return composite name
   */
  String getCompositeName(Vec _songNames) {
    Vec.trace(">getCompositeName "+_songNames);
    Vec firstNameParts = parseSongName(_songNames.stringAt(0));
    String result = null;
    // With a numbered first name, later names contribute only their digits, e.g. boehme21,
    // boehme22, boehme41 give "boehme21+22+41"; a later name without digits makes parseSongName
    // return null and this throws.
    if (firstNameParts != null) {
      result = _songNames.stringAt(0);
      for (int i=1; i<_songNames.length(); i++) 
        result += "+"+parseSongName(_songNames.stringAt(i)).stringAt(1);
    } else
      result = _songNames.toString("+");
    Vec.trace("<getCompositeName "+result);
    return result;
  }

  // general access  =================================================================================

  /**
   * The details (including various encodings) of the current song
   * @return current song info Vec
   */
  Vec getSongDetails() {
    return songDetails.getVecOn(getSongName());
  }

  /**
   * A Vec with keys of all keys present in the database (as specified in the
   * "key" field, values of which are Vecs of song names in that database in that key
   * @return get keys-to-songs index for current database
   */
  Vec getSongsByKey() {
    Vec songs = getSongNames();
    Vec result = new Vec();
    // This loop walks songNumber through the whole database because getKernCodes and
    // getSongDetails read it, and resets it to 0 afterwards.
    for (songNumber=0; songNumber<songs.length(); songNumber++) {
      Vec codes = getKernCodes(false);
      Vec song = getSongDetails();
      if (song.on("key") != null)
        result.getVecOn(song.on("key")).add(
                                            new Vec(getSongName(),codes.length()+""));
    }
    songNumber = 0;
    return result;
  }
  
  /**
   * Downloads Kern codes if necessary
   * @return all known kern symbols for current song
   */
  Vec getKernCodes(boolean _new_thread) {
    Vec codes = getSongDetails().vecOn("kernCodes");
    // Derived songs have no server file, so their codes are never downloaded.
    if (codes == null && databaseName != "derivations") {
      // not downloaded yet
      InputStream data = getKernInputStream("kern");
      BufferedReader reader =  new BufferedReader(new InputStreamReader(data));
      Vec kernLines = new Vec(reader,false);
      saveTo(kernLines,getSongName()+".krn");
      codes = parseKernData(kernLines);
      // Score images are built on a separate thread, since they need more server requests.
      if (_new_thread)
        new Thread(this).start();
    }
    return codes;
  }

  // derivation and rendering =========================================================

  /**
   * Access phrase boundaries from the Kern file at the current song number
   * @return a Vec of kern code indices
   */  
  Vec getSpecifiedPhraseBoundaries() {
    Vec.trace(">getSpecifiedPhraseBoundaries");
    Vec result = getSongDetails().vecOn("phraseBoundaries");
    Vec.trace("<getSpecifiedPhraseBoundaries "+result);
    return result;
  }

  String getSongTitle() {
    return getSongDetails().stringOn("title");
  }

  /**
   * Recursively walks the refinement hierarchy from level _level down; _boundaries slot 0 is the
   * running position in kern codes and slot k holds the current index into level k.
   */
  void setProjectedBoundaries(Vec _boundaries, int _level) {
    int left = _boundaries.intAt(0);
    int i = _boundaries.intAt(_level); // pos in levels
    Pattern p = null; 
    Vec levelSymbols = refiner.refinements.vecAt(_level); // all below at this level
    String name = null;
    if (levelSymbols.length() > i) {
      name = levelSymbols.stringAt(i);
      _boundaries.setAt(i+1,_level);
      p = refiner.getPatternNamed(name);
      // When the same symbol also appears at the level below, it is a single pass-through and is
      // expanded once instead of once per spec element.
      if (_level > 0 && 
          name == refiner.refinements.vecAt(_level-1).stringAt(_boundaries.intAt(_level-1)))  
        setProjectedBoundaries(_boundaries,_level-1);
      else if (p != null)
        for (int i2=0; i2<p.spec.length(); i2++) {
          setProjectedBoundaries(_boundaries,_level-1);
      }
    }
    // Each symbol above level 0 covers codes from left to one before the new position; a one-code
    // span is stored as a single index.
    if (_level > 0) {
      Vec span = new Vec(new Integer(left),new Integer(_boundaries.intAt(0)-1));
      if (p != null)
        symbolProjections.getVecOn(name).add(span);
      if (span.intAt(1) == span.intAt(0))
        span.delete(1);
      refinementProjections.getVecAt(_level).addAll(span);
    }
  }

  Vec setProjectedBoundaries(Vec _specifiedBoundaries) {
    symbolProjections = new Vec();
    refinementProjections = new Vec();
    int k = refiner.refinements.length();
    // Starts with a boundary Vec of k entries after position 0 and descends from the top level.
    setProjectedBoundaries(new Vec(new Integer(0),k),k-1);
    refinementProjections.setAt(new Vec(),0);
    // get rid of over-generated levels
    for (int i=1; i<refinementProjections.length(); i++)
      refinementProjections.vecAt(i).delete(-1);
    return refinementProjections;
  }    

  double getScore(Vec _generatedBoundaries, Vec _specifiedBoundaries) {
    Vec.trace(">getScore "+_generatedBoundaries+" "+_specifiedBoundaries);
    double hits = 0;
    double misses = 0;
    for (int i=0; i<_generatedBoundaries.length(); i++)
      if (_specifiedBoundaries.hasMember(_generatedBoundaries.intAt(i)))
        hits++;
      else
        misses++;
    // An empty generated or specified list divides by zero and gives NaN or infinity; f1 is NaN
    // when both precision and recall are 0.
    double precision = hits / _generatedBoundaries.length();
    double recall = hits / _specifiedBoundaries.length();
    double f1 = (2*precision*recall)/(precision+recall);

    this.precision = precision;
    this.recall = recall;
    this.f1 = f1;

    Vec.trace("<getScore "+recall);
    // Only recall is returned; the best level is chosen by recall while precision and f1 are kept
    // in fields.
    return recall;
  }
  
  /**
   * Scores the phrase boundaries derived from a level of the refinement
   * hierarchy against the piece-specific phrase boundaries; sets precision,
   * recall and f1 and returns the recall.
   * @param _level refinement level; if -1 then the best level is sought
   * and stored in bestLevel
   */
  public double setPhrasePredictionScores(int _level) {
    Vec.trace(">setPhrasePredictionScores "+_level);
    double result = -1;
    if (getSongDetails() != null) {
      // Scoring needs a hierarchy whose top level has exactly one symbol.
      if (refiner.refinements.hasVecAt(-1) &&
          refiner.refinements.vecAt(-1).length() == 1) { 
        Vec specifiedBoundaries = getSpecifiedPhraseBoundaries();
        setProjectedBoundaries(specifiedBoundaries);
        double bestScore = -1;
        if (_level == -1) {
          // Level 0 is skipped because its projections are cleared to an empty Vec.
          bestLevel = 1; 
          for (int i=1; i<refinementProjections.length(); i++)
            if (refinementProjections.at(i) != null)                
              for (int j=0; j<=1; j++) {
                double score =
                  getScore(refinementProjections.vecAt(i),
                           specifiedBoundaries);
                if (score > bestScore) {
                  bestLevel = i;
                  bestScore = score;
                }
              }     
          _level = bestLevel;
        }
        if (_level >= 0 && refinementProjections.vecAt(_level) != null)
          result = getScore(refinementProjections.vecAt(_level),
                            specifiedBoundaries);
      }
    }
    Vec.trace("<setPhrasePredictionScores "+result);
    return result;
  }

  /**
   * Default to automatically choosing the best level for scoring
   */
  void setPhrasePredictionScores() {
    setPhrasePredictionScores(-1);
  }

  /**
   * Read in stats from the previous testAll run, copy them to the clipboard
   * as a LaTeX table and write the recall scores out as a graph
   */
  void showPhrasePredictionResults() {
    Vec stats = 
      new Vec(new File("essenPhrasePredictionStats.txt"),true);
    Vec offers = new Vec("[[mode histogram][gnuplotPersists yes]]");
    double trunc1 = trunc(stats.numOn("meanPrecision"));
    double trunc2 = trunc(stats.numOn("meanRecall"));
    double trunc3 = trunc(stats.numOn("meanF1")); 
    Vec precisionSeries = new Vec();
    Vec recallSeries = new Vec();
    Vec f1Series = new Vec();
    Vec labelsX = new Vec();
    Vec latex = new Vec("\\X \\begin{table}[h]"+
                        "\\begin{tabular}{l|lll} \\hline",
                        "Sub-corpus & Precision & Recall & F1 \\\\ \\hline");
    Vec points = new Vec();
    for (int i=0; i<subsetMap.length(); i++) {
      String name = subsetMap.vecAt(i).stringAt(0);
      Vec row = stats.vecWithHead(name);
      if (row != null) {
        int nSongs = row.intAt(1);
        double prec = row.numAt(2);
        double recall = row.numAt(3);
        double f1 = row.numAt(4);
        precisionSeries.add(new Vec(new Integer(i),new Double(trunc(prec))));
        recallSeries.add(new Vec(new Integer(i),new Double(trunc(recall))));
        f1Series.add(new Vec(new Integer(i),new Double(trunc(f1))));
        points.add(new Vec(new Integer(i),new Double(row.numAt(6)/nSongs)));
        labelsX.add(name);
        latex.add(name+" & "+trunc(prec)+" & "+trunc(recall)+" & "+trunc(f1)+" \\\\ ");
      }
    }
    latex.add("\\hline \\end{tabular}\\caption{Phrase-prediction scores}\\end{table} \\X");
    refiner.rp.setSystemClipboardContents(latex.toString("\n"));
    offers.addAll(new Vec("["+
                          "[name0 recall]"+
                          "[nameX Sub-corpus]"+
                          "[minY 0]"+
                          "[maxY 1.0]"+
                          "[title ~Phrasing/transform~correspondence~]"+
                          "[labelsX "+labelsX+
                          "]"+
                          "]"
                          ));
    new Vec(recallSeries)
      .writeAsGraph(new File("pics","temp.eps"),offers);
  }

  public double test(int _i, int _level) {
    Vec codes = getKernCodes(false);
    refiner.absorb(codes,getSongName(),true,null);
    setPhrasePredictionScores(_level);
    System.out.println("___ #"+_i+" "+getSongName()+
                       " from "+databaseName+
                       ", precision "+Math.round(precision*100)+"%"+
                       ", recall "+Math.round(recall*100)+"%");
    return f1;
  }

  Vec setComposite(Vec _composites, String _name) {
    Vec.trace(">setComposite "+_composites+" "+_name);
    Vec result = new Vec();
    Vec songNames = getSongNames();
    for (int i=0; i<_composites.length(); i++) {
      songNumber = songNames.indexOf(_composites.stringAt(i));
      result.addAll(getKernCodes(false));
      result.add(".");
    }
    if (_name == null)
      _name = getCompositeName(_composites);
    setInstance(result,_name);
    Vec.trace("<setComposite ("+result.length()+")");
    return result;
  }

  public void testAll() {
    int level = -1; // level at which to score -1 for 'use highest-scoring level' 
    Vec result = new Vec();
    Vec stableEvals = new Vec();
    Refiner savedRefiner = refiner;
    // The last subsetMap entry must stay "derivations" for this count to exclude it.
    int dbSize = subsetMap.length()-1; // ignore the "derivations" database
    meanPrecision = new Vec();
    meanRecall = new Vec();
    meanF1 = new Vec();
    for (int i=0; i<dbSize; i++) {
      databaseName = subsetMap.vecAt(i).stringAt(0);
      Vec names = getSongNames();
      Vec recalls = new Vec();
      Vec precisions = new Vec();
      Vec f1s = new Vec();
      Vec bestLevels = new Vec();
      int nStableEvals = 0; // pieces for which recall == 1 and precision >= .2
      for (songNumber=0; songNumber<names.length(); songNumber++) {
        // new refiner for every piece
        refiner = new Refiner(savedRefiner.rp);
        test(songNumber,-1);
        // at a fixed level, skip pieces that are not fully recalled
        if (level > 0 && recall < 1) 
          continue;
        // A piece counts as stable when every specified boundary is found and at least one in five
        // generated boundaries is correct.
        if (recall >= 1 && precision >= .2) {
          nStableEvals++;
          stableEvals.add(getSongName());
        }
        test(songNumber,level);
        recalls.add(recall); 
        precisions.add(precision); 
        f1s.add(f1);
        bestLevels.add(bestLevel);
        meanRecall.add(recall);
        meanPrecision.add(precision);
        meanF1.add(f1);
        // Clearing details per song limits memory, but means codes are downloaded again if
        // revisited.
        songDetails = new Vec();
        repaint();
      }
      Vec measures = 
        new Vec(databaseName,
                new Integer(names.length()),
                new Double(precisions.average()),
                new Double(recalls.average()));
      measures.addAll(new Vec(new Double(f1s.average()),
                              new Integer((int)bestLevels.average()),
                              new Integer(nStableEvals)));
      result.add(measures);
      result.printAsData();
    }
    result.add("meanPrecision",new Double(meanPrecision.average()));
    result.add("meanRecall",new Double(meanRecall.average()));
    result.add("meanF1",new Double(meanF1.average()));
    result.add("perfectCases",stableEvals);
    if (level != -1)
      result.add("refinementPredictionLevel",new Integer(level));
    result.write(new File("essenPhrasePredictionStats.txt"),true);
    showPhrasePredictionResults(); // this is where data gets parsed and represented
    refiner = savedRefiner;
    songNumber = 0;
  }

  // display =========================================================

  public void paintComponent (Graphics _g) {
    super.paintComponent(_g);
    int lineHt = _g.getFontMetrics(_g.getFont()).getHeight()+3;  
    Dimension sz = getSize();
    _g.setColor(Color.white);
    _g.fillRect(0,0,sz.width,sz.height);
    _g.setColor(Color.black);
    getKernCodes(true);
    Vec details = getSongDetails();
    if (details == null)
      _g.drawString("Accessing data...", 10, 1*lineHt);
    else {
      int i=1;
      if (details.on("header") != null)
        _g.drawString(details.stringOn("header"), 10, lineHt*i++);
      if (details.on("title") != null)
        _g.drawString("Title: "+details.on("title"), 10, lineHt*i++);
      Vec codes = details.vecOn("kernCodes");
      if (codes != null)
        _g.drawString("Codes ("+codes.length()+"): "+codes.toString(" "), 10, lineHt*i++);
      if (details.on("meter") != null)
        _g.drawString("Meter: "+details.on("meter"), 10, lineHt*i++);
      if (details.on("key") != null)
        _g.drawString("Key: "+details.on("key"), 10, lineHt*i++);
      if (details.on("crammed-score") instanceof Image) {
        Image img = (Image)details.on("crammed-score");
        _g.drawRect(9,lineHt*i-1,img.getWidth(this)+2,img.getHeight(this)+2);
        _g.drawImage(img,10,lineHt*i,this);
      }
    }
  }

  // input =================================================================================    

  public void mouseWheelMoved(MouseWheelEvent _e) {
    resetDatabase();
    int rot = _e.getWheelRotation();
    // Java's % keeps the sign, so Math.abs folds negative offsets back to a valid index; going
    // below 0 from song 0 lands on song 1, not the last song.
    int newSongNumber = (songNumber-rot) % getSongNames().length();
    setSong(Math.abs(newSongNumber));
  }

  void resetDatabase() {
    if (databaseName == "derivations") {
      databaseName = defaultDatabaseName;
      songNumber = defaultSongNumber;
    }
    if (sequencer != null)
      sequencer.stop();
  }

  void setSong(int _songNumber) {
    Vec.trace(">setSong "+_songNumber);
    songNumber = Math.max(0,Math.min(getSongNames().length()-1,_songNumber));
    repaint();
    Vec.trace("<setSong");
  }

  public void keyTyped(KeyEvent _e) {}
  public void keyPressed(KeyEvent _e) {}
  public void keyReleased(KeyEvent _e) {
    Vec.trace(">keyReleased");
    int kc = _e.getKeyCode();
    if (kc == KeyEvent.VK_UP) 
      setSong(songNumber+1);
    else if (kc == KeyEvent.VK_DOWN) 
      setSong(songNumber-1);
    else if (kc == KeyEvent.VK_RIGHT || kc == KeyEvent.VK_LEFT ) {
      // step to the neighbouring database, never onto "derivations"
      int offset = kc == KeyEvent.VK_RIGHT ? +1 : -1;
      offset += subsetMap.indexOf(subsetMap.vecWithHead(databaseName));
      // The upper bound is length-2, so arrow keys never select the final "derivations" entry.
      offset = Math.max(0,Math.min(offset,subsetMap.length()-2));
      databaseName = subsetMap.vecAt(offset).stringAt(0);
      setSong(0);
    } else if (kc ==  KeyEvent.VK_SPACE) {
      if (sequencer != null && sequencer.isRunning())
        sequencer.stop();
      else 
        playSong(translateToMidi(getKernCodes(false)));
    }
    repaint();
    Vec.trace("<keyReleased");
  }

  // tools =================================================================================

  String getKernFileNum (String _song) {
    String result = _song;
    for (int i=0; i<_song.length(); i++)  
      if (_song.charAt(i) == '0' || !Character.isDigit(_song.charAt(i))) continue;
      else {
        result = _song.substring(i,_song.length());
        break;
      }
    return result;
  }

  double trunc (double _x) {return Refiner.trunc(_x);}

  // mouse =================================================================================

  public void mousePressed(MouseEvent _e) {requestFocusInWindow();}  // a click gives the panel the arrow keys
  public void mouseClicked(MouseEvent _e) {}
  public void mouseExited(MouseEvent _e) {}
  public void mouseEntered(MouseEvent _e) { }
  public void mouseReleased(MouseEvent _e) {
    Vec offers = new Vec("play stop selectDatabase selectSong(s) "+
                         "deriveGroupModel showScore "+
                         "save maker importKernData playKern "+
                         "showKeyGroups");
    if (refiner.rp != null && !refiner.rp.isApplet()) 
      offers.addAll(new Vec("showEncodings showPhrasePrediction test testAll"));

    Point p = getLocationOnScreen();
    String result = 
      offers.showAsMenu(null,_e.getX()+p.x,_e.getY()+p.y);
    if (result == "testAll"){ 
      testAll(); 
    } else if (result == "test")  {
      test(songNumber,-1);
      (new Vec("Precision="+(trunc(precision))+
               " Recall="+trunc(recall)+
               " f1="+trunc(f1)+
               " bestLevel="+bestLevel)).showAsData("stats");
    } else if (result == "play") 
      playSong(translateToMidi());
    else if (result == "playKern") 
      playWebsiteVersion();
    else if (result == "stop") {
      if (sequencer != null)
        sequencer.stop();
    } else if (result == "showPhrasePrediction") 
      showPhrasePredictionResults();
    else if (result == "test") {
      try {
        String code = URLEncoder.encode("[c d f e g ]","UTF-8");
        URL url = new URL("http://clef.cs.ubc.ca/scripts/salieri/gifserv.pl?gmndata="+code);
        BufferedImage image = ImageIO.read(url);
      } catch (Exception e) {e.printStackTrace();}
    } else if (result == "showEncodings") {
      new Vec(getKernInputStream("gmn"),false).showAsText("gmn");
      new Vec(getKernInputStream("kern"),false).showAsText("kern");
      getGMNcodes(getKernCodes(false),false,getSongDetails()).showAsText("non-crammed gmn");
      getGMNcodes(getKernCodes(false),true,getSongDetails()).showAsText("crammed gmn");
      if (refiner.rp != null)
        refiner.rp.setSystemClipboardContents(getKernCodes(false).toString(" "));
    } else if (result == "showKeyGroups") 
      getSongsByKey().showAsText("params for "+databaseName);
    else if (result == "selectDatabase") { 
      songNumber = 0;
      Object o = subsetMap.apply("first").showAsMenu();
      if (o != null)
        databaseName = (String)o;
    } else if (result == "maker") {
      if (maker != null && !maker.rootSymbols.equals(refiner.refinements.vecAt(-1))) {
        maker.frame.setVisible(false);
        maker = null;
      }
      if (refiner.refinements.length() == 0)
        new Vec("No refinement hierarchy").showAsInfo();
      else {
        if (maker == null || !maker.frame.isVisible()) {
          System.out.print("Creating new Maker window\n");
          maker = new Maker(refiner.refinements.vecAt(-1),this);
        }
        maker.frame.setVisible(true);
      }
    } else if (result == "selectSong(s)") {
      Vec allSongNames = getSongNames();
      selectedSongNames = allSongNames.showAsCheckList();
      System.out.println(selectedSongNames);
      if (selectedSongNames != null && selectedSongNames.length() == 1) {
        songNumber = allSongNames.indexOf(selectedSongNames.stringAt(0));
      } else {
        String defaultCompositeName = null;
        if (selectedSongNames == null || selectedSongNames.length() == 0) {
          defaultCompositeName = compositeMap.apply("first").showAsMenu();
          if (defaultCompositeName != null)
            selectedSongNames = compositeMap.vecOn(defaultCompositeName);
        }
        if (selectedSongNames != null && selectedSongNames.length() > 0)
          setComposite(selectedSongNames,defaultCompositeName);
      }
    } else if (result == "deriveGroupModel") {
      if (refiner.getRefinementHierarchy(getSongName()) != null) {
        String baseName  = selectedSongNames.showAsMenu("Select base",p.x,p.y);
        int baseSongNumber = selectedSongNames.indexOf(baseName);
        if (databaseName == "derivations")
          databaseName = defaultDatabaseName;
        if (baseSongNumber != -1) {
          if (selectedSongNames.equals(getSongNames()))
            baseName += ".";
          refiner.deriveGroupModel(baseName,baseSongNumber,"0r");
        }
      }      
    } else if (result == "importKernData") {
      setInstance(refiner.rp.getInputData().copy(),refiner.rp.absorptionSettings.stringOn("inputName"));
    } else if (result == "showScore") {
      Vec song = getSongDetails(); 
      if (song.on("score") == null)
        new Vec("Score image not built yet").showAsInfo();
      else {
        Image score = (Image)song.on("score");
        new ScoreView(score,getSongName());
      }
    } else if (result == "save") {
      Vec song = getSongDetails(); 
      String title = getSongName();
      File f = refiner.saveData(translateToMidi(),"data",title+".mid",this);
      if (f == null)
        f = new File("data",title+".mid");
      String savedName = f.getName();
      savedName = savedName.substring(0,savedName.length()-4);
      Object scoreImage = song.on("score");
      refiner.saveData(scoreImage,"pics",savedName+"-score.jpg",this); 
      Object smallImage = song.on("score-small");
      refiner.saveData(smallImage,"pics",savedName+"-score-small.jpg",this); 
      Object crammedImage = song.on("crammed-score");
      refiner.saveData(crammedImage,"pics",savedName+"-crammed-score.jpg",this); 
    }
    repaint();
  }

  // sound =============================================================================

  /**
   * Get and open the MIDI sequencer, optionally adding a meta event listener
   */ 
  void setSequencer(MetaEventListener _l) {
    try {
      if (sequencer == null)
        sequencer = MidiSystem.getSequencer();
      sequencer.open();
      if (_l != null)
        sequencer.addMetaEventListener(_l);
    } catch (Exception e) {e.printStackTrace();}
  }

  void playSong(Sequence _s) {
    try {
      setSequencer(null);
      if (sequencer.isRunning())
        sequencer.stop();
      sequencer.setSequence(_s);
      sequencer.start();
    } catch (Exception _e) {_e.printStackTrace();}
  }

  public void playWebsiteVersion() {
    try {
      InputStream is = getKernInputStream("midi");
      playSong(MidiSystem.getSequence(is));
    } catch (Exception e) {e.printStackTrace();}
  }

  // images ======================================================================

  int getEffectiveHeight(BufferedImage _image, int _trim) {
    int result = -1;
    // Finds where the rendered score ends: the first dark pixel from the bottom, ignoring _trim
    // rows and 20 columns at each side, plus 30 rows of margin, capped at h-_trim. Returns -1 for
    // an all-light image.
    int h = _image.getHeight();
    int w = _image.getWidth();
    ColorModel cm = ColorModel.getRGBdefault(); // the model of getRGB's values, whatever the image's own
    // scan upwards from the bottom for the first dark pixel
    for (int y=h-_trim; y>0 && result==-1; y--)  
      for (int x=20; x<w-20 && result==-1; x++) {
        if (cm.getComponents(_image.getRGB(x,y),null,0)[0] < 100) {
          result = Math.min(h-_trim,y+30);
          break;
        }
      }
    return result;
  }

  /**
   * Translate given GMN codes to an image
   */ 
  BufferedImage getImage(Vec _code, boolean _scale, int _width, int _height) {
    // request must be URLencoded, e.g., spaces must be converted to +'s
    BufferedImage result = null;
    try {
      int left = 1;
      int top = 40;
      String encoded = URLEncoder.encode(_code.toString(),"UTF-8");
      String request = 
        "http://clef.cs.ubc.ca/scripts/salieri/gifserv.pl?"+
        (_scale ? "zoom=0.85" : "") +
        "&gmndata="+encoded; 
      result = ImageIO.read(new URL(request));
      if (result == null)
        return null;
      int width = result.getWidth(this)-left*2;
      // The top 40 rows and 1 column at each side are cut off; a -1 from getEffectiveHeight gives
      // a negative height and the BufferedImage constructor throws.
      int height = getEffectiveHeight(result,30)-top;
      height = _scale ? Math.min(height,120) : height ;
      // Passing -1 for width keeps the cropped size rather than stretching to a given size.
      if (_width == -1) {
        _width = width;
        _height = height;
      }
      BufferedImage newResult = new BufferedImage(_width,_height,result.getType());
      Graphics g = newResult.getGraphics();
      g.drawImage(result, 0, 0, _width, _height, left, top, left+width, top+height,this); 
      result = newResult;
    } catch (Exception e) {e.printStackTrace();}
    return result;
  }

  /**
   * Get score images from the GMN server for display
   */
  void makeImages() {
    BufferedImage image = null;
    String name = getSongName();
    // The song's details are taken once by name, so a song changed meanwhile can't get these images.
    Vec details = songDetails.getVecOn(name);
    Vec gmnCode;
    Vec kernCode = details.vecOn("kernCodes");
    if (kernCode != null) {
      gmnCode = getGMNcodes(kernCode,true,details);
      image = getImage(gmnCode,true,-1,-1);
      details.add("crammed-score",image);
      gmnCode = getGMNcodes(kernCode,false,details);
      image = getImage(gmnCode,false,-1,-1);
      details.add("score",image);
      // Shrinks by 10% steps until the width is at most 200, keeping the aspect ratio; a null
      // score image throws here.
      double width = image.getWidth(this);
      double height = image.getHeight(this);
      while (width > 200) {          
        width *= .9;
        height *= .9;
      }
      Image scaled = 
        image.getScaledInstance((int)width,(int)height,Image.SCALE_SMOOTH); 
      image = new BufferedImage ((int)width,(int)height,image.getType());
      image.getGraphics().drawImage(scaled,0,0,this);
      details.add("score-small",image);
    }
    repaint();
  }

  public void run() {
    makeImages();
  }

  // from files, Vecs, and System.in  =================================================================================

  
  String curlyOpen = "{";
  String curlyClose = "}";

  Vec parseKernCode(String _s) {
    Vec result = null;
    try {
      String duration = "";
      String pitch = "";
      String accidental = "";
      char c = ' ';
      int i = 0;
      int l = _s.length();
      // A leading '[' marks the start of a tie and is skipped so the duration digits parse.
      if (_s.charAt(0) == '[') // tied note
        i++;
      // The duration keeps its dots, e.g. "4.cc#" parses to ["4.", "cc", "#"].
      while (i<l && (Character.isDigit(c = _s.charAt(i)) || c == '.')) {
        i++;
        duration += c;
      }
      // The pitch is its first letter and that letter's repeats ("cc", "CC"), so marks after it
      // such as beam letters "L" and "J" or a fermata ';' stay out of the octave count; 'n' is
      // excluded because it is the natural sign, not a pitch letter.
      while (i<l && (Character.isLetter(c = _s.charAt(i)) || c == ';' || c == 'r') && 
             c != 'n' && (pitch.length() == 0 || c == pitch.charAt(0))) { // 'n' belongs to the accidental
        if (c == ']') // end of tied note
          break;
        i++;
        pitch += c;
      }
      if (c == ']') // end of tied note
        i++;
      while (i<l && ((c = _s.charAt(i)) == '#' || c == '-' || c == 'n')) {
        i++;
        accidental += c;
      }
      result = new Vec(duration,pitch,accidental);
    } catch (Exception e) {e.printStackTrace();}
    return result;
  }
  
  Vec parseKernData(Vec _v) {
    Vec result = new Vec();
    Vec info = new Vec();
    long time = 0;
    Vec phrases = new Vec();
    Vec tiedNotes = new Vec();
    Vec measures = new Vec();
    for (int i=0; i<_v.length(); i++) {
      String s = _v.stringAt(i); // a whole data line
      // get some interesting encodings if they are present
      if (s.startsWith("!!!OTL:"))
        info.add("title",s.substring(8,s.length()));
      else if (s.startsWith("*M") && info.on("meter") == null)
        info.add("meter",s.substring(2,s.length()));
      else if (s.startsWith("*k["))
        info.add("key",s.substring(3,s.length()-1));
      else if (s.startsWith("!") || s.startsWith("*"))
        continue;
      else if (s.startsWith("=")) 
        measures.add(result.length());
      else { // a code-line
        // Leading '{' and '[' are stripped; a '[' also opens a pending tie whose remainder is
        // stored in tiedNotes.
        while (s.startsWith(curlyOpen) || // phrase marking on this logic-line
               s.startsWith("[")) { // tie-starting
          if (s.startsWith("[")) 
            tiedNotes.add(s.substring(1,s.length()));
          s = s.substring(1,s.length());
        }
        // Trailing '}' and ']' are peeled off one by one, so "{4c]}" and "4c}]" both end up
        // handled.
        while (s.endsWith(curlyClose) || s.endsWith("]")) {
          // On the closing ']' the tied pieces are merged into a single code carrying the first
          // piece's pitch and the summed duration, e.g. "[4c" + "8c]" gives 384 pips and "4.c".
          if (s.endsWith("]") && tiedNotes.length() > 0) { // end of a tie: collapse the tied notes into one
            tiedNotes.add(s.substring(0,s.length()-1));
            Vec codeParse = parseKernCode(tiedNotes.stringAt(0));
            String durationString = codeParse.stringAt(0);
            String pitchString = codeParse.stringAt(1);
            String accidentalString = codeParse.stringAt(2);
            int newDuration = getDuration(durationString);
            for (int i2=1; i2<tiedNotes.length(); i2++)
              newDuration += getDuration(parseKernCode(tiedNotes.stringAt(i2)).stringAt(0));
            String newDurationString = getDurationCode(newDuration);
            if (newDurationString == null)
              throw new Error("Cannot represent duration "+newDuration+" from "+tiedNotes);
            s = newDurationString+pitchString+accidentalString;
            System.out.print("Collapsed tied notes "+tiedNotes+" to "+s+"\n");
            tiedNotes.setLength(0);
          } else {
            if (s.endsWith(curlyClose)) { // phrase marking on this logic-line
              // A '}' records a phrase end as the index of the next code to be added; addIfNew
              // keeps duplicates out.
              phrases.addIfNew(result.length());
            }
            s = s.substring(0,s.length()-1);
          }
        }	
        // While a tie is still open, middle notes join its pieces; they are counted only when the tie
        // is collapsed.
        if (tiedNotes.length() == 0) {
          result.add(s);
          time = translateKernCode(s,time,null);
        } else if (_v.stringAt(i).indexOf('[') == -1) // a middle note, not the one opening the tie
          tiedNotes.add(s);
      }
    }
    info.add("kernCodes",result);
    // The last boundary is the end of the piece, so it is dropped and only inner phrase boundaries
    // are scored.
    phrases.delete(-1);
    info.add("phraseBoundaries",phrases);
    info.add("header",
             "File: "+getSongName()+
             "        (From Essen \""+databaseName +"\" database at "+kernServer+")");
    info.add("barBoundaries",measures);
    // Details are keyed by the current song name, so songNumber and databaseName must already
    // point at this song when parsing.
    songDetails.add(getSongName(),info);
    return result;
  }
  
  int getDuration(String _d) {
    String dots = "";
    int position = _d.indexOf('.');
    if (position != -1) {
      dots = _d.substring(position,_d.length());
      _d = _d.substring(0,position); 
    }
    // A code with no leading digits reaches here with an empty string and Integer.parseInt throws.
    int denominator = Integer.parseInt(_d);
    int result = -1;
    if (denominator == 0) 
      result = nPipsPerBar*2;
    else {
      // Durations are pips with nPipsPerBar = 1024 per whole note: "4" is 256, "4." is 384, "8.."
      // is 128+64+32 = 224. Kern "0" is a breve, 2048 pips.
      result = nPipsPerBar/denominator;
      for (int i=0; i<dots.length(); i++)
        result += (nPipsPerBar/denominator) >> (i+1);
    }
    return result;
  }

  String getDurationCode(int _duration) {
    String result = null;
    // Tries whole through 128th notes (2^0..2^7) from longest down; the first candidate not longer
    // than the duration is returned, dotted if shorter.
    for (int i=0; i<8 && result == null; i++) {
      int denominator = (int)Math.pow(2,i);
      int candidate = nPipsPerBar/denominator;
      if (candidate == _duration)
        result = denominator+"";
      else if (candidate < _duration) {
        result = denominator+".";
        // Non-exact values are still returned as that dotted code, so a tied total of 640 pips
        // becomes "2." (768) with only a printed warning.
        if (_duration != candidate+(candidate/2)) 
          System.out.print("Approximating tied note duration "+
                           _duration+" as "+result+"\n");
      }
    }
    // Null only when the duration is below 8 pips (a 128th note); callers treat that as an error.
    return result;
  }

  /**
   * Adds kern code to MIDI track
   */
  long translateKernCode(String _kernCode, long _time, Track _track) {
    // Each entry is the MIDI note for a letter indexed from 'a'; a lowercase letter lands in the
    // octave from middle C (60) up, so 'a' and 'b' map to 69 and 71 rather than below C.
    int[] chroma = {69,71,60,62,64,65,67}; // C major, a,b,C,D,E,F,G
    double ticksPerPip = 2.0;
    int note = 32;
    char c = ' ';
    int i;
    int l = _kernCode.length();
    
    Vec codeParse = parseKernCode(_kernCode);
    try {
      String durationString = codeParse.stringAt(0);
      String pitchString = codeParse.stringAt(1);
      String accidentalString = codeParse.stringAt(2);
      int duration = getDuration(durationString);
      // Pips become MIDI ticks at two per pip; with 1024 pips per bar a quarter note (256 pips) is
      // 512 ticks against a resolution of 480 per quarter.
      duration = (int)Math.round(duration * ticksPerPip); 
      // Rests (";" or "r") only advance time and add no note events.
      if (pitchString.equals(";") || pitchString.equals("r")) 
        _time += duration;
      else {
        c = pitchString.charAt(0);
        note = chroma[Character.toLowerCase(c)-'a'];
        if (accidentalString.length() > 0) {
          // Any accidental string is treated as all sharps or all flats by its first character, so
          // "##" adds 2 and "--" subtracts 2; a natural 'n' adds nothing.
          int degree = accidentalString.charAt(0) == '#' ? 1 : accidentalString.charAt(0) == '-' ? -1 : 0;
          note += degree * accidentalString.length();
        }
        // Kern writes octave by case and repetition: "c" is 60, "cc" 72, "C" 48, "CC" 36. A
        // lowercase first letter is already in the chroma octave, so the loop starts at 1; an
        // uppercase one starts at 0 to drop the first octave.
        int octaveAdjust = Character.isUpperCase(c) ? -12 : 12;
        int firstOctave =  octaveAdjust < 0 ? 0 : 1;
        for (i=firstOctave; i<pitchString.length(); i++)
          note += octaveAdjust;
        ShortMessage m = new ShortMessage();
        m.setMessage(ShortMessage.NOTE_ON,1,note,100);
        // With a null track this only computes the end time, which is how parseKernData
        // accumulates duration without building a sequence.
        if (_track != null)
          _track.add(new MidiEvent(m, _time));
        m = new ShortMessage();
        m.setMessage(ShortMessage.NOTE_OFF,1,note,100);
        _time += duration;
        if (_track != null)
          _track.add(new MidiEvent(m, _time));
      } 
    } catch (Exception _e) {
      System.out.print("Bad code: "+_kernCode+" with parse "+codeParse+"\n");
      _e.printStackTrace();
    }
    return _time;
  }

  /**
   * Translate the given kern codes to a MIDI sequence
   */ 
  Sequence translateToMidi(Vec _codes) {
    Sequence result = null;
    try {
      if (sequencer == null)
        sequencer = MidiSystem.getSequencer();
      sequencer.open();
      result = new Sequence(Sequence.PPQ,480);
      sequencer.setTempoInBPM(120);
      Track t = result.createTrack();
      long time = 0;
      for (int i=0; i<_codes.length(); i++) {
        String code = _codes.stringAt(i);
        if (code.startsWith("=="))
          continue;
        // "." separates parts of a composite and becomes a half-note rest.
        if (code == ".")
          code = "2r";
        MetaMessage mm = new MetaMessage();
        // A type 0 meta event carrying each code's index is placed at its start time so a listener
        // can follow playback.
        String indexText = i+""; // marks the index of each code
        mm.setMessage(0,indexText.getBytes(),indexText.length());
        t.add(new MidiEvent(mm, time)); 
        time = translateKernCode(code,time,t);
      }
      MetaMessage m = new MetaMessage();
      // Type 1 meta at the end time marks where the sequence finishes.
      m.setMessage(1,"".getBytes(),0);
      t.add(new MidiEvent(m, time));
    } catch (Exception _e) {_e.printStackTrace();}
    return result;
  }

  /**
   * Translate the current song's kern codes to a MIDI sequence
   */ 
  Sequence translateToMidi() {
    return translateToMidi(getKernCodes(false));
  }

  String getGMNcode(String _code, boolean _crammed) {
    String result = null;
    if (_code.startsWith("=")) {
      if (!_crammed) {
        result = "\\bar";
        // some kern files contain new bar declarations
        if (Character.isDigit(_code.charAt(1))) {
          // A bar like "=12" also carries its number into the GMN bar tag.
          Vec v = new Vec(_code.substring(1,_code.length())); // works because of string-to-number syntax
          result += "<"+v.intAt(0)+">";
        }
      }
    } else {
      Vec codeParse = parseKernCode(_code);
      String durationString = codeParse.stringAt(0);
      String pitchString = codeParse.stringAt(1);
      String accidentalString = codeParse.stringAt(2);
      if (pitchString.equals("r"))
        pitchString = "_";        
      String gmnAccidentals = "";
      for (int i=0; i<accidentalString.length(); i++)
        gmnAccidentals += accidentalString.charAt(i) == '-' ? "&" : accidentalString.charAt(i) == '#' ? "#" : ""; // a natural is the plain letter
      int octave = pitchString.length();
      char c = pitchString.charAt(0);
      // GMN octave is the letter count with lowercase "c" as 1; uppercase letters count down from
      // 0, so "C" gives octave 0, "CC" gives -1 and "cc" gives 2.
      if (Character.isUpperCase(c)) {
        pitchString = Character.toLowerCase(c)+"";
        octave = 1-octave;
      }
      // A rest ("_") takes no octave number.
      result = ""+pitchString.charAt(0)+gmnAccidentals+(pitchString.equals("_") ? "" : ""+octave)+"/"+durationString;
    }
    return result;
  } 

  Vec getGMNcodes(Vec _codes, boolean _crammed, Vec _details) {
    Vec keySignatures = new Vec("[[f# 1][f#c# 2][f#c#g#d# 4][b- -1][b-e- -2]]");
    Vec result = new Vec();
    Vec breaks = _details.getVecOn("barBoundaries");
    int bar = 0;
    int pos = 0; // position (in pips) in bar -- used for resolution of tie logic
    int tieState = 0;
    // Splitting at bar lines stays off while this is 0, so that branch never runs here.
    int spanTied = 0; // nonzero to split notes crossing a bar into tied notes
    result.add("\\staff<1>");
    result.add("\\clef<\"treble\">");
    if (!_crammed) {
      String meter = _details.stringOn("meter");
      if (meter == null)
        meter = "4/4";
      if (meter != null)
        result.add("\\meter<\"" + meter + "\">");
      String keySignature = _details.stringOn("key");
      if (keySignature != null && keySignatures.on(keySignature) != null)
        result.add("\\key<" + keySignatures.on(keySignature) + ">");
    }
    Vec codes = _codes.copy();
    for (int i=0; i<codes.length(); i++) {
      String code = codes.stringAt(i);
      // Separators produce a whole rest except after the last part and restart the bar position.
      if (code == ".") {
        if (i < codes.length()-1)
          result.add("_/1"); // whole rest between the parts of a composite
        pos = 0;
      } else {
        Vec codeParse = parseKernCode(code);
        int duration = -1;
        // assumes that a split note doesn't exceed one further bar
        if (spanTied != 0 && !_crammed && pos + (duration = getDuration(codeParse.stringAt(0))) > nPipsPerBar) {
          String pitchInfo = "" + codeParse.at(1) + codeParse.at(2);
          String c1 = getDurationCode(nPipsPerBar-pos);
          String c2 = getDurationCode((pos + duration) - nPipsPerBar);
          String s1 = c1 + pitchInfo;
          String s2 = c2 + pitchInfo;
          codes.setAt(s2,i);
          codes.insertAt(s1,i);
          System.out.print("At pip "+pos+" with duration "+duration+" splitting "+code+" into "+s1+" + "+s2+"\n");
          tieState = 2;
          i--;
          continue;
        }
        String c = getGMNcode(code,_crammed);
        if (tieState == 1) {
          c += ")";
          tieState--;
        }
        if (tieState == 2) {
          c = "\\tie(" + c;
          tieState--;
        }
        result.add(c);
        // A bar line is emitted when kern marks one after this code or the bar is exactly filled;
        // in crammed mode no bar lines are added. duration stays -1 outside the split branch, so
        // pos moves backwards here.
        if (_crammed || (!breaks.hasMember(i+1) && pos + duration != nPipsPerBar))
          pos += duration;
        else { 
          result.add("\\bar<" + (++bar) + ">");
          pos = 0;
        }
      }
    }
    // The end bar appears only if the kern data put a bar after the last code.
    if (breaks.hasMember(_codes.length()))
      result.add("\\endBar");
    return result;
  }

}
