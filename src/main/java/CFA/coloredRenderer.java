/*
 * Renders each channel in a Swing list as text in the channel's own color on a black background,
 * or light gray when selected.
 */
package CFA;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

@SuppressWarnings("serial")
public class coloredRenderer extends JLabel implements ListCellRenderer<Channel>{
	public coloredRenderer() {
		setOpaque(true);
		this.setBackground(Color.BLACK);
		this.setFont(new Font("Calibri", Font.PLAIN, 11));
	}
	/**
	 * One label is reused for every row, so the background must be set on each call.
	 */
	@Override
	public Component getListCellRendererComponent(JList<? extends Channel> list, Channel value, int index,
			boolean isSelected, boolean cellHasFocus) {
		if(isSelected){
			this.setBackground(Color.LIGHT_GRAY);
		}else{
			this.setBackground(Color.black);
		}
		setForeground(value.color);
		setText(value.name);
		return this;
	}

}
