package common;

// The state of a row in the Dendogramer: collapsed or not, and its fill colour.
public class NodeState {

	public boolean collapsed;
	public int color;

	public NodeState(boolean collapsed, int color) {
		this.collapsed = collapsed;
		this.color = color;
	}
}
