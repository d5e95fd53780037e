/*
 * Builds a hierarchy of recodings from an input token sequence or a Grid: level 0 of refinements
 * is the input, and each higher level replaces repeated runs of the level below with the names of
 * generalized patterns kept in patternNamed. The public absorb resets per-input state, then
 * repeatedly picks a processable level and calls formRefinement. Each pass collects symbol
 * positions (setSymbolShows), clusters candidate specs and ranks them by gain in specShows
 * (findBestSpecs), allocates the best non-overlapping ones into recodingArray or recodingGrid,
 * writes the recoded level, and checks in consolidateRefinement whether the hierarchy has topped
 * out. Most methods read the shared levelIndex and levelProps, so setNextProcessableLevel must run
 * before them. Other members export and import models, clean text input, expand recoded grids and
 * cross several stored hierarchies by merging their pattern specs.
 */
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.image.RenderedImage;
import java.io.File;
import java.lang.reflect.Method;
import java.util.Hashtable;

import javax.imageio.ImageIO;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.swing.JFileChooser;

/**
	Contains the data and methods for implementing the abductive-refinement 
	algorithm, using the Vec class as its main data structure.<br>
	<br>
	The class also supports a "cross" utility for combining multiple 
	input-hierarchies into a single common model.
**/

public class Refiner {

		/**
		 * Index into refinements of the level being refined; -1 means no level is processable,
		 * which ends the loop in absorb(boolean).
		 */
		int levelIndex = -1;
		/**
		 * currentInformation starts equal to inputInformation and drops by getLoss for each
		 * accepted level; currentMeanInformation holds the gain of the last generalization.
		 */
		double currentInformation = -1, currentMeanInformation = -1,inputInformation = -1;  // Total and mean.
		public int symbolIndex = 0;  // Index used in creating symbols for constructs.

		/**
		 * Incremented by each public absorb and reset by fullReset, so the first input absorbed
		 * gets 0.
		 */
		int absorbIndex = -1;
		int nGramMaxN = 3;  // 2 = Bigram, 3 = Trigram etc.
		/**
		 * Start position in the input for getUnlapsedShows; reset to -1 by each absorb.
		 */
		int lapsePoint = -1;
		Object groupEndSymbol;
		/**
		 * Entries pair a level number with that level's mean information; getInformationRise
		 * subtracts the first entry from the last.
		 */
		Vec meanInformationCurve = new Vec();
		/**
		 * One slot per element of the current window, counted from the completion mark; a slot
		 * holds what recodes that element, and null leaves the element unchanged in
		 * getRecodedSequence.
		 */
		Vec [] recodingArray;
		/**
		 * Grid counterpart of recodingArray: a cell that is not null has been claimed by an
		 * allocated pattern.
		 */
		Grid recodingGrid, dataGrid;

		double anticipation = 0;
		String rootSymbol = null;
		/**
		 * All known patterns by name; getPatternWith and getPatternCovering scan its values, so
		 * with equal specs the hit depends on Hashtable order.
		 */
		Hashtable<String,Pattern> patternNamed = new Hashtable<String,Pattern>();
		/**
		 * Entries are (gain, spec, shows), kept in descending gain by placeSpecByValue; a shows
		 * list ending in "allocated" has been used.
		 */
		Vec specShows = new Vec();  // Specifications of all possible generalizations and their shows in the current sequence.
		/**
		 * Keyed by symbol; each value lists the positions (GridPos in grid mode) where the symbol
		 * appears within the current window.
		 */
		Vec symbolShows = new Vec();  // Shows of symbols in the current sequence.

		/**
		 * levelPropsMap holds one Vec per level with "leadMark" and "completionMark"; levelProps
		 * is the entry for levelIndex.
		 */
		Vec levelProps, levelPropsMap = new Vec();  // Properties of refinement levels.
		/**
		 * Each tree is a list of (symbol, child list, count) entries built by extendNGramTree.
		 */
		Vec nGramTrees = new Vec();  
		Vec refinementHierarchies = new Vec();  // List of input names with refinements as values. Usually 1, but could be more. 
		int nNewPatterns = 0, nReusedPatterns = 0;  // Summary of absorption or intake.
		Vec crossMap = new Vec();  // Mapping of hierarchy crossings to pattern elements.
		Vec mergeDepths = new Vec();  // The merge depth each hierarchy is to go to.
		/**
		 * Element 0 is the input data; element i+1 is the recoding of element i.
		 */
		Vec refinements = new Vec(), replexData = new Vec();
		Vec inputNames = new Vec();
		Object owner = null;
		/**
		 * When true every level adds to tree 0 of nGramTrees; otherwise level i adds to tree i.
		 */
		boolean unifiedNGramTree = true;
		/**
		 * gridMode is set by absorb when the first input element is a Grid, and switches most
		 * methods between sequence and grid handling.
		 */
		boolean interrupted = false, gridMode = false, allowAccommodation = true;
		/**
		 * Holds (gain, copy of plan) for the best recoding plan evaluateRecodingPlan has seen
		 * during a search.
		 */
		Vec optimalRecodingPlan = null;
		/**
		 * A search stops expanding once searchTimeAllowance milliseconds have passed since
		 * searchStartTime.
		 */
		long searchStartTime = -1;
		int searchTimeAllowance = 5000;
		double searchInformationThreshold = -1;

		/**
		 * Set only when the constructor's owner is an RP; the code here tests it for null before
		 * each use.
		 */
		RP rp;

public Refiner () {}

public Refiner (Object owner) {
		// Kept so that showMessage can fall back to a showMessage(String) method found on the
		// owner by reflection.
		this.owner = owner;
		if (owner instanceof RP)
			rp = (RP) owner;
}

Object getSettingFor (String key) {
		// Null when there is no rp, so callers comparing the result with "yes" then take the
		// default branch.
		return rp == null ? null : rp.settings.on(key);
}

int getIntSettingFor (String key, int defaultValue) {
		// The default stands when rp is null or holds no integer setting under key.
		int result = defaultValue;
		if (rp != null && rp.settings.hasIntOn(key)) 
			result = rp.settings.intOn(key);
		return result;
}

public Vec toVec () {
		// Exports one (name, spec, level) entry per pattern, then "refinements", "inputName" and
		// "unifiedNGramTree" entries, which are the keys fromVec recognizes.
		Vec result = new Vec();
		Object[] values = patternNamed.values().toArray();
		for (int i = 0; i < values.length; i++) {
			Pattern pattern = (Pattern) values[i];
			String name = pattern.getName();
			// Sentence patterns are skipped; deriveSentencePatterns rebuilds them from the
			// hierarchy when fromVec is asked to.
			if (name.endsWith("-s") || name.endsWith("-sentence"))  continue;
			result.add(new Vec(name,pattern.spec,new Integer(pattern.level)));
		}
		// Level 0 is left out; fromVec rebuilds it from the named input through toInputData.
		result.add("refinements",refinements.subvec(1,refinements.length()));
		result.add("inputName",getInputName());
		result.add("unifiedNGramTree",unifiedNGramTree ? "yes" : "no");
		return result;
}

/** Called to import master classes and derive sentence classes **/
public String fromVec (Vec v, boolean deriveSentenceClasses) {
		Vec.trace(">fromVec");
		String inputName = null;
		Vec data = new Vec();
		Vec newRefinements = new Vec();
		// Importing replaces the whole pattern set.
		patternNamed.clear();
		for (int i = 0; i < v.length(); i++) {
			Vec p = v.vecAt(i);
			Object spec = p.at(1);
			// Interned so that the == tests against string literals below compare contents.
			String name = p.stringAt(0).intern();
		  if (name == "nGramTrees")
				nGramTrees = (Vec) spec;
			else
			if (name == "unifiedNGramTree")
				unifiedNGramTree = (spec == "yes");
			else
			if (name == "refinements")
				newRefinements = (Vec) spec;
			else
			if (name == "inputName")
				inputName = (String) spec;
			else {
				// Any entry other than the four keys is a pattern (name, spec, level); the new
				// Pattern is handed this Refiner and not kept here.
				Pattern newPattern = new Pattern(name,(Vec) spec,new Vec(),this);
				newPattern.level = (short)  p.intAt(2);
			}
		}
		// Level 0 is rebuilt only when rp is present and knows the named input; otherwise level 0
		// stays an empty Vec.
		if (inputName != null && rp != null) {
			rp.absorptionSettings.add("inputName",inputName);
			Vec namedInput = rp.getNamedInput(inputName);
			if (namedInput != null) {
				data = toInputData(namedInput);
				rp.setInput(data);
			}
		}
		// Level 0 first, then the imported levels; ensureStringElements is applied so that the
		// levels hold only Strings.
		refinements = new Vec();
		refinements.add(data);
		refinements.addAll(newRefinements);
		refinements.apply("ensureStringElements",this);
		// Restarts symbol naming; getSymbolicName skips names already in use.
		symbolIndex = 0;
		if (deriveSentenceClasses) {
			// Both steps read refinements, so they run only after it has been rebuilt.
			updateNGramTrees();
			deriveSentencePatterns(inputName);
		}
		Vec.trace("<fromVec "+inputName+" ("+refinements.length()+" refinement levels)");
		return inputName;
}

boolean canAccessDisk () {
		// False when rp is null or reports an applet.
		return rp != null && (!(rp.isApplet()));
}

File chooseFile (String popupMode, String directory, String fileName, Component display) {
		// Starts in directory with fileName preselected; returns null when the user cancels.
		JFileChooser jfc = new JFileChooser ();
  	jfc.setCurrentDirectory (new File(directory));
		jfc.setSelectedFile(new File(directory,fileName));
  	// popupMode is compared by identity, so only the literal "Save" opens a save dialog; anything
  	// else opens an open dialog.
  	int response = (popupMode == "Save") ? jfc.showSaveDialog(display) : jfc.showOpenDialog(display);
  	File result = null;
  	if (response == JFileChooser.APPROVE_OPTION) {
    	result = jfc.getSelectedFile();
  	}
		return result;
}

File saveData (Object data, String baseDirectory, String fileName, Component display) {
		// The format is chosen by the extension of fileName, not of the chosen file; other
		// extensions write nothing, yet the chosen file is still returned.
		File result = chooseFile ("Save", baseDirectory, fileName, display);
		if (result != null) {
			try {
	 			if (fileName.endsWith(".mid")) {
					// Prefers MIDI file type 2, then 1, then 0, among the types MidiSystem reports
					// it can write.
					int[] types = MidiSystem.getMidiFileTypes ();
					Vec availableTypes = new Vec ();
					for (int i = 0; i < types.length; i++)
						availableTypes.add (types[i]);
					int type = 2;
					if (!availableTypes.hasMember(2)) {
			    	type = 1;
						if (!availableTypes.hasMember(1))
				    	type = 0;
					}
					MidiSystem.write ((Sequence) data, type, result);
				}
	  		else
			  if (fileName.endsWith(".eps")) {
				((Vec) data).write(result,false);
			} else
			  if (fileName.endsWith(".jpg")) {
				// A write exception is printed and the chosen file is still returned.
				ImageIO.write((RenderedImage) data, "jpeg", result);
	 		}
			} catch (Exception e) {e.printStackTrace();}
	 	}
		return result;
}

public int nPatterns () {
	return patternNamed.size();
}

static double trunc (double x,double scale) {
		// Rounds to steps of 1/scale, e.g. trunc(3.14159, 100) = round(314.159) / 100 = 3.14.
		return Math.round(x*scale) / scale;
}

static double trunc (double x) {
	// For a 'visually-rounded' number.
		if (x < 0.001 || x == Double.NaN)
			x = 0; 
		// Values below 0.001, negatives included, show as 0, e.g. -2.5 gives 0 and 1.234 gives
		// 1.23.
		return trunc(x,100);
}

String getSymbolicName () {
	// Returns the first "$n" from symbolIndex on that no pattern holds, e.g. with $0 and $1 taken
	// and symbolIndex 0 it returns "$2" and leaves symbolIndex at 2; it does not step past the
	// returned name.
	while (true) {
		String name = ("$"+symbolIndex).intern();
		Pattern pattern = patternNamed.get(name);
		if (pattern == null) 
			return name;
		symbolIndex++;
	}
}

Vec generateInstance (String head, Vec grammar) {
		// Grammar rules are lists whose first element is the head; a symbol with no rule is a
		// terminal and is copied as it is.
		Vec rule = grammar.vecWithHead(head);
		Vec result = new Vec();
		if (rule != null) {
  		int i = 1;
			// With alternatives, i = 1 + 2 * floor(random * length / 2); for the rule (S a | b) of
			// length 4 that gives 1 or 3, so the expansion reads "a" up to the "|" or reads "b".
			if (rule.indexOf("|") != -1)
    		i += ((int) (Math.random()*(rule.length()/2))) *2;  // Get index of random vec body after '|' after head element.
  		for (int j = i; j < rule.length(); j++) {
    		String element = rule.stringAt(j);
    		if (element == "|")  break;
    		result.addAll(generateInstance(element,grammar));
  		}
		} else
  		result.add(head);
		return result;
}

Vec getGrammarListing (Vec grammar) {
		// Each rule becomes "head --> body"; the joined text also goes to the system clipboard
		// when rp is set.
		Vec result = new Vec();
		String all = "";
		for (int i = 0; i < grammar.length(); i++) {
			Vec rule = grammar.vecAt(i).copy();
			rule.insertAt("-->",1);
			String ruleText = rule.toString(" ");
			result.add(ruleText);
			all += ruleText + "\n";
		}
		if (rp != null)
		rp.setSystemClipboardContents(all);
		return result;
}

boolean abbreviationEndingAt (int i, StringBuffer text) {
		// Currently the only abbreviation is "Mr."; its final period is then not split from the
		// word by toInputData.
		Vec abbreviations = new Vec("Mr.");
		boolean found = false;
		for (int j = 0; j < abbreviations.length() && !found; j++) {
		  String abbreviation = abbreviations.stringAt(j);
			int n = abbreviation.length();
			// With text "Mr." and i = 2, the check compares text positions 0 to 2 with the
			// abbreviation.
			found = i-n+1 >= 0;  // The abbreviation must fit before position i.
		  for (int k = 0; found && k < n; k++)
				if (abbreviation.charAt(k) != text.charAt(i-n+1+k))
					found = false;
		}
		return found;
}

boolean embeddedConnectiveAt (int i, StringBuffer text) {
		char ch = text.charAt(i);  // Allow apostrophes and embedded hyphens.
		// True for an apostrophe or hyphen with non-space characters on both sides, as in "don't"
		// or "well-known".
		return (ch == '\'' || ch == '-') && i > 0 && text.charAt(i-1) != ' ' && i < text.length() -1 && text.charAt(i+1) != ' ';
}

boolean deleteAnyHyphenSequence (int i, StringBuffer text) {
		int textLength = text.length();
		boolean found = false;
		// In a run of two or more hyphens starting at i the first hyphen stays and the rest become
		// spaces, so "a--b" becomes "a- b" with the length unchanged.
		if (text.charAt(i) == '-' && i+1 < textLength && text.charAt(i+1) == '-') {
			found = true;
			for (i++; i < textLength && text.charAt(i) == '-'; i++)
				text.setCharAt(i,' ');
		}
		return found;
}

void deleteSequence (String seq, int i, StringBuffer text) {
      // Used to remove character sequences from a string buffer.
			// Any characters removed, are replaced by spaces, without reducing the length of the buffer.
			int seqLength = seq.length();
			// For seq "<I>" at i = 0 in "<I>x" the buffer becomes "   x".
			for (int j = 0; j < seqLength; j++) {
				// A match that would reach past the end of the text stops there, as a mismatch.
				if (i+j >= text.length() || seq.charAt(j) != text.charAt(i+j))  break;
				if (j == seqLength -1)
					for (int k = i; k < i+seqLength; k++)  text.setCharAt(k,' ');
			}
}

void deleteHTMLtags (int i, StringBuffer text) {
	// Only the four italic tags are removed, and only when one starts at i.
	Vec htmlTags = new Vec("<I> </I> <i> </i>");
	if (text.charAt(i) == '<') {
	 	for (int ii = 0; ii < htmlTags.length(); ii++) 
	    deleteSequence(htmlTags.stringAt(ii),i,text);
	}
}

public void ensureStringElements (Vec v) {
		// Each non-null element is replaced by its toString(); null elements stay.
		for (int i = 0; i < v.length(); i++) {
			Object o = v.at(i);
			if (o != null) {
				String s = o.toString();
				v.setAt(s,i);
			}
		}
}

Vec toInputData (Vec data) {
		Vec.trace(">toInputData ("+data.length()+")");
		// The data is joined with spaces and cleaned character by character in place, then split
		// back into tokens.
		StringBuffer text = new StringBuffer(data.toString(" "));
		char previous = ' ';
		for (int i = 0; i < text.length(); i++) {
			// Hyphen runs and italic tags at i are blanked before the character at i is read.
			deleteAnyHyphenSequence(i,text);
			deleteHTMLtags(i,text);
			char ch = text.charAt(i);
			if (ch == '_')
				ch = '-';
			if (ch == ':' || ch == ';')
				ch = '.';
			// Any character that is not a letter, digit, embedded connective or listed punctuation
			// becomes a space.
			if (!Character.isLetterOrDigit(ch) && !embeddedConnectiveAt(i,text) && ".,-:#+*_@^=!?".indexOf(ch) < 0)
				ch = ' ';
			// A period or comma not ending an abbreviation and not after a digit gets a space
			// inserted before it, so "cat." at i = 3 becomes "cat ." with the period written at
			// index 4, while "3.5" stays whole.
			if ((ch == '.' || ch == ',') && !abbreviationEndingAt(i,text) && !Character.isDigit(previous)) {
				text.insert(i,' ');  // Separate punctuation from the preceding word.
				// Skips past the inserted space so the shifted character is written at its new
				// index and not read again.
				i++;
			}
			text.setCharAt(i,ch);
			previous = ch;
		}
		Vec result = new Vec(text.toString());
		ensureStringElements(result);
		Vec.trace("<toInputData ("+result.length()+")");
		return result;
}

public int getInputIndex () {
		// -1 while no input has been named.
		return inputNames.length() -1;
}

public String getInputName () {
		// The last name added, which is the current input.
		return inputNames.stringAt(-1);
}

public Pattern getPatternNamed (String name) {
		return patternNamed.get(name);
}

public Pattern getPatternWith (Vec spec) {
		Object[] patterns = patternNamed.values().toArray();
		Pattern result = null;
		for (int i = 0; i < patterns.length && result == null; i++) {
			Pattern pattern = (Pattern) patterns[i];
			if (spec.equals(pattern.spec))
				result = pattern;
		}
		return result;
}

boolean hasPatternAt (Vec data, int index, Pattern pattern) {
		boolean result = true;
		// True when each position's set of alternatives holds the data symbol at the matching
		// offset from index.
		for (int i = 0; i < pattern.length() && result; i++)
			if (!pattern.spec.vecAt(i).hasMember(data.stringAt(index+i)))
				result = false;
		return result;
}

Pattern getPatternCovering (Vec data, int index) {
		Vec.trace(">getPatternCovering ("+data.length()+") "+index);
		Object[] patterns = patternNamed.values().toArray();
		Pattern result = null;
		for (int i = 0; i < patterns.length && result == null; i++) {
			Pattern pattern = (Pattern) patterns[i];
			// Stops at the first mismatch and takes the pattern only when its last position also
			// matched; spec ((a)(b c)) covers data (a c ...) at index 0.
			for (int j = 0; j < pattern.spec.length() && pattern.spec.vecAt(j).hasMember(data.stringAt(index+j)); j++)
				if (j == pattern.spec.length() -1)
					result = pattern;
		}
		Vec.trace("<getPatternCovering "+result);
		return result;
}

boolean isPrimitive (String symbol) {
		// Any symbol that names no pattern counts as primitive.
		return getPatternNamed(symbol) == null;
}

public boolean allPrimitive (Vec data) {
		boolean result = true;
		for (int i = 0; i < data.length(); i++) {
			if (!isPrimitive(data.stringAt(i))) {
				result = false;
				break;
			}
		}
		return result;
}
	
	void clearBookmarks () {
		// Levels get the defaults completionMark 0 and leadMark -1, which getLeadMark also returns
		// for a missing mark.
		for (int i = 0; i < levelPropsMap.length(); i++) {  // Reset bookmark positions to default values
			Vec levelProps = getLevelProps(i);
			levelProps.add("completionMark",new Integer(0));
			levelProps.add("leadMark",new Integer(-1));
		}
	}
	
	Vec getModelAssignments () {
		Vec.trace(">getModelAssignments");
		Vec result = new Vec();
		for (int i = 0; i < refinementHierarchies.length(); i++) {
			// Each entry pairs an input name with its hierarchy; the result holds strings
			// "input=model" named by the first symbol of the hierarchy's top level.
			Vec p = refinementHierarchies.vecAt(i);
			String inputName = p.stringAt(0);
			Vec hierarchy = p.vecAt(1);  // Should consist of one level only, which will be the model.
			String modelName = hierarchy.vecAt(-1).stringAt(0);  // First and only element.
			result.add(inputName+"="+modelName);
		}
		Vec.trace("<getModelAssignments "+result);
		return result;
	}

	void addData (Vec data) {
		// New data goes onto the end of level 0.
		Vec inputData = refinements.vecAt(0);
		inputData.addAll(data);
	}
	
	Vec getUnlapsedShows () {
		// Level 0 marks positions from lapsePoint on; a level-i position is marked when its
		// pattern has an achievable show at a marked position of level i-1.
		Vec neotenyRef = new Vec();
		Vec inputData = refinements.vecAt(0);
		for (int i = lapsePoint; i < inputData.length(); i++)  
		  neotenyRef.getVecAt(0).add(new Integer(i),"y");  // Unlapsed inputs.
		for (int i = 1; i < refinements.length(); i++) {
			Vec refinement = refinements.vecAt(i);
			for (int j = 0; j < refinement.length(); j++) {
				Pattern pattern = getPatternNamed(refinement.stringAt(j));
				if (pattern != null) {
					Vec shows = pattern.getAchievableShows();
				  for (int k = 0; k < shows.length(); k++) {
						if (neotenyRef.getVecAt(i-1).on(shows.at(k)) != null) {
				      neotenyRef.getVecAt(i).add(new Integer(j),"y");
							break;
						}
					}
				} else {
					// A primitive symbol is marked only when some earlier position on the same
					// level is already marked.
					if (neotenyRef.getVecAt(i).length() > 0)
						neotenyRef.getVecAt(i).add(new Integer(j),"y");
				}
			}
		}
		return neotenyRef;
	}

	
	int nUnprocessedSymbolsAt (int i) {
		int result = 0;  
		// In grid mode all symbols of the level count as unprocessed.
		if (gridMode)
			result = nSymbolsIn(refinements.vecAt(i));
		else {
  		Vec levelData = refinements.getVecAt(i);
  		Vec levelProps = getLevelProps(i);
  		int leadMark = (int) levelProps.getNumOn("leadMark");
  		// A lead mark of -1 counts as 0, so 10 symbols with lead mark 7 give 3 unprocessed and
  		// with lead mark -1 give 10.
  		if (leadMark == -1)
    		leadMark = 0;
  		if (levelData != null && levelData.length() >= leadMark)
    		result = levelData.length() - leadMark;
  		else {
    		levelProps.add("leadMark",0);
    		levelProps.add("completionMark",0);
  		}
		}
		return result;
}

	
	Vec getLevelProps (int levelIndex) {
		// Creates the entry on first use, so every level index has props after it is asked for.
		Vec result = (Vec) levelPropsMap.at(levelIndex);
		if (result == null) 
			levelPropsMap.setAt(result = new Vec(),levelIndex);
		return result;
	}
	
	int getMark (String propName, int default_, Vec levelProps) {
		int mark = default_;
		Object value = levelProps.on(propName);
		// A missing or non-Integer value leaves the default.
		if (value instanceof Integer)
			mark = (Integer) value;
		return mark;
	}
		
	int getLeadMark (Vec levelProps) {
		return getMark("leadMark",-1,levelProps);
	}

	int getCompletionMark (Vec levelProps) {
		return getMark("completionMark",0,levelProps);
	}
	
	void setNextProcessableLevel () {
		Vec.trace(">setNextProcessableLevel");
		// Scans from level 0 and takes the first level with more than one unprocessed symbol, so a
		// level down to a single symbol is never refined again.
		if (!gridMode) {
			levelIndex = -1;
		  for (int i = 0; i < refinements.length(); i++) {
				int nUnprocessed = nUnprocessedSymbolsAt(i);
				if (nUnprocessed > 1) {  // Disable process for final singleton
					levelIndex = i;
					break;
				}
			}
		} else
			levelIndex = ((levelIndex + 1) < refinements.length()) ? levelIndex+1 : -1;
		// levelProps keeps the previous level's entry when no level is found.
		if (levelIndex != -1)
			levelProps = getLevelProps(levelIndex);
		Vec.trace("<setNextProcessableLevel ("+levelIndex+")");
	}
	
	void showCompletionMessage () {
		// "Accommodated" when any new pattern was created, else "Assimilated"; the rise is rounded
		// by trunc.
		String message = ((nNewPatterns > 0) ? "Accommodated" : "Assimilated") +" input ("+trunc(getInformationRise())+" bit rise)";
		showMessage(message);
	}
	
	Vec absorb (boolean refineOne) {
		interrupted = false;
		setNextProcessableLevel();
		while (levelIndex >= 0) {
			// A failed refinement ends absorption and sets levelIndex to -1 so the completion
			// message is shown.
			if (!formRefinement()) {
				levelIndex = -1;  // Force exit
				break;
			}
			setNextProcessableLevel();
			// After one refinement the loop ends when a group end symbol is set or refineOne is
			// true.
			if (groupEndSymbol != null || refineOne)
				break;
		}
		// The message appears only when no processable level remains, not after an early stop.
		if (levelIndex < 0)
			showCompletionMessage();
		return refinements;
	}
	
	void resetPatternShows () {
		if (patternNamed != null) {
			Object[] patterns = patternNamed.values().toArray();
			// Every pattern starts each input with an empty shows list.
			for (int i = 0; i < patterns.length; i++) 
				((Pattern) patterns[i]).shows = new Vec();
		}
	}

	public synchronized Vec absorb (Vec input,String inputName, boolean refineOne, Object newGroupEndSymbol) {
		Vec.trace(">absorb "+inputName+" "+refineOne+" "+newGroupEndSymbol);
		boolean isSegmentedInput = false;
		absorbIndex++;
		gridMode = input.at(0) instanceof Grid;
		// A Grid input, or an input holding a single Vec (a ready list of levels), passes
		// unchanged; any other input is tokenized by toInputData.
		input = gridMode || input.length() == 1 && input.at(0) instanceof Vec ? input :  toInputData(input);
		refinements = new Vec();
		// A single Vec input becomes refinements itself, so its elements become the levels.
		if (gridMode || input.length() != 1 || !(input.at(0) instanceof Vec))
			refinements.add(input);
		else
			refinements = input;
		inputNames.add(inputName);
		resetPatternShows();
		rootSymbol = null;
		// Counts, bookmarks and marks are per input, so they are reset before absorbing.
		nReusedPatterns = 0;
		nNewPatterns = 0;
		clearBookmarks();
		lapsePoint = -1;
		levelIndex = -1;
		groupEndSymbol = (newGroupEndSymbol == "<none>") ? null : newGroupEndSymbol;
		if (rp != null) {
			rp.setTitleFromInputSequence();
			isSegmentedInput = rp.settings.on("oneRefinementAtATime") == "yes";
			if (rp.arranger != null)
				rp.exportData(input,rp.arranger.sequenceName);
		}
		// With the "oneRefinementAtATime" setting at "yes" only one refinement is made per call.
		absorb(isSegmentedInput);
		if (rp != null)
			rp.updateDisplays();
		Vec.trace("<absorb "+refinements.length());
		return refinements;
	}
	
	double getAnticipation (Vec inputData, String inputName, boolean orient) {
		Vec.trace(">getAnticipation "+orient);
		// gridMode here still reflects the previous input, since absorb sets it afterwards.
		if (gridMode)
			throw new Error("Cannot obtain anticipation in image mode");
		absorb(inputData,inputName,!orient,null);
		// Share of pattern uses that reused existing patterns, e.g. 3 reused and 1 new give 0.75.
		double result = (double) nReusedPatterns / (nReusedPatterns + nNewPatterns);
		// With orient the input is fully absorbed and its name dropped afterwards; without it only
		// one refinement is made and the name is kept.
		if (orient)
			inputNames.delete(-1);  // Get rid of last name
		Vec.trace("<getAnticipation "+result);
		return result;
}
	
	double getAnticipation (Vec inputData) {
		return getAnticipation(inputData, "unnamed-dataset",true);
	}
	
	void fullReset () {
		Vec.trace(">fullReset");
		// Clears patterns, hierarchies, names, n-gram trees and the static Pattern.symbolParses;
		// levelPropsMap entries are reset to default marks, not removed.
		patternNamed.clear();
		specShows.deleteAll();
		levelIndex = -1;
		absorbIndex = -1;
		symbolIndex = 0;
		clearBookmarks();
		refinements = new Vec();
		refinementHierarchies = new Vec();
		crossMap = new Vec();
		inputNames = new Vec();
		mergeDepths = new Vec();
		nGramTrees = new Vec();
		Pattern.symbolParses.clear();
		Vec.trace("<fullReset");
	}
	
	void showLevelMessage (String message) {
		if (rp != null) 
			rp.showLevelMessage(message);
	}

	void showMessage (String mess,boolean showDebug) {
		// With no rp, public showMessage(String) methods of the owner are invoked by reflection;
		// when the owner has none the message is dropped, and without an owner it is printed.
		if (rp != null)
			rp.showMessage(mess,showDebug);
		else
		if (owner != null) {
			try {
				Method[] methods = owner.getClass().getMethods();
				for (int i=0; i < methods.length; i++) {
					if (methods[i].getName().equals("showMessage") && 
							methods[i].getParameterTypes().length == 1 &&
							methods[i].getParameterTypes()[0] == String.class) {
						Object[] arguments = {
  						mess
						};
						methods[i].invoke(owner,arguments);
					}
				}
			} catch (Exception e) {e.printStackTrace();}
	} else
			System.out.println(mess);
}

	void showMessage (String mess) {
		showMessage(mess,true);
	}

	boolean formRefinement () {
		Vec.trace(">formRefinement "+levelIndex);
		showLevelMessage("refinement");
		// setSymbolShows sets the lead mark, which the level-0 information computed next reads as
		// the window length.
		setSymbolShows();
		if (levelIndex == 0)
			setInputInformation(getLeadMark(levelProps)-getCompletionMark(levelProps));
		boolean result = consolidateRefinement(getRefinementThroughGeneralization());
		// Displays are refreshed only while there are fewer than 50 patterns.
		if (rp != null && patternNamed.size() < 50)
			rp.updateDisplays();
		Vec.trace("<formRefinement "+result);
		return result;
}
	
	void setSymbolShows () {
		Vec data = getCurrentData();
		showLevelMessage("setting symbol shows");
		// In grid mode every symbol of the level is in the window and the Grid supplies the
		// positions.
		if (gridMode) {  // A grid's shows are the positions of each symbol; all of them are processed.
			levelProps.add("leadMark",nSymbolsIn(data));
			symbolShows = getShowsMap(getGrid(data));
			return;
		}
		// The window runs from the completion mark for nDataPerRefinement symbols, by default the
		// whole level.
		int maxLength = getIntSettingFor("nDataPerRefinement",data.length());
		int completionMark = getCompletionMark(levelProps);
		int leadMark = getCompletionMark(levelProps) + maxLength;
		levelProps.add("leadMark",leadMark);
		symbolShows.setLength(0);
		for (int i = completionMark; i < leadMark; i++) {
			String element = data.stringAt(i);
			// The group end symbol is matched by identity and ends the window there; "." and ","
			// are left out of symbolShows but do not end it.
			if (element == groupEndSymbol) {
				levelProps.add("leadMark",new Integer(i));
				break;
			} else if (!isGroupEndSymbol(element))
				symbolShows.getVecOn(element).add(i);
		}
	}
	
	void setInputInformation (int inputLength) {
		Vec.trace(">setInputInformation");
		double explicitInductiveBias = -1;
		double inputSymbolInformation;
		// A positive "inputSymbolInformation" setting fixes the bits per symbol; otherwise it is
		// log2 of the number of distinct symbols, e.g. 4 distinct symbols give 2 bits.
		if (rp != null && (explicitInductiveBias = rp.settings.numOn("inputSymbolInformation")) > 0) {
			inputSymbolInformation = explicitInductiveBias;
		} else
			inputSymbolInformation = Pattern.log2(symbolShows.length());
		// e.g. 20 window symbols at 2 bits give 40 bits for both totals.
		currentInformation = inputInformation = inputLength * inputSymbolInformation;
		meanInformationCurve.setLength(0);
		meanInformationCurve.add(new Integer(0),new Double(inputSymbolInformation));
		Vec.trace("<setInputInformation ("+trunc(inputInformation)+", nSymbols "+symbolShows.length()+")");
	}
	
	boolean isGroupEndSymbol (Object s) {
		// "." and "," are matched by identity, the group end symbol by equals.
		return s == "." || s == "," || ((groupEndSymbol != null) && (s instanceof String) && groupEndSymbol.equals(s));
	}

	void extendNGramTree (int index, int n, Vec data,int end, Vec tree) {
		// Counts one path of up to n symbols starting at index, never past end, e.g. data (a b c)
		// with n 3 adds a:1 → b:1 → c:1.
		String symbol = data.stringAt(index);
		int i = tree.getAssocIndex(symbol);
		Vec node = null;
		Vec p;
		if (i == -1) {
			node = new Vec();
			tree.add(new Vec(symbol,node,new Integer(1)));
		} else {
			p = tree.vecAt(i);
			node = p.vecAt(1);
			p.setAt(p.intAt(2)+1,2);
		}
		if (n > 1 && index + 1 < end)
			extendNGramTree(index+1,n-1,data,end,node);
}

	void updateNGramTree (int refinementLevel) {
		Vec.trace(">updateNGramTree "+refinementLevel);
		Vec levelData = getRefinementAt(refinementLevel);
		Vec tree = nGramTrees.getVecAt(unifiedNGramTree ? 0 : refinementLevel);
		// Paths start at each position but the last, so the final symbol is counted only as a
		// continuation.
		for (int i = 0; i < levelData.length() -1; i++) 
			extendNGramTree(i,nGramMaxN,levelData,levelData.length(),tree);
		Vec.trace("<updateNGramTree ("+tree.length()+")");
	}

	void updateNGramTrees () {
		Vec.trace(">updateNGramTrees");
		for (int i = 0; i < refinements.length(); i++) {
			updateNGramTree(i);
		}
		Vec.trace("<updateNGramTrees");
	}

	int pruneNGramTree (Vec node, int threshold, double factor) {
		// Removes each entry with children whose count is at most threshold; children are tested
		// against round(count * factor), so a count of 20 with factor 0.1 removes children counted
		// 2 or less.
		int nPruned = 0;
		for (int i = 0; i < node.length(); i++) {
			Vec q = node.vecAt(i);
			Vec subNode = q.vecAt(1);
			// Leaf entries are kept and each adds one to the returned number.
			if (subNode.length() == 0)
				nPruned++;
			else {
				int count = q.intAt(2);
				if (count <= threshold) {
					node.delete(i--);
				} else {
					nPruned += pruneNGramTree(subNode,(int) Math.round(count*factor),factor);
				}
			}
		}
		return nPruned;
	}

	int pruneNGramTrees (double factor) {
		Vec.trace(">pruneNGramTrees "+factor);
		int nPruned = 0;
		for (int i = 0; i < nGramTrees.length(); i++)  
			nPruned += pruneNGramTree(nGramTrees.getVecAt(i),-1,factor);
		Vec.trace("<pruneNGramTrees "+nPruned);
		return nPruned;
	}

	int prunePatterns (double factor) {
		Vec.trace(">prunePatterns "+factor);
		int nPruned = 0;
		Object[] names = patternNamed.keySet().toArray();
		// Threshold is the mean gain times factor, e.g. gains 1, 3 and 5 with factor 0.5 give 1.5,
		// so the pattern with gain 1 goes.
		double totalGain = 0;
		int count = patternNamed.size();
		for (int i = 0; i < names.length; i++) {
			Pattern q = patternNamed.get(names[i]);
			totalGain += q.getGain();
		}
		double meanGain = totalGain / count;
		double threshold = meanGain * factor;
		System.out.println("mean gain "+meanGain+", threshold "+threshold);
		for (int i = 0; i < names.length; i++) {
			Pattern q = patternNamed.get(names[i]);
			// Sentence patterns are never removed.
			if (!q.getName().endsWith("-sentence")) {
				double gain = q.getGain();
				if (gain < threshold) {
					patternNamed.remove(names[i]);
					nPruned++;
				}
			}
		}
		count = patternNamed.size();
		Vec.trace("<prunePatterns "+count);
		// Returns the number of patterns left.
		return count;
	}

	int pruneRepresentations (double factor) {
		return pruneNGramTrees(factor) + prunePatterns(factor);
	}

	Vec getNGramNodeFor (Vec data, int index, Vec tree) {
		// Follows data from index down the tree and returns the child list reached, or null when a
		// symbol is missing.
		Vec result = tree.vecOn(data.stringAt(index));
		if (index < data.length() -1 && result != null)
			result = getNGramNodeFor(data,index+1,result);
		return result;
}

	boolean potentialShowAt (int index, int length, Vec inputData) {
		boolean result = true;
		int end = index + length;
		// False when any position holds null or a group end symbol, or its slot relative to the
		// completion mark is already recoded.
		for (int i = index; i < end && result; i++) {
		  String s = inputData.stringAt(i);
			int mark = getCompletionMark(levelProps);
			int inputIndex = i-mark;
			if ((recodingArray != null) && ((inputIndex >= recodingArray.length) || (inputIndex >= 0 && recodingArray[inputIndex] != null)))  // Kludge, if the recodingArray does not match mark+exemplar length.
		    result = false;
		  else
		  if (s == null || isGroupEndSymbol(s)) 
		    result = false;
		}
		return result;
	}

	boolean potentialShowAt (int index, Pattern pattern, Vec inputData) {
		int patternLength = pattern.spec.length();
		boolean result = potentialShowAt(index,patternLength,inputData);
		// Also requires every data symbol to be in the spec's set at that position.
		for (int i = 0; i < patternLength && result; i++)
			if (!pattern.spec.vecAt(i).hasMember(inputData.stringAt(index+i)))
				result = false;
		return result;
	}

		
	void reformSpec (Vec spec, int index, Vec inputData) {
		int specLength = spec.length();
		// Adds each data symbol at index+i to the spec's position i when not already there.
		for (int i = 0; i < specLength; i++) {
			String symbol = inputData.stringAt(index+i);
		  Vec elements = spec.getVecAt(i);
			elements.addIfNew(symbol);
		}
	}

	void reformSpec (Vec spec, Vec shows, Vec inputData, int start, int end) {
		// An end of -1 means the end of the data.
		if (end == -1)
			end = inputData.length();
		int lastShow = -1;
		int specLength = spec.length();
		Vec representativeSpec = new Vec(specLength);
		for (int i = 0;  i < shows.length(); i++) {
			int show = shows.intAt(i);
			// Keeps shows in rising, non-overlapping order within [start, end); with length 3,
			// shows (0 2 5) keep 0 and 5 and drop 2.
			if (show < lastShow || show < start || show+specLength > end || (!potentialShowAt(show,specLength,inputData))) {
				shows.delete(i--);
				continue;
			}
			reformSpec (representativeSpec,show,inputData);
			lastShow = show + specLength;
		}
		// The spec is rebuilt from the symbols at the kept shows, sorted, and replaces the old one
		// only when different; shows is pruned in place.
		representativeSpec.apply("sort");
		if (!representativeSpec.equals(spec)) {
			spec.deleteAll();
			spec.addAll(representativeSpec);
		}
	}
	
	void reformSpec (Vec spec, Vec shows) {
		Vec data = getCurrentData();
		// Grid shows whose cells are now claimed are dropped.
		if (gridMode) {  // A grid spec keeps its form; the shows that recoded cells now block go.
			for (int i = 0; i < shows.length(); i++)
				if (!gridShowAt((GridPos) shows.at(i),spec))
					shows.delete(i--);
		} else
		reformSpec(spec,shows,data,0,-1);
	}
	
	Vec getAchievableCoverage (Vec shows, int specLength, Vec inputData, int start, int end) {
		Vec newSpec = new Vec("dummy",specLength);
		// Works on a copy, so the caller's shows are untouched; the result is (spec, shows) or
		// null when no show survives.
		Vec newShows = shows.copy();
		Vec result = null;
		reformSpec(newSpec,newShows,inputData,start,end);
		if (newShows.length() > 0)
			result = new Vec(newSpec,newShows);  //  A conjunction of two vecs - spec and shows.
		return result;
	}
	
	Vec getSpecGeneralizing (Vec shows, int specLength, int levelIndex) {
		Vec result = null;
		Vec p =  getAchievableCoverage(shows,specLength,getRefinementAt(levelIndex),0,-1);
		if (p != null)
			result = p.vecAt(0);
		return result;
	}

	Vec getSpecGeneralizing (Vec shows, int specLength) {
		return getSpecGeneralizing(shows,specLength,levelIndex);
	}

	Vec getSpec (int show, int specLength) {
		// A single show, e.g. data (a b c), show 1 and length 2 give ((b)(c)), or null when those
		// positions cannot be recoded.
		Vec shows = new Vec();
		shows.setAt(show,0);
		return getSpecGeneralizing(shows,specLength);
	}

	/**
	 * The grid form of getSpec: the symbol at pos, then the next symbols rightward (o 0) or
	 * downward (o 1), each named with its offset from the one before, as "a:h:2". Null if pos
	 * holds no symbol or the run leaves the grid.
	 */
	Vec getGridSpec (GridPos pos, int specLength, int o) {
		Grid grid = getCurrentGridRefinement();
		Vec spec = new Vec();
		// d counts cells since the last symbol; o 0 moves x by one and o 1 moves y by one.
		for (int d = 0; grid.contains(pos) && spec.length() < specLength; d++, pos = new GridPos(pos.x+1-o,pos.y+o)) {
			String symbol = grid.map[pos.x][pos.y];
			if (!Grid.isPseudoSymbol(symbol)) {
				// With a at (0,0), a pseudo-symbol at (1,0) and b at (2,0), reading rightward
				// gives ((a) (b:h:2)).
				spec.add(new Vec((Object) (d == 0 ? symbol : (symbol+(o == 0 ? ":h:" : ":v:")+d).intern())));
				d = 0;
			} else if (d == 0)
				return null;
		}
		return spec.length() == specLength ? spec : null;
	}

	/**
	 * True when every cell the spec reaches from pos, by the offset of each element's first
	 * symbol, is on the recoding grid and still free, the test Pattern.canAllocateFrom makes.
	 */
	boolean gridShowAt (GridPos pos, Vec spec) {
		for (int i = 0; i < spec.length(); i++) {
			if (i > 0)
				pos = Pattern.getOffsetPos(pos,spec.vecAt(i).stringAt(0));
			if (!recodingGrid.contains(pos) || recodingGrid.map[pos.x][pos.y] != null)
				return false;
		}
		return true;
	}

	/**
	 * The layout of a grid spec: the offset and the footprint of each element's first symbol,
	 * which is all that Pattern.allocateFrom and getFootprint read. Grid specs generalize only
	 * within one layout, so that every alternative fills the cells its show filled.
	 */
	String getGridLayout (Vec spec) {
		String layout = "";
		for (int i = 0; i < spec.length(); i++) {
			String symbol = spec.vecAt(i).stringAt(0);
			Vec parse = Pattern.parseSymbol(symbol);
			Pattern pattern = getPatternNamed(parse == null ? symbol : parse.stringAt(0));
			layout += (parse == null ? "" : parse.stringAt(3)) + (pattern == null ? "" : pattern.getFootprint());
		}
		return layout;
	}

	Object getKeyOf (Object value,Hashtable table) {
		// First key whose value equals value, in Hashtable order; null when none.
		Object[] keys = table.keySet().toArray();
		Object result = null;
		for (int i = 0; i < keys.length; i++) {
			Object entry = table.get(keys[i]);
			if (entry != null && entry.equals(value)) {
				result = keys[i];
				break;
			}
		}
	return result;
}
	
	boolean covers (Vec spec1, Vec spec2) {
		// True when both specs have equal length and each position of spec2 is a subset of spec1's
		// position.
		boolean result = spec1.length() == spec2.length();
		if (result) {
			for (int i = 0; i < spec2.length(); i++) {
				Vec set1 = spec1.vecAt(i);
				Vec set2 = spec2.vecAt(i);
				for (int j = 0; j < set2.length(); j++) {
					if (!set1.hasMember(set2.at(j))) {
						result=  false;
						break;
					}
				}
			}
		}
		return result;
	}
	
	Vec getGeneralization (Vec spec1, Vec spec2) {
		Vec result = null;
		Vec superSpec = new Vec();
		if (spec1.length() == spec2.length()) {
			for (int i = 0; i < spec1.length(); i++) {
				// The merged spec takes the union of alternatives at each position, sorted.
				superSpec.getVecAt(i).addAllNew(spec1.vecAt(i));
				superSpec.getVecAt(i).addAllNew(spec2.vecAt(i));
			}
			superSpec.apply("sort");
			double uncertainty1 = Pattern.uncertainty(spec1);
			double uncertainty2 = Pattern.uncertainty(spec2);
			double superUncertainty = Pattern.uncertainty(superSpec);
			// Distance is how much uncertainty each spec gains by widening to the merged spec,
			// summed.
			Double distance = new Double(superUncertainty-uncertainty1 + (superUncertainty - uncertainty2));
			result = new Vec(distance,superSpec);
		}
		return result;
	}

	double informationDistance (Vec spec1, Vec spec2) {
		// Callers pass specs of equal length; otherwise getGeneralization returns null.
		return getGeneralization(spec1,spec2).numAt(0);
	}

	/**
	 * Adds the show to the first cluster whose spec already covers spec. Failing that, it widens the
	 * cheapest cluster if the widening stays under 2 bits per position. Otherwise it opens a new
	 * cluster.
	 */
	void integrateSpecInExistingClusters (Vec spec, Object show,Vec clusters) {  // The Vec clusters should be of the form (($$a ($8 1)) $$b (($3 2))))
		Vec bestGeneralization = null;
		for (int j = 0; j < clusters.length() && spec != null; j++) {
			Vec q = clusters.vecAt(j);
			Vec clusterSpec = q.vecAt(0);
			Vec clusterShows = q.vecAt(1);
			// Grid specs only join clusters with the same layout.
			if (clusterSpec.length() != spec.length() || (gridMode && !getGridLayout(clusterSpec).equals(getGridLayout(spec)))) // Cannot make a generalization here.
				continue;
			if (covers(clusterSpec,spec)) {
				clusterShows.add(show);
				spec = null;
				break;
			} else {
				Vec generalization = getGeneralization(spec,clusterSpec);
				if (bestGeneralization == null || generalization.numAt(0) < bestGeneralization.numAt(0)) {
					// The cluster is kept as the third element so the winning widening can be
					// written back to it.
					generalization.setAt(q,2);
				 	bestGeneralization = generalization;
				}
			}
		}
		if (spec != null && bestGeneralization != null) { //Make provisional generalization
			Vec newSpec = bestGeneralization.vecAt(1);
			Vec newcluster = bestGeneralization.vecAt(2);
			Vec newClusterShows = newcluster.vecAt(1);
			// Uncertainty is divided by length - 1, so a 3-position spec is accepted when its
			// uncertainty is below 4.
			double uncertainty = Pattern.uncertainty(newSpec) / (newSpec.length()-1);
			if (uncertainty < 2) {
				newClusterShows.add(show);
				newcluster.setAt(newSpec,0);
				spec = null;
			}
		}
		if (spec != null) 
		  clusters.add(new Vec(spec,new Vec(show)));
	}
	
	Vec allocateShowsToClosestSpecs (Vec shows, Vec specs,int specLength) {
		int nearest = -1;
		Vec result = new Vec();
		for (int i = 0; i < shows.length(); i++) {
			int show = shows.intAt(i);
    	double minDistance = Double.MAX_VALUE;
			// Each show goes to the index of the spec at least information distance from its own
			// singleton spec.
			Vec spec = getSpec(show,specLength);
    	for (int j = 0; j < specs.length(); j++) {
				double distance = informationDistance(spec,specs.vecAt(j));
				if (distance < minDistance) {
					minDistance = distance;
					nearest = j;
				}
    	}
			Vec derivedCluster = result.getVecAt(nearest);
			derivedCluster.add(show);
		}
		return result;
	}

	Vec maximizeClusterTightness (Vec clusters,int specLength) {
		Vec showSets = new Vec();
		Vec inferredSpecs = new Vec();
		Vec allShows = new Vec();
		Vec result = null;
		int n = showSets.length();
		for (int i = 0; i < n; i++) {  // Set up initial shows.
			Vec clusterShows = clusters.vecAt(i).vecAt(1);
			allShows.addAll(clusterShows);
			showSets.add(clusterShows);
		}
		for (int i = 0; i < 9; i++) {  // Optimize cluster memberships. 
			for (int j = 0; j < n; j++) {
				Vec shows = showSets.vecAt(j);
				Vec spec = getSpecGeneralizing(shows,specLength);
				inferredSpecs.setAt(spec,j);
			}
			Vec newClusters = allocateShowsToClosestSpecs(allShows,inferredSpecs,specLength);
			newClusters.setLength(n);
			if (newClusters.hasMember(null))  // Some empty, i.e. erroneous clusters.
				break;
			int prevLength = showSets.length();
			showSets.addAllNew(newClusters);
			if (showSets.length() != prevLength) 
				showSets = newClusters;
			else {
				result = new Vec();
				for (int j = 0; j < n; j++) 
					result.add(new Vec(getSpecGeneralizing(showSets.vecAt(j),specLength),showSets.vecAt(j)));  // Spec-show plus new shows.
				break;
			}
		}
		return result;
	}

	void findBestSpecs () {
		Vec.trace(">findBestSpecs ("+getCurrentData().length()+" data)");
		specShows.deleteAll();
		Vec potentialShowSets = new Vec();
		getCurrentData();
		int maxConstructSize = getIntSettingFor("maxConstructSize",4);
		int bestRepresentativeness = 1000;
		// Each symbol with two or more shows seeds constructs that contain it.
		for (int j = 0; j < symbolShows.length(); j++) {
			String key = symbolShows.vecAt(j).stringAt(0);
			if (isGroupEndSymbol(key))  continue;
			Vec shows = symbolShows.vecAt(j).vecAt(1);
			if (shows.length() < 2) continue;  // Need at least two instances.
      System.out.println("Considering "+key+" "+shows.length());
			for (int o = 0; o < (gridMode ? 2 : 1); o++)  // A grid is read rightward (o 0) and downward (o 1).
			for (int i = -(maxConstructSize -1); i <= 0; i++) {
		  	for (int constructSize = 2; constructSize <= maxConstructSize; constructSize++) {  // Lower limit = 2.
					if (i+(constructSize-1) < 0 || (gridMode && i < 0)) continue;  // Symbol must be included; a grid construct starts at it.
					potentialShowSets.setLength(0);
					for (int k = 0; k < shows.length(); k++) {
						int show = shows.intAt(k);
						int potentialShow = show + i;
						Vec spec = gridMode ? getGridSpec((GridPos) shows.at(k),constructSize,o) : getSpec(potentialShow,constructSize);
						// Specs of one size and offset are clustered, and each cluster holding two
						// or more shows is ranked by gain into specShows.
						if (spec != null) 
							integrateSpecInExistingClusters(spec,gridMode ? shows.at(k) : potentialShow,potentialShowSets);
					}
					if (potentialShowSets.length() > 1) {
						maximizeClusterTightness(potentialShowSets,constructSize);
					}
					if (potentialShowSets.length() > 0) 
						for (int k = 0; k < potentialShowSets.length(); k++) {
							Vec p = potentialShowSets.vecAt(k);
							Vec clusterSpec = p.vecAt(0);
							Vec clusterShows = p.vecAt(1);  // Show-set. 
							if (clusterShows.length() > 1) {
								double gain = Pattern.getGain(clusterSpec,clusterShows.length());
								placeSpecByValue(gain,clusterSpec,clusterShows,specShows,bestRepresentativeness);
							}
						}
				}
			}
		}
		Vec.trace("<findBestSpecs ("+specShows.length()+" specs)");
	}
	
	void exploreAdditionOfConstruct (Vec lastConstruct, Vec shows) {
		int index = lastConstruct.length();
		// Tries a new trial construct with lengths 4, 3 and 2, restoring construct after each.
		for (int symbolLength = 4; symbolLength > 1; symbolLength--) {
	    lastConstruct.setAt(new Vec(new Integer(symbolLength)),index);  
			exploreAdditionOfShow(0,lastConstruct,shows);
  		lastConstruct.setLength(index);
		}
	}

	boolean claim (int start, int length,Vec shows) {
		// Marks the span "x" only when all its slots are free, and reports whether it did.
		boolean allFree = true;
		int end = start +  length;
		for (int i = start; i < end; i++) {
			if (shows.at(i) != null) {
				allFree = false;
				break;
			}
		}
		if (allFree) {
			for (int i = start; i < end; i++)
				shows.setAt("x",i);
		}
		return allFree;
	}

	void release (int start, int length,Vec shows) {
		int end = start +  length;
		for (int i = start; i < end; i++) {
			shows.setAt(null,i);
		}
	}
	
	boolean validConstruct (Vec construct) {
		// A trial holds its length plus shows, so at least two shows are needed.
		return construct.length() >= 3 && evaluateConstruct(construct) >= searchInformationThreshold;
	}

	void exploreAdditionOfShow (int nextFreeIndex, Vec construct, Vec shows) {
		// The trial is (length, show, show ...); the search places shows left to right, scores
		// each claimed placement, goes deeper and then releases the claim.
		Vec lastVec = construct.vecAt(-1);  // The current trial.
		int symbolLength = lastVec.intAt(0);
		int constructSize = lastVec.length();
		int inputLength = getCurrentData().length();
		// More than ten constructs raises an Error.
		if (construct.length() > 10)
			throw new Error("Out of control");
		for (int i = nextFreeIndex; i <= inputLength -symbolLength; i++) {
			if (claim(i,symbolLength,shows)) { 
				lastVec.setAt(i,constructSize);
				evaluateRecodingPlan(construct);
				if (validConstruct(lastVec))
					exploreAdditionOfConstruct(construct,shows);
				exploreAdditionOfShow(i+symbolLength,construct,shows);
				release(i,symbolLength,shows);
	  		lastVec.setLength(constructSize);
			}
			// Stops once the time allowance has passed.
			if (System.currentTimeMillis() - searchStartTime > searchTimeAllowance)
				break;
		}
	}
	
	
	double evaluateConstruct (Vec constructAndPositions) {
				int constructLength = constructAndPositions.intAt(0);
				int occurrences = constructAndPositions.length()-1;
				Vec data = getCurrentData();
				Vec constructSpec = new Vec(constructLength);
				for (int k = 1; k < constructAndPositions.length(); k++) {
					reformSpec(constructSpec,constructAndPositions.intAt(k),data);
				}
				// e.g. length 2 with 3 occurrences saves 6 symbols for a representation of 5.
				int elementSavings = constructSpec.length() * occurrences;
				int representationSize = constructSpec.length() + occurrences;
				// Bits saved minus the uncertainty paid at each occurrence, divided by the
				// representation size.
				double theory=  (elementSavings * getSymbolInformation())   -  (occurrences * Pattern.uncertainty(constructSpec));
			return theory / representationSize;
	}
	
	double evaluateRecodingPlan (Vec candidate) {
		Vec.trace(">evaluateRecodingPlan "+candidate);
		int spaceSaved = 0;
		int representationSize = 0;
		Vec data = getCurrentData();
		double uncertainty = 0;
		for (int tier = 0; tier < candidate.length(); tier++) {  // Each construct.
			Vec constructAndPositions = candidate.vecAt(tier);
			int constructLength = constructAndPositions.intAt(0);
			int occurrences = constructAndPositions.length()-1;
			Vec constructSpec = new Vec(constructLength);
			for (int k = 1; k < constructAndPositions.length(); k++) {
				reformSpec(constructSpec,constructAndPositions.intAt(k),data);
			}
			spaceSaved += constructSpec.length() * occurrences;
			representationSize += constructSpec.length() + occurrences;
			uncertainty += Pattern.uncertainty(constructSpec) * occurrences;
		}
		// Uncovered elements stay in the representation; data of 10 with one length-2 construct
		// shown 3 times gives 5 + (10 - 6) = 9.
		representationSize += data.length() -  spaceSaved;
		double gain = (currentInformation - uncertainty) / representationSize;
		// Keeps a copy of the best plan seen.
		if (optimalRecodingPlan == null || optimalRecodingPlan.numAt(0) < gain) 
			optimalRecodingPlan = new Vec(new Double(gain),candidate.copy());
		Vec.trace("<evaluateRecodingPlan "+trunc(gain));
		return gain;
	}
	
	Vec getRefinementThroughSearch () {
		Vec.trace(">getRefinementThroughSearch");
		Vec result = null;
		searchInformationThreshold = getSymbolInformation();
		searchStartTime = System.currentTimeMillis();
		searchTimeAllowance = getIntSettingFor("searchTimeAllowance",searchTimeAllowance);
		Vec emptyAll = new Vec();
		optimalRecodingPlan = null;
		exploreAdditionOfConstruct(emptyAll,new Vec());
		// A search that ran out of time keeps no plan.
		if ((System.currentTimeMillis() - searchStartTime) > searchTimeAllowance)
			optimalRecodingPlan = null;
		if (optimalRecodingPlan != null) {
			Vec data = getCurrentData();
			recodingArray = new Vec[data.length()];
			Vec constructs = optimalRecodingPlan.vecAt(1);
			// Each construct's spec is built from its shows, written into the slots it covers and
			// ranked into specShows.
			for (int i = 0; i < constructs.length(); i++) {
				Vec construct = constructs.vecAt(i);
				Vec shows = construct.tail();
				int length = construct.intAt(0);
				Vec spec = new Vec(length);
				for (int j = 0; j < shows.length(); j++) {
					int index = shows.intAt(j);
					reformSpec(spec,index,data);
			    for (int k = 0; k < length; k++)
			      recodingArray[index+k] = spec;
				}
				placeSpecByValue(Pattern.getGain(spec,shows.length()),spec,shows,specShows,1000);
			}	
			result = getRecodedSequence();
		}
		Vec.trace("<getRefinementThroughSearch "+result);
		return result;
}
	
	void placeSpecByValue (double gain,Vec spec, Vec shows, Vec specShows, int maxSpecs) {
		Vec entry = null;
		for (int j = 0; j <= specShows.length(); j++) {
			if (j < specShows.length()) {
				entry = specShows.vecAt(j);
				// An entry with the same gain and spec takes the new shows instead of a second
				// entry.
				if (gain == entry.numAt(0) && spec.equals(entry.vecAt(1))) {
					entry.vecAt(2).addAllNew(shows);  // Same spec: merge the shows.
					break;
				}
			}
			// Entries stay in descending gain, ties by ascending spec string; with gains (5 3) a
			// gain of 4 goes to index 1.
			if (j == specShows.length() || gain > entry.numAt(0) || (gain == entry.numAt(0) && (spec.toString().compareTo(specShows.vecAt(j).vecAt(1).toString()) < 0))) {
				specShows.insertAt(new Vec(new Double(gain),spec,shows),j);
				break;
			}
		}
		// The list is cut to maxSpecs entries.
		if (specShows.length() > maxSpecs) 
			specShows.setLength(maxSpecs);
}
	
	public Vec getNthBestSpecEx (int n) {
		Vec spec = null, shows = null;
		Vec sortedSpecs = new Vec();
		double gain = -1;
		for (int i = 0; i < specShows.length(); i++) {
			Vec q = specShows.vecAt(i);
			Vec spec_ = q.vecAt(1);
			Vec shows_ = q.vecAt(2);
			// Candidates already allocated are skipped.
			if (shows_.at(-1) == "allocated")
				continue;
			// The spec and shows are re-formed against current recodings; entries left with one
			// show or negative gain are dropped from specShows.
			reformSpec(spec_,shows_);
			if (shows_.length() <= 1 || (gain = (float) Pattern.getGain(spec_,shows_.length())) < 0) {
				specShows.delete(i--);
				continue;
			}
			placeSpecByValue(gain, spec_, shows_, sortedSpecs, n+1);
		}
		if (sortedSpecs.length() > 0) {
			// Returns the nth best, or the last when fewer exist, as (0, spec, shows) sharing the
			// lists in specShows, so marks made by allocate show there.
			Vec q = sortedSpecs.vecAt(Math.min(sortedSpecs.length()-1,n));
			spec = q.vecAt(1);
			shows = q.vecAt(2);
		}
		return spec == null ? null : (new Vec(new Double(0),spec,shows));
}
	
	/**
	 * Claims recodingArray slots for each show at or after the completion mark and marks the
	 * candidate "allocated". Returns the number of shows placed. In grid mode the spec's pattern
	 * claims the recodingGrid cells of each show still free.
	 */
	int allocate (Vec q) {
		int result = 0;
		Vec spec = q.vecAt(1);
		Vec shows = q.vecAt(2);
		if (gridMode) {
			Pattern pattern = getPatternWith(spec);
			if (pattern == null) {
				pattern = new Pattern(spec.copy(),new Vec(),this);
				nNewPatterns++;
			}
			for (int i = 0; i < shows.length(); i++) {
				GridPos homePos = new GridPos(shows.at(i));
				if (pattern.canAllocateFrom(homePos)) {
					pattern.allocateFrom(homePos,true);
					pattern.shows.add(homePos);
					result++;
				}
			}
		} else {
			for (int i = 0; i < shows.length(); i++) {
				int showPos = shows.intAt(i);
				// Shows before the completion mark are skipped; slots are counted from that mark.
				if (showPos >= getCompletionMark(levelProps)) {  // Exemplar may not be fully available.
					result++;
					for (int j = 0; j < spec.length(); j++) {
						int k = showPos-getCompletionMark(levelProps)+j;
						if (recodingArray[k] != null) 
							throw new Error("Trying to allocate "+q+" with shows "+shows+" to slot "+showPos+"+"+j+" containing "+recodingArray[k]);
						recodingArray[k] = q;
					}
				}
			}
			// The candidate is marked even when no show was placed, so getNthBestSpecEx passes it
			// over.
			shows.add("allocated");
		}
		return result;
	}
	
	Vec getShowsMap (Grid inputGrid) {
		Vec.trace(">getShowsMap "+inputGrid);
		// The Grid's symbolPosMap is read after setParams is called with this Refiner.
		inputGrid.setParams(this);
		Vec result = inputGrid.symbolPosMap;
		Vec.trace("<getShowsMap "+result);
		return result;
	}
	
	int nSymbolsIn (Vec data) {
		int nSymbols;
		// A Grid counts its symbol sequence; the current level (by identity) counts its window;
		// any other Vec counts its elements.
		if (data.at(0) instanceof Grid)
			nSymbols = ((Grid) data.at(0)).getSymbolSequence().length();
	  else
		if (data == getCurrentData())
			nSymbols = getLeadMark(levelProps) - getCompletionMark(levelProps);
		else
			nSymbols = data.length();
		return nSymbols;
	}
	
	Vec getRecodedSequence () {
		Vec.trace(">getRecodedSequence ("+getCurrentData().length()+")");
		Vec result = new Vec();
		Vec data = getCurrentData();
		Vec spec,shows;
		Vec newPatterns = new Vec(), reusedPatterns = new Vec();
		Pattern pattern;
		// A null slot copies one element; a recoded slot emits one pattern name and skips the
		// spec's length.
		for (int i = 0; i < recodingArray.length; ) {
			Vec q = recodingArray[i];  // The pattern spec matching the data
		  if (q == null)
				result.add(data.at(i++));  // Leave element unchanged
		  else {
				spec = q.vecAt(1);
				shows = q.vecAt(2);
				// The "allocated" mark is removed before the shows are given to a pattern.
				if (shows.at(-1) == "allocated")
					shows.delete(-1);
				if (shows == null)
					shows = new Vec(new Integer(i));
				pattern = getPatternWith(spec);
				// Each recoded run of an existing pattern adds one to nReusedPatterns; the
				// distinct reused patterns are added again below.
				if (pattern != null) {
					if (newPatterns.on(pattern) == null)
						reusedPatterns.add(pattern,"yes");
					nReusedPatterns++;
					pattern.shows = shows;
				} else {
					Vec specClone = spec.copy();
					Vec showsClone = shows.copy();
					// A spec with no pattern gets a new one built from copies of spec and shows.
					pattern = new Pattern(specClone,showsClone,this);
					newPatterns.add(pattern,"yes");
				}
				i += pattern.spec.length();
				result.add(pattern.getName());
		  }
		}
		nReusedPatterns += reusedPatterns.length();
		nNewPatterns += newPatterns.length();
		recodingArray = null;
		Vec.trace("<getRecodedSequence ("+result.length()+")");
		return result;
}
	
Vec getRecodedGrid () {
	Grid inputGrid = getGrid(getCurrentData());
	// Unclaimed cells take the input symbol unless it is a pseudo-symbol; claimed cells named with
	// "@" are cleared.
	for (int y = 0; y < inputGrid.h; y++) {
		for (int x =0; x < inputGrid.w; x++) {
			String group = recodingGrid.map[x][y];
			if (group == null) {
				if (!Grid.isPseudoSymbol(inputGrid.map[x][y]))
					recodingGrid.map[x][y] = inputGrid.map[x][y];
			} else
			if (group.startsWith("@"))
				recodingGrid.map[x][y] = null;  // Cleared squares to be discarded.
		}
	}
	Vec result = new Vec(recodingGrid);
	// The grid is handed out in the result and the field cleared.
	recodingGrid = null;
	return result;
}

double allocateSpecsUsingSeed (int i) {
		Vec.trace(">allocateSpecsUsingSeed "+i);
		Vec data = getCurrentData();
		int nDataElements;
		int nAllocatedSymbols = 0;
		int nSpecSymbols = 0;
		double mainEntropy = 0;
		double result = -1;
		if (gridMode) {
			Grid inputGrid = (Grid) data.at(0);
			recodingGrid = new Grid(new String[inputGrid.w][inputGrid.h]);
			// Grid mode counts every symbol; sequence mode counts the window between the marks.
			nDataElements = nSymbolsIn(data);
		} else {
			nDataElements = getLeadMark(levelProps) - getCompletionMark(levelProps);
			recodingArray = new Vec[nDataElements];
		}
		while (nAllocatedSymbols < nDataElements) {
		  // The first candidate is the ith best, each later one the best remaining, as i is set to
		  // 0.
		  Vec candidate = getNthBestSpecEx(i);
			// Stops when all elements are covered, no candidate is left or a candidate places
			// nothing.
			if (candidate == null)  break;
	  	Vec spec = candidate.vecAt(1);
			int nShows = allocate(candidate);
			if (nShows == 0)  break;
			mainEntropy += Pattern.uncertainty(spec) * nShows;
	  	nSpecSymbols += nShows + spec.length();
	  	nAllocatedSymbols += nShows * spec.length();
	  	i = 0;  // For next iteration.
			showLevelMessage("allocation - done "+(int) (((float) nAllocatedSymbols / nDataElements) * 100.0) + "%");
		}
		int leftoverCoordinates = nDataElements - nAllocatedSymbols;
		int representationSize = nSpecSymbols + leftoverCoordinates;
  	// With 10 elements and one length-2 spec shown 3 times, 6 are allocated and the size is 5 + 4
  	// = 9; -1 means nothing was allocated.
  	if (nAllocatedSymbols > 0)
    result = (currentInformation - mainEntropy) / representationSize;
  	Vec.trace("<allocateSpecsUsingSeed "+trunc(result));
	  return result;
}

double getLoss (Vec candidate) {
		// Sums the uncertainty of each pattern occurrence in candidate; primitive symbols add
		// nothing.
		double result = 0;
		for (int i = 0; i < candidate.length(); i++) {
			String symbol = candidate.stringAt(i);
			Pattern pattern = getPatternNamed(symbol);
			if (pattern != null)
				result += Pattern.uncertainty(pattern.spec);
		}	
	return result;
}

Vec getRefinementThroughGeneralization () {
		boolean oneIterationOnly = getSettingFor("oneRefinementAtATime") == "yes";
		int iterations = 0;
		double greatestGain = -1;
		Vec result;
		findBestSpecs();
		// Each run starts from a copy, since allocation prunes and marks specShows.
		Vec specShowsClone = specShows.copy();  // Working copy
		Vec[] bestRecodingArray = recodingArray;
		if (oneIterationOnly) {
			showSpecs(true);
			greatestGain = allocateSpecsUsingSeed(0);
			bestRecodingArray = recodingArray;
		} else {
			// With iterations at 0 only seed 0 is tried.
			for (int i = 0; i <= iterations; i++) {
				specShows = specShowsClone.copy();
				double iterationGain = allocateSpecsUsingSeed(i);
				if (iterationGain > greatestGain) {
					bestRecodingArray = recodingArray;
					greatestGain = iterationGain;
				}
			}
		}
		// When no recoding was made, the level is copied unchanged (a grid through its empty
		// recodingGrid), which makes consolidateRefinement treat it as topped out.
		if (bestRecodingArray == null && !gridMode)
			result = getCurrentData().copy();
		else {
			recodingArray = bestRecodingArray;
			result = gridMode ? getRecodedGrid() : getRecodedSequence();  // Single recoding
		}
		// The best gain becomes the level's mean information.
		currentMeanInformation = greatestGain;
		recodingArray = null;
		return result;
}
	
	Vec getCoveringSpec (Vec refinement,int startIndex) {
		// One singleton position per element from startIndex, e.g. (a b c) from 1 gives ((b)(c)).
		Vec result = new Vec();
		for (int i = startIndex; i < refinement.length(); i++) 
			result.add(new Vec(refinement.at(i)));
		return result;
	}

boolean consolidateRefinement (Vec refinement) {
		boolean result = true;
		Vec data = getCurrentData();
		double loss = getLoss(refinement);
		int nDataSymbols = nSymbolsIn(data);
		int nRecodedSymbols = nSymbolsIn(refinement);
		// A level that did not shrink, e.g. 3 symbols recoded to 3, has topped out.
		if (nRecodedSymbols >= nDataSymbols) {  // Force single root-level symbol
			result = false;
			showMessage("Refinement topped-out at level "+levelIndex);
			// In sequence mode the remaining window is then covered by one new pattern, which
			// becomes the next level.
			if (nRecodedSymbols > 1 && !gridMode) {
				int completionMark = getCompletionMark(levelProps);
				Vec coveringSpec = getCoveringSpec(data,completionMark);
				Pattern topPattern = new Pattern(coveringSpec,new Vec(new Integer(completionMark)),this);
				refinement = new Vec(topPattern.getName());
				refinements.setAt(refinement,levelIndex+1);
			}
		} else
			currentInformation -= loss;
		if (result) {  // Accommodate the refinement.
			meanInformationCurve.add(new Vec(new Integer(levelIndex+1),new Double(currentMeanInformation)));
			refinements.setAt(refinement,levelIndex+1);
		}
  	// When done, the root pattern is copied under the input name and the top symbol renamed, then
  	// n-grams, sentence patterns and the hierarchy are stored.
  	if (!result || nSymbolsIn(refinement) == 1) {
    	if (nSymbolsIn(refinement) == 1) {
				rootSymbol = refinement.stringAt(0);  // Extract and convert the model.
				Pattern rootPattern = getPatternNamed(rootSymbol);
				new Pattern(getInputName(),rootPattern.spec,rootPattern.shows,this);
				refinement.setAt(getInputName(),0);
				// The last curve point spreads currentInformation over the root spec plus one,
				// e.g. 40 bits over 3 positions gives 10.
				meanInformationCurve.add(new Integer(levelIndex+1),new Double(currentInformation / (1+rootPattern.spec.length())));
			}
			updateNGramTrees();
			deriveSentencePatterns(getInputName());
			storeRefinementHierarchy(getInputName());
	}
  	return result;
}

void extractSentenceSchemas (int level, Vec sentenceEnds, Vec sentences) {
		Vec refinement = getRefinementAt(level);
		// sentenceEnds holds, for the level below, the end of each sentence; currentExemplarLength
		// counts how many lower-level positions this level has spanned.
		boolean isTop = level +1 >= refinements.length();
		int previousEndExemplar = 0;
		int currentExemplarLength = 0;
		int exemplarIndex = 0;
		for (int currentIndex = 0; currentIndex <= refinement.length(); currentIndex++) {
			// The end of the level counts as a period only when the level does not already end
			// with one.
			if (refinement.at(currentIndex) != "." && (currentIndex != refinement.length() || refinement.at(-1) == ".")) {
				if (currentIndex < refinement.length()) {
					String symbol = refinement.at(currentIndex).toString();
					if (symbol == null)
						throw new Error("Non-string in refinement "+refinement.at(currentIndex));
					Pattern pattern = getPatternNamed(symbol);
					// A pattern spans as many lower positions as its length, any other symbol one.
					currentExemplarLength += (pattern == null) ? 1 : pattern.length();
				}
			} else {
				// A period that no longer falls on the recorded end, or any period at the top,
				// emits the lower-level sentences up to the one ending here as schemas.
				if ((sentenceEnds.hasIntAt(exemplarIndex) && sentenceEnds.intAt(exemplarIndex) != currentExemplarLength) || isTop) {
					Vec previousRefinement = getRefinementAt(level-1);
					int sentenceEnd = 0;
					while (exemplarIndex < sentenceEnds.length()) {
						sentenceEnd = sentenceEnds.intAt(exemplarIndex);
						sentences.addIfNew(previousRefinement.subvec(previousEndExemplar > 0 ? (previousEndExemplar+1) : previousEndExemplar,sentenceEnd));  // Make sure we don't overlap; first symbol after end-marker.
						previousEndExemplar = sentenceEnd;
						sentenceEnds.delete(exemplarIndex);
						if (sentenceEnd == currentExemplarLength) 
							break;
					}
				} else
					sentenceEnds.setAt(currentIndex,exemplarIndex++);
				currentExemplarLength++;
			}
		}
		// Recorded ends past those kept in this pass are dropped, and a final unterminated
		// sentence ends at the level's length.
		sentenceEnds.setLength(exemplarIndex);
		if (refinement.length() > 0 && refinement.at(-1) != ".")
			sentenceEnds.add(refinement.length());
		if (!isTop && sentenceEnds.length() > 0) {  // Descend for further sentence schemas.
			extractSentenceSchemas(level+1,sentenceEnds,sentences);
		}
}

Vec getSentenceSchemas () {
		Vec.trace(">getSentenceSchemas");
		Vec sentenceSchemas = new Vec();
			// Starts at level 0 with no recorded ends.
			extractSentenceSchemas(0,new Vec(),sentenceSchemas);
		Vec.trace("<getSentenceSchemas ("+sentenceSchemas.length()+")");
		return sentenceSchemas;
}

void deriveSentencePatterns (String inputName) {
		Vec.trace(">deriveSentencePatterns");
		Vec sentenceSchemas = getSentenceSchemas();
		if (sentenceSchemas != null && sentenceSchemas.length() > 0) {
			Vec derivedSchemas = new Vec();
			for (int i = 0; i < sentenceSchemas.length(); i++) {
				Vec q = sentenceSchemas.vecAt(i);
				// Single-symbol schemas are used as they are; longer ones become patterns named
				// "$n-s", e.g. symbolIndex 4 gives "$5-s".
				if (q.length() == 1) {
					derivedSchemas.addIfNew(q.stringAt(0));
				} else {
					Vec coveringSequence = getCoveringSpec(q,0);
					String schemaName = "$"+(++symbolIndex)+"-s";
					new Pattern(schemaName,coveringSequence,new Vec(),this);
					derivedSchemas.addIfNew(schemaName);
				}
			} 
			// All schemas become alternatives of the single position of "<input>-sentence", added
			// to that pattern when it exists.
			String name = inputName+"-sentence";
			Pattern pattern = getPatternNamed(name);
			if (pattern != null) 
				pattern.spec.vecAt(0).addAll(derivedSchemas);
			else
				new Pattern(name,new Vec(derivedSchemas),new Vec("0"),this);
			refinementHierarchies.add(inputName+"-sentence",new Vec(new Vec(inputName+"-sentence")));
		}
		Vec.trace("<deriveSentencePatterns ("+sentenceSchemas.length()+")");
}


void storeRefinementHierarchy (String key,Vec hierarchy) {
		inputNames.addIfNew(key);
		// A hierarchy stored again moves to the end, where Make takes the most recent one.
		refinementHierarchies.delete(refinementHierarchies.vecWithHead(key));
		refinementHierarchies.add(key,hierarchy);
		// The display, when present, shows the stored hierarchy.
		if (rp != null && rp.display != null) {
			rp.display.setHierarchy(hierarchy);
			rp.setTitleFromInputSequence();
		}
}

void storeRefinementHierarchy (String inputName) {
	storeRefinementHierarchy(inputName,refinements);
}

Vec getRefinementHierarchy (String inputName) {
	return refinementHierarchies.vecOn(inputName);
}

Vec getBaseData (String inputName) {
	// The first level is returned only when the entry has more than one element.
	Vec p = refinementHierarchies.vecOn(inputName);
	Vec result = null;
	if (p != null && p.length() > 1) 
		result = p.vecAt(0);
		return result;
}

Vec getDataGroupIndexes (String name) {
	Vec.trace(">getDataGroupIndexes "+name+" "+refinements.vecAt(0));
	Vec inputData = refinements.vecAt(0);
	// Group starts in level 0, ending with its length, e.g. (a b . c d) gives (0 3 5).
	Vec result = new Vec(new Integer(0));
	for (int i = 0; i < inputData.length() -1; i++) 
		if (isGroupEndSymbol(inputData.at(i))) result.add(i+1);
	result.add(inputData.length());
	Vec.trace("<getDataGroupIndexes "+result);
	return result;
}

Vec convertSpec (Vec spec,Vec substitutionMap) {
		Vec.trace(">convertSpec "+spec+" "+substitutionMap);
		if (spec != null) {
			// Replaces in place each alternative that substitutionMap maps.
			for (int i = 0; i < spec.length(); i++) {
				Vec q = spec.vecAt(i);
				for (int j = 0; j < q.length(); j++) {
					String entry = q.stringAt(j);
					if (substitutionMap.on(entry) != null) 
						q.setAt(substitutionMap.stringOn(entry),j);
				}
			}
		}
		Vec.trace("<convertSpec "+spec);
		return spec;
}

public void  deriveGroupModel (String groupName, int refinementIndex,String inputName) {
	Vec groupIndexes = getDataGroupIndexes(inputName);
	Vec looseOrderGroups = new Vec(groupIndexes);
	// Carries group starts up each level by counting the lower positions each symbol spans.
	for (int refLevel = 1; refLevel < refinements.length(); refLevel++) {
		Vec symbolSequence = getSymbolSequence(refinements.vecAt(refLevel));
		Vec updatedGroupIndexes = new Vec();  // e.g. (0,3,6,10)
		int nextLeader = -1;
		int nSymbolsMatched = 0;
		for (int i = 0; i < symbolSequence.length(); i++) {
			String refinementSymbol = symbolSequence.stringAt(i);
			boolean endingWithDelimiter = isGroupEndSymbol(refinementSymbol);
	  	// Level 0 (a b . c d) with starts (0 3 5), and level 1 (P . c d) with P a level-1 pattern
	  	// of length 2, gives level-1 starts (0 2 4).
	  	if (groupIndexes.hasIntAt(nextLeader +1) && (nSymbolsMatched >= groupIndexes.intAt(nextLeader +1))) {
				nextLeader++;
				updatedGroupIndexes.add(endingWithDelimiter ? i+1 : i);
			}
	  	nSymbolsMatched++;
			if (!endingWithDelimiter) {
	  		Pattern elementPattern = getPatternNamed(refinementSymbol);
	  		if (elementPattern != null && elementPattern.level == refLevel) 
	    		nSymbolsMatched += elementPattern.spec.length() -1;
			}
		}
		updatedGroupIndexes.add(symbolSequence.length());
		groupIndexes = updatedGroupIndexes;
		looseOrderGroups.setAt(updatedGroupIndexes,refLevel);
	}
	looseOrderGroups.printAsText();
	Vec compressedRefinements = new Vec();
	int spanStart = -1;
	int spanEnd = -1;
	Vec nameMap = new Vec();
	// Each level's slice for group refinementIndex is copied, with trailing group end dropped.
	for (int refinementLevel = 0; refinementLevel < refinements.length()-1; refinementLevel++) {
		Vec refinement = refinements.vecAt(refinementLevel);
		Vec groupIndexList = looseOrderGroups.vecAt(refinementLevel);
		if (refinementIndex+1 < groupIndexList.length()) {
	  	int indexStart = groupIndexList.intAt(refinementIndex);
	  	int indexEnd = groupIndexList.intAt(refinementIndex+1);
			if (isGroupEndSymbol(refinement.stringAt(indexEnd -1)))  indexEnd--;
			Vec derivedGroupSubvec = refinement.subvec(indexStart,indexEnd);
			for (int i = indexStart; i < indexEnd; i++) {
				String ss = refinement.stringAt(i);
	  		Pattern elementPattern;
				if (nameMap.on(ss) != null) {
					ss = nameMap.stringOn(ss);
				} else
		  	if ((elementPattern = getPatternNamed(ss)) != null && elementPattern.level == refinementLevel) {
		    	// A pattern of this level is rebuilt from its shows within the previous level's
		    	// span; a changed spec maps to an existing or new pattern, recorded in nameMap.
		    	Vec q = getAchievableCoverage(elementPattern.shows,elementPattern.spec.length(),refinements.vecAt(refinementLevel-1),spanStart,spanEnd);
					convertSpec(q.vecAt(0),nameMap);
					System.out.println("Converting "+elementPattern.getName()+" "+elementPattern.spec+" "+elementPattern.shows);
					if (q.at(0) == null)  // No shows fall within the current span.
						throw new Error("Pattern at level "+refinementLevel+" without any shows between "+indexStart+" and "+indexEnd);
					if (q.vecAt(0).equals(elementPattern.spec)) {
						elementPattern.shows = q.vecAt(1);
					} else if ((elementPattern = getPatternWith(q.vecAt(0))) == null) {
		  				elementPattern = new Pattern(q.vecAt(0),q.vecAt(1),this);
		  				elementPattern.level = (short) refinementLevel;
		  				String name = elementPattern.getName();
							nameMap.add(ss,name);  // Record fusion
							ss = name;
					}
					// Shows are shifted so they count from the start of the span.
					for (int j = 0; j < elementPattern.shows.length(); j++)
						elementPattern.shows.setAt(elementPattern.shows.intAt(j)-spanStart,j);
					System.out.println("Changed to "+ss+"("+elementPattern.getName()+") "+elementPattern.spec+" "+elementPattern.shows);
		  	}
				derivedGroupSubvec.setAt(ss,i-indexStart);
			}
			System.out.println("New refinement level "+refinementLevel+": "+derivedGroupSubvec);
			compressedRefinements.setAt(derivedGroupSubvec,refinementLevel);
			// Stops once a group level has 3 or fewer symbols; the pattern covering the last level,
			// where there is one, is then renamed to groupName.
			if (derivedGroupSubvec.length() <= 3)  break;
	  	spanStart = indexStart;
	  	spanEnd = indexEnd;
		}
  }
	// The pattern covering the last slice, if any, takes groupName, which also becomes the top
	// level.
	Pattern covering = getPatternCovering(compressedRefinements.vecAt(-1),0);
	if (covering != null)  covering.setName(groupName);
	compressedRefinements.add(new Vec(groupName));
	refinements = compressedRefinements;
}

double getInformationRise () {
		double rise = 0;
		// Last minus first mean information, e.g. 2.0 rising to 3.5 gives 1.5; 0 with fewer than
		// two points.
		if (meanInformationCurve.length() > 1)
			rise = meanInformationCurve.vecAt(-1).numAt(1) -  meanInformationCurve.vecAt(0).numAt(1);
		return rise;
}

static Vec getSubsequence (int itemSpan,Vec data) {
				int start=0,end;
				int extremity = itemSpan;
			// A negative span keeps the last elements, a positive one the first, e.g. -2 of (a b c
			// d) gives (... c d).
			if (itemSpan < 0) {
				itemSpan = Math.abs(itemSpan);
				itemSpan = Math.min(data.length(),itemSpan);
				start = data.length() - itemSpan;
				end = start+itemSpan;
			} else {
				itemSpan = Math.min(data.length(),itemSpan);
				end = start+itemSpan;
			}
			Vec result = data.subvec(start,end);
			// The marker is added only when something was cut.
			if (result.length() < data.length())
				result.insertAt("...",extremity < 0 ? 0 : result.length()); 
	return result;
}

boolean expandAt (int x, int y, Grid inputGrid) {
		boolean result = false;
		Pattern pattern = null;
		Vec spec = null;
		String symbol;
    // Only a cell holding a pattern name expands; the spec is written from that cell, one
    // alternative per position.
    if (x < inputGrid.w && y < inputGrid.h && (symbol = inputGrid.map[x][y]) != null && (pattern = getPatternNamed(symbol)) != null) {
      result = true;
      spec = pattern.spec;
      GridPos pos = new GridPos(x, y);
      for (int i = 0; i < pattern.spec.length(); i++) {
        String symbol2 = (String) spec.vecAt(i).oneOf();
				Vec offset = Pattern.parseSymbol(symbol2);
				// Symbols with an offset move the write position; spec symbols outside the grid
				// are reported, not written.
				if (offset != null) {
					symbol2 = offset.stringAt(0);
					pos = Pattern.getOffsetPos(pos, offset);
				}
        if (pos.x < inputGrid.w && pos.y < inputGrid.h)
          inputGrid.map[pos.x][pos.y] = symbol2;
        else 
          System.out.print("Cannot allocate " + symbol2 + " at " + pos + "\n");
      }
    }
    return result;
	}	  
		
boolean expand (Grid inputGrid) {
		Vec.trace(">expand "+inputGrid);
		boolean result = false;
		int maxDim = Math.max(inputGrid.w, inputGrid.h);
		// From the largest index down, row dim is expanded right to left, then column dim bottom
		// to top, so outer cells expand before inner ones.
		for (int dim = maxDim; dim >= 0; dim--) {
			for (int i = inputGrid.w-1; i > dim; i--) {
				if (dim < inputGrid.h) {
					if (expandAt(i, dim, inputGrid))
						result = true;
				}
			}
			for (int i = inputGrid.h - 1; i >= dim; i--) {
				if (dim < inputGrid.w) {
					if (expandAt(dim, i, inputGrid))
						result = true;
				}
			}
		}
		Vec.trace("<expand "+result);
    return result;
}

public Vec recursivelyExpand (Grid recodedData) {
		Vec.trace(">recursivelyExpand "+recodedData);
		Vec result = new Vec(new Vec(recodedData));
    // Each round expands a fresh copy until nothing expands; reversing puts the most expanded grid
    // first and the input last.
    while (expand(recodedData = recodedData.copy())) {
			result.add(new Vec(recodedData));
		}
		result.reverse();
		Vec.trace("<recursivelyExpand "+result);
		return result;
}

/**
 * Largest binding set found by merge since mergeSpecs last reset it.
 */
Vec bestBindings = new Vec();

void merge (Vec spec1,Vec spec2, Vec bindings) {
		int n = Math.min(spec1.length(),spec2.length());
		String symbol1, symbol2;                                            
		// Binds each unbound spec1 symbol to each spec2 symbol not yet bound at the same position,
		// recursing after each binding; bindings are never undone, so they build up in the one
		// Vec.
		for (int k = 0; k < n; k++) {
			Vec s1 = spec1.vecAt(k), s2 = spec2.vecAt(k);
			for (int i = 0; i < s1.length(); i++) {
				symbol1 = s1.stringAt(i);
				if (bindings.on(symbol1) == null) {  // No capture...
					for (int j = 0; j < s2.length(); j++) {
						symbol2 = s2.stringAt(j);
						if (bindings.keyOf(symbol2) == null) { // No substitution
							bindings.add(symbol1,symbol2);
							boolean lastRecursion = i == s1.length() -1;
  						merge(lastRecursion ? spec1.tail() : spec1,lastRecursion ? spec2.tail() : spec2, bindings);
						}
					}
				}
      }
		}
		if (bindings.length() > bestBindings.length())
			bestBindings = bindings.copy();
}

Vec makeSpec (Vec base, Vec subsequentBindings) {
		// Each base symbol is followed by what each binding set maps it to, e.g. base ((a)(b))
		// with bindings ((a x)) gives ((a x)(b)).
		Vec result = new Vec();
		for (int i = 0; i < base.length(); i++) {
			Vec s1 = base.vecAt(i);
			Vec item = new Vec();
			for (int j = 0; j < s1.length(); j++) {
				String symbol1 = s1.stringAt(j);
      	item.add(symbol1);
				for (int k = 0; k < subsequentBindings.length(); k++) {
					Vec bindings = subsequentBindings.vecAt(k);
					Object bound = bindings.on(symbol1);
					if (bound != null) 
						item.add(bound);
		  	}
			}
  		result.add(item);
		}
		return result;
	}

Pattern mergeSpecs (Vec specs,int depth) {
		Vec mainSpec = null, subsequentBindings;
		int maxBindingsLength = -1;
		bestBindings = new Vec();
    // The main spec is the one whose comparisons raised bestBindings highest.
    for (int k = 0; k < specs.length(); k++) {
			for (int m = 0; m < specs.length(); m++) {
				if (m != k) merge(specs.vecAt(k),specs.vecAt(m),new Vec());
			}
			if (bestBindings.length() > maxBindingsLength) {
				maxBindingsLength = bestBindings.length();
				mainSpec = specs.vecAt(k);
			}
		}
		subsequentBindings = new Vec();
    for (int i = 0;  i < specs.length(); i++) {
			// The others are bound to the main spec, and the merged spec comes from those
			// bindings.
			if (specs.at(i) != mainSpec) {
				Vec bindings;
				merge(mainSpec,specs.vecAt(i),bindings = new Vec());
				subsequentBindings.add(bindings);
			}
		}
		Vec newSpec = makeSpec(mainSpec,subsequentBindings);
		Pattern pattern = null;
    if (newSpec.length() > 0) {
      pattern = new Pattern(newSpec,new Vec(),this);
				// Positions with 1 to 9 alternatives are merged again as elements at this depth.
				for (int i = 0; i < newSpec.length(); i++) {
					Vec element = newSpec.vecAt(i);
					if (element.length() > 0 && element.length() < 10)
						mergeElements(element,depth);
				}
		}
		return pattern;
}

Pattern mergeElements (Vec elements,int depth) {
		Vec specs = new Vec();
		Pattern p = null;
		for (int i = 0; i < elements.length(); i++) {  // All successfully merging patterns including new ones are laterally matched
      String ss = elements.stringAt(i);
			if ((p = getPatternNamed(ss)) != null) {
				// A pattern's spec joins only while depth is within the merge depth set for its
				// creationIndex.
				if (depth <= mergeDepths.intAt(p.creationIndex)) {  // Recursion not excessive
					specs.add(p.spec.copy());
				}
			}
		}
    if (specs.length() > 1) {
			p = mergeSpecs(specs,depth+1);
		} else
      p = new Pattern(new Vec(new Vec(elements.oneOf())),new Vec(),this);
		return p;
}

String extractInputName (String inputName) {
		Vec.trace(">extractInputName "+inputName);
		int i = -1;
		// The text before "=", e.g. "song=model" gives "song", as in the getModelAssignments
		// strings.
		if ((i = inputName.indexOf("=")) != -1) 
			inputName = inputName.substring(0,i);
		Vec.trace("<extractInputName "+inputName);
	return inputName;
	}

void makeCross (Vec oldPattern, Vec keys, Vec depths) {
		Vec.trace(">makeCross "+oldPattern+" "+depths);
		Pattern p;
		boolean popup = true;
		new Vec("Crossing "+keys+" - display will pop-up when complete").showAsInfo();
		showMessage("Crossing refinement hierarchies ...");
		// A crossing done before reuses its pattern and opens no new display.
		if (crossMap.on(oldPattern) != null) {
			p = (Pattern) crossMap.on(oldPattern);
			popup = false;
		} else {
			mergeDepths = depths;
			Vec hierarchies = new Vec();  // Names
			for (int i = 0; i < oldPattern.length(); i++) {
				if (!(oldPattern.at(i) instanceof String)) continue;
				hierarchies.add(extractInputName(oldPattern.stringAt(i))); 
			}
			p = mergeElements(hierarchies,0);
		}
		if (p != null) {
			crossMap.add(oldPattern,p);
			// The name lists each key with its merge depth, e.g. "cross(a@2,b@1)".
			String name = "cross"+"(";
			for (int i = 0; i < keys.length(); i++) {
				String key = keys.stringAt(i);
				Pattern keyPattern = getPatternNamed(extractInputName(oldPattern.stringAt(i)));
				if (keyPattern != null) {
					name += key+ "@"+depths.intAt(keyPattern.creationIndex);
					if (i < keys.length() -1)
						name += ",";
				}
			}
			name += ")";
			p.setName(name);
			// refinements is replaced by the hierarchy Maker builds for the new pattern, then
			// stored under the name.
			refinements = new Maker(new Vec(p.getName()),0.1,0,null,this).getMasterNode().getHierarchy();
			storeRefinementHierarchy(name);
			oldPattern.add(p.getName());
			if (rp != null) 
				rp.putRefinementHierarchy(name,refinements);
			if (popup && rp != null)
				showDisplay("hierarchy",name);
		}
		Vec.trace("<makeCross");
	}

Dimension getScaledDimension (Dimension oldDimension,float factor) {
		// e.g. 1000x800 at 0.7 gives 700x560.
		return new Dimension(Math.round(oldDimension.width * factor),Math.round(oldDimension.height * factor));
	}

void showDisplay (String displayMode, String outputName) {
		Vec.trace(">showDisplay "+displayMode+" "+outputName+" "+refinements.length());
		RefinementDisplay display = new RefinementDisplay(this,displayMode,outputName);
		Frame frame = display.frame;
		// The frame is 1200x1200 without rp, else 70% of rp's size.
		frame.setSize(rp == null ? new Dimension(1200,1200) : getScaledDimension(rp.getSize(),0.7f));
  	frame.setLocation(20,20);
  	frame.setVisible(true);
		Vec.trace("<showDisplay");
}

Vec getRefinementAt (int levelIndex) {
		Vec result = refinements.vecAt(levelIndex);
		// A missing level gives an empty Vec, not null.
		if (result == null)
			result = new Vec();
		return result;
}

Vec getCurrentData () {
		return getRefinementAt(levelIndex);
}

Vec getTopRefinement () {
	Vec.trace(">getTopRefinement");
	Vec result = refinements.vecAt(-1);
	Vec.trace("<getTopRefinement "+result);
	return result;
}

Vec getInputData () {return getRefinementAt(0);}

double getInputSymbolInformation () {
	// Bits per input symbol, e.g. 40 bits over 20 symbols gives 2.
	return inputInformation / getInputData().length();
}

double getSymbolInformation () {
	// Divides by the current level's full length, not its window.
	return currentInformation / getCurrentData().length();
}

Grid getGrid (Vec v) {
		return (Grid) v.at(0);
}

Vec getSymbolSequence (Vec v) {
		Vec result = v;
		// A grid level gives its symbol sequence.
		if (v.at(0) instanceof Grid)
			result = ((Grid)result.at(0)).getSymbolSequence();
		return result;
}

Grid getCurrentGridRefinement () {
	return getGrid(getCurrentData());
}

// Lists the unallocated specs with their gain and mean information.
void showSpecs (boolean display) {
		Vec displaySpecs = new Vec();
		double si = getSymbolInformation();
		for (int i = 0; i < specShows.length(); i++) {
			Vec q = specShows.vecAt(i);
			Vec spec = q.vecAt(1);
			Vec shows = q.vecAt(2).copy();
			if (shows.at(-1) == "allocated")
				continue;
			double gain = Pattern.getGain(spec,shows.length());
			double mgain = Pattern.getMeanInformation(spec,shows,si);
			// Rounds to one decimal, e.g. 3.46 gives 3.5; rows are then sorted and reversed.
			gain = Math.round(gain * 10.0) / 10.0;  // Round to nearest decimal
			mgain = Math.round(mgain * 10.0) / 10.0;  // Round to nearest decimal
			Vec row = new Vec(new Double(gain),new Double(mgain),Pattern.getSymbols(spec).toString(" "),shows);
			displaySpecs.add(row);
		}
		displaySpecs.sort();
		displaySpecs.reverse();
		if (display)
			displaySpecs.showAsText("specs");
		else
			displaySpecs.printAsText();
}

}
