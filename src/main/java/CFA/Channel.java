/*
 * Holds one channel of an interleaved multi-channel image list. The constructor and reloadImages
 * keep every totalChannels-th file from channelIndex, and updateImage(int) selects one of them.
 * updateImage() then rebuilds, only when settings or image changed, the renormalized copy, its
 * Sobel-transformed int array and a recolored copy. The renormalizeTo methods set min and max from
 * image statistics and call updateImage(). saveSelf writes the display settings as one comma line
 * that Channel(String) reads back.
 */
package CFA;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.imageio.ImageIO;

public class Channel {
	public ArrayList<File> images;
	
	public ArrayList<BufferedImage> loadedImages;
	
	public int min = 1, max = 65535;
	/**
	 * Settings as of the last rebuild; changedImage starts true, so the first updateImage rebuilds
	 * whatever these hold.
	 */
	private int lastMin = min, lastMax = max;
	public String name = "Channel";
	public Color color = Color.WHITE;
	private Color lastColor = new Color(color.getRGB());
	public boolean log = false;
	
	private BufferedImage currentImage, currentRenormalized, currentRecolored;
	
	private int[][] intRenormalizedSobeled;
	
	public void updateImage()
	{
		if(currentImage!=null)
		{
			// Setting changedImage here makes a recolor follow every renormalize, since the
			// recolor works from the renormalized image.
			if(lastMin != min || lastMax != max || changedImage)
			{
				currentRenormalized = Static.renormalize(currentImage, min, max, log);
				intRenormalizedSobeled = Static.getIntArray(Static.getSobelTransformed(currentRenormalized));
				lastMin = min;
				lastMax = max;
				changedImage = true;
			}
			if(lastColor.getRGB() != color.getRGB() || changedImage)
			{
				currentRecolored = Static.makeTransparentAndRecolor(currentRenormalized, color);
				lastColor = new Color(color.getRGB());
				System.err.println("Current recolored");
			}
			changedImage = false;
		}
	}
	/**
	 * Negative indexes are ignored; this only marks the change, and updateImage() must run to
	 * rebuild.
	 */
	public void updateImage(int index)
	{
		if(index>-1)
		{
			currentImage = loadedImages.get(index);
			changedImage = true;
		}
	}
	public void renormalizeToRemoveNoise()
	{
		Raster raster = currentImage.getRaster();
		double[] values = new double[currentImage.getWidth()*currentImage.getHeight()];
		for(int i = 0; i<currentImage.getWidth(); i++)
		{
			for(int j = 0; j<currentImage.getHeight(); j++)
			{
				double sample = raster.getSampleDouble(i, j, 0);
				values[i*currentImage.getHeight()+j] = sample;
			}
		}
		double mean = Static.average(values);
		double stdDev = Static.std(values);
		// min becomes mean+2sd capped at the image maximum, and max is 10000 above it, also
		// capped; mean 500 and sd 100 give 700 and 10700.
		int newMin = (int) Math.min(Static.getMaxValue(currentImage),mean + stdDev * 2);
		System.err.println("Mean Fluorescence: " + mean + " +2sd = " + newMin);
		min = newMin;
		max = Math.min(Static.getMaxValue(currentImage),min+10000);
		updateImage();
	}
	public void renormalizeToMinMax()
	{
		min = 0;
		max = Static.getMaxValue(currentImage);
		updateImage();
	}
	public void renormalizeToAll()
	{
		if(currentImage == null)
		{
			return;
		}
		Raster raster = currentImage.getRaster();
		double[] values = new double[currentImage.getWidth()*currentImage.getHeight()];
		for(int i = 0; i<currentImage.getWidth(); i++)
		{
			for(int j = 0; j<currentImage.getHeight(); j++)
			{
				double sample = raster.getSampleDouble(i, j, 0);
				values[i*currentImage.getHeight()+j] = sample;
			}
		}
		double mean = Static.average(values);
		double stdDev = Static.std(values);
		// Spans mean ±8sd, clamped to 0 and the image maximum.
		int newMin = (int) Math.max(0,mean - stdDev * 8);
		min = newMin;
		max = (int) Math.min(Static.getMaxValue(currentImage),mean + 8 * stdDev);
		updateImage();
	}
	boolean changedImage = true;
	
	public Channel(String name, LinkedList<File> imageList, int channelIndex, int totalChannels)
	{
		this.name = name;
		images = new ArrayList<File>();
		loadedImages = new ArrayList<BufferedImage>();
		int index = 0;
		for(File f: imageList)
		{
			// With 3 channels and channelIndex 1 this keeps files 1, 4, 7…; unreadable files are
			// skipped in both lists, keeping them aligned.
			if(index%totalChannels==channelIndex)
			{
				try
				{
					loadedImages.add(ImageIO.read(f));
					images.add(f);
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
			}
			index++;
		}
	}
	public void reloadImages(LinkedList<File> imageList, int channelIndex, int totalChannels)
	{
		images = new ArrayList<File>();
		loadedImages = new ArrayList<BufferedImage>();
		int index = 0;
		for(File f: imageList)
		{
			if(index%totalChannels==channelIndex)
			{
				try
				{
					loadedImages.add(ImageIO.read(f));
					images.add(f);
				}
				catch(IOException e)
				{
					e.printStackTrace();
				}
			}
			index++;
		}
	}
	@Override
	public String toString()
	{
		return name;
	}
	public BufferedImage getCurrentImage()
	{
		return currentImage;
	}
	public BufferedImage getCurrentRenormalized()
	{
		return currentRenormalized;
	}
	public BufferedImage getCurrentRecolored()
	{
		return currentRecolored;
	}
	public int[][] getSobeledRenormalizedArray()
	{
		return intRenormalizedSobeled;
	}
	public void saveSelf(PrintWriter writer)
	{
		writer.println(name + "," + color.getRGB() + "," + min +"," + max + "," + log);
	}
	public Channel(String line)
	{
		images = new ArrayList<File>();
		loadedImages = new ArrayList<BufferedImage>();
		String[] parts = line.split(",");
		// Fields parse in order, so on a failure the earlier ones keep their parsed values and the
		// rest keep defaults.
		try
		{
			name = parts[0];
			color = new Color(Integer.parseInt(parts[1]));
			min = Integer.parseInt(parts[2]);
			max = Integer.parseInt(parts[3]);
			log = Boolean.parseBoolean(parts[4]);
		}
		catch(Exception e)
		{
			
		}
	}
}
