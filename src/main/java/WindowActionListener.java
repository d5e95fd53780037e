/*
 * Passes frame events to Arranger.main: closing exits, and a state change re-lays out the track
 * windows.
 */
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class WindowActionListener extends WindowAdapter
{
	public void windowClosing(WindowEvent we)
	{
		Arranger.main.exit();
	}

	public void windowStateChanged(WindowEvent we)
	{
		Arranger.main.allocateTrackWindowsFrom(-1);
	}
	
}
