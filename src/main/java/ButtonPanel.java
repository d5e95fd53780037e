/*
 * Builds a row of buttons that drive an Arranger and maps each label, and each entry of the Other
 * menu, to an Arranger call. Buttons are filtered by whether the Arranger runs as an application
 * or standalone. Score production writes each tool command to a batch file and runs the steps in
 * order, stopping at the first failure. Every button press ends with the Arranger repainting
 * everything.
 */
import java.awt.Color;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

////////////////////////////////////////////////////////////////////
/////             Button panel                               ///////
////////////////////////////////////////////////////////////////////

class ButtonPanel extends JPanel implements ActionListener {


	/**
	 * Labels double as the action commands actionPerformed matches.
	 */
	Vec buttonLabels = new Vec("Load Play Stop Settings Save Other Exit");
	Vec applicationOnlyButtons = new Vec("Save Exit");
	Vec standaloneOnlyButtons = new Vec("Exit");
	Color backgroundColor = Arranger.getColor("blue",7);
	Color foregroundColor = Color.yellow;

	Arranger arranger;

	public ButtonPanel( Arranger arranger){

		this.arranger = arranger;

		setLayout(new GridLayout(1,0));
		for(int i=0;i<buttonLabels.length();i++){
			String bl = buttonLabels.stringAt(i);
			// Save shows only when isApplication is true; Exit is in both lists, so it needs
			// isApplication and isStandalone together.
			if((!applicationOnlyButtons.hasMember(bl) || arranger.isApplication()) &&
			   (!standaloneOnlyButtons.hasMember(bl) || arranger.isStandalone())){
				JButton button = new JButton(buttonLabels.stringAt(i));
				button.setBackground(backgroundColor);
				button.setForeground(foregroundColor);
				button.addActionListener(this);
				add(button);
			}
		}
	}

	boolean applySystemCommand(String command){
		Vec.trace(">applySystemCommand "+command);
		Vec commandLine = new Vec((Object)command);
		// The command is written to command.bat and run from there, so redirection such as ">"
		// works. waitFor keeps the steps in order; the tool's output goes to this program's own, so
		// a full pipe cannot stop it. True when the command ran and ended without error.
		commandLine.write("command.bat",false);
		Process process;
		boolean done = false;
		try{
			process = new ProcessBuilder("command.bat").inheritIO().start();
			done = process.waitFor() == 0;
		}catch(Exception e){e.printStackTrace();
		}
		Vec.trace("<applySystemCommand");
		return done;
	}

	public void actionPerformed( ActionEvent event) {
		String buttonLabel = event.getActionCommand();
		// The pressed button's screen position places the menus and dialogs opened below.
		Point p = ((JButton)event.getSource() ).getLocationOnScreen();
		if (buttonLabel == "Exit"){
			arranger.exit();
		}else if(buttonLabel == "Play" || buttonLabel == "Stop"){		 	
			arranger.doCommand(buttonLabel);
		}else if(buttonLabel == "Clear"){
			arranger.clearAllData();
		}else if(buttonLabel == "Save" || buttonLabel == "Load" || buttonLabel == "PlayDirect"){
			// An application uses disk operations; otherwise only Load acts, reading a sequence
			// from a URL.
			if(arranger.isApplication())
				arranger.applyDiskOperation(buttonLabel);
			else if( buttonLabel == "Load")
 				arranger.loadSequenceFromURL();
			arranger.repaintAll();
		}else if(buttonLabel == "Other"){
			Vec others = new Vec(""+
				"~Load~stored~composition~  "+
				"~Load~stored~replex~ "+
				"~Load~stored~hyper-replex~ "+
				"~Load~online~sequence~ "+
				"~Redistribute~events~ "+
				"~Delete~empty~tracks~ "+
				"~Set~sequence~name~ "+
				"~Add~track~ "+
				"~Copy~sequence~to~clipboard~ "+
				"Reload "+
				"~Produce~score~ "+
				"~List~instruments~ "+
				"~Set~track~status~ "+
				"~Show~all~data~ "+
				"~Clear~all~data~"
				);
			String selected = others.showAsMenu("Select an action", p.x, p.y);
			if(selected != null ){
				if(selected.startsWith("Copy sequence")){
					Vec reps = new Vec();
					for(int i=0;i<arranger.trackPanels.length();i++){
						Vec evts = arranger.getEvents(i);
						reps.add(arranger.getTagRepresentations(evts));					
					}
					Vec rep = arranger.getTagSequenceRepresentation(reps);
					arranger.setSystemClipboardContents(rep.toString());
				}else if(selected.startsWith("Load online sequence")){
					arranger.loadSequenceFromURL();
				}else if(selected.startsWith("Load stored")){
					// Drops the 12 characters of "Load stored ", so "Load stored replex" gives the
					// category replex.
					String category = selected.substring(12,selected.length());
					Vec seqNames = arranger.getSequenceNames(category);
					String pLabel = seqNames.showAsMenu("titles", p.x, p.y);
					if(pLabel != null )
						arranger.loadSequence(new Vec(pLabel));
				}else if(selected == "Set sequence name"){
					arranger.selectSequenceName();
				}else if(selected == "List instruments"){
					arranger.instrumentLocations.showAsData("Instrument locations");
				}else if(selected == "Redistribute events"){
					String ret = new Vec("~By~channel~ ~All~in~one~").showAsMenu("Choose mode",p.x,p.y);
					if(ret != null )
						arranger.redistributeEvents(ret);
					// Deleting empty tracks is offered only after the All in one mode was chosen.
					if(ret == "All in one" && new Vec("Delete empty tracks afterwards?").showAsConfirmationCheck("",p.x,p.y))
						arranger.deleteEmptyTracks();
				}else if(selected  == "Reload"){
				}else if(selected == "Produce score"){
					if(arranger.midiFileName == null){
						new Vec("Save or load sequence first").showAsInfo();
					}else{
						String binPath = "C:\\Program Files\\LilyPond\\usr\\bin" ;
						String path = arranger.midiFileName;
						// Strips the extension and its dot: for song.mid the length 8 less 3 less
						// 1 keeps song.
						String baseName = path.substring(0,arranger.midiFileName.length()-"mid".length()-1);
						String outName = baseName+".ly";
						String oldName =  baseName+"-old"+".ly";
						// The first step writes the converted MIDI to <base>-old.ly, the second
						// turns that into <base>.ly, and the third renders <base>.ly.
						String cmd1 = "\""+binPath+"\\midi2ly\" -o \""+oldName+"\" \""+baseName+".mid\"";
 						// convert-ly turns the midi2ly output into the current syntax. Each step
 						// must finish before the next runs, and a failed step ends the production.
						if(applySystemCommand(cmd1) &&
 						   applySystemCommand("\""+binPath+"\\convert-ly\" \""+oldName+"\" > \""+outName+"\"") &&
 						   applySystemCommand("\""+binPath+"\\lilypond\" \""+outName+"\""))
							new Vec("Right click on "+baseName+".ly to produce PDF").showAsInfo();
						else new Vec("Score production failed").showAsInfo();
					}
				}else if(selected == "Clear all data"){
					arranger.clearAllData();
				}else if(selected == "Delete empty tracks"){
					arranger.deleteEmptyTracks();
				}else if(selected.startsWith("Set track status")){
					// The answer is read as three words: track number, attribute, and on or off;
					// only solo and mute reach the sequencer.
					Vec v = new Vec("getMetaMessageType <track-num> <attribute> <status>, e.g. \"2 solo on\"").showAsQuestion();
					if(v.at(1)=="solo")
						arranger.sequencer.setTrackSolo(v.intAt(0),v.at(2)=="on");
					if(v.at(1)=="mute")
						arranger.sequencer.setTrackMute(v.intAt(0),v.at(2)=="on");
					arranger.trackStatus.add(v.at(0)+" "+v.at(1),v.at(2));  // kept for the next Play and Stop
				}else if(selected == "Add track"){
					new TrackWindow(arranger);
					// The new track is taken to be the last panel in trackPanels; its settings are
					// checked from tick 0 and the track windows laid out again from the first.
					arranger.getTrackPanel(arranger.trackPanels.length()-1).checkSettingChangeEventAt(0L);
					arranger.allocateTrackWindowsFrom(0);
				}else if(selected == "Show all data"){
					arranger.showAllData();
				}
			 
			}
		} else if(buttonLabel == "Settings"){
			// Setting changes are applied only after the dialog returns.
			arranger.settings.showAsSettingsDialog("Arranger settings dialog", null, null, this,-50,-50,true);
			arranger.respondToPossibleSettingChange();
		}
		arranger.repaintAll();
	}

}
