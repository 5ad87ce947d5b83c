package common;

// The compensation matrix of an FCS file, and its inverse.
public class Matrix {

	private double[][] elements;

	public Matrix(double[][] elements) {
		this.elements = elements;
	}

	public static Matrix identityMatrix(int n) {
		double[][] id = new double[n][n];
		for (int i = 0; i < n; i++) {
			id[i][i] = 1;
		}
		return new Matrix(id);
	}

	public int getNrow() {
		return elements.length;
	}

	public int getNcol() {
		return elements.length == 0 ? 0 : elements[0].length;
	}

	public double getElement(int i, int j) {
		return elements[i][j];
	}

	public void setElement(int i, int j, double value) {
		elements[i][j] = value;
	}

	// Gauss-Jordan elimination with partial pivoting; a new matrix.
	public Matrix inverse() {
		int n = getNrow();
		double[][] a = new double[n][];
		for (int i = 0; i < n; i++) {
			a[i] = elements[i].clone();
		}
		double[][] inv = identityMatrix(n).elements;
		for (int col = 0; col < n; col++) {
			int pivot = col;
			for (int row = col + 1; row < n; row++) {
				if (Math.abs(a[row][col]) > Math.abs(a[pivot][col])) {
					pivot = row;
				}
			}
			if (a[pivot][col] == 0) {
				throw new ArithmeticException("Matrix is singular");
			}
			double[] swap = a[col]; a[col] = a[pivot]; a[pivot] = swap;
			swap = inv[col]; inv[col] = inv[pivot]; inv[pivot] = swap;
			double p = a[col][col];
			for (int j = 0; j < n; j++) {
				a[col][j] /= p;
				inv[col][j] /= p;
			}
			for (int row = 0; row < n; row++) {
				double f = a[row][col];
				if (row != col && f != 0) {
					for (int j = 0; j < n; j++) {
						a[row][j] -= f * a[col][j];
						inv[row][j] -= f * inv[col][j];
					}
				}
			}
		}
		return new Matrix(inv);
	}

	// spillover is the value of $SPILLOVER: n,name1,...,namen,v11,v12,...,vnn with the rows the
	// spilling dyes and the columns the detectors. The result turns raw detector values into
	// compensated ones: the inverse of the transposed spillover matrix.
	public static Matrix getInverse(String spillover) {
		String[] parts = spillover.split(",");
		int n = Integer.parseInt(parts[0].trim());
		double[][] transposed = new double[n][n];
		for (int i = 0; i < n; i++) {
			for (int j = 0; j < n; j++) {
				transposed[j][i] = Double.parseDouble(parts[1 + n + i * n + j].trim());
			}
		}
		return new Matrix(transposed).inverse();
	}
}
