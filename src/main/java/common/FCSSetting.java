/*
 * Holds one channel's bits, amp_decades and range; the three-argument constructor also derives
 * usefulBits and last_byte_multiplier from range, while the no-argument constructor leaves both at
 * zero.
 */
package common;

public class FCSSetting {
	
	int bits = 32;
	int amp_decades = 0;
	int range = 0;
	double amp_zero = 0;
	String name = "";
	int usefulBits = 0;
	int last_byte_multiplier;
	int max;
	int min;
	
	public int getBits() {
		return bits;
	}

	public int getAmp_decades() {
		return amp_decades;
	}

	public int getRange() {
		return range;
	}

	public double getAmp_zero() {
		return amp_zero;
	}

	public String getName() {
		return name;
	}

	public int getUsefulBits() {
		return usefulBits;
	}

	public int getLast_byte_multiplier() {
		return last_byte_multiplier;
	}

	public int getMax() {
		return max;
	}

	public int getMin() {
		return min;
	}
	
	public FCSSetting(){
		
	}
	
	public FCSSetting(int bits, int amp_decades, int range) {
		this.bits = bits;
		this.amp_decades = amp_decades;
		this.range = range;
		calculateUsefulBits();
	}

	public void calculateUsefulBits() {
		int count = 0;
		int value = range;
		// Counts halvings until value drops to 1, giving floor(log2(range)); range 1024 gives 10,
		// and range 0, 1 or negative gives 0.
		while (value > 1) {
			value = value / 2;
			count++;
		}
		usefulBits = count;
		// Two to the power of the bits left over past whole bytes: 10 bits gives 2 and so 4, while
		// 0 bits gives 1.
		last_byte_multiplier = (int) Math.pow(2, usefulBits % 8);

	}

}
