import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A pattern is a named spec of disjuncts over symbols, plus the input positions where it was
 * shown; its level is one above the highest level of any pattern its symbols name.
 */
public class Pattern
{
	Vec
		spec, // specification of scheme
		shows = new Vec();// show and absorb values, when activation==absorbIndex
	short
	             level = 0; // level defined by symbols in spec, 0==based on input symbols only
	int // short?
		creationIndex; //records time of creation; index of last input token when created
	int

		activationIndex=-1;  //  index of last activation,
	Refiner refiner;

	public Pattern(String symbol, Vec spec, Vec shows, Refiner refiner)
	{
		this.spec=spec; 
		this.shows=shows;
		this.refiner=refiner;
		this.creationIndex=refiner.getInputIndex();
		activationIndex=refiner.absorbIndex; // sometimes redundant, also see addshow
		// Must follow the field assignments, since getLevelOfSymbols rewrites spec entries to
		// strings that later lookups rely on.
		level=(short) (getLevelOfSymbols(spec, refiner)+1);
		// With no symbol, getName registers a generated symbolic name, so every constructed
		// pattern ends up in patternNamed.
		if (symbol==null)
			getName(); // would it be better to get symbolic name if none explicit?
		else 
			refiner.patternNamed.put(symbol, this);
	}
	
	public Pattern(Vec spec, Vec shows, Refiner refiner)
	{
		this(null, spec, shows, refiner);
	}
	/**
	 * Number of symbols in spec. Doesn't include symbols for adjacency or line above.
	 */
	int length(){return spec.length();}
	
		
	/**
	 * Returns 0 for a null spec or when no symbol names a known pattern, so level-1 patterns rest
	 * on input symbols only.
	 */
	static short getLevelOfSymbols(Vec spec, Refiner refiner)
	{
		// find the symbol, defined by any previously constructed pattern, with the highest level
		short highest=0;
		if (spec==null)
			;
		else
			for (int di=0; di<spec.length(); di++)
			{// for each disjunct in the spec
				Vec disjunct=spec.vecAt(di);
				if (disjunct==null)
					throw new Error("Null disjunct in spec "+spec);
				for (int si=0; si<disjunct.length(); si++)
				{// and for each symbol in a disjunct in the spec 
					String name=disjunct.at(si).toString();
					// Later code reads entries with stringAt, so every element is replaced by its
					// string form here.
					disjunct.setAt(name, si); // atom->string, probably faster to store them as strings in the first place
					Pattern p=refiner.getPatternNamed(name);
					if (p!=null)
						if (p.level>highest) // see if the associated pattern has the highest level
							highest=p.level;
				}
			}
		return highest;
	}
	/**
	 * To convert results of enumeration to a Vec. Kludge.
	 */
	Vec getVec(Enumeration e)
	{
		Vec v=new Vec();
		while (e.hasMoreElements())
			v.add(e.nextElement());
		return v;
	}
	
	/**
	 * Counts expansions as the product over disjuncts of the summed variants of their symbols; a
	 * plain symbol counts 1. For [[a,b],[c]] with c naming a 3-variant pattern this gives 2*3=6.
	 * Recursion does not end if a pattern names itself, and large specs can overflow long.
	 */
	long nVariants()
	{
		long nF=1;
		for (int i=0; i<spec.length(); i++)
		{
			
			Vec disjunct=spec.vecAt(i);
			long nT=0;
			for (int j=0; j<disjunct.length(); j++)
			{
				Pattern p=refiner.getPatternNamed(disjunct.stringAt(j));
				nT+= (p==null ? 1 : p.nVariants());
			}
			nF*= nT;
		}
		return nF;		
	}


	/**
	 * 0-1 range in order of generation. 1==most recently active, 0=never.
	 */
	double getCurrentActivation()
	{
		// Adding 1 to both sides keeps the divisor nonzero and maps activationIndex -1 to 0. With
		// absorbIndex 9 and activationIndex 4 the result is 0.5.
		return (double)(activationIndex+1) /(refiner.absorbIndex+1);
	}
	/**
	 * Returns if the data grid map at pos is a pseudo-symbol, 
	 * spanning no columns or rows
	 */
	boolean isPseudoCell(GridPos pos) 
	{ return Grid.isPseudoSymbol(refiner.dataGrid.map[pos.x][pos.y]);}


	static Hashtable<String,Object> symbolParses=new Hashtable<String,Object>();

	/**
	 * Only symbols containing ":" whose third field is an int parse; the result is cached, while
	 * failed parses are not cached and return null.
	 */
	static Vec parseSymbol(String symbol)
	{
		Vec.trace(">parseSymbol "+symbol);
		Vec v=(Vec) symbolParses.get(symbol);
		int sep;
		if (v==null 
				&& (sep=symbol.indexOf(":"))!=-1)
		{
			v= new Vec(symbol, ":", 1);
			if (v.hasIntAt(2))
			{// last char may now be inconsistent--need to extract it--return [tag:letter:sep 3:v 2:nOffsets]
				// The fourth element keeps the tail from the first ":" onward, so the original
				// separator text survives the split.
				v.add(symbol.substring(sep, symbol.length()));
				symbolParses.put(symbol, v);
			}
			else
				v=null;
		}	
		Vec.trace("<parseSymbol "+v);

		return v;
	}


	/**
	 * Adds the grid positions of the atomic elements of the pattern,
	 * starting at startPos, to the accumulator.
	 */
	void getFootprint(GridPos startPos, Vec accum)
	{
		// Offsets accumulate: each element after the first moves from the previous element's
		// position, not from the pattern origin.
		Vec spec=getAchievableSpec(); 
		for (int i=0; i<spec.length(); i++) {
			Vec inductSpec=spec.vecAt(i);
			String symbol=inductSpec.stringAt(0);
			if (i>0)
				startPos=getOffsetPos(startPos, symbol);
			Vec parse=parseSymbol(symbol); // "$3:h:2" names pattern $3
			Pattern p=refiner.getPatternNamed(parse==null ? symbol : parse.stringAt(0));
			if (p==null)
				accum.add(startPos.toString());
			else
				p.getFootprint(startPos, accum);
		}
	}
	String getFootprint()
	{	
		Vec accum=new Vec();
		// Sorting makes the string independent of traversal order, so equal footprints compare
		// equal.
		getFootprint(new GridPos(0,0), accum); // vecposition to guarantee uniqueness?
		accum.sort();
		return accum.toString();
	}
	
	/**
	 * Returns a copy of pos moved by the horizontal or vertical offset of a parsed symbol.
	 * If the symbol is null, returns pos itself.
	 */
	static GridPos getOffsetPos(GridPos pos, Vec symbol)
	{
		if (symbol!=null)
		{
			Object orient=symbol.at(1);
			pos=new GridPos(pos);
			// Identity comparison works only while the parsed orientation is an interned literal;
			// any other orientation leaves pos unchanged.
			if (orient=="h") // found corresponding position for part of the pattern
			{
				pos.x+=symbol.intAt(2);
			}
			else if (orient=="v")
			{
				pos.y+=symbol.intAt(2);
			}

		}
		return pos;
	}	
	
	/**
	 * Returns pos moved by the offset given in a symbol, if the symbol parses.
	 */
	static GridPos getOffsetPos(GridPos pos, String symbol)
	{
		return getOffsetPos(pos, parseSymbol(symbol));
	}
	
	/**
	 * Returns the position reached by applying the offsets of the elements 1 to n-1.
	 */
	GridPos getOffsetPos(GridPos pos, int n)
	{
		// Copied first so the caller's position is never moved by the loop.
		pos=new GridPos(pos);
		Vec spec=getSymbols(getAchievableSpec()); 
		for (int j=1; j<n; j++) {
			pos=getOffsetPos(pos,spec.stringAt(j));
		}
		return pos;
	}	
	
	/**
	 * Returns the final position corresponding to the last element
	 */
	GridPos getOffsetPos(GridPos pos)
	{
		// Passing the full length applies every offset from element 1 to the end.
		return getOffsetPos(pos, spec.length());
	}	
	
	
	/**
	 * @return true if the nodes were available on the recoding grid, 
	 * o.w. false--but leaves the allocations in place either way
	 *   If allocate is true, marks the positions with the pattern name.
	 */
	boolean allocateFrom(GridPos startPos, boolean allocate )
	{
		boolean available=true;
		Grid g=refiner.recodingGrid;
		String patternName=null;
		Vec abstractSpec=getAchievableSpec();
		// The loop stops at the first unavailable cell, so with allocate true earlier cells stay
		// marked even when the result is false.
		for (int i=0; i<abstractSpec.length(); i++)
		{
			if (i>0)
				startPos=getOffsetPos(startPos,abstractSpec.vecAt(i).stringAt(0));


			if (startPos==null  // if no available position for symbol in spec
					|| startPos.x>=g.w || startPos.y>=g.h // for moment assume allocation is already on grid
					|| g.map[startPos.x][startPos.y]!=null) // or if position has already been allocated to
			{// space is not available
				available=false;
				break;
			}
			if (allocate)  // allocate for pattern at startPos
			{
				// The first cell gets the real name and all later cells get the "@"-prefixed name,
				// letting the origin be told apart.
				if (i==0) 
					patternName=getName(true);
				if (i==1)
					patternName=("@"+patternName).intern(); // for now, @ flagged pseudo-name will be in left position only
				g.map[startPos.x][startPos.y]=patternName;  // should record origin and offsets so can mark pattern at origin to differentiate from copies?
			}
		}
		return available;
	}
	
	boolean canAllocateFrom(GridPos startPos )
	{
		// Passes a copy so the probe cannot alter startPos.
		return allocateFrom(new GridPos(startPos), false );
	}

	/**
	 * Returns a vec of the feasible positions where the pattern
	 * could be instanced in the dataGrid, or, if the grid is disabled, an abstraction of these
	 * positions. If no recoding array is defined, returns shows.
	 * Time is always as defined by the sequence.
	 */
	public Vec getAchievableShows()
	{
		Vec achievableShows=new Vec();
		// In grid mode each show is a GridPos; a show that throws is reported and skipped rather
		// than failing the whole call.
		if (refiner.gridMode)
		{
			for (int i=0; i<shows.length(); i++)
				try{// this results in holes in the data?
					GridPos pos=(GridPos) shows.at(i);
					if (refiner.recodingGrid==null || canAllocateFrom( pos))	
						achievableShows.add(pos);
				}
				catch(Exception e){e.printStackTrace();}
		}
		else
		{
			Vec[] recodingArray=refiner.recodingArray;
			if (recodingArray!=null && shows!=null)
			{
				for (int i=0; i<shows.length(); i++)
				{// get all element positions, i.e. firsts
					int first=shows.intAt(i), last=first+spec.length();
					int lead=(int)refiner.levelProps.getNumOn("leadMark");
					int complete=(int)refiner.levelProps.getNumOn("completionMark");
					if (complete==-1)
						refiner.levelProps.add("completionMark", new Integer(complete=0));
					// Only shows lying wholly between completionMark and leadMark are considered;
					// the array is indexed relative to completionMark.
					if (first>=complete && last<=lead) // check if early enough to be analyzable in lazy mode, assume completion to completionMark
					{
						for (int j=first; j<last; j++)// test for availability of whole span
						{
							int j1=j-complete;
							// Any occupied or out-of-range slot in the span stops this show from
							// counting.
							if (recodingArray!=null && (j1>=recodingArray.length || (j1>=0 && recodingArray[j1]!=null)))// allocated to lower level pattern, could be the same one
								break; 
							if (j==last-1)// reached end
							{
								achievableShows.add(first);
								// Skips later shows that overlap the accepted span, so accepted
								// shows never overlap.
								for (; shows.hasIntAt(i+1) && shows.intAt(i+1)<last; )
									i++;
							}
						}
					}
				}
			}
			else
				achievableShows=shows; 
					
		}
		return achievableShows;
	}
	
	Vec getAchievableSpec(Vec achievableShows)
	{	
		return refiner.getSpecGeneralizing(achievableShows, spec.length(), level).vecAt(0);
	}
	
	Vec getAchievableSpec()
	{	// a grid spec stands as made: allocateFrom, which tests the shows, reads it from here
		return refiner.gridMode ? spec : getAchievableSpec(getAchievableShows());
	}
	
	/**
	 * put this pattern at the head of the queue of new patterns to check, 
	 * as occurs when it is mentioned in a newcomer
	 * 
	 */
	void activate()
	{
		activationIndex=refiner.absorbIndex; // initial absorb index if none, -1 if none, is this the best way to indicate none?
	}
	
	/**
	 * A show at a different level clears all earlier shows before this one is added; shows stay
	 * sorted and the pattern is marked active.
	 */
	void addShow(int pos, short level)
	{
		if (level!=this.level)	// annul shows obtained with pattern at other level
			shows.setLength(0);
		shows.add(pos);
		if (shows.length()>1)
			shows.sort();
		this.level=level;
		activate();
	}
	
	
	static double log2( long x)
	 //We know that b = logx / log2 = log base two of x
	{
		 return Math.log( x ) / Math.log( 2 );
	}
	
	/**
	 * Sums log2 of each disjunct's size; empty disjuncts add nothing, and a disjunct of one choice
	 * adds 0.
	 */
	public static double uncertainty(Vec spec)
	{
		double t=0;
		for (int i=0; i<spec.length(); i++)
		{
			Vec v=spec.vecAt(i);
			int len=v.length();
			if (len>0)
				t+=log2(len);
		}
		return t;
		
	}
	/**Approximate uncertainty of a choice. Information is the uncertainty of the associated spec.
	 * Doesn't depend on occurrences of particular elements
	 * @return
	 */
	public double uncertainty()
	{
		return uncertainty(spec);
	}
	
	
	/**		
	 * @param length
	 * @param alphabetSize
	 * @return max possible uncertainty for a pattern with a particular length and alphabet size 
	 */
	static double getMaxUncertainty( int length, int alphabetSize)
	{
		return log2(alphabetSize)*length;
	}
		 	
	/**
	 * summed information retrievable from a set of spaces defining a pattern
	 * scaled by the number of times it occurs.
	 */
	public static double getGain(Vec spec, int reps)
	{
		double total=0;
		if (reps>0)
		{
			double dev=uncertainty(spec);
			total=(getMaxUncertainty(spec.length(),reps)-dev)*reps;
		}
		return total;
	}
	public double getGain()
	{
		return getGain(spec, shows.length());
	}
	public static double getMeanInformation(Vec s1, Vec s2, double avcode)
	{
		return (avcode*s1.length()*s2.length()-uncertainty(s1)*s2.length())/(s1.length()+s2.length());
	}
	
	public static Vec getSymbols(Vec spec)
	{
		Vec symbols=new Vec();
		for (int i=0; i<spec.length(); i++)
			symbols.add(spec.vecAt(i).toString("/"));
		return symbols;	
	}
	public Vec getSymbols()	
	{
		return getSymbols(spec);	
	}
	public String getCreationLabel() 
	{ 
		String s="";
		// The label is empty only for a pattern created at the current input index.
		if (creationIndex!=refiner.getInputIndex())
			s="@"+creationIndex;
		return s;
	}
	
	public String getSymbolicName()
	{
		String key=(String) refiner.getKeyOf(this, refiner.patternNamed);
		if (key==null)
		{
			key=refiner.getSymbolicName();
			refiner.patternNamed.put(key, this);
		}
		return key;
	}
	
	public String getName(boolean createIfMissing)
	{
		String key=(String) refiner.getKeyOf(this, refiner.patternNamed);
		if (key==null && createIfMissing)
			key=getSymbolicName();
		return key;
	}
		
	public String getName()
	{
		return getName(true);
	}
	
	void setName(String name)
	{
		// Removes the previous name first so the pattern is not left under two keys.
		refiner.patternNamed.remove(getName(false));
		refiner.patternNamed.put(name, this);		
	}
	
	

	public String toString()
	{
		Vec v=new Vec(getName());
		v.add("=");
		if (spec!=null) // typically null for an inductand, which spec is yet to be determined
			v.add(getSymbols(spec).toString(" "));
		v.add(" ");

		v.add(""+shows);
		String s="";
		// Rounded to two decimals by truncating avcode*100; a pattern without a spec has none.
		if (spec!=null)
		{
			double avcode=getMeanInformation(spec, shows, refiner.getSymbolInformation());
			s+=" "+(int)(avcode*100)/100.0;
		}
		v.add(s);
		return v.toString(" ");
	}

}
