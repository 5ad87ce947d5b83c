/*
 * Draws each File in a JList as its bare name, in white 11-point Calibri, on light grey when
 * selected and on black otherwise.
 */
package CFA;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.io.File;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

@SuppressWarnings("serial")
public class fileRenderer extends JLabel implements ListCellRenderer<File>{
	public fileRenderer() {
		// The label must be opaque, or the background colour set for each cell is never painted.
		setOpaque(true);
		this.setBackground(Color.BLACK);
		this.setFont(new Font("Calibri", Font.PLAIN, 11));
	}
	@Override
	public Component getListCellRendererComponent(JList<? extends File> list, File value, int index,
			boolean isSelected, boolean cellHasFocus) {
		if(isSelected){
			this.setBackground(Color.LIGHT_GRAY);
		}else{
			this.setBackground(Color.black);
		}
		setForeground(Color.WHITE);
		setText(value.getName());
		return this;
	}

}
