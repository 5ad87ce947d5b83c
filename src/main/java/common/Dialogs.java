/*
 * Static helpers that open modal Swing dialogs and return what the user picked: file choosers for
 * a folder, one file or several files, a pick-list, a numeric spinner, and a non-modal frame that
 * shows a message. Each file chooser starts in the working directory "." and filters by a name
 * suffix. Cancelling gives null for single results and an empty array for several files.
 */
package common;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public class Dialogs {

	public static File getFolderFile(String title) {
		JFileChooser fc = new JFileChooser(".");
		fc.setDialogTitle(title);
		fc.setMultiSelectionEnabled(false);
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fc.setFileFilter(new javax.swing.filechooser.FileFilter() {
			@Override
			public boolean accept(File file) {
				if (file.isDirectory())
					return true;
				else
					return false;
			}

			@Override
			public String getDescription() {
				return "Folder";
			}
		});

		int returnVal = fc.showOpenDialog(null);

		// Any outcome other than approval, such as cancel or closing the window, yields null, so
		// callers must check before use.
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			return fc.getSelectedFile();

		} else {
			return null;
		}
	}
	
	public static File getOpenFile(final String dottedSuffix, String title){
		// Strips one leading dot, so ".csv" and "csv" both become "csv", and names ending in that
		// text pass the filter.
		final String suffix = dottedSuffix.replaceAll("^\\.","");
		
		JFileChooser fc = new JFileChooser(".");
		fc.setDialogTitle(title);
		fc.setMultiSelectionEnabled(false);
		fc.setFileFilter(new javax.swing.filechooser.FileFilter() {
			@Override
			public boolean accept(File file) {
				// Directories also pass so the user can still move between folders while only
				// matching files are listed.
				if (file.getName().endsWith(suffix) || file.isDirectory())
					return true;
				else
					return false;
			}

			@Override
			public String getDescription() {
				return suffix;
			}
		});

		int returnVal = fc.showOpenDialog(null);

		if (returnVal == JFileChooser.APPROVE_OPTION) {
			return fc.getSelectedFile();

		} else {
			return null;
		}
		
	}

	/**
	 * The suffix is used as given, without stripping a dot, because a dot is inserted whenever the
	 * suffix has to be appended.
	 */
	public static File getSaveFile(final String suffix, String title){
		
		JFileChooser fc = new JFileChooser(".");
		fc.setDialogTitle(title);
		fc.setMultiSelectionEnabled(false);
		fc.setFileFilter(new javax.swing.filechooser.FileFilter() {
			@Override
			public boolean accept(File file) {
				if (file.getName().endsWith(suffix) || file.isDirectory())
					return true;
				else
					return false;
			}

			@Override
			public String getDescription() {
				return suffix;
			}
		});

		int returnVal = fc.showSaveDialog(null);

		if (returnVal == JFileChooser.APPROVE_OPTION) {
			// Appends the suffix only when the chosen name lacks it: with suffix "fcs", "run1"
			// becomes "run1.fcs" while "run1.fcs" is kept as is.
			if (fc.getSelectedFile().getName().endsWith(suffix)){
				return fc.getSelectedFile();
			}
			else{
				return new File(fc.getSelectedFile().getAbsolutePath() + "." + suffix);
			}

		} else {
			return null;
		}
		
	}
	
	public static File[] getOpenFiles(final String suffix, String title) {
		
		JFileChooser fc = new JFileChooser(".");
		fc.setDialogTitle(title);
		fc.setMultiSelectionEnabled(true);
		fc.setFileFilter(new javax.swing.filechooser.FileFilter() {
			@Override
			public boolean accept(File file) {
				if (file.getName().endsWith(suffix) || file.isDirectory())
					return true;
				else
					return false;
			}

			@Override
			public String getDescription() {
				return suffix;
			}
		});

		int returnVal = fc.showOpenDialog(null);

		if (returnVal == JFileChooser.APPROVE_OPTION) {
			return fc.getSelectedFiles();
		} else {
			return new File[0];
		}
	}
	
	public static String getSelection(Iterator<String> selections, String prompt){
		// The iterator is drained into a list because the dialog takes an array of choices; the
		// result is the chosen item, or null if the dialog is cancelled.
		ArrayList<String> list = new ArrayList<String>();
		while(selections.hasNext()){
			list.add(selections.next());
		}
		
		return (String)JOptionPane.showInputDialog(
                null,
                prompt,
                "Choose one:",
                JOptionPane.PLAIN_MESSAGE,
                null,
                list.toArray(),
                "ham");
	}
	
	public static double getDouble(String prompt, double min, double max, double step) {
	    // The spinner starts at min and steps within [min, max], so min 0, max 1, step 0.1 offers
	    // 0.0, 0.1, up to 1.0.
	    JSpinner spinner = new JSpinner( new SpinnerNumberModel(min, min, max, step) );
	    JComponent[] inputs = new JComponent[] {
	    		              new JLabel(prompt),
	    		              spinner
	    				                  };
	    		            JOptionPane.showMessageDialog(null, inputs, "My custom dialog", JOptionPane.PLAIN_MESSAGE);
	    		            // The dialog is modal, so the value is read only after it closes; a
	    		            // number model built from doubles holds Double values, which the cast
	    		            // relies on.
	    		            return (Double)spinner.getValue();
	}
	
	public static void showBackgroundMessage(String string){
		// The frame is not modal, so this returns as soon as the frame is shown and the window
		// stays open afterwards.
		JFrame frame= new JFrame("Message:");
		JLabel lbl= new JLabel(string);
		frame.getContentPane().add(lbl);
		frame.setSize(string.length() * 10, 50);
		frame.setResizable(false);
		frame.pack();
		frame.setVisible(true);
	}
}
