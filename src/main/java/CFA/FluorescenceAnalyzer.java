/*
 * Builds a Swing window that loads PNG files, shares them among named channels, lets the user mark
 * round cells on one frame at a time, and exports per-channel cell statistics to CSV. The loaded
 * files sit in one flat list, and resetChannelImages hands that list to every channel together
 * with the channel's index and the channel count. The image list's selection sets drawIndex, which
 * chooses the frame every selected channel shows and the key into the cells map. Cell finding,
 * refitting and the first export pass all read the Sobel gradient of the first channel in the
 * list. The selected cell, the two counters shown in the title and the current file name are
 * shared by the listeners and by saving, loading, adding, deleting and exporting.
 */
package CFA;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Scanner;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Main window. The listeners set up in setup read and change the shared fields below, and every
 * change ends with draw, which repaints at once and restores keyboard focus.
 */
@SuppressWarnings({ "serial", "unchecked" })
public class FluorescenceAnalyzer extends JFrame{
	// Its selection controls which channels are displayed (getChannels returns only selected
	// ones), while element 0 is always the channel whose gradient is used for cell detection and
	// fitting.
	JList<Channel> channelList=new JList<Channel>(new DefaultListModel<Channel>());
	// Holds the files of the currently selected channel, and its selected row index becomes
	// drawIndex.
	JList<File> imageList =new JList<File>(new DefaultListModel<File>());
	// Every loaded file in load order, shared by all channels and written first in the data file.
	LinkedList<File> images=new LinkedList<File>();
	int drawIndex=0; //drawIndex within the group of images that are frames of same cell over time: ie list of images corresponding to a specific channel: 
	// Cells and placeholders per frame index, and a frame's list is created only when its first
	// cell is added, so get may return null.
	HashMap<Integer,LinkedList<Cell>> cells=new HashMap<Integer,LinkedList<Cell>>();
	// Target of the mouse wheel, the W, S and Delete keys, and the display highlight, set by
	// addCell and by a right click.
	Cell selected;
	private static double version=0.3;
	String currentFile="Unsaved";

	JButton addChannel=new JButton("Add Channel");
	JButton delChannel=new JButton("Del Channel");
	JButton loadImages=new JButton("Load Images");
	JButton saveEverything=new JButton("Save All");
	JButton loadEverything=new JButton("Load All");
	
	JButton setColor=new JButton("Set Color");
	
	// Lower and upper display limits handed to ImageNormalizer, and both range over 0 to 65535.
	JSpinner minF;
	JSpinner maxF;

	CFAColorer colorer=new CFAColorer(this);
	JFrame colorFrame=new JFrame("Set the selected channel(s) color:");

	// Largest circle radius tried by findCellNear; it also fixes the number of rings in
	// circlePoints and the accumulator depth.
	int maximum_radius=20;

	Display disp;

	ImageNormalizer normalizer;
	
	// Ring r-1 holds the integer offsets whose rounded distance from the origin is r, for r from 1
	// to maximum_radius.
	ArrayList<LinkedList<ShortPoint>> circlePoints=new ArrayList<LinkedList<ShortPoint>>();
	// Counts shown in the title, kept in step by addCell, the Delete key and loadEverything.
	int cellCounter=0;
	int placeholderCounter=0;
	
	// Moves every selected channel to frame value and sizes the display to the largest current
	// image among them, for example 512x400 and 640x300 give 640x400. Unselected channels arrive
	// as null from getChannels and are skipped; if none has an image the preferred size becomes
	// 0x0.
	public void updateDrawIndex(int value) {
		drawIndex=value;

		int h=0;
		int w=0;
		for (Channel c: getChannels()) {
			if (c!=null) {
				c.updateImage(value);
				c.updateImage();	

				if (c.getCurrentImage()!=null) {
					w=Math.max(w,	c.getCurrentImage().getWidth());
					h=Math.max(h, c.getCurrentImage().getHeight());
				}
			}
		}
		
		normalizer.updateHistogram();
		disp.setPreferredSize(new Dimension(w,h));
	} 


	// Builds and shows the whole window, including the circle offset table the cell finder needs.
	public FluorescenceAnalyzer() {
		setup();
	}
	
	// Writes the data file in three sections: one absolute path per line, a Channels marker
	// followed by each channel's own record, then a "Cells:i" header per frame followed by that
	// frame's cell records. loadEverything reads exactly this layout back. If the file cannot be
	// opened, the stack trace is printed and currentFile is left unchanged.
	private void saveEverything(File f) {
		setCursor(Cursor.WAIT_CURSOR);
		try {
			PrintWriter pw=new PrintWriter(f); 
			for (File ff : images){
				pw.println(ff.getAbsolutePath());
			}
			pw.println("Channels");
			for (int i=0; i<channelList.getModel().getSize(); i++) {
				channelList.getModel().getElementAt(i).saveSelf(pw);
			}

			
			// Frame count is the image count divided by the channel count, so 12 images and 3
			// channels give headers Cells:0 to Cells:3; the max with 1 avoids dividing by zero
			// when no channel exists.
			for (int i=0; i<images.size()/Math.max(1,channelList.getModel().getSize()); i++) {
				pw.println("Cells:"+i);
					// Frames without cells still get their header, just with no records under it.
					if (cells.get(i)!=null) {
						for (Cell c: cells.get(i)) {
							c.saveSelf(pw);
						}
					}
			}
			
			pw.close();
			currentFile=f.getName();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		setCursor(Cursor.DEFAULT_CURSOR);
	}
	
	// Reads the layout written by saveEverything. All cells, counters, channels and lists are
	// cleared before the file is opened, so an unreadable file leaves an empty session.
	private void loadEverything(File f) {
		try {
			setCursor(Cursor.WAIT_CURSOR);
			
			cells.clear();
			cellCounter=0;
			placeholderCounter=0;
			
			((DefaultListModel<Channel>) channelList.getModel()).removeAllElements();
			
			((DefaultListModel<File>) imageList.getModel()).removeAllElements();
			images.clear();
			Scanner s=new Scanner(f);
			while (s.hasNextLine()) {
				String line=s.nextLine();
				// The marker itself is not stored as a path.
				if (line.compareTo("Channels")==0) {
					break;
				}
				images.add(new File(line));
			}
			int cellIndex=0;
			while (s.hasNextLine()) {
				String line=s.nextLine();
				// Every line before the first Cells header is handed to the Channel constructor as
				// one channel; that header ends the section and sets the starting frame index,
				// e.g. "Cells:3" splits into "Cells" and "3".
				if (line.startsWith("Cells:")) {
					cellIndex=Integer.parseInt(line.split(":")[1]);
					break;
				}
				Channel newC= new Channel(line);
				((DefaultListModel<Channel>) channelList.getModel()).addElement(newC);
			}
			
			while (s.hasNextLine()) {
				String line=s.nextLine();
				// This test must come before the "Cell" test, because "Cells:" also starts with
				// "Cell".
				if (line.startsWith("Cells:")) {
					cellIndex=Integer.parseInt(line.split(":")[1]);
					continue;
				}
				// The Cell constructor reads the rest of its record from the same scanner, so the
				// loop resumes after it; lines matching no prefix are skipped.
				if (line.startsWith("Cell")) {
					Cell c=new Cell(s,false);
					if (cells.get(cellIndex)==null) {
						cells.put(cellIndex,new LinkedList<Cell>());
					}
					cells.get(cellIndex).add(c);
					cellCounter++;
					continue;
				}
				// Placeholder records are counted separately from real cells so the title shows
				// both.
				if (line.startsWith("Placeholder")) {
					Cell c=new Cell(s,true);
					if (cells.get(cellIndex)==null) {
						cells.put(cellIndex,new LinkedList<Cell>());
					}
					cells.get(cellIndex).add(c);
					placeholderCounter++;
					continue;
				}
			}
			
			// Rebuilds every channel's images from the loaded paths, and selecting row 0 fires the
			// channel listener, which refills the image list.
			resetChannelImages();
			channelList.setSelectedIndex(0);

			currentFile=f.getName();
			s.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		// Runs even when the file could not be read, so the title shows the cleared counts.
		draw();
		setCursor(Cursor.DEFAULT_CURSOR);
	}
	
	private void setup() {
		// Must run before any Ctrl or Shift click, because findCellNear reads the rings.
		initializeCirclePoints();
		setSize(1024,800);
		Font fon=new Font("Calibri",Font.PLAIN,11);
		colorFrame.setSize(200, 200);
		colorFrame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		colorFrame.getContentPane().setLayout(new BorderLayout());
		colorFrame.getContentPane().add(colorer);
		
		imageList.setCellRenderer(new fileRenderer());
		imageList.setFont(fon);
		channelList.setCellRenderer(new coloredRenderer());
		channelList.setFont(fon);
		
		// On a channel change, the image list is refilled with that channel's files, the
		// normalizer and display are pointed at it, and it is redrawn. Any exception, for example
		// from a channel without a current image, ends the handler without a redraw.
		channelList.addListSelectionListener(new ListSelectionListener() {

			@Override
			public void valueChanged(ListSelectionEvent e) {
				try {
					Channel c= channelList.getSelectedValue();
					if (c==null) return;
					// The image list's own listener is detached while the list is cleared and
					// refilled, so the temporary selections do not move drawIndex; the row for the
					// unchanged drawIndex is then reselected.
					ListSelectionListener listener=imageList.getListSelectionListeners()[0];
					imageList.removeListSelectionListener(listener);
					((DefaultListModel<File>) imageList.getModel()).removeAllElements();
					for (int i=0; i<channelList.getSelectedValue().images.size(); i++) {
						((DefaultListModel<File>) imageList.getModel()).addElement(channelList.getSelectedValue().images.get(i));
					}
					imageList.setSelectedIndex(drawIndex);
						

					imageList.addListSelectionListener(listener);
					
					
					c.updateImage(drawIndex);
					normalizer.setCurrentChannel(c);

					int w=c.getCurrentImage().getWidth();
					int h=c.getCurrentImage().getHeight();		
					disp.setPreferredSize(new Dimension(w,h));
					draw();
				} catch (Exception e1){

				}
			}
			
		});
		
		channelList.addMouseListener(new MouseListener() {

			@Override
			public void mouseClicked(MouseEvent e) {
				
			}

			@Override
			public void mousePressed(MouseEvent e) {
				
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				// A double-click release renames the selected channel through a dialog.
				if (e.getClickCount()==2) {
					String name=Dialogs.getString("Rename the channel:", channelList.getSelectedValue().name);
					channelList.getSelectedValue().name=name;
					
					draw();
				}
			}

			@Override
			public void mouseEntered(MouseEvent e) {
			}

			@Override
			public void mouseExited(MouseEvent e) {
			}
			
		});

		// A cleared selection (index -1) leaves drawIndex as it is and only redraws.
		imageList.addListSelectionListener(new ListSelectionListener() {

			@Override
			public void valueChanged(ListSelectionEvent e) {
				imageList.paintImmediately(0, 0, imageList.getWidth(),imageList.getHeight());
				int selectedIndex=imageList.getSelectedIndex();

				if (selectedIndex>-1) {
					updateDrawIndex(selectedIndex);
				}
				draw();
			}
			
		});


		disp=new Display(this);
		disp.setPreferredSize(new Dimension(800,800));

		// Scrolling down refits the selected cell toward an area 30% larger and scrolling up
		// toward 90% of it, never below 50 pixels; area 100 gives targets of 130 and 90. The first
		// channel's gradient and the current frame's cells as neighbours are always used.
		addMouseWheelListener(new MouseWheelListener(){

			@Override
			public void mouseWheelMoved(MouseWheelEvent e) {
				if (selected!=null) {
					if (e.getWheelRotation()>0) {
						optimizeCellToEdges(selected,channelList.getModel().getElementAt(0).getSobeledRenormalizedArray(),Math.max(50,1.3*selected.getArea()),cells.get(drawIndex));
					} else {
						optimizeCellToEdges(selected,channelList.getModel().getElementAt(0).getSobeledRenormalizedArray(),Math.max(50,0.9*selected.getArea()),cells.get(drawIndex));
					}
					draw();
				}
			}
			
		});

		// W and S repeat the wheel refits, Delete removes the selected cell, O exports statistics
		// for the selected frames, and N and M renormalize the selected channel.
		addKeyListener(new KeyListener(){

			@Override
			public void keyTyped(KeyEvent e) {
				
			}

			@Override
			public void keyPressed(KeyEvent e) {
				
			}

			@Override
			public void keyReleased(KeyEvent e) {
				System.err.println("PRESSED");
				if (e.getKeyCode()==KeyEvent.VK_W) {
					if (selected!=null) {
						optimizeCellToEdges(selected,channelList.getModel().getElementAt(0).getSobeledRenormalizedArray(),Math.max(50,1.3*selected.getArea()),cells.get(drawIndex));
						draw();
					}
				} else if (e.getKeyCode()==KeyEvent.VK_S) {
					if (selected!=null) {
						optimizeCellToEdges(selected,channelList.getModel().getElementAt(0).getSobeledRenormalizedArray(),Math.max(10,0.9*selected.getArea()),cells.get(drawIndex));
						draw();
					}
				} else if (e.getKeyCode()==KeyEvent.VK_DELETE) {
					// The membership check stops a cell selected on another frame from being
					// removed here and from lowering the counters.
					if (selected!=null && getCurrentCells()!=null && getCurrentCells().contains(selected)) {
						if (selected.placeholder) {
							placeholderCounter--;
						} else {
							cellCounter--;
						}
						
						getCurrentCells().remove(selected);
						selected=null;
						draw();
					}
				} else if (e.getKeyCode()==KeyEvent.VK_O) {
					optimizeSelected(Dialogs.getSaveFile("csv","Save cell stats for selected files to a csv"));
				} else if (e.getKeyCode()==KeyEvent.VK_N) {
					channelList.getSelectedValue().renormalizeToRemoveNoise();
					draw();
				} else if (e.getKeyCode()==KeyEvent.VK_M) {
					channelList.getSelectedValue().renormalizeToAll();
					draw();
				}
			}
			
		});
		// The frame must own focus for the key listener to receive W, S, Delete, O, N and M.
		setFocusable(true);
		requestFocus();
		requestFocusInWindow();
		// Clicks on the image: Ctrl plus left adds a real cell, Shift plus left adds a
		// placeholder, and right click selects a cell.
		disp.addMouseListener(new MouseListener() {

			@Override
			public void mouseClicked(MouseEvent e) {
			}

			@Override
			public void mousePressed(MouseEvent e) {
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				
			// Ctrl is tested first, so Ctrl plus Shift adds a real cell.
			if (e.isControlDown() && (e.getButton()==MouseEvent.BUTTON1)) {
				findCellNear(e.getX(),e.getY(),false);
				System.err.println("added cell at " +e.getX()+","+e.getY());
			} else if (e.isShiftDown() && (e.getButton()==MouseEvent.BUTTON1)){
				findCellNear(e.getX(),e.getY(),true);
				System.err.println("added placeholderl at " +e.getX()+","+e.getY());
				
			} else if (e.getButton()==MouseEvent.BUTTON3) {
				
				// A cell is hit when the click lies within sqrt(area/3.1) of its centre, for
				// example area 310 gives radius 10. The loop does not stop at the first hit, so
				// where circles overlap the last matching cell in the list is selected.
				LinkedList<Cell> list=getCurrentCells();
				if (list==null) return;
				
					for (Cell c :list) {
						DoublePoint dp=new DoublePoint(e.getX(),e.getY());
						double radius=Math.sqrt(c.getArea()*1/3.1);
						if (c.getCenter().squaredDistance(dp)<=radius*radius) {
							selected=c;
							draw();
						}
					}
				}
			}

			@Override
			public void mouseEntered(MouseEvent e) {
			}

			@Override
			public void mouseExited(MouseEvent e) {
			}
			
		});
		
		// Display limits start at 1 and 65535 and step by 1000.
		minF=new JSpinner(new SpinnerNumberModel(1,0,65535,1000));
		maxF=new JSpinner(new SpinnerNumberModel(65535,0,65535,1000));

		minF.setPreferredSize(new Dimension(100,15));
		maxF.setPreferredSize(new Dimension(100,15));
		minF.setFont(fon);
		maxF.setFont(fon);
		
		normalizer=new ImageNormalizer(disp,minF,maxF);
		normalizer.setPreferredSize(new Dimension(200,100));
		
		JPanel spinPanel=new JPanel(new GridLayout(2,2));
		JLabel lbl1=new JLabel("Min:");
		lbl1.setFont(fon);
		lbl1.setPreferredSize(new Dimension(100,15));
		JLabel lbl2=new JLabel("Max:");
		lbl2.setFont(fon);
		lbl2.setPreferredSize(new Dimension(100,15));
		spinPanel.add(lbl1);
		spinPanel.add(minF);
		spinPanel.add(lbl2);
		spinPanel.add(maxF);
		spinPanel.setPreferredSize(new Dimension(200,30));
		
		Container cp=getContentPane();
		cp.setLayout(new BorderLayout());
		cp.add(new JScrollPane(disp),BorderLayout.CENTER);
		
		JPanel right=new JPanel(new FlowLayout());
		right.add(addChannel);
		right.add(delChannel);
		right.add(setColor);
		right.add(loadImages);
		right.add(saveEverything);
		right.add(loadEverything);
		
		addChannel.setFont(fon);
		delChannel.setFont(fon);
		loadImages.setFont(fon);
		setColor.setFont(fon);
		saveEverything.setFont(fon);
		loadEverything.setFont(fon);
		
		addChannel.setPreferredSize(new Dimension(100,20));
		delChannel.setPreferredSize(new Dimension(100,20));
		loadImages.setPreferredSize(new Dimension(100,20));
		setColor.setPreferredSize(new Dimension(100,20));
		saveEverything.setPreferredSize(new Dimension(100,20));
		loadEverything.setPreferredSize(new Dimension(100,20));
		
		// The new channel gets the shared image list, its own index and the channel count
		// including itself, so with two channels it gets 2 and 3. Channels already present are not
		// re-split here; only Load Images and loading a data file call resetChannelImages.
		addChannel.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				Channel cc=new Channel(Dialogs.getString("Channel Name:", "Brightfield"),images,channelList.getModel().getSize(),channelList.getModel().getSize()+1);
				((DefaultListModel<Channel>) channelList.getModel()).addElement(cc);
				try {
					channelList.setSelectedValue(cc, true);
				} catch (Exception e1){}
				draw();
			}
			
		});
		// With no selection the last channel is selected and removed; on an empty list the index
		// becomes -1 and nothing is removed.
		delChannel.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				if (channelList.getSelectedIndex()==-1) {
					channelList.setSelectedIndex(channelList.getModel().getSize()-1);
				}
				if (channelList.getSelectedIndex()>-1) {
					((DefaultListModel<Channel>) channelList.getModel()).remove(channelList.getSelectedIndex());
				}
				draw();
			}
			
		});
		setColor.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				colorFrame.setVisible(true);
				colorFrame.requestFocus();
			}
			
		});
		// The chosen files replace images even when no channel exists, but channels are only
		// rebuilt when at least one exists. The image list is refilled with its listener detached,
		// then the drawIndex row is selected after the listener is reattached, so that selection
		// does run updateDrawIndex.
		loadImages.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				images=loadImages();
				if (channelList.getModel().getSize()>0) {
					
					resetChannelImages();
					if (channelList.getSelectedIndex()==-1) {
						channelList.setSelectedIndex(0);
					}

					try {
						ListSelectionListener listener=imageList.getListSelectionListeners()[0];
						imageList.removeListSelectionListener(listener);
						((DefaultListModel<File>) imageList.getModel()).removeAllElements();
						for (int i=0; i<channelList.getSelectedValue().images.size(); i++) {
							((DefaultListModel<File>) imageList.getModel()).addElement(channelList.getSelectedValue().images.get(i));
						}
						imageList.addListSelectionListener(listener);
						
						

						imageList.setSelectedIndex(drawIndex);
						draw();
					} catch (Exception e1) {
						
					}
				} else 
				{
					JOptionPane.showMessageDialog(null,"Please add a channel first!");
				}
			}
			
		});
		saveEverything.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				saveEverything(Dialogs.getSaveFile("dat", "Save channel and cell data:"));
			}
			
		});
		
		// Only a Yes answer loads. Channel images are rebuilt again, the image list is refilled
		// for the selected channel, and the view is moved to frame 0 with the normalizer on the
		// first channel.
		loadEverything.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				int val=JOptionPane.showConfirmDialog(null, "Are you sure? This will overwrite everything!", "Load channel and cell data", JOptionPane.YES_NO_OPTION);
				if (val==JOptionPane.YES_OPTION) {
					loadEverything(Dialogs.getOpenFile("dat", "Load channel and data data:"));
					resetChannelImages();
					
					// Without a listener to detach, the list is refilled directly.
					if (imageList.getListSelectionListeners().length>0) {
						ListSelectionListener listener=imageList.getListSelectionListeners()[0];
						imageList.removeListSelectionListener(listener);
						((DefaultListModel<File>) imageList.getModel()).removeAllElements();
						for (int i=0; i<channelList.getSelectedValue().images.size(); i++) {
							((DefaultListModel<File>) imageList.getModel()).addElement(channelList.getSelectedValue().images.get(i));
						}
						imageList.addListSelectionListener(listener);
						imageList.setSelectedIndex(drawIndex);
					} else {
						((DefaultListModel<File>) imageList.getModel()).removeAllElements();
						for (int i=0; i<channelList.getSelectedValue().images.size(); i++) {
							((DefaultListModel<File>) imageList.getModel()).addElement(channelList.getSelectedValue().images.get(i));
						}
					}

					if (channelList!=null && normalizer!=null) {
						updateDrawIndex(0);
						normalizer.setCurrentChannel(channelList.getModel().getElementAt(0));
					}
					draw();
				}
			}
		});
		
		right.add(normalizer);
		right.add(spinPanel);
		
		
		JScrollPane jsp1=new JScrollPane(channelList);
		JScrollPane jsp2=new JScrollPane(imageList);
		jsp1.setPreferredSize(new Dimension(200,200));
		jsp2.setPreferredSize(new Dimension(200,400));
		
		right.add(jsp1);
		right.add(jsp2);
		 

		right.setPreferredSize(new Dimension(210,800));


		cp.add(right,BorderLayout.EAST);
		pack();
		setVisible(true);
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setTitle("FluorescenceAnalyzer v. "+version+" by Jane Roe (C) 2013");
	}
	
	// Each offset (i,j) in the square from -R to R is filed under its rounded distance: (3,4)
	// gives 5 and goes to ring index 4, (1,1) gives 1.41, rounds to 1 and goes to ring index 0.
	// The origin and corner offsets with a rounded distance above R are left out.
	private void initializeCirclePoints(){
		circlePoints.clear();
		for (int rr=0; rr<maximum_radius; rr++) {
			circlePoints.add(new LinkedList<ShortPoint>());
		}


		for (int i=-maximum_radius; i<=maximum_radius; i++) {
			for (int j=-maximum_radius; j<=maximum_radius; j++) {

				int r=(int) Math.round(Math.sqrt(i*i+j*j));
				if (r<=maximum_radius) {
					if (r>0) {
						circlePoints.get(r-1).add(new ShortPoint(i,j));
					}
				}
			}
		}
	}
	
	// Runs a circle vote around the click: collect strong edge pixels of the first channel in a
	// 15x15 window, let each vote for centres at every radius from 3 to maximum_radius, turn peaks
	// inside the window into candidates, keep those whose rim is strongly edged, and add the best
	// one as a cell. With no candidate a radius-5 blob is placed at the click.
	private void findCellNear(int x, int y, boolean placeholder) {
		int edge_threshold=10000;
		int accumulator_threshold=25000;
		double min_vote=30;
		double vote_per_r=2.0;
		int searchRadius=7;

		int[][] gradient=channelList.getModel().getElementAt(0).getSobeledRenormalizedArray();
		// The gradient is indexed [x][y], and accumulator layer r-1 holds the votes for radius r.
		int[][][] accumulator=new int[maximum_radius+1][gradient.length][gradient[0].length];

		LinkedList<ShortPoint> edgePixels=new LinkedList<ShortPoint>();
		// Points of the window outside the image throw and are skipped.
		for (int i=x-searchRadius; i<=x+searchRadius; i++) {
			for (int j=y-searchRadius; j<=y+searchRadius; j++) {
				try {
					if (gradient[i][j]>edge_threshold) {
						edgePixels.add(new ShortPoint(i,j));
					}
				} catch (Exception e) {
					//if the point is out of bounds we ignore it
				}
			}
		}

		//look for circles:
		System.err.println("There were "+edgePixels.size()+" edge pixels");

		// Each edge pixel adds 3 to every centre at distance r from it and 1 to that centre's four
		// neighbours, which spreads each peak over nearby pixels. Radii 1 and 2 are never tried.
		for (int r=3; r<=maximum_radius; r++) {
			LinkedList<ShortPoint> points = circlePoints.get(r-1);		
			for (ShortPoint point: edgePixels) {
				for (ShortPoint sp: points) {
					try {
						accumulator[r-1][point.x+sp.x][point.y+sp.y]+=3;
					} catch (Exception e){}
					try {
						accumulator[r-1][point.x+sp.x+1][point.y+sp.y]+=1;
					} catch (Exception e){}
					try {
						accumulator[r-1][point.x+sp.x-1][point.y+sp.y]+=1;
					} catch (Exception e){}
					
					try {
						accumulator[r-1][point.x+sp.x][point.y+sp.y+1]+=1;
					} catch (Exception e){}
					try {
						accumulator[r-1][point.x+sp.x][point.y+sp.y-1]+=1;
					} catch (Exception e){}
				}
			}
		}


		LinkedList<CircleCandidate> goodCandidates=new LinkedList<CircleCandidate>();

		for (int r=3; r<=maximum_radius; r++) {

			// The vote needed grows with the circumference, e.g. r=10 gives 30+2*pi*10=92.8,
			// truncated to 92.
			int threshold=(int) (min_vote+vote_per_r*Math.PI*r);
			LinkedList<ShortPoint> cps=circlePoints.get(r-1);

			for (int i=x-searchRadius; i<=x+searchRadius; i++) {
				for (int j=y-searchRadius; j<=y+searchRadius; j++) {

					try {
						if (accumulator[r-1][i][j]>threshold) {
							//flood fill: 
							LinkedList<ShortPoint> hotspot=Static.floodFillThreshold(accumulator[r-1], gradient, i, j, threshold,accumulator_threshold);
							double centerx=0;
							double centery=0;

							for (ShortPoint sp: hotspot) {
								centerx+=sp.x;
								centery+=sp.y;

								accumulator[r-1][sp.x][sp.y]=0;
							}

							int xx=(int) Math.round(centerx/hotspot.size());
							int yy=(int) Math.round(centery/hotspot.size());

							// A hotspot needs more than r points, so radius 10 needs at least 11.
							if (hotspot.size()>r) { //small blobs are ignored
								//check for edginess:

								ArrayList<Integer> gradients=new ArrayList<Integer>();
								// The gradient at each rim offset around the centre is inserted
								// into an ascending list; rim points outside the image are
								// skipped.
								for (ShortPoint sp: cps) {
									try {
										int edgeness=gradient[sp.x+xx][sp.y+yy];
										//insert in the right place:
										int ind=0;
										while (ind<gradients.size() && gradients.get(ind) <=edgeness) {
											ind++;
										}

										gradients.add(ind,edgeness);
									} catch (Exception e) {

									}
								}

								// The value a quarter of the way up the ascending list exceeds
								// 10000 only if about three quarters of the rim does; the last
								// value is the strongest rim point. An empty list throws here and
								// the candidate is dropped by the outer catch.
								double grad1=gradients.get(gradients.size()/4);
								double grad3=gradients.get(gradients.size()-1);

								if (grad1 > 10000 && grad3 > 30000) { //Criteria of good candidacy: at least 3/4 of the rim is fairly strong and its strongest point is strong
									// Bigger circles with a stronger rim score higher; the list
									// stays in descending order, and a tie goes after the existing
									// equal scores.
									double score=r*grad3;
									int ind=0;
									while (ind<goodCandidates.size() && goodCandidates.get(ind).score>=score) {
										ind++;
									}
									goodCandidates.add(ind,new CircleCandidate(xx,yy,r,score));
								} 
							}

						}
					} catch (Exception e) {

					}
				}
			}
		}

		if (goodCandidates.size()==0) { //if there were no good candidates just make a blob
			goodCandidates.add(new CircleCandidate(x,y,5,10.0));
		} 
		//Only add the best one:
		CircleCandidate cc=goodCandidates.getFirst();
		System.err.println("Checking good candidate: "+cc.x+" " + cc.y + " " + cc.r);
		// The radius is reduced by half a pixel, e.g. 8 becomes 7.5, before addCell fits the cell
		// to the edges.
		addCell(cc.x,cc.y,cc.r-0.5,placeholder);
	}
	
	// Every channel receives the full image list with its index and the channel count, and is set
	// to frame 0, though drawIndex is not changed. The first channel is renormalized over
	// everything and the others only remove noise.
	private void resetChannelImages() {
		for (int i=0; i<channelList.getModel().getSize(); i++) {
			channelList.getModel().getElementAt(i).reloadImages(images,i,channelList.getModel().getSize());
			channelList.getModel().getElementAt(i).updateImage(0);
			if (i==0) { //the first (interpreted zeroth) channel normalizes to the whole thing
				channelList.getModel().getElementAt(i).renormalizeToAll();
			} else { //Others just remove noise.
				channelList.getModel().getElementAt(i).renormalizeToRemoveNoise();
			}
		}
	}

	// Repaints the two lists, the display and the histogram synchronously, puts the file name and
	// counts in the title, and takes focus back so keys keep working after a button or list click.
	public void draw() {
		channelList.paintImmediately(0,0,channelList.getWidth(),channelList.getHeight());
		imageList.paintImmediately(0,0,imageList.getWidth(),imageList.getHeight());
		disp.paintImmediately(0, 0, disp.getWidth(), disp.getHeight());
		normalizer.paintImmediately(0, 0, normalizer.getWidth(), normalizer.getHeight());
		setTitle("CellFluorescenceQuantifier V "+version+" " + currentFile+ " Cells: " + cellCounter +" Placeholders: "+placeholderCounter );
		requestFocusInWindow();
	}
	
	public static void main(String args[]) {
		new FluorescenceAnalyzer();
	}

	// Returns the PNG files picked in a multi-select dialog, in the order the dialog returns them.
	private LinkedList<File> loadImages() {
		File[] files=Dialogs.getOpenFiles("png", "PNGs");
		LinkedList<File> result=new LinkedList<File>();
		for (File f:files) {
			result.add(f);
		}
		return 	result;
	}

	// For each selected frame, every channel in list order is selected, renormalized and has all
	// of the frame's cells iterated until none moves, and then Static.setCellValues records each
	// cell's values for that channel. The fit in the first channel is kept; for the other channels
	// each cell's shape is backed up first and restored after its stats are taken. Cells flagged
	// in any channel or frame are left out of the CSV.
	private void optimizeSelected(File saveFile) {
		setCursor(Cursor.WAIT_CURSOR);
		System.err.println("Starting optimization");
		try {
			PrintWriter pw=new PrintWriter(saveFile);
			// This local array hides the selected cell field inside this method.
			int[] selected=imageList.getSelectedIndices();
			

			HashSet<Cell> badCells=new HashSet<Cell>();
			for (int index :selected) {
				System.err.println("Setting index to : " + index);
				updateDrawIndex(index);
				// updateDrawIndex has already run, so a frame with no cells is still visited but
				// not analysed.
				if (cells.get(index)==null) {
					continue;
				}
				for (int channelIndex=0; channelIndex < channelList.getModel().getSize(); channelIndex++) {
					Channel ch=channelList.getModel().getElementAt(channelIndex);

					// Selecting the channel fires the channel listener, which switches the
					// normalizer and display to it.
					channelList.setSelectedIndex(channelIndex);
					setTitle("Cell Fluorescence Analyzer (C) Jane Roe 2013: Analyzing Channel: "+ch.name);
		
					int[][] gradient=ch.getSobeledRenormalizedArray();
					

					if (channelIndex>0) { //Don't have to do this for the 1st slice as it has the whole thing
						ch.renormalizeToMinMax(); //resets to minMax
					} else {
						ch.renormalizeToAll(); //resets to everything
					}
	
					draw();
				
					//This is wrong; these should be separate for every channel.
					//Calculate nearby cells:

					HashMap<Cell,LinkedList<Cell>> nearby=new HashMap<Cell,LinkedList<Cell>>();
					// Cells whose centres are closer than 50 pixels count as neighbours.
					int maxSquaredRadius=50*50;
					HashMap<Cell,Double> areas=new HashMap<Cell,Double>();
					// cells.get(drawIndex) is the list for index here, because updateDrawIndex set
					// drawIndex above.
					for (Cell c:cells.get(drawIndex)) {
						for (Cell c2: cells.get(drawIndex)) {
							if (!c.equals(c2)) {
								if (c2.getCenter().squaredDistance(c.getCenter()) < maxSquaredRadius) {
									if (nearby.get(c)==null) {
										nearby.put(c,new LinkedList<Cell>());
									}
									nearby.get(c).add(c2);
								}
							}
						}
						// The backup is taken before resetOptimization, so loadBackup below
						// restores the shape fitted in the first channel.
						if (channelIndex>0) {
							c.backup();
						}
						c.resetOptimization();
						
						// The areas are captured once before iterating, so each cell's target
						// stays 1.1 times its starting area throughout the loop.
						areas.put(c, c.getArea());//for speed ups
					}
					System.err.println("Starting optimization");

					//Do it for each editable one:
					boolean changing=true;
					// Passes repeat until a full pass moves no cell; the first channel and the
					// others pass a different final argument to iterate.
					while (changing) {
						changing=false;
						for (Cell c:cells.get(drawIndex)) {
							if (channelIndex==0) { 
								//just find the best edge in channel0
								boolean moving=c.iterate(gradient, areas.get(c)*1.1, 0.03, nearby.get(c),1);
								if (moving) {
									changing=true;
								}
							}
							else {
								//optimize whole cell
								//TODO: place constraints for acceptable ranges of shape characteristics (perimeter-to-area ratio))								
								boolean moving=c.iterate(gradient, areas.get(c)*1.1, 0.03, nearby.get(c),2);
								if (moving) {
									changing=true;
								}
							}
						}
						// The display is repainted after each pass so the fit can be watched.
						disp.paintImmediately(0, 0, disp.getWidth(), disp.getHeight());
						System.err.println("Optimizing!");
					}
					
					//assign cell values for each channel
					Static.setCellValues(channelList.getModel().getElementAt(channelIndex).getCurrentRenormalized(), cells.get(drawIndex), channelList.getModel().getElementAt(channelIndex).name);
				
					//Check cell values - if they're bad, add them to the list of badCells; do this for each channel, so even if one channel is bad, the cell is flagged.
					for (Cell c:cells.get(drawIndex)) {
						// Placeholders are never written, but they still count as neighbours
						// during the fit above.
						if (c.placeholder) { //placeholders are never reported - only real cells
							badCells.add(c);
						} else if (c.stats.get(channelList.getModel().getElementAt(channelIndex).name+"_BG")!=null) {
							//check size criteria:
							if (c.getArea()<=10.0 || c.getArea()>=10000.0) { //arbitrary values - I don't think nature generates objects outside this range! 
								//Therefore - if a cell is found to be smaller than 10 square pixels or larger than 10000 square pixels, it must have been in error! 
								//NOTE: a candidate for user setup - to me seems to be a generally meaningful range.
								badCells.add(c);
							} else {
								//Everything looks fine:
								//Add shape characteristics:
								c.stats.put(channelList.getModel().getElementAt(channelIndex).name+"_Area",c.getArea());
								// Area, centre and compactness are stored under keys prefixed with
								// the channel name, so each channel gets its own columns.
								c.stats.put(channelList.getModel().getElementAt(channelIndex).name+"_X",c.getCenter().x);
								c.stats.put(channelList.getModel().getElementAt(channelIndex).name+"_Y",c.getCenter().y);
								c.stats.put(channelList.getModel().getElementAt(channelIndex).name+"_Compactness",c.getCompactness());
							}
						} else { //discard cells for which you haven't found the backgrounds.
							badCells.add(c); //This will remove any cells that have not been analyzed in at least one of the channels!  Such a case could happen if you missed a channel. 
						}
						
						// Every channel after the first puts back the shape from the first
						// channel.
						if (channelIndex>0) {
							c.loadBackup();
						}
					}
				}
			}
			
			// The header is the alphabetically sorted stat keys of the first cell written, printed
			// once; if no cell survives, the file stays empty.
			String header="";

			// Rows are written frame by frame in the order of the selected indices.
			for (int index: selected) {
				if (cells.get(index)==null) {
					continue;
				}
	
				for (Cell c:cells.get(index)) {
					if (!badCells.contains(c)) {
						if (header.length()==0) {
							//extract header:
							LinkedList<String> keyList=new LinkedList<String>();

							for (String key: c.stats.keySet()) {
								keyList.add(key);
							}
							Collections.sort(keyList);
							for (String key: keyList) {
								if (header.length()>0) {
									header=header+","+key;
								} else {
									header=header+key;
								}

							}
							pw.println(header);
						}

						pw.println(c.getOutputString());
					}
				}
			}
			pw.close();


		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		setCursor(Cursor.DEFAULT_CURSOR);
	}

	// The array has one slot per channel, with null for unselected ones, and callers skip those
	// nulls.
	public Channel[] getChannels() {
		Channel[] result=new Channel[channelList.getModel().getSize()];

		for (int i=0; i<result.length; i++){ //unselected channels are returned as null so they are not shown.
			if (channelList.isSelectedIndex(i)) {
				result[i]=channelList.getModel().getElementAt(i);
			} else {
				result[i]=null;
			}
		}

		return result;
	}

	public int getIndex() {
		return drawIndex;
	}

	// Null when the current frame has no cells yet.
	public LinkedList<Cell> getCurrentCells() {
		return cells.get(drawIndex);
	}
	
	public Cell getSelected(){
		return selected;
	}

	// The new cell becomes the selected cell and joins its frame's list before it is fitted, so it
	// is part of its own neighbour list. It is fitted to the first channel's edges with its
	// starting area as the target.
	public void addCell(int x, int y, double r,boolean placeholder) {
		Cell c=new Cell(x,y,r,placeholder);
		selected=c;
		if (cells.get(drawIndex)==null) {
			cells.put(drawIndex,new LinkedList<Cell>());
		}
		cells.get(drawIndex).add(c);
		
		optimizeCellToEdges(c,channelList.getModel().getElementAt(0).getSobeledRenormalizedArray(),c.getArea(),cells.get(drawIndex));
		if (placeholder) {
			placeholderCounter++;
		} else {
			cellCounter++;
		}
		draw();
		
	}
	// Iterates with step 0.07 and mode 5 until iterate reports no movement, then repaints once.
	public void optimizeCellToEdges(Cell c,int[][] gradient, double expectedArea,LinkedList<Cell> nearby)
	{
		c.resetOptimization();
		boolean changing=true;

		while(changing) {
			changing=c.iterate(gradient,expectedArea,0.07,nearby,5);
		}
		
		disp.paintImmediately(0, 0, disp.getWidth(), disp.getHeight());

	}
}
