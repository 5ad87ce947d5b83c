/*
 * Checks how the Histogram bins its values as the range, bin count and contents change, and an
 * iterator that keeps going through removals. Also checks numeric routines of Methods: averages
 * and correlation, k-means and hierarchical clustering of labelled rows, nucleosome binding
 * energies, normal and log-normal densities and distribution functions, moving averages, the
 * trinucleotide table, and the cell-count arrays from computeCytons.
 */
package common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;

import org.junit.Test;

// L9 histograms and L10 numerics.
public class NumericsTest {

	@Test
	public void L9_binsRebinsAndMixesValues() {
		// NaN and infinity are dropped, which leaves four values; on the default range of about 0
		// to 7.22 split into four bins, 0.5, 1.5 and 1.5 share the first bin and 2.5 sits in the
		// second.
		Histogram h = new Histogram(new ArrayList<Double>(Arrays.asList(0.5, 1.5, 1.5, 2.5, Double.NaN, Double.POSITIVE_INFINITY)), 4);
		assertEquals(4, h.raw.size());
		// the default range is log10(1) .. log10(2^24)
		assertArrayEquals(new double[] { 0.75, 0.25, 0, 0 }, h.prob, 1e-12);
		h.removeEmptySpace();
		// These shares match bins of 0.5 over 0.5..2.5, with the values in bins 0, 2, 2 and 3, the
		// top value clamped into the last bin.
		assertArrayEquals(new double[] { 0.25, 0, 0.5, 0.25 }, h.prob, 1e-12);
		h.resetMinMax(2, 0, 4);
		assertArrayEquals(new double[] { 0.75, 0.25 }, h.prob, 1e-12);
		h.mixIn(new Histogram(new ArrayList<Double>(Arrays.asList(3.5, 3.5)), 2));
		// Mixing in two values of 3.5 makes six values; on 0..4 in two bins each bin holds three,
		// so each gets half.
		assertArrayEquals(new double[] { 0.5, 0.5 }, h.prob, 1e-12);
		// A width of 1 over 0..4 gives four bins holding one, two, one and two of the six values,
		// and max_prob keeps the largest share.
		h.rebin(1.0);
		assertArrayEquals(new double[] { 1 / 6.0, 2 / 6.0, 1 / 6.0, 2 / 6.0 }, h.prob, 1e-12);
		assertEquals(2 / 6.0, h.max_prob, 1e-12);
		// values outside a narrowed range go into the end bins
		h.resetMinMax(2, 1.5, 3.5);
		h.rebin(1.0);
		// On 1.5..3.5 the value 0.5 joins 1.5 and 1.5 in the low bin, and 2.5 joins 3.5 and 3.5 in
		// the high bin.
		assertArrayEquals(new double[] { 3 / 6.0, 3 / 6.0 }, h.prob, 1e-12);
	}

	@Test
	public void truncatedIteratorGoesOnAfterARemove() {
		LinkedList<Integer> list = new LinkedList<Integer>(Arrays.asList(1, 2, 3));
		// Removing each element right after reading it must not end the walk early: all three are
		// seen, and a fresh iterator over the emptied list yields nothing.
		TruncatedIterator<Integer> itr = new TruncatedIterator<Integer>(list, list.iterator(), 5);
		int seen = 0;
		while (itr.hasNext()) {
			itr.next();
			itr.remove();
			seen++;
		}
		assertEquals(3, seen);
		assertFalse(new TruncatedIterator<Integer>(list, list.iterator(), 5).hasNext());
	}

	// rows as the clustering expects them: two labels, two values, their lower and upper errors
	static double[] row(double id, double a, double b) {
		return new double[] { id, 0, a, b, 0, 0, 0, 0 };
	}

	static double[] cytonParams(double destinyMean) {
		return new double[] { Math.log(30), 0.3, Math.log(10), 0.3, Math.log(60), 0.5, Math.log(40), 0.5, destinyMean, 1, 0.8, 1000, 0 };
	}

	@Test
	public void L10_statisticsClusteringEnergiesDistributionsAndCytons() {
		double[] x = { 1, 2, 3, 4 };
		assertEquals(2.5, Methods.average(x), 1e-12);
		assertEquals(Math.sqrt(1.25), Methods.std(x), 1e-12);
		assertEquals(1, Methods.getPearsonCorrelation(x, new double[] { 3, 5, 7, 9 }), 1e-12);
		assertEquals(-1, Methods.getPearsonCorrelation(x, new double[] { 4, 3, 2, 1 }), 1e-12);

		ArrayList<double[]> rows = new ArrayList<double[]>();
		for (int i = 0; i < 3; i++) {
			// Even ids sit near 10 to 12 and odd ids near 100, so the two clusters should split by
			// parity; each id's remainder is compared with the first row's.
			rows.add(row(2 * i, 10 + i, 12 - i));
			rows.add(row(2 * i + 1, 100 + i, 98 + i));
		}
		ArrayList<ArrayList<double[]>> clusters = Methods.kmeansCluster(rows, 2);
		for (ArrayList<double[]> cluster : clusters) {
			assertEquals(3, cluster.size());
			for (double[] r : cluster) {
				assertEquals(cluster.get(0)[0] % 2, r[0] % 2, 0);
			}
		}
		assertTrue(Methods.computeAverageSilhouette(clusters, 2) > 0.8);
		// The mask picks columns 2 and 3, the two values; level 0 of the result is one cluster of
		// all the rows, and level 1 splits it into the two groups of three.
		ArrayList<ArrayList<ArrayList<double[]>>> tree = Methods.heirarchalCluster(rows, new boolean[] { false, false, true, true, false, false, false, false });
		assertEquals(1, tree.get(0).size());
		assertEquals(2, tree.get(1).size());
		assertEquals(3, tree.get(1).get(0).size());

		// bending GC-rich DNA around a histone costs more than AT-rich
		char[] dna = ("AAAAAAAAAAAAAAAAAAAAAAAAA" + "GGCGGCGGCGGCGGCGGCGGCGGCG").toCharArray();
		double[] energy = Methods.computeNucleosomeBinding(dna, 10, Methods.computePnucTable());
		assertTrue(energy[8] < energy[40]);

		double sum = 0;
		// A midpoint sum with step 0.01 from 0.005 to just under 100 approximates the integral of
		// the density, which should come to 1.
		for (double v = 0.005; v < 100; v += 0.01) {
			sum += 0.01 * Methods.getLogNormalPDF(1, 0.5, v);
		}
		assertEquals(1, sum, 1e-3);
		// 3..7 lies one deviation of 2 on either side of 5; ln(e^1.5) = 1.5 is one deviation of
		// 0.5 above the mean of 1, so the result is 0.8413.
		assertEquals(0.6827, Methods.getGaussianCDF(5, 2, 3, 7), 1e-3);
		assertEquals(0.8413, Methods.getLogNormalCDF(1, 0.5, Math.exp(1.5)), 1e-3);

		double[][][] cytons = Methods.computeCytons(cytonParams(2.5), 120, 6, 120);
		assertEquals(1000, cytons[0][0][0], 0);
		assertTrue(cytons[0][0][119] < 100);
		assertTrue(cytons[0][2][60] > 0);
	}

	@Test
	public void gaussianHasItsSquareOnTheDistance() {
		// exp(-1/2)/sqrt(2 pi) = 0.2420 and exp(-2)/sqrt(2 pi) = 0.0540, so the distance is
		// squared and halved in the exponent.
		assertEquals(0.2420, Methods.normal(0, 1, 1), 1e-4);
		assertEquals(0.0540, Methods.normal(0, 1, 2), 1e-4);
	}

	@Test
	public void cdfsAtTheMeanAreHalfNotNaN() {
		assertEquals(0.5, Methods.getGaussianCDF(0, 1, 0), 1e-9);
		assertEquals(0.3413, Methods.getGaussianCDF(0, 1, 0, 1), 1e-3);
		assertEquals(0.3413, Methods.getGaussianCDF(0, 1, -1, 0), 1e-3);
		assertEquals(0.5, Methods.getLogNormalCDF(0, 1, 1), 1e-9);
		assertEquals(0.3413, Methods.getLogNormalCDF(0, 1, 1, Math.E), 1e-3);
		assertEquals(0.3413, Methods.getLogNormalCDF(0, 1, 1 / Math.E, 1), 1e-3);
		// U = 2 is the mean of the Mann-Whitney statistic for two samples of 2
		assertEquals(0.5, Methods.getProbabilityLess(new double[] { 1, 4 }, new double[] { 2, 3 }), 1e-9);
		for (double[] generation : Methods.computeCytons(cytonParams(3), 120, 6, 120)[0]) {
			for (double live : generation) {
				assertFalse(Double.isNaN(live));
			}
		}
	}

	@Test
	public void movingAverageTakesWholeWindows() {
		// Seven values with a window of 3, and six with a window of 2, each give four means, each
		// mean taken over the window that starts at that index.
		assertArrayEquals(new double[] { 2, 3, 4, 5 }, Methods.movingAverage(new double[] { 1, 2, 3, 4, 5, 6, 7 }, 3), 1e-12);
		assertArrayEquals(new double[] { 1.5, 2.5, 3.5, 4.5 }, Methods.movingAverage(new double[] { 1, 2, 3, 4, 5, 6 }, 2), 1e-12);
	}

	static double meanAngle(HashMap<String, double[]> table, String pattern) {
		double sum = 0;
		int count = 0;
		for (String k : table.keySet()) {
			// Keys that contain N are wildcard entries themselves and are skipped; each N in the
			// pattern becomes the regex '.', and column 2 is averaged. If no key matches, count
			// stays 0 and the result is NaN.
			if (!k.contains("N") && k.matches(pattern.replace('N', '.'))) {
				sum += table.get(k)[2];
				count++;
			}
		}
		return sum / count;
	}

	@Test
	public void wildcardTrinucleotidesTakeTheMeanAngle() {
		HashMap<String, double[]> table = Methods.computePnucTable();
		for (String wildcard : new String[] { "NNA", "NAN", "NAA", "ANA", "NNN" }) {
			assertEquals(wildcard, meanAngle(table, wildcard), table.get(wildcard)[2], 1e-12);
		}
		// TNN reverse-complemented reads NNA, so the two entries are expected to hold the same
		// mean angle.
		assertEquals(meanAngle(table, "NNA"), table.get("TNN")[2], 1e-12);
	}

	@Test
	public void deadCellsAccumulateOverTime() {
		for (double[][][] cytons : new double[][][][] { Methods.computeCytons(cytonParams(2.5), 120, 6, 120), Methods.computeCytonsOld(cytonParams(2.5), 120, 6, 120) }) {
			// Index 1 holds the dead cells and index 3 the deaths in each step, so each dead count
			// must equal the running sum of deaths up to that step; both computeCytons and
			// computeCytonsOld are checked.
			double[][] dead = cytons[1];
			double[][] died = cytons[3];
			for (int i = 0; i < 6; i++) {
				double sum = 0;
				for (int j = 0; j < 120; j++) {
					sum += died[i][j];
					assertEquals(sum, dead[i][j], 1e-9);
				}
			}
			assertTrue(dead[0][119] > 0);
		}
	}
}
