/*
 * Builds the applet panel for one example named by the "example" setting. If RP.storedInputs has
 * no entry for that command, the panel shows the "text" setting as a clickable area or shows Play
 * and Stop buttons, and both drive one shared Arranger that plays a sequence named after the
 * example. Otherwise a separate RP runs the command, its output pane is shown, and setNewOutput
 * copies fresh output into it. The mouse handlers recolour the text area and start playback or
 * re-run "Make".
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EtchedBorder;

public class ReplexerPanel extends JPanel implements MouseListener, ActionListener // revive this as a rp itself?
{   
	/**
	 * Static, so every panel on the page shares one Arranger; the first action creates it.
	 */
	static Arranger arranger;
	RP rp;
	JComponent panel;
	JTextArea textArea;
	JButton button;
	Dimension size;
	String exampleName;
	Vec text;
	Color textAreaBG=new Color(200,200,230);
	
	ReplexerPanel(Vec v, JApplet container)
	{
		Object example=v.on("example");
		String cmd=null;
		if (example instanceof Vec)// command or parameter
			cmd=((Vec)example).toString(" ");
		else
			cmd=(String)example;
		exampleName=cmd;
		text=v.vecOn("text");
		panel=new JPanel();
		panel.setLayout(new BorderLayout());
		size=container.getSize();
		size.width-=20;
		size.height-=10;
		
		// A command found among the stored inputs is run as a live example; any other command is
		// treated as a sequence to play.
		if(RP.storedInputs.on(cmd)==null)
		{// followed by playback unless frame body
			JPanel cntl=new JPanel();
			if (text!=null)
			{// should do with button ...
				textArea=new JTextArea(text.toString(" "));
				textArea.addMouseListener(this);
				textArea.setLineWrap(true);
				textArea.setWrapStyleWord(true);
				textArea.setBorder(BorderFactory.createCompoundBorder(
		    			   BorderFactory.createEtchedBorder(EtchedBorder.LOWERED)
		    			, BorderFactory.createEmptyBorder(2,2,2,2)));	
				textArea.setBackground(textAreaBG);
				// The caret is hidden so that the text reads as a button, not as an editing field.
				textArea.getCaret().setVisible(false);
				panel.add(textArea, BorderLayout.CENTER);
			}
			else
			{
				cntl.setLayout(new GridLayout(1,0));
				button=new JButton("Play");
				button.addActionListener(this);
				cntl.add(button);
				button=new JButton("Stop");
				button.addActionListener(this);
				cntl.add(button);
				panel.add(cntl, BorderLayout.CENTER);
			}
		}
		else // activate command, seems to defeat tracing
		{	
			// Passing null gives this example its own environment, so its input does not mix with
			// the base environment.
			rp=new RP(null); // create a mini environment for the example that is isolated from the time series of the base environment
			rp.applyCommand(cmd);
			rp.setInputName(cmd);
			rp.runCom="Absorb"; // rp.run() below absorbs the input once
			Vec textAndPane=rp.getOutputPane(rp.outputTextArea);
			textArea=(JTextArea) textAndPane.at(0);
			textArea.addMouseListener(this);
			JScrollPane outPane=(JScrollPane) textAndPane.at(1);
			panel.add(outPane, BorderLayout.CENTER);
			// From here on, exampleName and any label carry the "replex-" prefix.
			cmd="replex-"+cmd;
			exampleName=cmd;
			rp.runEndOutputObj=this;
			rp.run();
			rp.applyCommand("Make"); // its run ends in setNewOutput()
		}
		
		if (v.on("showExampleName")=="yes")
		{
			JLabel label=new JLabel(cmd);	
			panel.add(label, BorderLayout.NORTH);
		}
		panel.setPreferredSize(size);
		add(panel);
		repaint();
	}
	
	void setNewOutput()
	{
		textArea.setText(rp.outputTextArea.getText());
		textArea.setCaretPosition(0); //scroll to the top
	}
	public void actionPerformed(ActionEvent ev)
	{
		Vec.trace(">actionPerformed "+ev);
		Color bgColor=new Color(0.9f, 0.9f, 0.9f); // change to be that of container for the class window
		if (arranger==null)
			arranger=new Arranger(new Container(), true);
		// The running state is read before playback is stopped, so the toggle below reacts to what
		// was happening at the click.
		boolean playing=arranger.sequencer.isRunning();
		if (playing)
			arranger.stopSequencer();
		// It is interned because the checks below compare with ==, which works only on interned
		// strings.
		String command=ev.getActionCommand().intern();
		if (text!=null)
			command=(playing ? "Stop" : "Play"); // toggle play and stop on mouse click as if pushing a button
		if (command=="Play")
		{
			System.out.println("Playing "+exampleName);
			arranger.loadSequence(new Vec(exampleName));
			arranger.doCommand(command);
		}
		else
		 	System.out.println("Stopping playback");
		// The panel turns gray while the sequencer runs, and light gray otherwise.
		setBackground(arranger.sequencer.isRunning() ? Color.gray : bgColor 	);
		Vec.trace("<actionPerformed");
	}
		

	
	public void mouseReleased(MouseEvent m)
	{
		// Without a "text" setting, the area being listened to holds rp's output, so a release
		// runs "Make" again.
		if (text==null)
			rp.applyCommand("Make");
		else
		{
			textArea.setBackground(Color.pink); // should change back
			actionPerformed(new ActionEvent(this, 0,"Play"));
		}
	}
	
	public void mousePressed(MouseEvent m)
	{
		if (text!=null)
		{
			textArea.setBackground(Color.red);
		}
		
	}
	public void mouseClicked(MouseEvent m)
	{
		
	}
	public void mouseEntered(MouseEvent m)
	{
		if (text!=null)
		{
			textArea.setBackground(Color.pink);
		}
	}
	public void mouseExited(MouseEvent m)
	{
		if (text!=null)
		{
			textArea.setBackground(textAreaBG);
		}
	} 

}
