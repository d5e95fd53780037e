/*
 * Provides one drawing interface over several outputs. In plain and "rotated" modes it forwards
 * calls to an AWT Graphics, and rotated mode swaps x and y. In modes ending in "EPS" it appends
 * PostScript text to data, which saveToEPSFile writes out. In "gnuplot" mode it records curve
 * coordinates as text. The EPS prolog defines procedures such as L, S, R and O that later draw
 * calls invoke. Every EPS y is flipped against dimension.height, because PostScript's origin is at
 * the bottom left. Font, colour and line style calls emit PostScript state changes in order, so
 * they affect only the drawing that comes after them.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.ImageObserver;
import java.io.File;

class PGraphics {
	public Graphics g;
	String mode = "";
	FontMetrics fontMetrics;
	Font font;
	Vec data;
	Dimension dimension;
	/**
	 * Caches Stroke objects keyed by their style string.
	 */
	Vec strokes = new Vec();
	Vec colors = new Vec();
	
	public PGraphics(String mode, Graphics g, Dimension d) {
		this.mode = mode;
		this.g = g;
		dimension = d;
		font = g.getFont();
		fontMetrics = g.getFontMetrics(font);
		data = new Vec();
		// The bounding box comes from dimension, and setNewFont then emits the starting font so
		// that text calls have one to use.
		if (mode.endsWith("EPS")) {
			int w = dimension.width, h = dimension.height;
			data.add(
			"%!PS-Adobe-3.0 EPSF-3.0\n"
			+ "%%Creator: Psychophone\n"
			+ "%%Title: Unknown\n"
			+ "%%CreationDate: Unknown\n"
			+ "%%Origin: 0 0\n"
			+ "%%BoundingBox: 0 0 "+w+" "+h+"\n"
			+ "1 setlinewidth\n"
			+ "/L { newpath moveto lineto stroke} def\n"
			+ "/S { moveto show} def\n"
			+ "/C {/r exch def /y exch def /x exch def "
			+ "newpath x y moveto x y r 0 360 arc closepath } def\n"
			+ "/B {/y3 exch def /x3 exch def /y2 exch def /x2 exch def "
			+ "/y1 exch def /x1 exch def /y0 exch def /x0 exch def newpath "
			+ "x0 y0 moveto x1 y1 x2 y2 x3 y3 curveto } def\n"

			+ "/O { /y5 exch def /x5 exch def /y4 exch def /x4 exch def "
			+ "/y3 exch def /x3 exch def /y2 exch def /x2 exch def "
			+ "/y1 exch def /x1 exch def /y0 exch def /x0 exch def newpath "
			+ "x0 y0 moveto x1 y1 x2 y2 x3 y3 curveto x4 y4 x5 y5 "
			+ "x0 y0 curveto closepath } def\n"

			+ "/R {/h exch def /w exch def /y exch "
			+ "def /x exch def newpath x y moveto "
			+ "w 0 rlineto 0 h neg rlineto "
			+ "w neg 0 rlineto closepath } def"
			);
			setNewFont(font);
		} else if (mode == "gnuplot") {
			data.add("# gnuplot data");
		}
	}
	public Graphics getGraphics() { return g; }
	public Font getFont() { return g.getFont(); }
	public void setFont(Font f) { g.setFont(f); }
	public FontMetrics getFontMetrics(Font f) { return g.getFontMetrics(f); }
	public Vec getEPSData() { return data; }
	public void saveToEPSFile(File file) { data.write(file, false); }
	/**
	 * Needs a Graphics2D and throws an Error otherwise; setTransform and rotate work the same way.
	 */
	public AffineTransform getTransform() {
		AffineTransform at = null;
		if (g instanceof Graphics2D)
			at = ((Graphics2D)g).getTransform();
		else throw new Error("Can only getTransform with Graphics2D");
		return at;
	}
	public void setTransform(AffineTransform at) {
		if (g instanceof Graphics2D)
			((Graphics2D)g).setTransform(at);
		else throw new Error("Can only set transform with Graphics2D");
	}
	public void rotate(double theta, double x, double y) {
		if (g instanceof Graphics2D) {
			((Graphics2D)g).rotate(theta, x, y);
		}
		else throw new Error("Can only rotate with Graphics2D");
	}
	public void setColor(Color c) {
		g.setColor(c);
		// PostScript takes colour components from 0 to 1, so each 0 to 255 value is divided by
		// 255, e.g. 255 gives 1.0. It has no transparency, so a translucent colour is mixed with
		// the white page by its alpha.
		double a = c.getAlpha()/255.0;
		// For example, alpha 128 with a red of 0 gives a ≈ 0.502, so the red component becomes 1 −
		// 0.502 ≈ 0.498.
		if (mode.endsWith("EPS"))
			data.add(new Vec(
				(1 - a + a*c.getRed()/255.0) + " "
				+ (1 - a + a*c.getGreen()/255.0) + " "
				+ (1 - a + a*c.getBlue()/255.0) + " "
				+ "setrgbcolor "
				).toString(" "));
	}
	public Color getColor() { return g.getColor(); }
	/**
	 * Grows the font size from 1 until the text reaches w in width or h in height, stopping after
	 * size 100. Because size++ has already moved one past the font that failed, size − 2 is the
	 * last size that fitted. For example, if sizes 1–11 fit and 12 does not, size ends at 13 and
	 * 11 is returned.
	 */
	public Font getFontWhichFits(String s, double w, double h) {
		FontMetrics fm = null;
		String fontName = "Serif";
		int size = 1;
		Font font = null;
		while (fm == null 
				|| (fm.stringWidth(s) < w && fm.getHeight() < h)) {
			if (size > 100) { break; }
			font = new Font(fontName, Font.PLAIN, size++);
			fm = g.getFontMetrics(font);
		}
		return new Font("SansSerif", Font.PLAIN, size - 2);
	}
	/**
	 * Maps the family and style to a PostScript font name through the two tables. For example,
	 * 12-point bold Serif emits "/TimesNewRoman-Bold findfont 12 scalefont setfont". The Graphics
	 * font is updated in every mode.
	 */
	public void setNewFont(Font f) {
		Vec iStyleToPS = new Vec("[[0 Roman][1 Bold][2 Italic]]");
		Vec symFamilyToPS = new Vec(
			"["
			+ "[Dialog /LucidaSans]"
			+ "[Monospaced /Courier]"
			+ "[ SansSerif /LucidaSans]"
			+ "[Serif /TimesNewRoman]"
			+ "]");
		if (mode.indexOf("EPS") != -1) {
			String psFam = symFamilyToPS.stringOn(f.getFamily());
			String psStyle = iStyleToPS.stringOn(f.getStyle()+"");
			int fontSize = f.getSize();
			String s = psFam + "-" + psStyle + " findfont " + fontSize 
				+ " scalefont setfont";
			data.add(s);
		}
		g.setFont(f);
		fontMetrics = g.getFontMetrics(f);
	}
	/**
	 * These derive from the font captured in the constructor, not from the current font, so each
	 * call sets one style on that base.
	 */
	public void setItalicFont() { setNewFont(font.deriveFont(Font.ITALIC)); }
	public void setPlainFont() { setNewFont(font.deriveFont(Font.PLAIN)); }
	public void setBoldFont() { setNewFont(font.deriveFont(Font.BOLD)); }

	public void setLineStyle(String style) {
		// Style examples: "2" "4.6" "[2]" "2 3 2"
		Vec list = new Vec(style);
		if (list.length() == 0) {}
		else if (mode.indexOf("EPS") != -1) {
			// The first number is rounded to a whole line width. A single number gives "[]", a
			// solid line.
			int w = (int)Math.round(list.numAt(0));
			data.add(w + " setlinewidth");
			data.add(
				((list.length() == 1)? 
					"[]" : list.subvec(1,3).toString())
				+ " 0 setdash");
		} else {
			Stroke stroke = null;
			// Strokes are cached by style string. As in EPS, the second and third numbers, where
			// present, form the dash pattern.
			if (strokes.on(style) != null)
				stroke = (Stroke)strokes.on(style);
			else if (list.length() == 1)
				stroke = new BasicStroke(
					list.floatAt(0),
					BasicStroke.CAP_BUTT,
					BasicStroke.JOIN_MITER);
			else {
				// Two numbers give one dash length used for both the on and off parts, while three
				// give separate on and off lengths.
				float dashes[] = (list.length() == 2)? new float[] {list.floatAt(1)} : new float[] {list.floatAt(1), list.floatAt(2)};
				stroke = new BasicStroke(list.floatAt(0),
					BasicStroke.CAP_ROUND,
					BasicStroke.JOIN_ROUND, 10.0f, dashes, 0.0f);
			}
			strokes.add(style, stroke);
			if (g instanceof Graphics2D)
				((Graphics2D)g).setStroke(stroke);
		}
	}
	public void drawString(String s, int x, int y) {
		if (mode.endsWith("EPS")) {
			// A PostScript string escapes its backslashes and parentheses.
			String ps = s.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
			// EPS has its origin at the bottom left, so y is flipped against the height, e.g. y 10
			// on a height of 100 becomes 90. Rotated EPS swaps x and y as drawLine does.
			if (mode == "rotatedEPS") data.add("("+ps+") "+y+" "+(dimension.height - x)+" S");
			else data.add("("+ps+") "+x+" "+(dimension.height - y)+" S");
		}
		else if (mode.equals("gnuplot")) {}
		else if (mode == "rotated") g.drawString(s, y, x);
		else if (mode == "") g.drawString(s, x, y);
	}
	/**
	 * Works only in plain mode, scaling the whole image into the w × h box.
	 */
	public void drawImage(Image img, int x, int y, int w, int h, ImageObserver obs) {
		if (mode.endsWith("EPS"))
			throw new Error("Cannot drawImage in EPS mode");
		else if (mode.equals("gnuplot"))
			throw new Error("Cannot drawImage in gnuplot mode");
		else if (mode == "rotated") 
			throw new Error("Cannot drawImage in rotated EPS mode");
		else if (mode == "") {
			int sx1 = 0;
			int sy1 = 0;
			int sx2 = img.getWidth(null);
			int sy2 = img.getHeight(null);
			g.drawImage(img, x, y, w, h, sx1, sy1, sx2, sy2, obs);
		}
	}
	/**
	 * For example, on a height of 100, a line from (10, 20) to (30, 40) becomes "10 80 30 60 L".
	 */
	public void drawLine(int x1, int y1, int x2, int y2) {
		if (mode == "EPS")
			data.add(
				x1 + " " + (dimension.height - y1) 
				+ " " + x2 + " " + (dimension.height - y2) 
				+ " L"
				);
		else if (mode == "rotatedEPS")
			data.add(
				y1 + " " + (dimension.height - x1) 
				+ " " + y2 + " " + (dimension.height - x2) 
				+ " L"
				);
		else if (mode == "rotated") g.drawLine(y1, x1, y2, x2);
		else if (mode == "") g.drawLine(x1, y1, x2, y2);
	}
	/**
	 * Curves are drawn by calling start, then segments, then end. In EPS these build one path that
	 * is stroked at the end. Gnuplot keeps y unflipped and ends each curve with a blank line,
	 * which gnuplot reads as a block separator.
	 */
	public void drawCurveStart(int x0, int y0, int width) {
		if (mode.endsWith("EPS")) {
			int yd = dimension.height;
			data.add("newpath "+x0+" "+(yd - y0)+" moveto");
			if (width > 0) data.add(width + " setlinewidth");
		}
		else if (mode.equals("gnuplot")) {
			data.add("# new curve");
			data.add(" "+x0+" "+y0);
		}
	}
	public void drawCurveSeg(int x1, int y1) {
		if (mode.endsWith("EPS"))
			data.add(x1+" "+(dimension.height - y1)+" lineto");
		else if (mode.endsWith("gnuplot"))
			data.add(" "+x1+" "+y1);
	}
	public void drawCurveEnd() {
		if (mode.endsWith("EPS")) data.add("stroke");
		else data.add("");
	}
	public void drawRect(int x, int y, int w, int h, boolean fillP) {
		// The R procedure goes right and then down from the flipped top-left corner. For example,
		// a 10 × 5 rectangle at y 0 on a height of 100 gives "x 100 9 4 R".
		if (mode.endsWith("EPS"))
			data.add(x + " " + (dimension.height - y) + " " + (w-1) + " " + (h-1) + " R " + (fillP? "fill" : "stroke"));
		else if (mode == "" || mode == "rotated") {
			if (fillP) g.fillRect(x, y, w, h);
			else g.drawRect(x, y, w, h);	
		}
	}
	public void drawRect(int x, int y, int w, int h) { drawRect(x, y, w, h, false); }
	public void fillRect(int x, int y, int w, int h) { drawRect(x, y, w, h, true); }
	public void drawRoundRect(int x, int y, int w, int h, 
			int a, int b, boolean fill) {
		if (mode.endsWith("EPS")) {
			// The corners are arcs of radius a/2, drawn clockwise from the top edge, e.g. a 6 wide arc
			// gives radius 3.
			int yd = dimension.height - y, r = Math.min(a, Math.min(w, h)) / 2;
			data.add("newpath " + (x + r) + " " + yd + " moveto "
				+ (x + w) + " " + yd + " " + (x + w) + " " + (yd - h) + " " + r + " arct "
				+ (x + w) + " " + (yd - h) + " " + x + " " + (yd - h) + " " + r + " arct "
				+ x + " " + (yd - h) + " " + x + " " + yd + " " + r + " arct "
				+ x + " " + yd + " " + (x + w) + " " + yd + " " + r + " arct closepath "
				+ (fill? "fill" : "stroke"));
		}
		else if (!(g instanceof Graphics2D))
			throw new Error("Cannot draw round rects without Graphics2D");
		else {
			RoundRectangle2D.Float rr = new RoundRectangle2D.Float(
				x, y, w, h, a, b);
			if (fill) ((Graphics2D)g).fill(rr);
			else ((Graphics2D)g).draw(rr);
		}
	}
	public void drawRoundRect(int x, int y, int w, int h, int a, int b) {
		drawRoundRect(x, y, w, h, a, b, false);
	}
	public void fillRoundRect(int x, int y, int w, int h, int a, int b) {
		drawRoundRect(x, y, w, h, a, b, true);
	}
	public void fillPolygon(Polygon polygon) {
		throw new Error("fillPolygon not implemented yet");
	}
	public void drawOval(int x, int y, int w, int h, boolean fillP) {
		if (mode.endsWith("EPS")) {
			int yd = dimension.height - y;
			// The control points reach 15% of h beyond the top and bottom edges. For example, h 20
			// gives a bulge of 3.
			int bulge = (int)Math.round(h*0.15);
			// Two Bezier curves from the left midpoint, one over the top
			//  to the right midpoint and one back along the bottom
			data.add(
				x + " " + (yd - h/2)
				+ " " + x + " " + (yd + bulge)
				+ " " + (x + w) + " " + (yd + bulge)
				+ " " + (x + w) + " " + (yd - h/2)
				+ " " + (x + w) + " " + (yd - (h + bulge))
				+ " " + x + " " + (yd - (h + bulge))
				+ " O " + (fillP? "fill" : "stroke")
				);
		}
		else if (mode == "" || mode == "rotated") {
			if (fillP) g.fillOval(x, y, w, h);
			else g.drawOval(x, y, w, h);	
		}
	}
	public void drawOval(int x, int y, int w, int h) { drawOval(x, y, w, h, false); }
	public void fillOval(int x, int y, int w, int h) { drawOval(x, y, w, h, true); }
}
