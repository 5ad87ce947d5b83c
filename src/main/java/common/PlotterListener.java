/*
 * Implementers get the Plotter in plotterUpdated, and FlowExample repaints its tree there.
 */
package common;

public interface PlotterListener {
	public void plotterUpdated(Plotter p);
}
