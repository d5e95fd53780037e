import javax.sound.midi.Track;

class TrackMemo
{
	Vec intensityMap, offsetMap, extentMap;//levels of controllers
	int offsetBaseVal, extentBaseVal //index of pierceLevelToOffset
		,intensityMin, intensityMax, intensityBand
		;//'hot' pitches
	int program, firstNoteTick;
	Track track;
	int trackIndex;
	int pitch=60, offset=0;// pitch and offset of last displayed note 
	Vec	openingEvents; //chunks split at 0's
	/**
	 * Starts two beats in, as read from the main Arranger when the memo is built.
	 */
	long tick=Arranger.main.getTicksPerBeat()*2; // last tick displayed, i.e. offset of last displayed note;
}
