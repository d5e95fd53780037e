/**
 * Holds an integer x,y cell position with value equality and a matching hash, so two positions
 * with the same coordinates compare equal in hash-based collections.
 */
public class GridPos{
    int x = -1;
    int y = -1;
    GridPos cont = null;

    GridPos(int x, int y){
        this.x = x; this.y = y; 
    }
    
    /**
     * Any value that is not a GridPos leaves both coordinates at -1.
     */
    GridPos(Object val){
        if (val instanceof GridPos){ x = ((GridPos)val).x; y = ((GridPos)val).y; }
    }

    public double getVal(){ return x; } // y is left as a secondary attribute

    public boolean equals(Object o){
        return o instanceof GridPos && x == ((GridPos)o).x && y == ((GridPos)o).y;
    }

    public int hashCode(){
        return 31 * x + y;
    }

    public GridPos clone(){
        return new GridPos(x, y);
    }

    public String toString(){
        return x + ":" + y;
    }

}
