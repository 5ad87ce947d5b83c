/*
 * Collects integer values per cell, keeping every value added in insertion order.
 */
package CFA;

import java.util.HashMap;
import java.util.LinkedList;

public class MaskedPoints {
	HashMap<Cell, LinkedList<Integer>> cellValues;		
	public MaskedPoints(int gridSize){
		cellValues = new HashMap<Cell, LinkedList<Integer>>();
	}
	public void addCellValue(Cell c, int value){
		// The first value for a cell creates its list.
		if(cellValues.get(c) == null){
			cellValues.put(c, new LinkedList<Integer>());
		}
		cellValues.get(c).add(value);
	}
}
