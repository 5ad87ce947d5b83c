/*
 * Bins a list of finite doubles into normalized probabilities over a [min, max] range. The default
 * range is the log10 of the two class constants. The constructor drops NaN and infinite values and
 * bins once. rebin, removeEmptySpace and resetMinMax rebuild prob from raw under a new bin count
 * or range. mixIn appends another histogram's raw data and rebins with the range widened.
 */
package common;

import java.util.ArrayList;

public class Histogram 
{
	public static final int maximum = 16777216;
	public static final int minimum = 1;
	public double min = Math.log10(minimum);
	public double max = Math.log10(maximum);
	public double max_prob = 0;	
	public double prob[];			// normalized probabilities ----> over limited bins
	public ArrayList<Double> raw = new ArrayList<>();	// raw data
	
	/**
	 * Each value's bin is its relative position in the range times bins, clamped so out-of-range
	 * values land in the end bins. For example, min 0, max 10 and 5 bins put 7 into bin 3 and 10
	 * into bin 4.
	 */
	public void rebin(int bins) 
	{
		prob = new double[bins];
		double total_prob = 0;				
		max_prob = 0;
		for (int i = 0; i < raw.size(); i++) 
		{
			int index = (int) (((raw.get(i) - min) / (max - min)) * bins);
			index = Math.min(bins-1, Math.max(0, index)); // clamp into the valid bin range
			prob[index]++;			
			total_prob++;
		}
		for (int i = 0; i < bins; i++) 
		{
			// Dividing by at least 1 keeps an empty histogram at all-zero probabilities instead of
			// dividing by zero.
			prob[i] = prob[i] / Math.max(1, total_prob);
			if (prob [i] > max_prob)
				max_prob = prob [i];
		}
	}
	
	/**
	 * Converts a bin width to a bin count, truncated. For example, a range of 7.2 with size 0.5
	 * gives 14 bins.
	 */
	public void rebin(double size) {
		rebin((int)((max - min) / size));
	}
	
	/**
	 * Narrows the range to the data's own extremes and keeps the current bin count, so prob must
	 * already exist.
	 */
	public void removeEmptySpace()
	{
		min = Double.POSITIVE_INFINITY;
		max = Double.NEGATIVE_INFINITY;
		for(int i=0;i<raw.size();i++)
		{
			if ( raw.get(i) < min)
				min = raw.get(i);			
			if ( raw.get(i) > max)
				max = raw.get(i);			
		}
		
		rebin(prob.length);				
	}

	public void resetMinMax(int bins, double a, double b)
	{
		min = a;
		max = b;
		rebin(bins);				
	}

	public Histogram(ArrayList<Double> data, int bins) 
	{
		for(int i=0; i<data.size(); i++)		
			if( !Double.isInfinite(data.get(i)) && !Double.isNaN(data.get(i)) )
				raw.add( data.get(i) );
		rebin(bins);
	}
	
	/**
	 * The range is only ever widened to cover the combined data, never narrowed, and the bin count
	 * stays the same.
	 */
	public void mixIn(Histogram h) 
	{
		double total_prob = 0;		
		max_prob = 0;
		raw.addAll(h.raw);
		ArrayList<Double> data = raw;
		int bins = prob.length;
		prob = new double[bins];	
		
		for (int i = 0; i < data.size(); i++) 
		{
			if (data.get(i) < min)
				min = data.get(i);			
			if (data.get(i) > max)
				max = data.get(i);			
		}
		
		for (int i = 0; i < data.size(); i++) 
		{
			int index = (int) (((data.get(i) - min) / (max - min)) * bins);
			// A value equal to max maps exactly to bins and is moved into the last bin.
			if(index == bins) 
				index--;
			prob[index]++;			
			total_prob++;
		}
		for (int i = 0; i < bins; i++) 
		{
			prob[i] = prob[i] / Math.max(1, total_prob);
			if (prob [i] > max_prob)
				max_prob = prob [i];
		}		
	}
}
