/*
 * Shows a grid of Plotter panels on a white background, and draws the subclass's instructions
 * while there are no plots. Each plot belongs to a TreeNode. makeCurrentPlot finds the plot for a
 * node or creates and adds one, and removeGraph drops plots. Both adding and removing end in
 * repackGraphs, which re-adds the panels in list order under a left-aligned FlowLayout.
 * current_plot follows the selection and is reassigned on each add and when the selected plot is
 * removed.
 */
package common;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.ArrayList;

import javax.swing.JPanel;

////////////////////////////////////////////////////////////////////////////////
public abstract class Gallery extends JPanel{
////////////////////////////////////////////////////////////////////////////////

	protected ArrayList<Plotter> plots = new ArrayList<Plotter>();
	protected Plotter current_plot = null;
	protected GUIGuts owner;

	public Gallery(GUIGuts owner){
		this.owner = owner;
	}

	public ArrayList<Plotter> getPlots(){
		return plots;
	}

	public Plotter getCurrent_plot(){
		return current_plot;
	}


	@Override
	public void paintComponent(Graphics g) {
	    super.paintComponent(g);
	    Graphics2D g2 = (Graphics2D)g;
	    g2.setColor(Color.WHITE);
	    g2.fillRect(0, 0, this.getWidth(), this.getHeight());

	    if(plots.size() == 0){
	    	drawInstructions(g2);
	    }

	}

	public abstract void drawInstructions(Graphics2D g2);

	/**
	 * Matches by node, so at most one plot is reused per node. A new plot becomes current through
	 * addNewGraph before its draw parameters are updated.
	 */
	public void makeCurrentPlot(TreeNode tn){
		boolean found = false;
		for(int i = 0; i < plots.size(); i++){
			if(plots.get(i).node != null && plots.get(i).node.equals(tn)){
				current_plot = plots.get(i);
				found = true;
				break;
			}
		}

		if(!found){
			
			Plotter p = new Plotter(this, tn);
			this.addNewGraph(p);
			current_plot = p;
		}

		
		current_plot.updateDrawParams();
	}

	public void removeGraph(TreeNode tn, boolean children){
		// Descendants are removed depth-first before the node itself.
		if(children){
			for(TreeNode t: tn.leaves){
				removeGraph(t, children);
			}
		}
		for(int i = 0; i < plots.size(); i++){
			if(plots.get(i).node.equals(tn)){
				// When the removed plot is selected, selection moves to the next plot, or to the
				// previous one if it was last, or to null if none remain.
				if(current_plot.equals(plots.get(i))){
					if(i == plots.size() - 1){
						if(i > 0){
							current_plot = plots.get(i-1);
						}
						else{
							current_plot = null;
						}
					}
					else{
						current_plot = plots.get(i + 1);
					}
				}
				plots.remove(i);
				break;
			}
		}
		repackGraphs();
	}

	public void addNewGraph(Plotter p){
		// A duplicate is ignored, so it is not registered with the owner twice. The 320x350 size
		// matches the cell size used by repackGraphs.
		if(!plots.contains(p)){
			plots.add(p);
			p.registerPlotterListener(this.owner);
			p.setPreferredSize(new Dimension(320, 350));
			repackGraphs();
			current_plot = p;
		}
	}

	public void repackGraphs(){
		// The column count is the visible width divided by 320, with a minimum of 1. Example:
		// width 700 gives 2 columns, and 5 plots need ceil(2.5) = 3 rows, giving a 640x1050
		// preferred size.
		int graph_width = this.getVisibleRect().width/320;
		removeAll();
		setLayout(new FlowLayout(FlowLayout.LEFT, 1, 1));

		if(graph_width == 0){
			graph_width = 1;
		}

		Dimension d = new Dimension(320*graph_width, 350*(int)Math.ceil(((double)plots.size()/(double)graph_width)));
		setPreferredSize(d);
		System.err.println("D:" + d.width + " " + d.height + " grpah_width = " + graph_width);

		for(int i = 0; i < plots.size(); i++){
			add(plots.get(i));
		}

		invalidate();
		updateUI();

	}
	
	public void updateAll(){
		for(int i = 0; i < plots.size(); i++){
			plots.get(i).grf.redraw_needed = true;
			plots.get(i).grf.updateUI();
			plots.get(i).stats.refresh();
		}
		updateUI();
	}

	public void clearPlots(){
		plots.clear();
	}

	public void setCurrent_plot(Plotter p) {
		current_plot = p;
	}
	
	public void refreshAllStats(){
		for(Plotter p: plots){
			p.stats.refresh();
		}
	}

}
