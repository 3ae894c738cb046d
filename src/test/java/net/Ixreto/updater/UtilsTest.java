/*
 * Checks that execute returns null, not an exception, when nothing listens.
 */
package net.Ixreto.updater;

import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

class UtilsTest {
	@Test
	void executeReturnsNullWhenTheSiteCannotBeReached() throws Exception {
		int port;
		// The port is closed again, so the connection is refused.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		assertNull(Utils.execute("http://127.0.0.1:" + port + "/updater.php", new Object[] { "request", "updater<::>.jar" }));
	}
}
