/*
 * Holds one data set of multi-parameter points with per-parameter names, maxima and settings, a
 * gate tree under root that assigns each point a color, and a matrix inverse used to build
 * compensated copies of the points. Points arrive through appendDataPoint or setData, or are
 * re-read from sourceFile by Methods.processFCSFile. Compensated points are built lazily and
 * cached in compdata, and any change to the points or the matrix marks that cache stale. root must
 * be set before appending, since each new point is colored through it.
 */
package common;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;

public class FCS {
	
	private File sourceFile;
	private String[] names = null;
	private int total = 0;
	private String date = "";
	private int volume = 1000000;
	protected Matrix inverse;
	protected LinkedList<Point> data;
	protected LinkedList<Point> compdata;
	private String experiment = "Unnamed experiment";
	private String condition = "";
	protected TreeNode root;
	protected int[] maxes = null;
	private FCSSettings settings;
	protected int num_par = 1;
	private double time = -1;
	/**
	 * True only after getCompensatedPoints has rebuilt compdata and nothing has changed since.
	 */
	private boolean compensation_applied = false;
	
	public boolean isLoaded(){
		if(data.size() == total){
			return true;
		}
		else return false;
	}
	
	public int getNum_par() {
		return num_par;
	}

	public LinkedList<Point> getCompensatedPoints(){
		if(!compensation_applied){
			 // Each compensated value is row j of the matrix times the raw vector: with inverse
			 // [[1,-0.1],[0,1]], a point (100,50) becomes (95,50). Colors are copied over from the
			 // raw points.
			 compdata = new LinkedList<Point>();
			{
				Iterator<Point> itr = data.iterator();
				System.err.println("FCS.getCompensatedPoints");
				while(itr.hasNext()){
					Point p = itr.next();
					Point cpoint = new Point(p.ps.length);
					for(int j = 0; j < inverse.getNrow(); j++){
						for(int k = 0; k < inverse.getNcol(); k++){
							cpoint.ps[j] += inverse.getElement(j, k)*p.ps[k];
						}
					}
					cpoint.color = p.color;
					compdata.add(cpoint);
				}
				System.err.println("FCS.getCompensatedPoints");
			}
			compensation_applied = true;
		}
		return compdata;
	}
	
	private void compensatePoint(Point p){
		Point cpoint = new Point(p.ps.length);
		for(int j = 0; j < inverse.getNrow(); j++){
			for(int k = 0; k < inverse.getNcol(); k++){
				cpoint.ps[j] += inverse.getElement(j, k)*p.ps[k]; 
			}
		}
		// Replaces the point's own values instead of returning a new point.
		p.ps = cpoint.ps;
	}
	
	public FCS(File source){
		sourceFile = source;
	}
	
	public FCS(FCS copy){
		// References are assigned, so the data list, gate tree, maxima and matrix are the very
		// objects of copy; the compensation cache starts empty and is rebuilt on first request.
		sourceFile = copy.sourceFile;
		names = copy.names;
		total = copy.total;
		date = copy.date;
		volume = copy.volume;
		inverse = copy.inverse;
		data = copy.data;
		experiment = copy.experiment;
		condition = copy.condition;
		root = copy.root;
		maxes = copy.maxes;  
		settings = copy.settings;
		num_par = copy.num_par;
		time = copy.time;
	}

	public FCS(String name, int num_par, String[] initial_param_names,
			FCSSetting setting) {

		experiment = name;
		maxes = new int[num_par];
		names = new String[num_par];
		settings = new FCSSettings(num_par);

		// An exception, for example from fewer names than num_par, is printed and ends the loop,
		// leaving later entries unset.
		try {
			for (int i = 0; i < num_par; i++) {
				maxes[i] = setting.max;
				names[i] = new String(initial_param_names[i]);
				settings.settings[i].amp_decades = setting.amp_decades;
				settings.settings[i].amp_zero = setting.amp_zero;
				settings.settings[i].bits = setting.bits;
				settings.settings[i].max = setting.max;
				settings.settings[i].min = setting.min;
				settings.settings[i].range = setting.range;
				settings.settings[i].usefulBits = setting.usefulBits;
			}
		} catch (Exception e) {
			System.err.println("Got naming exception in FCS constructor");
		}
		date = Methods.now();
		initializeDataSize(num_par);
	}
	
	public String getExperiment() {
		return experiment;
	}

	public void setTime(double dtime) {
		this.time = dtime;
	}

	public void setExperiment(String experiment) {
		this.experiment = experiment;
	}

	public void initializeDataSize(int num_par) {
		this.num_par = num_par;
		inverse = Matrix.identityMatrix(num_par);
		data = new LinkedList<Point>();
		maxes = new int[num_par];
		
	}
	
	public void initializeTrueRoot(){
		// A parent node is built over a copy of all current points, and a new, empty root is added
		// to it as a child.
		TreeNode trueRoot = new TreeNode(getArrayData(), this);
		root = new TreeNode(new LinkedList<Point>(), this);
		trueRoot.leaves.add(root);
		root.setParent(trueRoot);
	}
	
	public LinkedList<Point> getArrayData(){
		// A null list is replaced by an empty one; the result is a new list holding the same point
		// objects.
		if(data == null){
			data = new LinkedList<Point>();
		}
		
		LinkedList<Point> result = new LinkedList<Point>();
		for(int i = 0; i < data.size(); i++){
			result.add(data.get(i));
		}
		return result;
	}

	public String[] getNames() {
		return names;
	}

	public void setNames(String[] names) {
		this.names = names;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public void setVolume(int v){
		volume = v;
	}

	public void setSpillover(String spillover) {
		inverse = Matrix.getInverse(spillover);
		compensation_applied = false;
	}

	public void setNumPar(int num_par) {
		this.num_par = num_par;
		maxes = new int[num_par];
		names = new String[num_par];
		inverse = Matrix.identityMatrix(num_par);
		for (int i = 0; i < num_par; i++) {
			// Default names are numbered from 1, so three parameters give "Par 1", "Par 2", "Par
			// 3"; the points are kept.
			names[i] = "Par "+(i+1);
		}
	}

	public void appendDataPoint(int[] next) {
		Point p = new Point(next);
		data.add(p);
		p.color = -1;
		// The point is colored through the gate tree from root, and the maxima grow to cover it;
		// next needs at least as many entries as maxes.
		int color = getColor(root, p);
		p.color = color;
		for (int i = 0; i < maxes.length; i++) {
			if (next[i] > maxes[i])
				maxes[i] = next[i];
		}
		compensation_applied = false;
	}

	public void setInverse(Matrix mat) {
		inverse = mat;
		compensation_applied = false;
		
	}
	
	public void propagateColors(){
		Iterator<Point> citr = getCompensatedPoints().iterator();
		Iterator<Point> itr = data.iterator();
		// Walks both lists in step, coloring each compensated point and copying that color to the
		// raw point at the same position; it stops at the shorter list.
		while(itr.hasNext() && citr.hasNext()){
			Point p = citr.next();
			p.color = -1;
			int color = getColor(root, p);
			p.color = color;
			Point uncompensated = itr.next();
			uncompensated.color = color;
		}
	}

	public void reloadFromFCS() {
		if(sourceFile != null){
			// Points, names, maxima and settings come from the re-read file, while the matrix,
			// gate tree, condition and time are kept.
			FCS copy = Methods.processFCSFile(sourceFile);
			sourceFile = copy.sourceFile;
			names = copy.names;
			total = copy.total;
			date = copy.date;
			volume = copy.volume;
			data = copy.data;
			experiment = copy.experiment;
			maxes = copy.maxes;  
			settings = copy.settings;
			num_par = copy.num_par;
			compensation_applied = false;
		}
	}
	
	/**
	 * Children whose gate contains the point are colored recursively and their RGB parts averaged
	 * with integer division, so 0xFF0000 and 0x0000FF give 0x7F007F. With no matching child, the
	 * node's own gate color is used, and 0 when there is none.
	 */
	private int getColor(TreeNode tn, Point p) {
		int red = 0;
		int green = 0;
		int blue = 0;
		int count = 0;

		Iterator<TreeNode> itr = tn.leaves.iterator();
		while (itr.hasNext()) {
			TreeNode next = itr.next();

			if (next.getGate() != null && next.getGate().checkInside(p)) {
				int col = getColor(next, p);
				if (col != -1) {
					red += (col >> 16) & 0xFF;
					green += (col >> 8) & 0xFF;
					blue += (col & 0xFF);
					count++;
				}
			}
		}

		if (count > 0) {
			return (red / count << 16) | (green / count << 8) | (blue / count);
		} else if (tn.getGate() != null && tn.getGate().c != null) {
			return tn.getGate().c.getRGB();
		} else
			return 0;
	}

	public File getSourceFile() {
		return sourceFile;
	}

	public void setSourceFile(File sourceFile) {
		this.sourceFile = sourceFile;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}
	
	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public int getVolume() {
		return volume;
	}

	public Matrix getInverse() {
		return inverse;
	}

	public LinkedList<Point> getData() {
		return data;
	}

	public TreeNode getRoot() {
		// The gate tree is created on first request.
		if(root == null){
			initializeTrueRoot();
		}
		return root;
	}

	public int[] getMaxes() {
		return maxes;
	}

	public FCSSettings getSettings() {
		return settings;
	}

	public double getTime() {
		return time;
	}

	public void setSettings(FCSSettings fcsSettings) {
		settings = fcsSettings;
	}

	public void setData(MaxList<Point> data2) {
		this.data = data2;
		compensation_applied = false;
	}

	public void setMaxes(int[] newmaxes) {
		maxes = newmaxes;
	}

	public void setRoot(TreeNode treeNode) {
		root = treeNode;
	}
}
