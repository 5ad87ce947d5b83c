/*
 * Opens one FCS file in a window with a tree of its data set and gates on the left, above
 * Compensate and Save buttons, and a scrolling gallery of plots on the right. Releasing the mouse
 * on a tree row selects that node and plots it in the gallery. When plotterUpdated is called, the
 * tree is repainted.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import common.Compensator;
import common.Dendogramer;
import common.Dialogs;
import common.FCS;
import common.GUIGuts;
import common.Gallery;
import common.Methods;
import common.Plotter;
import common.TreeNode;

// The caller's part of the common library: a GUIGuts window with a tree view of an FCS file and a
// gallery of plots. Run: java -cp target/cell-fluorescence-analyzer-0.3.jar examples/FlowExample.java FILE.fcs
@SuppressWarnings("serial")
public class FlowExample extends GUIGuts {

	Dendogramer tree = new Dendogramer();
	/**
	 * Anonymous subclass so the gallery's instructions tell the user how to pick something to
	 * plot.
	 */
	Gallery gallery = new Gallery(this) {
		@Override
		public void drawInstructions(Graphics2D g2) {
			g2.setColor(Color.black);
			g2.drawString("Click a data set or gate in the tree on the left to plot it.", 10, 20);
		}
	};

	FlowExample(File file) {
		// The file is parsed once here, and the same FCS object feeds the tree, the window title
		// and every Compensator.
		FCS fcs = Methods.processFCSFile(file);
		runs.add(fcs);
		// The tree gets the shared runs list, which by now holds the parsed file.
		tree.setRs(runs);
		tree.setPreferredSize(new Dimension(250, 500));
		gallery.setPreferredSize(new Dimension(700, 600));
		tree.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent e) {
				// getClicked gives null when the release lands on no node, and then nothing is
				// selected or plotted.
				TreeNode node = tree.getClicked(e.getX(), e.getY());
				if (node != null) {
					tree.setSelected(node);
					gallery.makeCurrentPlot(node);
				}
				// Click runs on every release, whether or not a node was hit, and the repaint
				// after it shows the new state.
				tree.Click(e.getX(), e.getY());
				tree.repaint();
			}
		});

		JButton compensate = new JButton("Compensate");
		// Each press builds a new Compensator on the same file and gallery.
		compensate.addActionListener(e -> new Compensator(fcs, gallery));
		JButton save = new JButton("Save");
		save.addActionListener(e -> {
			File f = Dialogs.getSaveFile("dat", "Save the experiments and their gates:");
			// A null file saves nothing.
			if (f != null) {
				saveEverything(f, tree);
			}
		});
		JPanel buttons = new JPanel(new GridLayout(1, 2));
		buttons.add(compensate);
		buttons.add(save);
		JPanel left = new JPanel(new BorderLayout());
		left.add(tree, BorderLayout.CENTER);
		left.add(buttons, BorderLayout.SOUTH);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(left, BorderLayout.WEST);
		getContentPane().add(new JScrollPane(gallery), BorderLayout.CENTER);
		setTitle("Flow example: " + fcs.getExperiment());
		setSize(1000, 700);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	}

	@Override
	public void plotterUpdated(Plotter p) {
		tree.repaint();
	}

	public static void main(String[] args) {
		// args[0] must name the FCS file, and the window is built and shown on the Swing event
		// thread.
		SwingUtilities.invokeLater(() -> new FlowExample(new File(args[0])).setVisible(true));
	}
}
