/*
 * Static helpers for the updater: download URLs built on Settings.updateFile, a form POST to the
 * site, MD5 hex digests, a folder under the user's home, classpath images and scaled button
 * images. updateLauncher ties several of them together. It downloads the updater through getURL
 * and checks it with getMD5 against the second "<::>" field of Mainclass.response, which must
 * already hold the site's reply. Only then does it overwrite the running file and restart it.
 */
package net.Ixreto.updater;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import javax.imageio.ImageIO;

public class Utils {
	public static String getURL(String name) {
		// No separator is added, so Settings.updateFile must end with '/' for name to become a
		// path segment, as UpdaterTest sets it.
		return Settings.updateFile + name;
	}

	// Posts params (name, value, name, value, ...) as a form; null when the site can't be reached.
	public static String execute(String url, Object[] params) {
		StringBuilder form = new StringBuilder();
		// Steps by pairs, so an odd-length array throws ArrayIndexOutOfBoundsException at params[i
		// + 1]; {"request", "updater<::>.jar"} becomes "request=updater%3C%3A%3A%3E.jar".
		for (int i = 0; i < params.length; i += 2) {
			if (i > 0) form.append('&');
			form.append(URLEncoder.encode(params[i].toString(), StandardCharsets.UTF_8)).append('=')
					.append(URLEncoder.encode(params[i + 1].toString(), StandardCharsets.UTF_8));
		}
		try {
			URLConnection connection = new URL(url).openConnection();
			// Writing a body makes the HTTP connection send a POST; the output stream must be
			// written and closed before getInputStream reads the reply.
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(form.toString().getBytes(StandardCharsets.UTF_8));
			}
			try (InputStream in = connection.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (IOException e) {
			// A refused connection or an HTTP error status both surface as IOException here.
			return null;
		}
	}

	public static String getMD5(String path) {
		try {
			return getMD5(Files.readAllBytes(new File(path).toPath()));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static String getMD5(byte[] data) {
		try {
			// HexFormat gives 32 lowercase hex digits; callers compare case-insensitively.
			return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static File getDir(String name) {
		// user.home is read on each call, so tests that set it redirect this folder; getDir("")
		// gives the folder itself.
		return new File(System.getProperty("user.home"), Settings.dir + name);
	}

	public static BufferedImage getImg(String name) {
		try {
			// A missing resource gives a null URL, which ImageIO.read rejects with
			// IllegalArgumentException.
			return ImageIO.read(Utils.class.getResource("/" + name));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public static BufferedImage genButton(int w, int h, BufferedImage img) {
		BufferedImage button = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = button.createGraphics();
		// Stretches to w by h, ignoring the source's aspect ratio.
		g.drawImage(img, 0, 0, w, h, null);
		g.dispose();
		return button;
	}

	// Replaces the running file with the site's updater, starts it anew and exits.
	public static void updateLauncher() throws IOException, URISyntaxException {
		String path = Mainclass.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
		byte[] updater;
		// The whole download stays in memory, so a failed transfer or bad hash leaves the running
		// file untouched.
		try (InputStream in = new URL(getURL("updater" + Settings.getExtension())).openStream()) {
			updater = in.readAllBytes();
		}
		if (!getMD5(updater).equalsIgnoreCase(Mainclass.response.split("<::>")[1])) {
			throw new IOException("Файл повреждён: updater" + Settings.getExtension());
		}
		Files.copy(new ByteArrayInputStream(updater), new File(path).toPath(), StandardCopyOption.REPLACE_EXISTING);
		String java = new File(System.getProperty("java.home"), "bin" + File.separator + "java").getPath();
		// A .exe is started directly, a jar through this JVM's java; inheritIO lets the restarted
		// updater write to the same output.
		new ProcessBuilder(path.endsWith(".exe") ? new String[] { path } : new String[] { java, "-jar", path }).inheritIO().start();
		System.exit(0);
	}
}
