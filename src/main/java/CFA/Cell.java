/*
 * Models one cell outline as a closed polygon of floating-point vertices that is pulled toward
 * edges in a gradient array by an active-contour loop and then measured. A caller is expected to
 * run resetOptimization first. It reorders the vertices into a single ring and fills the
 * per-vertex velocity list, which iterate reads by vertex index on each later call until it
 * returns false. backup and loadBackup snapshot and restore vertex positions, and saveSelf and the
 * Scanner constructor write and read a two-line text form. inside, getAreaPoints, getArea,
 * getCompactness and getCenter derive geometry from the current vertices.
 */
package CFA;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Scanner;

 public class Cell {

	/**
	 * Vertex order defines the outline: each vertex joins the next, and the last joins the first.
	 */
	ArrayList<DoublePoint> points = new ArrayList<DoublePoint>();
	/**
	 * Number of iterate calls since the last resetOptimization; it sets how strongly iterate damps
	 * velocities.
	 */
	int counter = 0;
	/**
	 * One velocity per vertex, matched by index; iterate calls get(p), so this must be filled by
	 * resetOptimization before the first iterate.
	 */
	ArrayList<DoublePoint> velocities = new ArrayList<DoublePoint>();
	/**
	 * Only changes the header word that saveSelf writes.
	 */
	boolean placeholder = false;
	
	/**
	 * getOutputString writes these values in sorted key order, without the keys.
	 */
	HashMap<String, Double> stats = new HashMap<String, Double>();
	
	private ArrayList<DoublePoint> backuppoints = new ArrayList<DoublePoint>();
	
	/**
	 * Copies each vertex, so moving points later leaves the snapshot unchanged.
	 */
	public void backup()
	{
		backuppoints.clear();
		for(DoublePoint dp : points)
		{
			backuppoints.add(new DoublePoint(dp.x, dp.y));
		}
	}
	/**
	 * Clones from the snapshot again, so one backup can be restored any number of times.
	 */
	public void loadBackup()
	{
		points.clear();
		for(DoublePoint dp : backuppoints)
		{
			points.add(dp.clone());
		}
	}
	/**
	 * Writes the header line, then every vertex as "x,y" joined by ';'; for example (1,2),(3,4)
	 * gives "1.0,2.0;3.0,4.0". An empty outline throws at points.get(0).
	 */
	public void saveSelf(PrintWriter writer)
	{
		if(placeholder)
		{
			writer.println("Placeholder");
		}
		else
		{
			writer.println("Cell");
		}
		String pointLine = points.get(0).x + "," + points.get(0).y;
		for(int i = 1; i<points.size(); i++)
		{
			pointLine += ";" + points.get(i).x + "," + points.get(i).y;
		}
		writer.println(pointLine);
	}
	/**
	 * Skips lines until one holds ';', so header lines are passed over, and a line for a single
	 * vertex, which has no ';', is passed over too.
	 */
	public Cell(Scanner scanner, boolean placeholder)
	{
		this.placeholder = placeholder;
		String line = scanner.nextLine();
		while(!line.contains(";"))
		{
			line = scanner.nextLine();
		}
		String[] segments = line.split(";");
		for(int i = 0; i<segments.length; i++)
		{
			String[] coords = segments[i].split(",");
			points.add(new DoublePoint(Double.parseDouble(coords[0]), Double.parseDouble(coords[1])));
		}
	}
	/**
	 * Keeps the caller's list itself, so later changes to that list show in this cell.
	 */
	public Cell(ArrayList<DoublePoint> points)
	{
		this.points = points;
	}
	/**
	 * Places vertices on a circle of radius r around (x, y), stepping the angle by 0.2π;
	 * velocities stays empty until resetOptimization.
	 */
	public Cell(int x, int y, double r, boolean placeholder)
	{
		for(double theta = 0; theta< Math.PI*2; theta+=Math.PI*0.2)
		{
			points.add(new DoublePoint(x+r*Math.cos(theta), y+r*Math.sin(theta)));
		}
		this.placeholder = placeholder;
	}
	
	static final double k = 3, k3 = 2;
	
	public boolean iterate(int[][] gradient, double expectedArea, double areaStrength, LinkedList<Cell> nearby, int annealing)
	{
		return iterate(gradient, expectedArea, areaStrength, nearby, annealing, 1);
	}
	
	public boolean iterate(int[][] gradient, double expectedArea, double areaStrength, LinkedList<Cell> nearby, int annealing, int edgeMultiplier)
	{
		// Radius of a circle with the expected area, floored at 2; for example an area of 314.15
		// gives 10.
		double expectedRadius = Math.sqrt(expectedArea/3.1415);
		if(expectedRadius<2)
		{
			expectedRadius = 2;
		}
		DoublePoint center = getCenter();
		
		boolean changing = false;
		// Incremented before damping, so the first call after a reset damps by exactly 1.
		counter++;
		for(int p = 0; p < points.size(); p++)
		{
			//Get Image Force
			DoublePoint dp = points.get(p);
			DoublePoint force = DoublePoint.getORIGIN();
			int pointx = (int) Math.round(dp.x);
			int pointy = (int) Math.round(dp.y);
			int forceCount = 0;
			int searchRadius = 3;
			// Samples a 7×7 window around the rounded vertex; the centre is skipped because its
			// offset is zero.
			for(int i = -searchRadius; i<=searchRadius; i++)
			{
				for(int j = -searchRadius; j<=searchRadius; j++)
				{
					// Samples outside the gradient array throw and are skipped, so forceCount
					// counts only in-range samples.
					try
					{
						if(i==0&&j==0)
						{
							continue;
						}
						DoublePoint to = new DoublePoint(i, j);
						to.multiply(edgeMultiplier/dp.squaredDistance(i, j));
						to.multiply(3*gradient[pointx+i][pointy+j]);
						force.add(to);
						forceCount++;
					}
					catch(Exception e)
					{
						// out-of-bounds samples are skipped
					}
				}
			}
			
			//Get line force
			int left = p-1;
			if(left<0)
			{
				left = points.size()-1;
			}
			int right = (p+1)%points.size();
			
			DoublePoint neighbour = points.get(left);
			double d = dp.distanceTo(neighbour);
			// For n vertices the ideal edge is expectedRadius·(1−cos(2π/(n−2))); with n=10 and
			// radius 10 that is 10·(1−cos(π/4)) ≈ 2.93.
			double theta = 2*Math.PI/(points.size()-2);
			double idealLength = expectedRadius*(-Math.cos(theta)+1)*1.0;
			double ddl = Math.pow(d - idealLength, 2);
			double kpoint = 5;
			// The pull has magnitude 5·(d−ideal)²; the sign chooses its direction. With d=4 and
			// ideal 2.93 the vertex is pulled toward its neighbour by about 5.7.
			if(d-idealLength>0)
			{
				//force toward neighbour
				force.add(neighbour.minus(dp).normalized().scale(kpoint*ddl));
			}
			else
			{
				//force away neighbour
				force.add(neighbour.minus(dp).normalized().scale(-kpoint*ddl));
			}
			
			neighbour = points.get(right);
			d = dp.distanceTo(neighbour);
			double ddr = Math.pow(d - idealLength, 2);
			if(d-idealLength>0)
			{
				//force toward neighbour
				force.add(neighbour.minus(dp).normalized().scale(kpoint*ddr));
			}
			else
			{
				//force away neighbour
				force.add(neighbour.minus(dp).normalized().scale(-kpoint*ddr));
			}
			
			// Only the image and edge-length forces are averaged; the area and neighbour forces
			// added below keep their full size.
			if(forceCount>0)
			{
				force.multiply(1/(double)forceCount);
			}
			
			//Get area force
			double area = getArea();
			// Outlines under 5 always expand, even when expectedArea is smaller; an area exactly
			// equal to expectedArea adds no area force.
			if(area<expectedArea || area<5)
			{
				//expand proportional to area deficit
				DoublePoint vector = dp.minus(center);
				force.add(vector.normalized().scale(areaStrength*Math.abs(area-expectedArea)));
			}
			else if(area>expectedArea)
			{
				//contract proportional to area surplus
				DoublePoint vector = dp.minus(center);
				force.add(vector.normalized().scale(-areaStrength*Math.abs(area-expectedArea)));
			}
			
			//Get near-cell force
			if(nearby != null && nearby.size()>0)
			{
				for(Cell n : nearby)
				{
					if(!n.equals(this))
					{
						DoublePoint c2 = n.getCenter();
						double squaredDistance = c2.squaredDistance(center);
						double rad2 = Math.sqrt(n.getArea()/3.141);
						// Cells count as near when their centres are closer than
						// √2·(rad2+expectedRadius); each such cell pushes this vertex away from
						// its centre with magnitude 2 over their squared distance.
						if(squaredDistance<2*(rad2+expectedRadius)*(rad2+expectedRadius))
						{
							DoublePoint from = dp.minus(c2).normalized().scale(2/dp.squaredDistance(c2));
							force.add(from);
						}
					}
				}
			}
			
			// Velocities persist between calls, so force builds up as momentum until it is damped
			// below.
			velocities.get(p).add(force);
		}
		
		for(int p = 0; p<velocities.size(); p++)
		{
			// The factor (annealing+1)/(annealing+counter) shrinks as calls accumulate; with
			// annealing 10 at the 21st call it is 11/31 ≈ 0.35.
			velocities.get(p).multiply((double)(annealing+1)/(annealing+counter));
			// A velocity above 1 is halved only once, so it can still exceed 1 after this.
			if(velocities.get(p).magnitude() > 1)
			{
				velocities.get(p).multiply(0.5);
			}
			points.get(p).add(velocities.get(p));
			// The result is false only when every velocity is at most 0.005, which lets a caller
			// loop until the outline settles.
			if(velocities.get(p).magnitude()>0.005)
			{
				changing = true;
			}
		}
		return changing;
	}
	
	/**
	 * Reorders vertices into one ring. The pairs nearest first become edges while both ends have
	 * under two; each vertex left open is then inserted into the nearest edge; finally a walk from
	 * vertex 0 follows the stored neighbour pairs.
	 */
	public void circularize()
	{
		ArrayList<DoublePoint> newpoints = new ArrayList<DoublePoint>();
		ArrayList<DoublePoint> pts = points;
		ArrayList<ShortPoint> sortedConnections = new ArrayList<ShortPoint>();
		ArrayList<Double> distances = new ArrayList<Double>();
		// Insertion-sorts all n(n−1)/2 vertex pairs by squared distance, ascending.
		for(int i = 0; i<pts.size(); i++)
		{
			for(int j = i+1; j<pts.size(); j++)
			{
				double d = pts.get(i).squaredDistance(pts.get(j));
				int ind = 0;
				while(ind < sortedConnections.size() && distances.get(ind)<d)
				{
					ind++;
				}
				sortedConnections.add(ind, new ShortPoint(i,j)); 
				distances.add(ind, d);
			}
		}
		int[] edgeCounts = new int[pts.size()];
		// Maps each vertex to its two neighbours; -1 fills the second slot while it has only one.
		HashMap<Integer, ShortPoint> directions = new HashMap<Integer, ShortPoint>();
		ArrayList<ShortPoint> edges = new ArrayList<ShortPoint>();
		while(sortedConnections.size()>0)
		{
			ShortPoint next = sortedConnections.remove(0);
			if(edgeCounts[next.x]<2&&edgeCounts[next.y]<2)
			{
				edgeCounts[next.x]++;
				edgeCounts[next.y]++;
				if(directions.get((int)next.x)!=null)
				{
					directions.put((int)next.x, new ShortPoint(directions.get((int)next.x).x,next.y));
				}
				else
				{
					directions.put((int)next.x, new ShortPoint(next.y,-1));
				}
				if(directions.get((int)next.y)!=null)
				{
					directions.put((int)next.y, new ShortPoint(directions.get((int)next.y).x,next.x));
				}
				else
				{
					directions.put((int)next.y, new ShortPoint(next.x,-1));
				}
				edges.add(next);
			}
		}
		ArrayList<Integer> openPoints = new ArrayList<Integer>();
		for(int i = 0; i<edgeCounts.length; i++)
		{
			if(edgeCounts[i]<2)
			{
				openPoints.add(i);
			}
		}
		DoublePoint center = getCenter();
		// Each pass takes the open vertex nearest the centre and splits the accepted edge whose
		// ends are nearest it on average, replacing that edge with two.
		while(openPoints.size()>0)
		{
			double best = 99999999;
			int bestId = -1;
			for(int i = 0; i<openPoints.size(); i++)
			{
				double d = pts.get(openPoints.get(i)).squaredDistance(center);
				if(d<best)
				{
					best = d;
					bestId = openPoints.get(i);
				}
			}
			ShortPoint bestEdge = edges.get(0);
			best = 999999999;
			for(int i = 0; i<edges.size(); i++)
			{
				double d = 0.5*( pts.get(edges.get(i).x).distanceTo( pts.get(bestId) ) + pts.get(edges.get(i).y).distanceTo( pts.get(bestId) ) );
				if(d<best)
				{
					best = d;
					bestEdge = edges.get(i);
				}
			}
			int xPrev = directions.get((int)bestEdge.x).x;
			int xNext = directions.get((int)bestEdge.x).y;
			int yPrev = directions.get((int)bestEdge.y).x;
			int yNext = directions.get((int)bestEdge.y).y;
			if(xPrev == bestEdge.y)
			{
				directions.put((int)bestEdge.x, new ShortPoint(bestId, xNext));
			}
			else
			{
				directions.put((int)bestEdge.x, new ShortPoint(xPrev, bestId));
			}
			if(yPrev == bestEdge.x)
			{
				directions.put((int)bestEdge.y, new ShortPoint(bestId, yNext));
			}
			else
			{
				directions.put((int)bestEdge.y, new ShortPoint(yPrev, bestId));
			}
			directions.put(bestId, new ShortPoint(bestEdge.x, bestEdge.y));
			openPoints.remove(openPoints.indexOf(bestId));
			edges.remove(bestEdge);
			edges.add(new ShortPoint(bestEdge.x, bestId));
			edges.add(new ShortPoint(bestId, bestEdge.y));
		}
		//Should have a full path here
		int current = 0;
		int previous = -1;
		// Each step moves to the stored neighbour that is not the one just left; reaching -1
		// prints "!" and the next get throws.
		while(newpoints.size()<pts.size())
		{
			if(current==-1)
			{
				System.err.println("!");
			}
			newpoints.add(pts.get(current).clone());
			ShortPoint sp = directions.get(current);
			if(sp.x != previous)
			{
				previous = current;
				current = sp.x;
			}
			else
			{
				previous = current;
				current = sp.y;
			}
		}
		// points is replaced only after the walk finishes, so an exception anywhere above leaves
		// the outline as it was.
		this.points = newpoints;
	}
	/**
	 * Exceptions from circularize are discarded, keeping the old vertex order. Velocities are then
	 * zeroed, and counter restarts the damping schedule.
	 */
	public void resetOptimization()
	{
		try
		{
			circularize();
		}
		catch(Exception e)
		{
			
		}
		// When the list is shorter it gains one zero vector per vertex; otherwise each existing
		// entry is set to zero.
		if(velocities.size()<points.size())
		{
			for(int i = 0; i<points.size(); i++)
			{
				velocities.add(DoublePoint.getORIGIN());
			}
		}
		else
		{
			for(int i = 0; i<velocities.size(); i++)
			{
				velocities.get(i).x = 0;
				velocities.get(i).y = 0;
			}
		}
		counter = 0;	
	}
	/**
	 * Tests a point with a horizontal line through it. Points outside or on the bounding box are
	 * rejected at once.
	 */
	public boolean inside(double x, double y)
	{
		double miny = 9999999, minx = 9999999;
		double maxy = -999999, maxx = -999999;
		for(DoublePoint dp : points)
		{
			if(dp.x < minx)
			{
				minx = dp.x;
			}
			if(dp.x > maxx)
			{
				maxx = dp.x;
			}
			if(dp.y < miny)
			{
				miny = dp.y;
			}
			if(dp.y > maxy)
			{
				maxy = dp.y;
			}
		}
		if(x>minx&&x<maxx&&y>miny&&y<maxy)
		{
			//Try to intersect with enough segments to determine answer.
			//If point is on edge, register as true
			int left = 0;
			int right = 0;
			for(int i = 0; i<points.size()-1; i++)
			{
				// Uses each edge once, including the closing edge below; a vertical edge running
				// through the point counts as inside at once.
				int result = intersect(points.get(i).x, points.get(i).y, points.get(i+1).x, points.get(i+1).y, x, y);
				if(result == -1)
				{
					left++;
				}
				else if(result == 1)
				{
					right++;
				}
				else if(result == 0)
				{
					return true;
				}
			}
			int result = intersect(points.get(points.size()-1).x, points.get(points.size()-1).y, points.get(0).x, points.get(0).y, x, y);
			if(result == -1)
			{
				left++;
			}
			else if(result == 1)
			{
				right++;
			}
			else if(result == 0)
			{
				return true;
			}
			// Only odd crossing counts on both sides count as inside.
			if(left%2==1&&right%2==1)
			{
				return true;
			}
			return false;
		}
		return false;
	}
	/**
	 * Returns "" when stats is empty.
	 */
	public String getOutputString()
	{
		StringBuilder sb = new StringBuilder();
		LinkedList<String> keyList = new LinkedList<String>();
		for(String key : stats.keySet())
		{
			keyList.add(key);
		}
		Collections.sort(keyList);
		for(String key : keyList)
		{
			if(sb.length()>0)
			{
				sb.append(',');
			}
			sb.append(stats.get(key));
		}
		return sb.toString();
	}
	/**
	 * Lists the integer pixels inside the outline and then grows the set by dilations
	 * four-neighbour steps, or shrinks it when dilations is negative.
	 */
	public LinkedList<ShortPoint> getAreaPoints(int dilations)
	{
		int miny = 9999999, minx = 9999999;
		int maxy = -999999, maxx = -999999;
		for(DoublePoint dp : points)
		{
			if(dp.x < minx)
			{
				minx = (int)(dp.x);
			}
			if(dp.x > maxx)
			{
				maxx = (int)(dp.x);
			}
			if(dp.y < miny)
			{
				miny = (int)(dp.y);
			}
			if(dp.y > maxy)
			{
				maxy = (int)(dp.y);
			}
		}
		// No vertices leave the extremes at their start values, so the size is negative and an
		// empty list returns.
		if(maxx - minx + 1>0&&maxy - miny + 1>0)
		{
			boolean[][] grid;
			if(dilations>=0)
			{
				// Pads each side by dilations so the grown shape fits; for example dilations 2 on
				// a 5×4 box gives 9×8.
				grid = new boolean[maxx - minx + 1+dilations*2][maxy - miny + 1+dilations*2];
			}
			else
			{
				grid = new boolean[maxx - minx + 1][maxy - miny + 1];
			}
			LinkedList<ShortPoint> areaPoints = new LinkedList<ShortPoint>();
			for(int i = 0; i < maxx - minx + 1; i++)
			{
				for(int j = 0; j < maxy - miny + 1; j++)
				{
					if(inside(i+minx,j+miny))
					{
						grid[i+Math.max(0, dilations)][j+Math.max(0, dilations)] = true;
					}
				}
			}
			//To reach here, dilations must be an integer >=0, or <0 to erode
			if(dilations>=0)
			{
				for(int d = 0; d < dilations; d++)
				{
					// Copies the grid first so each step grows only from the last step's pixels.
					boolean[][] last = new boolean[grid.length][];
					for(int i = 0; i < grid.length; i++)
					{
						last[i] = grid[i].clone();
					}
					for(int i = 0; i < grid.length; i++)
					{
						for(int j = 0; j < grid[i].length; j++)
						{
							try
							{
								if(last[i-1][j])
								{
									grid[i][j] = true;
								}
							}
							catch(Exception e)
							{
								
							}
							try
							{
								if(last[i+1][j])
								{
									grid[i][j] = true;
								}
							}
							catch(Exception e)
							{
								
							}
							try
							{
								if(last[i][j-1])
								{
									grid[i][j] = true;
								}
							}
							catch(Exception e)
							{
								
							}
							try
							{
								if(last[i][j+1])
								{
									grid[i][j] = true;
								}
							}
							catch(Exception e)
							{
								
							}
						}
					}
				}
				for(int i = 0; i < grid.length; i++)
				{
					for(int j = 0; j < grid[i].length; j++)
					{
						if(grid[i][j])
						{
							areaPoints.add(new ShortPoint(i+minx-dilations,j+miny-dilations));
						}
					}
				}
			}
			else
			{
				boolean[][] grid2 = new boolean[maxx - minx + 1][maxy - miny + 1];
				for(int d = 0; d < -dilations; d++)
				{
					grid2 = new boolean[grid.length][grid[0].length];
					for(int i = 0; i < grid.length; i++)
					{
						for(int j = 0; j < grid[i].length; j++)
						{
							try
							{
								// A pixel survives only when all four neighbours are set; border
								// pixels throw and always drop.
								if(grid[i-1][j]&&grid[i+1][j]&&grid[i][j-1]&&grid[i][j+1])
								{
									grid2[i][j] = true;
								}
							}
							catch(Exception e)
							{
								
							}
						}
					}
					grid = grid2;
				}
				// The loop above ran at least once here, so grid2 holds the final eroded grid.
				for(int i = 0; i < grid2.length; i++)
				{
					for(int j = 0; j < grid2[i].length; j++)
					{
						if(grid2[i][j])
						{
							areaPoints.add(new ShortPoint(i+minx,j+miny));
						}
					}
				}
			}
			return areaPoints;
		}
		else
		{
			return new LinkedList<ShortPoint>();
		}
	}
	/**
	 * Returns -1 or 1 when the segment crosses y to the left or right of x, 0 on a vertical
	 * segment through x, and -3 when the segment does not reach y or is horizontal.
	 */
	private int intersect(double x1, double y1, double x2, double y2, double x, double y)
	{
		if(x2!=x1&&y2!=y1) //Neither vertical nor horizontal
		{
			double m = (y2-y1)/(x2-x1);
			double b = y1 - m*x1;
			double yint = y;
			// For (0,0)-(2,2) and point (3,1): m=1, b=0, xint=1 lies within [0,2] and is left of
			// 3, giving -1.
			double xint = (yint-b)/m;
			if(xint>=Math.min(x2,x1)&&xint<=Math.max(x2,x1))
			{
				if(xint<x)
				{
					return -1;
				}
				else if(xint>x)
				{
					return 1;
				}
			}
			else
			{
				return -3;
			}
		}
		else if(x2==x1) //Vertical line
		{
			if(y<=Math.max(y1, y2)&&y>=Math.min(y1, y2))
			{
				if(x1<x)
				{
					return -1;
				}
				else if(x1>x)
				{
					return 1;
				}
				else if(x1==x)
				{
					return 0;
				}
			}
			else
			{
				return -3;
			}
		}
		else if(y1==y2)
		{
			//Horizontal line
			if(x<=Math.max(x1, x2)&&x>=Math.min(x1, x2))
			{
				return -3;
			}
			else
			{
				return -3;
			}
		}
		// Reached when a sloped crossing falls exactly at x.
		return 0;
	}
	/**
	 * Shoelace sum, taken as an absolute value so vertex direction does not matter; the unit
	 * square (0,0),(1,0),(1,1),(0,1) sums to 2, giving 1.
	 */
	public synchronized double getArea()
	{
		double sum = 0;
		for(int i = 0; i<points.size()-1; i++)
		{
			sum += points.get(i).x*points.get(i+1).y - points.get(i).y*points.get(i+1).x;
		}
		sum += points.get(points.size()-1).x*points.get(0).y - points.get(points.size()-1).y*points.get(0).x;
		return Math.abs(0.5*sum);
	}
	/**
	 * 4πA/P² is 1 for a circle and smaller otherwise; the unit square gives π/4 ≈ 0.785.
	 */
	public double getCompactness()
	{
		return 4*Math.PI*getArea()/Math.pow(getPerimeter(), 2);
	}
	private double getPerimeter()
	{
		double perimeter = 0;
		for(int i = 1; i<points.size(); i++)
		{
			perimeter += points.get(i).distanceTo(points.get(i-1));
		}
		perimeter += points.get(0).distanceTo(points.get(points.size()-1));
		return perimeter;
	}
	/**
	 * Mean of the vertices, not the area centroid; for no vertices the divisions give NaN.
	 */
	public DoublePoint getCenter()
	{
		double x = 0;
		double y = 0;
		for(int i = 0; i<points.size(); i++)
		{
			x += points.get(i).x;
			y += points.get(i).y;
		}
		return new DoublePoint(x/points.size(), y/points.size());
	}
}
