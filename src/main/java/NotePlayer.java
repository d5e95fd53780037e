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
	ShortMessage offMessage; // sent only while it is still the pending note-off, not a later note's
	static ShortMessage noteOffMessage = null;

	public NotePlayer(long pause, ShortMessage offMessage) { this.pause = pause; this.offMessage = offMessage; }
	public void run() {
		Arranger.sleep(pause);
		synchronized (NotePlayer.class) {
			if (noteOffMessage == offMessage) {
				send(offMessage);
				noteOffMessage = null;
			}
		}
	}
	static void send(MidiMessage mes) {
		Arranger.main.receiver.send(mes, 0);
	}
	public static synchronized void play(Event e) {
		// Only one note sounds at a time: any pending note-off is sent before the next event, so a
		// new event cuts the previous note short.
		if (noteOffMessage != null) {
			send(noteOffMessage);
			noteOffMessage = null;
		}
		send(e.getMessage());
		if (e.getType().endsWith("noteOn")) {
			try {
				ShortMessage offMessage = new ShortMessage();
				offMessage.setMessage(
					ShortMessage.NOTE_OFF,
					e.getChannel(),
					e.getMark(),
					0);
				noteOffMessage = offMessage; // only once it holds a valid note-off
				// The duration is at least one millisecond even when the extent is zero or
				// negative.
				Thread noteStopper = new Thread(
					new NotePlayer(Math.max(1, e.getExtent()), noteOffMessage));
				noteStopper.start();
			} catch (InvalidMidiDataException ime) { ime.printStackTrace(); }
		}
	}
}
