/*
 * Models a gate over event parameters. It is either a polygon in the plane of parameters x and y
 * (gatetype 0 or 1) or a closed range on parameter x (gatetype 2). A 1D gate keeps its bounds in
 * the first vertex, xpoints[0] and ypoints[0], and uses y as a vertical position instead of a
 * parameter index. Membership tests, translation, vertex adjustment and distance lookups each
 * branch on gatetype to reach either the polygon or the range.
 */
package common;

import java.awt.Color;
import java.util.Iterator;
import java.util.LinkedList;

//////////////////////////
public class Gate{
//////////////////////////

	public String name = "";
	
	/**
	 * For 2D gates these are parameter indices into an event. For 1D gates only x is an index, and
	 * y is the height of the range segment.
	 */
	public int x, y;
	
	public DoublePolygon p = new DoublePolygon();
	public Color c = Color.BLACK;
	
	public boolean logx, logy;

	public int gatetype = 0;  // 0, 1 are 2d, 2 is 1d

	public Gate(int xIndex, boolean logx, double min, double yvalue, String name){
		gatetype = 2;
		x = xIndex;
		y = (int)yvalue;
		this.logx = logx;
		this.name = name;
		// Both bounds start at min, so the range holds only min until update1DMax sets the upper
		// bound.
		p.addPoint(min, min);
	}
	
	public boolean checkInside(Point pt){
		
		try{
			if(gatetype < 2){
				return inside(pt.ps[x], pt.ps[y]);
			}
			return inside(pt.ps[x]);
		}
		catch(Exception e){}
		
		return false;

	}

	@Override
	public Gate clone(){
		Gate clone = new Gate(x, y, logx, logy, new String(name), c.getRGB());
		// The 2D constructor leaves gatetype at 0, so the 1D type is copied explicitly.
		if(gatetype == 2){ clone.gatetype = 2;}
		for(int i = 0; i < p.xpoints.length; i++){
			clone.addPoint(p.xpoints[i], p.ypoints[i]);
		}
		
		return clone;
	}
	
	public void update1DMax(double max) {
		if(gatetype == 2) {
			p.ypoints[0] = max;
		}
		// The swap keeps xpoints[0] as the lower bound. For example, bounds (5, 2) become (2, 5).
		if(p.ypoints[0] < p.xpoints[0]) {
			double temp = p.xpoints[0];
			p.xpoints[0] = p.ypoints[0];
			p.ypoints[0] = temp;
		}
	}

	public Gate(int xIndex, int yIndex, boolean logx, boolean logy, String name, int col){
		this.logx = logx;
		this.logy = logy;
		
		x = xIndex;
		y = yIndex;
		
		this.name = name;
		c = new Color(col);
	
	}

	public void setGateType(int type){
		gatetype = type;
	}
	
	public LinkedList<Point> getGatedPoints(LinkedList<Point> ppoints){
		LinkedList<Point> result = new LinkedList<Point>();
		
		// A 2D gate with fewer than 3 vertices encloses no area, so nothing passes.
		if(p.getNpoints() < 3 && gatetype < 2){
			return new LinkedList<Point>();
		}
		
		Iterator<Point> itr = ppoints.iterator();
		while(itr.hasNext()){
			// This local p shadows the polygon field inside the loop.
			Point p = itr.next();

			if(gate(p.ps)){
				result.add(p);
			}
		}
		return result;
	}
	
	public void addPoint(double xv, double yv){
		p.addPoint(xv, yv);
	}

	/**
	 * Both bounds shift by dx, while dy moves only the segment height.
	 */
	private void translate1D(double dx, double dy) {
		p.xpoints[0] += dx;
		p.ypoints[0] += dx;
		y += dy;
		System.err.println("Translating");
	}

	public void translate(double x, double y){
		if(gatetype < 2){
			p.translate(x, y);
		}
		else{
			translate1D(x,y);
		}
	}
	
	public void adjust(int index, double x, double y){

		if(gatetype < 2){
			p.adjust(index, x, y);
		}
		else{
			// index picks which bound moves, and y becomes the new segment height.
			p.adjust1D(index, x);
			this.y = (int)y;
		}

	}
	
	public double getDistanceToGate(double px, double py, double xmax, double ymax, double xmin, double ymin){
		if(gatetype < 2){
			return p.getMinimumDistanceToSegments(px, py, xmax, ymax, xmin, ymin);
		}
		else{
			// Measures against the horizontal segment from (lower bound, y) to (upper bound, y).
			return p.distanceToSegment(p.xpoints[0], y, p.ypoints[0], y, px, py, xmax, ymax, xmin, ymin);
		}
	}
	
	public int getClosestVertexWithinD(double px, double py, double xmax, double ymax, double xmin, double ymin, double d){
		if(gatetype < 2){
			return p.getClosestVertexWithinD(px, py, xmax, ymax, xmin, ymin, d);
		}
		else{
			double mind = p.distanceToVertext(p.xpoints[0], this.y, px, py, xmax, ymax, xmin, ymin, d);
			double maxd = p.distanceToVertext(p.ypoints[0], this.y, px, py, xmax, ymax, xmin, ymin, d);
			System.err.println("min d " + mind + " max d " + maxd);
			// Returns 0 for the lower-bound vertex when it is strictly closer and 1 otherwise, so
			// ties pick 1.
			if(mind < maxd){
				return 0;
			}else{
				return 1;
			}
		}
	}
	
	
	public boolean deletePoint(int index){
		if(index >= p.getNpoints()){
			return false;
		}
		else if(p.getNpoints() <= 3){
			return false;
		}
		else{
			p.deletePoint(index);
		}
		return true;
	}


	public boolean inside(double val) {
		// Both bounds are inclusive and may be stored in either order. For example, bounds (8, 3)
		// accept both 3 and 8.
		double min = Math.min(p.xpoints[0], p.ypoints[0]);
		double max = Math.max(p.xpoints[0], p.ypoints[0]);
		if(val >= min && val <= max) {
			return true;
		}
		return false;
	}


	public boolean inside(double xv, double yv){
		return p.inside(xv, yv);
	}


	public boolean gate(int[] event){
		
		double xv = event[x];
		// For a 1D gate only event[x] is tested.
		double yv = event[0];
		if(gatetype < 2){
			yv = event[y];
			return inside(xv,yv);
		}
		else{
			return inside(xv);
		}
		
		
	}
	
	
	/**
	 * Overwrites the newest vertex in place, which needs at least one vertex to exist.
	 */
	public void updateLastPoint(double pointx, double pointy){
		
		p.xpoints[p.getNpoints() - 1] = pointx;
		p.ypoints[p.getNpoints() - 1] = pointy;
	}
	
}
