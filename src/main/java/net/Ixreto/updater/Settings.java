/*
 * Reports the launcher's own file type as .jar, .exe or empty, and Mainclass sends this to the
 * server. The jar test uses the decoded URI path, while the exe test uses the raw URL file part.
 */
package net.Ixreto.updater;

import java.net.URISyntaxException;

public class Settings {
	public static String dir = "game.example/";
	public static String updateFile = "http://updates.example/MineCraft/Updater/";
	
    public static String getExtension() throws URISyntaxException
    {
    	return 
    			Mainclass.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath().endsWith(".jar") ? 
    			".jar" : (Mainclass.class.getProtectionDomain().getCodeSource().getLocation().getFile().endsWith(".exe") ? 
    			".exe" : "");
    }
}
