/*
 * Shows a borderless, transparent 300 by 26 window holding the shared progress bar, runs the
 * update, then launches the downloaded program. Mainclass.response must be set first: field 2 is
 * the file manifest and field 3 the class to start. The process exits once that main returns or
 * any step throws.
 */
package net.Ixreto.updater;

import java.awt.BorderLayout;
import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class Frame extends JFrame{
	private static final long serialVersionUID = 1L;
	public static Frame frame;
	public static ProgressBar pg = new ProgressBar();
	static URLClassLoader loader;
	public Frame(){
		super("IxreTo Updater");
	    setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
	    setUndecorated(true);
	    setBackground(new Color(0, 0, 0, 0));
	    setForeground(new Color(0, 0, 0, 0));
	    setLayout(new BorderLayout());
	    setResizable(false);
	    setSize(300, 26);
	    setIconImage(Utils.getImg("favicon.png"));
	    this.setLocationRelativeTo(null);
	    add(pg, BorderLayout.CENTER);
	    this.setLocationRelativeTo(null);
	    validate();
	    repaint();
	    setVisible(true);
	}
	public static void run() throws MalformedURLException, IOException{
		frame = new Frame();
		frame.setVisible(true);
		Updater ut = new Updater(Utils.getDir("") + File.separator, Mainclass.response.split("<::>")[2]);
		try{
			// run is called directly, not through start(), so every download finishes before the
			// class loader is built.
			ut.run(ut.check());
			ArrayList<URL> urls = new ArrayList<>();
			// The jar to launch is the path part of the first manifest entry, resolved against the
			// same directory the Updater wrote to.
			urls.add(new File(Utils.getDir("") + File.separator
					+ Mainclass.response.split("<::>")[2].split("<:h:>")[0]).toURI().toURL());
			loader = new URLClassLoader(urls.toArray(new URL[urls.size()]));
			Class<?> start = loader.loadClass(Mainclass.response.split("<::>")[3]);
			Method main = start.getMethod("main", String[].class);
			frame.setVisible(false);
			// A one-element Object array passes a null String[] as main's args.
			main.invoke(null, new Object[1]);
			System.exit(0);
		}
		catch (Exception e)
		{
			JOptionPane.showMessageDialog(frame, e, "Ошибка запуска", JOptionPane.ERROR_MESSAGE, null);
			System.exit(0);
		}
	}
}
