/*
 * Static helpers for single-band intensity images. They cover pixel reads, Sobel and
 * neighbour-difference gradient maps, Gaussian and edge-preserving smoothing, background
 * subtraction, thresholding, contrast stretching and recolouring, plus small statistics and
 * Gaussian math routines. Nearly every image method reads band 0 of the source raster and writes
 * its result into a new image or array, so no method here writes to the input raster. getMaxValue
 * supplies the saturation ceiling that most transforms clamp or scale against. setCellValues is
 * the one multi-step path: it builds two label maps with getMaskedImage, then samples each cell's
 * neighbourhood to fill that cell's stats.
 */
package CFA;

import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.lang.Math.sqrt;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.Collections;
import java.util.LinkedList;

public class Static {
	public static final boolean visualizingPhysics = false;
	public static final int gridSize = 1;
	
    public static final double pi=3.14159;
    public static final double thresholdMultiplier=1.65;
    public static final int integrationSteps=100;
    public static final int holeFillSteps=5;
    public static final int minimumLongevity=10;
    
    /**
     * Maps the colour model's bits per pixel to the largest sample one band can hold. A 24-bit
     * pixel is three 8-bit bands, so it yields 255. Any other depth yields 65535, and a null image
     * yields 0.
     */
    public static int getMaxValue(BufferedImage img){
    	if(img==null) return 0;
    	int pixelSize=img.getColorModel().getPixelSize();
    	switch(pixelSize){
    	case 8: return 255;
    	case 12: return 4095;
    	case 16: return 65535;
    	case 24: return 255;
    	default: return 65535;
    	}
    }
    
    public static final String newline =System.getProperty("line.separator");
  
    /**
     * Width of border around deep perimeter search.
     */
    public static final int Border=25;
   
    /**
     * Used to determine how often "nearby" dots are "refreshed"
     */
    public static final int nearbyRefreshRate=20;
    
    public static final double maxNeighborDistance=50;
    public static final double maxWhitespotDistance=20;
    
    /**
     * Scores how well a candidate matches a target as exp(-penalty), so the result lies in (0,1]
     * and equals 1 only when every penalty term is zero.
     */
    public static double probability(double distance,int area,int target_area,int target_persistence,int frames_mistracked){
        double kd=1;double ka=5; double kp=.2; //relative importance of various factors
        // Relative area mismatch, squared. The +2 keeps a zero area from dividing by zero.
        // Example: area 100 and target 100 gives (0+2)/102 ≈ 0.0196, squared ≈ 0.00038, weighted
        // by 5 ≈ 0.0019.
        double farea=(Math.abs(area-target_area)+2.0)/(area+2);farea=farea*farea;
        // Distance is forgiven up to a third of each blob's square-root size. Example: distance 10
        // with both areas 100 leaves 10-3.33-3.33 = 3.33. With equal persistence and mistracking
        // the score is exp(-(3.33+0.0019)) ≈ 0.036.
        return Math.exp(-( (Math.max(0, distance-sqrt(area)/3-sqrt(target_area)/3)*kd)+farea*ka+Math.abs(target_persistence-frames_mistracked)*kp));
    }
    
    /**
     * Arithmetic mean. An empty array gives 0.0/0, which is NaN.
     */
    public static double average(double []s){
    	double u=0;
    	for(int i=0;i<s.length;i++) u=u+s[i];
    	return u/s.length;
    }
    
    /**
     * Population standard deviation: it divides by n, not n-1, and reuses average for the mean.
     */
    public static double std(double []x){
    	double std=0;
    	double u=average(x);
    	for(int i=0;i<x.length;i++){
    		std=std+(u-x[i])*(u-x[i]);
    	}
    	return sqrt(std/x.length);
    }
   
    /**
     * Sobel gradient magnitude over the inclusive window xmin..xmax by ymin..ymax only. The
     * returned array covers the whole image indexed [x][y], and every cell outside the window
     * stays 0.
     */
    public static int [][] getSobelGradientNear(BufferedImage img,int xmin,int xmax,int ymin,int ymax){
    	int[][] vals=new int[img.getWidth()][img.getHeight()];
    	Raster rast=img.getRaster();
    	int[][] Gx = {{-1, 0, 1},
                      {-2, 0, 2},
                      {-1, 0, 1}};
		int[][] Gy = {{-1,-2,-1},
					  {0, 0, 0},
					  {1, 2, 1}};
		for(int x=xmin;x<=xmax;x++){
			for(int y=ymin;y<=ymax;y++){
				double sumGx=0;
				double sumGy=0;
				for(int i=-1;i<=1;i++){
					for(int j=-1;j<=1;j++){
						// A neighbour outside the raster throws, and the catch drops it from both
						// sums, so border pixels use a partial kernel.
						try{
							// Both kernels are halved, so the magnitude is half the usual Sobel
							// value. Example: a patch whose right-hand column is 100 and the rest
							// 0 gives one sum of 200 and the other 0, so the magnitude is 200.
							sumGx+=rast.getSample(x+i, y+j, 0)*Gx[i+1][j+1]*.5;
							sumGy+=rast.getSample(x+i, y+j, 0)*Gy[i+1][j+1]*.5;
						}
						catch(Exception e){}
					}
				}
				// Clamps to [0, getMaxValue]. If a window coordinate lies outside the array, the
				// store throws and the catch leaves that spot unset.
				try{vals[x][y]=(int)max(0,min(getMaxValue(img),sqrt(sumGx*sumGx+sumGy*sumGy)));}
				catch(Exception e){}
			}
		}
    	return vals;
    }
    
    /**
     * Note: threshold is *less than* for gradient, but *greater than* for main threshold!
     */
    public static LinkedList<ShortPoint> floodFillThreshold(int[][] array,int[][] gradient,int i,int j,int threshold,int gradient_threshold){
		// Breadth-first 8-connected region growth from (i,j), with both arrays indexed [x][y]. A
		// neighbour joins only if its value is strictly above threshold and its gradient strictly
		// below gradient_threshold. The seed is always in the result even if it fails both tests.
		LinkedList<ShortPoint> result = new LinkedList<ShortPoint>();
		// Points are marked when queued, not when dequeued, so no point is queued or returned
		// twice.
		boolean[][] tried=new boolean[array.length][array[0].length];
		LinkedList<ShortPoint> candidates=new LinkedList<ShortPoint>();
		candidates.add(new ShortPoint(i,j));
		tried[i][j]=true;
		while(candidates.size()>0){
			ShortPoint next=candidates.removeFirst();
			for(int x=-1;x<=1;x++){
				for(int y=-1;y<=1;y++){
					try{
						if(x==0&&y==0) continue;
						// Neighbours off the array throw on this lookup and are skipped by the
						// catch, so the region stops at the array edge.
						if(tried[next.x+x][next.y+y]) continue;
						if(array[next.x+x][next.y+y]>threshold&&gradient[next.x+x][next.y+y]<gradient_threshold){
							candidates.add(new ShortPoint(next.x+x,next.y+y));
							tried[next.x+x][next.y+y]=true;
						}
					}
					catch(Exception e){}
				}
			}
			// The result list follows breadth-first visiting order, seed first.
			result.add(next);
		}
		return result;
    }
    
    
  //performs a kernel-based filtering of an image.
    public static final double[][] sumDistanceMap(int radius,int[][] field){    	
    	// The kernel weight falls off as 1/(d²+1) with squared offset d². The centre weight is
    	// then overwritten with -2.
    	double[][] result=new double[field.length][field[0].length];
    	double[][] kernel=new double[radius*2+1][radius*2+1];
    	
    	for(int i=-radius;i<=radius;i++){
    		for(int j=-radius;j<=radius;j++){
    			kernel[i+radius][j+radius]=1.0/(i*i+j*j+1.0);
    		}
    	}
    	// For radius 1 the corners are 1/3, the edges 1/2 and the centre -2. A uniform interior
    	// field of value v therefore maps to 4/3·v+2v-2v ≈ 1.33v.
    	kernel[radius][radius]=-2;
    	
    	for(int i=0;i<field.length;i++){
    		for(int j=0;j<field[i].length;j++){
    			double sum=0;
    			
    			for(int k=-radius;k<=radius;k++){
    				for(int l=-radius;l<=radius;l++){
    					// Kernel taps that fall off the field throw and are skipped, so edge sums
    					// use fewer terms.
    					try{sum+=field[i+k][j+l]*kernel[radius+k][radius+l];}
    					catch(Exception e){}
    				}
    			}
    			
    			result[i][j]=sum;
    		}
    	}
    	
    	return result;
    }
    
    //converts a 2-D array to an image by normalizing to the max of the array
    public static final BufferedImage arrayToImage(double[][] arr){
    	// The maximum starts at 0, and every value is divided by it to scale the peak to 65535 in
    	// a 16-bit gray image.
    	double TheMax=0;
    	
    	double[] vals=new double[arr.length*arr[0].length];
    	
    	for(int i=0;i<arr.length;i++){
    		for(int j=0;j<arr[i].length;j++){
    			if(arr[i][j]>TheMax) TheMax=arr[i][j];
    			// The input is indexed [x][y], while setPixels wants row-major order, so element
    			// (i,j) goes to j*width+i with width = arr.length.
    			vals[j*arr.length+i]=arr[i][j];
    		}
    	}
    	
    	for(int i=0;i<vals.length;i++){
			vals[i]=vals[i]/TheMax*65535;
    	}
    	
    	BufferedImage img=new BufferedImage(arr.length,arr[0].length,BufferedImage.TYPE_USHORT_GRAY);
    	
    	WritableRaster wr=img.getRaster();
    	wr.setPixels(0, 0,arr.length,arr[0].length, vals);
    	
    	return img;
    }
    
    /**
     * Separable Gaussian blur of band 0: a horizontal pass into vals2, then a vertical pass back
     * into vals. Pixels within radius of the left and right edges skip the horizontal pass. Pixels
     * within radius of the top and bottom skip the vertical pass. Those pixels keep their copied
     * values for the skipped direction.
     */
    public static final BufferedImage gaussianBlur(int radius,BufferedImage img){
    	double[] kernel=new double[2*radius+1];
    	
    	double total=0;
    	int[] vals=new int[img.getWidth()*img.getHeight()];
    	int[] vals2=new int[img.getWidth()*img.getHeight()];
    	
    	for(int i=0;i<kernel.length;i++){
    		// The weights are sampled at 1..2r+1 around mean r+0.5 with sigma r/2. For r=2 the
    		// distances are 1.5, 0.5, 0.5, 1.5 and 2.5, so the two heaviest taps are indices 1 and
    		// 2.
    		double val=getGaussianPDF(radius+0.5,radius*0.5,i+1);
    		total+=val;
    		kernel[i]=val;
    	}
    	
    	// Normalising to sum 1 keeps overall brightness unchanged.
    	for(int i=0;i<kernel.length;i++){kernel[i]=kernel[i]/total;}
    	
    	BufferedImage result=new BufferedImage(img.getWidth(), img.getHeight(), img.getType());
    	
    	Raster rast=img.getRaster();
    	
    	for(int i=0;i<img.getWidth();i++){
    		for(int j=0;j<img.getHeight();j++){
    			// Both buffers start as the source, so any pixel a pass skips still carries a
    			// valid value into the next pass.
    			vals[j*img.getWidth()+i]=rast.getSample(i, j, 0);
    			vals2[j*img.getWidth()+i]=rast.getSample(i, j, 0);
    		}
    	}
    	
    	WritableRaster rast2=result.getRaster();
    	
    	// The horizontal pass reads only vals, so its own writes to vals2 never feed back into
    	// later pixels of the same row.
    	for(int y=0;y<img.getHeight();y++){
    		for(int x=radius;x<img.getWidth()-radius;x++){
    			double val=0;
    			for(int j=-radius;j<=radius;j++){
    				val+=kernel[j+radius]*vals[y*img.getWidth()+x+j];
    			}
    			vals2[y*img.getWidth()+x]=(int)val;
    		}
    	}
    	
    	// The vertical pass reads vals2, the horizontally blurred result, and writes into vals,
    	// which is then stored.
    	for(int x=0;x<img.getWidth();x++){
    		for(int y=radius;y<result.getHeight()-radius;y++){
    			double val=0;
    			for(int j=-radius;j<=radius;j++){
    				val+=kernel[j+radius]*vals2[(y+j)*img.getWidth()+x];
    			}
    			vals[y*img.getWidth()+x]=(int)val;
    			
    		}
    	}
    	
    	rast2.setSamples(0, 0, img.getWidth(), img.getHeight(), 0, vals);
    	
    	
    	return result;
    }
    
    /**
     * Runs the same edge-preserving two-pass average as filterBlur. It then subtracts a wide
     * Gaussian estimate of the background from the result and zeroes every pixel whose final value
     * is below 50000.
     */
    public static final BufferedImage filterBlurAndBackgroundSubtraction(int radius,int threshold,BufferedImage img){
    	int[] vals=new int[img.getWidth()*img.getHeight()];
    	int[] vals2=new int[img.getWidth()*img.getHeight()];
    	
    	BufferedImage result=new BufferedImage(img.getWidth(), img.getHeight(), img.getType());
    	
    	Raster rast=img.getRaster();
    	
    	for(int i=0;i<img.getWidth();i++){
    		for(int j=0;j<img.getHeight();j++){
    			vals[j*img.getWidth()+i]=rast.getSample(i, j, 0);
    			vals2[j*img.getWidth()+i]=rast.getSample(i, j, 0);
    		}
    	}
    	
    	WritableRaster rast2=result.getRaster();
    	
    	for(int y=0;y<img.getHeight();y++){
    		for(int x=radius;x<img.getWidth()-radius;x++){
    			double val=0;
    			int count=0;
    			for(int j=-radius;j<=radius;j++){
    				// Only window samples within threshold of the centre value are averaged, so a
    				// large intensity step is not smeared across.
    				if(Math.abs(vals[y*img.getWidth()+x+j]-vals[y*img.getWidth()+x])<threshold){
    					val+=vals[y*img.getWidth()+x+j];
    					count++;
    				}
    			}
    			// The centre sample always qualifies when threshold is positive, so count is at
    			// least 1. With threshold ≤ 0, count is 0 and 0.0/0 is NaN, which casts to 0.
    			vals2[y*img.getWidth()+x]=(int)(val/count);
    		}
    	}
    	
    	// The vertical pass works on the horizontally filtered buffer vals2 and writes the final
    	// filtered values into vals.
    	for(int x=0;x<img.getWidth();x++){
    		for(int y=radius;y<result.getHeight()-radius;y++){
    			int count=0;
    			double val=0;
    			for(int j=-radius;j<=radius;j++){
    				if(Math.abs(vals2[(y+j)*img.getWidth()+x]-vals2[y*img.getWidth()+x])<threshold){
    					val+=vals2[(y+j)*img.getWidth()+x];
    					count++;
    				}
    			}
    			vals[y*img.getWidth()+x]=(int)(val/count);
    			
    		}
    	}
    	
    	//next step - compute background intensity function by blurring the result.
    	int smoothe=20;
    	// This is a 41x41 weight grid built from the product of two 1-D Gaussians, each with mean
    	// 20 and sigma 10 (integer 20/2), so gweights[a][b] equals gweights[b][a].
    	double[][] gweights=new double[smoothe*2+1][smoothe*2+1];
    	double total=0;
    	for(int i=0;i<smoothe*2+1;i++){
    		for(int j=0;j<smoothe*2+1;j++){
    			// The weights are indexed 0..40 with the mean at 20, so the peak sits at the
    			// window centre.
    			gweights[i][j]=Static.getGaussianPDF(smoothe, smoothe/2, i)*Static.getGaussianPDF(smoothe, smoothe/2, j);
        		total+=gweights[i][j];
    		}
    	}
    	//Normalize
    	for(int i=0;i<gweights.length;i++)for(int j=0;j<gweights.length;j++){gweights[i][j]/=total;}
    	
    	//Now compute filtered average to smoothe background
    	for(int x=0;x<img.getWidth();x++){
    		// The background at each pixel is a Gaussian-weighted mean of vals2, the
    		// horizontal-pass buffer, rather than the final filtered values.
    		for(int y=0;y<result.getHeight();y++){
    			double val=0;
    			double tot=0;
    			for(int j=-smoothe;j<=smoothe;j++){
    				for(int k=-smoothe;k<=smoothe;k++){
    					// Taps outside the image are skipped, and tot sums only the weights
    					// actually used. Dividing by tot re-normalises near borders. Both index
    					// orders read the same weight because the grid is symmetric.
    					if(!(y+j>-1&&y+j<img.getHeight()&&x+k>-1&&x+k<img.getWidth())) continue;
    					val+=vals2[(y+j)*img.getWidth()+x+k]*gweights[k+smoothe][j+smoothe];
    					tot+=gweights[j+smoothe][k+smoothe];
    				}
    			}
    			// Only pixels below 50000 have the background subtracted, with a floor at 0.
    			// Pixels at or above 50000 keep their filtered value.
    			if(vals[y*img.getWidth()+x]<50000){
        			vals[y*img.getWidth()+x] =(int)Math.max(0, vals[y*img.getWidth()+x]-val/tot);
    			}
    			// Any pixel still below 50000 is zeroed. The stored image therefore holds 0 or a
    			// filtered value of at least 50000.
    			if(vals[y*img.getWidth()+x]<50000){
    				vals[y*img.getWidth()+x]=0;
    			}
    		}
    	}
    	
    	rast2.setSamples(0, 0, img.getWidth(), img.getHeight(), 0, vals);
    	
    	return result;
    }
    
    /**
     * Edge-preserving separable smoothing. Each pixel becomes the mean of the samples within
     * radius along the row whose value differs from it by less than threshold, then the same is
     * applied along the column.
     */
    public static final BufferedImage filterBlur(int radius,int threshold,BufferedImage img){
    	int[] vals=new int[img.getWidth()*img.getHeight()];
    	int[] vals2=new int[img.getWidth()*img.getHeight()];
    	
    	BufferedImage result=new BufferedImage(img.getWidth(), img.getHeight(), img.getType());
    	
    	Raster rast=img.getRaster();
    	
    	for(int i=0;i<img.getWidth();i++){
    		for(int j=0;j<img.getHeight();j++){
    			vals[j*img.getWidth()+i]=rast.getSample(i, j, 0);
    			vals2[j*img.getWidth()+i]=rast.getSample(i, j, 0);
    		}
    	}
    	
    	WritableRaster rast2=result.getRaster();
    	
    	for(int y=0;y<img.getHeight();y++){
    		for(int x=radius;x<img.getWidth()-radius;x++){
    			double val=0;
    			int count=0;
    			for(int j=-radius;j<=radius;j++){
    				// Example with radius 1 and threshold 10: in the row 100, 105, 200, the centre
    				// 105 averages 100 and 105 (200 differs by 95), giving (int)102.5 = 102.
    				if(Math.abs(vals[y*img.getWidth()+x+j]-vals[y*img.getWidth()+x])<threshold){
    					val+=vals[y*img.getWidth()+x+j];
    					count++;
    				}
    			}
    			// When threshold is 0 or less, count stays 0, and 0.0/0 is NaN, which casts to 0.
    			vals2[y*img.getWidth()+x]=(int)(val/count);
    		}
    	}
    	
    	for(int x=0;x<img.getWidth();x++){
    		for(int y=radius;y<result.getHeight()-radius;y++){
    			int count=0;
    			double val=0;
    			for(int j=-radius;j<=radius;j++){
    				if(Math.abs(vals2[(y+j)*img.getWidth()+x]-vals2[y*img.getWidth()+x])<threshold){
    					val+=vals2[(y+j)*img.getWidth()+x];
    					count++;
    				}
    			}
    			vals[y*img.getWidth()+x]=(int)(val/count);
    			
    		}
    	}
    	
    	
    	rast2.setSamples(0, 0, img.getWidth(), img.getHeight(), 0, vals);
    	
    	return result;
    }
    
    /**
     * Reads band 0 at (x,y). Any failure, including a coordinate off the raster or a null image,
     * returns 0 instead of throwing.
     */
    public static final int gray(BufferedImage img,int x,int y){
    	try{
    		Raster rast=img.getRaster();
    		try{
    			return rast.getSample(x, y, 0);
    		}
    		catch(Exception e){
    			return 0;
    		}
    	}
    	catch(Exception e){
    		return 0;
    	}
    	
    	
    }
    
    /**
     * Root-mean-square difference between a pixel and its 3x3 block. The centre counts in the
     * divisor with a difference of 0. Example: centre 10 with eight neighbours of 13 gives
     * sqrt(72/9) = 2.83, truncated to 2.
     */
    public static final int gradient(BufferedImage img,int x,int y){
    	Raster rast=img.getRaster();
    	int count=0;
    	double val=0;
    	// This read is not guarded, so (x,y) must lie inside the raster. Only the neighbour reads
    	// tolerate the edge.
    	int spotVal=rast.getSample(x,y,0);
    	for(int i=-1;i<=1;i++){
    		for(int j=-1;j<=1;j++){
    			try{
    				val+=Math.pow(rast.getSample(x+i, y+j, 0)-spotVal,2);
    				count++;
    			}
    			catch(Exception e){}
    		}
    	}
    	// count includes the centre, so it is positive whenever the centre read succeeds.
    	if(count>0) return (int)(Math.sqrt(val/count));
    	else return 0;
    }
    
    /**
     * Full-strength Sobel magnitude at one pixel, unlike the halved kernels in the transform
     * methods. Off-raster neighbours are skipped.
     */
    public static final int sobel(BufferedImage img,int x,int y){
    	Raster rast=img.getRaster();
    	int[][] Gx = {{-1, 0, 1},
                      {-2, 0, 2},
                      {-1, 0, 1}};
		int[][] Gy = {{-1,-2,-1},
					  {0, 0, 0},
					  {1, 2, 1}};
		int sumGx=0;
		int sumGy=0;
		for(int i=-1;i<=1;i++){
			for(int j=-1;j<=1;j++){
				try{
					sumGx+=rast.getSample(x+i, y+j, 0)*Gx[i+1][j+1];
					sumGy+=rast.getSample(x+i, y+j, 0)*Gy[i+1][j+1];
				}
				catch(Exception e){}
			}
		}
		// The sums are widened to double before squaring so large 16-bit sums cannot overflow int.
		// The result is capped at getMaxValue.
		return (int)min(getMaxValue(img),sqrt((double)sumGx*sumGx+(double)sumGy*sumGy));
    }
    
    /**
     * Copies band 0 into an array indexed [x][y], the layout floodFillThreshold and
     * getSobelGradientNear use.
     */
    public static int[][] getIntArray(BufferedImage img){
    	int[][] vals=new int[img.getWidth()][img.getHeight()];
    	Raster rast=img.getRaster();
    	for(int x=0;x<img.getWidth();x++){
    		for(int y=0;y<img.getHeight();y++){
    			vals[x][y]=rast.getSample(x, y, 0);
    		}
    	}
    	return vals;
    }
    
    /**
     * Summing into a long keeps large 16-bit images from overflowing. The final division truncates
     * toward zero.
     */
    public static final int computeImageAverage(BufferedImage img){
    	long average=0;
    	for(int i=0;i<img.getWidth();i++){
    		for(int j=0;j<img.getHeight();j++){
    			average+=gray(img,i,j);
    		}
    	}
    	return (int)(average/(img.getWidth()*img.getHeight()));
    }
    
    public static final int [][] averageGrids(BufferedImage img){
    	// The grid is size x size with size = min(w,h)/120, but never less than 2. Example:
    	// 640x480 gives 480/120 = 4.
    	int size=Math.max(1,Math.min(img.getWidth(),img.getHeight())/120);
    	if(size<2) size=2;
    	long[][] averages=new long[size][size];
    	int[][] averages2=new int[size][size];
    	int[][] counts=new int[size][size];
    	
    	// The +1 keeps every index below size. For width 640 and size 4 the spacing is 161, and
    	// pixel 639 maps to cell 3.
    	int xspacing=img.getWidth()/size+1;
    	int yspacing=img.getHeight()/size+1;
    	for(int i=0;i<img.getWidth();i++){
    		for(int j=0;j<img.getHeight();j++){
    			averages[i/xspacing][j/yspacing]+=gray(img,i,j);
    			counts[i/xspacing][j/yspacing]++;
    		}
    	}
    	for(int i=0;i<size;i++){
    		for(int j=0;j<size;j++){
    			// Each cell holds the truncated mean of its pixels. The max(1, …) guard returns 0
    			// for a cell with no pixels instead of dividing by zero.
    			averages2[i][j]=(int)(averages[i][j]/Math.max(1,counts[i][j]));
    		}
    	}
    	return averages2;
    }
    
    /**
     * Drawing through Graphics lets Java2D convert any source type, colour included, into a 16-bit
     * gray image.
     */
    public static final BufferedImage getGrayscale(BufferedImage img){
    	BufferedImage img2=new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_USHORT_GRAY);
    	img2.getGraphics().drawImage(img,0,0,null);
    	return img2;
    }
    
    public static BufferedImage adjustMinMax(BufferedImage current){
    	BufferedImage gray=getGrayscale(current);
		BufferedImage img=new BufferedImage(current.getWidth(), current.getHeight(), BufferedImage.TYPE_USHORT_GRAY);
		// The scan starts min at the source's ceiling and maximum at 0, so both end at the true
		// extremes of the gray copy.
		int min=getMaxValue(current); int maximum=0;
		WritableRaster rast=gray.getRaster();
		for(int i=0;i<current.getWidth();i++){
			for(int j=0;j<current.getHeight();j++){
				int val=rast.getSample(i,j,0);
				if(val<min)min=val;
				if(val>maximum) maximum=val;
			}
		}
		

		// The scale maps the range min..maximum onto 0..getMaxValue of the source. Example: a
		// 16-bit image spanning 1000..3000 gives 65535/2000 ≈ 32.77, so 2000 maps to 32767.
		float rat=(float)getMaxValue(current)/(maximum-min);
		
				
		for(int i=0;i<current.getWidth();i++){
			for(int j=0;j<current.getHeight();j++){
				// The stretch is written into the gray copy's raster, leaving the input untouched.
				rast.setSample(i, j, 0, min(getMaxValue(current),rat*(rast.getSample(i,j,0)-min)));
			}
		}
		
		// The stretched copy is redrawn into a fresh 16-bit gray image, which is returned.
		img.getGraphics().drawImage(gray,0,0,null);
		
		return img;
    }
    
    
    /**
     * Largest amount by which the pixel is brighter than any of its in-bounds 4-neighbours, and 0
     * if it is brighter than none. Example: 50 with neighbours 40, 60, 45 and 50 gives 10.
     */
    public static int maxGradient(BufferedImage current,int i,int j){
			int val=Static.gray(current, i, j);
			int max_gradient=0;
			
			if(i-1>=0)max_gradient=max(max_gradient,val-Static.gray(current, i-1, j));
			if(j-1>=0)max_gradient=max(max_gradient,val-Static.gray(current, i, j-1));
			if(i+1<current.getWidth())max_gradient=max(max_gradient,val-Static.gray(current, i+1, j));
			if(j+1<current.getHeight())max_gradient=max(max_gradient,val-Static.gray(current, i, j+1));
			
			return max_gradient;
    }
    
    /**
     * Minimum of a (2r+1)-square window clipped to the image. With no pixel in range, it returns
     * getMaxValue.
     */
    public static int minimumBrightness(BufferedImage img,int x,int y,int radius){
    	int min=getMaxValue(img);
    	for(int i=x-radius;i<=x+radius;i++){
    		for(int j=y-radius;j<=y+radius;j++){
    			if(i>-1&&j>-1&&i<img.getWidth()&&j<img.getHeight()){
    				int val=gray(img,i,j);
    				if(val<min) min=val;
    			}
    		}
    	}
    	return min;
    }
    
    /**
     * Each output pixel is the mean absolute difference from its in-bounds 8-neighbours. times
     * counts only the reads that succeed: 3 at a corner, 5 on an edge and 8 inside.
     */
    public static BufferedImage getGradientTransformed(BufferedImage img){
    	int[] vals=new int[img.getWidth()*img.getHeight()];
    	BufferedImage result=new BufferedImage(img.getWidth(), img.getHeight(), img.getType());
    	
    	Raster rast=img.getRaster();
    	WritableRaster wr=result.getRaster();
    	
    	for(int i=0;i<img.getWidth();i++){
    		for(int j=0;j<img.getHeight();j++){
    			int times=0;
    			int value=0;
    			for(int x=-1;x<=1;x++){
    				for(int y=-1;y<=1;y++){
    					try{
    						if(x==0&&y==0) continue;
    						value+=Math.abs(rast.getSample(i+x,j+y,0)-rast.getSample(i,j,0));
    						times++;
    					}
    					catch(Exception e){}
    				}
    			}
    			// Integer division truncates the mean.
    			vals[j*img.getWidth()+i]=value/times;
    		}
    	}
    	
    	wr.setSamples(0, 0, img.getWidth(), img.getHeight(), 0, vals);
    	
    	return result;
    }
    
    /**
     * Halved-kernel Sobel magnitude clamped to [0, getMaxValue]. The one-pixel image border is
     * never computed and stays 0.
     */
    public static BufferedImage getSobelTransformed(BufferedImage img){
    	int[] vals=new int[img.getWidth()*img.getHeight()];
    	BufferedImage result=new BufferedImage(img.getWidth(), img.getHeight(), img.getType());
    	
    	Raster rast=img.getRaster();
    	WritableRaster wr=result.getRaster();
    	
    	int[][] Gx = {{-1, 0, 1},
                {-2, 0, 2},
                {-1, 0, 1}};
		int[][] Gy = {{-1,-2,-1},
			  {0, 0, 0},
			  {1, 2, 1}};
		
		for(int x=1;x<img.getWidth()-1;x++){
			for(int y=1;y<img.getHeight()-1;y++){
				double sumGx=0;
				double sumGy=0;
				for(int i=-1;i<=1;i++){
					for(int j=-1;j<=1;j++){
						try{
							sumGx+=rast.getSample(x+i, y+j, 0)*Gx[i+1][j+1]*.5;
							sumGy+=rast.getSample(x+i, y+j, 0)*Gy[i+1][j+1]*.5;
						}
						catch(Exception e){}
					}
				}
				vals[y*img.getWidth()+x]=(int)Math.max(0, Math.min(getMaxValue(img), Math.sqrt(sumGx*sumGx+sumGy*sumGy)));
			}
		}
		
		wr.setSamples(0, 0, img.getWidth(), img.getHeight(), 0, vals);
    	
		return result;
    }
    
  public static BufferedImage getNegative(BufferedImage img){
	  BufferedImage result=new BufferedImage(img.getWidth(), img.getHeight(), img.getType());
	  
	  Raster rast=img.getRaster();
      WritableRaster wr=result.getRaster();
      
      for(int x=0;x<img.getWidth();x++){
          for(int y=0;y<img.getHeight();y++){
        	  // Inverts band 0 against the source's ceiling. For 16-bit, 0 becomes 65535 and 65535
        	  // becomes 0.
        	  wr.setSample(x, y,0,getMaxValue(img)-rast.getSample(x, y,0));
          }
      }
      return result;
  }
    
    /**
     * Computes the same halved Sobel map as getSobelTransformed, then suppresses weak responses. A
     * pixel survives only if no value in the surrounding 11x11 window exceeds 1.5 times its own.
     */
    public static BufferedImage getSobelTransformed2(BufferedImage img){
    	int[] vals=new int[img.getWidth()*img.getHeight()];
    	int[] vals2=new int[img.getWidth()*img.getHeight()];
    	BufferedImage result=new BufferedImage(img.getWidth(), img.getHeight(), img.getType());
    	
    	Raster rast=img.getRaster();
    	WritableRaster wr=result.getRaster();
    	
    	int[][] Gx = {{-1, 0, 1},
                {-2, 0, 2},
                {-1, 0, 1}};
		int[][] Gy = {{-1,-2,-1},
			  {0, 0, 0},
			  {1, 2, 1}};
		
		for(int x=1;x<img.getWidth()-1;x++){
			for(int y=1;y<img.getHeight()-1;y++){
				double sumGx=0;
				double sumGy=0;
				for(int i=-1;i<=1;i++){
					for(int j=-1;j<=1;j++){
						try{
							sumGx+=rast.getSample(x+i, y+j, 0)*Gx[i+1][j+1]*.5;
							sumGy+=rast.getSample(x+i, y+j, 0)*Gy[i+1][j+1]*.5;
						}
						catch(Exception e){}
					}
				}
				vals[y*img.getWidth()+x]=(int)Math.max(0, Math.min(getMaxValue(img), Math.sqrt(sumGx*sumGx+sumGy*sumGy)));
			}
		}
		
		for(int x=0;x<img.getWidth();x++){
			for(int y=0;y<img.getHeight();y++){
				int val=vals[y*img.getWidth()+x];
				for(int i=-5;i<=5;i++){
					for(int j=-5;j<=5;j++){
						int nearby=0;
						// Columns off the image are checked explicitly, and rows off the buffer
						// throw and are caught. Either way nearby stays 0 and cannot suppress.
						try{if(x+i>-1&&x+i<img.getWidth()) nearby=vals[(y+j)*img.getWidth()+(x+i)];}catch(Exception e){}
						// The test is strict. Example: val 100 is zeroed by a neighbour of 151 but
						// kept beside 150.
						if(nearby>val*1.5){val=0; break;}
					}
					// The inner break leaves only the j loop, so this second break is what stops
					// the scan over i.
					if(val==0) break;
				}
				vals2[y*img.getWidth()+x]=val;
			}
		}		
		
		wr.setSamples(0, 0, img.getWidth(), img.getHeight(), 0, vals2);
    	
		return result;
    }
    
    
    /**
     * Halved Sobel magnitude computed only where the source sample is below 20000. Brighter pixels
     * and the one-pixel border stay 0.
     */
    public static BufferedImage getSobelTransformed3(BufferedImage img){
    	int[] vals=new int[img.getWidth()*img.getHeight()];
    	BufferedImage result=new BufferedImage(img.getWidth(), img.getHeight(), img.getType());
    	
    	Raster rast=img.getRaster();
    	WritableRaster wr=result.getRaster();
    	
    	int[][] Gx = {{-1, 0, 1},
                {-2, 0, 2},
                {-1, 0, 1}};
		int[][] Gy = {{-1,-2,-1},
			  {0, 0, 0},
			  {1, 2, 1}};
		
		for(int x=1;x<img.getWidth()-1;x++){
			for(int y=1;y<img.getHeight()-1;y++){
				double sumGx=0;
				double sumGy=0;
				for(int i=-1;i<=1;i++){
					for(int j=-1;j<=1;j++){
						try{
							sumGx+=rast.getSample(x+i, y+j, 0)*Gx[i+1][j+1]*.5;
							sumGy+=rast.getSample(x+i, y+j, 0)*Gy[i+1][j+1]*.5;
						}
						catch(Exception e){}
					}
				}
				if(rast.getSample(x, y, 0)<20000)
					vals[y*img.getWidth()+x]=(int)Math.max(0, Math.min(getMaxValue(img), Math.sqrt(sumGx*sumGx+sumGy*sumGy)));
			}
		}
		
		wr.setSamples(0, 0, img.getWidth(), img.getHeight(), 0, vals);
    	
		return result;
    }
    
    /**
     * Binary mask: samples strictly above threshold become getMaxValue, and every other sample
     * stays 0.
     */
    public static BufferedImage thresholded(BufferedImage img,int threshold){
    	int[] vals=new int[img.getWidth()*img.getHeight()];
    	BufferedImage result=new BufferedImage(img.getWidth(), img.getHeight(), img.getType());
    	
    	Raster rast=img.getRaster();
    	WritableRaster wr=result.getRaster();
    	
		
		for(int x=0;x<img.getWidth();x++){
			for(int y=0;y<img.getHeight();y++){
				if(rast.getSample(x, y, 0)>threshold)
					vals[y*img.getWidth()+x]=getMaxValue(img);
			}
		}
		
		wr.setSamples(0, 0, img.getWidth(), img.getHeight(), 0, vals);
    	
		return result;
    }
    
    
    /**
     * Mean absolute neighbour difference, as in getGradientTransformed, scaled so the largest
     * equals the ceiling and then inverted. Flat areas come out bright and strong edges dark.
     */
    public static BufferedImage getInvertedGradient(BufferedImage img){
    	int[] vals=new int[img.getWidth()*img.getHeight()];
    	BufferedImage result=new BufferedImage(img.getWidth(), img.getHeight(), img.getType());
    	
    	Raster rast=img.getRaster();
    	WritableRaster wr=result.getRaster();
    	int maxVal=0;
    	for(int i=0;i<img.getWidth();i++){
    		for(int j=0;j<img.getHeight();j++){
    			int times=0;
    			int value=0;
    			for(int x=-1;x<=1;x++){
    				for(int y=-1;y<=1;y++){
    					try{
    						if(x==0&&y==0) continue;
    						value+=Math.abs(rast.getSample(i+x,j+y,0)-rast.getSample(i,j,0));
    						times++;
    					}
    					catch(Exception e){}
    				}
    			}
    			vals[j*img.getWidth()+i]=value/times;
    			maxVal=Math.max(maxVal, value/times);
    		}
    	}
    	

    	for(int i=0;i<img.getWidth();i++){
    		for(int j=0;j<img.getHeight();j++){
    			// For a flat image maxVal is 0 and 0.0/0 is NaN, which casts to 0, so every pixel
    			// becomes getMaxValue.
    			vals[j*img.getWidth()+i]=getMaxValue(img)-(int)(getMaxValue(img)*((double)vals[j*img.getWidth()+i]/maxVal));
    		}
    	}
    	
    	wr.setSamples(0, 0, img.getWidth(), img.getHeight(), 0, vals);
    	
    	return result;
    }
    
    /**
     * Same mean-difference map, rescaled so its maximum reaches the ceiling.
     */
    public static BufferedImage getGradientTransformedNormalized(BufferedImage img){
    	int[] vals=new int[img.getWidth()*img.getHeight()];
    	BufferedImage result=new BufferedImage(img.getWidth(), img.getHeight(), img.getType());
    	
    	Raster rast=img.getRaster();
    	WritableRaster wr=result.getRaster();
    	int maxVal=0;
    	for(int i=0;i<img.getWidth();i++){
    		for(int j=0;j<img.getHeight();j++){
    			int times=0;
    			int value=0;
    			for(int x=-1;x<=1;x++){
    				for(int y=-1;y<=1;y++){
    					try{
    						if(x==0&&y==0) continue;
    						value+=Math.abs(rast.getSample(i+x,j+y,0)-rast.getSample(i,j,0));
    						times++;
    					}
    					catch(Exception e){}
    				}
    			}
    			vals[j*img.getWidth()+i]=value/times;
    			maxVal=Math.max(maxVal, value/times);
    		}
    	}
    	
    	for(int i=0;i<img.getWidth();i++){
    		for(int j=0;j<img.getHeight();j++){
    			// Example: with maxVal 200, a 16-bit pixel with difference 50 becomes 65535·0.25 =
    			// 16383.
    			vals[j*img.getWidth()+i]=(int)(getMaxValue(img)*((double)vals[j*img.getWidth()+i]/maxVal));
    		}
    	}
    	
    	wr.setSamples(0, 0, img.getWidth(), img.getHeight(), 0, vals);
    	
    	return result;
    }
    
    /**
     * Like getGradientTransformedNormalized, but each pixel takes the largest absolute neighbour
     * difference instead of the mean.
     */
    public static BufferedImage getGradientTransformedMaxNormalized(BufferedImage img){
    	int[] vals=new int[img.getWidth()*img.getHeight()];
    	BufferedImage result=new BufferedImage(img.getWidth(), img.getHeight(), img.getType());
    	
    	Raster rast=img.getRaster();
    	WritableRaster wr=result.getRaster();
    	int maxVal=0;
    	for(int i=0;i<img.getWidth();i++){
    		for(int j=0;j<img.getHeight();j++){
    			int value=0;
    			for(int x=-1;x<=1;x++){
    				for(int y=-1;y<=1;y++){
    					try{
    						if(x==0&&y==0) continue;
    						value=Math.max(value,Math.abs(rast.getSample(i+x,j+y,0)-rast.getSample(i,j,0)));
    					}
    					catch(Exception e){}
    				}
    			}
    			vals[j*img.getWidth()+i]=value;
    			maxVal=Math.max(maxVal, value);
    		}
    	}
    	
    	for(int i=0;i<img.getWidth();i++){
    		for(int j=0;j<img.getHeight();j++){
    			vals[j*img.getWidth()+i]=(int)(getMaxValue(img)*((double)vals[j*img.getWidth()+i]/maxVal));
    		}
    	}
    	
    	wr.setSamples(0, 0, img.getWidth(), img.getHeight(), 0, vals);
    	
    	return result;
    }
    
    /**
     * The largest absolute neighbour difference, with values at or below threshold zeroed before
     * rescaling to the ceiling.
     */
    public static BufferedImage getGradientTransformedThresholded(BufferedImage img,int threshold){
    	int[] vals=new int[img.getWidth()*img.getHeight()];
    	BufferedImage result=new BufferedImage(img.getWidth(), img.getHeight(), img.getType());
    	
    	Raster rast=img.getRaster();
    	WritableRaster wr=result.getRaster();
    	int maxVal=0;
    	for(int i=0;i<img.getWidth();i++){
    		for(int j=0;j<img.getHeight();j++){
    			int value=0;
    			for(int x=-1;x<=1;x++){
    				for(int y=-1;y<=1;y++){
    					try{
    						if(x==0&&y==0) continue;
    						value=Math.max(value,Math.abs(rast.getSample(i+x,j+y,0)-rast.getSample(i,j,0)));
    					}
    					catch(Exception e){}
    				}
    			}
    			// maxVal is updated from the unthresholded value. When every value is at or below
    			// threshold, the output is all zeros.
    			vals[j*img.getWidth()+i]=value>threshold?value:0;
    			maxVal=Math.max(maxVal, value);
    		}
    	}
    	
    	for(int i=0;i<img.getWidth();i++){
    		for(int j=0;j<img.getHeight();j++){
    			vals[j*img.getWidth()+i]=(int)(getMaxValue(img)*((double)vals[j*img.getWidth()+i]/maxVal));
    		}
    	}
    	
    	wr.setSamples(0, 0, img.getWidth(), img.getHeight(), 0, vals);
    	
    	return result;
    }
    
    
    public static double getGaussianCDF(double mu,double sigma,double a,double b){
    	//probability between a and b, using a closed-form approximation of the error function
    	double k=.140012289;
    	double r2=1.41421356;
    	double A=(a-mu)/(r2*sigma);
    	double B=(b-mu)/(r2*sigma);
    	double A2=A*A;
    	double B2=B*B;
    	double k2=1.27323954;
    	// Each term approximates erf of the standardised endpoint, so the result is
    	// 0.5·(erf(B)-erf(A)), the probability mass between a and b. Example: mu 0, sigma 1, a -1,
    	// b 1 gives about 0.683.
    	double left=Math.signum(B)*Math.sqrt(1-Math.exp((-B2*(k2+k*B2))/(1+k*B2)));
    	double right=Math.signum(A)*Math.sqrt(1-Math.exp((-A2*(k2+k*A2))/(1+k*A2)));
    	return .5*(left-right);
    }
    
    /**
     * Normal density at x. Example: mu 0, sigma 1, x 0 gives 1/2.50662827 ≈ 0.399.
     */
    public static double getGaussianPDF(double mu,double sigma,double x){
    	double s1=2.50662827;
    	double k=1.0/(sigma*s1);
    	double e=Math.exp(-Math.pow(x-mu,2)/(2*sigma*sigma));
    	return e*k;
    }
    
    public static BufferedImage renormalize(BufferedImage img,int l,int h,boolean log){
    	// When l equals h the slope would divide by zero, so the input image object itself is
    	// returned.
    	if(l==h) return img;
    	
    	BufferedImage result=new BufferedImage(img.getWidth(), img.getHeight(), img.getType());
    	
    	Raster rast=img.getRaster();
    	WritableRaster wr=result.getRaster();
    	// Linear mode maps l to 0 and h to the ceiling, clamped and rounded. Example: 8-bit with l
    	// 50, h 150 gives slope 2.55, so 100 maps to round(127.5) = 128.
    	double slope=(double)getMaxValue(img)/(h-l);
    	if(!log){
        	for(int x=0;x<img.getWidth();x++){
        		for(int y=0;y<img.getHeight();y++){
        			int val=rast.getSample(x,y,0);
        			int newVal=(int)Math.min(getMaxValue(img), Math.max(0, Math.round(((val-l)*slope))));
        			wr.setSample(x, y, 0, newVal);
        		}
        	}
        	return result;
    	}
    	else{
    		// l is raised from 0 to 1 so that log(l) stays finite.
    		if(l==0) l=1;//fix log
    		// Log mode computes (val/l)^slope. With this slope, val = l maps to 1 and val = h maps
    		// to the ceiling.
    		slope=Math.log(getMaxValue(img))/(Math.log(h)-Math.log(l));
    		double logL=Math.log(l);
    		for(int x=0;x<img.getWidth();x++){
        		for(int y=0;y<img.getHeight();y++){
        			int val=rast.getSample(x,y,0);
        			// A sample of 0 gives log(0) = -∞ and exp(-∞) = 0, so black stays black.
        			int newVal=(int)Math.min(getMaxValue(img), Math.max(0, Math.round(Math.exp((Math.log(val)-logL)*slope))));
        			wr.setSample(x, y, 0, newVal);
        		}
        	}
        	return result;
    	}
    	
    }
    
    /**
     * Produces an ARGB image where every pixel has the given colour and the source intensity
     * becomes alpha scaled to 0..255.
     */
    public static BufferedImage makeTransparentAndRecolor(BufferedImage img,Color color){
    	BufferedImage result=new BufferedImage(img.getWidth(),img.getHeight(),BufferedImage.TYPE_INT_ARGB);
    	
    	Raster ras=img.getRaster();
    	
    	WritableRaster wr=result.getRaster();
    	
    	int cRed=color.getRed();
    	int cGreen=color.getGreen();
    	int cBlue=color.getBlue();
    	
    	for(int x=0;x<img.getWidth();x++){
    		for(int y=0;y<img.getHeight();y++){
    			int val=ras.getSample(x, y, 0);
    			// Integer arithmetic truncates. Example: a 16-bit sample of 32768 gives
    			// 32768·255/65535 = 127.
    			wr.setPixel(x, y,new int[]{cRed,cGreen,cBlue,val*255/getMaxValue(img)});
    		}
    	}
    	
    	return result;
    }
    
    /**
     * Builds an [x][y] label map of which cell owns each point of its dilated area. Where areas
     * overlap, the cell later in the list wins, and points off the image are skipped.
     */
    public static Cell[][] getMaskedImage(BufferedImage img,LinkedList<Cell> cells,int dilations){
    	
    	Cell[][] result=new Cell[img.getWidth()][img.getHeight()];
    	
    	for(Cell c:cells){
    		LinkedList<ShortPoint> cellPoints=c.getAreaPoints(dilations);
    		for(ShortPoint sp:cellPoints){
    			try{
    				result[sp.x][sp.y]=c;
    			}
    			catch(Exception e){}
    		}
    	}
    	
    	return result;
    }
    
    public static void setCellValues(BufferedImage img,LinkedList<Cell> cells,String channel){
    	// The dilated map marks everything near any cell, so background sampling avoids cell
    	// halos. The undilated map decides which pixels belong to the cell itself.
    	Cell[][] masked=getMaskedImage(img,cells,2);
    	Cell[][] masked2=getMaskedImage(img,cells,0);
    	
    	Raster r=img.getRaster();
    	
    	for(Cell c:cells){
    		
    		// The sampling window extends 10 pixels beyond the radius of a disc with the cell's
    		// area. Example: area 314 gives 10+10 = 20, a 41x41 window.
    		int radius=10+(int)Math.round(Math.sqrt(c.getArea()/Math.PI));
    		DoublePoint center=c.getCenter();
    		int centerRadius=2;
    		int x=(int)Math.round(center.x);
    		int y=(int)Math.round(center.y);
    		
    		LinkedList<Integer> vals=new LinkedList<Integer>();
    		LinkedList<Integer> cellvals=new LinkedList<Integer>();
    		LinkedList<Integer> cellCenterVals=new LinkedList<Integer>();
    		
    		for(int i=x-radius;i<=x+radius;i++){
    			for(int j=y-radius;j<=y+radius;j++){
    				try{
    					// Background pixels are those no dilated cell covers.
    					if(masked[i][j]==null){
    						vals.add(r.getSample(i, j, 0));
    					}
    					else if(masked2[i][j].equals(c)){
    						cellvals.add(r.getSample(i, j, 0));
    						DoublePoint dp=new DoublePoint(i,j);
    						if(dp.squaredDistance(center)<=centerRadius*centerRadius){
    							cellCenterVals.add(r.getSample(i, j, 0));
    						}
    					}
    				}
    				catch(Exception e){}
    			}
    		}
    		
    		if(cellvals.size()>0&&vals.size()>0){
    			Collections.sort(vals);	
    			// The median takes element size/2, the upper middle for an even count. It serves
    			// as the local background level subtracted below.
    			double median=vals.get(vals.size()/2);
    			
    			c.stats.put(channel+"_BG", median);
    			Collections.sort(cellvals);
    			
    			// The cell's median minus background can be negative, unlike the clipped sums that
    			// follow.
    			c.stats.put(channel+"_Med",cellvals.get(cellvals.size()/2)-median);
    			
    			double avg=0;
    			// Each cell pixel adds only its excess over background, with negatives clipped to
    			// 0. Tot is that sum, and Avg divides it by the cell pixel count.
    			for(int val:cellvals) avg+=Math.max(0, val-median);
    			
    			double nuclear=0;
    			for(int val:cellCenterVals) nuclear+=Math.max(0,val-median);
    			
    			// The centre average covers pixels within distance 2 of the centre. max(1, …)
    			// yields 0 when the rounded centre neighbourhood holds no cell pixels.
    			c.stats.put(channel+"_NucAvg",nuclear/Math.max(1,cellCenterVals.size()));
    			c.stats.put(channel+"_Avg",avg/(cellvals.size()));
    			c.stats.put(channel+"_Tot",avg);
    		}
    		
    	}
    }
    
    

}
