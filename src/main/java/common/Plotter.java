/*
 * Shows one plot of a tree node's data in a Swing panel with a toolbar and a stats box, and turns
 * mouse gestures into zooms, new gates or gate edits depending on the integer mode. The
 * constructor builds the buttons, log toggles, axis popup menus and the Graph, then forwards mouse
 * events to pmousePressed, pmouseDragged, pmouseMoved and pmouseReleased. Those handlers share
 * state with the node (axis ranges, log flags, zoom corners in pixels) and with the Graph
 * (currentGate, currentVertex, redraw_needed). A toolbar button moves mode from 0 to a drawing
 * mode and disables itself, and finishing the gesture on release sets mode back to 0 and
 * re-enables the buttons. Adding or editing a gate notifies registered PlotterListeners and
 * refreshes the parent Gallery's stats.
 */
package common;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public class Plotter extends JPanel {

	/**
	 * The mouse handlers read and write this node's axis indices, ranges, log flags and zoom
	 * corners directly; it is assigned near the end of the constructor, just before the Graph is
	 * built from it.
	 */
	protected TreeNode node = null;
	/**
	 * Every mouse handler branches on this value; mode 5 is only entered from mode 0, when a left
	 * click lands on a vertex of an existing gate.
	 */
	public int mode = 0;
	// modes: 
	//   0 - free / move gate
	//   1 - zoom
	//   2 - gate poly
	//   3 - gate rect
	//   4 - gate 1Dhist
	//   5 - change vertex

	public double clickx,clicky;
	/**
	 * Filled by the constructor under the keys "gate", "rgate", "1Dgate", "zoom" and "undozoom";
	 * the handlers look buttons up by these keys.
	 */
	protected HashMap<String,JButton> buttons = new HashMap();
	protected JCheckButton xlog,ylog;
	protected Graph grf;
	/**
	 * Holds this instance so the anonymous listeners and handlers can reach the panel and its
	 * Graph.
	 */
	protected Plotter self;
	protected JPopupMenu xmenu,ymenu;
	protected JMenuItem xmenus[],ymenus[];
	protected Gallery parent;
	protected JPanel bottom;
	protected StatsBox stats;
	private ArrayList<PlotterListener> listeners = new ArrayList();

	
	public Graph getGrf()
	{
		return grf;
	}
	
	protected void initializeGraph()
	{
		grf = new Graph(node,this);
	}

	public TreeNode getNode() { return node;}
	public void setNode(TreeNode node) { this.node = node;}
	
	public JCheckButton getXlog()
	{
		return xlog;
	}
	
	public JCheckButton getYlog()
	{
		return ylog;
	}



	
	public void registerPlotterListener(PlotterListener pl)
	{
		listeners.add(pl);
	}
	
	/**
	 * Calls plotterUpdated on each registered listener in registration order, then has the parent
	 * Gallery refresh every stats box; it runs after a gate is added or edited.
	 */
	private void updateListeners()
	{
		for(int i = 0; i < listeners.size(); i++)
			listeners.get(i).plotterUpdated(this);
		
		parent.refreshAllStats();
		
	}
	
	/**
	 * Converts the pixel position to data coordinates first, then either stretches the zoom or
	 * rectangle corner (in pixels), moves the selected vertex, or shifts the whole selected gate,
	 * depending on the mode.
	 */
	protected void pmouseDragged(MouseEvent evt)
	{


		DoubleDouble dd = node.getTranslatedPoint(evt.getX(),evt.getY(),grf);
		double pointx = dd.x;
		double pointy = dd.y;

		
		// The zoom-style branch runs only when the drag event reports no button (value 0).
		if((mode == 1 || mode == 3 || mode == 4 ) && evt.getButton() == 0)
		{
			node.zoomx2 = evt.getX();
			node.zoomy2 = evt.getY();
			grf.updateUI();
		}
		else if(mode == 5 && grf.currentGate != null)
		{
				grf.currentGate.adjust(grf.currentVertex,pointx,pointy);	
				grf.updateUI();
		}
		else if(mode == 0 && grf.currentGate != null)
		{
			// clickx and clicky are zeroed on a mode-0 release, so the first drag event only
			// records an anchor; later events shift the gate by the step since the previous event,
			// e.g. anchor (10,20) then (12,25) moves it by (2,5).
			if(clickx != 0 && clicky !=0)
			{
				grf.currentGate.translate(pointx-clickx,pointy-clicky);	
			}
			clickx = pointx;
			clicky = pointy;
			grf.updateUI();
		}		
		
	}
	
	/**
	 * While a polygon is being drawn, hands the cursor's data coordinates to updateLastPoint so
	 * the trailing point of the gate follows the pointer between clicks.
	 */
	protected void pmouseMoved(MouseEvent evt)
	{
		DoubleDouble dd = node.getTranslatedPoint(evt.getX(),evt.getY(),grf);
		double pointx = dd.x;
		double pointy = dd.y;

		if(mode == 2 && grf.currentGate != null)
		{
			grf.currentGate.updateLastPoint(pointx,pointy);	
			grf.updateUI();
		}

		if(evt.isControlDown() && evt.getButton() == 1)
		{
			if((mode == 1 || mode == 3 || mode == 4) && evt.getButton() == 0)
			{
				node.zoomx2 = evt.getX();
				node.zoomy2 = evt.getY();
				grf.updateUI();
			}
			else if(mode == 5 && grf.currentGate != null)
			{
					grf.currentGate.p.adjust(grf.currentVertex,pointx,pointy);	
					grf.updateUI();
			}
			else if(mode == 0 && grf.currentGate != null)
			{
				if(clickx != 0 && clicky !=0)
				{
					grf.currentGate.translate(pointx-clickx,pointy-clicky);	
				}
				clickx = pointx;
				clicky = pointy;
				grf.updateUI();
			}		
		}
	}

	
	/**
	 * Makes this plot the Gallery's current plot, converts the click to data coordinates, reduces
	 * the button to left, right or -1, and then acts on the mode.
	 */
	protected void pmousePressed(MouseEvent evt)
	{
		requestFocusInWindow();
		parent.setCurrent_plot(self);
		DoubleDouble converted = node.getTranslatedPoint(evt.getX(),evt.getY(),self.grf);
		double pointx = converted.x;
		double pointy = converted.y;
		
		
		
		// A middle click without Ctrl leaves this at -1, so none of the left-button branches below
		// match.
		int mouse_button = -1;
		if(evt.getButton() == MouseEvent.BUTTON1)
		{
			mouse_button = MouseEvent.BUTTON1;
		}
		else if(evt.getButton() == MouseEvent.BUTTON3)
		{
			mouse_button = MouseEvent.BUTTON3;
		} else if(evt.isControlDown()) { // ctrl-click acts as right button
			// Ctrl with any button other than left or right counts as a right click, so it never
			// starts or extends a gate.
			mouse_button = MouseEvent.BUTTON3;
		}
		
		
		
		
		//Left click, no mode => examine current gates
		if(mode == 0 && mouse_button == MouseEvent.BUTTON1)
		{
			//If you click in the upper left corner, remove the graph
			if(Math.abs(evt.getX()-7) <= 5 && Math.abs(evt.getY()-5) <= 5)
			{
				
				// A left click within 5 pixels of the point (7,5) removes this graph, e.g. a click
				// at (10,3) is 3 and 2 pixels away and qualifies.
				parent.removeGraph(node, false);
				
			}
			//If you click gated zone, select/move gate
			else if(node != null && node.leaves.size() > 0)
			{
				// Scans every child gate for the one nearest to the click.
				Iterator<TreeNode> itr = node.leaves.iterator();
				double d = Double.POSITIVE_INFINITY;
				TreeNode best = null;
			
					
				
				while(itr.hasNext())
				{
					
				
					
					TreeNode next = itr.next();
					double dist = 1;
				
					// For a histogram (yindex -1) the y range handed over is the panel height down
					// to 0 instead of the node's y range.
					if(node.yindex > -1)
						dist = next.getGate().getDistanceToGate(pointx,pointy,node.xmax,node.ymax,node.xmin,node.ymin); 
					else
						dist = next.getGate().getDistanceToGate(pointx,pointy,node.xmax,grf.getHeight(),node.xmin,0); 


					// The comparison is strict, so on a tie the first leaf in iteration order is
					// kept.
					if(dist < d)
					{
						d = dist;
						best = next;
					}
				}
				// The selection threshold is 5 divided by the larger panel side, tripled for each
				// log axis; e.g. a 400x300 panel with only x on log gives 3*5/400 = 0.0375. The y
				// factor applies only when the node's own gate exists and has a type below 2.
				double logmult = 1;
				if(node.xlog)
					logmult*=3;
				if(node.ylog && node.gate != null && node.gate.gatetype < 2)
					logmult*=3;
				System.err.println(" distance to gate was: " + d + " threshold: " + logmult*5/Math.max(grf.getWidth(),grf.getHeight()));
				
				if(best != null && d < logmult*5/Math.max(grf.getWidth(),grf.getHeight()))
				{
					grf.currentGate = best.getGate();
					// getClosestVertexWithinD returns -1 when no vertex is within 0.001; then the
					// gate stays selected in mode 0 and a drag moves the whole gate, otherwise
					// mode 5 makes a drag move that vertex.
					int closestVertex=0;
					if(node.yindex > -1)
						closestVertex = grf.currentGate.getClosestVertexWithinD(pointx,pointy,node.xmax,node.ymax,node.xmin,node.ymin,.001);
					else
						closestVertex = grf.currentGate.getClosestVertexWithinD(pointx,pointy,node.xmax,grf.getHeight(),node.xmin,0,.001);

					System.err.println("Clicked on a gate! Identified closest vertex: " + closestVertex);
					if(closestVertex != -1)
					{
						grf.currentVertex = closestVertex;
						mode = 5;
					
					}
					
				
				
				
					grf.updateUI();
					
				}
				else
				{
					// A click away from every gate drops the selection.
					grf.currentGate = null;
					grf.currentVertex = -1;
					mode = 0;
					grf.updateUI();
				}
				
			
			}
			
			
		}
		else if(mode == 1  && mouse_button == MouseEvent.BUTTON1)
		{
			// Zoom start corner, kept in pixels; pmouseReleased converts it to data ranges.
			node.zoomx1 = evt.getX();
			node.zoomy1 = evt.getY();
			
		}	
		else if(mode == 2 && mouse_button == MouseEvent.BUTTON1) //Polygon gate process
		{
			// The first click creates the gate with the node's axes and log flags.
			if(grf.currentGate == null)
			{
				
				grf.currentGate = new Gate(node.xindex,node.yindex,node.xlog,node.ylog,"NewGate",0);
			}			
			// Closing is only tested once the polygon has at least three points.
			if(grf.currentGate.p.getNpoints() > 2)
			{
				double dx = 0;
				double dy = 0;
				double rx = 0;
				double ry = 0;
				// On a log axis the distance to the first vertex is measured in log10 units; the
				// tolerance is four pixels' worth of the axis span, e.g. linear x from 0 to 1000
				// over 520 pixels with a 20-pixel margin gives 4*1000/500 = 8.
				if(node.xlog)
				{
					dx = Math.log10(grf.currentGate.p.xpoints[0]) - Math.log10(pointx);
					rx = 4*(Math.log10(node.xmax)-Math.log10(node.xmin))/(double)(getWidth()-node.margin);
				}
				else
				{
					dx = grf.currentGate.p.xpoints[0] - pointx;
					rx = 4*(node.xmax-node.xmin)/(getWidth()-node.margin);
				}
				
				if(node.ylog)
				{
					dy = Math.log10(grf.currentGate.p.ypoints[0]) - Math.log10(pointy);
					ry = 4*(Math.log10(node.ymax)-Math.log10(node.ymin))/(double)(getHeight()-node.margin);
				}
				else
				{
					dy = grf.currentGate.p.ypoints[0] - pointy;
					ry = 4*(node.ymax-node.ymin)/(getHeight()-node.margin);
				}
				
				
				
				String gate_name;
				// Compares the squared distance to the first vertex with the squared diagonal of
				// the tolerance box.
				if(dx*dx+dy*dy < rx*rx+ry*ry) //Clicked near the first vertex: close the polygon
				{
					
					gate_name = null;
					// The dialog repeats while it returns null, so Cancel cannot abort naming; an
					// empty name is accepted.
					while(gate_name== null)
					{
						// The suggested name counts the existing children plus one.
						gate_name = JOptionPane.showInputDialog("Gate name: ","Gate " + (node.leaves.size()+1));
					}
					
					grf.currentGate.name = gate_name;
					// Moves the trailing point onto the first vertex, closing the outline.
					grf.currentGate.updateLastPoint(grf.currentGate.p.xpoints[0],grf.currentGate.p.ypoints[0]);	
				
					// The new child copies the axes, log flags and ranges so it opens with the
					// same view as this plot.
					TreeNode newNode =node.addAnd(grf.currentGate);
					newNode.xindex = node.xindex;
					newNode.yindex = node.yindex;
					newNode.xlog = node.xlog;
					newNode.ylog = node.ylog;
					newNode.xmax = node.xmax;
					newNode.xmin = node.xmin;
					newNode.ymax = node.ymax;
					newNode.ymin = node.ymin;
				
					
					grf.currentGate = null;
					mode = 0;
					
					// Re-enables the gate buttons, since starting a gate disabled one of them.
					buttons.get("rgate").setEnabled(true);
					buttons.get("gate").setEnabled(true);
					buttons.get("1Dgate").setEnabled(true);
			
				
					updateListeners();
					// Returning here skips adding the closing click as a new vertex.
					return;
				}
			
				// When the new x equals the stored last x, that stored x is nudged by 0.1, so
				// consecutive vertices never share exactly the same x.
				if(grf.currentGate.p.xpoints.length > 0 && grf.currentGate.p.xpoints[grf.currentGate.p.xpoints.length-1] == pointx)
				{
					grf.currentGate.p.xpoints[grf.currentGate.p.xpoints.length-1]+= 0.1;
				}
				// On an empty polygon the first click is added twice: one point stays fixed and
				// the other is the trailing point that mouse movement updates.
				if(grf.currentGate.p.getNpoints() == 0)
				{
					grf.currentGate.addPoint(pointx,pointy);
				}
				grf.currentGate.addPoint(pointx,pointy);	
			}
			else
			{
				// Same handling for the first two clicks, with a 0.5 nudge instead of 0.1.
				if(grf.currentGate.p.xpoints.length > 0 && grf.currentGate.p.xpoints[grf.currentGate.p.xpoints.length-1] == pointx)
				{
					grf.currentGate.p.xpoints[grf.currentGate.p.xpoints.length-1]+= 0.5;
					System.err.println("Changed pointx");
				}
				if(grf.currentGate.p.getNpoints() == 0)
					grf.currentGate.addPoint(pointx,pointy);
				grf.currentGate.addPoint(pointx,pointy);
			}
			

			grf.updateUI();
		}
		else if(mode == 3 && mouse_button == MouseEvent.BUTTON1) //Rectangle gate process
		{
			// A press only creates a type-1 gate and records the start corner in pixels; the
			// rectangle's points are built on release.
			if(grf.currentGate == null)
			{
				grf.currentGate = new Gate(node.xindex,node.yindex,node.xlog,node.ylog,"NewGate",0);
				grf.currentGate.setGateType(1);
				node.zoomx1 = evt.getX();
				node.zoomy1 = evt.getY();
			}			
			
			grf.updateUI();
		}
		else if(mode == 4 && mouse_button == MouseEvent.BUTTON1 && grf.currentGate == null) //1D Gate process
		{
			// Creates the 1D gate from the press point; the currentGate check makes a press while
			// a gate is pending do nothing.
			grf.currentGate = new Gate(node.xindex,node.xlog,pointx,pointy,"New1DGate");
			grf.currentGate.setGateType(2);
			
			node.zoomx1 = evt.getX();
			node.zoomy1 = evt.getY();
			
			
		}
		
	
	}

	protected void pmouseReleased(MouseEvent evt)
	{
		int mouse_button = -1;
		if(evt.getButton() == MouseEvent.BUTTON1)
		{
			mouse_button = MouseEvent.BUTTON1;
		}
		else if(evt.getButton() == MouseEvent.BUTTON3)
		{
			mouse_button = MouseEvent.BUTTON3;
		} else if(evt.isControlDown()) { // ctrl-click acts as right button
			mouse_button = MouseEvent.BUTTON3;
		}
		
		// Ends a zoom: the pixel rectangle from press to release becomes the node's new axis
		// ranges.
		if(mode == 1  && mouse_button == MouseEvent.BUTTON1) //Zoom finished, change axes
		{
			
			mode = 0;
			buttons.get("zoom").setEnabled(true);
			int temp;
			
			// Orders the corners so zoomx1 is the left edge and zoomy1 the lower edge on screen,
			// which maps to the smaller data value because pixel y grows downward.
			if(node.zoomx1 > node.zoomx2)
			{
				temp = node.zoomx2;
				node.zoomx2 = node.zoomx1;
				node.zoomx1 = temp;
			}
			if(node.zoomy1 < node.zoomy2)
			{
				temp = node.zoomy2;
				node.zoomy2 = node.zoomy1;
				node.zoomy1 = temp;
			}
			
			
			if(node.xlog)
			{

				double minpower = Math.log10(node.xmin);
				double maxpower = Math.log10(node.xmax);
				
				// Fraction of the plot width past the left margin, clamped to [0,1]; e.g. margin
				// 20, width 520 and zoomx1 120 give 100/500 = 0.2.
				double f1 = (double)(node.zoomx1 - node.margin)/(double)(grf.getWidth()-node.margin);
				double f2 = (double)(node.zoomx2 - node.margin)/(double)(grf.getWidth()-node.margin);
				
				
				
				f1 = Math.min(1,Math.max(0,f1));
				f2 = Math.min(1,Math.max(0,f2));
				
				// On a log axis the exponent is interpolated and the result truncated to an int;
				// with xmin 10 and xmax 10000, f1 = 0.2 gives 10^1.6 = 39.8, stored as 39.
				node.xmin = (int)Math.pow(10,f1*(maxpower-minpower) + minpower);
				node.xmax = (int)Math.pow(10,f2*(maxpower-minpower) + minpower);
			}
			else
			{
				double minpower = node.xmin;
				double maxpower = node.xmax;
				
				double f1 = (double)(node.zoomx1 - node.margin)/(double)(grf.getWidth()-node.margin);
				double f2 = (double)(node.zoomx2 - node.margin)/(double)(grf.getWidth()-node.margin);


				
				f1 = Math.min(1,Math.max(0,f1));
				f2 = Math.min(1,Math.max(0,f2));
				
				// Linear interpolation, also truncated; xmin 0, xmax 1000 and f1 = 0.2 give 200.
				node.xmin = (int)(f1*(maxpower-minpower) + minpower);
				node.xmax = (int)(f2*(maxpower-minpower) + minpower);

			}
			if(node.ylog)
			{
				double minpower = Math.log10(node.ymin);
				double maxpower = Math.log10(node.ymax);
				
				// The y fraction is measured up from the bottom margin; e.g. height 320, margin 20
				// and zoomy1 250 give (300-250)/300 = 0.167.
				double f1 = (double)(grf.getHeight()-node.margin-node.zoomy1)/(double)(grf.getHeight()-node.margin);
				double f2 = (double)(grf.getHeight()-node.margin-node.zoomy2)/(double)(grf.getHeight()-node.margin);
				
				
				f1 = Math.min(1,Math.max(0,f1));
				f2 = Math.min(1,Math.max(0,f2));
				
				node.ymin = (int)Math.pow(10,f1*(maxpower-minpower) + minpower);
				node.ymax = (int)Math.pow(10,f2*(maxpower-minpower) + minpower);
				
				
				
			}
			else
			{
				double minpower = node.ymin;
				double maxpower = node.ymax;
				
				double f1 = (double)(grf.getHeight()-node.margin-node.zoomy1)/(double)(grf.getHeight()-node.margin);
				double f2 = (double)(grf.getHeight()-node.margin-node.zoomy2)/(double)(grf.getHeight()-node.margin);


				
				f1 = Math.min(1,Math.max(0,f1));
				f2 = Math.min(1,Math.max(0,f2));
				
				node.ymin = (int)(f1*(maxpower-minpower) + minpower);
				node.ymax = (int)(f2*(maxpower-minpower) + minpower);
				
				
			}
			

			
			// -1 in all four corners marks that no zoom or rectangle drag is in progress, the same
			// reset used after a gate is finished.
			node.zoomx1 = node.zoomx2 = node.zoomy1 = node.zoomy2 = -1;
			// Flags the Graph to redraw with the new ranges.
			grf.redraw_needed = true;
			updateUI();

		}
		else if(mode == 3 && mouse_button == MouseEvent.BUTTON1)
		{
			// Rectangle finished; naming cannot be cancelled, as with polygons.
			String gate_name = null;
			
			while(gate_name== null)
			{
				gate_name = JOptionPane.showInputDialog("Gate name: ","Rectangle " + (node.leaves.size()+1));
			}
			grf.currentGate.name = gate_name;
			
			
			// Converts the stored press pixel and the release pixel to data coordinates.
			DoubleDouble start = node.getTranslatedPoint(node.zoomx1,node.zoomy1,self.grf);
			double x = start.x;
			double y = start.y;
			
	
			DoubleDouble end = node.getTranslatedPoint(evt.getX(),evt.getY(),self.grf);
			double x2 = end.x;
			double y2 = end.y;

			
			// Five points: the four corners in order and the first corner again to close the
			// outline.
			grf.currentGate.addPoint(x,y);
			grf.currentGate.addPoint(x,y2);
			grf.currentGate.addPoint(x2,y2);
			grf.currentGate.addPoint(x2,y);
			grf.currentGate.addPoint(x,y);


			
			
			node.zoomx1 = -1;
			node.zoomx2 = -1;
			node.zoomy1 = -1;
			node.zoomy2 = -1;
			
						
			TreeNode newNode = node.addAnd(grf.currentGate);
			newNode.xindex = node.xindex;
			newNode.yindex = node.yindex;
			newNode.xlog = node.xlog;
			newNode.ylog = node.ylog;
			newNode.xmax = node.xmax;
			newNode.xmin = node.xmin;
			newNode.ymax = node.ymax;
			newNode.ymin = node.ymin;			
					
			// The hook runs before currentGate is cleared so an override sees the finished gate;
			// only the rectangle path calls it.
			updateGateListeners(grf.currentGate);
			grf.currentGate = null;
			mode = 0;
			buttons.get("rgate").setEnabled(true);
			buttons.get("gate").setEnabled(true);
			buttons.get("1Dgate").setEnabled(true);
			
			grf.currentGate = null;
			grf.updateUI();

			updateListeners();


		}
		else if(mode == 4 && mouse_button == MouseEvent.BUTTON1)
		{
			
			String gate_name = null;
			while(gate_name== null)
			{
				gate_name = JOptionPane.showInputDialog("Gate name: ","Gate " + (node.leaves.size()+1));
			}
			grf.currentGate.name = gate_name;
			
			
			DoubleDouble end = node.getTranslatedPoint(evt.getX(),evt.getY(),self.grf);
			
			
			
			// The 1D gate's start came from the press point; the release x sets its upper end.
			grf.currentGate.update1DMax(end.x);
			TreeNode newNode = node.addAnd(grf.currentGate);
			newNode.xindex = node.xindex;
			newNode.yindex = node.yindex;
			newNode.xlog = node.xlog;
			newNode.ylog = node.ylog;
			newNode.xmax = node.xmax;
			newNode.xmin = node.xmin;
			newNode.ymax = node.ymax;
			newNode.ymin = node.ymin;	
			
			node.zoomx1 = -1;
			node.zoomx2 = -1;
			node.zoomy1 = -1;
			node.zoomy2 = -1;
			mode = 0;
			buttons.get("rgate").setEnabled(true);
			buttons.get("gate").setEnabled(true);
			buttons.get("1Dgate").setEnabled(true);
			
			
			grf.currentGate = null;
			grf.updateUI();

			updateListeners();
			
		}
		else if(mode == 5)
		{
			// Ends a vertex edit on release of any button: colors and data are propagated again so
			// the edited gate takes effect, then the selection is cleared.
			mode = 0;

			grf.node.getSourceFCS().propagateColors();
			grf.node.propagateFromRoot();
			grf.currentGate = null;
			grf.currentVertex = -1;
			grf.redraw_needed = true;
			updateListeners();
			parent.updateAll();

		}
		else if(mode == 0 && mouse_button == MouseEvent.BUTTON1)
		{
			
			// Ends a gate move; zeroing clickx and clicky makes the next drag start a new anchor.
			grf.currentGate = null;
			grf.currentVertex = -1;
			clickx = 0;
			clicky = 0;
			grf.node.getSourceFCS().propagateColors();
			grf.node.propagateFromRoot();	
			grf.redraw_needed = true;
			updateListeners();
			parent.updateAll();
		
			
		}
		
		
		
		
		
		// Popups open only in mode 0, checked after the branches above may already have reset
		// mode. A release below the bottom margin and right of the left margin opens the x axis
		// menu, left of the margin and above the bottom opens the y menu, and anywhere else,
		// including the bottom-left corner, opens the copy menu.
		if(evt.isPopupTrigger() || evt.isControlDown())
		{
			if(mode==0 && this.node != null)
			{
				if(evt.getY() > grf.getHeight()-this.node.margin  && evt.getX() > this.node.margin)
				{
					xmenu.show(evt.getComponent(), evt.getX(), evt.getY());
				}
				else if(evt.getY() < grf.getHeight()-this.node.margin  && evt.getX()<this.node.margin)
				{
					ymenu.show(evt.getComponent(), evt.getX(), evt.getY());
					
				}
				else
				{
					gmenu.show(evt.getComponent(), evt.getX(), evt.getY());
				}
			}
		}
	
        
	}

	
	/**
	 * Popup with the two copy-to-clipboard items.
	 */
	JPopupMenu gmenu;
	JMenuItem copyMI;
	JMenuItem copyMI2;
	
	
	/**
	 * tn must be non-null because the axis menus read its channel names; node and the Graph are
	 * set only at the end, so the listeners added here must not fire before construction finishes.
	 */
	public Plotter(Gallery parent, TreeNode tn)
	{
		
		
		
		
		this.parent = parent;
		self = this;
		this.addMouseMotionListener(new MouseMotionListener()
	    {
            public void mouseDragged(MouseEvent evt)
            {
            	pmouseDragged(evt);
            }
            
            public void mouseMoved(MouseEvent evt)
            {
            	pmouseMoved(evt);
            }
        });
		
		this.addMouseListener(new MouseAdapter()
        {
            public void mousePressed(MouseEvent evt)
            {        
            	pmousePressed(evt);
            }
            
            public void mouseReleased(MouseEvent evt)
            {
            	pmouseReleased(evt);
	            }
            public void mouseClicked(MouseEvent evt)
            {
            }



           public void mouseEntered(MouseEvent evt)
            {

            }


           public void mouseExited(MouseEvent evt)
           {
           }
		                    
		});
		
		JButton zoomBtn = new JButton(Methods.getImageIcon("Zoom.png"));
		
		zoomBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {        
            	// Zooming can only start from mode 0; the button stays disabled until the zoom
            	// release re-enables it.
            	if(mode == 0)
            	{
            		buttons.get("zoom").setEnabled(false);
            		mode = 1;
            	}
           
           }
		    });
		zoomBtn.setPreferredSize(new Dimension(40,30));
		
		
		
		
		JButton gateBtn = new JButton(Methods.getImageIcon("Gate.png"));
		
		gateBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {        
            	if(mode == 0)
            	{
            		buttons.get("gate").setEnabled(false);
            		// Clears any selected gate so the new polygon starts empty.
            		if(grf.currentGate != null)
            		{
            			grf.currentGate = null;
            			grf.currentVertex = -1;
            			
            			
            		}
            		
            		mode = 2;
            	}
           
           }
		    });
		gateBtn.setPreferredSize(new Dimension(40,30));
        
        // Polygon and rectangle gates are hidden for a histogram (yindex -1); the 1D gate button
        // is hidden otherwise.
        if(tn != null && tn.yindex==-1) {
            gateBtn.setVisible(false);
        }

		JButton rgateBtn = new JButton(Methods.getImageIcon("rGate.png"));
		
		rgateBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {        
            	if(mode == 0)
            	{
            		buttons.get("rgate").setEnabled(false);
            		if(grf.currentGate != null)
            		{
            			grf.currentGate = null;
            			
            			
            		}
            		
            		mode = 3;
            	}

           
           }
		    });
		rgateBtn.setPreferredSize(new Dimension(40,30));
        
        if(tn != null && tn.yindex==-1) {
            rgateBtn.setVisible(false);
        }

		
		
		
		JButton oneDgateBtn =new JButton(Methods.getImageIcon("1Dgate.png"));
		
		oneDgateBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {        
            	if(mode == 0)
            	{
            		buttons.get("1Dgate").setEnabled(false);
            		if(grf.currentGate != null)
            		{
            			grf.currentGate = null;
            			
            			
            		}
            		
            		mode = 4;
            	}

           
           }
		    });
		oneDgateBtn.setPreferredSize(new Dimension(40,30));
        
        if(tn != null && tn.yindex!=-1) {
            oneDgateBtn.setVisible(false);
        }
		

		
		
		JButton undoZoomBtn =new JButton(Methods.getImageIcon("ZoomOut.png"));
		
		
		// Starts disabled; enabledAllButtons turns it on.
		undoZoomBtn.setEnabled(false);

		undoZoomBtn.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent evt)
                {        
                	
                	
                	// Sets both minimums to 1 and re-selects the current axes; the ranges computed
                	// by changeXIndex and changeYIndex replace the zoomed ones.
                	node.ymin = node.xmin = 1;
                	node.changeXIndex(node.xindex);
                	node.changeYIndex(node.yindex);
                	
                	grf.redraw_needed = true;
                	updateUI();
               }
		    });
		
		undoZoomBtn.setPreferredSize(new Dimension(40,30));
		
		
		
		
		
		gmenu = new JPopupMenu();
		copyMI = new JMenuItem("Copy image to clipboard");
		Font calibri = new Font("Calibri", Font.PLAIN, 11);
		copyMI.setFont(calibri);
		gmenu.add(copyMI);
		copyMI.addActionListener(new ActionListener()
	    {
	        public void actionPerformed(ActionEvent evt)
	        {
	        	// Wraps the Graph's image in ImageSelection and places it on the system clipboard.
	        	ImageSelection imgSel = new ImageSelection(grf.getCopyImage());
        		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(imgSel, null);
	        }
	    });
	    copyMI2 = new JMenuItem("Copy histogram to clipboard");
		copyMI2.setFont(calibri);
		gmenu.add(copyMI2);
	    copyMI2.addActionListener(new ActionListener()
	    {
	        public void actionPerformed(ActionEvent evt)
	        {
	        	ImageSelection imgSel = new ImageSelection(grf.getHistogramOnlyImage());
        		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(imgSel, null);
	        }
	    });

		
		
		
		xmenu = new JPopupMenu();
		// One item per channel name, so an item's position in the menu equals the channel index
		// passed to changeXIndex.
		xmenus = new JMenuItem[tn.getSourceFCS().getNames().length];
		for(int i = 0; i< xmenus.length; i++)
		{
			xmenus[i] =new JMenuItem(tn.getSourceFCS().getNames()[i]);
			xmenus[i].setFont(calibri);
			xmenu.add(xmenus[i]);
			xmenus[i].addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent evt)
                {
                	node.changeXIndex(xmenu.getComponentIndex( (Component) evt.getSource()));
                	
                	grf.redraw_needed = true;
                	updateUI();
                	stats.refresh();
                }
		    });
		}
		xmenu.setFont(new Font("Calibri", Font.PLAIN, 8));
		
		ymenu = new JPopupMenu();
		// One extra leading item, "Histogram", so item i selects channel i-1 and item 0 selects
		// yindex -1.
		ymenus = new JMenuItem[tn.getSourceFCS().getNames().length+1];
		for(int i = 0; i< ymenus.length; i++)
		{
			if(i!=0)
			{
				ymenus[i] =new JMenuItem(tn.getSourceFCS().getNames()[i-1]);
			}
			else
				ymenus[i] =new JMenuItem("Histogram");
				
			ymenus[i].setFont(calibri);
			ymenu.add(ymenus[i]);
			ymenus[i].addActionListener(new ActionListener()
	        {
	            public void actionPerformed(ActionEvent evt)
	            {
	            	
	            	int index = ymenu.getComponentIndex( (Component) evt.getSource());
		
	            	if(index !=0)
	            	{
	            		node.changeYIndex(index-1);
	
	            		// In mode 0 all three gate buttons end up enabled; in any other mode the
	            		// 1D button is left disabled for a 2D plot, and polygon and rectangle are
	            		// left disabled for a histogram.
	            		buttons.get("rgate").setEnabled(true);
	            		buttons.get("gate").setEnabled(true);
	            		buttons.get("1Dgate").setEnabled(false);
	            		ylog.setEnabled(true);
	            		
				if(mode == 0) {
	            		buttons.get("rgate").setEnabled(true);
	            		buttons.get("gate").setEnabled(true);
	            		buttons.get("1Dgate").setEnabled(true);
				}	
	            	}
	            	else
	            	{
	            		node.changeYIndex(-1);

	            		buttons.get("rgate").setEnabled(false);
	            		buttons.get("gate").setEnabled(false);
	            		buttons.get("1Dgate").setEnabled(true);
	            		ylog.setEnabled(false);
				if(mode == 0){
                            		buttons.get("rgate").setEnabled(true);
                            		buttons.get("gate").setEnabled(true);
                            		buttons.get("1Dgate").setEnabled(true);

				}
	            	}
	                	grf.redraw_needed = true;
	                	stats.refresh();
	                	// updateDrawParams then enables all buttons and sets their visibility from
	                	// the new yindex.
	                	updateDrawParams();
	                	updateUI();
	                	
	         
	                    
	            }
			    });
		}
		ymenu.setFont(new Font("Calibri", Font.PLAIN, 8));
		
		
		
		bottom = new JPanel();
		bottom.setLayout(new FlowLayout(FlowLayout.LEFT,1,1));
		
		bottom.add(gateBtn);
		bottom.add(rgateBtn);
		bottom.add(oneDgateBtn);
		bottom.add(zoomBtn);
		bottom.add(undoZoomBtn);



		buttons.put("gate",gateBtn);
		buttons.put("rgate", rgateBtn);
		buttons.put("1Dgate", oneDgateBtn);
		buttons.put("zoom",zoomBtn);
		buttons.put("undozoom",undoZoomBtn);
		
		
		
		Font f= calibri;
		
		gateBtn.setFont(f);
		zoomBtn.setFont(f);
		undoZoomBtn.setFont(f);
		
		xlog = new JCheckButton(Methods.getImageIcon("xlogu.png"),Methods.getImageIcon("xlogc.png"));
		ylog = new JCheckButton(Methods.getImageIcon("ylogu.png"),Methods.getImageIcon("ylogc.png"));
		xlog.setEnabled(false);
		ylog.setEnabled(false);
		
		// These stay disabled until updateDrawParams or enabledAllButtons runs.
		gateBtn.setEnabled(false);		
		rgateBtn.setEnabled(false);
		zoomBtn.setEnabled(false);

		bottom.add(xlog);
		
		
		xlog.addActionListener(new java.awt.event.ActionListener() {
    			public void actionPerformed(java.awt.event.ActionEvent evt) {

				if(xlog != null && node != null)
				{

					// The listener flips the toggle's selected state itself and copies it into the
					// node's log flag.
					xlog.setSelected(!xlog.isSelected());
					
					node.xlog = xlog.isSelected();
					grf.redraw_needed = true;
					updateUI();
				
				}

    			}
		});
		
		xlog.setPreferredSize(new Dimension(40,30));
		
		ylog.addActionListener(new java.awt.event.ActionListener() {
    			public void actionPerformed(java.awt.event.ActionEvent evt) {

					if(ylog != null && node != null)
					{
                    	
						ylog.setSelected(!ylog.isSelected());
						
                    	node.ylog = ylog.isSelected();    
						grf.redraw_needed = true;
						updateUI();
						
					}

    			}
		});
		ylog.setPreferredSize(new Dimension(40,30));
		
		bottom.add(ylog);

    	this.setLayout(new BorderLayout(1,1));
	
		JPanel bigbottom = new JPanel( new GridLayout(2,1));
		
		stats = new StatsBox(tn);
		
		bigbottom.add(stats);
		bigbottom.add(bottom);
		
		this.add(bigbottom,BorderLayout.SOUTH);
		// node must be set before initializeGraph, because the Graph is built from it.
		node = tn;
		this.initializeGraph();
	 	this.add(grf,BorderLayout.CENTER);
	 	
	}
        
    /**
    * This is called by the mouseReleased method. By default it does nothing
    * But a child class that needs to update listeners for the currentGate when its
    * finished can do so by overriding this.
    */
    protected void updateGateListeners(Gate currentGate)
    {
        // do nothing
    }

	/**
	 * Syncs the log toggles and menu labels with the node, enables every button, shows the gate
	 * buttons that fit the plot type, and points the Graph at the current node.
	 */
	public void updateDrawParams()
	{
		 
		xlog.setSelected(node.xlog);
		ylog.setSelected(node.ylog);
		
		xlog.setEnabled(true);
		ylog.setEnabled(true);
		// The y menu items are offset by one for the Histogram entry; the loop expects the channel
		// count to match the one the menus were built with.
		for(int i = 0; i< xmenus.length; i++)
		{
			xmenus[i].setText((node.getSourceFCS().getNames()[i]));
			ymenus[i+1].setText((node.getSourceFCS().getNames()[i]));
		}
		enabledAllButtons();
		if(node.yindex == -1)
		{
			getButton("1Dgate").setVisible(true);
			ylog.setVisible(false);
			getButton("gate").setVisible(false);
			getButton("rgate").setVisible(false);
            
		}
		else
		{

			ylog.setVisible(true);
			getButton("1Dgate").setVisible(false);
			getButton("gate").setVisible(true);
			getButton("rgate").setVisible(true);

		}
		
		grf.node = node;
		grf.redraw_needed = true;
		grf.updateUI();
	}
	
	/**
	 * An unknown name returns a new JButton that is not in the panel, so callers never receive
	 * null.
	 */
	public JButton getButton(String name)
	{
		if(buttons.get(name) != null)
			return buttons.get(name);
		else
			return new JButton();
	}
	
	/**
	 * Also enables the undo-zoom button, which starts disabled.
	 */
	public void enabledAllButtons()
	{
		Iterator<JButton> itr = buttons.values().iterator();
		while(itr.hasNext())
		{
			itr.next().setEnabled(true);
		}
		
	}
	
	public void disableAllButtons()
	{
		Iterator<JButton> itr = buttons.values().iterator();
		while(itr.hasNext())
		{
			itr.next().setEnabled(false);
		}
		
	}
	
	
}
