package CFA;

import java.io.Serializable;

/**
 * A double-precision representation of a Point
 *
 */
@SuppressWarnings("serial")
public class DoublePoint implements Cloneable, Serializable {
	public double x;
	public double y;

	/**
	 *
	 * @param x x-coordinate
	 * @param y y-coordinate
	 */
	public DoublePoint(double x, double y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Clones this DoublePoint and returns the clone.
	 */
	@Override
	public DoublePoint clone() {
		return new DoublePoint(x, y);
	}

	/**
	 * Returns true if the other object has the same values for x and y.
	 * @param o The other point to compare to
	 */
	public boolean equals(DoublePoint o) {
		if (x == o.x && y == o.y) return true;
		return false;
	}

	/**
	 * The dot product of this vector and the other vector, in the form of an x and y component.
	 * a dot b = x1*x2 + y1*y2
	 * @param otherX the other vector's x
	 * @param otherY the other vector's y
	 * @return a dot b = x1*x2 + y1*y2
	 */
	public double dotProduct(double otherX, double otherY) {
		return x*otherX + y*otherY;
	}

	/**
	 * The dot product of this vector and the other vector.
	 * a dot b = x1*x2 + y1*y2
	 * @param dp
	 * @return a dot b = x1*x2 + y1*y2
	 */
	public double dotProduct(DoublePoint dp) {
		double otherX = dp.x;
		double otherY = dp.y;
		return x*otherX + y*otherY;
	}
	
	public double getAngleTo(DoublePoint dp){
		double dot = dotProduct(dp);
		return Math.acos(dot/(dp.magnitude() * this.magnitude()));
	}
	
	public double getAngleFromRightTo(DoublePoint dp) {		
		DoublePoint right = new DoublePoint(1, 0);
		DoublePoint toPoint = dp.minus(this);
		double dot = right.dotProduct(toPoint);
		double theta = Math.acos(dot/toPoint.magnitude());
		if(toPoint.y < 0) {
			return (Math.PI*2) - theta;
		}else {
			return theta;
		}
	}

	/**
	 * The cross product of this vector and the other vector. Note that the
	 * magnitude of the z comp (resulting from the cross product in 3d) is
	 * returned as the magnitude of the cross product vector.
	 * The cross product of a and b is:
	 * (x1*y2 - x2*y1) * k-hat
	 * @param otherX the other vector's x
	 * @param otherY the other vector's y
	 * @return a cross b = x1*y2 - x2*y1
	 */
	public double crossProduct(double otherX, double otherY) {
		return x*otherY - y*otherX;
	}

	/**
	 * The cross product of this vector and the other vector. Note that the
	 * magnitude of the z comp (resulting from the cross product in 3d) is
	 * returned as the magnitude of the cross product vector.
	 * The cross product of a and b is:
	 * (x1*y2 - x2*y1) * k-hat
	 * @param dp
	 * @return a cross b = x1*y2 - x2*y1
	 */
	public double crossProduct(DoublePoint dp) {
		double otherX = dp.x;
		double otherY = dp.y;
		return x*otherY - y*otherX;
	}

	/**
	 * Adds this DoublePoint and the other DoublePoint and returns the result
	 * in a new DoublePoint.
	 * @param dp
	 */
	public DoublePoint plus(DoublePoint dp) {
		return new DoublePoint(x + dp.x, y + dp.y);
	}

	/**
	 * Adds the other DoublePoint to this DoublePoint.
	 * @param dp
	 */
	public void add(DoublePoint dp) {
		x += dp.x;
		y += dp.y;
	}
	
	/**
	 * Subtracts the other DoublePoint from this DoublePoint.
	 * @param dp
	 */
	public void subtract(DoublePoint dp) {
		x -= dp.x;
		y -= dp.y;
	}

	/**
	 * Multiplies this point by a constant.
	 * @param f
	 */
	public void multiply(double f) {
		x *= f;
		y *= f;
	}

	/**
	 *
	 * @param dp
	 * @return this - dp.
	 */
	public DoublePoint minus(DoublePoint dp) {
		return new DoublePoint(x - dp.x, y - dp.y);
	}
	
	public DoublePoint scale(double d){
		return new DoublePoint(x*d, y*d);
	}
	
	public DoublePoint rotate(double angle) {
		return new DoublePoint((x*Math.cos(angle)) - (y*Math.sin(angle)),
							   (x*Math.sin(angle)) + (y*Math.cos(angle)));
		
	}

	/**
	 * Returns the euclidean distance between this point and dp.
	 * @param dp
	 */
	public double distanceTo(DoublePoint dp) {
		return Math.sqrt((dp.x-x)*(dp.x-x)+(dp.y-y)*(dp.y-y));
	}

	/**
	 * Returns the distance to the other DoublePoint squared.
	 * @param dp
	 * @return the squared distance to DP
	 */
	public double squaredDistance(DoublePoint dp){
		if(dp == null) return 0;
		return (dp.x-x)*(dp.x-x)+(dp.y-y)*(dp.y-y);
	}

	/** Returns the euclidean distance between this point and the other x and y. */
	public double distanceTo(double otherX, double otherY) {
		return Math.sqrt((otherX-x)*(otherX-x)+(otherY-y)*(otherY-y));
	}

	/**
	 * Returns the distance to the other x and y components squared.
	 * @param otherX the other x
	 * @param otherY the other y
	 */
	public double squaredDistance(double otherX, double otherY){
		return (otherX-x)*(otherX-x)+(otherY-y)*(otherY-y);
	}

	/**
	 * Returns the magnitude of this vector. Also returns the distance from
	 * (0, 0) to this point.
	 * @return the magnitude of this vector.
	 */
	public double magnitude() {
		return Math.sqrt(x*x + y*y);
	}

	/**
	 * Returns a new DoublePoint representing the unit vector with the same direction as this DoublePoint.
	 */
	public DoublePoint normalized() {
		double mag = magnitude();
		if (mag == 0) {
			return new DoublePoint(0, 0);
		}
		double normX = x/mag;
		double normY = y/mag;
		return new DoublePoint(normX, normY);
	}
	
	public DoublePoint normal(){
		return new DoublePoint(-y, x);
	}
	
	@Override
	public String toString(){
		return String.format("(%3.3f,%3.3f)", x, y);
	}
	public static DoublePoint getORIGIN() {
		return new DoublePoint(0, 0);
	}

}
