/*
 * Collects static helpers for statistics, array slicing, closed-form normal and log-normal
 * functions, random sampling and a piecewise tail value that falls from 1 to 0. The FCS readers
 * take a file through a fixed-width ASCII header, then a delimiter-separated keyword/value text
 * segment that sizes and fills an FCS object's settings, then fixed-width big-endian event values
 * decoded into Point records. computePnucTable builds a triplet-to-angle map that
 * computeNucleosomeBinding reads to turn a base sequence into a sliding-window energy profile. Two
 * k-means variants and two agglomerative builders return nested lists of double[] rows, the
 * silhouette methods score such lists, and computeCytons turns a parameter vector into
 * per-generation population matrices. The only shared mutable state is the static Random used by
 * sampleGamma.
 */
package common;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * Every member except deepCopy is static, so callers use the class without creating an instance.
 */
public class Methods {
	

	/**
	 * Maps a statistic d and a count n to a value that is 1 for small scaled distances and falls
	 * to 0 for large ones. It uses a closed form below u = 0.755 and an alternating series of up
	 * to four exponentials above it.
	 */
	public final static double KolmogorovCDF(int n, double d) {
	    // The scaling by the square root of n happens before branching, so the thresholds below
	    // apply to z, not to d; the sign of d is dropped when u is formed.
	    double z = d / Math.sqrt((double)n);

	    double[] fj = {-2, -8, -18, -32};
	        double[] r = new double[4];
	        double w = 2.50662827;

	        // Fit parameters
	        double c1 = -1.2337005501361697;     
	        double c2 = -11.103304951225528;  
	        double c3 = -30.842513753404244;    

	        double u = Math.abs(z);
	        double p;
	        // Below 0.2 the result is fixed at 1 rather than evaluated, which also keeps the next
	        // branch from dividing by a u near zero.
	        if (u < 0.2) {
	            p = 1.0;
	        } else if (u < 0.755) {
	                double v = 1.0 / (u * u);
	            p = 1.0 - w * (Math.exp(c1 * v) + Math.exp(c2 * v) + Math.exp(c3 * v)) / u;
	        } else if (u < 6.8116) {
	            r[1] = 0;
	            r[2] = 0;
	            r[3] = 0;
	            double v = u * u;
	            // In this branch u is at least 0.755, so 3/u is at most about 3.97 and maxj rounds
	            // to a value from 1 to 4, keeping the loop inside the four-element arrays. For
	            // example, u = 2 gives round(1.5) = 2 terms and u = 0.8 gives round(3.75) = 4.
	            int maxj = (int) Math.max(1, Math.round(3 / u));
	            for (int j=0; j<maxj;j++) {
	                    r[j] = Math.exp(fj[j] * v);
	            }
	        // Entries of r the loop did not fill stay 0, so only the first maxj terms count: u = 1
	        // gives maxj = 3 and p = 2*(e^-2 - e^-8 + e^-18), about 0.270.
	        p =  2 * (r[0] - r[1] + r[2] - r[3]);
	        return p;

	        } else {
	            // At or beyond u = 6.8116 the result is 0, and so is a NaN u, which fails all
	            // three comparisons.
	            p = 0;
	        }
	        return p;
	}




	
	/**
	 * Loads an image from the class path by name. Any exception, including the one ImageIO.read
	 * raises when getResource finds nothing and passes null, is replaced by a 150x150 transparent
	 * placeholder instead of propagating.
	 */
	public final static BufferedImage getImageFromResource(String name) {
		BufferedImage img;
		try {
			img = ImageIO.read(Methods.class.getClassLoader().getResource(name));
		} catch (Exception e) {
			 // The placeholder carries the requested name in black and a red cross from corner to
			 // corner, so a missing asset shows up on screen.
			 img = new BufferedImage(150, 150, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2 = (Graphics2D)img.getGraphics();
			g2.setColor(Color.BLACK);
			g2.setFont(new Font("Calibri", Font.PLAIN, 10));
			g2.drawString(name, 2, 1);
			g2.setColor(Color.RED);
			g2.drawLine(0, 0, img.getWidth(), img.getHeight());
			g2.drawLine(img.getWidth(), 0, 0, img.getHeight());
		}
		return img;
	}
	
	public final static ImageIcon getImageIcon(String name) {
		// Wraps whatever getImageFromResource returns, so a missing resource yields an icon of the
		// placeholder.
		return new ImageIcon(getImageFromResource(name));
	}
	
	/**
	 * Builds a path to string relative to the directory of other. It finds their common byte
	 * prefix, trims it back to the last separator, and puts one ../ before the rest for each
	 * separator left in other. With '/' separators, string /a/b/c.txt and other /a/d/e.txt share
	 * /a/; that leaves suffix b/c.txt and one separator in d/e.txt, giving ../b/c.txt.
	 */
	public static String getRelativePath( String string, String other) {
		
		// Byte indices are later used as char indices in substring, which lines up only when every
		// character before the split encodes to one byte in the platform charset.
		byte [] bytes = string.getBytes();
		byte [] bytes2 = other.getBytes();
		
		int ind = 0;
		String result = "";
		while (ind < Math.min(bytes.length, bytes2.length)
				&& bytes[ind] == bytes2[ind]) {
			ind++;
		}
		while (ind > 0 && bytes[ind - 1] != File.separatorChar) ind--;
		
		// The back-up loop just above stops right after the last File.separatorChar, so whole
		// directory names stay in the suffix: /a/bc against /a/bd first matches /a/b, then shrinks
		// back to /a/.
		String suffix = string.substring(ind, string.length());
		
		// The separator is read again from the system property for counting and for the ../ text,
		// while the back-up step compares against File.separatorChar.
		byte sep = System.getProperty("file.separator").getBytes()[0];
		
		// A colon left in the suffix makes the method return it unchanged instead of building a
		// relative path; for example, C:\x against D:\y share no prefix, so the whole C:\x comes
		// back.
		if (suffix.indexOf(":") != -1) {
			return suffix;
		}
		
		// Each separator in other from the split index onward adds one parent step.
		while (ind<bytes2.length) {
			if (bytes2[ind]==sep) {
				result += ".." + (char)sep;
			}
			ind++;
		}
		// When other has no separator past the split, the result starts with ./ so it is still
		// written as relative: string /a/x against other /a/y gives ./x.
		if (result.length() == 0) result = "." + (char)sep;
		
		return result + suffix; 
	}
	
	/**
	 * Returns the part of string after the longest byte prefix it shares with other, without
	 * trimming back to a separator: abcX against abcY gives X, and a string that is a prefix of
	 * other gives an empty result. The same one-byte-per-character rule as getRelativePath
	 * applies.
	 */
	public static  String getUniqueString( String string, String other) {
		
		byte [] bytes = string.getBytes();
		byte [] bytes2 = other.getBytes();
		
		int ind = 0;
		
		while (ind < Math.min(bytes.length, bytes2.length)
				&& bytes[ind] == bytes2[ind]) {
			ind++;
		}
		
		return string.substring(ind, string.length());	
	}

	/**
	 * Shared by sampleGamma across all calls and threads; the seed mixes the clock with the id of
	 * the thread that initialises the class.
	 */
	private static Random rng = new Random(Calendar.getInstance().getTimeInMillis() + Thread.currentThread().getId());
	
	/**
	 * Pattern used by now(); the time fields are separated by hyphens, so the text holds no colons
	 * or slashes.
	 */
	public static final String DATE_FORMAT_NOW = "yyyy-MM-dd HH-mm-ss";

	/**
	 * Draws one gamma variate with shape k and scale theta from the shared rng by rejection,
	 * looping until a pair of uniforms is accepted. Shapes below 1 and shapes of 1 or more use
	 * different proposals, and both multiply the unit-scale draw by theta at the end.
	 */
	public static double sampleGamma(double k, double theta) {
        boolean accept = false;
        if (k < 1) {
                // Weibull algorithm
                double c = (1 / k);
                // d depends only on k; for k = 0.5 it is 0.5 * 0.5^1 = 0.25, and x = z^(1/k) is
                // the candidate value.
                double d = ((1 - k) * Math.pow(k, k / (1 - k)));
                double u;
                double v;
                double z;
                double e;
                double x;
                do {
                        u = rng.nextDouble();
                        v = rng.nextDouble();
                        z = -Math.log(u);
                        e = -Math.log(v);
                        x = Math.pow(z, c);
                        // Once accept turns true the loop exits, so the value returned is the x of
                        // the accepted draw.
                        if ((z + e) >= (d + x)) {
                                accept = true;
                        }
                } while (!accept);
                return (x * theta);
        } else {
                // Cheng's algorithm
                double b = (k - Math.log(4));
                double c = (k + Math.sqrt(2 * k - 1));
                double lam = Math.sqrt(2 * k - 1);
                double cheng = (1 + Math.log(4.5));
                double u;
                double v;
                double x;
                double y;
                double z;
                double r;
                // For k = 1 the constants are b = 1 - ln 4, c = 2 and lam = 1, so y is ln(v/(1-v))
                // and x = e^y.
                do {
                        u = rng.nextDouble();
                        v = rng.nextDouble();
                        y = ((1 / lam) * Math.log(v / (1 - v)));
                        x = (k * Math.exp(y));
                        z = (u * v * v);
                        r = (b + (c * y) - x);
                        // The linear comparison comes first in the ||, so when it passes the
                        // logarithm of z is not evaluated.
                        if ((r >= ((4.5 * z) - cheng)) || (r >= Math.log(z))) {
                                accept = true;
                        }
                } while (!accept);
                return (x * theta);
        }
	}
	
	
	/**
	 * Reads a whole FCS file into a new FCS object: header offsets, then the text segment as
	 * keyword/value pairs, then every event of the data segment as a Point of num_par values. Any
	 * exception, including a malformed keyword number or a short value list, prints a stack trace
	 * and returns null.
	 */
	public static FCS processFCSFile(File f) {
		FCS fcs = new FCS(f);
		System.err.println("Processing: " + fcs.getExperiment());

		
		
		
		try {
			
			// Used as the parameter count unless a $PAR keyword replaces it.
			int num_par = 14;
			FileInputStream s = new FileInputStream(f);
			// read the header:
			getNextString(10, s);  
			// The header is fixed width: 10 characters skipped, then four 8-character integers for
			// the text start, text end, data start and data end offsets, 42 bytes in all. A field
			// that does not parse becomes 0.
			int start_text = getNextInteger(8, s); 
			int end_text = getNextInteger(8, s); 
			
			int start_data = getNextInteger(8, s);
			int end_data = getNextInteger(8, s); 
			

			
			System.err.println("Start text: " + start_text + " end text: " + end_text + " start data " + start_data + " end data " + end_data );
			
			
	
			// Now we can start reading the data:
			long c = 42; // this is the total current number of bytes read
			
			// go to the start of the text
			s.skip(start_text - c);
			// After the skip the stream sits at start_text. From here c holds the offset of the
			// last byte consumed, one less than the stream position, because the delimiter read
			// next does not advance it.
			c = start_text;
			
			// after this, the next character is the delimeter
			char del = getNextString(1, s).charAt(0);
			System.err.println("DELIMITER:\"" + del + "\"");

			// Now we can start doing the text
			// a modified FSM starts here
			String keyword = "";
			String value ="";
			
			int mode = 0; // set the mode
			// Reads one byte per pass until the byte at offset end_text has been consumed. With
			// delimiter / and text /K1/V1/K2/V2/, the first / is already gone: K1 gathers in mode
			// 0, the next / switches to mode 1, V1 gathers, and the closing / stores the pair and
			// returns to mode 0.
			while (c != end_text) {
				// read the next character
				char ch = (char)s.read();
				c++;
				
				// first we need to find the opening pattern (a delimiter appearing alone)
				if (ch == del && mode == 0) {
					mode = 1; // modes - 0 is keyword, 1 is value
					continue;
				}
				// if we find a closing  pattern (a delimiter appearing alone)
				if (ch == del && mode == 1) {
					mode = 0; // reset the mode
					
					
					// parse the value as a number where possible
					int val = 0;
					
					try {
						// val stays 0 when the value is not an integer, so numeric keywords with
						// text values read as 0, while branches such as the name ones use the raw
						// value.
						val =  Integer.parseInt(value.trim());
					} catch (Exception e){
						
					}
					
					System.err.println("KEYWORD:" + keyword + " VALUE: " + value);
					
					// Order matters. $PnS keywords are caught first, and $PAR is tested before the
					// general $P branch, where its trailing R would make it try to parse A as a
					// parameter number and fail.
					if (keyword.startsWith("$P") && keyword.endsWith("S")) {
						// set the name
						int param = Integer.parseInt(keyword.substring(2,keyword.length()-1));
						// Parameter numbers in keywords are one-based, so $P3S stores into names
						// index 2.
						fcs.getNames()[param -1] = value;
					} else if (keyword.startsWith("$PAR")) {	
						// A new FCSSettings replaces any earlier one, so $PAR has to arrive before
						// the $PnB, $PnE and $PnR keywords that index into it.
						num_par = val;
						
						fcs.setSettings(new FCSSettings(num_par));
						fcs.setNumPar(num_par);
					} else if (keyword.startsWith("$P")) {
						if (keyword.endsWith("B")) {
							int index = Integer.parseInt(keyword.substring(2,keyword.indexOf('B')));
							fcs.getSettings().settings[index -1].bits = val;
						} else if (keyword.endsWith("E")){
							int index = Integer.parseInt(keyword.substring(2,keyword.indexOf('E')));
							// A $PnE value such as 4,1 gives 4 decades and a zero value of 1.0. A
							// value with no comma throws on index 1 and ends the parse with null.
							fcs.getSettings().settings[index -1].amp_decades = Integer.parseInt(value.split(",")[0]);
							fcs.getSettings().settings[index -1].amp_zero = Double.parseDouble(value.split(",")[1]);
						} else if (keyword.endsWith("S")){
							int index = Integer.parseInt(keyword.substring(2,keyword.indexOf('S')));
							fcs.getSettings().settings[index -1].name = value;
						} else if (keyword.endsWith("R")){
							int index = Integer.parseInt(keyword.substring(2,keyword.indexOf('R')));
							fcs.getSettings().settings[index -1].range = val;
							// calculateUsefulBits runs right after range is stored, and its
							// usefulBits result decides how many trailing bytes the decoder below
							// skips.
							fcs.getSettings().settings[index -1].calculateUsefulBits();
						}
					} else if (keyword.startsWith("$TOT")) {
						fcs.setTotal(val);
					} else if (keyword.startsWith("#SAMPLE")) {
						fcs.setExperiment(value);
					} else if (keyword.startsWith("SAMPLE ID")) {
						fcs.setExperiment(value);
					} else if (keyword.startsWith("$VOL")) {
						fcs.setVolume(val);
					}
					
					

					
					keyword = "";
					value = "";
				
					continue;
				}
				if (mode == 0) {
					keyword += ch;
					continue;
				}
				if (mode == 1) {
					value += ch;
					continue;
				}
				
				
			}
			
			
			// now we are at the end of the text so we can load the parameters
			
			System.err.println("Start data: " + start_data + " End data: " + end_data + " numpar " 
								+ num_par + " current position " + c + " going to skip " + (start_data-c-1));
			
			// Because c is one behind the stream position, skipping start_data - c - 1 bytes lands
			// on start_data. For end_text 1000 and start_data 1001 the skip is 0, while a negative
			// gap skips one byte.
			if (start_data-c-1 > 0) {
				s.skip(start_data-c-1);
			} else if (start_data-c-1 < 0) {
				s.skip(1);
			}
			
			// From here c is the offset of the next data byte to decode, advanced by each value's
			// byte width.
			c = start_data;
			
			fcs.initializeDataSize(num_par);

			int count = 0;
			
			
			int oldper = 0;
			
			// The data segment runs from start_data to end_data inclusive, hence the +1. One read
			// call fills it, and bytes a short read leaves unfilled stay 0.
			byte [] buff = new byte[end_data-start_data+1];
			
			int b = 0;
			s.read(buff);
			

			// Events are decoded while c is below end_data; with start_data 0, end_data 7 and
			// 4-byte events, two events are read.
			while (c < end_data) {
		
				// Progress is measured as c over end_data, not over the segment: a digit is
				// printed at each multiple of ten percent and a dot at other percent changes.
				int per = (int) (c*100/end_data);
				if (per!=oldper) {
					if (per%10==0)
						System.err.print(per);
					else
						System.err.print(".");
					oldper = per;
				}
	
				Point newp = new Point(num_par);
	
				for (int w=0; w<num_par; w++) {
					// The width in bytes is bits/8, so a bit count not divisible by 8 is
					// truncated. Reading past the buffer is caught per value and reported, and the
					// unread bytes of that value stay 0.
					int [] chars = new int [fcs.getSettings().settings[w].bits/8];
					
			
					try {
						for (int j=0; j<chars.length; j++) {
							chars[j] = unsigned(buff[b++]);
						}
					} catch (Exception e ){
						System.err.println("Couldn't read a value");
					}
					c+=chars.length;
	
					int val = 0;
					int mult = 1;
					
					// Bytes are big-endian: the loop starts at the last byte it uses, skips (bits
					// - usefulBits)/8 trailing bytes, and multiplies by 256 per step. For 16 bits
					// with all bits useful, bytes 0x01 0x02 give 2 + 1*256 = 258.
					for (int j= chars.length-1 -
					(fcs.getSettings().settings[w].bits - fcs.getSettings().settings[w].usefulBits)/8; j>=0; j--) {
						val+=mult*chars[j];
						
						mult*=256;
					}
					
					// With decades set, the raw channel is mapped to 10^(val*decades/range) and
					// truncated to int: val 512, 4 decades and range 1024 give 10^2 = 100.
					if (fcs.getSettings().settings[w].amp_decades>0) {
						val = (int) Math.pow(10,((double)val* fcs.getSettings().settings[w].amp_decades/fcs.getSettings().settings[w].range));
					}
					
					newp.ps[w] = val;
					// Keeps a running maximum per parameter across all events in the FCS object.
					if (fcs.getMaxes()[w]<val) {
						fcs.getMaxes()[w] = val;
					}
				}
				
				
				
				fcs.getData().add(newp);
				
				count++;
			}

			System.err.println("Count was " + count);
			s.close();
			return fcs;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	
	/**
	 * Parses the header and text segment the same way as processFCSFile, filling names, settings,
	 * total, experiment and volume. It closes the file without decoding any events, so the FCS
	 * object carries metadata only.
	 */
	public static FCS processFCSFileWIthNoData(File f) {
		FCS fcs = new FCS(f);
		System.err.println("Processing: " + fcs.getExperiment());

		try {
			
			int num_par = 14;
			FileInputStream s = new FileInputStream(f);
			// read the header:
			getNextString(10, s);  
			int start_text = getNextInteger(8, s); 
			int end_text = getNextInteger(8, s); 
			
			int start_data = getNextInteger(8, s);
			int end_data = getNextInteger(8, s); 
			

			
			System.err.println("Start text: " + start_text + " end text: " + end_text + " start data " + start_data + " end data " + end_data );
			
			
			// Now we can start reading the data:
			long c = 42; // this is the total current number of bytes read
			
			// go to the start of the text
			s.skip(start_text - c);
			c = start_text;
			
			// after this, the next character is the delimeter
			char del = getNextString(1, s).charAt(0);
			System.err.println("DELIMITER:\"" + del + "\"");

			// Now we can start doing the text
			// a modified FSM starts here
			String keyword = "";
			String value ="";
			
			int mode = 0; // set the mode
			while (c != end_text) {
				// read the next character
				char ch = (char)s.read();
				c++;
				
				// first we need to find the opening pattern (a delimiter appearing alone)
				if (ch == del && mode == 0) {
					mode = 1; // modes - 0 is keyword, 1 is value
					continue;
				}
				// if we find a closing  pattern (a delimiter appearing alone)
				if (ch == del && mode == 1) {
					mode = 0; // reset the mode
					
					
					// parse the value as a number where possible
					int val = 0;
					
					try {
						val =  Integer.parseInt(value.trim());
					} catch (Exception e){
						
					}
					
					System.err.println("KEYWORD:" + keyword + " VALUE: " + value);
					
					if (keyword.startsWith("$P") && keyword.endsWith("S")) {
						// set the name
						int param = Integer.parseInt(keyword.substring(2,keyword.length()-1));
						fcs.getNames()[param -1] = value;
					} else if (keyword.startsWith("$PAR")) {	
						num_par = val;
						
						fcs.setSettings(new FCSSettings(num_par));
						fcs.setNumPar(num_par);
					} else if (keyword.startsWith("$P")) {
						if (keyword.endsWith("B")) {
							int index = Integer.parseInt(keyword.substring(2,keyword.indexOf('B')));
							fcs.getSettings().settings[index -1].bits = val;
						} else if (keyword.endsWith("E")){
							int index = Integer.parseInt(keyword.substring(2,keyword.indexOf('E')));
							fcs.getSettings().settings[index -1].amp_decades = Integer.parseInt(value.split(",")[0]);
							fcs.getSettings().settings[index -1].amp_zero = Double.parseDouble(value.split(",")[1]);
						} else if (keyword.endsWith("S")){
							int index = Integer.parseInt(keyword.substring(2,keyword.indexOf('S')));
							fcs.getSettings().settings[index -1].name = value;
						} else if (keyword.endsWith("R")){
							int index = Integer.parseInt(keyword.substring(2,keyword.indexOf('R')));
							fcs.getSettings().settings[index -1].range = val;
							fcs.getSettings().settings[index -1].calculateUsefulBits();
						}
					} else if (keyword.startsWith("$TOT")) {
						fcs.setTotal(val);
					} else if (keyword.startsWith("#SAMPLE")) {
						fcs.setExperiment(value);
					} else if (keyword.startsWith("SAMPLE ID")) {
						fcs.setExperiment(value);
					} else if (keyword.startsWith("#CFLOW4COLORCOMP")) {
						// this keyword is ignored
					} else if (keyword.startsWith("$VOL")) {
						fcs.setVolume(val);
					}
					
					

					
					keyword = "";
					value = "";
				
					continue;
				}
				if (mode == 0) {
					keyword += ch;
					continue;
				}
				if (mode == 1) {
					value += ch;
					continue;
				}
				
				
			}
			
			
			// now we are at the end of the text so we can load the parameters
			
			System.err.println("Start data: " + start_data + " End data: " + end_data + " numpar " 
								+ num_par + " current position " + c + " going to skip " + (start_data-c-1));
			
			// Unlike processFCSFile, the else here also covers a zero gap and skips one byte.
			if (start_data-c-1 > 0) {
				s.skip(start_data-c-1);
			} else {
				s.skip(1);
			}
			
			c = start_data;
			
			fcs.initializeDataSize(num_par);
			s.close();

			return fcs;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	/**
	 * Turns a signed byte into its 0-255 value: -1 becomes 255 and -128 becomes 128.
	 */
	private static int unsigned(byte b) {
		if (b < 0 ) {
			return 256+b;
		}
		return b;
	}

	/**
	 * Reads up to i bytes as characters, one char per byte. On an I/O error it prints the trace
	 * and returns null.
	 */
	private static String getNextString(int i, FileInputStream s) {
		try {
			String result = "";
	
			// Reading stops as soon as fewer than the remaining i bytes are reported available, so
			// near the end of a file the result can be shorter than requested, even empty.
			while (i > 0 && s.available() >= i) {
				result+=(char)s.read();
				i--;
			}
			return result;
		
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	
	
	/**
	 * Parses the next r characters as a trimmed integer; blanks, text or a short read give 0
	 * instead of an exception.
	 */
	public static Integer getNextInteger(int r, FileInputStream s) {
		
		String nextStr = getNextString(r, s).trim();
		try {
			return Integer.parseInt(nextStr);
		} catch (Exception e) {
			return 0;
		}
	}
	
	
	

	
	/**
	 * Copies the list structure at all three levels, so adding or removing in the copy leaves the
	 * original unchanged; the Double elements are shared, and Double values cannot be changed in
	 * place.
	 */
	private ArrayList<ArrayList<ArrayList<Double>>> deepCopy( ArrayList<ArrayList<ArrayList<Double>>> list ) {
		ArrayList<ArrayList<ArrayList<Double>>> copy = new ArrayList<ArrayList<ArrayList<Double>>>();
		for (int i = 0; i < list.size(); i++) {
			copy.add(new ArrayList<ArrayList<Double>>());
			for (int j = 0; j < list.get( i ).size(); j++) {
				copy.get(i).add(new ArrayList<Double>());
				for (int k = 0; k < list.get( i ).get(j).size(); k++) {
					copy.get(i).get(j).add(list.get(i).get(j).get(k));
				}
			}
		}
		return copy;
	}
	
	/**
	 * Scores how far values in a sit below values in b. It counts pairs with a[i] < b[j] in a
	 * merge walk, then returns the normal CDF of that count under mean n_a*n_b/2 and deviation
	 * sqrt(n_a*n_b*(n_a+n_b+1)/12). Both arrays must be sorted ascending.
	 */
	public static double getProbabilityLess(double [] a, double [] b) {
	

		int acount = 0;
		
		int apos = 0;
		int bpos = 0;
		// The walk is linear: when a[apos] < b[bpos], every remaining b element is larger, so all
		// b.length - bpos of them are counted at once. For a = {1,3} and b = {2,4}, 1 < 2 adds 2,
		// 3 > 2 advances b, and 3 < 4 adds 1, so U1 = 3.
		while (!(apos == a.length) && !(bpos == b.length)) {
			double x = a[apos];
			double y = b[bpos];
			if (x < y) {
				acount += b.length - bpos;
				apos++;
			} else if (x > y) {
				bpos++;
			} else {
				// On a tie both positions advance and only the b elements after the tied one are
				// counted, so the tied pair itself adds nothing.
				apos++;
				bpos++;
				acount += b.length - bpos;
			}
		}
		
		int U1 = acount;

		double alen = a.length;
		double blen = b.length;
		// In the example above the mean is 2 and the deviation sqrt(4*5/12) ≈ 1.29, so U1 = 3 maps
		// above 0.5. Empty arrays make both 0 and the result NaN.
		double H0mean = alen*blen*0.5;
		double H0sd = Math.sqrt((alen*blen*(alen+blen+1)/12));
		
		
		return getGaussianCDF(H0mean, H0sd, U1);
	}
	
	
	/**
	 * Splits both arrays into div blocks of scores1.length/div elements, ignoring any leftover
	 * tail, and correlates each block pair. It returns the geometric mean of the correlations that
	 * are not NaN, or 0 when all are NaN. With length 10 and div 3, the blocks cover indices 0-2,
	 * 3-5 and 6-8.
	 */
	public static double getSegmentedPearsonCorrelation(double [] scores1, double [] scores2, int div) {
		
		int size = scores1.length/div;
		double result = 1;
		
		int cnt = 0;
		for (int i=0;i<div;i++) {
			double [] a = new double[size];
			double [] b = new double[size];
			
			for (int j=i*size; j<(i+1)*size;j++) {
				a[j-i*size] = scores1[j];
				b[j-i*size] = scores2[j];
			}
			double p = getPearsonCorrelation (a,b);
			if (!Double.isNaN(p)) {
				result *= getPearsonCorrelation(a, b);
				cnt++;
			}
		}
		if (cnt == 0) return 0;
		// With cnt 2 and block correlations 0.9 and 0.4, the result is sqrt(0.36) = 0.6.
		return Math.pow(result, 1.0/cnt);
	}
	
	/**
	 * Copies the first index elements; when index exceeds d.length, the extra slots stay 0.
	 */
	public static double [] prefix(double [] d, int index) {
		double [] prefix = new double[index];
		for (int i=0;i<Math.min(index,d.length);i++) {
			prefix[i] = d[i];
		}
		return prefix;
	}

	/**
	 * Copies from index to the end; an index greater than d.length gives a negative size and
	 * throws.
	 */
	public static double [] suffix(double [] d, int index) {
		double [] suffix = new double[d.length-index];
		for (int i=index;i<d.length;i++) {
			suffix[i-index] = d[i];
		}
		return suffix;
	}
	
	/**
	 * Copies the half-open range [start, stop); a stop before start throws on the negative size.
	 */
	public static double [] slice(double [] d, int start, int stop) {
		double [] slice = new double[stop-start];
		for (int i=start;i<stop;i++) {
			slice[i-start] = d[i];
		}
		return slice;
	}
	

	/**
	 * result[r] is the mean of d[r] through d[r+window-1], for r from 0 to d.length-window-1. With
	 * d of length 5 and window 3, result holds the means of d[0..2] and d[1..3].
	 */
	public static double [] movingAverage(double [] d, int window) {
		double [] result = new double[d.length-window];
		for (int i=window/2;i<d.length-window+window/2;i++) {
			for (int j=-window/2;j<window-window/2;j++)
				result[i-window/2] += d[i+j];
			result[i-window/2] /= window; 
		}
		return result;
	}
	
	/**
	 * Averages count consecutive blocks of floor(d.length/count) elements and skips any leftover
	 * tail. A count larger than d.length makes every block empty, so each result is 0/0, NaN.
	 */
	public static double [] segmentedAverage(double [] d, int count) {
		double [] result = new double[count];
		for (int i=0;i<count;i++) {
			for (int j=0;j<d.length/count;j++) {
				result[i]+=d[i*(d.length/count)+j];
			}
			result[i] /= d.length/count;
		}
		return result;
		
	}
	

	public static double sum(double [] ds) {
		double sum = 0;
		for (int i=0;i<ds.length;i++) {
			sum+=ds[i];
		}
		return sum;
	}
	
    /**
     * Normal density with mean u and deviation s evaluated at v; an s of 0 gives NaN.
     */
    public static double normal(double u, double s, double v) {
        return 1 / Math.sqrt(2 * Math.PI * s * s) * Math.pow(Math.E, -Math.pow(u - v, 2) / (2 * s * s));
    }

    /**
     * Returns negative infinity for an empty array; NaN entries never win the comparison.
     */
    public static double maximum( double [ ] s ) {
        double max = Double.NEGATIVE_INFINITY;
        for ( int i = 0; i < s.length; i++ )
            if ( s[ i ] > max ) max = s[ i ];
        return max;
    }

    /**
     * Index of the first largest element; an empty array, or one holding only NaN or
     * negative-infinity values, returns 0.
     */
    public static int maxIndex( double [ ] s ) {
        double max = Double.NEGATIVE_INFINITY;
        int index = 0;
        for ( int i = 0; i < s.length; i++ )
            if ( s[ i ] > max ) {
            	max = s[ i ];
            	index = i;	
            }
        return index;
    }
    
    /**
     * Mirrors a value once across whichever bound it passes, then clamps. With min 0 and max 10,
     * -3 becomes 3, while 25 mirrors to -5 and is clamped to 0.
     */
    public static double reflectWithin(double val, double min, double max) {
    	if (val < min || val > max) {
    		if (val < min)
    			val = min - (val - min);
    		else if (val > max)
    			val = max - (val-max);
    	}
    	
    	return Math.max(min,Math.min(val, max)) ;
    }

    
    /**
     * Returns positive infinity for an empty array.
     */
    public static double minimum( double [ ] s ) {
        double min = Double.POSITIVE_INFINITY;
        for ( int i = 0; i < s.length; i++ )
            if ( s[ i ] < min ) min = s[ i ];
        return min;
    } 

    /**
     * An empty array gives 0/0, which is NaN; the int and list overloads below behave the same.
     */
    public static double average( double [ ] s ) {
        double u = 0;
        for ( int i = 0; i < s.length; i++ )
            u += s[ i ];
        return u / s.length;
    } 
    
    
    public static double average( int [ ] s ) {
        double u = 0;
        for ( int i = 0; i < s.length; i++ )
            u += s[ i ];
        return u / s.length;
    } 

    public static double average( ArrayList<Integer> s ) {
        double u = 0;
        for ( int i = 0; i < s.size(); i++ )
            u += s.get(i);
        return u / s.size();
    }     
    
    /**
     * Scales the array in place and returns the same object, so the caller's data changes.
     */
    public static double[] multiply( double[] s, double m ) {
        for ( int i = 0; i < s.length; i++ )
            s[ i ] *= m;
        return s;
    } 
    
    /**
     * Builds a map from base triplets to three-element angle arrays in radians. The first two
     * angles are the same for every entry and only the third varies. After the concrete triplets
     * it adds wildcard keys containing N, each holding the mean third angle of the concrete
     * triplets that match.
     */
    public static HashMap<String,double[]> computePnucTable(){
    	HashMap<String,double[]> pnucTable = new HashMap<String,double[]>();
    	
    	// Each array object below is shared by several keys, so changing one key's array changes
    	// the value of every key mapped to it.
    	double[] angles1 = {Math.toRadians(0), Math.toRadians(34.3), Math.toRadians(3.3)};
    	double[] angles2 = {Math.toRadians(0), Math.toRadians(34.3), Math.toRadians(5.4)};
    	double[] angles3 = {Math.toRadians(0), Math.toRadians(34.3), Math.toRadians(7.5)};
    	double[] angles4 = {Math.toRadians(0), Math.toRadians(34.3), Math.toRadians(5.8)};
    	double[] angles5 = {Math.toRadians(0), Math.toRadians(34.3), Math.toRadians(0.0)};
    	double[] angles6 = {Math.toRadians(0), Math.toRadians(34.3), Math.toRadians(5.2)};
    	double[] angles7 = {Math.toRadians(0), Math.toRadians(34.3), Math.toRadians(3.7)};
    	double[] angles8 = {Math.toRadians(0), Math.toRadians(34.3), Math.toRadians(0.7)};
    	double[] angles9 = {Math.toRadians(0), Math.toRadians(34.3), Math.toRadians(3.8)};
    	double[] angles10 = {Math.toRadians(0), Math.toRadians(34.3), Math.toRadians(6.0)};
    	double[] angles11 = {Math.toRadians(0), Math.toRadians(34.3), Math.toRadians(10.0)};
    	double[] angles12 = {Math.toRadians(0), Math.toRadians(34.3), Math.toRadians(3.0)};
    	double[] angles13 = {Math.toRadians(0), Math.toRadians(34.3), Math.toRadians(5.3)};
    	double[] angles14 = {Math.toRadians(0), Math.toRadians(34.3), Math.toRadians(8.3)};
    	double[] angles15 = {Math.toRadians(0), Math.toRadians(34.3), Math.toRadians(4.7)};
    	double[] angles16 = {Math.toRadians(0), Math.toRadians(34.3), Math.toRadians(4.2)};
    	double[] angles17 = {Math.toRadians(0), Math.toRadians(34.3), Math.toRadians(6.5)};
    	double[] angles18 = {Math.toRadians(0), Math.toRadians(34.3), Math.toRadians(6.7)};
    	double[] angles19 = {Math.toRadians(0), Math.toRadians(34.3), Math.toRadians(2.0)};
    	double[] angles20 = {Math.toRadians(0), Math.toRadians(34.3), Math.toRadians(2.2)};
    	double[] angles21 = {Math.toRadians(0), Math.toRadians(34.3), Math.toRadians(2.8)};
    	
    	// Each put pair joins a triplet with its reverse complement (A and T, C and G swapped,
    	// order reversed), such as AGA with TCT and CAA with TTG.
    	pnucTable.put("AGA", angles1);pnucTable.put("TCT", angles1);pnucTable.put("CAA", angles1);pnucTable.put("TTG", angles1);
    	pnucTable.put("AGG", angles2);pnucTable.put("CCT", angles2);pnucTable.put("GGT", angles2);pnucTable.put("ACC", angles2);
    	pnucTable.put("GAG", angles2);pnucTable.put("CTC", angles2);pnucTable.put("GAC", angles2);pnucTable.put("GTC", angles2);
    	pnucTable.put("CGT", angles2);pnucTable.put("ACG", angles2);pnucTable.put("TGA", angles2);pnucTable.put("TCA", angles2);
    	pnucTable.put("TGG", angles2);pnucTable.put("CCA", angles2);
    	pnucTable.put("AGC", angles3);pnucTable.put("GCT", angles3);pnucTable.put("CGC", angles3);pnucTable.put("GCG", angles3);
    	pnucTable.put("AGT", angles4);pnucTable.put("ACT", angles4);
    	pnucTable.put("AAA", angles5);pnucTable.put("TTT", angles5);
    	pnucTable.put("AAG", angles6);pnucTable.put("CTT", angles6);pnucTable.put("TGT", angles6);pnucTable.put("ACA", angles6);
    	pnucTable.put("AAC", angles7);pnucTable.put("GTT", angles7);pnucTable.put("TAC", angles7);pnucTable.put("GTA", angles7);
    	pnucTable.put("AAT", angles8);pnucTable.put("ATT", angles8);
    	pnucTable.put("GGA", angles9);pnucTable.put("TCC", angles9);
    	pnucTable.put("GGG", angles10);pnucTable.put("CCC", angles10);pnucTable.put("TGC", angles10);pnucTable.put("GCA", angles10);
    	pnucTable.put("GGC", angles11);pnucTable.put("GCC", angles11);
    	pnucTable.put("GAA", angles12);pnucTable.put("TTC", angles12);
    	pnucTable.put("GAT", angles13);pnucTable.put("ATC", angles13);
    	pnucTable.put("CGA", angles14);pnucTable.put("TCG", angles14);
    	pnucTable.put("CGG", angles15);pnucTable.put("CCG", angles15);
    	pnucTable.put("CAG", angles16);pnucTable.put("CTG", angles16);
    	pnucTable.put("CAC", angles17);pnucTable.put("GTG", angles17);
    	pnucTable.put("CAT", angles18);pnucTable.put("ATG", angles18);
    	pnucTable.put("TAA", angles19);pnucTable.put("TTA", angles19);
    	pnucTable.put("TAG", angles20);pnucTable.put("CTA", angles20);
    	pnucTable.put("TAT", angles21);pnucTable.put("ATA", angles21);

    	
    	// Keys are iterated from this snapshot of the concrete table. Wildcard entries added to
    	// pnucTable therefore never feed later averages, and changing pnucTable cannot disturb the
    	// iterator.
    	HashMap<String,double[]> temp = new HashMap<String,double[]>();
    	temp.putAll(pnucTable);
    	
    	Iterator<String> itr;
    	double angle;
    	int count;
    	
    	// NNA, TNN
    	itr = temp.keySet().iterator();
    	angle = 0;
    	count = 0;
    	// The wildcard entry is rewritten on every pass once a match has been seen, so the value
    	// left after the loop is the mean over all matches; HashMap order only changes the
    	// intermediate writes.
    	while (itr.hasNext())
    	{
    		String next = itr.next();
    		
    		
    		// Matches on the third character, so NNA averages over every concrete triplet ending
    		// in A, and TNN receives the same array.
    		if (next.substring(2,3).compareTo("A")==0)
    		{
    			angle += pnucTable.get(next)[2];
    			count++;    	
    		}
    		if (count > 0)
    		{
    			double[] theAngle = {Math.toRadians(0), Math.toRadians(34.3), angle/count};
    			pnucTable.put("NNA", theAngle);
    			pnucTable.put("TNN", theAngle);    			
    		}
    	}
    	
    	// NNC, GNN
    	itr = temp.keySet().iterator();
    	angle = 0;
    	count = 0;
    	while (itr.hasNext())
    	{
    		String next = itr.next();
    		
    		
    		if (next.substring(2,3).compareTo("C")==0)
    		{
    			angle += pnucTable.get(next)[2];
    			count++;    	
    		}
    		if (count > 0)
    		{
    			double[] theAngle = {Math.toRadians(0), Math.toRadians(34.3), angle/count};
    			pnucTable.put("NNC", theAngle);
    			pnucTable.put("GNN", theAngle);    			
    		}
    	}
    	
    	// NNT, ANN
    	itr = temp.keySet().iterator();
    	angle = 0;
    	count = 0;
    	while (itr.hasNext())
    	{
    		String next = itr.next();
    		
    		
    		if (next.substring(2,3).compareTo("T")==0)
    		{
    			angle += pnucTable.get(next)[2];
    			count++;    	
    		}
    		if (count > 0)
    		{
    			double[] theAngle = {Math.toRadians(0), Math.toRadians(34.3), angle/count};
    			pnucTable.put("NNT", theAngle);
    			pnucTable.put("ANN", theAngle);    			
    		}
    	}

    	// NNG, CNN
    	itr = temp.keySet().iterator();
    	angle = 0;
    	count = 0;
    	while (itr.hasNext())
    	{
    		String next = itr.next();
    		
    		
    		if (next.substring(2,3).compareTo("G")==0)
    		{
    			angle += pnucTable.get(next)[2];
    			count++;    	
    		}
    		if (count > 0)
    		{
    			double[] theAngle = {Math.toRadians(0), Math.toRadians(34.3), angle/count};
    			pnucTable.put("NNG", theAngle);
    			pnucTable.put("CNN", theAngle);    			
    		}
    	}
    	
    	// NAN
    	itr = temp.keySet().iterator();
    	angle = 0;
    	count = 0;
    	while (itr.hasNext())
    	{
    		String next = itr.next();
    		
    		
    		// Middle-position keys test the second character alone, and only the one key, here
    		// NAN, is stored.
    		if (next.substring(1,2).compareTo("A")==0)
    		{
    			angle += pnucTable.get(next)[2];
    			count++;    	
    		}
    		if (count > 0)
    		{
    			double[] theAngle = {Math.toRadians(0), Math.toRadians(34.3), angle/count};
    			pnucTable.put("NAN", theAngle);    			
    		}
    	}

    	// NCN
    	itr = temp.keySet().iterator();
    	angle = 0;
    	count = 0;
    	while (itr.hasNext())
    	{
    		String next = itr.next();
    		
    		
    		if (next.substring(1,2).compareTo("C")==0)
    		{
    			angle += pnucTable.get(next)[2];
    			count++;    	
    		}
    		if (count > 0)
    		{
    			double[] theAngle = {Math.toRadians(0), Math.toRadians(34.3), angle/count};
    			pnucTable.put("NCN", theAngle);    			
    		}
    	}

    	// NTN
    	itr = temp.keySet().iterator();
    	angle = 0;
    	count = 0;
    	while (itr.hasNext())
    	{
    		String next = itr.next();
    		
    		
    		if (next.substring(1,2).compareTo("T")==0)
    		{
    			angle += pnucTable.get(next)[2];
    			count++;    	
    		}
    		if (count > 0)
    		{
    			double[] theAngle = {Math.toRadians(0), Math.toRadians(34.3), angle/count};
    			pnucTable.put("NTN", theAngle);    			
    		}
    	}
    	
    	// NGN
    	itr = temp.keySet().iterator();
    	angle = 0;
    	count = 0;
    	while (itr.hasNext())
    	{
    		String next = itr.next();
    		
    		
    		if (next.substring(1,2).compareTo("G")==0)
    		{
    			angle += pnucTable.get(next)[2];
    			count++;    	
    		}
    		if (count > 0)
    		{
    			double[] theAngle = {Math.toRadians(0), Math.toRadians(34.3), angle/count};
    			pnucTable.put("NGN", theAngle);    			
    		}
    	}

    	// NAA, TTN
    	itr = temp.keySet().iterator();
    	angle = 0;
    	count = 0;
    	while (itr.hasNext())
    	{
    		String next = itr.next();
    		
    		
    		// Two-character patterns compare characters two and three; the partner key written
    		// with it, here TTN, gets the same average.
    		if (next.substring(1,3).compareTo("AA")==0)
    		{
    			angle += pnucTable.get(next)[2];
    			count++;    	
    		}
    		if (count > 0)
    		{
    			double[] theAngle = {Math.toRadians(0), Math.toRadians(34.3), angle/count};
    			pnucTable.put("NAA", theAngle);
    			pnucTable.put("TTN", theAngle);
    		}
    	}
    	
    	// NAC, GTN
    	itr = temp.keySet().iterator();
    	angle = 0;
    	count = 0;
    	while (itr.hasNext())
    	{
    		String next = itr.next();
    		
    		
    		if (next.substring(1,3).compareTo("AC")==0)
    		{
    			angle += pnucTable.get(next)[2];
    			count++;    	
    		}
    		if (count > 0)
    		{
    			double[] theAngle = {Math.toRadians(0), Math.toRadians(34.3), angle/count};
    			pnucTable.put("NAC", theAngle);
    			pnucTable.put("GTN", theAngle);
    		}
    	}

    	// NAG, CTN
    	itr = temp.keySet().iterator();
    	angle = 0;
    	count = 0;
    	while (itr.hasNext())
    	{
    		String next = itr.next();
    		
    		
    		if (next.substring(1,3).compareTo("AG")==0)
    		{
    			angle += pnucTable.get(next)[2];
    			count++;    	
    		}
    		if (count > 0)
    		{
    			double[] theAngle = {Math.toRadians(0), Math.toRadians(34.3), angle/count};
    			pnucTable.put("NAG", theAngle);
    			pnucTable.put("CTN", theAngle);
    		}
    	}

    	// NAT, ATN
    	itr = temp.keySet().iterator();
    	angle = 0;
    	count = 0;
    	while (itr.hasNext())
    	{
    		String next = itr.next();
    		
    		
    		if (next.substring(1,3).compareTo("AT")==0)
    		{
    			angle += pnucTable.get(next)[2];
    			count++;    	
    		}
    		if (count > 0)
    		{
    			double[] theAngle = {Math.toRadians(0), Math.toRadians(34.3), angle/count};
    			pnucTable.put("NAT", theAngle);
    			pnucTable.put("ATN", theAngle);
    		}
    	}
    	
    	// NCA, TGN
    	itr = temp.keySet().iterator();
    	angle = 0;
    	count = 0;
    	while (itr.hasNext())
    	{
    		String next = itr.next();
    		
    		
    		if (next.substring(1,3).compareTo("CA")==0)
    		{
    			angle += pnucTable.get(next)[2];
    			count++;    	
    		}
    		if (count > 0)
    		{
    			double[] theAngle = {Math.toRadians(0), Math.toRadians(34.3), angle/count};
    			pnucTable.put("NCA", theAngle);
    			pnucTable.put("TGN", theAngle);
    		}
    	}
    	
    	// NCC, GGN
    	itr = temp.keySet().iterator();
    	angle = 0;
    	count = 0;
    	while (itr.hasNext())
    	{
    		String next = itr.next();
    		
    		
    		if (next.substring(1,3).compareTo("CC")==0)
    		{
    			angle += pnucTable.get(next)[2];
    			count++;    	
    		}
    		if (count > 0)
    		{
    			double[] theAngle = {Math.toRadians(0), Math.toRadians(34.3), angle/count};
    			pnucTable.put("NCC", theAngle);
    			pnucTable.put("GGN", theAngle);
    		}
    	}
    	
    	// NCG, CGN
    	itr = temp.keySet().iterator();
    	angle = 0;
    	count = 0;
    	while (itr.hasNext())
    	{
    		String next = itr.next();
    		
    		
    		if (next.substring(1,3).compareTo("CG")==0)
    		{
    			angle += pnucTable.get(next)[2];
    			count++;    	
    		}
    		if (count > 0)
    		{
    			double[] theAngle = {Math.toRadians(0), Math.toRadians(34.3), angle/count};
    			pnucTable.put("NCG", theAngle);
    			pnucTable.put("CGN", theAngle);
    		}

    	}
    	
    	// NCT, AGN
    	itr = temp.keySet().iterator();
    	angle = 0;
    	count = 0;
    	while (itr.hasNext())
    	{
    		String next = itr.next();
    		
    		
    		if (next.substring(1,3).compareTo("CT")==0)
    		{
    			angle += pnucTable.get(next)[2];
    			count++;    	
    		}
    		if (count > 0)
    		{
    			double[] theAngle = {Math.toRadians(0), Math.toRadians(34.3), angle/count};
    			pnucTable.put("NCT", theAngle);
    			pnucTable.put("AGN", theAngle);
    		}

    	}
    	
    	// NGA, TCN
    	itr = temp.keySet().iterator();
    	angle = 0;
    	count = 0;
    	while (itr.hasNext())
    	{
    		String next = itr.next();
    		
    		
    		if (next.substring(1,3).compareTo("GA")==0)
    		{
    			angle += pnucTable.get(next)[2];
    			count++;    	
    		}
    		if (count > 0)
    		{
    			double[] theAngle = {Math.toRadians(0), Math.toRadians(34.3), angle/count};
    			pnucTable.put("NGA", theAngle);
    			pnucTable.put("TCN", theAngle);    			
    		}

    	}
    	
    	// NGC, GCN
    	itr = temp.keySet().iterator();
    	angle = 0;
    	count = 0;
    	while (itr.hasNext())
    	{
    		String next = itr.next();
    		
    		
    		if (next.substring(1,3).compareTo("GC")==0)
    		{
    			angle += pnucTable.get(next)[2];
    			count++;    	
    		}
    		if (count > 0)
    		{
    			double[] theAngle = {Math.toRadians(0), Math.toRadians(34.3), angle/count};
    			pnucTable.put("NGC", theAngle);
    			pnucTable.put("GCN", theAngle);    			
    		}
    	}
    	
    	// NGG, CCN
    	itr = temp.keySet().iterator();
    	angle = 0;
    	count = 0;
    	while (itr.hasNext())
    	{
    		String next = itr.next();
    		
    		
    		if (next.substring(1,3).compareTo("GG")==0)
    		{
    			angle += pnucTable.get(next)[2];
    			count++;    	
    		}
    		if (count > 0)
    		{
    			double[] theAngle = {Math.toRadians(0), Math.toRadians(34.3), angle/count};
    			pnucTable.put("NGG", theAngle);
    			pnucTable.put("CCN", theAngle);
    		}
    	}
    	
    	// NGT, ACN
    	itr = temp.keySet().iterator();
    	angle = 0;
    	count = 0;
    	while (itr.hasNext())
    	{
    		String next = itr.next();
    		
    		
    		if (next.substring(1,3).compareTo("GT")==0)
    		{
    			angle += pnucTable.get(next)[2];
    			count++;    	
    		}
    		if (count > 0)
    		{
    			double[] theAngle = {Math.toRadians(0), Math.toRadians(34.3), angle/count};
    			pnucTable.put("NGT", theAngle);
    			pnucTable.put("ACN", theAngle);
    		}
    	}
    	
    	// NTA, TAN
    	itr = temp.keySet().iterator();
    	angle = 0;
    	count = 0;
    	while (itr.hasNext())
    	{
    		String next = itr.next();
    		
    		
    		if (next.substring(1,3).compareTo("TA")==0)
    		{
    			angle += pnucTable.get(next)[2];
    			count++;    	
    		}
    		if (count > 0)
    		{
    			double[] theAngle = {Math.toRadians(0), Math.toRadians(34.3), angle/count};
    			pnucTable.put("NTA", theAngle);
    			pnucTable.put("TAN", theAngle);
    		}
    	}
    	
    	// NTC, GAN
    	itr = temp.keySet().iterator();
    	angle = 0;
    	count = 0;
    	while (itr.hasNext())
    	{
    		String next = itr.next();
    		
    		
    		if (next.substring(1,3).compareTo("TC")==0)
    		{
    			angle += pnucTable.get(next)[2];
    			count++;    	
    		}
    		if (count > 0)
    		{
    			double[] theAngle = {Math.toRadians(0), Math.toRadians(34.3), angle/count};
    			pnucTable.put("NTC", theAngle);
    			pnucTable.put("GAN", theAngle);
    		}
    	}
    	
    	// NTG, CAN
    	itr = temp.keySet().iterator();
    	angle = 0;
    	count = 0;
    	while (itr.hasNext())
    	{
    		String next = itr.next();
    		
    		
    		if (next.substring(1,3).compareTo("TG")==0)
    		{
    			angle += pnucTable.get(next)[2];
    			count++;    	
    		}
    		if (count > 0)
    		{
    			double[] theAngle = {Math.toRadians(0), Math.toRadians(34.3), angle/count};
    			pnucTable.put("NTG", theAngle);
    			pnucTable.put("CAN", theAngle);
    		}
    	}
    	
    	// NTT, AAN
    	itr = temp.keySet().iterator();
    	angle = 0;
    	count = 0;
    	while (itr.hasNext())
    	{
    		String next = itr.next();
    		
    		
    		if (next.substring(1,3).compareTo("TT")==0)
    		{
    			angle += pnucTable.get(next)[2];
    			count++;    	
    		}
    		if (count > 0)
    		{
    			double[] theAngle = {Math.toRadians(0), Math.toRadians(34.3), angle/count};
    			pnucTable.put("NTT", theAngle);
    			pnucTable.put("AAN", theAngle);
    		}
    	}    	
    	
    	// ANA, TNT
    	itr = temp.keySet().iterator();
    	angle = 0;
    	count = 0;
    	while (itr.hasNext())
    	{
    		String next = itr.next();
    		
    		
    		// Outer-position patterns test the first and third characters directly and leave the
    		// middle free.
    		if (next.charAt(0) ==  'A' && next.charAt(2) ==  'A')
    		{
    			angle += pnucTable.get(next)[2];
    			count++;    	
    		}
    		if (count > 0)
    		{
    			double[] theAngle = {Math.toRadians(0), Math.toRadians(34.3), angle/count};
    			pnucTable.put("ANA", theAngle);
    			pnucTable.put("TNT", theAngle);
    		}
    	}
    	
    	// ANC, GNT
    	itr = temp.keySet().iterator();
    	angle = 0;
    	count = 0;
    	while (itr.hasNext())
    	{
    		String next = itr.next();
    		
    		
    		if (next.charAt(0) ==  'A' && next.charAt(2) ==  'C')
    		{
    			angle += pnucTable.get(next)[2];
    			count++;    	
    		}
    		if (count > 0)
    		{
    			double[] theAngle = {Math.toRadians(0), Math.toRadians(34.3), angle/count};
    			pnucTable.put("ANC", theAngle);
    			pnucTable.put("GNT", theAngle);    			
    		}
    	}

    	// ANG, CNT
    	itr = temp.keySet().iterator();
    	angle = 0;
    	count = 0;
    	while (itr.hasNext())
    	{
    		String next = itr.next();
    		
    		
    		if (next.charAt(0) ==  'A' && next.charAt(2) ==  'G')
    		{
    			angle += pnucTable.get(next)[2];
    			count++;    	
    		}
    		if (count > 0)
    		{
    			double[] theAngle = {Math.toRadians(0), Math.toRadians(34.3), angle/count};
    			pnucTable.put("ANG", theAngle);
    			pnucTable.put("CNT", theAngle);
    		}
    	}

    	// ANT
    	itr = temp.keySet().iterator();
    	angle = 0;
    	count = 0;
    	while (itr.hasNext())
    	{
    		String next = itr.next();
    		
    		
    		if (next.charAt(0) ==  'A' && next.charAt(2) ==  'T')
    		{
    			angle += pnucTable.get(next)[2];
    			count++;    	
    		}
    		if (count > 0)
    		{
    			double[] theAngle = {Math.toRadians(0), Math.toRadians(34.3), angle/count};
    			pnucTable.put("ANT", theAngle);
    			pnucTable.put("ANT", theAngle);
    		}
    	}
    	
    	// CNA, TNG
    	itr = temp.keySet().iterator();
    	angle = 0;
    	count = 0;
    	while (itr.hasNext())
    	{
    		String next = itr.next();
    		
    		
    		if (next.charAt(0) ==  'C' && next.charAt(2) ==  'A')
    		{
    			angle += pnucTable.get(next)[2];
    			count++;    	
    		}
    		if (count > 0)
    		{
    			double[] theAngle = {Math.toRadians(0), Math.toRadians(34.3), angle/count};
    			pnucTable.put("CNA", theAngle);
    			pnucTable.put("TNG", theAngle);    			
    		}
    	}
    	
    	// CNC, GNG
    	itr = temp.keySet().iterator();
    	angle = 0;
    	count = 0;
    	while (itr.hasNext())
    	{
    		String next = itr.next();
    		
    		
    		if (next.charAt(0) ==  'C' && next.charAt(2) ==  'C')
    		{
    			angle += pnucTable.get(next)[2];
    			count++;    	
    		}
    		if (count > 0)
    		{
    			double[] theAngle = {Math.toRadians(0), Math.toRadians(34.3), angle/count};
    			pnucTable.put("CNC", theAngle);
    			pnucTable.put("GNG", theAngle);    			
    		}
    	}
    	
    	// CNG
    	itr = temp.keySet().iterator();
    	angle = 0;
    	count = 0;
    	while (itr.hasNext())
    	{
    		String next = itr.next();
    		
    		
    		if (next.charAt(0) ==  'C' && next.charAt(2) ==  'G')
    		{
    			angle += pnucTable.get(next)[2];
    			count++;    	
    		}
    		if (count > 0)
    		{
    			double[] theAngle = {Math.toRadians(0), Math.toRadians(34.3), angle/count};
    			pnucTable.put("CNG", theAngle);
    			pnucTable.put("CNG", theAngle);    			
    		}
    	}
    	
    	// GNA, TNC
    	itr = temp.keySet().iterator();
    	angle = 0;
    	count = 0;
    	while (itr.hasNext())
    	{
    		String next = itr.next();
    		
    		
    		if (next.charAt(0) ==  'G' && next.charAt(2) ==  'A')
    		{
    			angle += pnucTable.get(next)[2];
    			count++;    	
    		}
    		if (count > 0)
    		{
    			double[] theAngle = {Math.toRadians(0), Math.toRadians(34.3), angle/count};
    			pnucTable.put("GNA", theAngle);
    			pnucTable.put("TNC", theAngle);    			
    		}
    	}
    	
    	// GNC
    	itr = temp.keySet().iterator();
    	angle = 0;
    	count = 0;
    	while (itr.hasNext())
    	{
    		String next = itr.next();
    		
    		
    		if (next.charAt(0) ==  'G' && next.charAt(2) ==  'C')
    		{
    			angle += pnucTable.get(next)[2];
    			count++;    	
    		}
    		if (count > 0)
    		{
    			double[] theAngle = {Math.toRadians(0), Math.toRadians(34.3), angle/count};
    			pnucTable.put("GNC", theAngle);    			
    		}
    	}
    	
    	// TNA
    	itr = temp.keySet().iterator();
    	angle = 0;
    	count = 0;
    	while (itr.hasNext())
    	{
    		String next = itr.next();
    		
    		
    		if (next.charAt(0) ==  'T' && next.charAt(2) ==  'A')
    		{
    			angle += pnucTable.get(next)[2];
    			count++;    	
    		}
    		if (count > 0)
    		{
    			double[] theAngle = {Math.toRadians(0), Math.toRadians(34.3), angle/count};
    			pnucTable.put("TNA", theAngle);    			
    		}
    	}
    	
    	// NNN
    	itr = temp.keySet().iterator();
    	angle = 0;
    	count = 0;
    	while (itr.hasNext())
    	{
    		String next = itr.next();
    		
    		
    		// NNN averages the third angle over every concrete triplet; computeNucleosomeBinding
    		// falls back to it for triplets the table lacks.
    		angle += pnucTable.get(next)[2];
    		count++;    	
    		
    		double[] theAngle = {Math.toRadians(0), Math.toRadians(34.3), angle/count};
    		pnucTable.put("NNN", theAngle);
    	}
    	
    	// Every stored array has three elements, so callers can read index 2 without a length
    	// check.
    	return pnucTable;
    }
	/**
	 * Current local time as text in the DATE_FORMAT_NOW pattern, using a new formatter on each
	 * call.
	 */
	public static String now() {
		Calendar cal = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
		return sdf.format(cal.getTime());
	}


	/**
	 * Busy-waits for mili milliseconds, converted to nanoseconds by the 1E06 factor. The core
	 * keeps spinning instead of sleeping, and the loop does not check for interruption.
	 */
	public static void pause(long mili) {
		long time = System.nanoTime();
		while (System.nanoTime() - time < mili*1E06);
	}

	/**
	 * Returns an array as long as sequence whose entry i is the summed bending energy of the
	 * triplets in a window of histone positions around i; entries near either end stay 0. Triplets
	 * missing from pnucTable, such as lowercase ones, use the NNN entry.
	 */
	public static double[] computeNucleosomeBinding(char[] sequence, int histone, HashMap<String,double[]> pnucTable)
	{
		double R = 4.19;
		double P = 2.52;
		// k depends only on R and P, so it is the same for every triplet.
		double k = 4*Math.PI*Math.PI*R/(4*Math.PI*Math.PI*R*R+P*P);
		double twist_turns = 10.3;
		double omega3 = 2*Math.PI/twist_turns;
		double omega02 = 0;
		// omega3 equals omega03 and omega02 is 0, so the a3 twist term below is always 0. Each
		// triplet contributes (a1+a2)/4 * (k^2 + omega01^2), which is 25 * (k^2 + omega01^2) with
		// a1 = a2 = 50.
		double omega03 = 2*Math.PI/twist_turns;

		int tm = 1;
		double a1 = tm*50;
		double a2 = tm*50;
		double a3 = tm*75;
		
		double[] energy = new double[sequence.length];
		
		// The last i is sequence.length - histone/2 - 2, so the triplet entering the window,
		// starting at i + histone/2 - 1, ends on the last character.
		for (int i=histone/2; i<=sequence.length-histone/2-2; i++)
		{
			double nrg = 0;
			// The first window is summed directly over triplets starting at 0 through
			// 2*(histone/2) - 1; each later position is derived from the one before it.
			if (i==histone/2)
			{			
				for (int j=i-histone/2; j<=i+histone/2-1; j++)
				{
					char[] tri_hist = {sequence[j], sequence[j+1], sequence[j+2]};
					String trinuc = new String(tri_hist);
	
					double[] angle = null;
					if (pnucTable.get(trinuc) != null)
						angle = pnucTable.get(trinuc);
					else
						angle = pnucTable.get("NNN");
	
					double omega01 = angle[2];
				
					double temp = (a1+a2)/2/2*(k*k+omega01*omega01+omega02*omega02)+a3/2*((omega3-omega03)*(omega3-omega03));
					if (Double.isNaN(temp))
					{
						System.err.println("Energy turned out to be NaN! Omega1 was " + omega01 + " and trinuc was " + trinuc+ ". Using nrg of current average instead.");
						nrg += nrg/j;
					}
					else
					{
						nrg += temp;
					}
				}
				energy[i] = nrg;
			}
			else
			{
				// Sliding update: the window for i drops the triplet starting at i-1-histone/2 and
				// gains the one starting at i+histone/2-1. So energy[i] = energy[i-1] + entering -
				// leaving, at two lookups per position instead of a full window sum.
				double energy_before = 0;
				char[] tri_hist = {sequence[i-1-histone/2], sequence[i-histone/2], sequence[i-histone/2+1]};
				String trinuc = new String(tri_hist);
	
				double[] angle = null;
				if (pnucTable.get(trinuc) != null)
					angle = pnucTable.get(trinuc);
				else
					angle = pnucTable.get("NNN");
	
				double omega01 = angle[2];
				energy_before = (a1+a2)/2/2*(k*k+omega01*omega01+omega02*omega02)+a3/2*((omega3-omega03)*(omega3-omega03));
				
				
				double energy_after = 0;
				char[] tri_hist2 = {sequence[i+histone/2-1], sequence[i+histone/2], sequence[i+histone/2+1]};
				trinuc = new String(tri_hist2);
	
				angle = null;
				if (pnucTable.get(trinuc) != null)
					angle = pnucTable.get(trinuc);
				else
					angle = pnucTable.get("NNN");
	
				omega01 = angle[2];
				
				energy_after = (a1+a2)/2/2*(k*k+omega01*omega01+omega02*omega02)+a3/2*((omega3-omega03)*(omega3-omega03));
	
				energy[i] = energy[i-1]+energy_after-energy_before;
			}
		}	
		return energy;
	}
	
	public static double sumArrayList(ArrayList<Double> list){
	
		double sum = 0;
		for (int i=0; i<list.size(); i++)
			sum += list.get(i);
		
		return sum;
	}
	
	/**
	 * Population standard deviation, dividing by n rather than n-1; an empty array gives NaN.
	 */
	public static double std (double [] x)
	{
	    double std = 0;
	    double u = average( x );
	    for (int i = 0; i < x.length; i++)
			std += (u - x[i]) * (u - x[i]);
	    return Math.sqrt(std / x.length);
	}
	
    public static double[] duplicate( double [ ] s ) {
        double[] copy = new double[s.length];
        for ( int i = 0; i < s.length; i++ )
            copy[ i ] = s[ i ];
        return copy;
	}
	
    /**
     * Adds element by element up to the shorter length, so the extra tail of the longer array is
     * dropped.
     */
    public static double[] sumArrays ( double[] a1, double[] a2 ) {
    	double sum [] = new double[Math.min(a1.length,a2.length)];
    
    	for (int i=0;i<sum.length;i++) {
    		sum[i] = a1[i]+a2[i];
    	}
    	return sum;
    }
    
    /**
     * Unboxes each element, so a null element throws NullPointerException.
     */
    public static double[] ArrayListToArray(ArrayList<Double> list){
    	
    	double result [] = new double[list.size()];
    	for (int i = 0; i < list.size(); i++){
    		result [i] = list.get(i);
    	}
    	
    	return result;
    }
      
    /**
     * Pearson correlation computed in one pass with running means. Each new pair updates the sums
     * of squares and co-products, weighted by (i-1)/i, before the means move. For {1,2,3} against
     * {2,4,6} the sums end at 2, 8 and 4, so 4/3 over sqrt(2/3 * 8/3) gives 1.
     */
    public static double getPearsonCorrelation(double[]  scores1,double[]  scores2){
    		    
        double result = 0;
        double sum_sq_x = 0;
        double sum_sq_y = 0;
        double sum_coproduct = 0;
        double mean_x = scores1[0];
        double mean_y = scores2[0];
        // i is the count of pairs seen so far, including the one at index i-1 being added.
        for(int i=2;i<scores1.length+1;i+=1){
            double sweep =Double.valueOf(i-1)/i;
            double delta_x = scores1[i-1]-mean_x;
            double delta_y = scores2[i-1]-mean_y;
            sum_sq_x += delta_x * delta_x * sweep;
            sum_sq_y += delta_y * delta_y * sweep;
            sum_coproduct += delta_x * delta_y * sweep;
            mean_x += delta_x / i;
            mean_y += delta_y / i;
        }
        double pop_sd_x = Math.sqrt(sum_sq_x/scores1.length);
        double pop_sd_y = Math.sqrt(sum_sq_y/scores1.length);
        double cov_x_y = sum_coproduct / scores1.length;            
        // A constant input makes a deviation 0 and the result 0/0, NaN, which
        // getSegmentedPearsonCorrelation skips; an empty array throws on scores1[0].
        result = cov_x_y / (pop_sd_x*pop_sd_y);        
        
    	return result;
    }

    /**
     * Mean signed difference a[i]-b[i] over a.length, so positive and negative gaps cancel; b must
     * be at least as long as a.
     */
    public static double SumDistance(double[] a, double[] b)
    {
    	double distance = 0;
    	
    	for (int i=0; i<a.length; i++)
    		distance += (a[i]-b[i]);
    	
    	return distance/a.length;
    }
    
    /**
     * Returns a new shifted array, whereas multiply changes its input.
     */
    public static double[] add(double[] seq, double d)
    {
    	double[] result = new double[seq.length];
    	
    	for (int i=0; i<seq.length; i++)
    		result[i] = seq[i] + d;
    	
    	return result;
    }
    
	/**
	 * Sums only the strictly positive entries; SumNegative below does the same for strictly
	 * negative ones.
	 */
	public static double SumPositive(double[] d){
		double sum =0;
		for (int i = 0 ; i<d.length ; i++){
			if (d[i]>0)
				sum += d[i];
		}
		return sum;
	}
	public static double SumNegative(double[] d){
		double sum =0;
		for (int i = 0 ; i<d.length ; i++){
			if (d[i]<0)
				sum += d[i];
		}
		return sum;
	}

	
	/**
	 * Subtracts 32 from any char at or above 'a'. That turns ASCII lowercase into uppercase ('a'
	 * 97 to 'A' 65) but also shifts other characters in that range, such as '{' to '['.
	 */
	public static char[] capitalize(char [] chars)
	{
		char[] buf = new char[chars.length];
		for (int i = 0; i < chars.length; i++)
		 {
		    if (chars[i] >= 'a')
		    	buf[i] = (char)(chars[i] - 32);
		    else
		    	buf[i] = chars[i];
		 }
		return buf;
	}

		
	/**
	 * k-means over the given rows. The first k rows seed the centers, and each row goes to the
	 * nearest center by squared distance scaled per column by the column mean. Centers are then
	 * recomputed as means, repeating until no center coordinate changes. There must be at least k
	 * rows. The returned lists hold copies grouped by final assignment, and a cluster may come
	 * back empty.
	 */
	public static ArrayList<ArrayList<double[]>> kmeansCluster(ArrayList<double[]> solutions2, int k)
	{
		double[][] solutions = new double[solutions2.size()][];
		for (int i = 0; i < solutions2.size(); i++)
			solutions[i] = solutions2.get(i);

		ArrayList<ArrayList<double[]>> result = null;
		
		double[] averages = new double[solutions[0].length];
		double[][] centers = new double[k][solutions[0].length];
		double[][] oldcenters = new double[k][solutions[0].length];
		
		for (int i = 0; i < solutions.length; i++)
		{
			for (int j = 0; j < solutions[0].length; j++)
			{
				averages[j] += solutions[i][j];
			}
		}
		
		for (int j = 0; j < solutions[0].length; j++)
		{
			averages[j] = averages[j] / solutions.length;
		}

		// Columns whose mean is 0 keep a seed of 0 instead of the row value.
		for (int i = 0; i < k; i++)
		{
			for (int j = 0; j < centers[0].length; j++)
			{
				if (averages[j] != 0)
					centers[i][j] = solutions[i][j];
			}
		}


		
		boolean changing = true;
		while (changing)
		{
			changing = false;
			int[] assignment = new int[solutions.length];
		
			for (int i = 0; i < solutions.length; i++)
			{		
				double best = Double.POSITIVE_INFINITY;
				double d = 0;
				for (int j = 0; j < k; j++)
				{
					d = 0;
					// Distances start at column 2, so columns 0 and 1 never affect assignment, and
					// zero-mean columns are skipped to avoid dividing by 0. Ties go to the
					// lower-numbered center.
					for (int m = 2; m < averages.length; m++)
					{
						if (averages[m] != 0)
							d += Math.pow((centers[j][m] - solutions[i][m])/averages[m], 2);
					}
					if (d < best)
					{
						best = d;
						assignment[i] = j;
					}
			
				}
			}
	
			for (int i = 0; i < k; i++)
			{
				for (int j = 0; j < averages.length; j++)
				{
					centers[i][j] = 0;
				}
			}
			
			int[] counts = new int[k];
			for (int i = 0; i < assignment.length; i++)
			{
				for (int j = 0; j < averages.length; j++)
				{
					centers[assignment[i]][j] += solutions[i][j];
				}
				counts[assignment[i]]++;
			}
	
			for (int i = 0; i < k; i++)
			{
				for (int j = 0; j < averages.length; j++)
				{
					// Centers of empty clusters stay at 0, and zero-mean columns keep their raw
					// sums, since neither is divided.
					if (averages[j] != 0 && counts[i] != 0)
						centers[i][j] = centers[i][j] / counts[i];
				}
			}

			
			for (int i = 0; i < centers.length; i++)
			{
				for (int j = 0; j < centers[i].length; j++)
				{
					// Convergence needs every coordinate to equal the previous pass exactly.
					// oldcenters starts at 0, so a first pass producing any nonzero coordinate
					// continues.
					if (centers[i][j] != oldcenters[i][j])
						changing = true;
					oldcenters[i][j] = centers[i][j];					
				}
			}
			
			if (!changing)
			{
				result = new ArrayList<ArrayList<double[]>>();
				for (int i = 0; i < k; i++)
					result.add(new ArrayList<double[]>());
				
				for (int i = 0; i < assignment.length; i++)
				{
					double[] copy = new double[solutions[i].length];
					for (int j = 0; j < copy.length; j++)
						copy[j] = solutions[i][j];
					
					result.get(assignment[i]).add(copy);
				}
			}
		}
		return result;
	}
	
	/**
	 * Average silhouette for rows whose columns 2 through nparams+1 hold values, with lower
	 * spreads at value+nparams and upper spreads at value+2*nparams, so each row needs at least 2
	 * + 3*nparams entries. It returns -1 for null, empty or empty-first-cluster input and 0 for a
	 * single cluster.
	 */
	public static double computeAverageSilhouette(ArrayList<ArrayList<double[]>> clusters, int nparams)
	{
		// if clusters is empty, return error code
		if(clusters == null || clusters.size() == 0 || clusters.get(0).size() == 0)
		{
			if(clusters == null)
				System.err.println("Clusters were null probably due to one of the clusters being empty during clustering!");
			else if(clusters != null && clusters.size() == 0)
				System.err.println("Clusters were empty");
			else	
				System.err.println("The first cluster was empty!");
			
			return -1;
		}
		else if (clusters.size() == 1)
			return 0;
		
		double averageS = 0;
		double count = 0;
		
		// calculate average silhouette
		for (int i=0; i<clusters.size(); i++)
		{
			System.err.println("Finished average silhouette calculations for points in cluster " + (i+1));

			for(int j=0; j<clusters.get(i).size(); j++)
			{
				// calculate distance to other points in the same cluster
				double ai = 0;
				for (int k=0; k<clusters.get(i).size(); k++)
				{
					if (k != j)
					{
						double d = 0;
						double[] a = clusters.get(i).get(j);
						double[] b = clusters.get(i).get(k);
						
						for (int l=2; l<nparams+2; l++)
						{					
							// Per column, the gap between the two values minus the facing spreads:
							// the upper spread of the lower point and the lower spread of the
							// higher one. Overlapping spreads make it negative. With nparams 1, a
							// = {., ., 10, 1, 2} and b = {., ., 20, 3, 1} give 20-10 - (2+3) = 5.
							if (b[l] > a[l])
								d = b[l]-a[l] - (a[l+2*nparams] + b[l+nparams]);
									
							else	
								d = a[l]-b[l] - (b[l+2*nparams] + a[l+nparams]);

							// A nonzero gap is divided by the sum of the two values, so the
							// example becomes 5/30 ≈ 0.167; a zero gap or zero sum leaves d as it
							// is.
							if (d!= 0 && (a[l]+b[l] != 0))
									d = d/(a[l]+b[l]);							
							
							ai += d;
						}
					}
				}
		
				// Mean over the other members of the same cluster; a singleton divides by 1 and
				// keeps ai at 0.
				ai = ai / (Math.max(1,clusters.get(i).size()-1));
				
				// calculate average distance to other clusters
				double bi = Double.POSITIVE_INFINITY;
				for (int m=0; m<clusters.size(); m++)
				{
					if (m!= i)
					{	
						double ci = 0;
						for (int k=0; k<clusters.get(m).size(); k++)
						{

							double d = 0;
							double[] a = clusters.get(i).get(j);
							double[] b = clusters.get(m).get(k);

							for (int l=2; l<nparams+2; l++)
							{
									
								if (b[l] > a[l])
									d = b[l]-a[l] - (a[l+2*nparams] + b[l+nparams]);
										
								else	
									d = a[l]-b[l] - (b[l+2*nparams] + a[l+nparams]);
	
								
								if (d != 0 && (a[l]+b[l] != 0))
										d = d/(a[l]+b[l]);
													
								ci += d;
							}								
						}	
						// bi ends as the smallest mean distance from this point to the members of
						// any other cluster.
						ci = ci / (Math.max(1,clusters.get(m).size()));
						if (ci < bi)
							bi = ci;						
						
					}
				}
				
				// Points with ai or bi exactly 0, including every singleton, are left out of the
				// average instead of being scored.
				if (ai != 0 && bi != 0)
				{
					averageS += (bi-ai)/Math.max(Math.abs(ai), Math.abs(bi));
					count++;
				}
			}
		}
	
		// Math.max keeps the division defined when no point was scored, returning 0 in that case.
		return (averageS/Math.max(1,count));
	}
	
	/**
	 * Silhouette using squared differences scaled by a per-column average; only columns with mask
	 * true and a nonzero average count. The first row of the first cluster fixes the column count,
	 * and the same null and empty checks return -1.
	 */
	public static double computeAverageSilhouette(ArrayList<ArrayList<double[]>> clusters, boolean[] mask)
	{
		// if clusters is empty, return error code
		if(clusters == null || clusters.size() == 0 || clusters.get(0).size() == 0)
		{
			if(clusters == null)
				System.err.println("Clusters were null probably due to one of the clusters being empty during clustering!");
			else if(clusters != null && clusters.size() == 0)
				System.err.println("Clusters were empty");
			else	
				System.err.println("The first cluster was empty!");
			
			return -1;
		}
		
		double[] averages = new double[clusters.get(0).get(0).length];
		int count = 0;
		for (int i=0; i<clusters.size(); i++)
			for(int j=0; j<clusters.get(i).size(); j++)
				for (int k=0; k<clusters.get(i).get(j).length; k++)
				{
					averages[k] += clusters.get(i).get(j)[k];
					// count rises once per entry rather than once per row, so each column total is
					// divided by the number of rows times the number of columns.
					count++;
				}
		
		for (int i=0; i<averages.length; i++)
			averages[i] /= (double) count;
		
		double averageS = 0;
		count = 0;
		
		// calculate average silhouette
		for (int i=0; i<clusters.size(); i++)
		{
			for(int j=0; j<clusters.get(i).size(); j++)
			{
				// calculate distance to other points in the same cluster
				double adiff = 0;
				for (int k=0; k<clusters.get(i).size(); k++)
					for (int l=0; l<averages.length; l++)
						if (averages[l] != 0 && mask[l])
							adiff += Math.pow((clusters.get(i).get(j)[l] - clusters.get(i).get(k)[l])/averages[l], 2);
		
				// The point itself is included at distance 0, and the divisor is the full cluster
				// size.
				adiff /= (double) clusters.get(i).size();
				
				// calculate average distance to other clusters
				double bdiff = Double.POSITIVE_INFINITY;
				for (int m=0; m<clusters.size(); m++)
				{
					if (m!= i)
					{
						double localb = 0;
						for (int k=0; k<clusters.get(m).size(); k++)
							for (int l=0; l<averages.length; l++)
								if (averages[l] != 0 && mask[l])
									localb += Math.pow((clusters.get(i).get(j)[l] - clusters.get(m).get(k)[l])/averages[l], 2);
								
						localb /= (double) clusters.get(m).size();
						if (localb < bdiff)
							bdiff = localb;						
					}
				}
				
				// With a single cluster bdiff stays infinite and the silhouette is NaN. adiff and
				// bdiff both 0 also give NaN, and either case carries into the returned mean.
				double silhouette = (bdiff - adiff)/Math.max(adiff, bdiff);
				averageS += silhouette;
				count++;
			}
		}
		
		return (averageS/count);
	}
	

	/**
	 * Returns the index of the strict local maximum that rises highest above the last strict local
	 * minimum before it, with x[0] as the base until a minimum is seen. Endpoints are never
	 * candidates, and 0 means none was found. For {1,3,2,5,4}, the peak at 1 rises 2, the dip at 2
	 * resets the base, and the peak at 3 rises 3, so the result is 3.
	 */
	public static int findTallestPeak(double[] x)
	{
		if(x.length == 0)
			return 0;
		
		int bestPeak = 0;
		double bestPeakHeight = 0;
		
		double min = x[0];
		
		for (int i=1; i<x.length-1; i++)
		{	
			if(x[i] > x[i-1] && x[i+1] < x[i])
			{
				double peakh = x[i] - min;
				if (peakh > bestPeakHeight)
				{					
					bestPeakHeight = peakh;
					bestPeak = i;
				}
			}
			else if (x[i] < x[i-1] && x[i] < x[i+1])
				min = x[i];
		}

		return bestPeak;
	}
	
	
	/**
	 * k-means over column-normalised copies: each value is divided by its column mean, and
	 * distance is the sum of absolute differences over the columns flagged in columns. An empty
	 * cluster aborts the run with null. Returned rows are copies of the original, unnormalised
	 * values.
	 */
	public static ArrayList<ArrayList<double[]>> kmeansCluster(ArrayList<double[]> solutions2, int k, boolean[] columns)
	{

		// A short mask is padded with false, so columns past its end are ignored.
		if (columns.length < solutions2.get(0).length)
		{
			boolean[] temp = new boolean[solutions2.get(0).length];
			for (int i = 0; i < columns.length; i++)
				temp[i] = columns[i];
			
			columns = temp;
		}
		double[][] solutions = new double[solutions2.size()][solutions2.get(0).length];
		for (int i = 0; i < solutions2.size(); i++)
		{
			for (int j = 0; j < solutions2.get(i).length; j++)
			{
				solutions[i][j] = solutions2.get(i)[j];
			}
		}

		ArrayList<ArrayList<double[]>> result = null;
		
		double[] averages = new double[solutions[0].length];
		double[][] centers = new double[k][solutions[0].length];
		double[][] oldcenters = new double[k][solutions[0].length];
		
		for (int i = 0; i < solutions.length; i++)
		{
			for (int j = 0; j < solutions[0].length; j++)
			{
				averages[j] += solutions[i][j];
			}
		}
		
		for (int j = 0; j < solutions[0].length; j++)
		{
			averages[j] = averages[j] / solutions.length;
		}
		// normalize solutions columnwise
		
		for (int i = 0; i < solutions.length; i++)
			for (int j = 0; j < solutions[i].length; j++)
			{
				if (averages[j] != 0)
					solutions[i][j] = solutions[i][j] / averages[j];
			}
		
		
		// Seeds are the first k normalised rows, so at least k rows are needed.
		for (int i = 0; i < k; i++)
		{
			for (int j = 0; j < centers[0].length; j++)
				centers[i][j] = solutions[i][j];
		}
		boolean changing = true;
		while (changing)
		{
			changing = false;
			int[] assignment = new int[solutions.length];
		
			for (int i = 0; i < solutions.length; i++)
			{		
				double best = Double.POSITIVE_INFINITY;
				double d = 0;
				for (int j = 0; j < k; j++)
				{
					d = 0;
					for (int m = 0; m < averages.length; m++)
					{
						// The square root of a square is the absolute difference, which makes this
						// an L1 distance; ties go to the lower-numbered center.
						if (columns[m])
							d += Math.sqrt(Math.pow((centers[j][m] - solutions[i][m]),2));
					}
					if (d < best)
					{
						best = d;
						assignment[i] = j;
					}
			
				}
			}
	
			for (int i = 0; i < k; i++)
			{
				for (int j = 0; j < averages.length; j++)
				{
					centers[i][j] = 0;
				}
			}
			
			int[] counts = new int[k];
			for (int i = 0; i < assignment.length; i++)
			{
				for (int j = 0; j < averages.length; j++)
				{
					centers[assignment[i]][j] += solutions[i][j];
				}
				counts[assignment[i]]++;
			}
	
			for (int i = 0; i < k; i++)
			{
				// Returning null here ends the method at once, so callers must handle a null
				// result.
				if (counts[i] == 0)
				{
					System.err.println("One of the clusters didn't get assigned at all!");
					return null;
				}
				
				for (int j = 0; j < averages.length; j++)
				{
					centers[i][j] = centers[i][j] / counts[i];
				}
			}

			
			for (int i = 0; i < centers.length; i++)
			{
				for (int j = 0; j < centers[i].length; j++)
				{
					if (centers[i][j] != oldcenters[i][j])
						changing = true;
					oldcenters[i][j] = centers[i][j];					
				}
			}
			
			if (!changing)
			{
				result = new ArrayList<ArrayList<double[]>>();
				for (int i = 0; i < k; i++)
					result.add(new ArrayList<double[]>());
				
				// Values are copied from solutions2, so callers see the original scale rather than
				// the normalised one.
				for (int i = 0; i < assignment.length; i++)
				{
					double[] copy = new double[solutions[i].length];
					for (int j = 0; j < copy.length; j++)
						copy[j] = solutions2.get(i)[j];
					
					result.get(assignment[i]).add(copy);
				}
			}
		}
		return result;
	}
	
	/**
	 * Agglomerative clustering: starting from singletons, it repeatedly merges the two clusters
	 * whose size-weighted mean rows are closest and records every level. Levels run from one
	 * cluster at index 0 to all singletons at the last index, so index m holds m+1 clusters.
	 */
	public static ArrayList<ArrayList<ArrayList<double[]>>> heirarchalCluster(ArrayList<double[]> solutions, boolean[] cluster_mask)
	{

		ArrayList<ArrayList<ArrayList<double[]>>> clusterings = new ArrayList<ArrayList<ArrayList<double[]>>>();
		ArrayList<ArrayList<double[]>> clustering = new ArrayList<ArrayList<double[]>>();
		ArrayList<double[]> averages = new ArrayList<double[]>();
		
		for (int j = 0; j < solutions.size(); j++)
		{
			clustering.add(new ArrayList<double[]>());
			clustering.get(clustering.size() - 1).add(solutions.get(j));
			averages.add(duplicate(solutions.get(j)));
		}
		
		// Each level stores a new outer list but shares the inner cluster lists. Merges build
		// fresh lists and never change an existing cluster, so earlier levels stay as they were.
		ArrayList<ArrayList<double[]>> copy2 = new ArrayList<ArrayList<double[]>>();
		copy2.addAll(clustering);
		clusterings.add(0,copy2);
		
		for (int i = 0; i < solutions.size() - 1; i++)
		{
			System.err.println(i*100/solutions.size() + "% done.");
			int best_b = 0;
			int best_a = 0;
			double bestDistance = Double.POSITIVE_INFINITY;
			for (int j = 0; j < clustering.size(); j++)
			{
				for (int k = j + 1; k < clustering.size(); k++)
				{
					double dist = 0;
					for (int l = 0; l < averages.get(j).length; l++)
					{
						// Per-column relative difference |a-b|/(a+b), with 0/0 reset to 0 and only
						// masked columns summed; values 2 and 6 give 4/8 = 0.5.
						double d = Math.abs(averages.get(j)[l] - averages.get(k)[l])/(averages.get(j)[l] + averages.get(k)[l]);
						if (averages.get(j)[l] + averages.get(k)[l] == 0)
							d = 0;
						
						if (cluster_mask[l])
							dist += d;
					}
					if (dist < bestDistance)
					{
						best_a = j;
						best_b = k;
						bestDistance = dist;
					}
				}
			}
			ArrayList<double[]> nc = new ArrayList<double[]>();
			nc.addAll(clustering.get(best_a));
			nc.addAll(clustering.get(best_b));
			

			
			// averages holds each cluster's size-weighted mean, so the merged mean equals the mean
			// over all member rows.
			double[] newaverage = averageArrayElements(averages.get(best_a), averages.get(best_b), clustering.get(best_a).size(), clustering.get(best_b).size());
			


			// best_b is greater than best_a whenever a pair was chosen, so removing it first keeps
			// best_a's index valid. The merged cluster and its average then go to the end of both
			// lists, which keeps them aligned.
			clustering.remove(best_b);
			clustering.remove(best_a);
			averages.remove(best_b);
			averages.remove(best_a);
			
			clustering.add(nc);
			averages.add(newaverage);

			ArrayList<ArrayList<double[]>> copy = new ArrayList<ArrayList<double[]>>();
			copy.addAll(clustering);
			clusterings.add(0,copy);
		}
		System.err.println();
		return clusterings;
	}
	
	
	// returns an array averaging the elements of the two arrays
	private static double[] averageArrayElements(double a[], double b[], int w1, int w2)
	{
		double[] c = new double[a.length];

		for (int i = 0; i < c.length; i++)
		{
			// Size-weighted mean per element: a = 2 with weight 1 and b = 5 with weight 3 give (2
			// + 15)/4 = 4.25.
			c[i] = (a[i] * w1 + b[i] * w2)/(w1 + w2);
		}
		return c;
	}
	
	/**
	 * Index of the first smallest element; an empty array returns 0.
	 */
	public static int minIndex( double [ ] s ) {
        double max = Double.POSITIVE_INFINITY;
        int index = 0;
        for ( int i = 0; i < s.length; i++ )
            if ( s[ i ] < max ) {
            	max = s[ i ];
            	index = i;	
            }
        return index;
    }
	
	
	/**
	 * Product 2*3*...*i as a double; an i of 1 or less gives 1, and above 170 the result is
	 * infinity.
	 */
	public static double factorial(int i) {
		double f = 1;
		for (int j=2;j<=i;j++) f*=(double)j;
		return f;
	}
	
	/**
	 * Table lookup for 2 through 16; any other i, including 0, 1, negatives and values above 16,
	 * returns 1.
	 */
	public static double factorial2 (int i)
	{
		if (i == 2)
			return 2;
		if (i == 3)
			return 6;
		if (i == 4)
			return 24;
		if (i == 5)
			return 120;
		if (i == 6)
			return 720;
		if (i == 7)
			return 5040;
		if (i == 8)
			return 40320;
		if (i == 9)
			return 362880;
		if (i == 10)
			return 3628800;
		if (i == 11)
			return 39916800;
		if (i == 12)
			return 479001600;
		if (i == 13)
			return 6227020800d;
		if (i == 14)
			return 87178291200d;
		if (i == 15)
			return 1307674368000d;
		if (i == 16)
			return 20922789888000d;
		else return 1;
	}
	
	public static int[] duplicate( int [ ] vals ) {
		int[] copy = new int[vals.length];
		for ( int i = 0; i < copy.length; i++ )
			copy[ i ] = vals[ i ];
		return copy;
	}

	/**
	 * Agglomerative clustering with the same level order as heirarchalCluster, but distances take
	 * spreads into account. Rows hold values at 2..nparams+1 and spreads at +nparams and
	 * +2*nparams, and each merged average is rebuilt from the member rows.
	 */
	public static ArrayList<ArrayList<ArrayList<double[]>>> heirarchalClusterWithArms(ArrayList<double[]> solutions, int nparams)
	{

		ArrayList<ArrayList<ArrayList<double[]>>> clusterings = new ArrayList<ArrayList<ArrayList<double[]>>>();
		ArrayList<ArrayList<double[]>> clustering = new ArrayList<ArrayList<double[]>>();
		ArrayList<double[]> averages = new ArrayList<double[]>();
		
		for (int j = 0; j < solutions.size(); j++)
		{
			clustering.add(new ArrayList<double[]>());
			clustering.get(clustering.size() - 1).add(solutions.get(j));
			averages.add(duplicate(solutions.get(j)));
		}
		
		ArrayList<ArrayList<double[]>> copy2 = new ArrayList<ArrayList<double[]>>();
		copy2.addAll(clustering);
		clusterings.add(0,copy2);
		
		for (int i = 0; i < solutions.size() - 1; i++)
		{
			System.err.println(i*100/solutions.size() + "% done.");
			int best_b = 0;
			int best_a = 0;
			double bestDistance = Double.POSITIVE_INFINITY;
			for (int j = 0; j < clustering.size(); j++)
			{
				for (int k = j + 1; k < clustering.size(); k++)
				{
					double dist = 0;
					// For each value column, the higher average's value plus its +nparams entry is
					// compared with the lower one's value plus its +2*nparams entry. A negative
					// difference counts as 0, and the rest is divided by the sum of the two
					// values. For 20 with +nparams 3 against 10 with +2*nparams 2, (23 - 12)/30 ≈
					// 0.367.
					for (int l = 2; l < nparams+2; l++)
					{
						double d = 0;
	
						if (averages.get(k)[l] > averages.get(j)[l])
							d = Math.max(0, averages.get(k)[l] + averages.get(k)[l+nparams] - (averages.get(j)[l] + averages.get(j)[l+nparams*2])) / (averages.get(k)[l] + averages.get(j)[l]);						
						else
							d = Math.max(0, averages.get(j)[l] + averages.get(j)[l+nparams] - (averages.get(k)[l] + averages.get(k)[l+nparams*2])) / (averages.get(k)[l] + averages.get(j)[l]);					
						dist += d;				
					}
					
					if (dist < bestDistance)
					{
						best_a = j;
						best_b = k;
						bestDistance = dist;
					}
				}
			}
			ArrayList<double[]> nc = new ArrayList<double[]>();
			nc.addAll(clustering.get(best_a));
			nc.addAll(clustering.get(best_b));
			// Only the value columns, plus the +nparams column when the first cluster's average is
			// the larger, are filled. Every other entry stays 0, and the new row has length 2 +
			// 3*nparams whatever the input length.
			double[] newaverage = new double[2 + 3*nparams];
			for (int j = 2; j < nparams+2; j++)
			{
				for (int k = 0; k < clustering.get(best_a).size(); k++)
					newaverage[j] += clustering.get(best_a).get(k)[j];
				for (int k = 0; k < clustering.get(best_b).size(); k++)
					newaverage[j] += clustering.get(best_b).get(k)[j];					
					
				// Each value column is the plain mean over all member rows of both clusters.
				newaverage[j] /= (double) (clustering.get(best_a).size() + clustering.get(best_b).size());

				if (averages.get(best_a)[j] > averages.get(best_b)[j])
				{
					newaverage[j+nparams] = averages.get(best_a)[j] - averages.get(best_a)[j+nparams];					
				}
			}
			
			clustering.remove(best_b);
			clustering.remove(best_a);
			averages.remove(best_b);
			averages.remove(best_a);
			
			clustering.add(nc);
			averages.add(newaverage);
			
			ArrayList<ArrayList<double[]>> copy = new ArrayList<ArrayList<double[]>>();
			copy.addAll(clustering);
			clusterings.add(0,copy);
		}
		System.err.println();
		return clusterings;
	}
	
	
	
	/**
	 * Log-normal density at x with log-space mean u and deviation s: the factor 1/(x*s*s1) times
	 * exp(-(ln x - u)^2/(2 s^2)). x must be positive.
	 */
	public static double getLogNormalPDF (double u, double s, double x)
	{
    	double s1 = 2.50662827;
    	
    	double a = (1/(x*s*s1));
    	double b =  Math.exp(-Math.pow(Math.log(x)-u, 2)/(2*s*s));    	
    	return a*b;
	}
	
	/**
	 * Log-normal mass between a and b, from the same closed form as getGaussianCDF applied to ln a
	 * and ln b. A bound of 0 cannot go through Math.log, so a = 0 falls back to the one-sided CDF
	 * at b, and b = 0 returns 0.
	 */
	public static double getLogNormalCDF(double mu, double sigma, double a, double b)
	{
		if (a==0 || b==0)
			return b==0 ? 0 : getLogNormalCDF(mu, sigma, b);
		
		double k = 0.140012289;
		double r2 = 1.41421356;
		double A = (Math.log(a)-mu)/(r2*sigma);
		double B = (Math.log(b)-mu)/(r2*sigma);
		
		double A2 = A*A;
		double B2 = B*B;
		
		
		double k2 = 1.27323954;
		
		// signum(B)*sqrt(1 - exp(...)) is odd in B, lies between -1 and 1 and is 0 at B = 0, so
		// half the difference of the two ends lies in [0, 1] when a <= b.
		double left = Math.signum(B)*Math.sqrt(1-Math.exp(-B2*(k2+k*B2)/(1+k*B2)));
		double right = Math.signum(A)*Math.sqrt(1-Math.exp(-A2*(k2+k*A2)/(1+k*A2)));
		
		
		return 0.5*(left-right);
	}
	
	public static double getLogNormalCDF(double mu, double sigma, double b)
	{
		double k = 0.140012289;
		double r2 = 1.41421356;
		double B = (Math.log(b)-mu)/(r2*sigma);
		
		double B2 = B*B;
		
		
		double k2 = 1.27323954;
		
		double left = Math.signum(B)*Math.sqrt(1-Math.exp(-B2*(k2+k*B2)/(1+k*B2)));
		
		
		
		// At b = e^mu, B is 0 and the result is exactly 0.5; it tends to 1 as b grows and to 0 as
		// b approaches 0.
		return 0.5*(1+left);
	}

	/**
	 * Normal CDF at a from the same closed form on (a - mu)/(r2*sigma): a = mu gives exactly 0.5,
	 * and a sigma of 0 gives NaN.
	 */
	public static double getGaussianCDF(double mu, double sigma, double a)
	{
		double k = 0.140012289;
		double r2 = 1.41421356;
		double A = (a-mu)/(r2*sigma);
		
		double A2 = A*A;
		
		
		double k2 = 1.27323954;
		

		double right = Math.signum(A)*Math.sqrt(1-Math.exp(-A2*(k2+k*A2)/(1+k*A2)));
		
		
		return 0.5*(1+right);
	}
	
	
	/**
	 * Normal mass between a and b; equal bounds give 0, and b below a gives a negative result.
	 */
	public static double getGaussianCDF(double mu, double sigma, double a, double b)
	{
		double k = 0.140012289;
		double r2 = 1.41421356;
		double A = (a-mu)/(r2*sigma);
		double B = (b-mu)/(r2*sigma);
		
		double A2 = A*A;
		double B2 = B*B;
		
		
		double k2 = 1.27323954;
		
		double left = Math.signum(B)*Math.sqrt(1-Math.exp(-B2*(k2+k*B2)/(1+k*B2)));
		double right = Math.signum(A)*Math.sqrt(1-Math.exp(-A2*(k2+k*A2)/(1+k*A2)));
		
		
		return 0.5*(left-right);
	}
	
	 public static double getGaussianPDF (double mu, double sigma, double x)
	 {
	    	double s1 = 2.50662827;
	    	
	    	double k = (1/(sigma*s1));
	    	double e = Math.exp(-Math.pow(x-mu, 2)/(2*sigma*sigma));
	    	
	    	
	    	return e*k;
	 }

	/**
	 * Simulates a cell population by generation over steps time steps and returns live, dead,
	 * division and death arrays. params[0..7] are four (mu, sigma) log-normal pairs for division
	 * and death timing in generation 0 and in later generations. params[8..9] set the normal over
	 * division generations, params[10] the dividing fraction, params[11] the starting count, and
	 * params[12] weights the mechDeath terms.
	 */
	public static double [] [] [] computeCytons(double [] params, int steps, int Generations, int T)
	{
		double [] [] NumDiv = new double [Generations][steps];
		double [] [] NumDie = new double [Generations][steps];
	
		double [] divPDF0 = new double[steps];
		double [] deathPDF0 = new double[steps];
		double [] divPDFblast = new double[steps];
		double [] deathPDFblast = new double[steps];
		double [] mechDeathPDF = new double[steps];
		double [] mechDeathCDF = new double[steps];

		double [] [] LiveMatrix = new double [Generations + 1][steps + 1];
		double [] [] DeadMatrix = new double [Generations + 1][steps + 1];
		
		double [] pF = new double [Generations + 1];

		
		// dt is the step width: with T 100 and steps 200 it is 0.5, and bin i covers ((i-1)dt,
		// i*dt].
		double dt = (double)T/steps;
		double pF0 = params[10];
		
		
		try
		{
			// Build the prolif index curve
			double[] ddcurve = new double[Generations + 1];
			// ddcurve[0] is the non-dividing fraction, and ddcurve[j] spreads pF0 over generations
			// by the normal mass in [j-1, j], rescaled to the part above 0.
			ddcurve[0] = (1-pF0);
			double[] ddcdf = new double[Generations + 1];
			ddcdf[0] = (1-pF0);

			for (int j = 1; j <= Generations; j++)
			{
				ddcurve[j] =  pF0*(getGaussianCDF(params[8], params[9], j - 1, j)/(1 - getGaussianCDF(params[8], params[9], 0.0)));
			    ddcdf[j] = ddcdf[j-1] + ddcurve[j];
			}
			
			// pF[i] is the share of cells reaching generation i that go on dividing, (1 -
			// ddcdf[i]) / (1 - ddcdf[i-1]), floored at 0 (NaN also becomes 0). With pF0 0.8 and
			// ddcurve[1] 0.4, ddcdf is 0.2 then 0.6, so pF[1] = 0.4/0.8 = 0.5.
			pF[0] = params[10];
			for (int i = 1; i < Generations; i++)
			{
			    // Compute the fraction dividing at this stage:
			    if ((1 - ddcdf[i])/(1 - ddcdf[i-1]) > 0)
			        pF[i] = (1 - ddcdf[i])/(1 - ddcdf[i-1]);
			    else
			        pF[i] = 0;

			}
			// Each bin holds the log-normal mass that falls in it. For i = 1 the lower bound is 0,
			// which takes the one-sided branch of getLogNormalCDF, and bin 0 stays 0.
			for (int i = 1; i < steps; i++)
			{
			
				divPDF0[i] = getLogNormalCDF(params[0], params[1], (i-1)*dt, (i)*dt);
				divPDFblast[i] = getLogNormalCDF(params[2], params[3], (i-1)*dt, (i)*dt);	
				deathPDF0[i] = getLogNormalCDF(params[4], params[5], (i-1)*dt, (i)*dt);
				deathPDFblast[i] = getLogNormalCDF(params[6], params[7], (i-1)*dt, (i)*dt);
			
			}
			
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		double sumdied = 0;
		// loop to calculate the number of divisions and deaths for the first generation

		for (int i =  1; i < steps; i++  )
		{
			// sum the deaths up to the current time step
			sumdied += deathPDF0[i];
			// Generation-0 events per step: divisions take the dividing share pF[0] of params[11]
			// and deaths the non-dividing share 1 - pF[0], each spread over time by its bin
			// masses.
			NumDiv [0][i] = pF[0] * params [11] * (1 - params[12] * mechDeathCDF[i]) * divPDF0[i];
			NumDie [0][i] = (1 - pF[0]) * params[11] * ((1 - params[12] * mechDeathCDF[i]) * deathPDF0[i] + (1 - (1 - pF[0]) * sumdied) * params[12] * mechDeathPDF[i]);	
		}
		
		for (int i = 1; i < Generations; i++)
		{
			for (int j = 1; j < steps; j++)
			{
				// Now we loop for each time step within the current generation.
				// To compute N(i,j), or the time-dependent population of the ith generation,
				//     we will have to track every preceeding division from the previous
				//     generation, and sum their effects over the line of time less than or
				//     equal to the current time, t, or time step j.  The current cohort size
				//     for generation j-1 is a function of the frequency and time of divisions,
				//     the frequency and time of deaths, and the BLAST division FPDF ...
				double totalDividedFromPreviousGen = 0;
				// Convolution over earlier steps: cells leaving generation i-1 at step jprime
				// arrive as two daughters, and the lag j - jprime indexes the later-generation
				// bins, with pF[i] dividing and 1 - pF[i] dying. The lag runs from j down to 1, so
				// the empty bin 0 is not read.
				for (int jprime = 0; jprime <= j - 1; jprime++)
				{
					totalDividedFromPreviousGen = NumDiv[i - 1][jprime];
					double chanceOfCohortDividingRightNow = divPDFblast[j - jprime];
					NumDiv[i][j] = NumDiv[i][j] + 2.0 * pF[i] * totalDividedFromPreviousGen *
				                chanceOfCohortDividingRightNow;
					double chanceOfCohortDyingRightNow = (1 - pF[i]) * deathPDFblast[j - jprime];

			        NumDie[i][j] = NumDie[i][j] + 2.0 * totalDividedFromPreviousGen *
			                chanceOfCohortDyingRightNow;

				}
			}
		}
	
		// Generation 0 starts at params[11] and loses its divisions and deaths each step. Later
		// generations gain two daughters per division of the previous generation and lose their
		// own events. Negative counts are clamped to 0, and DeadMatrix accumulates deaths.
		for (int i = 0; i < Generations; i++)
		{
			// Initialize:
			if (i == 0)
			    LiveMatrix[i][0] = params[11];
			else
			    LiveMatrix[i][0] =  0;


			// Accumulate the deaths to the current time step:
			double sumDiei = 0.0;
			for (int j = 0; j <= 0; j++)	
			sumDiei = sumDiei + NumDie[i][j];
			DeadMatrix[i][0] = NumDie[i][0];

			// Now run over the rest of the time-series:
			for (int j = 1; j < steps; j++)
			{
				// Tabulate the life matrix in this lab, N(i,j):
				if(i == 0)
					LiveMatrix[i][j] = LiveMatrix[i][j-1] - NumDiv[i][j] - NumDie[i][j]; // Initial generation 
			    else
			        LiveMatrix[i][j] = LiveMatrix[i][j-1] + 2 * NumDiv[i - 1][j] - NumDie[i][j] - NumDiv[i][j]; // All other generations 

			    if (LiveMatrix[i][j] < 0)
			        LiveMatrix[i][j] = 0.0;
			    sumDiei = sumDiei + NumDie[i][j];
			    DeadMatrix[i][j] = sumDiei;
			}
		}
		
		// results[0] and results[1] are replaced by the (Generations+1) x (steps+1) matrices,
		// whose last row and column stay 0, while the event arrays are Generations x steps.
		double [] [] [] results = new double[4][Generations][steps];
		
		results[0] = LiveMatrix;
		results[1] = DeadMatrix;
		results[2] = NumDiv;
		results[3] = NumDie;
		
		return results;
	}
	
	/**
	 * Variant of computeCytons with the same parameter layout and result shape. Generation-0
	 * events are weighted by the mass not yet dead or divided. Later generations weight divisions
	 * by the chance of not having died and deaths by the chance of not having divided.
	 */
	public static double [] [] [] computeCytonsOld(double [] params, int steps, int Generations, int T)
	{

		double [] [] NumDiv = new double [Generations][steps];
		double [] [] NumDie = new double [Generations][steps];
	
		double [] divPDF0 = new double[steps];
		double [] deathPDF0 = new double[steps];
		double [] divPDFblast = new double[steps];
		double [] deathPDFblast = new double[steps];
		double [] divCDFblast = new double[steps];
		double [] deathCDFblast = new double[steps];

	
		double [] [] LiveMatrix = new double [Generations + 1][steps + 1];
		double [] [] DeadMatrix = new double [Generations + 1][steps + 1];
		
		double [] pF = new double [Generations];

		
		double dt = (double)T/steps;
		double pF0 = params[10];
		
		
		try
		{
			// Build the prolif index curve
			double[] ddcurve = new double[Generations + 1];
			ddcurve[0] = 0 + (1-pF0);
			double[] ddcdf = new double[Generations + 1];
			ddcdf[0] = 0 + (1-pF0);
			for (int j = 1; j <= Generations; j++)
			{
				// Generation weights here use the normal mass in [j, j+1], rescaled to the part
				// above 1.
				ddcurve[j] =  pF0*(getGaussianCDF(params[8], params[9], j, j + 1)/(1 - getGaussianCDF(params[8], params[9], 1.0)));
			    ddcdf[j] = ddcdf[j-1] + ddcurve[j];
			}
			
			// pF here has length Generations and looks one ddcdf index further ahead: pF[i] = (1 -
			// ddcdf[i+1]) / (1 - ddcdf[i]), floored at 0.
			pF[0] = params[10];
			for (int i = 1; i < Generations; i++)
			{
			    // Compute the fraction dividing at this stage:
			    if ((1 - ddcdf[i + 1])/(1 - ddcdf[i]) > 0)
			        pF[i] = (1 - ddcdf[i + 1])/(1 - ddcdf[i]);
			    else
			        pF[i] = 0;

			}
	

		for (int i = 1; i < steps; i++)
		{
			
			divPDF0[i] = getLogNormalCDF(params[0], params[1], (i-1)*dt, (i)*dt);
			divPDFblast[i] = getLogNormalCDF(params[2], params[3], (i-1)*dt, (i)*dt);	
			// The one-sided CDFs at the end of each bin feed the survival weights in the
			// convolution below.
			divCDFblast[i] = getLogNormalCDF(params[2], params[3], (i)*dt);		
			deathPDF0[i] = getLogNormalCDF(params[4], params[5], (i-1)*dt, (i)*dt);
			deathPDFblast[i] = getLogNormalCDF(params[6], params[7], (i-1)*dt, (i)*dt);
			deathCDFblast[i] = getLogNormalCDF(params[6], params[7], (i)*dt);
		}

		
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		double sumdied = 0;
		double sumdived = 0;	
		// The loop starts at step 0, where every bin is 0, so step 0 has no events; sumdied
		// includes the current bin while sumdived lags one step behind.
		for (int i =  0; i < steps; i++	)
		{
			// sum the deaths up to the current time step
			sumdied += deathPDF0[i];
			
			// sum the divisions that have occurred up the current timestep
			if (i>0)
				sumdived += divPDF0[i-1];
			

			// divisions that will have occurred 
			NumDiv [0][i] = pF[0] * params [11] * (1 - sumdied) * divPDF0[i];
			
			NumDie [0][i] = params[11] * (1-pF[0]*sumdived) * deathPDF0[i];	
		}
		
		for (int i = 1; i < Generations; i++)
		{
			for (int j = 1; j < steps; j++)
			{
				double totalDividedFromPreviousGen = 0;
				for (int jprime = 0; jprime <= j - 1; jprime++)
				{
					totalDividedFromPreviousGen = NumDiv[i - 1][jprime];

					// probNotDead uses the death CDF one bin before the lag. probNotDiv subtracts
					// pF[i] times the division CDF two bins before the lag, and only when the lag
					// is at least 2.
					double probNotDead = 1 - deathCDFblast[j - 1 - jprime];

			        double probNotDiv = 1; 
			        if (j - jprime >= 2)
			            probNotDiv = probNotDiv - pF[i]*divCDFblast[j - 2 - jprime];
			              
			              

					double survivingFractionOfCohort = probNotDead;
					double chanceOfCohortDividingRightNow = divPDFblast[j - jprime];
					        
					NumDiv[i][j] = NumDiv[i][j] + 2.0 * pF[i] * totalDividedFromPreviousGen *
					        survivingFractionOfCohort * chanceOfCohortDividingRightNow;

					double chanceOfCohortStillUndivided = probNotDiv;
					double chanceOfCohortDyingRightNow = deathPDFblast[j - jprime];

			        NumDie[i][j] = NumDie[i][j] + 2.0 * totalDividedFromPreviousGen *
			                chanceOfCohortStillUndivided * chanceOfCohortDyingRightNow;

				}
			}
		}
	
		for (int i = 0; i < Generations; i++)
		{
			// Initialize:
			if (i == 0)
			    LiveMatrix[i][0] = params[11];
			else
			    LiveMatrix[i][0] =  0;


			// Accumulate the deaths to the current time step:
			double sumDiei = 0.0;
			for (int j = 0; j <= 0; j++)
				sumDiei = sumDiei + NumDie[i][j];
			DeadMatrix[i][0] = NumDie[i][0];

			// Now run over the rest of the time-series:
			for (int j = 1; j < steps; j++)
			{
				// Tabulate the life matrix in this lab, N(i,j):
				if(i == 0)
					LiveMatrix[i][j] = LiveMatrix[i][j-1] - NumDiv[i][j] - NumDie[i][j]; // Initial generation 
			    else
			        LiveMatrix[i][j] = LiveMatrix[i][j-1] + 2 * NumDiv[i - 1][j] - NumDie[i][j] - NumDiv[i][j]; // All other generations 

			    if (LiveMatrix[i][j] < 0)
			        LiveMatrix[i][j] = 0.0;
			    sumDiei = sumDiei + NumDie[i][j];
			    DeadMatrix[i][j] = sumDiei;
			}
		}
		
		double [] [] [] results = new double[4][Generations][steps];
		
		results[0] = LiveMatrix;
		results[1] = DeadMatrix;
		results[2] = NumDiv;
		results[3] = NumDie;
		return results;
	}

	/**
	 * Turns arithmetic mean/deviation pairs into log-normal (mu, sigma), with sigma^2 = ln(1 +
	 * sd^2/mean^2) and mu = ln(mean) - sigma^2/2. Mean 10 and sd 5 give sigma^2 = ln 1.25 ≈ 0.223,
	 * sigma ≈ 0.472 and mu ≈ 2.191. Entries 0-7 form four such pairs, and the rest are copied.
	 */
	public static double[] getLogParams(double[] params2, int nparams)
	{
		// NaN entries are set to 0 in the caller's own array before anything is copied.
		for (int i = 0; i < params2.length; i++)
		{
			if (Double.isNaN(params2[i]))
			{
				params2[i] = 0.0;
			}
		}
		
		double[] params = new double[params2.length];
		
		// A length of nparams converts the central values only, and 3*nparams also converts the
		// lower and upper offsets stored after them. Any other length returns an all-zero array of
		// that length.
		if (params.length  == nparams)
		{
			for (int i = 0; i < 8; i+=2)
			{
				double log = Math.log(1+params2[i+1]*params2[i+1]/(params2[i]*params2[i]));
				double sigma = Math.sqrt(log);
				double mean = Math.log(params2[i])-0.5*log;
			
				params[i] = mean;
				params[i+1] = sigma;
			}
			for(int i=8; i<nparams; i++)
				params[i] = params2[i];		
			
			return params;
		}
		else if (params.length == 3*nparams)
		{
			for (int i = 0; i < 8; i+=2)
			{
				// Offsets are applied in arithmetic space first: the lower end is mean minus
				// offset with sd minus its offset, and the upper end adds them. Each end is
				// converted on its own.
				double downmean = params2[i] - params2[i+nparams];
				double downsd = params2[i+1] - params2[i+1+nparams];
				double upmean = params2[i] + params2[i+nparams*2];
				double upsd = params2[i+1] + params2[i+1+nparams*2];
				
				
				double downlog = Math.log(1+downsd*downsd/(downmean*downmean));
				double downsigma = Math.sqrt(downlog);
				double downmu = Math.log(downmean)-0.5*downlog;
				
				double uplog = Math.log(1+upsd*upsd/(upmean*upmean));
				double upsigma = Math.sqrt(uplog);
				double upmu = Math.log(upmean)-0.5*uplog;
				
				
				double log = Math.log(1+params2[i+1]*params2[i+1]/(params2[i]*params2[i]));
				double sigma = Math.sqrt(log);
				double mu = Math.log(params2[i])-0.5*log;
			
				

				params[i] = mu;
				params[i+1] = sigma;
				

				// The stored offsets become log-space distances from the center, mu - downmu below
				// and upmu - mu above, and likewise for sigma.
				params[i+nparams] = mu-downmu;
				params[i+1+nparams] = sigma-downsigma;

				params[i+nparams*2] = upmu-mu;
				params[i+1+nparams*2] = upsigma-sigma;								
				
			}
			for(int i=8; i<nparams; i++)
			{
				params[i] = params2[i];
				params[i+nparams] = params2[i+nparams];
				params[i+2*nparams] = params2[i+2*nparams];
			}
										
			return params;
		}
		else
			return params;
	}

	/**
	 * Each call makes its own unseeded Random, independent of the shared rng, and returns i draws
	 * from a normal with mean mu and deviation sigma.
	 */
	public static double[] generateGaussians(double mu, double sigma, int i)
	{
		
		
		double[] answer = new double[i];
		Random gen = new Random();
		
		for (int j=0; j<i;j++){
			answer[j] = gen.nextGaussian()*sigma+mu;
		}
		
		return answer;
		
	}

	/**
	 * Returns i draws of exp(mu + sigma*Z), with Z standard normal, from a new Random per call.
	 */
	public static double[] generateLogNormals(double mu, double sigma, int i)
	{
		
		double[] answer = new double[i];
		Random gen = new Random();
		
		for (int j=0; j<i;j++)
			answer[j] = Math.exp(mu+sigma*gen.nextGaussian());

		return answer;
	}


	/**
	 * Population standard deviation of int values, dividing by n; an empty array gives NaN.
	 */
	public static double std (int [] x)
	{
	    double std = 0;
	    double u = average( x );	    
	    for (int i = 0; i < x.length; i++)
			std += (u - x[i]) * (u - x[i]);
	    return Math.sqrt(std / x.length);
	}

}
