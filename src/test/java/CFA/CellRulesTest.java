/*
 * Checks the rules behind cell geometry, the saved lines of cells and channels, and the image
 * helpers in Static. Small hand-built polygons and 16-bit grey images have results that can be
 * worked out by hand. Tests cover area, inside, area points, circularize and backup for cells.
 * They also cover renormalize, recolouring, Sobel, thresholding and per-cell statistics.
 */
package CFA;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Scanner;

import org.junit.Test;

// The rules that adding, exporting and saving cells rest on.
public class CellRulesTest {

	/**
	 * The coordinates are x, y pairs, taken in order as the outline.
	 */
	static Cell polygon(double... xy) {
		ArrayList<DoublePoint> points = new ArrayList<DoublePoint>();
		for (int i = 0; i < xy.length; i += 2) {
			points.add(new DoublePoint(xy[i], xy[i + 1]));
		}
		return new Cell(points);
	}

	// an L: the square 0..20 less its upper right quarter
	static final double[] L = { 0, 0, 20, 0, 20, 10, 10, 10, 10, 20, 0, 20 };

	@Test
	public void areaIsTheShoelaceAreaWhicheverTheWinding() {
		// The square of 400 less its 100 quarter gives 300; the next line walks the same L the
		// other way.
		assertEquals(300, polygon(L).getArea(), 1e-9);
		assertEquals(300, polygon(0, 20, 10, 20, 10, 10, 20, 10, 20, 0, 0, 0).getArea(), 1e-9);
		// A circle of radius 10 is an approximate polygon, so its area is only held to 7% of 100
		// pi.
		assertEquals(Math.PI * 100, new Cell(50, 50, 10, false).getArea(), Math.PI * 100 * 0.07);
	}

	@Test
	public void insideFollowsTheContourNotItsBoundingBox() {
		Cell l = polygon(L);
		assertTrue(l.inside(5.5, 5.5));
		assertTrue(l.inside(15.5, 5.5));
		assertTrue(l.inside(5.5, 15.5));
		// (15.5, 15.5) lies in the missing quarter: inside its bounding box, but outside the
		// outline.
		assertFalse(l.inside(15.5, 15.5));
		assertFalse(l.inside(25, 5));
		assertFalse(l.inside(-1, 5));
	}

	@Test
	public void savedLineReadsBackAsTheSameCellOrPlaceholder() {
		Cell cell = new Cell(40, 30, 7.5, true);
		StringWriter out = new StringWriter();
		PrintWriter pw = new PrintWriter(out);
		// A placeholder writes the line Placeholder first; the rest of the text is read back by
		// the Scanner constructor.
		cell.saveSelf(pw);
		pw.flush();
		Scanner s = new Scanner(out.toString());
		assertEquals("Placeholder", s.nextLine());
		Cell back = new Cell(s, true);
		assertEquals(cell.points.size(), back.points.size());
		for (int i = 0; i < cell.points.size(); i++) {
			assertTrue(cell.points.get(i).equals(back.points.get(i)));
		}
		assertTrue(back.placeholder);
	}

	@Test
	public void channelSavedLineReadsBack() {
		Channel c = new Channel("Channel");
		c.name = "GFP";
		c.color = new Color(10, 200, 30);
		c.min = 1200;
		c.max = 45000;
		c.log = true;
		StringWriter out = new StringWriter();
		PrintWriter pw = new PrintWriter(out);
		c.saveSelf(pw);
		pw.flush();
		// The saved line is name, RGB value, min, max and log flag, comma-separated.
		assertEquals("GFP," + c.color.getRGB() + ",1200,45000,true", out.toString().trim());
		Channel back = new Channel(out.toString().trim());
		assertEquals("GFP", back.name);
		assertEquals(c.color, back.color);
		assertEquals(1200, back.min);
		assertEquals(45000, back.max);
		assertTrue(back.log);
	}

	static BufferedImage gray(int w, int h, int... values) {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_USHORT_GRAY);
		// Samples are given row by row.
		img.getRaster().setSamples(0, 0, w, h, 0, values);
		return img;
	}

	@Test
	public void renormalizeStretchesTheWindowToTheFullRangeAndClamps() {
		BufferedImage img = gray(4, 1, 500, 1000, 2000, 5000);
		// The window 1000..3000 maps 500 and 1000 to 0. 2000 is halfway, 0.5 * 65535 = 32767.5,
		// which gives 32768. 5000 is clamped to 65535.
		BufferedImage r = Static.renormalize(img, 1000, 3000, false);
		assertEquals(0, r.getRaster().getSample(0, 0, 0));
		assertEquals(0, r.getRaster().getSample(1, 0, 0));
		assertEquals(32768, r.getRaster().getSample(2, 0, 0));
		assertEquals(65535, r.getRaster().getSample(3, 0, 0));
		// An empty window, min equal to max, returns the very same image.
		assertSame(img, Static.renormalize(img, 1000, 1000, false));
		// on a log scale the window 100..10000 maps 1000 to the square root of the full range
		BufferedImage l = Static.renormalize(gray(3, 1, 100, 1000, 10000), 100, 10000, true);
		// 100 sits at the bottom of the window, and 65535 to the power 0 is 1.
		assertArrayEquals(new int[] { 1, 256, 65535 }, l.getRaster().getSamples(0, 0, 3, 1, 0, (int[]) null));
	}

	@Test
	public void imagesKeepTheScaleOfTheirSamples() {
		// an 8-bit RGB pixel at full scale is opaque
		BufferedImage rgb = new BufferedImage(1, 1, BufferedImage.TYPE_3BYTE_BGR);
		rgb.setRGB(0, 0, 0xFFFFFF);
		// The alpha byte is 255.
		assertEquals(255, Static.makeTransparentAndRecolor(rgb, Color.GREEN).getRGB(0, 0) >>> 24);
		// stretching a 16-bit image leaves the image it was given alone
		BufferedImage img = gray(2, 1, 1000, 3000);
		// 1000..3000 stretches to 0..65535 in a new image.
		assertArrayEquals(new int[] { 0, 65535 }, Static.adjustMinMax(img).getRaster().getSamples(0, 0, 2, 1, 0, (int[]) null));
		assertArrayEquals(new int[] { 1000, 3000 }, img.getRaster().getSamples(0, 0, 2, 1, 0, (int[]) null));
		// The mass of the standard normal between 0 and one sd is 0.3413.
		assertEquals(0.3413, Static.getGaussianCDF(0, 1, 0, 1), 1e-3);
	}

	@Test
	public void edgeFiltersFindTheStrongestStep() {
		// a full-scale step between columns 0 and 2
		BufferedImage step = gray(3, 3, 0, 32768, 65535, 0, 32768, 65535, 0, 32768, 65535);
		// The centre of the step gets the full 65535.
		assertEquals(65535, Static.sobel(step, 1, 1));
		// 0 | 1000 with a speck of 100: the speck is below the threshold, the step is not
		BufferedImage speck = gray(6, 3, 0, 0, 0, 1000, 1000, 1000, 0, 100, 0, 1000, 1000, 1000, 0, 0, 0, 1000, 1000, 1000);
		// Threshold 500: the 100 speck gives a smaller gradient, so pixel (0, 1) next to it is 0.
		// Pixels beside the 1000 step are 65535.
		Raster t = Static.getGradientTransformedThresholded(speck, 500).getRaster();
		assertEquals(0, t.getSample(0, 1, 0));
		assertEquals(65535, t.getSample(2, 1, 0));
		assertEquals(65535, t.getSample(3, 0, 0));
	}

	// the square 1..10 x 1..10, grown or shrunk pixel by pixel
	static void assertSquare(LinkedList<ShortPoint> points, int from, int to) {
		// Both the count, side squared, and the bounds are checked, so no pixel is missing or
		// outside.
		assertEquals((to - from + 1) * (to - from + 1), points.size());
		for (ShortPoint p : points) {
			assertTrue(p.x >= from && p.x <= to && p.y >= from && p.y <= to);
		}
	}

	@Test
	public void areaPointsGrowAndShrinkOnePixelAPass() {
		// The outline 0.5..10.5 holds the pixel centres 1..10, which is 100 points.
		Cell square = polygon(0.5, 0.5, 10.5, 0.5, 10.5, 10.5, 0.5, 10.5);
		assertSquare(square.getAreaPoints(0), 1, 10);
		// one pass adds the four sides, not the corners
		LinkedList<ShortPoint> grown = square.getAreaPoints(1);
		// 100 + 4 * 10 = 140: one row is added on each side, and the four corner pixels are not.
		assertEquals(140, grown.size());
		for (ShortPoint p : grown) {
			// No point lies more than one step outside, counted over both axes.
			assertTrue(Math.max(0, 1 - p.x) + Math.max(0, p.x - 10) + Math.max(0, 1 - p.y) + Math.max(0, p.y - 10) <= 1);
		}
		// Each shrink pass takes one pixel off every side: 2..9, then 3..8.
		assertSquare(square.getAreaPoints(-1), 2, 9);
		assertSquare(square.getAreaPoints(-2), 3, 8);
	}

	@Test
	public void circularizeKeepsEveryPointInOneRing() {
		// (5, 10) is left out of the nearest pairs and goes between (4, 7) and (2, 6)
		Cell c = polygon(3, 1, 4, 4, 2, 6, 5, 10, 4, 7);
		c.circularize();
		double[] ring = { 3, 1, 4, 4, 4, 7, 5, 10, 2, 6 };
		assertEquals(5, c.points.size());
		for (int i = 0; i < 5; i++) {
			assertTrue(c.points.get(i).toString(), c.points.get(i).equals(new DoublePoint(ring[2 * i], ring[2 * i + 1])));
		}
	}

	@Test
	public void backupSurvivesAFitAfterItIsLoaded() {
		Cell c = new Cell(50, 50, 8, false);
		c.resetOptimization();
		c.backup();
		DoublePoint first = c.points.get(0).clone();
		c.loadBackup();
		// A fit on a blank image moves the points away from the backup.
		c.iterate(new int[100][100], 400, 0.07, null, 5);
		assertFalse(first.equals(c.points.get(0)));
		// A second load still gives the first points, so loading the backup did not use it up.
		c.loadBackup();
		assertTrue(first.equals(c.points.get(0)));
	}

	@Test
	public void cellValuesAreTakenAgainstTheBackgroundMedian() {
		// background 1000; a 10 x 10 cell of 2000 whose middle column is 9000
		BufferedImage img = new BufferedImage(80, 80, BufferedImage.TYPE_USHORT_GRAY);
		WritableRaster wr = img.getRaster();
		for (int x = 0; x < 80; x++) {
			for (int y = 0; y < 80; y++) {
				int v = 1000;
				if (x >= 35 && x < 45 && y >= 35 && y < 45) {
					v = x == 40 ? 9000 : 2000;
				}
				wr.setSample(x, y, 0, v);
			}
		}
		// The outline 34.5..44.5 covers exactly the 10 x 10 block of pixels 35..44.
		Cell cell = polygon(34.5, 34.5, 44.5, 34.5, 44.5, 44.5, 34.5, 44.5);
		LinkedList<Cell> cells = new LinkedList<Cell>();
		cells.add(cell);
		Static.setCellValues(img, cells, "GFP");

		// The cell values minus the background of 1000 are 90 pixels of 1000 and 10 of 8000. The
		// median is 1000, the total 170000 and the mean 1700.
		assertEquals(1000, cell.stats.get("GFP_BG"), 0);
		assertEquals(1000, cell.stats.get("GFP_Med"), 0);
		assertEquals((90 * 1000 + 10 * 8000) / 100.0, cell.stats.get("GFP_Avg"), 1e-9);
		assertEquals(90 * 1000 + 10 * 8000, cell.stats.get("GFP_Tot"), 1e-9);
		// within 2 pixels of the centre (39.5, 39.5): columns 38..41, where 40 is bright
		assertTrue(cell.stats.get("GFP_NucAvg") > 1000 && cell.stats.get("GFP_NucAvg") < 8000);
	}
}
