/*
 * Abstract window base that keeps a list of runs and writes a session file, and leaves plotter
 * update handling to subclasses. The file holds a block for each run in the tree's rs list, then a
 * TREE marker, then each run's root tree saved in the same order.
 */
package common;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.ArrayList;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

////////////////////////////////////////////////////////////////////////////////
public abstract class GUIGuts extends JFrame implements PlotterListener{
////////////////////////////////////////////////////////////////////////////////

	protected ArrayList<FCS> runs = new ArrayList<FCS>();
	public static final double version = 2.0;
	
	public void saveEverything(File f, Dendogramer tree){
		try {
			PrintWriter pw = new PrintWriter(f);
			// The first character of the platform separator is swapped for '|', so stored paths do
			// not depend on the platform.
			char fsep = System.getProperty("file.separator").charAt(0);
			String working_dir = new File(".").getAbsolutePath();

			for(int i = 0; i < tree.rs.size(); i++){
				// Header line of the form relativePath;condition;time;volume.
				pw.print(Methods.getRelativePath(tree.rs.get(i).getSourceFile().getAbsolutePath(), working_dir).replace(fsep, '|') + ";" + tree.rs.get(i).getCondition() + ";" + tree.rs.get(i).getTime() + ";" + tree.rs.get(i).getVolume());
				pw.println();
				pw.println("COMPENSATION");
				// Rows of the inverse matrix, one comma-separated line each.
				for(int j = 0; j < tree.rs.get(i).getInverse().getNrow(); j++){
					pw.print(tree.rs.get(i).getInverse().getElement(j, 0));
					for(int k = 1; k < tree.rs.get(i).getInverse().getNcol(); k++){
						pw.print("," + tree.rs.get(i).getInverse().getElement(j, k));
					}
					pw.println();
				}
			}

			pw.println("TREE");
			for(int i = 0; i < tree.rs.size(); i++){
				tree.rs.get(i).getRoot().saveSelf(pw);

			}



			pw.close();
		} catch (FileNotFoundException e) {
			// If the file cannot be opened, nothing is written and the user sees a dialog naming
			// the path.
			e.printStackTrace();
			JOptionPane.showMessageDialog(this, "Could not save to " + f.getPath());
		}
	}

	@Override
	public abstract void plotterUpdated(Plotter p);
	
	
	
}
