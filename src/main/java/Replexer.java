import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JApplet;
import javax.swing.JButton;

/**
 * Applet entry; the "settings" parameter picks between an RP window, an example panel, a book
 * chatter or a launch button.
 */
public class Replexer extends JApplet implements ActionListener
{

	public void init()
	{
		Vec v=new Vec(getParameter("settings"));
		Vec.setTracing(false);
		// Identity comparison matches only when Vec returns the same interned string.
		if (v.on("container")=="page")
		{
			new RP(this);
		}
		else if (v.on("container")=="frame") // gets control from page window
		{
		  new RP("frameFromApplet");
		}
		else // display panel to activate commands
		if (v.on("example")!=null)
		{
			add(new ReplexerPanel(v, this));
		}
		else if (v.on("chattybook")!=null) {
			String bookName=v.stringOn("chattybook");
			Refiner r=new Refiner(this);
			BookChatter bc=new BookChatter(r);
			bc.setBook(bookName);
			this.add(bc);
			new Thread(bc).start();
		}
		else
		{// display simple button that opens a frame
			JButton button=new JButton("Replexer applet");
			button.addActionListener(this);
			add(button);
		}
		
	}
	
	public void start()
	{
	}
	/**
	 * if clicked opens a big window--assumes we are not already in a frame
	 */
	public void actionPerformed(ActionEvent ev)
	{
		new RP("frameFromApplet");
	}
	



	/**
	 * The first argument, or "standalone", is passed to RP as its mode.
	 */
	public static void main(String[] args) 
	{
		new RP(args.length==0 ? "standalone" : args[0].intern());
	}
}
