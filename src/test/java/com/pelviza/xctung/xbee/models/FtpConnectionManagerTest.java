/*
 * Tests how modem firmware versions and FTP locations are found for the example cellular firmware.
 * One test serves example/ftp from a local FTP server on a free port; the static
 * DownloadFwMessages.FTP_PORT is pointed at it and restored in finally because other tests share
 * it. The other test only parses a modemUrl added to a definition.
 */
package com.pelviza.xctung.xbee.models;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.ftp.core.DownloadFwMessages;
import com.pelviza.xctung.xbee.XBeeAddon;

import standin.ftp.FirmwareFtpServer;

class FtpConnectionManagerTest {

	/**
	 * Port 0 lets the system pick a free port, which is read and released when the socket closes;
	 * something else could take it before the server binds.
	 */
	static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/**
	 * Copies every file of the example folder so the definition finds its local modem files beside
	 * it; Files.copy fails if a name already exists in dir.
	 */
	static XBeeFirmware cellularFirmware(Path dir) throws IOException {
		File source = new File("example/firmware/xb3-cellular");
		for (File file : source.listFiles())
			Files.copy(file.toPath(), dir.resolve(file.getName()));
		return XBeeFirmware.load(dir.resolve("xb3-cellular_11415.properties").toFile());
	}

	@Test
	void modemVersionsFromLocalFilesAndServer(@TempDir Path dir) throws Exception {
		int port = freePort();
		FirmwareFtpServer server = new FirmwareFtpServer(new File("example/ftp"), port);
		server.start();
		String previousPort = DownloadFwMessages.FTP_PORT;
		DownloadFwMessages.FTP_PORT = String.valueOf(port);
		try {
			XBeeFirmware firmware = cellularFirmware(dir);
			// With false only the two local versions come back; true adds 31.01.400 from the
			// server, still newest first.
			assertArrayEquals(new String[] {"31.01.300", "31.01.200"}, XBeeAddon.getAvailableModemVersions(firmware, null, false));
			assertArrayEquals(new String[] {"31.01.400", "31.01.300", "31.01.200"},
					XBeeAddon.getAvailableModemVersions(firmware, null, true));
		} finally {
			DownloadFwMessages.FTP_PORT = previousPort;
			server.stop();
		}
	}

	@Test
	void modemUrlWithoutSchemeNamesItsHostAndFolder(@TempDir Path dir) throws Exception {
		Path definition = dir.resolve("xb3-cellular_11415.properties");
		// The appended modemUrl has no scheme, so its first segment is taken as the FTP host and
		// the rest before the file name as the download folder.
		Files.writeString(definition, Files.readString(Path.of("example/firmware/xb3-cellular/xb3-cellular_11415.properties"))
				+ "modemUrl=modem-host/cellular/xb3/fw_31.01.400.bin\n");
		XBeeFirmware firmware = XBeeFirmware.load(definition.toFile());
		assertEquals("modem-host", XBeeAddon.getFtpConnectionManager().getFTPServer(firmware));
		assertEquals("cellular/xb3", XBeeAddon.getFtpConnectionManager().getDownloadPath(firmware));
	}
}
