/*
 * Shows a chat panel whose replies are built from the text of a chosen book. Button presses and
 * typed lines reach actionPerformed, which hands each typed line to run() on a new thread. run()
 * first has a book chosen, then learns its patterns once, from stored state or from the book text,
 * and after that absorbs each input and has a Maker grow a reply. Book text comes from a local
 * copy under data or is fetched chapter by chapter from the web server and saved. authorName,
 * bookName, bookText and maker are shared state, and setBook must fix the book, author and chapter
 * count before text is fetched.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EtchedBorder;

/////////////////  BookChatter  ///////////////


public class BookChatter extends JPanel implements ActionListener, Runnable	{

	/**
	 * Host used to build every author index and chapter URL.
	 */
	String webServer = "www.literature.org";
	
		/**
		 * Each entry pairs an author name with a list of book names; the lists start empty, so
		 * getBookNames fills them from a local file or the author's index page on first use.
		 */
		Vec bookMap = new Vec(""+
		    "[ [carroll-lewis []]"+
		    " [bronte-charlotte []]"+
		    " [dickens-charles []]"+
		    " [doyle-arthur-conan []]"+
		    " [stoker-bram []]"+
		    " [shelley-mary []]"+
		    " [lawrence-david-herbert []]"+
		    " [bronte-emily []]"+ 
		    " ]"
		);
		
		/**
		 * Current author; setBook and selectBook reassign it while scanning bookMap, and chapter
		 * URLs read it, so it must belong to bookName whenever text is fetched.
		 */
		String authorName = bookMap.vecAt(0).stringAt(0);


	String bookName = null;
	Vec bookText = null;
	Vec bookTextInput = null;
	/**
	 * Set by setNchapters; while it stays -1 getBookText downloads no chapters.
	 */
	int nChapters = -1;

	JTextField inputField = new JTextField();
	JTextArea chatTextArea = new JTextArea();

	Maker maker = null;

	/**
	 * After the constructor each entry holds the JButton made for it instead of its name.
	 */
	Vec buttonNames = new Vec ("~Set~book~ ~Show~book~");

	Refiner refiner = null;

	/**
	 * Line most recently submitted; run() answers it once the book's patterns exist.
	 */
	String userInput = null;
	
	/**
	 * Screen point of the last event source, where menus and the book text window are placed.
	 */
	Point clickLocation;
	
	RefinementDisplay inputTreeDisplay ;
	RefinementDisplay responseTreeDisplay ;
	
	String introText = "\n" +
		"  ___ c h a t t y   b o o k s ___ \n\n" + 
		"provides a chat-style interaction based on the text "+
		"of a nominated book. Responses are generated on the fly "+
		"referencing structural interactions between what you say "+
		"and the text of the book. When things go well, the effect "+
		"can be something like `talking to the book.'\n" +
		"  To try the system, first choose a book using the menu "+
		"above. You can then start typing questions into the box below. "+
		"There will be a long delay the first time you do this, "+
		"while the system carries out the learning.Generated "+
		"responses will then appear in this window. "+
		"Structural analyses will also appear in adjoining windows. "+
		"These can be dragged using the mouse, and zoomed using CTRL+/CTRL-."+
		"\n  ___________________________\n";
	
	
	

	public BookChatter( Refiner irefiner) {
		
		// The local shadows the field until it is stored, so a null argument gets a Refiner built
		// around this panel.
		Refiner refiner = irefiner;
		if(refiner==null)
			refiner = new Refiner(this);
		
		this.refiner = refiner;
		int scrollHeight = 150;
		// With a Refiner panel present the chat takes half its height; otherwise 150 pixels.
		if(refiner.rp!=null)
			scrollHeight = refiner.rp.getSize().height/2;
		
		setPreferredSize(new Dimension(400,scrollHeight));
		setLayout(new GridLayout(1,0));
			
		JPanel chatPanel = new JPanel();
		chatPanel.setLayout(new BorderLayout());
		

		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new GridLayout(1,0));

		for(int i=0;i<buttonNames.length(); i++){
			if( (refiner.rp!=null) || (buttonNames.at(i)!="Menu") ){
				JButton button = new JButton(buttonNames.stringAt(i)); 
				button.addActionListener(this);
				buttonPanel.add(button);
				buttonNames.setAt(button,i);
			}
		}
		
		
		chatPanel.add(buttonPanel,BorderLayout.NORTH);
		
		inputField.addActionListener(this);
		
		chatTextArea.setEditable(false);

		chatTextArea.setBackground(Maker.colors[0].brighter());
		chatTextArea.setForeground(Color.black);
		chatTextArea.setLineWrap(true);
		chatTextArea.setWrapStyleWord(true);
		chatTextArea.append(introText);
		chatTextArea.setCaretPosition(0);
		JScrollPane scrollPane = new JScrollPane(chatTextArea);
		chatPanel.add(scrollPane,BorderLayout.CENTER);
		
		JPanel inputPanel = new JPanel();
		inputPanel.setLayout(new BorderLayout());
		inputPanel.add(new JLabel("  Input :  "), BorderLayout.WEST);
		
		inputField.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createMatteBorder(10,5,10,5,new Color(0.93f,0.93f,0.93f)),
			BorderFactory.createEtchedBorder(EtchedBorder.LOWERED)
		));
		
		
		inputPanel.add(inputField,BorderLayout.CENTER);
		
		chatPanel.add(inputPanel,BorderLayout.SOUTH);
		
		chatPanel.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createEtchedBorder(EtchedBorder.LOWERED),
			BorderFactory.createEmptyBorder(5,5,5,5)
		));
		
		
		inputTreeDisplay = new RefinementDisplay(refiner, "tree", "Input analysis");
		
		
		
		// With rp present its own display shows responses and the panel is one row, chat beside
		// input analysis; otherwise chat and input analysis share the top row and a new response
		// display fills the second.
		if(refiner.rp!=null){
			setLayout(new GridLayout(1,0));
			responseTreeDisplay = refiner.rp.display;
			add(chatPanel);
			
			add(inputTreeDisplay);
		}else{
			JPanel treeDisplayPanel = new JPanel();
			treeDisplayPanel.setLayout(new GridLayout(1,0));
			treeDisplayPanel.add(chatPanel);
			treeDisplayPanel.add(inputTreeDisplay);
			setLayout(new GridLayout(0,1));
			add(treeDisplayPanel);
			responseTreeDisplay = new RefinementDisplay(refiner, "tree", "Response structure");
			add(responseTreeDisplay);
		}
		
	
	
	
		grabFocus();



	}

	public void actionPerformed( ActionEvent event) {

		Vec.trace(">actionPerformed "+event.getActionCommand());
		// Interned so the == tests against the "Show book" and "Set book" literals below match by
		// identity.
		String actionCommand = event.getActionCommand().intern();
		Object source = event.getSource();
		// Falls back to this panel's own screen position when the source is not a Component.
		clickLocation = (source instanceof Component) ?
			((Component)source).getLocationOnScreen() :
			getLocationOnScreen();
			
						
		
		
		if (event.getSource() == inputField) {
			// For the input field the action command is the typed text; an empty line is ignored.
			if(actionCommand.length()>0){
				addStatement("\nChatty-"+"Me: "+ actionCommand+"\n");
				// Work runs on a separate thread so learning, which can be slow, does not block
				// the event thread. Each submission starts a fresh run() with its own input, one
				// run at a time.
				new Thread(() -> { synchronized(this){ userInput = actionCommand; run(); } }).start();
			}
		}else if(actionCommand == "Show book")  {
			// getBookText reloads the text and its input form before showing it, so a book must
			// already be set.
			getBookText().showAsText(bookName, clickLocation.x, clickLocation.y);
		}
		else if(actionCommand == "Set book")  {
			selectBook();
		}
		repaint();
		Vec.trace("<actionPerformed");
	}


	// Synchronized, so a run started directly (as in ChattyBooksApplet) overlaps no submission's run.
	public synchronized void run() {
		
		Vec.trace(">run");
		// With no book yet, this run only offers the book menu and ends; the input that started it
		// gets no reply.
		if(bookName==null){
			selectBook();
			
		}else if(refiner.getPatternNamed(bookName+"-sentence")==null){
			
			
			// No sentence pattern means the book is not learned yet: stored state is tried first,
			// else the whole text is absorbed. This branch does not answer userInput.
			new Vec("Base interaction on "+bookName+"?").showAsInfo();
			if(!loadRefinerState( bookName)){// no stored state: learn from the book text
			
				Dialog dia = new Vec("Learning patterns in "+bookName+" ...").showAsInfo("", false);

				refiner.showMessage("Processing "+bookName);
		
				getBookText();
				RefinementDisplay rdis = responseTreeDisplay;
				if(refiner.rp!=null){
					refiner.rp.setInput(bookTextInput);
					
					// rp's display is detached while the book is absorbed and reattached once the
					// state is saved, after which the learned refinements are shown on it.
					rdis = refiner.rp.display;
					refiner.rp.display = null;
				}

				refiner.unifiedNGramTree = true;

				refiner.absorb(bookTextInput, bookName, true,null);

				// Saving is optional; a cancelled chooser returns null and skips it.
				File saveFile = refiner.chooseFile("Save", "data", (bookName)+"-rstate"+"-CB.txt", this);
				if(saveFile!=null){
					// The pattern under the bare book name is kept out of the saved state and put
					// back afterwards; loadRefinerState rebuilds it from the refinements instead.
					Pattern p = refiner.getPatternNamed(bookName);
					refiner.patternNamed.remove(bookName);
					refiner.toVec().write(saveFile,true);
					if(p!=null)
						refiner.patternNamed.put(bookName, p);
				}
				refiner.refinementHierarchies.setLength(0);
				if(dia!= null)
					dia.setVisible(false);
				if(refiner.rp!=null)
					refiner.rp.display = rdis;
				rdis.setHierarchy(refiner.refinements);
				
				
				showReadyMessage(bookName);

			}
			
		}else if(userInput!=null){
			
			// Each input is absorbed into the same Refiner as the book, named user-input, and its
			// refinements fill the input analysis display.
			refiner.absorb(new Vec(userInput),"user-input",true,null);
			
			inputTreeDisplay.setHierarchy(refiner.refinements);
			// One Maker per book, built at the first reply from the book's sentence pattern;
			// setBook clears it so the next book gets its own.
			if(maker==null)
			    maker =  new Maker(new Vec(bookName+"-sentence"),0.25, 0.0, bookText, refiner);
			maker.grow();

			maker.getInstance().toString(" ");
			// The speaker tag uses the book's acronym, e.g. Chatty-HT for hard-times.
			addStatement("\nChatty-"+getBookNameAcronym()+":   "+maker.getInstance().toString(" ")+"\n");
			
			Vec hierarchy = maker.getHierarchy();
			responseTreeDisplay.setHierarchy(hierarchy.subvec(0,-1));
			repaint();
		}
		Vec.trace("<run");
	}




	/**
	 * Finds the author whose list contains ibookName, leaving authorName on that author, then
	 * counts its chapters online and drops any cached text and Maker. An unknown name leaves
	 * bookName null and throws an Error.
	 */
	public void setBook( String ibookName){

		bookName = null;
		for(int i=0; i<bookMap.length(); i++){
			authorName = bookMap.vecAt(i).stringAt(0);
			if(getBookNames().hasMember(ibookName)){
				bookName = ibookName;
				setNchapters();
				bookText = null;
				maker = null;  // the chat's Maker is made again from the new book's sentences
				break;
			}
		}
		if(bookName==null)
			throw new Error("Cannot set book "+ ibookName);
	
	}

	/**
	 * Gathers every author's titles into one menu; the scan leaves authorName on the last author,
	 * and setBook then moves it to the chosen book's author. A cancelled menu returns null and
	 * changes nothing.
	 */
	public String selectBook(){
		Vec titles = new Vec();

		for(int i=0; i<bookMap.length(); i++){
			authorName = bookMap.vecAt(i).stringAt(0);
			titles.addAll(getBookNames());
		}
		
 		// clickLocation is set only in actionPerformed. Calling this before any button or input
 		// event, as run() can, dereferences a null clickLocation.
 		String title =  titles.showAsMenu( null, clickLocation.x, clickLocation.y);
 		if(title!=null)
			setBook(title);
 		return title;
	}
	
	void showReadyMessage(String bookName){
		// The count shown is the length of the first element of the sentence pattern's spec.
		Pattern sentencePattern = refiner.getPatternNamed(bookName+"-sentence");
		if(sentencePattern==null)
			new Vec("No sentence patterns identified in "+bookName).showAsInfo();
		else
			new Vec("Chatty "+bookName+" ready - ("+sentencePattern.spec.vecAt(0).length()+" sentence patterns)").showAsInfo();
	}
	

	Vec getSpecFromSequence(Vec v){
		Vec sp = new Vec();
		for(int j=0;j<v.length();j++){
			sp.add(new Vec(v.at(j)));
		}
		return sp;
	}
	
	/**
	 * Reads baseName-CB.txt, first through a URL of that name and then from the data directory;
	 * failures in either step are ignored, and null means neither found it.
	 */
	Vec getLocalData(String baseName){
		Vec.trace(">getLocalData "+baseName);

		Vec v = null;
		String name = baseName+"-CB.txt";
		
		try{
			URL url = new URL(name);
			v = new Vec(url.openStream(), false);
			new Vec("Got local data for "+name+" via URL").showAsInfo();
		}catch(Exception e){}
 
		if(v==null){			
			try{
				File f = new File("data",name);
				if(f.exists()){
					v = new Vec(f,true);
					new Vec("Got local data for "+name+" via file system").showAsInfo();
				}
			}catch(Exception e){}
		}
		
		Vec.trace("<getLocalData "+v);
		return v;
	}	
	
	/**
	 * Restores saved Refiner state when data/<book>-rstate-CB.txt exists and the user agrees: the
	 * book's pattern is rebuilt from refinements.vecAt(-2), level 0 is replaced by the book text,
	 * and sentence patterns and n-gram trees are derived again. False when nothing is stored or
	 * the user declines, so run() learns from the text.
	 */
	boolean loadRefinerState(String bookName){
		Vec.trace(">loadRefinerState "+bookName);
	
		Vec rs = getLocalData(bookName+"-rstate");
		boolean ret= false;
		if(rs!=null){
			if(new Vec("Use stored state?" ).showAsConfirmationCheck()){
				Dialog dia = new Vec(" Accessing data - please wait ..." ).showAsInfo("", false); 				
				refiner.fromVec(rs, false);
					
				 	new Pattern(bookName, getSpecFromSequence(refiner.refinements.vecAt(-2)), new Vec(), refiner);
				 
				bookText = getBookText();
				
				refiner.refinements.setAt(refiner.toInputData(bookText), 0);
				
				
				refiner.deriveSentencePatterns(bookName);
				
				refiner.updateNGramTrees();
				if(dia!=null)
					dia.setVisible(false);
				showReadyMessage(bookName);
				ret = true;
			}
			
		}
		Vec.trace("<loadRefinerState "+ret);
		return ret;
	}
	
	
	void addStatement(String s){
			chatTextArea.append(s);
			// The caret goes to the end so the new statement scrolls into view, and the field is
			// cleared for the next line.
			chatTextArea.setCaretPosition(chatTextArea.getText().length());
		 	inputField.setText("");
	}

	/**
	 * Upper-cases the first letter and each letter after a hyphen: hard-times gives HT.
	 */
	String getBookNameAcronym(){
		String name = bookName;
		Vec abbr = new Vec (""+Character.toUpperCase(name.charAt(0)));
			for(int i=1;i<name.length();i++){
			if(name.charAt(i)=='-')
				abbr.add(Character.toUpperCase(name.charAt(i+1)));
		}
		return abbr.toString("");
	}

	InputStream  getChapterInputStream( String chapter){
		InputStream bis=null;
		try{
			String urlVal = "http://"+webServer+
				"/authors/"+authorName+
				"/"+bookName+
				"/chapter-"+chapter+".html";
			URL url = new URL(urlVal);
			bis = url.openStream();
		}catch(Exception e){
		}
		return bis;
	}
	
	
	/**
	 * Looks in bookMap, then in data/<author>-CB.txt, then on the author's index page; names found
	 * online are added to bookMap and written to that file.
	 */
	Vec getBookNames(){
		
		Vec bookNames = bookMap.vecOn(authorName);
		if(bookNames==null || bookNames.length()==0)
			bookNames = getLocalData(authorName);
		
		if(bookNames==null || bookNames.length()==0){
			try{
				bookNames = new Vec();
				String baseUrl = "http://"+webServer+"/authors/"+authorName;
				Vec contents = new Vec(new URL(baseUrl).openStream(), false);
				
				for(int i=0;i<contents.length();i++){
					String s = contents.stringAt(i);
					String linkPrefix = "<li><a href=\"/authors/"+authorName;
					if(s.startsWith(linkPrefix)){
						// The +1 skips the slash after the author name, and the name runs to the
						// next slash or quote: <li><a href="/authors/stoker-bram/dracula/"> gives
						// dracula. If either is missing Math.min gives -1, substring throws, and
						// the catch prints it, returning the names gathered so far.
						int startIx = linkPrefix.length()+1;
						int slashIx = s.indexOf('/',startIx);
						int quoteIx = s.indexOf('"',startIx);
						String name = s.substring(startIx,Math.min(slashIx,quoteIx));
						bookNames.add(name);
					}
				}
				bookMap.add(authorName,bookNames);
				bookNames.write(new File("data",authorName+"-CB.txt"), true);
				
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return bookNames;
	}
	
	Vec getChapterText( int ix){
		Vec.trace(">getChapterText");
		Vec chapterText = new Vec();
		
		// Chapter numbers are padded to two digits: 7 becomes 07, 12 stays 12.
		InputStream bis = getChapterInputStream((ix<=9 ? "0" : "")+ix);
		
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(bis));
			Vec lines = new Vec(bufferedReader, false);
			int i =0;
			// Skips the page header up to the chapter heading line.
			for(i=0;i<lines.length();i=i+1){
				if(lines.stringAt(i).startsWith("<h1><a href=\"index.html\">"))
					break;
			}
			// Keeps lines until the closing div; markup lines are kept as empty strings, so they
			// still take up a line.
			for(;i<lines.length();i=i+1){
				String s = lines.stringAt(i);
				if( s.startsWith("</div>"))
					break;
				// remove ending <BR>s
				
				if(s.endsWith("<BR>"))
					s = s.substring(0,s.length()-4);
				if(s.startsWith("<"))
					s="";
				chapterText.add(s);
			}
		
		
		Vec.trace("<getChapterText ("+chapterText.length()+")");
		return chapterText;
	}
	
	Vec getBookText(){
		Vec.trace(">getBookText "+bookName);
		
		// A local copy wins; otherwise chapters 1 to nChapters are downloaded, joined and written
		// to data/<book>-CB.txt.
		bookText = getLocalData(bookName);
		
		if(bookText == null){
		
			bookText = new Vec();
			for(int i=1;i<=nChapters;i++){
				bookText.addAll(getChapterText(i));
			}
			File localTextFile = new File("data",bookName+"-CB.txt");
			bookText.write(localTextFile, true);			
		}
		// pre-transform data inputs
		bookTextInput= refiner.toInputData(bookText);
		
		Vec.trace("<getBookText ("+bookText.length()+")");
		return bookText;
	}
	
	
	/**
	 * Opens chapter-01, chapter-02 and on until one fails, keeping the last that opened: if 01 to
	 * 12 open and 13 fails, nChapters is 12; if 01 fails it is 0. If 01 to 98 all open, the loop
	 * stops at 99 untried and gives 99.
	 */
	void setNchapters(){
		Vec.trace(">setNchapters");
		int chapterIx=1;
		int MaxChapters = 99;
		while(chapterIx<MaxChapters){
			InputStream bis = getChapterInputStream((chapterIx<=9 ? "0" : "")+chapterIx);
			if(bis==null){
				chapterIx=chapterIx-1;
				break;
			}
			// Each probe stream is closed at once; only whether it opened counts.
			try{ bis.close(); }catch(Exception e){}
			chapterIx++;
		}
		
		nChapters = chapterIx;
		Vec.trace("<setNchapters "+nChapters);
	}

	
}
