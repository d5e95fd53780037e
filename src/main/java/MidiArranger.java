/*
 * Starts an Arranger, either as an applet when the named parameter is absent or from main with an
 * optional first argument.
 */
import javax.swing.JApplet;

public class MidiArranger extends JApplet {
	public MidiArranger() { }
	public void init() {
		if (getParameter("???") == null) new Arranger(this, true);
	}
	public void start() {
		getParameter("commands");
	}
	public static void main(String[] args) {
		new Arranger((args.length == 0)? null : args[0].intern(), false);
	}
}
