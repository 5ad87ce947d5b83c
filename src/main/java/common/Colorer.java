package common;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;

public class Colorer extends JPanel{

	
	protected int selected=0;
	double divider=1d;
	double[] red=new double[2];
	double[] green=new double[2];
	double[] blue=new double[2];
	double w,h;
	boolean need_redraw=true;
	
	BufferedImage pallete;
	public Colorer(){
		addComponentListener(new ComponentListener(){

			public void componentHidden(ComponentEvent arg0) {
				
			}

			public void componentMoved(ComponentEvent arg0) {
				
			}

			public void componentResized(ComponentEvent arg0) {
				need_redraw=true;
				updateUI();
				
			}

			public void componentShown(ComponentEvent arg0) {
				
			}
			
			
		});
		addMouseListener(new MouseListener(){

			public void mouseClicked(MouseEvent e) {
				
			}

			public void mouseEntered(MouseEvent e) {
				
			}

			public void mouseExited(MouseEvent e) {
				
			}

			public void mousePressed(MouseEvent e) {
				if(e.getButton()==3){
					yclick=e.getY();
				}
				
			}

			public void mouseReleased(MouseEvent e) {
				int i=e.getX(),j=e.getY();
				double dr=Math.sqrt((red[0]-i)*(red[0]-i)+(red[1]-j)*(red[1]-j));
				double dg=Math.sqrt((green[0]-i)*(green[0]-i)+(green[1]-j)*(green[1]-j));
				double db=Math.sqrt((blue[0]-i)*(blue[0]-i)+(blue[1]-j)*(blue[1]-j));
				if(dr<=w&&dg<=w&&db<=w){
					int rd=(int) Math.min(Math.max(1d,(255-255*dr/w)/divider),255);
					int grn=(int) Math.min(Math.max(1d, (255-255*dg/w)/divider),255);
					int bl=(int)Math.min(Math.max(1d, (255-255*db/w)/divider),255);
					Color c=new Color(rd,grn,bl);
					selected=c.getRGB();
					colorSelected();
					need_redraw=true;
					updateUI();
				}
				yclick=-1;
			}
			
		});
		addMouseMotionListener(new MouseMotionListener(){

			public void mouseDragged(MouseEvent arg0) {
				if(yclick!=-1){
					int diff=arg0.getY()-yclick;
					if(diff >0&&divider<255)
						divider=Math.min(1+diff*.01,255);
					else if(diff<0&&divider>0)
						divider=Math.max(1+diff*.005,0.00001);
					need_redraw=true;
					updateUI();
				}
				
			}

			public void mouseMoved(MouseEvent arg0) {
				
			}
			
		});
		addMouseWheelListener(new MouseWheelListener(){

			public void mouseWheelMoved(MouseWheelEvent arg0) {
				if(arg0.getWheelRotation()>0 && divider<255)
					divider=(1+arg0.getWheelRotation()*.1)*divider;
				else if(arg0.getWheelRotation()<0 && divider>0)
					divider=divider/(1-arg0.getWheelRotation()*.1);
				need_redraw=true;
				updateUI();
			}
			
		});
	}
	
	protected void colorSelected(){
		
	}
	int yclick=-1;
	@Override
	public void paintComponent(Graphics g){
		super.paintComponent(g);
		Graphics2D g2=(Graphics2D)g;
		
		if(pallete==null||need_redraw){
			need_redraw=false;
			pallete=new BufferedImage(getWidth(),getHeight(),BufferedImage.TYPE_INT_RGB);
			w=getWidth();
			h=getHeight();
			red[0]=w/2;
			red[1]=0;
			double y=(w)*Math.sqrt(3)/2;
			green[0]=0;
			green[1]=y;
			blue[0]=w;
			blue[1]=y;
			for(int i=0;i<w;i++){
				for(int j=0;j<h;j++){
					double dr=Math.sqrt((red[0]-i)*(red[0]-i)+(red[1]-j)*(red[1]-j));
					double dg=Math.sqrt((green[0]-i)*(green[0]-i)+(green[1]-j)*(green[1]-j));
					double db=Math.sqrt((blue[0]-i)*(blue[0]-i)+(blue[1]-j)*(blue[1]-j));
					if(dr<=w&&dg<=w&&db<=w){
						int rd=(int) Math.min(Math.max(0d,(255-255*dr/w)/divider),255);
						int grn=(int) Math.min(Math.max(0d, (255-255*dg/w)/divider),255);
						int bl=(int)Math.min(Math.max(0d, (255-255*db/w)/divider),255);
						pallete.setRGB(i,j,(new Color(rd,grn,bl)).getRGB());
					}else
						pallete.setRGB(i,j,selected);
				}
			}	
		}
		g2.drawImage(pallete, 0,0,null);
		
	}
}
