/*
 * Draws a flow-cytometry style plot of the points of one TreeNode into a Swing panel. When the
 * node's yindex is -1 it is a colour-averaged 1D histogram; otherwise it is a 2D density heatmap.
 * The binned picture is cached in img and rebuilt only while redraw_needed is set. Gate outlines,
 * the gate being edited, the zoom rectangle and the axes are drawn over it on every call.
 * drawOnGraphics does all the painting and is shared by paintComponent and the two image-export
 * methods. It reads zoom coordinates from the node and the interaction mode from the parent
 * Plotter.
 */
package common;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.JPanel;

public class Graph extends JPanel
{
	/**
	 * Highest bin count from the last rebuild. It scales bar heights and heatmap alpha, and labels
	 * the event-count axis, so it starts at 1 to keep those divisions off zero.
	 */
	protected int maxh = 1;
	protected TreeNode node = null;
	/**
	 * Upper bound on how many points of a node are binned per rebuild; points past this count are
	 * not shown.
	 */
	protected static final int max_num_points = 50000;
	/**
	 * Starts true so the first paint builds img. Gate and axis drawing read img's size, so it must
	 * exist before they run.
	 */
	protected boolean redraw_needed = true;
	protected BufferedImage img = null;
	protected Gate currentGate = null;
	public int currentVertex = -1;
	public int events = 0;
	public String gateName = "";
	public String expName = "";
	protected Plotter parent;
	/**
	 * Left gap in pixels where the y axis and its labels sit, despite the name. The plot image is
	 * drawn this far from the left.
	 */
	protected int ymargin = 45;
	/**
	 * Bottom gap in pixels reserved for the x axis, its ticks and label.
	 */
	protected int xmargin = 25;

	public TreeNode getNode() {
		return node;
	}
	public void setNode(TreeNode node) {
		this.node = node;
	}
	public boolean isRedraw_needed() {
		return redraw_needed;
	}
	public void setRedraw_needed(boolean redraw_needed) {
		this.redraw_needed = redraw_needed;
	}
	public Gate getCurrentGate() {
		return currentGate;
	}
	public void setCurrentGate(Gate currentGate) {
		this.currentGate = currentGate;
	}
	public Plotter getParent() {
		return parent;
	}
	public void setParent(Plotter parent) {
		this.parent = parent;
	}
	
	public Graph(TreeNode node, Plotter parent)
	{
		this.node = node;
		this.parent = parent;
	}
		
	/**
	 * The caller picks whether axes, tick labels and corner icons are drawn. The cached image,
	 * gates and zoom box are drawn either way. Bins and the image are sized from the current
	 * component size, so a size or data change needs redraw_needed set first, or the old image is
	 * reused.
	 */
	protected void drawOnGraphics(Graphics2D g2, boolean drawAxes)
	{
		// With no node there is nothing to scale. A grey offset copy of the hint and arrow gives a
		// shadow under the black one.
		if (node == null)
		{
			g2.setColor(Color.gray);
			g2.drawString("Please pick a data set or gate to display.", 11, 11);
			g2.drawLine(2, 6, 9, 6);
			g2.drawLine(2, 6, 5, 3);
			g2.drawLine(2, 6, 5, 9);		
			g2.setColor(Color.black);
			g2.drawString("Please pick a data set or gate to display.", 10, 10);
			g2.drawLine(1, 5, 8, 5);
			g2.drawLine(1, 5, 4, 2);
			g2.drawLine(1, 5, 4, 8);	
			return;
		}
		
		// A zero maximum would make every scaling below divide by a zero-width range. The current
		// indices are therefore passed back through changeXIndex and changeYIndex first.
		if (node.xmax == 0 || node.ymax == 0) {
			node.changeXIndex(node.xindex);
			node.changeYIndex(node.yindex);
		}
		if (redraw_needed)
		{ 
			maxh = 1;
			redraw_needed = false;
			// 1D case: one column of counts per image pixel, plus per-column sums of red, green
			// and blue so each bar can show the mean point colour.
			if (node.yindex == -1)
			{
				int[] h = new int[getWidth() - ymargin]; 
				int[] hr = new int[getWidth() - ymargin]; 
				int[] hg = new int[getWidth() - ymargin]; 
				int[] hb = new int[getWidth() - ymargin]; 
				LinkedList<Point> ps = node.getPoints();
				Iterator<Point> itr = ps.iterator();
				int counter = 0;
				while (itr.hasNext() && counter++ < max_num_points)
				{
					Point p = itr.next();
					int x = p.ps[node.xindex];
					double xmin = node.xmin;
					double xmax = node.xmax;
					int hx;
					if (node.xlog)
					{
						xmin = Math.log10(node.xmin);
						xmax = Math.log10(node.xmax);
						double x2 = Math.log10(x);
						// Log axes bin on log10 of value and bounds. For example, bounds 10 and
						// 10000 with x = 100 give f = (2-1)/(4-1) = 0.33, the first third of the
						// width.
						double f = (x2 - xmin) / (xmax - xmin);
						hx = (int)(f * h.length);
					}
					else
						hx = (int)((x - xmin) / (xmax - xmin) * h.length);
					
					try
					{
						h[hx]++;
						if (h[hx] > maxh )
							maxh = h[hx];
						hr[hx] += new Color(p.color).getRed();
						hg[hx] += new Color(p.color).getGreen();
						hb[hx] += new Color(p.color).getBlue();
					}
					catch (Exception e)
					{
						// points outside the plotted range are skipped
					}
				}
				img = new BufferedImage(getWidth() - ymargin, getHeight() - xmargin, BufferedImage.TYPE_INT_ARGB);
				Graphics2D g3 = img.createGraphics();
				for (int i = 0; i < h.length; i++)
				{
					int count = h[i];
					// Bar height is the count scaled so the fullest bin fills the image height.
					// For example, count 5, maxh 10 and height 300 give 150 rows.
					int col = (int)((double)(count * img.getHeight()) / maxh);

					Color c = new Color(0, 0, 0, 200);
					if (count > 0)
						c = new Color(hr[i] / count, hg[i] / count, hb[i] / count, 200);
					g3.setColor(c);
					// Rows are counted up from the bottom edge, so bars rise from the x axis.
					for (int j = 1; j < img.getHeight();j++)
						if (j <= col)
							g3.drawLine(i, img.getHeight() - j,i , img.getHeight() - j);
				}				
				g3.dispose();
			}
			else
			{
				
				// 2D case: a count grid and colour-sum grids with one cell per image pixel, x by
				// width and y by height.
				int[][] h = new int[getWidth() - ymargin][getHeight() - xmargin]; 
				int[][] hr = new int[getWidth() - ymargin][getHeight() - xmargin]; 
				int[][] hg = new int[getWidth() - ymargin][getHeight() - xmargin]; 
				int[][] hb = new int[getWidth() - ymargin][getHeight() - xmargin]; 
				LinkedList<Point> ps = node.getPoints();
				if (ps != null)
				{
					Iterator<Point> itr = ps.iterator();
					int count = 0;
					while (itr.hasNext() && count++ < max_num_points)
					{
						Point p = itr.next();
						double x = p.ps[node.xindex], y = p.ps[node.yindex];
						double xmin = node.xmin, ymin = node.ymin, xmax = node.xmax, ymax = node.ymax;
						int hx, hy;
						if (node.xlog)
						{
							xmin = Math.log10(node.xmin);
							xmax = Math.log10(node.xmax);
							double x2 = Math.log10(x);
							double f = (x2 - xmin) / (xmax - xmin);
							hx = (int)(f * hr.length);
						}
						else
							hx = (int)((x - xmin) / (xmax - xmin) * h.length);

						if (node.ylog)
						{
							ymin = Math.log10(node.ymin);
							ymax = Math.log10(node.ymax);
							double y2 = Math.log10(y);
							double f = (y2 - ymin) / (ymax - ymin);
							hy = (int)(f * h[0].length);
						}
						else
							hy =  (int)((y - ymin) / (ymax - ymin) * h[0].length);

						// Points whose cell falls outside the grid, including negative results
						// from values below the minimum, are dropped instead of binned.
						if (hx > -1 && hx < h.length && hy > -1 && hy < h[hx].length)
						{
							h[hx][hy]++;
							hr[hx][hy] += new Color(p.color).getRed();
							hg[hx][hy] += new Color(p.color).getGreen();
							hb[hx][hy] += new Color(p.color).getBlue();
							if (h[hx][hy] > maxh )
								maxh = h[hx][hy];
						}
					}
				}

				System.err.println("Draw image");
				img = new BufferedImage(getWidth() - ymargin, getHeight() - xmargin, BufferedImage.TYPE_INT_ARGB);
				for (int i = 0; i < hr.length; i++)
				{
					for (int j = 0; j < hr[i].length; j++)
					{
						int count = h[i][j], countr = hr[i][j], countg = hg[i][j], countb = hb[i][j];
						
						// frac sets opacity by density. The colour fractions are mean channel
						// values over 256. They are used only for plots with more than 1000 points
						// and a peak above 3; otherwise dense cells stay black.
						float frac 		= (float)count / maxh;
						float fracr 	= (float)countr / (count * 256);
						float fracg 	= (float)countg / (count * 256);
						float fracb 	= (float)countb / (count * 256);
						float rc = 0.0f, gc = 0.0f, bc = 0.0f;
						if (ps.size() > 1000 && maxh > 3)
						{
							rc = Math.min(1.0f, Math.max(0.0f, fracr));
							gc = Math.min(1.0f, Math.max(0.0f, fracg));
							bc = Math.min(1.0f, Math.max(0.0f, fracb));
						}
						// Grid row j is written at height - j - 1 so larger y values appear higher
						// on screen. Empty cells are painted opaque white.
						if (count == 0)
							img.setRGB(i, img.getHeight() - j - 1, Color.WHITE.getRGB());							
						else
						{
							// Alpha is 0.5 plus 0.7 times relative density, capped at 1. For
							// example, count 1 of maxh 10 gives 0.57, and any count above about
							// 71% of maxh is fully opaque.
							Color c = new Color(rc, gc, bc, Math.min(1.0f, frac * 0.7f + 0.5f));
							int rgb = c.getRGB();
							img.setRGB(i, img.getHeight() - j - 1, rgb);
						}
					}
				}
			}
			// These display fields are refreshed only when the image is rebuilt.
			if (node != null && node.getPoints() != null)
				events = node.getPoints().size();
			if (node != null && node.getGate() != null && node.getGate().name != null)
				gateName = node.getGate().name;
			if (node != null && node.getSourceFCS() != null)
				expName = node.getSourceFCS().getExperiment();

			System.err.println("Redrawing image for graph with " + events + " events");
		}
		g2.drawImage(img, ymargin, 0, this);
		g2.setFont(new Font("Calibri", Font.PLAIN, 13));
		g2.setColor(Color.RED);
		g2.setFont(new Font("Calibri", Font.PLAIN, 11));

		g2.setColor(Color.BLUE.darker());
		// Each child node's gate is outlined in blue when it belongs on the current axes.
		for (int i = 0; i < node.leaves.size(); i++)
		{
			Gate gate = node.leaves.get(i).getGate();
			// Gate types below 2 are polygons in data units. They are drawn only when the gate's x
			// and y channels match the node's current axes.
			if (gate.gatetype < 2)
				if (gate.x == node.xindex && gate.y == node.yindex)
				{
					int[] xs = new int[gate.p.getNpoints()], ys = new int[gate.p.getNpoints()];
					for (int j = 0; j < gate.p.getNpoints(); j++)
					{
						double x = gate.p.xpoints[j], y = gate.p.ypoints[j];
						double xmin = node.xmin, ymin = node.ymin, xmax = node.xmax, ymax = node.ymax;
						int hx, hy;
						if (node.xlog)
						{
							xmin = Math.log10(node.xmin);
							xmax = Math.log10(node.xmax);
							double x2 = Math.log10(x);
							double f = (x2 - xmin) / (xmax - xmin);
							hx = (int)(f * img.getWidth());
						}
						else
							hx = (int)((x - xmin) / (xmax - xmin) * img.getWidth());

						if (node.ylog)
						{
							ymin = Math.log10(node.ymin);
							ymax = Math.log10(node.ymax);
							double y2 = Math.log10(y);
							double f = (y2 - ymin) / (ymax - ymin);
							hy = (int)(f * img.getHeight());
						}
						else
							hy =  (int)((y - ymin) / (ymax - ymin) * img.getHeight());

						// Data-space vertices are mapped like the bins but against the image size.
						// They are then shifted right by the left margin and flipped so y grows
						// upward.
						xs[j] = hx + ymargin;
						ys[j] = img.getHeight() - hy;						
					}
					g2.drawPolygon(xs, ys, xs.length); 
					g2.drawString(gate.name, xs[0] - 20, Math.max(ys[0] - 15, 15));
					// Label shows the child's share of the parent's points. For example, 250 of
					// 1000 prints 25.00%.
					if (node != null && node.getPoints() != null && node.leaves.get(i) != null && node.leaves.get(i).getPoints() != null)
						g2.drawString(String.format("%1.2f", 100 * ((double)(node.leaves.get(i).getPoints().size())) / node.getPoints().size()) + "%", xs[0] - 20, Math.max(ys[0] - 5, 25));
				}
				else {}
			else
				if (node.yindex == -1)
					if (node.xindex == gate.x)
					{
						// Other gate types are ranges: low is read from the first x coordinate and
						// high from the first y coordinate. Field y is used directly as the pixel
						// row for the bar, which is drawn only on a 1D plot of the same channel.
						double low = gate.p.xpoints[0], high = gate.p.ypoints[0];
						int gatey = gate.y;
						double xmin = node.xmin, xmax = node.xmax;
						int hx1 , hx2;
						if (node.xlog)
						{
							xmin = Math.log10(node.xmin);
							xmax = Math.log10(node.xmax);
							double x = Math.log10(low);
							double f = (x - xmin) / (xmax - xmin);
							hx1 = (int)(f * img.getWidth());

							x = Math.log10(high);
							f = (x - xmin) / (xmax - xmin);
							hx2 = (int)(f * img.getWidth());
						}
						else {
							hx1 = (int)((low - xmin) / (xmax - xmin) * img.getWidth());
							hx2 = (int)((high - xmin) / (xmax - xmin) * img.getWidth());
						}
						hx1 = hx1 + ymargin;
						hx2 = hx2 + ymargin;
						g2.drawLine(hx1, gatey, hx2, gatey);
						g2.drawLine(hx1, gatey - 5, hx1, gatey + 5);
						g2.drawLine(hx2, gatey - 5, hx2, gatey + 5);
						g2.drawString(gate.name, (hx1 + hx2) / 2 - 20, gatey - 15);
						if (node != null && node.getPoints() != null && node.leaves.get(i) != null && node.leaves.get(i).getPoints() != null)
							g2.drawString(String.format("%1.2f", 100 * ((double)(node.leaves.get(i).getPoints().size())) / node.getPoints().size()) + "%", (hx1 + hx2) / 2 - 20, gatey - 25);						
					}					
		}

		// The gate being edited is drawn in green as an open polyline, so the last vertex is not
		// joined back to the first.
		if (currentGate != null)
		{
			g2.setColor(Color.GREEN.darker());
			Gate gate = currentGate;
			if (gate.gatetype < 2)
			{
				int[] xs = new int[gate.p.getNpoints()], ys = new int[gate.p.getNpoints()];
				for (int j = 0; j < gate.p.getNpoints(); j++)
				{
					double x = gate.p.xpoints[j], y = gate.p.ypoints[j];
					double xmin = node.xmin, ymin = node.ymin, xmax = node.xmax, ymax = node.ymax;
					int hx, hy;
					if (node.xlog)
					{
						xmin = Math.log10(node.xmin);
						xmax = Math.log10(node.xmax);
						double x2 = Math.log10(x);
						double f = (x2 - xmin) / (xmax - xmin);
						hx = (int)(f * img.getWidth());
					}
					else
						hx = (int)((x - xmin) / (xmax - xmin) * img.getWidth());

					if (node.ylog)
					{
						ymin = Math.log10(node.ymin);
						ymax = Math.log10(node.ymax);
						double y2 = Math.log10(y);
						double f = (y2 - ymin) / (ymax - ymin);
						hy = (int)(f * img.getHeight());
					}
					else
						hy =  (int)((y - ymin) / (ymax - ymin) * img.getHeight());

					xs[j] = hx + ymargin;
					ys[j] = img.getHeight() - hy;						
				}

				// With a vertex selected, all vertices get small dots and the selected one a
				// larger dot.
				if (currentVertex != -1)
				{
					g2.setStroke(new BasicStroke(2));
					for (int i = 0; i < xs.length; i++)
						if (i == currentVertex)
							g2.fillOval(xs[i] - 3, ys[i] - 3, 7, 7);
						else
							g2.fillOval(xs[i] - 1, ys[i] - 1, 3, 3);
				}				
				g2.drawPolyline(xs, ys, xs.length); 
				if (currentVertex != -1)
					g2.setStroke(new BasicStroke());
			}
			else
			{
				{
					// A range gate under construction is drawn from the node's zoom pixel
					// coordinates rather than from gate data.
					g2.drawLine(node.zoomx1, node.zoomy1, node.zoomx2, node.zoomy1);
					g2.drawLine(node.zoomx1, node.zoomy1 - 5, node.zoomx1, node.zoomy1 + 5);
					g2.drawLine(node.zoomx2, node.zoomy1 - 5, node.zoomx2, node.zoomy1 + 5);
				}				
			}
		}
					
		// All four zoom corners must be set, and the parent must be in mode 1 (grey) or mode 3
		// (green). Corners are ordered with min and max so a drag in any direction gives a valid
		// rectangle.
		if (node.zoomx1 != -1 && node.zoomy1 != -1 && node.zoomx2 != -1 && node.zoomy2 != -1)
			if (parent.mode == 1 || parent.mode == 3)
			{
				if (parent.mode == 1)
					g2.setColor(Color.gray);
				else
					g2.setColor(Color.green);
				int zx1 = Math.min(node.zoomx1, node.zoomx2);
				int zx2 = Math.max(node.zoomx1, node.zoomx2);
				int zy1 = Math.min(node.zoomy1, node.zoomy2);
				int zy2 = Math.max(node.zoomy1, node.zoomy2);
				g2.drawRect(zx1, zy1, zx2 - zx1, zy2 - zy1);
			}						

		if (drawAxes)
		{
			g2.setColor(Color.BLACK);
			g2.drawLine(ymargin, getHeight() - xmargin, getWidth(), getHeight() - xmargin);
			g2.drawLine(ymargin, 0, ymargin, getHeight() - xmargin);
			g2.setColor(Color.BLACK);
			g2.setFont(new Font("Times", Font.PLAIN, 10));
			String xlabel = node.getSourceFCS().getNames()[node.xindex];
			if (node.yindex > -1) // heatmap y axis label
			{
				String ylabel = node.getSourceFCS().getNames()[node.yindex];
				if (ylabel != null)
					drawRotatedText(Math.PI / 2, ylabel, 10, getHeight() / 2, g2);
				if (xlabel != null)
					g2.drawString(xlabel, getWidth() / 2 - xlabel.length() * 2, getHeight());
			}
			else
			{
				// A 1D plot has no y channel, so the vertical axis is labelled with event counts
				// instead.
				drawRotatedText(Math.PI / 2, "# Evts.", 10, getHeight() / 2 - 25, g2);
				if (xlabel != null)
					g2.drawString(node.xlog ? "log10(" + xlabel + ")" : xlabel, getWidth() / 2 - xlabel.length() * 2, getHeight() - 2);					
			}

			// draw tickmarks
			int num_ticks = Math.min(Math.max(2, getWidth() / 50), 10);
			for(int i=0; i<num_ticks+1; i++)
			{
				double dx = (getWidth() - ymargin);
				dx *= (double)i / (double)(num_ticks);

				g2.drawLine(ymargin + (int)dx, getHeight() - xmargin, ymargin + (int)dx, getHeight() - xmargin + 5);
				double dy = (double)i / (double)(num_ticks) * (getHeight() - xmargin);
				g2.drawLine(ymargin, (int)dy, ymargin - 5, (int)dy);
				// Linear x ticks show data values in scientific notation; log ticks show log10
				// units.
				if (!node.xlog)
					g2.drawString(String.format("%3.1e", node.xmin + (double)i / (double)(num_ticks) * (node.xmax - node.xmin)), ymargin + (int)dx, getHeight() - xmargin + 15);
				else
				{
					double xmin = Math.log10(node.xmin), xmax = Math.log10(node.xmax);
					g2.drawString(String.format("%3.1f", xmin + (xmax - xmin) * ((double)i / (double)(num_ticks))) , ymargin + (int)dx, getHeight() - xmargin + 15);							
				}
				// The top tick gets no y label, so labels run from the bottom up to one step below
				// the top.
				if (i < num_ticks)
				{
					if (node.yindex > -1) // draw Y axis
					{
						if (!node.ylog)
							g2.drawString(String.format("%3.1e", node.ymin + (double)i / (double)(num_ticks) * (node.ymax - node.ymin)), ymargin - 25,(int)((double)(num_ticks - i) / (double)num_ticks * (getHeight() - xmargin)));
						else
						{
							double ymin = Math.log10(node.ymin), ymax = Math.log10(node.ymax);
							g2.drawString(String.format("%3.1f", ymin + (ymax - ymin) * ((double)i / (double)(num_ticks))) , ymargin -22,(int)((double)(num_ticks - i) / (double)num_ticks * (getHeight() - xmargin)));							
						}
					}
					else // draw number of events on axis
						g2.drawString(String.format("%d", ((int)((double)i / (double)(num_ticks) * (double)maxh))), ymargin - 25, (int)(((double)(num_ticks - i) / (double)num_ticks) * (getHeight() - xmargin)));				    
				}
			}

			// draw settings icon
			g2.setColor(new Color(200, 160, 160));
			g2.fillRect(2, 0, 10, 10);
			g2.setColor(Color.black);
			g2.drawRect(2, 0, 10, 10);
			g2.drawLine(5, 3, 9, 7);
			g2.drawLine(5, 7, 9, 3);
			g2.setColor(Color.LIGHT_GRAY);
			
			// draw scroll icon
			g2.drawLine(3, 11, 13, 11);
			g2.drawLine(13, 1, 13, 11);

		}
	}
	
	/**
	 * Renders the full view, axes included, into a new ARGB image of the component's size. Nothing
	 * fills the background, so pixels left unpainted stay transparent.
	 */
	public BufferedImage getCopyImage()
	{
		BufferedImage bi = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = bi.createGraphics();
		drawOnGraphics(g2, true);
		g2.dispose();
		return(bi);
	}
	
	/**
	 * Same as getCopyImage but without axes, tick labels and corner icons.
	 */
	public BufferedImage getHistogramOnlyImage()
	{
		BufferedImage bi = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = bi.createGraphics();
		drawOnGraphics(g2, false);
		g2.dispose();
		return(bi);
	}
	
	@Override
	public void paintComponent(Graphics g)
	{
		// The background is filled white before drawing because the margins and 1D bars leave
		// areas unpainted.
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D)g;
		g2.setColor(Color.white);
		g2.fillRect(0, 0, getWidth(), getHeight());
		drawOnGraphics(g2, true);
		g2.setColor(Color.gray);
		g2.drawLine(0, 0, 0, getHeight());
	}
	
	/**
	 * Draws text rotated by theta about point (i, j). The rotate and translate steps are undone in
	 * reverse order so the caller's transform comes back unchanged.
	 */
	private void drawRotatedText(double theta, String string, int i, int j, Graphics2D g2) 
	{
		g2.translate(i, j);
		g2.rotate(theta);
		g2.drawString(string, 0, 0);
		g2.rotate(-theta);
		g2.translate(-i, -j);
	}
	public int getXMargin() {
		return xmargin;
	}
	public int getYMargin() {
		return ymargin;
	}
	

}
