/*
 * Holds a pair of doubles in public, mutable x and y fields.
 */
package common;

public class DoubleDouble {

	public double x, y;

	public DoubleDouble(double x, double y) {
		this.x = x;
		this.y = y;
	}
}
