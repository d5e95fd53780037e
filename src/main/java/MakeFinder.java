import java.awt.Toolkit;

/**
 * Depth-first search for make sequences of rootSymbol. Solutions are either collected in
 * instances, handed one at a time to another thread, or the search stops at the first one.
 */
public class MakeFinder implements Runnable {
	// Models state and process of finding a solution, which can be displayed outside the search

	Refiner refiner;
	Maker maker;
	int makeMax= -1;
	long nSolutions = 0;
	boolean maxExceeded = false;
	Vec instances = null;
	String rootSymbol;
	Vec makePath;
	Vec makeHierarchy;
	Vec existingHierarchy;
	int dataIndex = 0;              // Index in baseData for ground truth comparison
	int direction = 1;
	int hierarchyDepth = -1;
	Vec baseData = null;
	boolean considerContinuity = false;
	boolean considerActivation = false;
	long searchStartTime = -1;
	boolean stopped = false;        // The user declined to go on past the time allowance
	/** The search can be run either in the calling thread or in a spawned run thread. */	Vec solution = null;
	boolean solutionReady = false;
	double ordering = 0.0;        // Thresholds 0 (none) to 1 (max)
	double filtering = 0.0;       // Thresholds 0 (none) to 1 (max)

	//================================================================================
	public MakeFinder (String rootSymbol, Maker maker) {
		this.rootSymbol = rootSymbol;
		this.maker = maker;
		this.filtering = maker.filtering;
		this.ordering = maker.ordering;
		this.refiner = maker.refiner;
		considerContinuity = "yes".equals(maker.settings.stringOn("considerContinuity"));
		considerActivation = "yes".equals(maker.settings.stringOn("considerActivation"));
	}

	//================================================================================
	/** Run the search in a spawned thread.  Results may be collected in a controlled manner from outside the thread. */
	public void run () {
		Vec.trace(">run");
		find();
		Vec.trace("<run");
	}

	//================================================================================
	/** To be called as needed to store and relay solution(s) from controlled threaded processes 
	  * so they can be collected from outside the search thread */
	public synchronized void setSolution (Vec _solution) {
		// One-slot handoff: blocks until the previous solution is taken. Interrupts are ignored.
		while (solutionReady) {
			try {
				wait();
			} catch (java.lang.InterruptedException x) {
			}
		}
		// Copied because the search keeps changing makePath after posting.
		if (_solution != null) _solution = _solution.copy();  // Isolate
		solution = _solution;
		solutionReady = true;
		notifyAll();
	}

	//================================================================================
	public synchronized Vec getSolution () {
		// Blocks until a solution or the closing null is posted.
		while (!solutionReady) {
			try {
				wait();
			} catch (java.lang.InterruptedException x) {
			}
		}
		solutionReady = false;
		notifyAll();
		return solution;
	}

	//================================================================================
	/**
	  * Find a complete make sequence for this rootSymbol.
	  * Uses a stack-based search integrating with continuity-based scoring, (maybe) filtering, and ordering
	  * @return boolean true for success, false for failure
	  * @param  retry on failure with relaxed filtering if retry is true
	  */
	public boolean find (boolean retry) {
		Vec.trace(">find " + rootSymbol + " " + Refiner.trunc(filtering) + " "
		  + Refiner.trunc(ordering));
		boolean result = false;
		do {
			this.maxExceeded = false;
			nSolutions = 0;
			makePath = new Vec();
			// The search changes makeHierarchy, so existingHierarchy is copied, never used
			// directly.
			makeHierarchy = existingHierarchy == null ? new Vec() : existingHierarchy.copy();
			// The root frame sits at hierarchyDepth - 1, one above the level of its symbols.
			hierarchyDepth = 2 + Pattern.getLevelOfSymbols(maker.getSpecFor(rootSymbol), refiner);
			Vec stack = new Vec(new Vec(rootSymbol, new Integer(0), new Integer(hierarchyDepth - 1)));
			searchStartTime = System.currentTimeMillis();
			// A search the user stopped returns true to cut it, but has found no make.
			result = search(stack) && !stopped;
			if (!result) {
				// At no filtering there is nothing left to relax, so the failure stands, as it does
				// once the user has stopped the search.
				if (retry && filtering > 0 && !stopped) {
					// The halved filtering stays in the field after find returns.
					filtering *= 0.5;
				} else break;
			}
		} while (result == false);
		// Null marks the end of the search for a consumer. Until it is taken, a later setSolution
		// blocks.
		setSolution(null); // Cap the state so any external calling threads won't hang
		Vec.trace("<find " + (result ? makePath.toString() : ""));
		return result;
	}

	//================================================================================
	/**
	  * Calls find (false): a single attempt without relaxing filtering thresholds.
	  * @return boolean true for success, false for failure
	  */
	public boolean find () {
		return find(false);
	}

	//================================================================================
	Vec getSymbolsAtLevel (int level) {
		Vec h = makeHierarchy.vecAt(level);
		if (h == null) h = new Vec();
		return h;
	}

	//================================================================================
	Vec getContinuationDistribution (int level) {
		// Arithmetically combine all relevant continuation distributions
		Vec distributions = new Vec();
		// The for loop is the body of this if, so without continuity no n-gram distributions are
		// gathered.
		if (considerContinuity)
		for (int i = level; i >= 0; i--) {
			Vec h = makeHierarchy.getVecAt(i);
			// Levels from the given one down to 0, longest n-gram first. The first entry is the
			// one used for activation.
			for (int n = refiner.nGramMaxN; n >= 1; n--) {
				Vec count = maker.getContinuationDistribution(h, n);
				if (count != null) distributions.add(count);
			}
		}
		// Activation is taken over the first continuity distribution, so it needs continuity.
		if (considerActivation && considerContinuity) {
			if (distributions.length() == 0)
			throw new Error("No continuity distributions - nGramTree problem?");
			Vec activation = maker.getActivationDistribution(distributions.vecAt(0));
			if (activation != null) distributions.add(activation);
		}
		return maker.getCombinedDistribution(distributions);
	}

	//================================================================================
	double getProbabilityThreshold (double t, Vec continuationDistribution) {
		// Relative threshold, e.g. maximum 0.4 and t 0.5 give 0.2.
		return continuationDistribution.apply("second").max() * t;
	}

	//================================================================================
	boolean accept (String symbol) {
		/**
		 * Tests and logs new symbol.
		 */ // THIS Implements FILTERING
		boolean accept;
		Vec lowestLevel = null;
		// Filtering is skipped when it is off or nothing is at level 0 yet.
		if (filtering <= 0 || (lowestLevel = makeHierarchy.getVecAt(0)).length() == 0) {
			accept = true;
		} else {
			if (filtering >= 1.0 && baseData instanceof Vec) {
				// At full filtering with ground truth, only the symbol at dataIndex plus the
				// current length is accepted.
				accept = symbol.equals(baseData.stringAt(dataIndex + lowestLevel.length()));
			} else {
				Vec continuationDistribution = getContinuationDistribution(0);
				double threshold = getProbabilityThreshold(filtering, continuationDistribution);
				accept = maker.getProbabilityOfContinuation(continuationDistribution, symbol)
				  >= threshold;
			}
		}
		// Accepted symbols are recorded at once. Callers undo this through resetMakeHierarchy and
		// makePath.setLength.
		if (accept) addSymbol(symbol, 0);
		return accept;
	}

	//================================================================================
	Vec orderDisjunct (Vec disjunct, int levelOfNextSymbol) {
		// Orders the alternatives of a disjunct by continuation probability, most likely first
		Vec ordered = disjunct;     // Trivial leaf
		// Alternatives are always shuffled. Probability ordering applies only to levels below
		// ordering * hierarchyDepth, e.g. 0.5 * 6 covers levels 0 to 2.
		if (ordering >= 0 && disjunct.length() > 1) {
			ordered = disjunct.copy();
			ordered.randomise();
			boolean nonTrivialCase = ordering * hierarchyDepth > levelOfNextSymbol
			  && getSymbolsAtLevel(levelOfNextSymbol).length() > 0;
			if (nonTrivialCase) {
				Vec continuationDistribution = getContinuationDistribution(levelOfNextSymbol);

				Vec predictions = new Vec();
				for (int i = 0; i < ordered.length(); i++) {
					String symbol = ordered.stringAt(i);
					Object probability = continuationDistribution.on(symbol);
					predictions.add(symbol, probability == null ? 0.0 : ((Number) probability).doubleValue());
				}
				// Ascending sort, read backwards so the most likely alternative comes first.
				predictions.sort(1);
				ordered = new Vec();
				for (int i = predictions.length() - 1; i >= 0; i--) {
					ordered.add(predictions.vecAt(i).stringAt(0));
				}
			}
		}
		return ordered;
	}

	//================================================================================
	void resetMakeHierarchy (Vec lengths) {
		for (int i = 0; i < lengths.length(); i++) {
			// A missing length empties that level.
			int length = lengths.at(i) == null ? 0 : lengths.intAt(i);
			makeHierarchy.getVecAt(i).setLength(length);
		}
	}

	//================================================================================
	void addSymbol (String symbol, int level) {
		this.makePath.add(symbol);
		this.makeHierarchy.getVecAt(level).add(symbol);
		// Propagate the symbol upward while each higher level's n-gram tree accepts it
		Vec h = null;
		Vec ns = null;
		// Climbs one level per pass. It stops at the first level that is missing, empty, or whose
		// last symbol's n-gram tree lacks this symbol, or that is below the symbol's own level (a
		// unified n-gram tree holds the symbols of every level).
		while (level > 0 && this.makeHierarchy.hasVecAt(--level)
		  && (h = this.makeHierarchy.vecAt(level)).length() > 0
		  && (ns = maker.getNGramTreeFor(h.stringAt(-1))) != null
		  && ns.on(symbol) != null
		  && maker.getLevelOf(symbol) <= level
		) {
			h.add(symbol);
		}
	}

	//================================================================================
	boolean isControlled () {
		return Thread.currentThread() == maker.makeThread;
	}

	//================================================================================
	boolean beep () {
		Toolkit.getDefaultToolkit().beep();
		return true;
	}

	//================================================================================
	boolean stopNow () {
		// Only uncontrolled searches have the 60 second limit. Confirming restarts the clock,
		// while declining makes the search return true to cut it, and find then fails.
		boolean rtn = !isControlled() && System.currentTimeMillis() - searchStartTime > 60 * 1000;
		if (rtn && beep() && new Vec("Search exceeded time allowance - continue?").showAsConfirmationCheck()) {
			searchStartTime = System.currentTimeMillis();
			rtn = false;
		}
		stopped = stopped || rtn;
		return rtn;
	}

	//================================================================================
	boolean search (Vec stack) {
		/**Top of search stack is LAST element of a Vec[symbol, rule position, level]
		  * 0th element is bottom of stack and always corresponds to a data position
		  * Each search step will either:
		  * - append a new character
		  * - push a rewrite pattern onto the stack
		  * Status determined solely by contents of the stack */
		boolean status = false;
		if (stopNow()) {
			status = true;
		} else if (stack.length() == 0) {                                           // DONE
			// An empty stack means a complete instance; it has no level 0 yet when every spec on
			// the way was empty.
			Vec instance = this.makeHierarchy.getVecAt(0).copy();
			if (maker.unacceptableInstances != null 
			  && maker.unacceptableInstances.indexOf(instance) != -1)  return false;
			// A negative makeMax means no limit. Reaching the limit returns true to cut the
			// search.
			if (this.makeMax >= 0 && nSolutions >= this.makeMax) {                           // DONE - with true for status
				maxExceeded = true;
				status = true; // CUT
			} else {
				nSolutions++;
				if (nSolutions % 100000 == 0) {
					System.out.print(nSolutions + " instances\n");
				}
				// Batch and controlled modes keep status false so every instance is enumerated.
				// Otherwise the first one ends the search.
				if (this.instances instanceof Vec) {
					this.instances.add(this.makeHierarchy.getVecAt(0).copy()); // Accumulate for batch
				} else if (isControlled()) {
					setSolution(this.makePath); // Post for outside access
				} else {
					status = true;
				}
			}
		} else {
			// The frame is popped here and pushed back at the end, so the caller's stack is
			// unchanged on return.
			Vec frame = stack.vecAt(-1);
			stack.delete(-1);
			String symbol = frame.stringAt(0);
			int position = frame.intAt(1);
			int level = frame.intAt(2);
			Vec spec = maker.getSpecFor(symbol);
			// Without a spec the symbol is a terminal.
			if (spec == null) {
				if (this.accept(symbol)) {
					status = this.search(stack);
				}
			} else {                                                                // NON-LEAF
				// Position 0 is the first visit, so the symbol is recorded once at its level.
				if (position == 0) {
					this.addSymbol(symbol, level);
				}
				if (position < spec.length()) {
					Vec disjunct = spec.vecAt(position);
					if (disjunct.length() > 1) {
						// The children of this position live one level down.
						disjunct = orderDisjunct(disjunct, level - 1);
					}
					// The next position is pushed below the child, so it runs after the child
					// completes.
					stack.add(new Vec(symbol, new Integer(position + 1), new Integer(level)));

					// One marker frame is reused, with its symbol overwritten for each
					// alternative.
					Vec symbolMarker = new Vec("dummy", new Integer(0), new Integer(level - 1));
					// Snapshot of the level lengths, restored before each alternative.
					Vec hierarchyLengths = makeHierarchy.apply("length");
					stack.add(symbolMarker);
					int pathLength = makePath.length();
					for (int i = 0; i < disjunct.length(); i++) {
						symbolMarker.setAt(disjunct.stringAt(i), 0);
						resetMakeHierarchy(hierarchyLengths);
						makePath.setLength(pathLength);
						status = this.search(stack);
						if (status) break;
					}
					// Pops the marker and the continuation frame pushed above.
					stack.delete(-1);
					stack.delete(-1);
				} else {
					status = this.search(stack);
				}
			}
			stack.add(frame);
		}
		return status;
	}  // search


}  // class MakeFinder
