import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.ShortMessage;

/**
* This class makes sure that notes have the exact duration indicated
*  by events.
*/

class NotePlayer implements Runnable {
	/**
	 * Delay in milliseconds before the pending note-off is sent.
	 */
	long pause;
	static ShortMessage noteOffMessage = null;

	public NotePlayer(long p) { pause = p; }
	public void run() {
		Arranger.sleep(pause);
		if (noteOffMessage != null) send(noteOffMessage);
	}
	static void send(MidiMessage mes) {
		Arranger.main.receiver.send(mes, 0);
	}
	public static void play(Event e) {
		// Only one note sounds at a time: any pending note-off is sent before the next event, so a
		// new event cuts the previous note short.
		if (noteOffMessage != null) {
			send(noteOffMessage);
			noteOffMessage = null;
		}
		send(e.getMessage());
		if (e.getType().endsWith("noteOn")) {
			try {
				int mark = e.getMark();
				int extent = e.getExtent();
				noteOffMessage = new ShortMessage();
				noteOffMessage.setMessage(
					ShortMessage.NOTE_OFF,
					e.getChannel(),
					mark,
					0);
				// The duration is at least one millisecond even when the extent is zero or
				// negative.
				Thread noteStopper = new Thread(
					new NotePlayer(1*Math.max(1, e.getExtent())));
				noteStopper.start();
			} catch (InvalidMidiDataException ime) { ime.printStackTrace(); }
		}
	}
}
