/**
 * A two-dimensional map of symbols indexed [x][y], with w columns and h rows.
 */
public class Grid{
    String[][] map;
    String name; // full name of how this Grid was found for inspection purposes
    int nRealCells = -1; // number of non-blank grid cells ...symbols in the grid, including duplicates
    int w = -1;
    int h = -1;
    double loss = -1; // only non-negative after setParams, then this is sum of Pattern.uncertainty
    Vec symbolPosMap = new Vec(); // the GridPos where each symbol has been found
    Vec symbolSequence = new Vec(); // identified symbols in order they are seen

    // note that clone just returns a grid sharing the same map
    public Grid(String[][] map){
        this.map = map;
        // The map must have at least one column, and every column must be as long as the first.
        w = map.length; h = map[0].length;
    }

    static boolean isPseudoSymbol(String s){
        // Null and any string starting with "@" count as empty cells and are left out of all
        // counts.
        return s == null || s.startsWith("@"); // enabling multiple kinds of empty grid symbols
    }

    // not checking to see if it already has been done
    void setParams(Refiner refiner){
        symbolPosMap = new Vec();
        symbolSequence = new Vec();
        nRealCells = 0;
        loss = 0.0;
        int mxWH = Math.max(w, h);
        // scan the grid in growing square shells from the origin: first the row part, then the column part including the corner
        for (int z = 0; z < mxWH; z++){
            for (int ph = 0; ph < 2; ph++){
                // In shell z, the row part covers x from 0 to z-1 at y=z, and the column part
                // covers y from 0 to z at x=z; for z=1 that scans (0,1), (1,0), (1,1).
                int len = (ph == 0 ? z : z+1);
                for (int phz = 0; phz < len; phz++){
                    int x = (ph == 0 ? phz : z);
                    int y = (ph == 1 ? phz : z);
                    // On non-square grids, shell cells outside the map are skipped.
                    if (x < w && y < h){
                        String s = map[x][y];
                        if (!isPseudoSymbol(s)){
                            nRealCells++;
                            symbolSequence.add(s);
                            symbolPosMap.getVecOn(s).add(new GridPos(x, y));
                            if (refiner != null){
                                Pattern p = refiner.getPatternNamed(s);
                                if (p != null) loss += p.uncertainty();
                            }
                        }
                    }
                }
            }
        }
    }

    // symbols used in the grid in scan order
    Vec getSymbolSequence(){ 
        // The parameters are recomputed on every call, without a refiner, so any earlier loss is
        // reset to 0.
        setParams(null);
        return symbolSequence; 
    }

    // symbols used in the grid in no significant order
    Vec getSymbolsUsed(){
        setParams(null);
        return symbolPosMap.apply("first");
    }

    /**
     * The clone shares the map array, so any change to a cell shows in both grids.
     */
    public Object clone(){ return new Grid(map); } // simple immutable case
    Grid copy(){
        String[][] newMap = new String[w][h];
        for (int x = 0; x < w; x++) for (int y = 0; y < h; y++) newMap[x][y] = map[x][y];
        return new Grid(newMap);
    }

    int getSize(){ return w * h; }

    boolean contains(int x, int y){
        return x >= 0 && x < w && y >= 0 && y < h;
    }

    boolean contains(GridPos gpos){
        return contains(gpos.x, gpos.y);
    }

    public String toString(){
        String s = "<Grid " + w + " " + h;
        if (name != null) s += " " + name;
        return s + ">";
    }
}
