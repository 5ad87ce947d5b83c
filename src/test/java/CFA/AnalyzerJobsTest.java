/*
 * Drives the analyzer window that main opens through each of its jobs, as a user would. Every test
 * first writes synthetic 200 x 200 16-bit PNGs with known cells into a temporary folder. It then
 * sends mouse and key release events and button clicks on the event thread. Answer threads fill in
 * the modal dialogs those actions open. The field fa holds the window found by start, and close
 * disposes it after the test.
 */
package CFA;

import static common.Answer.onEdt;
import static common.Answer.with;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Frame;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.File;
import java.nio.file.Files;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.swing.JComponent;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import common.Answer;

// The program's jobs C1-C10, through the window that main builds.
public class AnalyzerJobsTest {

	/**
	 * A fresh folder for each test, removed afterwards, so images, CSV and save files never
	 * collide between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// Two cells: a ring in channel 0 (the edges that the contour fits), a filled disc in channel 1
	static final int[][] CELLS = { { 80, 90, 10 }, { 140, 120, 12 } };
	/**
	 * The value each filled disc adds over the noise in channel 1, per cell, in the order of
	 * CELLS.
	 */
	static final double[] FLUORESCENCE = { 20000, 8000 };

	/**
	 * Set by start; stays null if a test fails before a window is found, which close checks.
	 */
	FluorescenceAnalyzer fa;

	/**
	 * Both the colour frame and the main frame are disposed on the event thread, so windows do not
	 * pile up across tests.
	 */
	@After
	public void close() {
		if (fa != null) {
			onEdt(() -> {
				fa.colorFrame.dispose();
				fa.dispose();
			});
		}
	}

	/**
	 * The noise is Gaussian with mean 3000 and sd 300, from a seeded Random, so each file is the
	 * same on every run. A ring adds a bump peaking at 30000 where the distance equals the radius;
	 * dividing by 4.5 makes it a Gaussian of sd 1.5 pixels. shift moves both cells right along x.
	 */
	static File image(File dir, String name, boolean ring, int shift, long seed) throws Exception {
		Random rnd = new Random(seed);
		BufferedImage img = new BufferedImage(200, 200, BufferedImage.TYPE_USHORT_GRAY);
		WritableRaster wr = img.getRaster();
		for (int x = 0; x < 200; x++) {
			for (int y = 0; y < 200; y++) {
				double v = 3000 + 300 * rnd.nextGaussian();
				for (int c = 0; c < CELLS.length; c++) {
					double d = Math.hypot(x - CELLS[c][0] - shift, y - CELLS[c][1]);
					if (ring) {
						v += 30000 * Math.exp(-(d - CELLS[c][2]) * (d - CELLS[c][2]) / 4.5);
					} else if (d < CELLS[c][2]) {
						v += FLUORESCENCE[c];
					}
				}
				// Clamped to 0..65535 because the raster holds unsigned 16-bit samples; a ring
				// peak of 3000 + 30000 stays well inside.
				wr.setSample(x, y, 0, (int) Math.max(0, Math.min(65535, v)));
			}
		}
		File f = new File(dir, name);
		ImageIO.write(img, "png", f);
		return f;
	}

	// file i belongs to channel i mod 2: frame 0 is f0 (rings), f1 (discs); frame 1 is f2, f3, moved 3 pixels
	File[] images() throws Exception {
		File dir = tmp.newFolder("images");
		return new File[] { image(dir, "f0.png", true, 0, 1), image(dir, "f1.png", false, 0, 2),
				image(dir, "f2.png", true, 3, 3), image(dir, "f3.png", false, 3, 4) };
	}

	void start() {
		// The frames that exist before main runs are noted, so the analyzer picked below is the
		// one this call created, not a window left by an earlier test.
		List<Frame> before = List.of(Frame.getFrames());
		FluorescenceAnalyzer.main(new String[0]);
		for (Frame f : Frame.getFrames()) {
			if (f instanceof FluorescenceAnalyzer && !before.contains(f)) {
				fa = (FluorescenceAnalyzer) f;
			}
		}
		assertNotNull(fa);
	}

	void addChannel(String name) {
		// The answerer thread starts before the click because the click opens a modal dialog and
		// does not return until that dialog is closed.
		with(Answer.text(name), () -> fa.addChannel.doClick());
	}

	void loadImages(File... files) {
		with(Answer.files(files), () -> fa.loadImages.doClick());
	}

	void startWithImages() throws Exception {
		start();
		addChannel("Brightfield");
		addChannel("GFP");
		loadImages(images());
		// Brightfield, the ring images, is selected so that cell fitting and the intensity tests
		// act on it.
		onEdt(() -> fa.channelList.setSelectedIndex(0));
	}

	void startWithTwoCells() throws Exception {
		startWithImages();
		// Each click is a pixel or two off the cell centres (80, 90) and (140, 120), so the fit
		// has to find the centre itself.
		ctrlClick(81, 92);
		ctrlClick(141, 118);
	}

	void key(int code) {
		// The shortcuts are driven by KEY_RELEASED events sent straight to the frame, with no
		// press event first.
		onEdt(() -> fa.dispatchEvent(new KeyEvent(fa, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED)));
	}

	static void release(JComponent c, int modifiers, int x, int y, int clicks, int button) {
		// Only the release is sent; clicks carries the click count, which is 2 for the rename
		// double click.
		onEdt(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), modifiers, x, y, clicks, false, button)));
	}

	void ctrlClick(int x, int y) {
		release(fa.disp, InputEvent.CTRL_DOWN_MASK, x, y, 1, MouseEvent.BUTTON1);
	}

	static void assertNear(double expected, double actual, double tolerance) {
		// The message gives expected, tolerance and actual value, which a plain assertTrue would
		// not show.
		assertTrue("expected " + expected + " +- " + tolerance + " but was " + actual, Math.abs(expected - actual) <= tolerance);
	}

	@Test
	public void C1_startsTheMainWindow() {
		start();
		// The window must be on screen, and each of the six buttons must carry exactly its label.
		assertTrue(fa.isShowing());
		String[] labels = { "Add Channel", "Del Channel", "Set Color", "Load Images", "Save All", "Load All" };
		javax.swing.JButton[] buttons = { fa.addChannel, fa.delChannel, fa.setColor, fa.loadImages, fa.saveEverything, fa.loadEverything };
		for (int i = 0; i < labels.length; i++) {
			assertEquals(labels[i], buttons[i].getText());
			assertTrue(labels[i], buttons[i].isShowing());
		}
		assertTrue(fa.normalizer.isShowing());
		assertTrue(fa.channelList.isShowing());
		assertTrue(fa.imageList.isShowing());
	}

	@Test
	public void C2_addsRenamesAndDeletesChannels() {
		start();
		addChannel("Brightfield");
		addChannel("GFP");
		assertEquals(2, fa.channelList.getModel().getSize());
		assertEquals("GFP", fa.channelList.getModel().getElementAt(1).name);

		onEdt(() -> fa.channelList.setSelectedIndex(0));
		// A double click at (5, 5) falls on the first row; the answerer types the new name into
		// the rename dialog.
		with(Answer.text("Phase"), () -> release(fa.channelList, 0, 5, 5, 2, MouseEvent.BUTTON1));
		assertEquals("Phase", fa.channelList.getModel().getElementAt(0).name);

		// Deleting the selected first channel moves GFP up to index 0.
		onEdt(() -> fa.delChannel.doClick());
		assertEquals(1, fa.channelList.getModel().getSize());
		assertEquals("GFP", fa.channelList.getModel().getElementAt(0).name);
	}

	@Test
	public void C3_dealsImagesRoundRobinAndNormalizes() throws Exception {
		start();
		addChannel("Brightfield");
		addChannel("GFP");
		File[] files = images();
		// Four files are dealt in turn over two channels: files 0 and 2 go to Brightfield, 1 and 3
		// to GFP, which makes two frames.
		loadImages(files);
		Channel bf = fa.channelList.getModel().getElementAt(0);
		Channel gfp = fa.channelList.getModel().getElementAt(1);
		assertEquals(List.of(files[0], files[2]), bf.images);
		assertEquals(List.of(files[1], files[3]), gfp.images);
		assertEquals(2, fa.imageList.getModel().getSize());
		// channel 0 to its whole range (mean - 8 sd), the others above the noise (mean + 2 sd)
		assertTrue(bf.min < 1000);
		// Noise has mean 3000, so GFP min is above it, and max sits 10000 higher unless that
		// passes 65535.
		assertTrue(gfp.min > 3000 && gfp.max == Math.min(65535, gfp.min + 10000));
		// The edge array used for cell fitting must exist once images are loaded.
		assertNotNull(bf.getSobeledRenormalizedArray());
	}

	@Test
	public void C4_overlaysSelectedChannelsAndShowsTheSelectedFrame() throws Exception {
		startWithImages();
		// With both channels selected both are overlaid, so neither entry of getChannels is null.
		onEdt(() -> fa.channelList.setSelectionInterval(0, 1));
		Channel[] shown = fa.getChannels();
		assertNotNull(shown[0]);
		assertNotNull(shown[1]);

		// Picking frame 1 makes each shown channel's current image its second loaded image.
		onEdt(() -> fa.imageList.setSelectedIndex(1));
		assertEquals(1, fa.getIndex());
		assertEquals(shown[0].loadedImages.get(1), shown[0].getCurrentImage());
		assertEquals(shown[1].loadedImages.get(1), shown[1].getCurrentImage());

		onEdt(() -> fa.channelList.setSelectedIndex(1));
		// An unselected channel shows up as a null entry, not as a shorter array.
		assertNull(fa.getChannels()[0]);
	}

	@Test
	public void C5_colorsTheSelectedChannels() throws Exception {
		startWithImages();
		onEdt(() -> {
			fa.channelList.setSelectedIndex(1);
			fa.setColor.doClick();
			// The picker is painted once into an off-screen image before it is clicked.
			fa.colorer.paint(new BufferedImage(fa.colorer.getWidth(), fa.colorer.getHeight(), BufferedImage.TYPE_INT_RGB).getGraphics());
		});
		assertTrue(fa.colorFrame.isShowing());
		// the red corner of the picker is at the top middle
		release(fa.colorer, 0, fa.colorer.getWidth() / 2, 3, 1, MouseEvent.BUTTON1);
		Color gfp = fa.channelList.getModel().getElementAt(1).color;
		// The colour is only checked as strongly red, since the exact pixel under the click is not
		// fixed.
		assertTrue(gfp.toString(), gfp.getRed() > 200 && gfp.getGreen() < 60 && gfp.getBlue() < 60);
		// Only the selected channel is recoloured; Brightfield keeps white.
		assertEquals(Color.WHITE, fa.channelList.getModel().getElementAt(0).color);
		int pixel = fa.channelList.getModel().getElementAt(1).getCurrentRecolored().getRGB(80, 90);
		// (80, 90) is the centre of the 20000 disc in GFP frame 0. The mask drops the alpha byte,
		// so only the colour is compared.
		assertEquals(gfp.getRGB() & 0xFFFFFF, pixel & 0xFFFFFF);
	}

	@Test
	public void C6_setsTheIntensityWindow() throws Exception {
		startWithImages();
		Channel bf = fa.channelList.getModel().getElementAt(0);
		// The two spinners write straight into the selected channel's window.
		onEdt(() -> fa.minF.setValue(2000));
		onEdt(() -> fa.maxF.setValue(40000));
		assertEquals(2000, bf.min);
		assertEquals(40000, bf.max);

		// a click on the histogram moves the closer bound: x = width / 2 stands for 65535 / 2
		int w = fa.normalizer.getWidth();
		// w / 2 stands for about 32767, which is 7233 from max 40000 and 30767 from min 2000, so
		// max moves. With w = 400 the expected value is 200 * 65535 / 400 = 32767 in integer
		// arithmetic.
		release(fa.normalizer, 0, w / 2, 10, 1, MouseEvent.BUTTON1);
		assertEquals(2000, bf.min);
		assertEquals((w / 2) * 65535 / w, bf.max);

		// N sets the window above the noise, as for non-first channels; M restores the whole
		// range.
		key(KeyEvent.VK_N);
		assertTrue(bf.min > 3000);
		key(KeyEvent.VK_M);
		assertTrue(bf.min < 1000);

		// on a log scale a pixel of 0 goes into the lowest bin
		bf.log = true;
		bf.getCurrentImage().getRaster().setSample(0, 0, 0, 0);
		// The test passes if the histogram update throws nothing.
		onEdt(() -> fa.normalizer.updateHistogram());
	}

	@Test
	public void C7_addsACellFittedToTheRingAndAPlaceholder() throws Exception {
		startWithImages();
		// A control click adds a cell fitted to the nearby ring. The centre must be within 2
		// pixels of (80, 90) and the area within 30% of 100 pi, about 314.
		ctrlClick(81, 92);
		assertEquals(1, fa.getCurrentCells().size());
		Cell cell = fa.getCurrentCells().get(0);
		assertTrue(!cell.placeholder);
		assertNear(80, cell.getCenter().x, 2);
		assertNear(90, cell.getCenter().y, 2);
		assertNear(Math.PI * 100, cell.getArea(), Math.PI * 100 * 0.3);

		// A shift click adds a placeholder; cells and placeholders are counted apart, one each.
		release(fa.disp, InputEvent.SHIFT_DOWN_MASK, 141, 118, 1, MouseEvent.BUTTON1);
		assertEquals(2, fa.getCurrentCells().size());
		assertTrue(fa.getCurrentCells().get(1).placeholder);
		// the ring of radius 12 gives a larger outline than the one of radius 10
		assertTrue(fa.getCurrentCells().get(1).getArea() > cell.getArea());
		assertEquals(1, fa.cellCounter);
		assertEquals(1, fa.placeholderCounter);
	}

	@Test
	public void C8_selectsGrowsShrinksAndDeletesACell() throws Exception {
		startWithTwoCells();
		Cell first = fa.getCurrentCells().get(0);
		// A right click inside the first cell selects it.
		release(fa.disp, 0, 80, 90, 1, MouseEvent.BUTTON3);
		assertEquals(first, fa.getSelected());

		double area = first.getArea();
		// W grows the selected cell, S shrinks it, and a wheel rotation of 1 grows it.
		key(KeyEvent.VK_W);
		assertTrue(first.getArea() > area);
		area = first.getArea();
		key(KeyEvent.VK_S);
		assertTrue(first.getArea() < area);
		area = first.getArea();
		onEdt(() -> fa.dispatchEvent(new MouseWheelEvent(fa, MouseEvent.MOUSE_WHEEL, System.currentTimeMillis(), 0, 10, 10, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 1)));
		assertTrue(first.getArea() > area);

		// Delete removes the selected cell, but cellCounter stays at 1: removing a cell does not
		// lower the count.
		key(KeyEvent.VK_DELETE);
		assertEquals(1, fa.getCurrentCells().size());
		assertTrue(!fa.getCurrentCells().contains(first));
		assertEquals(1, fa.cellCounter);
	}

	@Test
	public void C9_exportsPerChannelStatisticsOfTheSelectedFrames() throws Exception {
		startWithTwoCells();
		// Only frame 0 is selected, so only its two cells are exported.
		onEdt(() -> fa.imageList.setSelectedIndex(0));
		File csv = new File(tmp.getRoot(), "stats.csv");
		// O asks for the CSV file; the answerer gives it stats.csv.
		with(Answer.files(csv), () -> key(KeyEvent.VK_O));

		List<String> lines = Files.readAllLines(csv.toPath());
		// A header plus one row per cell.
		assertEquals(3, lines.size());
		List<String> header = List.of(lines.get(0).split(","));
		for (String channel : new String[] { "Brightfield", "GFP" }) {
			// Each channel gives nine columns, named channel, underscore, statistic.
			for (String stat : new String[] { "BG", "Med", "Avg", "Tot", "NucAvg", "Area", "X", "Y", "Compactness" }) {
				assertTrue(channel + "_" + stat, header.contains(channel + "_" + stat));
			}
		}
		LinkedList<double[]> rows = new LinkedList<double[]>();
		for (String line : lines.subList(1, 3)) {
			rows.add(java.util.Arrays.stream(line.split(",")).mapToDouble(Double::parseDouble).toArray());
		}
		int x = header.indexOf("GFP_X"), avg = header.indexOf("GFP_Avg"), bg = header.indexOf("GFP_BG");
		// The row with the smaller GFP_X is the cell at x = 80, whatever order the rows come in.
		double[] left = rows.get(0)[x] < rows.get(1)[x] ? rows.get(0) : rows.get(1);
		double[] right = left == rows.get(0) ? rows.get(1) : rows.get(0);
		assertNear(80, left[x], 3);
		// The background is near the noise mean of 3000.
		assertNear(3000, left[bg], 300);
		// Averages are taken against the background, so the left disc gives about 20000 and the
		// right about 8000.
		assertTrue(left[avg] > 10000 && right[avg] < 10000 && right[avg] > 3000);
	}

	@Test
	public void C10_savesEverythingAndLoadsItBack() throws Exception {
		startWithImages();
		ctrlClick(81, 92);
		// One fitted cell, one placeholder, and a green GFP are saved so that each comes back
		// distinguishable.
		release(fa.disp, InputEvent.SHIFT_DOWN_MASK, 141, 118, 1, MouseEvent.BUTTON1);
		fa.channelList.getModel().getElementAt(1).color = Color.GREEN;
		double area = fa.getCurrentCells().get(0).getArea();
		File dat = new File(tmp.getRoot(), "all.dat");
		with(Answer.files(dat), () -> fa.saveEverything.doClick());

		// The first window stays open until the second one has loaded, then it is disposed.
		FluorescenceAnalyzer saved = fa;
		start();
		// Load All first asks for confirmation, then for a file.
		Thread confirm = Answer.firstButton();
		// The file answerer starts only after the confirmation is answered, so the two threads
		// never act on the same dialog.
		Thread file = new Thread(() -> {
			try {
				confirm.join();
			} catch (InterruptedException e) {
			}
			try {
				Answer.files(dat).join();
			} catch (InterruptedException e) {
			}
		});
		file.start();
		with(file, () -> fa.loadEverything.doClick());
		onEdt(() -> saved.dispose());

		// Four images, the channel name and colour, both frames, both cells and both counters all
		// come back.
		assertEquals(4, fa.images.size());
		assertEquals("GFP", fa.channelList.getModel().getElementAt(1).name);
		assertEquals(Color.GREEN, fa.channelList.getModel().getElementAt(1).color);
		assertEquals(2, fa.imageList.getModel().getSize());
		assertEquals(2, fa.getCurrentCells().size());
		assertEquals(1, fa.cellCounter);
		assertEquals(1, fa.placeholderCounter);
		assertTrue(fa.getCurrentCells().get(1).placeholder);
		// The outline is read back exactly, so the area matches to 1e-6.
		assertNear(area, fa.getCurrentCells().get(0).getArea(), 1e-6);
	}
}
