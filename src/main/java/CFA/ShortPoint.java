/*
 * Pixel coordinates stored as shorts; the casts keep only the low 16 bits.
 */
package CFA;

// A pixel.
public class ShortPoint {
	public short x, y;

	public ShortPoint(int x, int y) {
		this.x = (short) x;
		this.y = (short) y;
	}
}
