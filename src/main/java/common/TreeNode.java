/*
 * Holds a tree of gates over the event points of one FCS source, where the root supplies the
 * compensated points and each child keeps only its parent's points that pass its own gate.
 * getPoints caches each node's list and rebuilds it when recalculatePoints is set; reload and
 * clear requests climb to the root and then spread the stale flag or null cache down every
 * subtree. Children take the parent's source and display settings (axis indexes, log flags,
 * ranges, margin, zoom) through initialize. saveSelf writes a subtree in preorder as text, and the
 * Scanner constructor reads that layout back recursively.
 */
package common;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Scanner;

public class TreeNode {
	
	/**
	 * Counts all descendants, not just direct children: each child adds one for itself plus its
	 * own descendants, so a root with two children, one of which has a child, gives (1+1)+(1+0)=3.
	 */
	public int countChildren()
	{
		int count=0;
		Iterator<TreeNode> itr=leaves.iterator();
		while (itr.hasNext())
		{
			count+=1+itr.next().countChildren();
		}
		return count;
	}

	public void setParent(TreeNode parent) {
		this.parent = parent;
	}

	/**
	 * Child nodes, kept in insertion order; saveSelf and the Scanner constructor rely on this
	 * order matching between write and read.
	 */
	protected LinkedList<TreeNode> leaves = new LinkedList<TreeNode>();

	protected Gate gate;
	/**
	 * When true, the next getPoints call rebuilds the cached list instead of returning it.
	 */
	public boolean recalculatePoints = true;
	/**
	 * Cached result of getPoints; null means nothing is loaded, which also forces a rebuild.
	 */
	protected LinkedList<Point> points;


	public boolean isRecalculatePoints() {
		return recalculatePoints;
	}

	public void setRecalculatePoints(boolean recalculatePoints) {
		this.recalculatePoints = recalculatePoints;
	}

	public boolean isXlog() {
		return xlog;
	}

	public void setXlog(boolean xlog) {
		this.xlog = xlog;
	}

	public boolean isYlog() {
		return ylog;
	}

	public void setYlog(boolean ylog) {
		this.ylog = ylog;
	}

	public int getXindex() {
		return xindex;
	}

	public void setXindex(int xindex) {
		this.xindex = xindex;
	}

	public int getYindex() {
		return yindex;
	}

	public void setYindex(int yindex) {
		this.yindex = yindex;
	}

	public int getMargin() {
		return margin;
	}

	public void setMargin(int margin) {
		this.margin = margin;
	}

	public int getZoomx1() {
		return zoomx1;
	}

	public void setZoomx1(int zoomx1) {
		this.zoomx1 = zoomx1;
	}

	public int getZoomy1() {
		return zoomy1;
	}

	public void setZoomy1(int zoomy1) {
		this.zoomy1 = zoomy1;
	}

	public int getZoomx2() {
		return zoomx2;
	}

	public void setZoomx2(int zoomx2) {
		this.zoomx2 = zoomx2;
	}

	public int getZoomy2() {
		return zoomy2;
	}

	public void setZoomy2(int zoomy2) {
		this.zoomy2 = zoomy2;
	}

	public LinkedList<TreeNode> getLeaves() {
		return leaves;
	}

	public Gate getGate() {
		return gate;
	}

	public int getXmin() {
		return xmin;
	}

	public int getYmin() {
		return ymin;
	}

	public int getXmax() {
		return xmax;
	}

	public int getYmax() {
		return ymax;
	}

	public TreeNode getParent() {
		return parent;
	}

	public void setSourceFCS(FCS sourceFCS) {
		this.sourceFCS = sourceFCS;
	}

	protected TreeNode parent;
	public boolean xlog = false;
	public boolean ylog = false;
	public int xindex = 0;
	public int yindex = 1;

	/**
	 * Placeholder ranges; changeXIndex and changeYIndex replace the maxima with the source's
	 * per-parameter maxima when those exist.
	 */
	public int xmin = 1;
	public int ymin = 1;

	public int xmax = 2;
	public int ymax = 2;

	public int margin = 30;

	/**
	 * A value of -1 marks no zoom; initialize copies these from the parent, while clone and
	 * saveSelf leave them out.
	 */
	public int zoomx1 = -1;
	public int zoomy1 = -1;
	public int zoomx2 = -1;
	public int zoomy2 = -1;

	protected FCS sourceFCS;

	/**
	 * Deep-copies the gate and, recursively, every child. Zoom settings are not carried over and
	 * the cached points are left null. The call to gate.clone needs a non-null gate, so a root
	 * node made by the points constructor cannot be cloned this way.
	 */
	@Override
	public TreeNode clone() {
		TreeNode clone = new TreeNode(gate.clone());
		clone.recalculatePoints = true;
		clone.xlog = xlog;
		clone.ylog = ylog;
		clone.xindex = xindex;
		clone.yindex = yindex;
		clone.xmin = xmin;
		clone.ymin = ymin;
		clone.margin = margin;
		clone.parent = parent;
		clone.sourceFCS = sourceFCS;
		clone.xmax = xmax;
		clone.ymax = ymax;
		// These calls re-derive xmax and ymax from the source maxima when available, overriding
		// the values copied just above.
		clone.changeXIndex(xindex);
		clone.changeYIndex(yindex);

		Iterator<TreeNode> itr = leaves.iterator();
		while (itr.hasNext())
			clone.leaves.add(itr.next().clone());
		return clone;
	}

	/**
	 * Climbs to the root, has the source reread its data, then marks the whole tree stale so every
	 * node regates on its next getPoints.
	 */
	public void reloadDataFromFile() {
		if (parent == null) {
			sourceFCS.reloadFromFCS();
			propagateFromRoot();
		} else
			parent.reloadDataFromFile();
	}

	/**
	 * At the root, refills the cache from the source's compensated points; any exception is
	 * swallowed and leaves the list empty. The stale flag is then set tree-wide.
	 */
	public void reloadDataFromFCS() {
		if (parent == null) {
			points=new LinkedList<Point>();
			try {
			points.addAll(sourceFCS.getCompensatedPoints());
			}
			catch (Exception e) { }
			propagateFromRoot();
		} else
			parent.reloadDataFromFCS();
	}

	/**
	 * Nulls the cached points of every node, starting from the root; the null cache alone makes
	 * getPoints rebuild, even though the flags are untouched.
	 */
	public void clearAllData() {
		if (parent == null) {
			points=null;
			Iterator<TreeNode> itr=leaves.iterator();
			while (itr.hasNext())
			{
				TreeNode n=itr.next();
				n.clearAllData2();
			}
		} else
			parent.clearAllData();
	}
	
	private void clearAllData2()
	{
		points=null;
		Iterator<TreeNode> itr=leaves.iterator();
		while (itr.hasNext())
		{
			TreeNode n=itr.next();
			n.clearAllData2();
		}
	}

	/**
	 * Re-parents this node and copies the new parent's source down the whole subtree, so a moved
	 * subtree reads data from the same FCS as its new parent.
	 */
	public void propagateNewParent(TreeNode newParent) {
		parent = newParent;
		sourceFCS = newParent.sourceFCS;
		Iterator<TreeNode> itr = leaves.iterator();
		while (itr.hasNext()) {
			TreeNode n = itr.next();
			n.propagateNewParent(this);
		}
	}

	public FCS getSourceFCS() {
		return sourceFCS;
	}

	/**
	 * Builds a root with no gate; source must be non-null because the index setup reads its
	 * maxima.
	 */
	public TreeNode(LinkedList<Point> points, FCS source) {
		this.points = points;
		parent = null;
		sourceFCS = source;
		changeXIndex(xindex);
		changeYIndex(yindex);
	}

	protected TreeNode() {
	}

	/**
	 * Leaves parent and source unset, so initialize or propagateNewParent must run before
	 * getPoints or the index setters are used.
	 */
	public TreeNode(Gate g) {
		gate = g;
	}

	/**
	 * The child's gate filters this node's already-gated points, so its population is the
	 * intersection of both gates.
	 */
	public TreeNode addAnd(Gate g) {
		TreeNode newNode = new TreeNode(g);
		newNode.initialize(this);
		leaves.add(newNode);
		return newNode;
	}

	private void changeGate(Gate newGate) {
		gate = newGate;
		propagateChangeFlag();
	}

	/**
	 * Order matters: the stale flag is set before any settings are copied, and the index calls
	 * after the copy may replace the inherited xmax and ymax with the source maxima.
	 */
	protected void initialize(TreeNode tn) {
		parent = tn;
		sourceFCS = tn.sourceFCS;
		propagateChangeFlag();
		margin = tn.margin;
		xindex = tn.xindex;
		yindex = tn.yindex;
		xlog = tn.xlog;
		ylog = tn.ylog;
		xmin = tn.xmin;
		xmax = tn.xmax;
		ymin = tn.ymin;
		ymax = tn.ymax;
		changeXIndex(xindex);
		changeYIndex(yindex);
		zoomx1 = tn.zoomx1;
		zoomx2 = tn.zoomx2;
		zoomy1 = tn.zoomy1;
		zoomy2 = tn.zoomy2;
	}

	/**
	 * Returns the cache when it is fresh; otherwise clears the flag first and recomputes. A child
	 * takes its parent's list (which may recurse up to the root) and filters it through its gate.
	 * A null gate passes the parent's list through as the same object.
	 */
	public LinkedList<Point> getPoints() {
		if (!recalculatePoints && points != null)
			return points;
		recalculatePoints = false;
		if (parent != null) {
			LinkedList<Point> ppoints = parent.getPoints();
			// A parent with no data triggers a reload, from the file when the source has one and
			// otherwise from the FCS, and the parent list is then fetched again.
			if (ppoints == null) {
				if (sourceFCS.getSourceFile() != null) {
					reloadDataFromFile();
				} else {
					reloadDataFromFCS();
				}
				ppoints = parent.getPoints();
			}
			if (gate != null)
				points = gate.getGatedPoints(ppoints);
			else
				points = ppoints;
			return points;
		} else {
			points = sourceFCS.getCompensatedPoints();
			return points;
		}
	}

	public void propagateFromRoot() {
		if (parent == null)
			propagateChangeFlag();
		else
			parent.propagateFromRoot();
	}

	/**
	 * Marks this node and every descendant stale, depth first.
	 */
	private void propagateChangeFlag() {
		recalculatePoints = true;
		for (int i = 0; i < leaves.size(); i++)
			leaves.get(i).propagateChangeFlag();
	}

	/**
	 * Writes the "TREENODE:" marker, an optional gate block (a header line, one x,y line per
	 * vertex, then ENDGATE), a settings line with nine values, and "ENDTREENODE:" followed by the
	 * child count. Each child is then written the same way in preorder.
	 */
	public void saveSelf(PrintWriter pw) {
		pw.println("TREENODE:");
		if (gate != null) {
			pw.println("GATE:" + gate.name + "," + gate.x + "," + gate.y + ","
					+ gate.logx + "," + gate.logy + "," + gate.c.getRGB()
					+ ",#");
			for (int i = 0; i < gate.p.xpoints.length; i++)
				pw.println(gate.p.xpoints[i] + "," + gate.p.ypoints[i]);
			pw.println("ENDGATE");
		}
		pw.println(xlog + "," + ylog + "," + xindex + "," + yindex + ","
				+ xmin + "," + ymin + "," + xmax + "," + ymax + "," + margin);
		pw.println("ENDTREENODE:" + leaves.size());

		Iterator<TreeNode> itr = leaves.iterator();
		while (itr.hasNext())
			itr.next().saveSelf(pw);
	}

	/**
	 * Reads one node in saveSelf's layout and then its children. If the first line lacks the
	 * "TREENODE:" marker, the constructor returns after consuming only that line, leaving just the
	 * source and maxima set.
	 */
	public TreeNode(Scanner s, FCS source) {
		sourceFCS = source;
		xmax = source.getMaxes()[0];
		ymax = source.getMaxes()[1];
		String next;
		if (s.hasNextLine()) {
			next = s.nextLine();
			if (!next.startsWith("TREENODE:"))
				return;
			System.err.println("Loading a new treenode");
			String gates = s.nextLine();
			if (gates.startsWith("GATE:")) {
				// The header gives name,x,y,logx,logy,rgb, plus a trailing "#" when written by
				// saveSelf; a six- or seven-field header stores the vertex lines as given.
				String[] vals = gates.substring(5).split(",");
				gate = new Gate(Integer.parseInt(vals[1]),
						Integer.parseInt(vals[2]),
						Boolean.parseBoolean(vals[3]),
						Boolean.parseBoolean(vals[4]), vals[0],
						Integer.parseInt(vals[5]));
				System.err.println("Gate loaded: " + gate.name);
				next = s.nextLine();
				int points_added = 0;
				while (!next.startsWith("ENDGATE")) {
					String[] spliter = next.split(",");
					if (vals.length == 6
							|| vals.length == 7
							|| (vals.length == 5 && !gate.logx && !gate.logy)) {
						gate.addPoint(Double.parseDouble(spliter[0]),
								Double.parseDouble(spliter[1]));
						points_added++;
					} else if (vals.length == 5 && gate.logx && !gate.logy) {
						gate.addPoint(Math.pow(10,
								Double.parseDouble(spliter[0])),
								Double.parseDouble(spliter[1]));
						points_added++;
					} else if (vals.length == 5 && !gate.logx && gate.logy) {
						gate.addPoint(Double.parseDouble(spliter[0]),
								Math.pow(10, Double.parseDouble(spliter[1])));
						points_added++;
					} else if (vals.length == 5 && gate.logx && gate.logy) {
						gate.addPoint(Math.pow(10,
								Double.parseDouble(spliter[0])),
								Math.pow(10, Double.parseDouble(spliter[1])));
						points_added++;
					}
					next = s.nextLine();
				}
				// A gate with a single point is a point gate
				if (points_added == 1)
					gate.gatetype = 2;
			} else
				next = gates;
			System.err.println("Endgate");
			String details = next;
			// After a gate block, next still holds "ENDGATE", so the following line is read
			// instead.
			if (details.compareTo("ENDGATE") == 0)
				details = s.nextLine();
			if (details.startsWith("INVERSE:")) {

				// substring(9) skips the marker and one space. The values form a dim×dim block
				// placed into an identity matrix sized to the parameter count, offset by
				// min(n-dim, 2). For example, with n=6 and 16 values, dim=4 and the offset is 2,
				// so value 5 lands at row 3, column 3.
				String[] es = details.substring(9).split(" ");

				int dim = (int) Math.sqrt(es.length);

				double[][] arr = new double[source.getNames().length][source
						.getNames().length];
				for (int i = 0; i < source.getNames().length; i++)
					arr[i][i] = 1;
				boolean identity = true;
				for (int i = 0; i < es.length; i++) {
					double value = Double.parseDouble(es[i]);

					int row = i / dim
							+ Math.min(source.getNames().length - dim, 2);
					int col = i % dim
							+ Math.min(source.getNames().length - dim, 2);

					arr[row][col] = value;
					if ((value != 1 && row == col) || (value != 0 && row != col))
						identity = false;
				}
				// The matrix is handed to the source only when some entry differs from the
				// identity.
				if (!identity)
					source.setInverse(new Matrix(arr));
				details = s.nextLine();
			}
			String[] split = details.split(",");
			if (split.length == 10) {// Ten fields: a leading integer precedes the display settings
				// The result is discarded; parsing only makes a non-integer leading field throw.
				Integer.parseInt(split[0]);
				xlog = Boolean.parseBoolean(split[1]);
				ylog = Boolean.parseBoolean(split[2]);
				xindex = Integer.parseInt(split[3]);
				yindex = Integer.parseInt(split[4]);
				xmin = Integer.parseInt(split[5]);
				ymin = Integer.parseInt(split[6]);
				xmax = Integer.parseInt(split[7]);
				ymax = Integer.parseInt(split[8]);
				margin = Integer.parseInt(split[9]);
			} else {
				xlog = Boolean.parseBoolean(split[0]);
				ylog = Boolean.parseBoolean(split[1]);
				xindex = Integer.parseInt(split[2]);
				yindex = Integer.parseInt(split[3]);
				xmin = Integer.parseInt(split[4]);
				ymin = Integer.parseInt(split[5]);
				xmax = Integer.parseInt(split[6]);
				ymax = Integer.parseInt(split[7]);
				margin = Integer.parseInt(split[8]);
			}
			// Each child constructor consumes its own lines from the shared scanner, so the
			// children must follow immediately in preorder. Each child's parent is attached only
			// after it has been read.
			String children = s.nextLine();
			if (children.startsWith("ENDTREENODE:")) {
				int count = Integer.parseInt(children.substring(12));
				System.err.println("Loading " + count + " children");
				for (int i = 0; i < count; i++) {
					TreeNode ntn = new TreeNode(s, source);
					ntn.parent = this;
					leaves.add(ntn);
				}
			} else
				System.err.println("NO ENDTREENODE");
		}
	}

	/**
	 * An index of -1 means the axis is unused and leaves xmax alone; any other index must be
	 * within the source maxima array.
	 */
	public void changeXIndex(int newindex) {
		xindex = newindex;
		if (newindex > -1 && sourceFCS.getMaxes() != null)
			xmax = sourceFCS.getMaxes()[newindex];
	}

	public void changeYIndex(int newindex) {
		yindex = newindex;
		if (newindex > -1 && sourceFCS.getMaxes() != null)
			ymax = sourceFCS.getMaxes()[newindex];
	}

	/**
	 * Maps a click in pixels to data values. x runs from the left margin (grf.ymargin) to the
	 * width, and y runs upward from the bottom margin (grf.xmargin); both fractions are clamped to
	 * [0,1]. On a log axis the exponents are interpolated: with xmin 1, xmax 1000, ymargin 50,
	 * width 250 and clickx 150, f1=0.5 and the result is 10^1.5≈31.6. When yindex is -1, the raw
	 * clicky is returned unchanged.
	 */
	public DoubleDouble getTranslatedPoint(double clickx, double clicky,
			Graph grf) {
		double pointx = 0.0;
		double pointy = 0.0;

		// Get x coordinate
		if (xlog) {
			double minpower = Math.log10(xmin);
			double maxpower = Math.log10(xmax);
			double f1 = (clickx - grf.ymargin)
					/ (grf.getWidth() - grf.ymargin);
			f1 = Math.min(1, Math.max(0, f1));

			pointx = Math.pow(10, f1 * (maxpower - minpower) + minpower);
		} else {
			double minpower = xmin;
			double maxpower = xmax;

			double f1 = (clickx - grf.ymargin)
					/ (grf.getWidth() - grf.ymargin);
			f1 = Math.min(1, Math.max(0, f1));
			pointx = f1 * (maxpower - minpower) + minpower;

		}
		// Get y coordinate
		if (this.yindex != -1)
			if (ylog) {
				double minpower = Math.log10(ymin);
				double maxpower = Math.log10(ymax);
				double f1 = (grf.getHeight() - clicky - grf.xmargin)
						/ (grf.getHeight() - grf.xmargin);
				f1 = Math.min(1, Math.max(0, f1));
				pointy = Math.pow(10, f1 * (maxpower - minpower) + minpower);

			} else {
				double minpower = ymin;
				double maxpower = ymax;
				double f1 = (grf.getHeight() - clicky - grf.xmargin)
						/ (grf.getHeight() - grf.xmargin);
				f1 = Math.min(1, Math.max(0, f1));
				pointy = f1 * (maxpower - minpower) + minpower;

			}
		else
			pointy = clicky;
		return new DoubleDouble(pointx, pointy);
	}

	/**
	 * Mean over the current gated points; an empty list gives 0.0/0, which is NaN.
	 */
	public double getAverageX() {
		LinkedList<Point> pts = getPoints();
		double average = 0.0;
		for (Point p : pts)
			average += p.ps[xindex];
		return average / pts.size();
	}

	public double getAverageY() {
		LinkedList<Point> pts = getPoints();
		double average = 0.0;
		for (Point p : pts)
			average += p.ps[yindex];
		return average / pts.size();
	}

	/**
	 * Population variance, dividing by n: values 1 and 3 give mean 2 and variance (1+1)/2=1.
	 */
	public double getVarX() {
		double mean = getAverageX();
		LinkedList<Point> pts = getPoints();
		double var = 0;
		for (Point p : pts)
			var += (mean - p.ps[xindex]) * (mean - p.ps[xindex]);
		return var / pts.size();
	}

	public double getSdX() {
		return Math.sqrt(getVarX());
	}

}
