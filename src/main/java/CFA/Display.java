/*
 * Paints a black panel, draws each non-null channel's recolored image at the origin, then outlines
 * the analyzer's current cells on top.
 */
package CFA;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.util.LinkedList;

import javax.swing.JPanel;

@SuppressWarnings("serial")
public class Display extends JPanel{
	
	FluorescenceAnalyzer fa;
	
	public Display(FluorescenceAnalyzer fa){
		this.fa = fa;
	}
	
	@Override
	public void paintComponent(Graphics g){
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D) g;
		g2.setColor(Color.BLACK);
		g2.fillRect(0, 0, getWidth(), getHeight());
		Channel[] channelArray = fa.getChannels();
		for(int i = 0; i < channelArray.length; i++){
			if(channelArray[i] != null && channelArray[i].getCurrentRecolored() != null){
				Channel c = channelArray[i];
				// Every image is drawn at (0,0), so a later channel in the array covers an earlier
				// one wherever it is opaque.
				g2.drawImage(c.getCurrentRecolored(), 0, 0, this);
			}
		}
		LinkedList<Cell> cells = fa.getCurrentCells();
		Cell selected = fa.getSelected();
		// The channel images are already drawn, so a null cell list still leaves them on screen.
		if(cells == null){
			return;
		}else{
			for(Cell c : cells){
				// Placeholder cells are outlined in blue and the rest in red; the selected cell
				// gets a 1.5 stroke instead of 1.
				if(c.placeholder){
					g2.setColor(Color.BLUE);										
				}else{
					g2.setColor(Color.RED);					
				}
				if(c.equals(selected)){
					g2.setStroke(new BasicStroke(1.5f));
				}else{
					g2.setStroke(new BasicStroke(1f));
				}
				for(int p = 0; p < c.points.size()-1; p++){
					g2.drawLine((int)c.points.get(p).x, (int)c.points.get(p).y, (int)c.points.get(p+1).x, (int)c.points.get(p+1).y);
				}
				// Joins the last point back to the first to close the outline.
				g2.drawLine((int)c.points.get(0).x, (int)c.points.get(0).y, (int)c.points.get(c.points.size()-1).x, (int)c.points.get(c.points.size()-1).y);
				
			}
		}
	}

}
