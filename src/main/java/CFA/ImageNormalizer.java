/*
 * Shows a histogram of the current channel's image and lets the user set that channel's display
 * bounds min and max, either with the two spinners or by clicking the histogram. Each change is
 * written straight into the channel's fields, then the channel re-renders its image and both this
 * panel and the display are repainted. Bins and bound positions use a linear or logarithmic scale
 * from zero to Static.getMaxValue of the image, chosen by the channel's log flag.
 * setCurrentChannel must run before any spinner or mouse event, since the listeners read the
 * channel and histogram without a null check.
 */
package CFA;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;

import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

@SuppressWarnings("serial")
public class ImageNormalizer extends JPanel{
	
	/**
	 * Channel whose bounds are edited; read and written by every listener.
	 */
	Channel current;
	/**
	 * Cached histogram drawing, rebuilt only by updateHistogram and not when the bounds change.
	 */
	BufferedImage histogram;
	final Display disp;
	JSpinner min;
	JSpinner max;
	/**
	 * The histogram is rebuilt after current is assigned because it reads current; writing the
	 * spinners last fires their listeners, which clamp the bounds and refresh the image.
	 */
	public void setCurrentChannel(Channel c){
		current = c;
		updateHistogram();
		if(c.getCurrentImage() != null){
			paintImmediately(0, 0, getWidth(), getHeight());	
		}else{
			c.updateImage();
		}
		min.setValue(c.min);
		max.setValue(c.max);
	}
	public ImageNormalizer(Display disp, JSpinner min, JSpinner max) {
		this.disp = disp;
		this.min = min;
		this.max = max;
		min.addChangeListener(new ChangeListener() {
			
			@Override
			public void stateChanged(ChangeEvent arg0) {
				// Keeps min strictly below max: with max 100, a spinner value of 150 stores 99.
				current.min = Math.min((Integer)min.getValue(), current.max-1);
				current.updateImage();
				paintImmediately(0, 0, histogram.getWidth(), histogram.getHeight());
				disp.paintImmediately(0, 0, disp.getWidth(), disp.getHeight());
			}

		});
		max.addChangeListener(new ChangeListener() {

			@Override
			public void stateChanged(ChangeEvent arg0) {
				// Likewise keeps max at least min+1.
				current.max = Math.max((Integer)max.getValue(), current.min+1);
				current.updateImage();
				paintImmediately(0, 0, histogram.getWidth(), histogram.getHeight());
				disp.paintImmediately(0, 0, disp.getWidth(), disp.getHeight());
			}
			
		});
		addMouseListener(new MouseListener() {
			
			@Override
			public void mouseReleased(MouseEvent arg0) {
				if(current != null){
					// Pixel position of a bound: linear x = width*value/maxValue, log x =
					// width*ln(value)/ln(maxValue), the same formulas paintComponent uses.
					int minX = (int)(histogram.getWidth() * current.min / (double)Static.getMaxValue(current.getCurrentImage()));
					if(current.log){
						minX = (int)(histogram.getWidth() * Math.log(Math.max(1, current.min)) / Math.log(Static.getMaxValue(current.getCurrentImage())));
					}
					int maxX = (int)(histogram.getWidth() * current.max / (double)Static.getMaxValue(current.getCurrentImage()));
					if(current.log){
						maxX = (int)(histogram.getWidth() * Math.log(current.max) / Math.log(Static.getMaxValue(current.getCurrentImage())));
					}
					
					// move whichever bound lies closer to the click
					if(Math.abs(minX-arg0.getX()) <= Math.abs(maxX-arg0.getX())){
						if(!current.log){							
							// Inverts the linear mapping in integer arithmetic: width 200, top
							// value 4095, click at x 100 gives 100*4095/200 = 2047.
							current.min = arg0.getX() * Static.getMaxValue(current.getCurrentImage()) / histogram.getWidth();
						}else{
							// Inverts the log mapping: the same click at half width gives
							// exp(0.5*ln 4095), about 63.99, truncated to 63.
							current.min = (int)Math.exp(((double)arg0.getX()/histogram.getWidth()) * Math.log(Static.getMaxValue(current.getCurrentImage())));
						}
					}else{
						if(!current.log){							
							current.max = arg0.getX() * Static.getMaxValue(current.getCurrentImage()) / histogram.getWidth();
						}else{
							current.max = (int)Math.exp(((double)arg0.getX()/histogram.getWidth()) * Math.log(Static.getMaxValue(current.getCurrentImage())));
						}
					}
					// Pushing the new bounds into the spinners triggers their listeners, which
					// clamp and redraw.
					min.setValue(current.min);
					max.setValue(current.max);
				}
			}
			
			@Override
			public void mousePressed(MouseEvent arg0) {
				
			}
			
			@Override
			public void mouseExited(MouseEvent arg0) {
				
			}
			
			@Override
			public void mouseEntered(MouseEvent arg0) {
				
			}
			
			@Override
			public void mouseClicked(MouseEvent arg0) {
				
			}
		});
	}
	public void updateHistogram(){
		// The image matches the panel's current size, which must be nonzero since BufferedImage
		// rejects zero dimensions; it is cleared to white even when there is nothing to count.
		histogram = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g2 = histogram.createGraphics();
		g2.setColor(Color.WHITE);
		g2.fillRect(0, 0, histogram.getWidth(), histogram.getHeight());
		if(current == null || current.getCurrentImage() == null){
			return;
		}
		Raster rast = current.getCurrentImage().getRaster();
		int[] hist = new int[histogram.getWidth()];
		int histMax = 0;
		for(int i = 0; i < current.getCurrentImage().getWidth(); i++){
			for(int j = 0; j < current.getCurrentImage().getHeight(); j++){
				// Only band 0 is sampled.
				int spotVal = rast.getSample(i, j, 0);
				// Maps a sample to one of width bins: with 256 bins and top value 4095, sample
				// 2048 gives 255*2048/4095 = 127, and the top value itself lands in the last bin.
				int index = (hist.length-1) * spotVal / Static.getMaxValue(current.getCurrentImage());
				if(current.log){
					// Samples are clamped to at least 1, so 0 and 1 both fall in bin 0.
					index = (int)((hist.length-1) * Math.log(Math.max(1, spotVal)) / Math.log(Static.getMaxValue(current.getCurrentImage())));
				}
				hist[index]++;
				
				if(histMax < hist[index]){
					histMax = hist[index];
				}
			}
		}
		g2.setColor(Color.BLACK);
		for(int i = 0; i < histogram.getWidth(); i++){
			// Bar heights are log-scaled so sparse bins stay visible; the fullest bin fills the
			// whole height.
			int y = (int)(histogram.getHeight() * Math.log(1+hist[i]) / Math.log(1+histMax));
			g2.drawLine(i, histogram.getHeight()-y, i, histogram.getHeight());
		}
	}
	@Override
	public void paintComponent(Graphics g){
		super.paintComponent(g);
		 Graphics2D g2 = (Graphics2D) g;
		 if(histogram != null && current != null && current.getCurrentImage() != null){
			 g2.drawImage(histogram, 0, 0, this);
			 g2.setColor(Color.RED);
			 
			 int lowIndex = current.min * histogram.getWidth() / Static.getMaxValue(current.getCurrentImage());
			 int highIndex = current.max * histogram.getWidth() / Static.getMaxValue(current.getCurrentImage());
			 if(current.log){
					lowIndex = (int)(Math.log(Math.max(1, current.min)) * histogram.getWidth() / Math.log(Static.getMaxValue(current.getCurrentImage())));
					highIndex = (int)(Math.log(current.max) * histogram.getWidth() / Math.log(Static.getMaxValue(current.getCurrentImage())));
			 }
			 // The red line runs from the low bound at the bottom edge to the high bound at the
			 // top edge.
			 g2.drawLine(lowIndex, histogram.getHeight(), highIndex, 0);
		 }
	}
}
