import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.File;
import java.util.Hashtable;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JPanel;

/**
* A Java Graphics panel with click-drag panning and wheel zoom.
* Dragging upward pans, dragging downward selects a region, a click opens a file chooser.
*/

public class Imager extends JPanel
	implements MouseListener, MouseMotionListener, MouseWheelListener {
	BufferedImage bImage;
	Image image;
	File imageFile;
	int selectionX = 140;   // Selection in image coords
	int selectionY = 92;
	int sz = 16;
	/**
	 * The selection starts as a 16 by 16 square. Changing sz later does not resize it.
	 */
	int selectionW = sz, selectionH = sz;
	int shiftX = 0, shiftY = 0;             // Displacement in display coords
	int dragShiftX = 0, dragShiftY = 0;     // Temporary drag displacement
	int pressX, pressY;
	AffineTransform transform = null;
	String mode = null;
	double zoom = 1;
	/**
	 * Static, so every panel shares it. A symbol name keeps the same random color across calls.
	 */
	static Vec rgbMap = new Vec();  // Caches name-to-color associations for on-screen inspection

	//================================================================================  
	public Imager() {
		setPreferredSize(new Dimension(400, 300));
		imageFile = new File("temp.jpg");
		setImage(imageFile);

		addMouseListener(this);
		addMouseMotionListener(this);
		addMouseWheelListener(this);
		repaint();
	}

  	//================================================================================
  	void setImage (File imageFile) {
		this.imageFile = imageFile;
		try {
			System.out.println("Getting image from " + imageFile);
			BufferedImage image = ImageIO.read(imageFile); 
			System.out.println("Obtained image with dimensions + " + image.getWidth() + " " + image.getHeight());
			// Copying into TYPE_INT_ARGB gives every pixel four components, red, green, blue and
			// alpha, whatever the file's own format. The clustering keys and map names rely on
			// those four.
			bImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB); 
			bImage.getGraphics().drawImage(image, 0, 0, this);
			this.image = bImage;
		}
		catch (Exception e){ e.printStackTrace(); } 
		repaint();
	}

	//================================================================================
	double getRGBdistance (Vec v1, Vec v2) {
		double distance = 0;
		for (int i=0; i < v1.length(); i++) {
		  distance += Math.abs(v1.intAt(i) - v2.intAt(i));
		}
		return distance;
	}

	//================================================================================
	Vec getAverageRGB (Vec v1, Vec v2) {  // Essentially the cluster center: could bound or weight w/ counts
		Vec r = new Vec();
		for (int i=0; i < v1.length(); i++) {
		  r.setAt((v1.intAt(i) + v2.intAt(i)) / 2, i);
		}
		return r;
	}

	//================================================================================
	static Vec getRandomRGB () {
	  	// Each channel falls in 160..254, which keeps generated colors light. Alpha is always 255.
	  	int range = 255 - 160;
		return new Vec((int) (160 + Math.random() * range), (int) (160 + Math.random() * range), 
		  (int) (160 + Math.random() * range), 255);
	}

	//================================================================================
	/** 
	* Derive an image map from a color image
	* @return an image map of cluster color names for the selected area
	*/
	String[][] getImageMap () {								// Reduce set of possible colors to kmaxclusters reference productions
		int kmaxClusters = 20;
		Hashtable allPositionsByClusterRGB = null;
		Hashtable origPositionsByClusterRGB = new Hashtable();
		ColorModel cm = bImage.getColorModel();
		int maxI = bImage.getWidth(null);
		int maxJ = bImage.getHeight(null);
		for (int j = selectionY; j < selectionY + selectionH; j++) {
			for (int i = selectionX; i < selectionX + selectionW; i++) {
				// Only the right and bottom edges are checked here.
				if (i >= maxI || j >= maxJ) {
					throw new Error("Selected area appears to extend outside the image: " + maxI + " " + maxJ);
				}
				int[] unpacked = cm.getComponents(bImage.getRGB(i, j), null, 0);
				// Interned "r g b a" string, so equal colors share one position list.
				String key = (unpacked[0] + " " + unpacked[1] 
				  + " " + unpacked[2] + " " + unpacked[3]).intern();
				if (origPositionsByClusterRGB.get(key) == null) {
					origPositionsByClusterRGB.put(key, new Vec());
				}
				((Vec) (origPositionsByClusterRGB.get(key))).add(
				  new GridPos(i - selectionX, j - selectionY));
			}
		}
		// Rekey by a Vec parsed from each string so that distance and average can read the
		// channels as ints.
		Object[] keys = origPositionsByClusterRGB.keySet().toArray();
		allPositionsByClusterRGB = new Hashtable();
		for (int i = 0; i < keys.length; i++) {
			allPositionsByClusterRGB.put(new Vec((String) keys[i]), origPositionsByClusterRGB.get(keys[i]));
		}
		System.out.println("___Initialized " + allPositionsByClusterRGB.size() + " clusters");
		// Each pass merges every pair tied at the minimum distance. A cluster in several tied
		// pairs merges only once, because the null check skips pairs whose keys are gone. One pass
		// can therefore end below kmaxClusters.
		while (allPositionsByClusterRGB.size() > kmaxClusters) {
			double mindistance = Double.MAX_VALUE;
			// Find pair(s) of clusters to merge
			Vec toMerge = new Vec();
			Object[] pkeys = allPositionsByClusterRGB.keySet().toArray();
			for (int i = 0; i < pkeys.length; i++) {
				Vec key1 = (Vec) pkeys[i];
				for (int j = i + 1; j < pkeys.length; j++) {
					Vec key2 = (Vec) pkeys[j];
					double rgbdistance = getRGBdistance(key2, key1); // Color cluster-joining
					// Equal distances are added to the list, and a strictly smaller one clears it
					// first.
					if (rgbdistance <= mindistance) {
						if (rgbdistance < mindistance) {
							toMerge.setLength(0);
							mindistance = rgbdistance;
						}
						toMerge.add(new Vec(key1, key2));
					}
				}
			}
			// Merge each pair of clusters to be merged into a single cluster
			for (int i = 0; i < toMerge.length(); i++) {							  // Merge cluster pairs
				Vec pair = toMerge.vecAt(i);
				Vec k1 = pair.vecAt(0);
				Vec k2 = pair.vecAt(1);
				// merge value lists
				if (allPositionsByClusterRGB.get(k1) != null && allPositionsByClusterRGB.get(k2) != null) {
					Vec joined = ((Vec) allPositionsByClusterRGB.get(k1))
					  .join((Vec) allPositionsByClusterRGB.get(k2));
					allPositionsByClusterRGB.remove(k1);
					allPositionsByClusterRGB.remove(k2);
					allPositionsByClusterRGB.put(getAverageRGB(k1, k2), joined); // Cluster center represents the merged cluster
				}
			}
			System.out.print(" " + allPositionsByClusterRGB.size());
		}
		System.out.println("\n___Clustered " + origPositionsByClusterRGB.size() 
		  + " RGB values down to " + allPositionsByClusterRGB.size());
		// Indexed [x][y], width first, with positions relative to the selection corner.
		String[][] imageMap = new String [selectionW][selectionH];
		Object[] clusterKeys = allPositionsByClusterRGB.keySet().toArray();
		for (int i = 0; i < clusterKeys.length; i++) {
			Vec clusterName = (Vec) clusterKeys[i];
			Vec positionsForCluster = (Vec) allPositionsByClusterRGB.get(clusterName);
			for (int j = 0; j < positionsForCluster.length(); j++) {
				GridPos pos = (GridPos) positionsForCluster.at(j);
				// The name is the cluster's channels joined by ".", the form both map readers
				// split back into channels.
				imageMap[pos.x][pos.y] = clusterName.toString(".");
			}
		}
		return imageMap;
	}


	//================================================================================
	String[][] getImageMapFromPixels() {
		Vec.trace(">getImageMapFromPixels");
		String[][] r = getImageMap();
		Vec.trace("<getImageMapFromPixels " + r);
		return r;
	}

	//================================================================================
	/**
	* Given an image map, allocate a bImage of the map's size and 
	* fill it with light grey pixels (for nulls) or the rgb colors specified in the map grid.
	* Names without channel values get a random light color, cached in rgbMap.
	*/
	static Image getImageFromImageMap (String[][] grid) {
		// Expects [x][y] indexing with at least one column.
		int maxI = grid.length;
		int maxJ = grid[0].length;
		BufferedImage bImage = new BufferedImage(maxI, maxJ, BufferedImage.TYPE_INT_ARGB);
		Vec emptyColor = new Vec("230 230 230 255");
		ColorModel cm = bImage.getColorModel();
		Vec rgb = null;
		for (int j = 0; j < maxJ; j++) {
			for (int i = 0; i < maxI; i++) {
				String color = grid[i][j];
				// Empty cells are painted light grey (230).
				if (color == null || color == ".") {
					rgb = emptyColor;
				} else if (color.indexOf(".") != -1) {
					rgb = new Vec(color, ".", 1);   // Simple way to ignore any extra channels
				} else {
					if (rgbMap.on(color) == null) {
						rgbMap.add(color, getRandomRGB());
					}
					rgb = rgbMap.vecOn(color);
				}
				// Packs the four channels into one ARGB int using the image's own color model.
				int intValue = cm.getDataElement(new int[] {rgb.intAt(0), 
				  rgb.intAt(1), rgb.intAt(2), rgb.intAt(3)}, 0);
				bImage.setRGB(i, j, intValue);
			}
		}
		return bImage;
	} 

	//================================================================================
	/**
	* Given an image map,
	* fill the selected portion of bImage with the rgb colors specified in the map grid;
	* a missing cell falls back to a neighbouring cell's color.
	* param grid   is a grid of "r.g.b.a" color names; may be larger than the selection area to be filled in
	*/
	void setPixelsFromImageMap (String[][] grid, String name) {
		Vec.trace(">setPixelsFromImageMap " + new GridPos(selectionW, selectionH));
		ColorModel cm = bImage.getColorModel();
		int okCount = 0, pixelCount = 0;
		int gridMaxI = grid.length;
		int gridMaxJ = grid[0].length;
		// Packs with the default ARGB model, which matches bImage because setImage always makes
		// TYPE_INT_ARGB.
		ColorModel cModel = ColorModel.getRGBdefault();
		Vec missing = new Vec();
		for (int j = selectionY; j < selectionY + selectionH; j++) {
			for (int i = selectionX; i < selectionX + selectionW; i++) {
				int gridI = i - selectionX, gridJ = j - selectionY;
				pixelCount++;
				// Pixels outside the grid are logged and left unchanged.
				if (gridI < gridMaxI && gridJ < gridMaxJ) {
					String color = grid[gridI][gridJ];
					// Fallbacks try left, above, above-left, then above-right. They read the grid,
					// not already filled pixels, so two empty cells in a row do not chain.
					if (color == null && gridI > 0) {
						color = grid[gridI - 1][gridJ];
					}
					if (color == null && gridJ > 0) {
						color = grid[gridI][gridJ - 1];
					}
					if (color == null && gridI > 0 && gridJ > 0) {
						color = grid[gridI - 1][gridJ - 1];
					}
					if (color == null && gridI + 1 < gridMaxI && gridJ > 0) {
						color = grid[gridI + 1][gridJ - 1];
					}
					Vec vColor = null;
					// Only names with exactly four integer channels are drawn. Others are listed
					// in missing and the pixel is kept.
					if (null != color
					  && (vColor = new Vec(color, ".", 1)) != null 
					  && vColor.length() == 4 
					  && vColor.hasIntAt(0) 
					  && vColor.hasIntAt(1) 
					  && vColor.hasIntAt(2)
					  &&vColor.hasIntAt(3)
					) {
						int intValue = cModel.getDataElement(new int[] {vColor.intAt(0), vColor.intAt(1),
						  vColor.intAt(2), vColor.intAt(3)}, 0);
						bImage.setRGB(i, j, intValue);
						okCount++;
					} else {
						missing.add(new GridPos(gridI, gridJ));
					}
				} else {
					System.out.println("Map has no value at " + new GridPos(gridI, gridJ));
				}
			}
		}
		// Point the painted image at bImage so the changed pixels show.
		image = bImage;
		repaint();
		Vec.trace("<setPixelsFromImageMap (" + okCount + "/" + pixelCount + ")");
	} 


	//================================================================================
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D) g;
		// Rebuilt on every paint and kept for untransformPoint. Translation applies before
		// scaling, so at zoom 2 a shift of 10 moves the image 20 screen pixels.
		transform = AffineTransform.getScaleInstance(zoom, zoom);
		transform.translate(shiftX + dragShiftX, shiftY + dragShiftY);
		g2.drawImage(image, transform, this);
		g2.setColor(Color.magenta);
		// The transform is added to the panel's own, so the rectangle is drawn in image
		// coordinates and scales with the image. The panel's own is put back for the border and
		// children, which Swing paints with the same graphics.
		AffineTransform panelTransform = g2.getTransform();
		g2.transform(transform);
		g2.draw(new Rectangle(selectionX, selectionY, selectionW, selectionH));
		g2.setTransform(panelTransform);
	}

	//================================================================================
	// ZOOM
	public void mouseWheelMoved(MouseWheelEvent mwe) {
		// Rotating toward the user zooms in by 5% per notch. Zero or negative rotation zooms out.
		if(mwe.getWheelRotation() > 0) {
			zoom *= 1.05;
		} else {
			zoom /= 1.05;
		}
		repaint();
	}

	//================================================================================
	// MOVE POINT APPLYING THE TRANSFORM
	Point2D untransformPoint(int px, int py) {
		// Uses the transform from the last paint. Returns null if inversion fails.
		Point2D np = null;
		try {
			np = transform.inverseTransform(new Point2D.Float(px,py), null);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return np;
	}

	//================================================================================
	// PRESS MOUSE FOR PAN
	public void mousePressed(MouseEvent me) {
		pressX = me.getX();
		pressY = me.getY();
		mode = null;  // Reset.  Mode is set in drag on first change
	}

	public void mouseClicked(MouseEvent me) { }
	public void mouseExited(MouseEvent me) { }
	public void mouseEntered(MouseEvent me) { }

	//================================================================================
	public void mouseMoved(MouseEvent me) {
	}

	//================================================================================
	// DRAG MOUSE FOR PAN OR SELECTION
	public void mouseDragged(MouseEvent me) {
		int y = me.getY();
		int x = me.getX();
		// The mode is fixed once per press by the first vertical movement. A purely horizontal
		// drag leaves it null and is treated as a click on release.
		if (mode == null && y != pressY) { // drag
			mode = y < pressY ? "dragging" : "selecting";
			// Mode is compared by reference, which holds only for these literal values.
			if (mode == "selecting") {
				// The press point becomes the selection corner in image coordinates.
				Point2D np = untransformPoint(pressX, pressY);
				selectionX = (int)np.getX();
				selectionY = (int)np.getY();
			}
		}
		if (mode == "selecting") {
			Point2D np = untransformPoint(x, y);
			// Keeps a 2-pixel margin from the pointer. Dragging up or left of the corner gives
			// negative sizes.
			selectionW = (int)np.getX() - selectionX - 2;
			selectionH = (int)np.getY() - selectionY - 2;
		} else if (mode == "dragging") {
			// Screen pixels divided by zoom, since paintComponent scales the shift by zoom.
			dragShiftX = (int) ((x - pressX) / zoom);
			dragShiftY = (int) ((y - pressY) / zoom);
		}
		repaint();
	}

	//================================================================================
	// RELEASE MOUSE TO FINISH PAN
	public void mouseReleased(MouseEvent me) {
		if (mode == null) { // click -- no drag
			JFileChooser chooser = new JFileChooser();
			// Given a file rather than a folder, JFileChooser starts in the file's parent folder.
			chooser.setCurrentDirectory(imageFile);
			chooser.showOpenDialog(this);
			File imageFile = chooser.getSelectedFile();
			if (imageFile != null) {
				setImage(imageFile);
			}
		} else {
			// Any drag, a pan included, resets a selection under 5 pixels on either side to the
			// starting sz by sz square, at 0,0.
			if (selectionW < 5 || selectionH < 5) {
				selectionY = selectionX = 0;
				selectionH = selectionW = sz;
			}
		}
		// Commit the temporary pan offset into the permanent shift.
		shiftX += dragShiftX;
		shiftY += dragShiftY;
		dragShiftY = dragShiftX = 0;
		repaint();
	}

}
