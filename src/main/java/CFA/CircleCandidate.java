package CFA;

// A circle found by the Hough search, ranked by its score.
public class CircleCandidate {
	int x, y, r;
	double score;

	public CircleCandidate(int x, int y, int r, double score) {
		this.x = x;
		this.y = y;
		this.r = r;
		this.score = score;
	}
}
