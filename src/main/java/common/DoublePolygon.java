/*
 * Stores a polygon as two parallel arrays of double coordinates, keeps an axis-aligned bounding
 * box over them, and answers geometric queries: point-in-polygon, distance to the nearest edge and
 * nearest vertex. The editing methods treat the last array slot as a copy of the first, closing
 * the ring: moving vertex 0 also moves that slot, and deletion rewrites it. Distance queries take
 * the plot ranges xmin..xmax and ymin..ymax and scale both axes to 0..1 first, so a step in x and
 * a step in y weigh the same.
 */
package common;

import java.io.Serializable;

	public class DoublePolygon implements Serializable {
		public double[] xpoints;
		public double[] ypoints;
		/**
		 * The bounding box that inside uses for a quick reject; it starts inverted at the
		 * infinities so the first point sets both min and max.
		 */
		public double maxx;
		public double maxy;
		public double minx;
		public double miny;
		public int npoints;

		public int getNpoints() {
			return npoints;
		}

		public DoublePolygon() {
			xpoints = new double[0];
			ypoints = new double[0];
			maxx = Double.NEGATIVE_INFINITY;
			maxy = Double.NEGATIVE_INFINITY;
			minx = Double.POSITIVE_INFINITY;
			miny = Double.POSITIVE_INFINITY;
			npoints = 0;

		}

		public DoublePolygon clone() {
			DoublePolygon clone = new DoublePolygon();
			for (int i = 0; i < xpoints.length; i++) {
				clone.addPoint(xpoints[i], ypoints[i]);
			}
			return clone;
		}

		public void translate(double x, double y) {
			// Stops before the last slot because moving index 0 already writes it, so with A,B,C,A
			// each entry moves once by (x, y).
			for (int i = 0; i < npoints - 1; i++) {
				movePoint(i, xpoints[i] + x, ypoints[i] + y);
			}
			recalculateBoundingBox();
		}

		private void movePoint(int index, double x, double y) {
			if (index < npoints) {
				xpoints[index] = x;
				ypoints[index] = y;
			}
			// Index 0 is mirrored into the final slot to keep the ring closed.
			if(index == 0){
				xpoints[xpoints.length-1] = x;
				ypoints[xpoints.length-1] = y;
			}
		}

		/**
		 * Overwrites only the last entry and leaves the bounding box as it was.
		 */
		public void updateLastPoint(double pointx, double pointy) {
			xpoints[npoints - 1] = pointx;
			ypoints[npoints - 1] = pointy;
		}

		public void adjust(int index, double x, double y) {
			movePoint(index, x, y);
			recalculateBoundingBox();
		}

		private void recalculateBoundingBox() {
			maxx = Double.NEGATIVE_INFINITY;
			maxy = Double.NEGATIVE_INFINITY;
			minx = Double.POSITIVE_INFINITY;
			miny = Double.POSITIVE_INFINITY;
			for (int i = 0; i < npoints; i++) {
				if (xpoints[i] > maxx) {
					maxx = xpoints[i];
				}
				if (xpoints[i] < minx) {
					minx = xpoints[i];
				}
				if (ypoints[i] > maxy) {
					maxy = ypoints[i];
				}
				if (ypoints[i] < miny) {
					miny = ypoints[i];
				}
			}
		}

		public void addPoint(double x, double y) {
			// Each call reallocates both arrays one longer and copies the old points, so adding n
			// points costs O(n²) copying; the box only widens here.
			npoints++;
			double[] newx = new double[npoints];
			double[] newy = new double[npoints];

			for (int i = 0; i < xpoints.length; i++) {
				newx[i] = xpoints[i];
				newy[i] = ypoints[i];

				if (newx[i] > maxx) {
					maxx = newx[i];
				}
				if (newx[i] < minx) {
					minx = newx[i];
				}
				if (newy[i] > maxy) {
					maxy = newy[i];
				}
				if (newy[i] < miny) {
					miny = newy[i];
				}
			}

			newx[npoints - 1] = x;
			newy[npoints - 1] = y;

			if (newx[npoints - 1] > maxx) {
				maxx = newx[npoints - 1];
			}
			if (newx[npoints - 1] < minx) {
				minx = newx[npoints - 1];
			}
			if (newy[npoints - 1] > maxy) {
				maxy = newy[npoints - 1];
			}
			if (newy[npoints - 1] < miny) {
				miny = newy[npoints - 1];
			}

			xpoints = newx;
			ypoints = newy;
		}

		public void deletePoint(int index) {
			// The last slot cannot be deleted. For A,B,C,A, deleting index 1 copies A and C and
			// then rewrites the closing slot from the new first entry, giving A,C,A; deleting
			// index 0 gives B,C,B.
			if(index < npoints-1){
				double[] xs = new double[xpoints.length - 1];
				double[] ys = new double[ypoints.length - 1];
	
				maxx = Double.NEGATIVE_INFINITY;
				maxy = Double.NEGATIVE_INFINITY;
				minx = Double.POSITIVE_INFINITY;
				miny = Double.POSITIVE_INFINITY;
	
				for (int i = 0; i < xpoints.length - 1; i++) {
					if (i < index) {
						xs[i] = xpoints[i];
						ys[i] = ypoints[i];
	
						if (xs[i] > maxx) {
							maxx = xs[i];
						}
						if (xs[i] < minx) {
							minx = xs[i];
						}
						if (ys[i] > maxy) {
							maxy = ys[i];
						}
						if (ys[i] < miny) {
							miny = ys[i];
						}
					} else if (i > index) {
						xs[i - 1] = xpoints[i];
						ys[i - 1] = ypoints[i];
	
						if (xs[i - 1] > maxx) {
							maxx = xs[i - 1];
						}
						if (xs[i - 1] < minx) {
							minx = xs[i - 1];
						}
						if (ys[i - 1] > maxy) {
							maxy = ys[i - 1];
						}
						if (ys[i - 1] < miny) {
							miny = ys[i - 1];
						}
					}
				}
				xs[xs.length-1] = xs[0];
				ys[ys.length-1] = ys[0];
				xpoints = xs;
				ypoints = ys;
				npoints--;
			}
		}

		public double getMinimumDistanceToSegments(double x, double y,
				double xmax, double ymax, double xmin, double ymin) {
			double d = Double.POSITIVE_INFINITY;
			// Edges run from each entry to the next, so for A,B,C,A the stored closing copy
			// supplies the side C to A.
			for (int i = 0; i < npoints-1; i++) {
				double x1 = xpoints[i];
				double y1 = ypoints[i];

				double x2 = 0;
				double y2 = 0;

				if (i < npoints - 1) {
					x2 = xpoints[i + 1];
					y2 = ypoints[i + 1];
				}
				double dist = distanceToSegment(x1, y1, x2, y2, x, y, xmax, ymax,
						xmin, ymin);
				// With fewer than two points no edge is checked and positive infinity is returned.
				if (dist >= 0 && dist < d) {
					d = dist;
				}
			}
			return d;
		}

		public int getClosestVertexWithinD(double x, double y, double xmax,
				double ymax, double xmin, double ymin, double max) {
			int bestIndex = -1;
			double d = Double.POSITIVE_INFINITY;
			for (int i = 0; i < npoints; i++) {
				double dist = distanceToVertext(xpoints[i], ypoints[i], x, y, xmax, ymax,
						xmin, ymin, max);
				// max is compared with the squared normalized distance, so max 0.01 accepts
				// vertices within 0.1 of the axis range; -1 means none qualified, and ties keep
				// the lower index.
				if (dist < d && dist < max) {
					d = dist;
					bestIndex = i;
				}
			}
			return bestIndex;
		}

		public double distanceToVertext(double vx, double vy, double x, double y,
				double xmax, double ymax, double xmin, double ymin, double max) {
			x = (x - xmin) / (xmax - xmin);
			y = (y - ymin) / (ymax - ymin);

			double x1 = (vx - xmin) / (xmax - xmin);
			double y1 = (vy - ymin) / (ymax - ymin);

			// squared distance in normalized coordinates
			return (x - x1) * (x - x1) + (y - y1) * (y - y1);
		}

		/**
		 * Counts edges crossed by the horizontal line through (x, y) on each side of the point,
		 * and reports inside when both counts are odd. For the square
		 * (0,0),(1,0),(1,1),(0,1),(0,0) and point (0.5,0.5), the horizontal edges give -3, the
		 * right edge 1 and the left edge -1, so both counts are 1 and the result is true.
		 */
		public boolean inside(double x, double y) {
			if (npoints < 3) {
				return false;
			}

			if (x > maxx || x < minx || y > maxy || y < miny) {
				return false;
			} else {
				int left = 0;
				int right = 0;
				for (int i = 0; i < npoints - 1; i++) {
					int result = intersect(xpoints[i], ypoints[i], xpoints[i + 1],
							ypoints[i + 1], x, y);
					if (result == -1) {
						left++;
					} else if (result == 1) {
						right++;
					} else if (result == 0) {
						// A point lying on an edge counts as inside.
						return true;
					}
				}

				if (left % 2 == 1 && right % 2 == 1) {
					return true;
				} else {
					return false;
				}
			}
		}

		public double distanceToSegment(double x1, double y1, double x2, double y2,
				double x, double y, double xmax, double ymax, double xmin,
				double ymin) {

			/*
			 * Need to subtract mins from all to transform to first quadrant
			 * coordinates with lower left corner at zero, then divide all by
			 * range..
			 */
			x1 -= xmin;
			x2 -= xmin;
			y1 -= ymin;
			y2 -= ymin;
			x -= xmin;
			y -= ymin;

			y1 /= (ymax - ymin);
			y2 /= (ymax - ymin);
			y /= (ymax - ymin);
			x1 /= (xmax - xmin);
			x2 /= (xmax - xmin);
			x /= (xmax - xmin);

			// For a sloped edge, the foot of the perpendicular is found by meeting the line of
			// slope -1/m; if the foot falls outside the edge's x span, the nearer endpoint is
			// used.
			if (x2 != x1 && y2 != y1) {

				double m = (y2 - y1) / (x2 - x1);
				double m2 = -1 / m;

				double b = y1 - x1 * m;
				double b2 = y - x * m2;

				double xint = (b2 - b) / (m - m2);

				double yint = m * xint + b;

				if (xint < Math.min(x2, x1) || xint > Math.max(x2, x1)) {
					return Math.min(
							Math.sqrt((x - x1) * (x - x1) + (y - y1) * (y - y1)),
							Math.sqrt((x - x2) * (x - x2) + (y - y2) * (y - y2)));
				} else {
					return Math.sqrt((x - xint) * (x - xint) + (y - yint)
							* (y - yint));
				}

			} else if (x2 == x1) {
				if (y > Math.max(y1, y2) || y < Math.min(y1, y2)) {
					return Math.min(
							Math.sqrt((x - x1) * (x - x1) + (y - y1) * (y - y1)),
							Math.sqrt((x - x2) * (x - x2) + (y - y2) * (y - y2)));
				} else {
					return Math.abs(x - x1);
				}
			} else {// y2 == y1
				if (x > Math.max(x1, x2) || x < Math.min(x1, x2)) {
					return Math.min(
							Math.sqrt((x - x1) * (x - x1) + (y - y1) * (y - y1)),
							Math.sqrt((x - x2) * (x - x2) + (y - y2) * (y - y2)));
				} else {
					return Math.abs(y - y1);
				}
			}

		}

		/**
		 * Returns -1 when the edge crosses the point's horizontal line to its left, 1 to its
		 * right, 0 when the point lies on a vertical edge or on the crossing, and -3 when there is
		 * no crossing or the edge is horizontal.
		 */
		private int intersect(double x1, double y1, double x2, double y2, double x,
				double y) {

			// Find intersection of the line with 'y' at our point 'x'

			if (x2 != x1 && y2 != y1) {

				double m = (y2 - y1) / (x2 - x1);
				double b = y1 - m * x1;

				double yint = y;
				double xint = (yint - b) / m;

				if (xint < Math.min(x2, x1) || xint > Math.max(x2, x1)) { // outside x range
					return -3;
				} else {
					if (xint < x) {
						return -1; // left side
					} else if (xint > x) {
						return 1; // right
					}
				}

			} else if (x2 == x1) { // vertical line
				if (y > Math.max(y1, y2) || y < Math.min(y1, y2)) {
					return -3;
				}

				if (x1 < x) {
					return -1; // left side
				} else if (x1 > x) {
					return 1; // right side
				} else if (x1 == x) {
					return 0;
				}
			} else if (y1 == y2) { // horizontal lines don't affect the 'inside' calculation

				if (x > Math.max(x1, x2) || x < Math.min(x1, x2)) {
					return -3;
				} else {

					return -3;
				}
			}
			return 0;
		}

		/**
		 * Tests whether two segments cross strictly inside both; vertical segments and equal
		 * slopes are nudged by 1e-7 so the slope divisions stay finite.
		 */
		private boolean intersect(double x1, double y1, double x2, double y2,
				double x3, double y3, double x4, double y4) {

			if (x1 == x2) {
				x2 += 0.0000001;
			}
			if (x4 == x3) {
				x3 += 0.0000001;
			}

			double ma = (y2 - y1) / (x2 - x1);
			double mb = (y4 - y3) / (x4 - x3);

			if (ma == mb) {
				ma += 0.0000001;
			}

			double ba = y1 - ma * x1;
			double bb = y3 - mb * x3;

			double xint = (bb - ba) / (ma - mb);

			double yint = ma * xint + ba;

			if (yint < Math.max(y2, y1) && yint > Math.min(y2, y1)
					&& xint < Math.max(x2, x1) && xint > Math.min(x2, x1)
					&& yint < Math.max(y4, y3) && yint > Math.min(y4, y3)
					&& xint < Math.max(x4, x3) && xint > Math.min(x4, x3)) {
				return true;
			} else {
				return false;
			}
		}

		public void adjust1D(int index, double x) {
			// Only entry 0 changes: index 0 sets its x, index 1 its y, and any other index does
			// nothing; the bounding box and last slot are left as they were.
			if(index == 0){
				xpoints[0] = x;
			}
			else if(index == 1){
				ypoints[0] = x;
			}
		}
	}
