/*
 * Applet that builds a chat panel for the book parameter and starts its run() on a new thread, so
 * learning begins at once.
 */
import javax.swing.JApplet;

/////////////////  ChattyBooksApplet  ///////////////

public class ChattyBooksApplet extends JApplet {

	@Override
	public void init() {
		String book = getParameter("book");
		Vec.setTracing(false);
		
		Refiner refiner = new Refiner(this);
		BookChatter bookChatter = new BookChatter(refiner);
		bookChatter.setBook(book);
		add(bookChatter);
		new Thread(bookChatter).start();
	}
	
	public void start() {
		
	}
	
}
