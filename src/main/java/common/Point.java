package common;

// One event of an FCS file: a value for each parameter and the colour of the gate it falls in.
public class Point {

	public int[] ps;
	public int color;

	public Point(int num_par) {
		ps = new int[num_par];
	}

	public Point(int[] values) {
		ps = values;
	}
}
