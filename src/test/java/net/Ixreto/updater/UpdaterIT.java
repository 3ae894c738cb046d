/*
 * Integration tests that run the built updater jar as a child process against the stub update
 * server. One-time setup fills a temporary site folder with the built updater and launcher jars,
 * starts the server on a free port and waits for its first line. Each test gives the child JVM the
 * server as its HTTP proxy and a fresh temporary home, then checks its output and the files left
 * behind.
 */
package net.Ixreto.updater;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

// Runs target/updater.jar as its own process against stubs/UpdateServer.java.
// A stuck updater (an error dialog, a window left open) fails its test after half a minute.
@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class UpdaterIT {
	/**
	 * The JVM running the tests also runs the server and the updaters.
	 */
	static final String JAVA = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
	@TempDir
	static Path site;
	static int port;

	@BeforeAll
	static void startSite() throws Exception {
		// Requires the build to have produced both jars; a missing one fails setup with
		// NoSuchFileException.
		Files.copy(Paths.get("target/updater.jar"), site.resolve("updater.jar"));
		Files.createDirectories(site.resolve("launcher/data"));
		Files.copy(Paths.get("target/updater-launcher.jar"), site.resolve("launcher/launcher.jar"));
		// A nested non-jar file, so syncing covers subfolders as well as the runnable jar.
		Files.writeString(site.resolve("launcher/data/settings.txt"), "data");
		// The OS picks a free port; it is released so the server can bind it.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// Source-file mode with a relative path, so the working directory must be the project
		// root.
		Process server = new ProcessBuilder(JAVA, "stubs/UpdateServer.java", "" + port, site.toString())
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// Blocks until the server prints its start line, which follows server.start(), so no test
		// races the bind.
		new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
	}

	@AfterAll
	static void stopSiteAndStuckUpdaters() {
		// The tests never stop the server, restarted updaters or launchers themselves; this kills
		// whatever is still alive.
		ProcessHandle.current().descendants().forEach(ProcessHandle::destroy);
	}

	static String runUpdater(Path jar, Path home) throws Exception {
		// stderr is merged in so a failing assertion shows the updater's errors.
		ProcessBuilder updater = new ProcessBuilder(JAVA, "-jar", jar.toString()).redirectErrorStream(true);
		// The child JVM reads these at startup; plain-http requests go to the stub, which uses
		// only the request path, and getDir lands in the temporary home. Children inherit the
		// environment, so a restarted updater keeps both.
		updater.environment().put("JAVA_TOOL_OPTIONS",
				"-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + port + " -Duser.home=" + home);
		// read to the end: a restarted updater writes here too
		return new String(updater.start().getInputStream().readAllBytes());
	}

	@Test
	void updatesTheGameFolderAndStartsTheLauncher(@TempDir Path home) throws Exception {
		Path launcher = Files.createDirectories(home.resolve("game.example/launcher"));
		// An unlisted file that the sync is expected to delete.
		Files.writeString(launcher.resolve("stale.txt"), "stale");

		String output = runUpdater(Paths.get("target/updater.jar"), home);

		assertTrue(output.contains("Launcher started"), output);
		assertArrayEquals(Files.readAllBytes(site.resolve("launcher/launcher.jar")), Files.readAllBytes(launcher.resolve("launcher.jar")));
		assertArrayEquals(Files.readAllBytes(site.resolve("launcher/data/settings.txt")), Files.readAllBytes(launcher.resolve("data/settings.txt")));
		assertFalse(Files.exists(launcher.resolve("stale.txt")));
	}

	@Test
	void replacesAnOutdatedUpdaterAndRestartsIt(@TempDir Path home, @TempDir Path folder) throws Exception {
		Path jar = Files.copy(Paths.get("target/updater.jar"), folder.resolve("updater.jar"));
		// Closing the zip filesystem writes the extra entry, so the jar's MD5 no longer matches
		// the site's and the replace-and-restart path runs.
		try (FileSystem zip = FileSystems.newFileSystem(jar)) {
			Files.writeString(zip.getPath("extra.txt"), "older build");
		}

		String output = runUpdater(jar, home);

		// Equal bytes show the running jar was overwritten; the launcher output shows the
		// restarted updater finished.
		assertArrayEquals(Files.readAllBytes(site.resolve("updater.jar")), Files.readAllBytes(jar));
		assertTrue(output.contains("Launcher started"), output);
	}
}
