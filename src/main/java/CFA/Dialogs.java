/*
 * Wraps Swing dialogs as static calls that block until the user answers and return plain values:
 * choosers filtered by name suffix for opening one or many files or saving a file, a directory
 * chooser, a list chooser, spinner prompts for a bounded double or int, and a free-text prompt.
 * Every chooser starts in the working directory and has no parent window, and only
 * showBackgroundMessage returns without waiting.
 */
package CFA;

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
import javax.swing.filechooser.FileFilter;

@SuppressWarnings("serial")
public class Dialogs {
	public static File getOpenFile(final String suffix, String title) {
		suffix.replaceAll("\\\\.", "");
		JFileChooser fc = new JFileChooser(".");
		fc.setDialogTitle(title);
		fc.setMultiSelectionEnabled(false);
		fc.setFileFilter(new FileFilter() {
			@Override
			public boolean accept(File arg0) {
				// Directories always pass so the user can navigate into them; other files match by
				// a plain endsWith test on the name.
				if (arg0.getName().endsWith(suffix) || arg0.isDirectory()) {
					return true;
				}
				return false;
			}

			@Override
			public String getDescription() {
				return suffix;
			}
		});
		// Cancelling or closing the dialog gives null, so callers must check the result.
		if (fc.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
			return fc.getSelectedFile();
		}
		return null;
	}

	public static File getSaveDir(String title) {
		JFileChooser fc = new JFileChooser(".");
		fc.setDialogTitle(title);
		fc.setMultiSelectionEnabled(false);
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fc.setFileFilter(new FileFilter() {
			@Override
			public boolean accept(File arg0) {
				if (arg0.isDirectory()) {
					return true;
				}
				return false;
			}

			@Override
			public String getDescription() {
				return "Directory";
			}
		});
		if (fc.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
			return fc.getSelectedFile();
		}
		return null;
	}

	public static File getSaveFile(final String suffix, String title) {
		JFileChooser fc = new JFileChooser(".");
		fc.setDialogTitle(title);
		fc.setMultiSelectionEnabled(false);
		fc.setFileFilter(new FileFilter() {
			@Override
			public boolean accept(File arg0) {
				if (arg0.getName().endsWith(suffix) || arg0.isDirectory()) {
					return true;
				}
				return false;
			}

			@Override
			public String getDescription() {
				return suffix;
			}
		});
		if (fc.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
			// A name lacking the suffix gets a dot and the suffix appended, e.g. suffix "csv" and
			// typed name "out" returns "out.csv" in the same folder; nothing is created on disk
			// here.
			if (fc.getSelectedFile().getName().endsWith(suffix)) {
				return fc.getSelectedFile();
			} else {
				return new File(fc.getSelectedFile().getAbsolutePath() + "." + suffix);
			}
		}
		return null;
	}

	public static File[] getOpenFiles(final String suffix, String title) {
		JFileChooser fc = new JFileChooser(".");
		fc.setDialogTitle(title);
		fc.setMultiSelectionEnabled(true);
		fc.setFileFilter(new FileFilter() {
			@Override
			public boolean accept(File arg0) {
				if (arg0.getName().endsWith(suffix) || arg0.isDirectory()) {
					return true;
				}
				return false;
			}

			@Override
			public String getDescription() {
				return suffix;
			}
		});
		if (fc.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
			return fc.getSelectedFiles();
		}
		// Cancelling gives an empty array rather than null, so a loop over the result simply does
		// nothing.
		return new File[] {};
	}

	/**
	 * Drains the iterator into a list for the combo box; returns the chosen entry, or null if the
	 * dialog is cancelled.
	 */
	public static String getSelection(Iterator<String> selections, String prompt) {
		ArrayList<String> list = new ArrayList<String>();
		while (selections.hasNext()) {
			list.add(selections.next());
		}
		return (String) JOptionPane.showInputDialog(null, prompt, "Choose one:", JOptionPane.PLAIN_MESSAGE, null,
				list.toArray(), "ham");
	}

	public static double getDouble(String prompt, double min, double max, double step, double suggested) {
		// SpinnerNumberModel throws IllegalArgumentException unless min <= suggested <= max.
		JSpinner spinner = new JSpinner(new SpinnerNumberModel(suggested, min, max, step));
		JComponent[] inputs = { new JLabel(prompt), spinner };
		// A message dialog offers only OK, so the spinner's value is returned however the dialog
		// closes, or the suggestion if it was left untouched.
		JOptionPane.showMessageDialog(null, inputs, "Double:", JOptionPane.PLAIN_MESSAGE);
		return (Double) spinner.getValue();
	}

	public static int getInt(String prompt, int min, int max, int step, int suggested) {
		JSpinner spinner = new JSpinner(new SpinnerNumberModel(suggested, min, max, step));
		JComponent[] inputs = { new JLabel(prompt), spinner };
		JOptionPane.showMessageDialog(null, inputs, "Integer:", JOptionPane.PLAIN_MESSAGE);
		return (Integer) spinner.getValue();
	}

	/**
	 * Opens a separate window; pack() sizes it to fit the label.
	 */
	public static void showBackgroundMessage(String string) {
		JFrame frame = new JFrame("Message:");
		JLabel lbl = new JLabel(string);
		frame.getContentPane().add(lbl);
		frame.setSize(string.length() * 10, 50);
		frame.setResizable(false);
		frame.pack();
		frame.setVisible(true);
	}

	public static String getString(String message, String initialSelectionValue) {
		// Returns the typed text, or null when cancelled.
		return JOptionPane.showInputDialog(message, initialSelectionValue);
	}

}
