/*
 * Writes small FCS files with FcsFile and checks that Methods reads their events, names, settings
 * and maxima. It also checks the header-only read, padded numbers and a reload. Compensation is
 * tested two ways: from a spillover string, and from Compensator entries set through its controls.
 * Both must undo the spill. Matrix inversion and removing a Compensator entry are tested too.
 */
package common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedList;

import javax.swing.DefaultListModel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// L1 reading FCS files and L2 compensation.
public class FcsFileTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static final String[] NAMES = { "FSC", "FL1", "FL2" };
	/**
	 * All values fit the range of 1024 that FcsFile writes.
	 */
	static final int[][] EVENTS = { { 100, 200, 300 }, { 1023, 5, 700 }, { 512, 256, 1 }, { 7, 900, 64 } };

	static void assertEvents(int[][] expected, LinkedList<Point> points) {
		assertEquals(expected.length, points.size());
		for (int i = 0; i < expected.length; i++) {
			assertArrayEquals(expected[i], points.get(i).ps);
		}
	}

	@Test
	public void L1_readsEventsNamesSettingsAndMaxima() throws Exception {
		File f = FcsFile.write(tmp.newFile("a.fcs"), "tube1", NAMES, EVENTS, 30);
		FCS fcs = Methods.processFCSFile(f);
		assertEquals("tube1", fcs.getExperiment());
		assertArrayEquals(NAMES, fcs.getNames());
		assertEquals(4, fcs.getTotal());
		assertEquals(16, fcs.getSettings().settings[2].getBits());
		assertEquals(1024, fcs.getSettings().settings[2].getRange());
		assertEvents(EVENTS, fcs.getData());
		// The maximum of each column: FSC 1023, FL1 900, FL2 700.
		assertArrayEquals(new int[] { 1023, 900, 700 }, fcs.getMaxes());
		assertTrue(fcs.isLoaded());

		FCS header = Methods.processFCSFileWIthNoData(f);
		assertArrayEquals(NAMES, header.getNames());
		assertEquals(4, header.getTotal());
		assertEquals(0, header.getData().size());
		// the same header with its numbers padded by spaces
		String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
		// Two spaces are added and two letters dropped, so TEXT keeps its length and the offsets
		// in the header stay valid.
		Files.write(f.toPath(), text.replace("$PAR/3/$TOT/4/#SAMPLE/tube1/", "$PAR/ 3/$TOT/ 4/#SAMPLE/tub/").getBytes(StandardCharsets.ISO_8859_1));
		header = Methods.processFCSFileWIthNoData(f);
		assertArrayEquals(NAMES, header.getNames());
		assertEquals(4, header.getTotal());

		// The events are read again from the file after the list is emptied.
		fcs.getData().clear();
		fcs.reloadFromFCS();
		assertEvents(EVENTS, fcs.getData());
	}

	@Test
	public void L1_readsDataThatStartsRightAfterText() throws Exception {
		// Gap 0 puts DATA in the very next byte after TEXT.
		File f = FcsFile.write(tmp.newFile("b.fcs"), "tube2", NAMES, EVENTS, 0);
		assertEvents(EVENTS, Methods.processFCSFile(f).getData());
	}

	// dye FL1 spills 20% into detector FL2, dye FL2 10% into detector FL1
	static final String SPILLOVER = "2,FL1,FL2,1,0.2,0.1,1";
	/**
	 * RAW applies the spill to TRUE: FL1 = 500 + 0.1 * 100 = 510, and FL2 = 100 + 0.2 * 500 = 200.
	 */
	static final int[][] TRUE = { { 500, 100 }, { 100, 500 }, { 300, 300 } };
	static final int[][] RAW = { { 510, 200 }, { 150, 520 }, { 330, 360 } };

	static void assertCompensated(FCS fcs) {
		LinkedList<Point> comp = fcs.getCompensatedPoints();
		for (int i = 0; i < TRUE.length; i++) {
			// The tolerance of 1 allows for rounding to integer values.
			assertEquals(TRUE[i][0], comp.get(i).ps[0], 1);
			assertEquals(TRUE[i][1], comp.get(i).ps[1], 1);
		}
	}

	@Test
	public void L2_compensatesWithTheFilesSpilloverOrTheCompensatorsEntries() {
		FCS fcs = Flow.fcs(new String[] { "FL1", "FL2" }, RAW);
		fcs.setSpillover(SPILLOVER);
		assertCompensated(fcs);

		// the Compensator shows the same spill, and compensating with its entries gives the same result
		FCS edited = Flow.fcs(new String[] { "FL1", "FL2" }, RAW);
		Compensator c = new Compensator(edited, Flow.gallery());
		Answer.onEdt(() -> {
			// Each entry subtracts a percentage of one channel from a target: FL1 less 10% FL2,
			// then FL2 less 20% FL1.
			c.targetBox.setSelectedIndex(0);
			c.subtractBox.setSelectedIndex(1);
			c.amount.setValue(10.0);
			c.addBtn.doClick();
			c.targetBox.setSelectedIndex(1);
			c.subtractBox.setSelectedIndex(0);
			c.amount.setValue(20.0);
			c.addBtn.doClick();
			c.compensateBtn.doClick();
		});
		assertCompensated(edited);
		Compensator shown = new Compensator(fcs, Flow.gallery());
		DefaultListModel<?> entries = (DefaultListModel<?>) shown.elist.getModel();
		assertEquals(2, entries.size());
		// Entries show the percentage with two decimals.
		assertEquals("FL1 - 10.00% FL2", entries.get(0));
		assertEquals("FL2 - 20.00% FL1", entries.get(1));
		Answer.onEdt(() -> {
			c.dispose();
			shown.dispose();
		});
	}

	@Test
	public void matrixInverseUndoesTheMatrix() {
		// The 0 at (0, 0) forces a row swap in the pivoting.
		Matrix m = new Matrix(new double[][] { { 0, 2, 1 }, { 1, 1, 0 }, { 3, 0, 1 } });
		Matrix inv = m.inverse();
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				double sum = 0;
				for (int k = 0; k < 3; k++) {
					sum += m.getElement(i, k) * inv.getElement(k, j);
				}
				assertEquals(i == j ? 1 : 0, sum, 1e-12);
			}
		}
		// The inverse works on copies, so the original keeps its elements.
		assertEquals(0, m.getElement(0, 0), 0);
	}

	@Test
	public void compensatorRemoveDropsTheSelectedEntry() {
		FCS fcs = Flow.fcs(new String[] { "FL1", "FL2" }, RAW);
		fcs.setSpillover(SPILLOVER);
		Compensator c = new Compensator(fcs, Flow.gallery());
		Answer.onEdt(() -> {
			// sel_ind picks the first entry, FL1 - 10% FL2, without a list click.
			c.sel_ind = 0;
			c.delBtn.doClick();
			c.compensateBtn.doClick();
			c.dispose();
		});
		// only FL2 - 20% FL1 is left
		LinkedList<Point> comp = fcs.getCompensatedPoints();
		assertEquals(510, comp.get(0).ps[0], 1);
		// 200 - 0.2 * 510 = 98.
		assertEquals(200 - 0.2 * 510, comp.get(0).ps[1], 1);
	}
}
