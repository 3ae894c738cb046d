/*
 * Syncs the launcher folder with a server manifest of relative paths, each paired through <:h:>
 * with an MD5 hex hash and separated by <:jar:>. check() deletes local files that are not listed
 * with a matching hash and returns the listed entries that are missing locally. run(List) then
 * downloads those entries, updating Frame.pg, and verifies each one. Both methods run on the
 * caller's thread. Because totalsize and currentsize only accumulate, each instance serves one
 * pass.
 */
package net.Ixreto.updater;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;

public class Updater extends Thread {
	private String dir;
	private String request;
	private int totalsize;
	private int currentsize;

	public Updater(String dir, String request) {
		this.dir = dir;
		this.request = request;
	}

	public void run(List files) throws MalformedURLException, IOException {
		try {
			String baseUrl = Utils.getURL("");

			for (int i = 0; i < files.size(); i++) {
				URLConnection connection = new URL(baseUrl + files.get(i)).openConnection();
				connection.setDefaultUseCaches(false);

				// Opening every connection first gives the byte total, so the percentage spans all
				// files. A connection with an unknown length adds -1.
				totalsize += connection.getContentLength();
			}

			byte[] buffer = new byte[65536];

			for (int j = 0; j < files.size(); j++) {
				BufferedInputStream inputstream = new BufferedInputStream(new URL(baseUrl + files.get(j)).openStream());
				new File(dir + files.get(j)).getParentFile().mkdirs();
				FileOutputStream fos = new FileOutputStream(dir + files.get(j));

				MessageDigest m = MessageDigest.getInstance("MD5");

				int bufferSize;
				while ((bufferSize = inputstream.read(buffer, 0, buffer.length)) != -1) {
					fos.write(buffer, 0, bufferSize);
					m.update(buffer, 0, bufferSize);
					currentsize += bufferSize;
					// Long arithmetic avoids int overflow; for example, 3 MB read of a 12 MB total
					// gives 25.
					Frame.pg.setValue((int) (currentsize * 100L / totalsize));
					Frame.pg.repaint();
				}
				inputstream.close();
				fos.close();
				// The relative path plus the lowercase hex digest must equal a manifest entry
				// exactly. On a mismatch the file is removed and the IOException leaves run, since
				// only NoSuchAlgorithmException is caught here.
				if (!Arrays.asList(request.split("<:jar:>")).contains(files.get(j) + "<:h:>" + HexFormat.of().formatHex(m.digest()))) {
					delete(dir + files.get(j));
					throw new IOException("Файл повреждён: " + files.get(j));
				}
			}
		} catch (NoSuchAlgorithmException e) {
			JOptionPane.showMessageDialog(null, e, "Ошибка обновления!", JOptionPane.ERROR_MESSAGE, null);
		}
	}

	public List check() {
		String[] modsArray = request.split("<:jar:>");
		ArrayList site = new ArrayList();
		ArrayList client = new ArrayList();

		ArrayList false_files = new ArrayList();

		client.addAll(getFiles(new File(dir + File.separator + "launcher" + File.separator)));

		for (String check : modsArray)
		{
			// File normalises separators so the path can match the getAbsolutePath strings from
			// getFiles. The hash stays attached, so a match needs both the path and the hash to be
			// equal.
			site.add(new File(dir + "/" + check).toString());
		}

		for (Iterator iterator = client.iterator(); iterator.hasNext(); ) {
			String check = (String) iterator.next();
			if (!site.contains(check)) {
				File localFile = new File((check.split("<:h:>"))[0]);
				delete(localFile.toString());
			}
		}
		for (Iterator iterator = site.iterator(); iterator.hasNext(); ) {
			String check = (String) iterator.next();
			// Entries outside the launcher folder never match a scanned file, so they are returned
			// on every pass.
			if (!client.contains(check)) {
				// Stripping the base directory and turning backslashes into slashes gives the
				// relative path that run uses both as the URL suffix and for verification.
				false_files.add(((check.split("<:h:>"))[0]).replace(Utils.getDir("") + File.separator, "").replace("\\", "/"));
			}
		}
		return false_files;
	}

	public static void delete(String filestr) {
		try {
			Path path = Paths.get(filestr);

			File file = new File(filestr);

			if (!file.exists()) return;

			if (file.isDirectory()) {
				for (File f : file.listFiles()) {
					delete(f.toString());
				}
				Files.delete(path);
			} else {
				Files.delete(path);
			}
		} catch (FileSystemException e) {
			JOptionPane.showMessageDialog(null, e, "Ошибка обновления", JOptionPane.ERROR_MESSAGE, null);
			Runtime.getRuntime().halt(0);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public static List getFiles(File folder) {
        ArrayList files = new ArrayList();

        if (!folder.exists())
        {
            folder.mkdirs();
        }
        for (File file : folder.listFiles()) {
            if (file.isDirectory()) {
                files.addAll(getFiles(file));
            } else {
                files.add(file.getAbsolutePath() + "<:h:>" + Utils.getMD5(file.getAbsolutePath()));
            }
        }
        return files;
    }
}
