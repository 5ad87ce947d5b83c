/*
 * Builds experiments from a 10 x 10 grid of events, hangs gates under the root TreeNode and checks
 * the gated events' counts, means, spread and colours, then which points polygon, rectangle and
 * 1-D gates take in. A round trip writes the grid as an FCS file, reads it back, gates it, saves
 * it through the window's saveEverything and rebuilds the tree from the saved text with a Scanner.
 * A last check covers relative paths between directories whose names share a prefix.
 */
package common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Scanner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// L3 gating trees and L4 saving them.
public class GatingTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// a 10 x 10 grid of events at 50, 150, ..., 950 on both parameters
	static int[][] grid() {
		// Event i takes i / 10 for its first value and i % 10 for its second, so event 23 is (250,
		// 350) and each grid cell holds exactly one event.
		int[][] events = new int[100][];
		for (int i = 0; i < 100; i++) {
			events[i] = new int[] { 50 + 100 * (i / 10), 50 + 100 * (i % 10) };
		}
		return events;
	}

	@Test
	public void L3_gatesTheirEventsAndColoursThem() {
		FCS fcs = Flow.fcs(new String[] { "FL1", "FL2" }, grid());
		TreeNode root = fcs.getRoot();
		assertEquals(100, root.getPoints().size());

		// The rectangle 0..500 by 0..300 takes x in 50..450 (five values) and y in 50..250
		// (three), which gives 15 events with an x mean of 250 and a y mean of 150.
		TreeNode rect = root.addAnd(Flow.rectangle("R", 0, 1, 0, 0, 500, 300, Color.RED.getRGB()));
		assertEquals(15, rect.getPoints().size());
		assertEquals(250, rect.getAverageX(), 1e-9);
		assertEquals(150, rect.getAverageY(), 1e-9);
		// The x deviations -200..200 square to 40000, 10000, 0, 10000 and 40000; their sum of
		// 100000 over 5 events is 20000, so the spread is divided by n, not n - 1.
		assertEquals(Math.sqrt(20000), rect.getSdX(), 1e-9);

		// a triangle inside the rectangle: x + y < 380
		Gate tri = new Gate(0, 1, false, false, "T", Color.BLUE.getRGB());
		tri.addPoint(0, 0);
		tri.addPoint(0, 380);
		tri.addPoint(380, 0);
		tri.addPoint(0, 0);
		TreeNode triangle = rect.addAnd(tri);
		// Of the 15 events, only (50,50), (50,150), (50,250), (150,50), (150,150) and (250,50)
		// have x + y under 380.
		assertEquals(6, triangle.getPoints().size());

		Gate oneD = new Gate(0, false, 600, 20, "High FL1");
		oneD.update1DMax(1000);
		assertEquals(40, root.addAnd(oneD).getPoints().size());

		// After propagateColors each event should carry the colour of the deepest gate holding it:
		// blue in the triangle, red elsewhere in the rectangle, and 0 otherwise, even in the 1-D
		// gate, which was built with no colour. The mask drops the alpha byte that Color.getRGB
		// sets.
		fcs.propagateColors();
		for (Point p : fcs.getData()) {
			int expected = 0;
			if (p.ps[0] + p.ps[1] < 380) {
				expected = 0x0000FF;
			} else if (p.ps[0] < 500 && p.ps[1] < 300) {
				expected = 0xFF0000;
			}
			assertEquals(expected, p.color & 0xFFFFFF);
		}
	}

	@Test
	public void gatesTellInsideFromOutside() {
		// an L: the square 0..20 less its upper right quarter
		Gate l = new Gate(0, 1, false, false, "L", 0);
		double[] xy = { 0, 0, 20, 0, 20, 10, 10, 10, 10, 20, 0, 20, 0, 0 };
		for (int i = 0; i < xy.length; i += 2) {
			l.addPoint(xy[i], xy[i + 1]);
		}
		assertTrue(l.checkInside(new Point(new int[] { 5, 5 })));
		assertTrue(l.checkInside(new Point(new int[] { 15, 5 })));
		assertTrue(l.checkInside(new Point(new int[] { 5, 15 })));
		assertFalse(l.checkInside(new Point(new int[] { 15, 15 })));
		assertFalse(l.checkInside(new Point(new int[] { 25, 5 })));

		// This gate reads x from parameter 1 and y from parameter 0, so the event (150, 15) is
		// inside at x 15, y 150, and the swapped event is not.
		Gate rect = Flow.rectangle("R", 1, 0, 10, 100, 20, 200, 0);
		assertTrue(rect.checkInside(new Point(new int[] { 150, 15 })));
		assertFalse(rect.checkInside(new Point(new int[] { 15, 150 })));
		assertFalse(rect.checkInside(new Point(new int[] { 250, 15 })));

		// a 1-D gate keeps its bounds in order, both inclusive
		Gate oneD = new Gate(1, false, 300, 10, "1D");
		oneD.update1DMax(100);
		assertTrue(oneD.checkInside(new Point(new int[] { 0, 100 })));
		assertTrue(oneD.checkInside(new Point(new int[] { 0, 300 })));
		assertFalse(oneD.checkInside(new Point(new int[] { 0, 301 })));
		assertFalse(oneD.checkInside(new Point(new int[] { 0, 99 })));
		// a polygon that is not closed yet gates nothing
		Gate open = new Gate(0, 1, false, false, "open", 0);
		open.addPoint(0, 0);
		open.addPoint(500, 500);
		// With two points the path never returns to its start, so none of the 100 grid events
		// pass.
		assertEquals(0, open.getGatedPoints(Flow.fcs(new String[] { "a", "b" }, grid()).getRoot().getPoints()).size());
	}

	@Test
	public void L4_savesTheExperimentsAndReadsTheTreeBack() throws Exception {
		File fcsFile = FcsFile.write(new File(tmp.getRoot(), "tube.fcs"), "tube", new String[] { "FL1", "FL2" }, grid(), 0);
		FCS fcs = Methods.processFCSFile(fcsFile);
		fcs.setCondition("treated");
		fcs.setSpillover("2,FL1,FL2,1,0.5,0,1");
		TreeNode rect = fcs.getRoot().addAnd(Flow.rectangle("R", 0, 1, 0, 0, 500, 300, Color.RED.getRGB()));
		rect.addAnd(Flow.rectangle("Inner", 0, 1, 0, 0, 200, 200, Color.GREEN.getRGB()));
		Dendogramer tree = new Dendogramer();
		java.util.ArrayList<FCS> runs = new java.util.ArrayList<FCS>();
		runs.add(fcs);
		tree.setRs(runs);

		File saved = new File(tmp.getRoot(), "exp.dat");
		// The first saved line holds the FCS path, relative to the working directory with '|' for
		// each separator, then ';' and the condition; the compensation block follows, and the
		// gating tree starts after the TREE line.
		Flow.window().saveEverything(saved, tree);
		List<String> lines = Files.readAllLines(saved.toPath());
		String[] first = lines.get(0).split(";");
		File back = new File(new File(".").getAbsoluteFile(), first[0].replace('|', File.separatorChar));
		assertEquals(fcsFile.getCanonicalFile(), back.getCanonicalFile());
		assertEquals("treated", first[1]);
		assertEquals("COMPENSATION", lines.get(1));
		assertEquals("-0.5,1.0", lines.get(3));
		assertEquals("TREE", lines.get(4));

		Scanner s = new Scanner(saved);
		while (!s.nextLine().equals("TREE")) {
		}
		TreeNode read = new TreeNode(s, fcs);
		TreeNode readRect = read.getLeaves().get(0);
		assertEquals("R", readRect.getGate().name);
		assertEquals(Color.RED, readRect.getGate().c);
		assertEquals("Inner", readRect.getLeaves().get(0).getGate().name);
		assertEquals(rect.getPoints().size(), readRect.getPoints().size());
		assertEquals(rect.getLeaves().get(0).getPoints().size(), readRect.getLeaves().get(0).getPoints().size());

		// a place that cannot be written is reported, not passed over
		boolean[] told = new boolean[1];
		// The folder missing does not exist, so the write fails; the handler records that a dialog
		// appeared and clicks its button so that saveEverything can return.
		Answer.with(Answer.dialog(d -> {
			told[0] = true;
			Answer.button(d).doClick();
		}), () -> Flow.window().saveEverything(new File(tmp.getRoot(), "missing/exp.dat"), tree));
		assertTrue(told[0]);
	}

	@Test
	public void relativePathsEndTheCommonPartAtASeparator() {
		String sep = File.separator;
		// Both paths start with the text w/proj, yet proj2 is another directory, so the common
		// part stops after w and the result climbs one level.
		assertEquals(".." + sep + "proj2" + sep + "a.fcs", Methods.getRelativePath(sep + "w" + sep + "proj2" + sep + "a.fcs", sep + "w" + sep + "proj" + sep + "."));
		assertEquals("." + sep + "a.fcs", Methods.getRelativePath(sep + "w" + sep + "proj" + sep + "a.fcs", sep + "w" + sep + "proj" + sep + "."));
	}
}
