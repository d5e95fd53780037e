/*
 * Shows a chat panel either in an applet, with the book from the chattybook entry of the settings
 * parameter, or in a centred frame.
 */
import javax.swing.JApplet;
import javax.swing.JFrame;

public class ChattyBooks extends JApplet {

	public void init() {

		Vec settings = new Vec(getParameter("settings"));
		BookChatter chatter = new BookChatter(null);
		chatter.setBook(settings.stringOn("chattybook"));
		getContentPane().add(chatter);
	} 

    public static void main(String a[]) {
		JFrame frame = new JFrame("Chatty Books v.1");
		frame.getContentPane().add(new BookChatter(null));
		RefinementDisplay.setCentral(frame,.65);  
	}
}
