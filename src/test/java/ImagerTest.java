/*
 * Tests Imager, Refiner grids and ScoreView without showing a window. A striped image is written
 * to a temporary PNG and loaded into an Imager, and its selection is set through its fields. Mouse
 * and wheel events go straight to the listener methods, not through the event queue. One test runs
 * RP's Absorb on the selection, wipes those pixels, and expects Make to draw them back exactly.
 */
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Test;

public class ImagerTest {

	/** An Imager showing a 20x20 image of red and blue columns, with an 8x8 region selected. */
	static Imager stripedImager () throws Exception {
		// Even columns are opaque red and odd ones opaque blue. So the 8x8 selection at (2,2)
		// starts on a red column and alternates from there.
		BufferedImage image = new BufferedImage(20, 20, BufferedImage.TYPE_INT_ARGB);
		for (int x = 0; x < 20; x++)
			for (int y = 0; y < 20; y++)
				image.setRGB(x, y, x % 2 == 0 ? 0xffff0000 : 0xff0000ff);
		// setImage takes a File, so the image goes through a temporary PNG that is deleted when
		// the JVM exits.
		File file = File.createTempFile("stripes", ".png");
		file.deleteOnExit();
		ImageIO.write(image, "png", file);
		Imager imager = new Imager();
		imager.setImage(file);
		imager.selectionX = imager.selectionY = 2;
		imager.selectionW = imager.selectionH = 8;
		return imager;
	}

	static int[] selectedPixels (Imager imager) {
		// With scansize selectionW the result is row-major and holds W*H values, here 64 for the
		// 8x8 selection.
		return imager.bImage.getRGB(imager.selectionX, imager.selectionY, imager.selectionW, imager.selectionH, null, 0, imager.selectionW);
	}

	/**
	 * The event has no modifiers and a click count of one. Any id other than pressed or dragged is
	 * delivered as a release.
	 */
	static void mouse (Imager imager, int id, int x, int y) {
		MouseEvent e = new MouseEvent(imager, id, 0, 0, x, y, 1, false);
		if (id == MouseEvent.MOUSE_PRESSED) imager.mousePressed(e);
		else if (id == MouseEvent.MOUSE_DRAGGED) imager.mouseDragged(e);
		else imager.mouseReleased(e);
	}

	@Test
	public void absorbedRegionBecomesAHierarchyThatMakeDrawsBack () throws Exception {
		RP rp = new RP("test");
		rp.imager = stripedImager();
		rp.setDisplay();
		JFrame frame = new JFrame();
		frame.add(rp);
		frame.pack();
		// These are taken before Absorb, so the final comparison is against the image as loaded.
		int[] original = selectedPixels(rp.imager);
		rp.checkForInputOverride();
		rp.runCom = "Absorb";
		rp.run();
		BufferedImage window = new BufferedImage(rp.getWidth(), rp.getHeight(), BufferedImage.TYPE_INT_RGB);
		rp.paint(window.getGraphics());  // the whole window paints: the frame sits on the selection
		// The imager's point (2,2) is mapped into RP's coordinates so that it can be read from the
		// off-screen picture of the whole window.
		Point corner = SwingUtilities.convertPoint(rp.imager, 2, 2, rp);
		frame.dispose();
		assertEquals(Color.magenta.getRGB(), window.getRGB(corner.x, corner.y));
		Vec levels = rp.refiner.getRefinementHierarchy(rp.imager.imageFile.getName());
		assertTrue(levels.length() > 2);
		// This zeroes all 64 selected pixels, so the equality below holds only if Make rewrites
		// every one of them.
		rp.imager.bImage.setRGB(2, 2, 8, 8, new int[64], 0, 8);
		rp.runCom = "Make";
		rp.run();
		assertArrayEquals(original, selectedPixels(rp.imager));
	}

	@Test
	public void gridWithoutRepeatsTopsOutAtItsOwnLevel () {
		Refiner refiner = new Refiner();
		// Four distinct symbols with no repeat give the expected hierarchy of a single level.
		refiner.absorb(new Vec(new Grid(new String[][] {{"a", "b"}, {"c", "d"}})), "abcd", false, null);
		assertEquals(1, refiner.getRefinementHierarchy("abcd").length());
	}

	@Test
	public void madeGridFillsEveryCellWhereSpecsGeneralize () {
		// The fixed seed makes the grid the same on each run.
		java.util.Random random = new java.util.Random(1);
		String[][] map = new String[10][8];
		// (x/2 + y/2) % 2 lays out 2x2 blocks in a checkerboard of "rg" and "by". Within a block
		// each cell takes one letter of its pair at random; for example, x=0, y=0 with nextInt
		// giving 1 becomes "g".
		for (int x = 0; x < 10; x++)
			for (int y = 0; y < 8; y++)
				map[x][y] = ((x/2 + y/2) % 2 == 0 ? "rg" : "by").substring(random.nextInt(2)).substring(0, 1);
		Refiner refiner = new Refiner();
		Vec levels = refiner.absorb(new Vec(new Grid(map)), "noisy", false, null);
		// vecAt(-1) is the top level. Its first entry is expanded back down, and the first grid of
		// the result is checked.
		Grid made = (Grid) refiner.recursivelyExpand((Grid) levels.vecAt(-1).at(0)).vecAt(0).at(0);
		// A full 10x8 grid has 80 symbols, so any unfilled cell would shorten the sequence.
		assertEquals(10 * 8, made.getSymbolSequence().length());
	}

	@Test
	public void dragDownSelectsDragUpPansWheelZooms () throws Exception {
		Imager imager = stripedImager();
		imager.setSize(400, 300);
		imager.paint(new BufferedImage(400, 300, BufferedImage.TYPE_INT_ARGB).getGraphics());
		mouse(imager, MouseEvent.MOUSE_PRESSED, 3, 4);
		mouse(imager, MouseEvent.MOUSE_DRAGGED, 15, 16);
		mouse(imager, MouseEvent.MOUSE_RELEASED, 15, 16);
		assertArrayEquals(new int[] {3, 4, 10, 10}, new int[] {imager.selectionX, imager.selectionY, imager.selectionW, imager.selectionH});
		// This drag moves up (y from 50 to 40), and the test expects it to pan by the mouse's own
		// movement, (10, -10), rather than to select.
		mouse(imager, MouseEvent.MOUSE_PRESSED, 50, 50);
		mouse(imager, MouseEvent.MOUSE_DRAGGED, 60, 40);
		mouse(imager, MouseEvent.MOUSE_RELEASED, 60, 40);
		assertArrayEquals(new int[] {10, -10}, new int[] {imager.shiftX, imager.shiftY});
		// One unit of rotation is expected to take the zoom from its starting value to 1.05.
		imager.mouseWheelMoved(new MouseWheelEvent(imager, MouseEvent.MOUSE_WHEEL, 0, 0, 0, 0, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 1));
		assertEquals(1.05, imager.zoom, 1e-9);
	}

	// Imager and ScoreView

	@Test
	public void aTinyDragLeavesASelectionWhoseMapIsDerived () throws Exception {
		Imager imager = stripedImager();
		imager.setSize(400, 300);
		imager.paint(new BufferedImage(400, 300, BufferedImage.TYPE_INT_ARGB).getGraphics());
		mouse(imager, MouseEvent.MOUSE_PRESSED, 3, 4);
		mouse(imager, MouseEvent.MOUSE_DRAGGED, 5, 6);
		mouse(imager, MouseEvent.MOUSE_RELEASED, 5, 6);
		// A drag of only two pixels each way still leaves a selection whose map length the test
		// expects to equal sz.
		assertEquals(imager.sz, imager.getImageMapFromPixels().length);
	}

	@Test
	public void anOpaqueWhiteMapCellPaintsItsPixelWhite () throws Exception {
		Imager imager = stripedImager();
		// The map is 8x8, the same size as the selection, and every cell holds the same string.
		String[][] white = new String[8][8];
		for (String[] column : white) java.util.Arrays.fill(column, "255.255.255.255");
		imager.setPixelsFromImageMap(white, "none");
		for (int pixel : selectedPixels(imager)) assertEquals(0xffffffff, pixel);
	}

	@Test
	public void scoreViewFrameFitsAnImageStillLoading () throws Exception {
		File file = File.createTempFile("score", ".png");
		file.deleteOnExit();
		// The image is 300x120, and the expected frame below is 20 wider and 50 taller.
		ImageIO.write(new BufferedImage(300, 120, BufferedImage.TYPE_INT_RGB), "png", file);
		// Toolkit.createImage loads asynchronously, so ScoreView may get the image before its size
		// is known.
		ScoreView view = new ScoreView(java.awt.Toolkit.getDefaultToolkit().createImage(file.getPath()), "score");
		// The frame is disposed on the event thread, and its size is read afterwards.
		SwingUtilities.invokeAndWait(() -> view.frame.dispose());
		assertEquals(new java.awt.Dimension(320, 170), view.frame.getSize());
	}
}
