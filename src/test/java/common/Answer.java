/*
 * Answers modal dialogs for the GUI tests from a separate thread. dialog starts a thread that
 * polls every 50 ms, for at most 20 seconds, for a showing modal dialog. It runs its action on
 * that dialog once, on the event thread. with runs the action that opens the dialog on the event
 * thread, then joins the answerer.
 */
package common;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.io.File;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

// Answers the next modal dialog that the code under test opens, as a user would.
public class Answer {

	public static Thread dialog(Consumer<Dialog> action) {
		Thread t = new Thread(() -> {
			long end = System.currentTimeMillis() + 20000;
			while (System.currentTimeMillis() < end) {
				for (Window w : Window.getWindows()) {
					if (w instanceof Dialog && w.isShowing() && ((Dialog) w).isModal()) {
						try {
							// The call can return while the dialog is open because a modal dialog
							// keeps the event thread dispatching.
							SwingUtilities.invokeAndWait(() -> action.accept((Dialog) w));
						} catch (Exception e) {
							throw new RuntimeException(e);
						}
						// Only the first modal dialog found is answered; a second one needs
						// another answerer.
						return;
					}
				}
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		t.start();
		return t;
	}

	public static Thread text(String text) {
		return dialog(d -> {
			find(d, JTextField.class).setText(text);
			button(d).doClick();
		});
	}

	public static Thread firstButton() {
		return dialog(d -> button(d).doClick());
	}

	public static Thread files(File... files) {
		return dialog(d -> {
			JFileChooser fc = find(d, JFileChooser.class);
			// A multi-selection chooser takes all the files, any other only the first.
			if (fc.isMultiSelectionEnabled()) {
				fc.setSelectedFiles(files);
			} else {
				fc.setSelectedFile(files[0]);
			}
			fc.approveSelection();
		});
	}

	// the first button with a label: OK, Yes
	public static AbstractButton button(Container c) {
		for (Component child : c.getComponents()) {
			// Buttons with an empty label are skipped, so the first one with text, such as OK or
			// Yes, is clicked.
			if (child instanceof AbstractButton && ((AbstractButton) child).getText().length() > 0) {
				return (AbstractButton) child;
			}
			if (child instanceof Container && button((Container) child) != null) {
				return button((Container) child);
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public static <T> T find(Container c, Class<T> type) {
		for (Component child : c.getComponents()) {
			// Only components on screen count, so hidden fields are passed over.
			if (type.isInstance(child) && child.isShowing()) {
				return (T) child;
			}
			if (child instanceof Container) {
				T found = find((Container) child, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	public static void onEdt(Runnable r) {
		// On the event thread invokeAndWait would throw, so r runs directly.
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
			return;
		}
		try {
			SwingUtilities.invokeAndWait(r);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	// Runs r on the event thread while a dialog answerer waits, then joins it.
	public static void with(Thread answerer, Runnable r) {
		onEdt(r);
		try {
			// The join gives up after 20 seconds, as the answerer does; a dialog that never opens
			// then shows up as a failed assertion.
			answerer.join(20000);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}
}
