/*
 * Unit tests of Updater without child processes. One checks which local files check() keeps,
 * deletes and returns as to be downloaded; the other serves wrong content from an in-process
 * HttpServer to run(). Both build the file list by hand as "path<:h:>md5" entries joined by
 * "<:jar:>".
 */
package net.Ixreto.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdaterTest {
	@Test
	void checkKeepsMatchingFilesDeletesTheRestAndListsWhatToDownload(@TempDir Path home) throws Exception {
		// The property stays set for the rest of this JVM, which getDir reads.
		System.setProperty("user.home", home.toString());
		Path launcher = home.resolve("game.example/launcher");
		Files.createDirectories(launcher.resolve("sub"));
		Files.writeString(launcher.resolve("sub/same.txt"), "same");
		Files.writeString(launcher.resolve("changed.txt"), "old");
		Files.writeString(launcher.resolve("stale.txt"), "stale");
		String same = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest("same".getBytes()));

		// Three cases: a matching hash, a different hash and an absent file.
		Updater updater = new Updater(Utils.getDir("") + File.separator, "launcher/sub/same.txt<:h:>" + same
				+ "<:jar:>launcher/changed.txt<:h:>0123456789abcdef0123456789abcdef<:jar:>launcher/missing.txt<:h:>" + same);

		// Only the changed and missing entries are returned, in list order; the changed file and
		// the unlisted stale.txt are expected to be deleted.
		assertEquals(List.of("launcher/changed.txt", "launcher/missing.txt"), updater.check());
		assertTrue(Files.exists(launcher.resolve("sub/same.txt")));
		assertFalse(Files.exists(launcher.resolve("changed.txt")));
		assertFalse(Files.exists(launcher.resolve("stale.txt")));
	}

	@Test
	void runRefusesADownloadWhoseMD5IsNotTheListedOne(@TempDir Path home) throws Exception {
		HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		site.createContext("/", exchange -> {
			// 8 is the byte length of "tampered".
			exchange.sendResponseHeaders(200, 8);
			exchange.getResponseBody().write("tampered".getBytes());
			exchange.close();
		});
		site.start();
		// A static field, so later tests in this JVM also see this address; the trailing slash
		// lets getURL append file names.
		Settings.updateFile = "http://127.0.0.1:" + site.getAddress().getPort() + "/";
		// The listed hash is not the MD5 of "tampered", so run must refuse the download.
		Updater updater = new Updater(home + File.separator, "launcher/a.txt<:h:>0123456789abcdef0123456789abcdef");

		assertThrows(IOException.class, () -> updater.run(List.of("launcher/a.txt")));
		assertFalse(Files.exists(home.resolve("launcher/a.txt")));
		site.stop(0);
	}
}
