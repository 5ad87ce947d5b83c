/*
 * Drives the Swing parts with real events. A Gallery in a JFrame shows the root plot, and mouse
 * events sent on the event thread draw rectangle, polygon and 1-D gates, zoom, switch axes and
 * remove plots; Answer helpers fill in the name prompts and dialogs that come up. Data values
 * become pixels by the plot's linear mapping, so drawn gates can be checked against counts from
 * the 10 x 10 grid. Other tests paint the tree view and the colour picker, run the example program
 * and answer file and value prompts.
 */
package common;

import static common.Answer.onEdt;
import static common.Answer.with;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JSpinner;
import javax.tools.ToolProvider;

import org.junit.After;
import org.junit.Test;

// L5 plots, L6 the gallery, L7 the tree view, L8 the colour picker and L11 the prompts.
public class PlotTest {

	JFrame frame;

	@After
	public void close() {
		if (frame != null) {
			onEdt(() -> frame.dispose());
		}
	}

	Gallery show(FCS fcs) {
		Gallery gallery = Flow.gallery();
		// The frame and the first plot are built on the event thread, and validate lays the plot
		// out so that it has a size before any pixel is computed.
		onEdt(() -> {
			frame = new JFrame();
			frame.getContentPane().add(gallery);
			frame.setSize(700, 500);
			frame.setVisible(true);
			gallery.makeCurrentPlot(fcs.getRoot());
			frame.validate();
		});
		// what the user sees before the first click
		gallery.getCurrent_plot().getGrf().getCopyImage();
		return gallery;
	}

	static void mouse(JComponent c, int id, int x, int y, int button) {
		// Events sent with no button, the moves and drags, carry the first-button-down flag;
		// presses and releases name their button and carry no flag.
		int mods = button == MouseEvent.NOBUTTON ? InputEvent.BUTTON1_DOWN_MASK : 0;
		onEdt(() -> c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), mods, x, y, 1, false, button)));
	}

	static void press(Plotter p, int[] xy) {
		mouse(p, MouseEvent.MOUSE_PRESSED, xy[0], xy[1], MouseEvent.BUTTON1);
	}

	static void move(Plotter p, int[] xy) {
		mouse(p, MouseEvent.MOUSE_MOVED, xy[0], xy[1], MouseEvent.NOBUTTON);
	}

	static void drag(Plotter p, int[] xy) {
		mouse(p, MouseEvent.MOUSE_DRAGGED, xy[0], xy[1], MouseEvent.NOBUTTON);
	}

	static void release(Plotter p, int[] xy) {
		mouse(p, MouseEvent.MOUSE_RELEASED, xy[0], xy[1], MouseEvent.BUTTON1);
	}

	// a right click with a gate tool chosen draws no gate and asks for no name
	static void rightClick(Plotter p, int[] xy) {
		// The leaf count is taken first to show that the right click added no gate; the answering
		// thread is stopped afterwards because no prompt is expected.
		int gates = p.getNode().getLeaves().size();
		Thread answer = Answer.text("none");
		mouse(p, MouseEvent.MOUSE_PRESSED, xy[0], xy[1], MouseEvent.BUTTON3);
		mouse(p, MouseEvent.MOUSE_RELEASED, xy[0], xy[1], MouseEvent.BUTTON3);
		answer.interrupt();
		assertEquals(gates, p.getNode().getLeaves().size());
	}

	// the pixel of the plot that shows the value (x, y)
	static int[] pixel(Plotter p, double x, double y) {
		Graph g = p.getGrf();
		TreeNode n = p.getNode();
		// The plot begins ymargin pixels from the left edge and leaves xmargin pixels at the
		// bottom; screen y grows downward, so a value is measured up from the bottom. xmin maps to
		// ymargin and xmax to the right edge.
		int px = (int) Math.round(g.ymargin + (x - n.xmin) / (n.xmax - n.xmin) * (g.getWidth() - g.ymargin));
		int py = (int) Math.round(g.getHeight() - g.xmargin - (y - n.ymin) / (n.ymax - n.ymin) * (g.getHeight() - g.xmargin));
		return new int[] { px, py };
	}

	static TreeNode lastChild(Plotter p) {
		return p.getNode().getLeaves().getLast();
	}

	@Test
	public void L5_drawsRectanglePolygonAndOneDimensionalGatesWithTheMouse() {
		Plotter plot = show(Flow.fcs(new String[] { "FL1", "FL2" }, GatingTest.grid())).getCurrent_plot();
		assertEquals("100", plot.stats.cbox.getText());

		onEdt(() -> plot.getButton("rgate").doClick());
		// The rectangle from (100, 320) to (520, 100) takes x 150..450 and y 150..250, four
		// columns by two rows, which is eight events.
		rightClick(plot, pixel(plot, 300, 200));
		press(plot, pixel(plot, 100, 320));
		drag(plot, pixel(plot, 300, 200));
		with(Answer.text("R1"), () -> release(plot, pixel(plot, 520, 100)));
		assertEquals("R1", lastChild(plot).getGate().name);
		assertEquals(8, lastChild(plot).getPoints().size());

		// a triangle: x >= 100, y >= 420, x + y <= 1040
		onEdt(() -> plot.getButton("gate").doClick());
		// Clicking again close to the first corner ends the polygon and brings up the name prompt,
		// and the closed path repeats its first point. Column x 150 takes y 450..850 (five
		// events), then four, three, two and one for x 250 to 550, which makes 15.
		press(plot, pixel(plot, 100, 420));
		move(plot, pixel(plot, 100, 940));
		press(plot, pixel(plot, 100, 940));
		move(plot, pixel(plot, 620, 420));
		press(plot, pixel(plot, 620, 420));
		move(plot, pixel(plot, 102, 421));
		with(Answer.text("P1"), () -> press(plot, pixel(plot, 102, 421)));
		Gate p1 = lastChild(plot).getGate();
		assertEquals("P1", p1.name);
		assertEquals(p1.p.xpoints[0], p1.p.xpoints[p1.p.getNpoints() - 1], 0);
		assertEquals(15, lastChild(plot).getPoints().size());

		// the histogram of FL1, then a 1-D gate from 580 to 900
		onEdt(() -> plot.ymenus[0].doClick());
		assertEquals(-1, plot.getNode().yindex);
		onEdt(() -> plot.getButton("1Dgate").doClick());
		// A histogram uses only x, so each event is sent at a fixed row 40 pixels down; the
		// columns 650, 750 and 850 give 30 events.
		rightClick(plot, new int[] { pixel(plot, 700, 1)[0], 40 });
		press(plot, new int[] { pixel(plot, 580, 1)[0], 40 });
		drag(plot, new int[] { pixel(plot, 700, 1)[0], 40 });
		with(Answer.text("High"), () -> release(plot, new int[] { pixel(plot, 900, 1)[0], 40 }));
		assertEquals("High", lastChild(plot).getGate().name);
		assertEquals(30, lastChild(plot).getPoints().size());
		assertEquals(3, plot.getNode().getLeaves().size());
	}

	@Test
	public void L5_zoomsLogsChoosesAxesAndCopies() throws Exception {
		Plotter plot = show(Flow.fcs(new String[] { "FL1", "FL2", "FL3" }, new int[][] { { 10, 20, 30 }, { 900, 800, 700 } })).getCurrent_plot();
		TreeNode node = plot.getNode();

		onEdt(() -> plot.getButton("zoom").doClick());
		mouse(plot, MouseEvent.MOUSE_PRESSED, 120, 40, MouseEvent.BUTTON1);
		mouse(plot, MouseEvent.MOUSE_DRAGGED, 220, 150, MouseEvent.NOBUTTON);
		mouse(plot, MouseEvent.MOUSE_RELEASED, 220, 150, MouseEvent.BUTTON1);
		assertTrue(node.xmin > 1 && node.xmax < 900 && node.xmin < node.xmax);
		assertTrue(node.ymin > 1 && node.ymax < 800 && node.ymin < node.ymax);
		onEdt(() -> plot.getButton("undozoom").doClick());
		// Undoing the zoom restores 1..900 and 1..800, the largest value on each axis with a low
		// end of 1.
		assertArrayEquals(new int[] { 1, 900, 1, 800 }, new int[] { node.xmin, node.xmax, node.ymin, node.ymax });

		onEdt(() -> plot.getXlog().doClick());
		assertTrue(node.xlog && plot.getXlog().isSelected());
		onEdt(() -> plot.getXlog().doClick());
		assertFalse(node.xlog || plot.getXlog().isSelected());

		onEdt(() -> plot.xmenus[2].doClick());
		onEdt(() -> plot.ymenus[1].doClick());
		// ymenus[1] picks parameter 0, one place after the histogram entry; FL3's range ends at
		// 700, and the statistics box shows its mean, (30 + 700) / 2 = 365.
		assertEquals(2, node.xindex);
		assertEquals(0, node.yindex);
		assertEquals(700, node.xmax);
		assertTrue(plot.stats.xbox.getText().startsWith("365"));

		onEdt(() -> plot.copyMI.doClick());
		Image copied = (Image) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.imageFlavor);
		assertEquals(plot.getGrf().getWidth(), copied.getWidth(null));
	}

	@Test
	public void draggedGatesStayClosed() {
		Gate g = Flow.rectangle("R", 0, 1, 10, 10, 20, 30, 0);
		// Moving by (5, -2) shifts all five points, the closing one too, so the path stays closed
		// and (24, 27) lies inside the moved 15..25 by 8..28.
		g.translate(5, -2);
		assertArrayEquals(new double[] { 15, 15, 25, 25, 15 }, g.p.xpoints, 0);
		assertArrayEquals(new double[] { 8, 28, 28, 8, 8 }, g.p.ypoints, 0);
		assertTrue(g.checkInside(new Point(new int[] { 24, 27 })));
	}

	@Test
	public void L6_opensRemovesAndRefreshesPlots() {
		FCS fcs = Flow.fcs(new String[] { "FL1", "FL2" }, GatingTest.grid());
		Gallery gallery = show(fcs);
		Plotter rootPlot = gallery.getCurrent_plot();
		TreeNode child = fcs.getRoot().addAnd(Flow.rectangle("R", 0, 1, 0, 0, 500, 300, Color.RED.getRGB()));
		onEdt(() -> {
			gallery.makeCurrentPlot(fcs.getRoot());
			gallery.makeCurrentPlot(child);
			frame.validate();
		});
		assertEquals(2, gallery.getPlots().size());
		Plotter childPlot = gallery.getCurrent_plot();
		assertSame(child, childPlot.getNode());
		assertEquals("15", childPlot.stats.cbox.getText());
		assertTrue(childPlot.getX() > rootPlot.getX());

		// Shifted 100 to the left, the rectangle covers -100..400 and loses the column at 450,
		// which leaves four columns by three rows, 12 events. The count changes only after the
		// points are gated again from the root and every plot is updated.
		child.getGate().translate(-100, 0);
		child.propagateFromRoot();
		onEdt(() -> gallery.updateAll());
		assertEquals("12", childPlot.stats.cbox.getText());

		// a click on the top left corner of a plot removes it
		mouse(childPlot, MouseEvent.MOUSE_PRESSED, 7, 5, MouseEvent.BUTTON1);
		assertEquals(1, gallery.getPlots().size());
		assertSame(rootPlot, gallery.getCurrent_plot());
	}

	// the example caller, compiled and started as the README says: its empty gallery shows its sentence
	@Test
	public void L6_theExampleShowsItsInstructionsInTheEmptyGallery() throws Exception {
		File out = new File("target/example");
		out.mkdirs();
		String classes = new File(Gallery.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		// The compiler takes the directory or jar holding Gallery's classes as its classpath; a
		// result of 0 means the example compiled.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", classes, "-d", out.getPath(), "examples/FlowExample.java"));
		File fcs = FcsFile.write(File.createTempFile("tube", ".fcs"), "tube", new String[] { "FL1", "FL2" }, GatingTest.grid(), 0);
		fcs.deleteOnExit();
		// The loader's parent is the test's loader, so the example links against the same Gallery;
		// its private File constructor runs on the event thread, and its private gallery field is
		// read afterwards.
		Class<?> example = new URLClassLoader(new URL[] { out.toURI().toURL() }, getClass().getClassLoader()).loadClass("FlowExample");
		Constructor<?> start = example.getDeclaredConstructor(File.class);
		start.setAccessible(true);
		onEdt(() -> {
			try {
				frame = (JFrame) start.newInstance(fcs);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		Field field = example.getDeclaredField("gallery");
		field.setAccessible(true);
		Gallery gallery = (Gallery) field.get(frame);
		gallery.setSize(700, 600);
		BufferedImage image = new BufferedImage(700, 600, BufferedImage.TYPE_INT_RGB);
		onEdt(() -> gallery.paint(image.getGraphics()));
		// Pixels whose blue channel is under 128 in the top 30 rows count as dark, and more than
		// 100 of them show that text was drawn on the empty gallery.
		int dark = 0;
		for (int x = 0; x < 700; x++) {
			for (int y = 0; y < 30; y++) {
				dark += (image.getRGB(x, y) & 0xFF) < 128 ? 1 : 0;
			}
		}
		assertTrue("the sentence is not drawn", dark > 100);
	}

	@Test
	public void L7_showsTheTreeCollapsesExpandsAndPicksANode() {
		FCS fcs = Flow.fcs(new String[] { "FL1", "FL2" }, GatingTest.grid());
		TreeNode r = fcs.getRoot().addAnd(Flow.rectangle("R", 0, 1, 0, 0, 500, 300, 0));
		r.addAnd(Flow.rectangle("Inner", 0, 1, 0, 0, 200, 200, 0));
		ArrayList<FCS> runs = new ArrayList<FCS>();
		runs.add(fcs);
		Dendogramer tree = new Dendogramer();
		tree.setRs(runs);
		tree.setSize(200, 300);
		BufferedImage img = new BufferedImage(200, 300, BufferedImage.TYPE_INT_RGB);
		tree.paint(img.getGraphics());
		// At first only the root row is listed; a click at x 50 hits that row's label, while one
		// at x 5 hits its box and picks no node.
		assertEquals(1, tree.getList().size());
		assertSame(fcs.getRoot(), tree.getClicked(50, 5));
		assertNull(tree.getClicked(5, 5));

		// a click on the box of a row opens it, a second one closes it again
		tree.Click(5, 5);
		tree.paint(img.getGraphics());
		assertEquals(2, tree.getList().size());
		assertSame(r, tree.getClicked(50, tree.getTab() + 5));
		// The second row's box is clicked at tab / 2 + 5, which opens it to show Inner; clicking
		// the root's box again closes the whole tree back to one row.
		tree.Click(tree.getTab() / 2 + 5, tree.getTab() + 5);
		tree.paint(img.getGraphics());
		assertEquals(3, tree.getList().size());
		tree.Click(5, 5);
		tree.paint(img.getGraphics());
		assertEquals(1, tree.getList().size());
	}

	@Test
	public void L8_picksAColourAndDarkensWithTheWheel() {
		int[] picked = new int[1];
		// The anonymous subclass keeps each picked colour from selected when colorSelected is
		// called on release.
		Colorer c = new Colorer() {
			@Override
			protected void colorSelected() {
				picked[0] = selected;
			}
		};
		c.setSize(200, 200);
		c.paint(new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB).getGraphics());
		// A release near the top centre is expected to give red, and one near the lower left
		// green.
		c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, 0, 0, 100, 2, 1, false, MouseEvent.BUTTON1));
		Color red = new Color(picked[0]);
		assertTrue(red.toString(), red.getRed() > 240 && red.getGreen() < 30 && red.getBlue() < 30);
		c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, 0, 0, 2, 170, 1, false, MouseEvent.BUTTON1));
		Color green = new Color(picked[0]);
		assertTrue(green.toString(), green.getGreen() > 200 && green.getRed() < 60);

		// One unit of wheel rotation darkens the picker: the same spot then gives a red more than
		// 1.3 times weaker, but still above 100.
		c.dispatchEvent(new MouseWheelEvent(c, MouseEvent.MOUSE_WHEEL, 0, 0, 100, 2, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 5));
		c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, 0, 0, 100, 2, 1, false, MouseEvent.BUTTON1));
		Color darker = new Color(picked[0]);
		assertTrue(darker.toString(), darker.getRed() < red.getRed() / 1.3 && darker.getRed() > 100);
	}

	@Test
	public void L11_promptsForFilesAndValues() throws Exception {
		File[] result = new File[1];
		// The chooser is answered with exp, and getSaveFile adds the .dat extension.
		with(Answer.files(new File("exp")), () -> result[0] = Dialogs.getSaveFile("dat", "Save"));
		assertEquals(new File("exp.dat").getAbsolutePath(), result[0].getAbsolutePath());
		File[] files = { new File("a.fcs").getAbsoluteFile(), new File("b.fcs").getAbsoluteFile() };
		File[][] opened = new File[1][];
		with(Answer.files(files), () -> opened[0] = Dialogs.getOpenFiles("fcs", "Open"));
		assertArrayEquals(files, opened[0]);
		double[] value = new double[1];
		// The value dialog holds a spinner; the handler sets it to 2.5 and presses the dialog's
		// button, so getDouble returns that value.
		with(Answer.dialog(d -> {
			Answer.find(d, JSpinner.class).setValue(2.5);
			Answer.button(d).doClick();
		}), () -> value[0] = Dialogs.getDouble("Value", 0, 10, 0.5));
		assertEquals(2.5, value[0], 0);
		assertNotNull(Methods.getImageFromResource("Gate.png"));
	}
}
