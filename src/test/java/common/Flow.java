package common;

import java.awt.Graphics2D;

// What a program built on the library supplies: its GUIGuts window, its Gallery, its data.
public class Flow {

	public static GUIGuts window() {
		return new GUIGuts() {
			// Plot updates are ignored.
			@Override
			public void plotterUpdated(Plotter p) {
			}
		};
	}

	public static Gallery gallery() {
		return new Gallery(window()) {
			@Override
			public void drawInstructions(Graphics2D g2) {
			}
		};
	}

	// an experiment made in memory, 16-bit parameters with a range of 1024
	public static FCS fcs(String[] names, int[][] events) {
		FCS fcs = new FCS("exp", names.length, names, new FCSSetting(16, 0, 1024));
		fcs.getRoot();
		for (int[] e : events) {
			// Each event is cloned, so a stored point never shares an array with the caller.
			fcs.appendDataPoint(e.clone());
		}
		return fcs;
	}

	// a closed rectangle gate on parameters x and y
	public static Gate rectangle(String name, int x, int y, double x1, double y1, double x2, double y2, int rgb) {
		Gate g = new Gate(x, y, false, false, name, rgb);
		g.setGateType(1);
		g.addPoint(x1, y1);
		g.addPoint(x1, y2);
		g.addPoint(x2, y2);
		g.addPoint(x2, y1);
		// The first corner is added again to close the outline. An outline that is not closed
		// gates nothing.
		g.addPoint(x1, y1);
		return g;
	}
}
