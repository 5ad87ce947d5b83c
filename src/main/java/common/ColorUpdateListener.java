package common;

import java.awt.Color;

public interface ColorUpdateListener {
	public void notifyColorChange(Color c);
}
