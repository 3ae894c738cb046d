// Stand-in for the game site's update service (updater.php and the files below Settings.updateFile),
// serving a folder on this machine: java stubs/UpdateServer.java PORT FOLDER
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import com.sun.net.httpserver.HttpServer;

public class UpdateServer {
	// the path of Settings.updateFile
	static final String PATH = "/MineCraft/Updater/";

	public static void main(String[] args) throws IOException {
		Path folder = Paths.get(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext(PATH, exchange -> {
			Path file = folder.resolve(exchange.getRequestURI().getPath().substring(PATH.length()));
			if (file.endsWith("updater.php")) {
				byte[] body = answer(folder, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			} else if (Files.isRegularFile(file)) {
				exchange.sendResponseHeaders(200, Files.size(file));
				Files.copy(file, exchange.getResponseBody());
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("Update site " + folder + " at http://127.0.0.1:" + args[0] + PATH);
	}

	// updater<::>MD5 of the updater<::>the files under launcher/, the runnable jar first<::>its Main-Class
	static String answer(Path folder, String form) throws IOException {
		String extension = "";
		for (String field : form.split("&")) {
			if (field.startsWith("request=")) extension = URLDecoder.decode(field.substring(8), StandardCharsets.UTF_8).split("<::>", -1)[1];
		}
		List<String> files = new ArrayList<>();
		String main = "";
		try (Stream<Path> walk = Files.walk(folder.resolve("launcher"))) {
			for (Path file : (Iterable<Path>) walk.filter(Files::isRegularFile).sorted()::iterator) {
				String entry = folder.relativize(file).toString().replace(File.separatorChar, '/') + "<:h:>" + md5(file);
				String mainClass = mainClass(file);
				if (main.isEmpty() && mainClass != null) {
					main = mainClass;
					files.add(0, entry);
				} else {
					files.add(entry);
				}
			}
		}
		return "updater<::>" + md5(folder.resolve("updater" + extension)) + "<::>" + String.join("<:jar:>", files) + "<::>" + main;
	}

	static String mainClass(Path file) {
		try (JarFile jar = new JarFile(file.toFile())) {
			return jar.getManifest() == null ? null : jar.getManifest().getMainAttributes().getValue("Main-Class");
		} catch (IOException notAJar) {
			return null;
		}
	}

	static String md5(Path file) throws IOException {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file)));
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}
}
