/**
 * Holds a rectangle of measures and pitches. A zone narrower than 15 counts as a bar, which covers
 * all 128 pitches and snaps its measure span to an edge.
 */
class Zone
{
	int measure, initialMeasure, pitch, measureRange, pitchRange, programSetting, intensity, width, height; 
	public Zone(){};
	public Zone(int measure, int pitch, int measureRange, int pitchRange)
	{ 
		initialMeasure=this.measure=measure; this.pitch=pitch; this.measureRange=measureRange; this.pitchRange=pitchRange;
	}
	int getMeasure()
	{
		int m=measure;
		if (isBar() && measure<initialMeasure)
			m=0;
		return m;
	}
	int getMeasureRange(int nMeasures)
	{
		int x=measureRange;
		// For a bar at measure 3 with initial measure 5 and range 4, this gives 7, starting from
		// measure 0. At measure 6 with 10 measures, it gives 4, running to the end.
		if (isBar() )
			x=measure<initialMeasure ? measure+measureRange : nMeasures-measure;
		return x;
	}
	int getPitch(){ return isBar() ? 0 : pitch;}
	int getPitchRange(){ return isBar() ? 127 : pitchRange;}
	boolean isBar()
	{
		return width<15;
	} 
	public String toString()
	{  return "[m="+measure+" p="+pitch+" mr="+measureRange+" pr="+pitchRange+" w="+width+" h="+height+"]"   ;
	}
}
