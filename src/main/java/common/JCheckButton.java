package common;

import javax.swing.ImageIcon;
import javax.swing.JButton;

// A button that shows one icon while unchecked and another while checked (selected).
// A click does not toggle it: its listener calls setSelected.
@SuppressWarnings("serial")
public class JCheckButton extends JButton {

	public JCheckButton(ImageIcon unchecked, ImageIcon checked) {
		super(unchecked);
		setSelectedIcon(checked);
	}
}
