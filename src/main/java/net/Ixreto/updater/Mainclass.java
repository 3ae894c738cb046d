/*
 * Asks the server for the update response and replaces this launcher if field 1 of the reply
 * differs from the MD5 of the running file. It then hands over to Frame.run for the game update.
 */
package net.Ixreto.updater;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;

import javax.swing.JOptionPane;

public class Mainclass
{
    static String response;

    public static void main(String[] args) throws MalformedURLException, IOException, URISyntaxException
    {
    	response = Utils.execute(Utils.getURL("updater.php"), new Object[] { "request", "updater<::>" + Settings.getExtension() });
        try {
        	// A null response, or one with fewer than two fields, throws here and is reported by
        	// the outer catch instead of reaching Frame.run.
        	if (!response.split("<::>")[1].equalsIgnoreCase(Utils.getMD5(Mainclass.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath()))){        		
        		try {
        			System.out.println(response);
        			Utils.updateLauncher();
				} catch (Exception e) {
					JOptionPane.showMessageDialog(null, e, "Ошибка обновления!", JOptionPane.ERROR_MESSAGE, null);
					System.exit(0);
				}
        	}
		} catch (Exception e) {
			System.err.println(response);
			// Known exception class names are swapped for user-facing text, and other exceptions
			// show unchanged.
			JOptionPane.showMessageDialog(null,
					e.toString()
					.replace("java.lang.NullPointerException", "Проверьте соединение с интернет.\nНастройки антивируса и бранмаузера.\nИли сайт времнно недоступен.\nПопробуйте позже.")
					.replace("java.lang.ArrayIndexOutOfBoundsException", "Неизвестная ошибка, попробйте позже."),
					"Ошибка подключения!", JOptionPane.ERROR_MESSAGE, null);
			System.exit(0);
		}
        Frame.run();
    }
}
