/*
 * Holds one FCSSetting per parameter, all created up front so no slot starts null.
 */
package common;

////////////////////////
public class FCSSettings{
////////////////////////

	public FCSSetting[] settings;
	
	public FCSSettings(int num_par){
		settings = new FCSSetting[num_par];
		
		for(int i = 0; i < num_par; i++){
			settings[i] = new FCSSetting();
		}
	}

}
