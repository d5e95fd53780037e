/**
 * Builds and edits a tree of symbols in which each node's spec, taken from maker.getSpecFor, is a
 * list of disjuncts, and its expansion holds one child per disjunct. A parent's spec and its
 * expansion line up by index, so a child's disjunct is the parent's spec entry at the child's own
 * position, and the child's symbol is one of that disjunct's alternatives. Trees are built by
 * consuming a flat symbol list in preorder. Nodes are edited by switching a symbol to another
 * alternative or by asking a MakeFinder for another path. Either way the node's children are
 * rebuilt from that path. The finder runs on a thread shared through maker.makeThread.
 */
public class MakeNode {
	MakeNode parent;
	Maker maker;
	String symbol = null;
	Vec spec = null;
	Vec expansion = null;
	int nStates = 1;
	long subStateIndex = 0;
	long nSubStates = -1;
	int indicatedSubNode = 0;
	MakeFinder makeFinder = null;
	public MakeNode(String symbol, MakeNode par, Maker maker) {
		this.symbol = symbol; parent = par; this.maker = maker;
	}
	/**
	 * Builds a nameless top node: for each given symbol, spec gets a Vec built from it and
	 * expansion gets a leaf child holding that symbol. This is why getRootNode stops below a
	 * parent whose symbol is null.
	 */
	public MakeNode(Vec syms, Maker maker) {
		symbol = null;
		this.maker = maker;
		spec = new Vec();
		expansion = new Vec();
		for (int i=0; i<syms.length(); i++) {
			spec.add(new Vec(syms.at(i)));
			expansion.add(new MakeNode(syms.stringAt(i), this, maker));
		}
	}
	/**
	 * Consumes sl from the front. The first symbol becomes this node's symbol. If that symbol has
	 * a spec and symbols remain, one child is built per disjunct, and each child consumes from the
	 * same shared sl. For example, with sl [A B C], A having two disjuncts and B, C having no
	 * spec, this node takes A, the first child takes B and the second takes C.
	 */
	public MakeNode(Vec sl, MakeNode par, Maker maker) {
		parent = par;
		this.maker = maker;
		symbol = sl.stringAt(0);
		sl.delete(0);
		spec = maker.getSpecFor(symbol);
		if (spec != null) {
			// If there's no more sl, leave expansion null
			if (sl.length() > 0) {
				expansion = new Vec();
				// If sl still has elems, a full expansion exists
				for (int i=0; i<spec.length(); i++) {
					expansion.add(new MakeNode(sl, this, maker));
				}
			}
		}
		// Counts are set only after all children have been built, so the whole subtree is complete
		// first.
		setStateCounts();
	}
	Vec getCurrentSymbols() {
		Vec syms = new Vec();
		if (expansion != null) {
			for (int i=0; i<expansion.length(); i++) {
				MakeNode mn = getSubNode(i);
				if (mn != null) syms.add(mn.symbol);
			}
		}
		return syms;
	}
	/**
	 * Works level by level up to endNode. It gathers the symbols of compound, replaces each
	 * expanded node by its children, and recurses, appending this level after the deeper ones. For
	 * example, with [A B] where A expands to [a1 a2], the next level is [a1 a2 B]; nothing there
	 * expands, so the result starts from [a1 a2 B] and then gets [A B].
	 */
	Vec constructRefinements(Vec compound, MakeNode endNode) {
		Vec exp = new Vec(), levelSymbols = new Vec();
		boolean anyExpanded = false; 
		for (int i=0; i<compound.length(); i++) {
			MakeNode cand = (MakeNode)compound.at(i);
			if (cand == endNode) break;
			if (cand.expansion != null) {
				anyExpanded = true;
				exp.addAll(cand.expansion);
			} else exp.add(cand);
			levelSymbols.add(cand.symbol);
		}
		Vec refinements;
		if (anyExpanded) {
			refinements = constructRefinements(exp, endNode);
			if (refinements != null)
				refinements.add(levelSymbols);
		}
		else refinements = new Vec(levelSymbols);
		return refinements;
	}
	/**
	 * Expects expansion to be set. The node's own symbol is appended last as the top level, and a
	 * nameless top node adds none.
	 */
	Vec getHierarchy(MakeNode endNode) {
		Vec h = constructRefinements(expansion, endNode);
		if (symbol != null)
			h.add(new Vec(symbol));
		return h;
	}
	Vec getHierarchy() { return getHierarchy(null); }
	/**
	 * For example, with spec [[a b][c]] and no patterns, nStates is 2×1 = 2 and nSubStates is
	 * (1+1)×1 = 2. If a names a pattern with 3 variants, nSubStates becomes (3+1)×1 = 4.
	 */
	void setStateCounts() {
		Vec spec = maker.getSpecFor(symbol);
		// If spec == null, this is a leaf node and nStates remains 1
		nStates = 1;
		nSubStates = 1;
		if (spec != null)
			for (int i=0; i<spec.length(); i++) {
				Vec disjunct = spec.vecAt(i);
				nStates *= disjunct.length();
				int nVariants = 0;
				for (int j=0; j<disjunct.length(); j++) {
					String key = disjunct.stringAt(j);
					// A null alternative aborts with an Error that names its position, disjunct
					// and node.
					if (key == null) throw new Error(
						"Null value at " + j 
						+ " in " + disjunct 
						+ " of node " + symbol);
					Pattern pat = maker.refiner.getPatternNamed(key);
					nVariants += (pat == null)? 1 : pat.nVariants();
				}
				nSubStates *= nVariants;
			}
	}
	/**
	 * Climbs only while the parent has a symbol, so the top named node is returned rather than the
	 * nameless node above it.
	 */
	MakeNode getRootNode() {
		Vec.trace(">getRootNode");
		MakeNode root = this;
		if (parent != null && parent.symbol != null) root = parent.getRootNode();
		Vec.trace("<getRootNode " + root);
		return root;
	}
	boolean isPrimitive() { return spec == null; }
	/**
	 * Falls back to 0 when there is no expansion or indicatedSubNode is out of range.
	 */
	int getIndicatedSubNodeIndex() {
		int sni = 0;
		if (indicatedSubNode >= 0 
				&& expansion != null
				&& indicatedSubNode < expansion.length())
			sni = indicatedSubNode;
		return sni;
	}
	// From this.expansion, get the subnode at the given index
	MakeNode getSubNode(int fromIndex) { // -1 means current
		MakeNode mn = null;
		int sni = fromIndex;
		if (fromIndex == -1) // -1 means current
			sni = getIndicatedSubNodeIndex();
		// Gives null when there is no expansion or the element is not a MakeNode.
		if (expansion != null && expansion.at(sni) instanceof MakeNode)
			mn = (MakeNode)expansion.at(sni);
		return mn;
	}
	/**
	 * Returns -1 for a node with no parent; otherwise it returns the node's position among its
	 * parent's children.
	 */
	int getIndex() {
		return (parent == null)? -1 : parent.expansion.indexOf(this);
	}
	MakeNode getSibling(int offset) {
		MakeNode mn = null;
		if (parent != null && parent.expansion != null) {
			int cursor = getIndex();
			mn = (MakeNode)parent.expansion.at(cursor+offset);
		}
		return mn;
	}
	/**
	 * Uses the child's position to pick the matching entry of the parent's spec, which holds this
	 * node's alternatives.
	 */
	Vec getDisjunct() {
		Vec disjunct = null;
		if (parent != null) {
			int cursor = getIndex();
			if (cursor != -1)
				disjunct = parent.spec.vecAt(cursor);
		}
		return disjunct;
	}
	int getSymbolIndex() {
		int index = -1;
		Vec disjunct = getDisjunct();
		if (disjunct != null) index = disjunct.indexOf(symbol);
		return index;
	}
	String getSymbolWithIndex(int index) {
		String s = null;
		Vec disjunct = getDisjunct();
		if (index >= -1 
				&& disjunct != null
				&& index < disjunct.length())
			s = disjunct.stringAt(index);
		return s;
	}
	/**
	 * Moving by minus the current index always lands on index 0. For example, index 2 gives
	 * changeSymbol(-2), which lands on 0, and an unfound symbol (-1) gives +1, which also lands on
	 * 0.
	 */
	MakeNode initSymbol() {
		changeSymbol(-getSymbolIndex());
		return this;
	}
	// Rebuilds the expansion from the given path, or from a newly found one if null
	void reconstructExpansion(Vec path) {
		if (path == null) {
			MakeFinder mf = new MakeFinder(symbol, maker);
			if (mf.find()) path = mf.makePath;
		}
		if (path != null) {
			MakeNode cand = new MakeNode(path, parent, maker);
			expansion = cand.expansion;
			if (expansion != null) for (int i=0; i<expansion.length(); i++)
				((MakeNode)expansion.at(i)).parent = this;
		}
	}
	/**
	 * Moves to the alternative at the current index plus direction within the same disjunct. When
	 * that lands outside the range, nothing changes and false is returned.
	 */
	boolean changeSymbol(int direction) {
		Vec.trace(">changeSymbol " + symbol + " " + direction);
		boolean ok = false;
		int index = getSymbolIndex();
		index += direction;
		String name = null;
		if (index >= 0 && ((name = getSymbolWithIndex(index)) != null)) {
			ok = true;
			symbol = name;
			spec = maker.getSpecFor(symbol);
			reconstructExpansion(null);
		}
		Vec.trace("<changeSymbol " + ok);
		return ok;
	}
	// Starts a finder thread if none is running, then takes its next solution
	boolean changeConstitution(int direction) {
		boolean changed = false;
		if (makeFinder == null || maker.makeThread == null
				|| !maker.makeThread.isAlive()) {
			makeFinder = new MakeFinder(symbol, maker);
			maker.makeThread = new Thread(makeFinder);
			maker.makeThread.start();
		}
		makeFinder.direction = direction;
		Vec path = makeFinder.getSolution();
		subStateIndex = makeFinder.nSolutions - 1;
		if (path == null) maker.makeThread = null;
		else {
			changed = true;
			if (expansion != null)
				reconstructExpansion(path);
		}
		return changed;
	}
	/**
	 * Uses bBox element 0 as a running leaf counter, and each leaf adds one. On reaching endNode,
	 * the counter is saved before descending and then inserted in front. For example, 3 leaves
	 * before endNode and 2 within it give [3, 5]. Returning true stops every enclosing loop.
	 */
	boolean getDataRange(Vec bBox, MakeNode endNode) {
		boolean ok = false;
		if (expansion != null) {
			int x0 = 0;
			for (int i=0; i<expansion.length(); i++) {
				MakeNode subNode = getSubNode(i);
				if (subNode == endNode) x0 = bBox.intAt(0);
				ok = subNode.getDataRange(bBox, endNode);
				if (subNode == endNode) {
					bBox.insertAt(x0, 0); // Reset left bound
					ok = true; // Force finish
				}
				if (ok) break; // Terminate current loop
			}
		} else {
			int x1 = bBox.intAt(0) + 1;
			bBox.setAt(x1, 0); // Set right bound
		}
		return ok;
	}
	public String toString() { return symbol; }
}
