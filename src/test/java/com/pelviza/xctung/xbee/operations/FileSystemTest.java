/*
 * Tests the file system of a simulated module through FileSystemManager (open, list, put, get,
 * hash, format, change directory) and FileSystemTransfer (copying a whole local folder). The
 * module's files are kept as a real folder, moduleFs, which is deleted before each test so every
 * test starts from the module's description. The class points xbee.modules.dir at the test
 * resources and sets xbee.guardTime once, and restores them afterwards. tree turns a folder into a
 * path-to-content map so local and module folders can be compared.
 */
package com.pelviza.xctung.xbee.operations;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.XBeeSerialPortParameters;
import com.pelviza.xctung.xbee.models.FileSystemElement;

/**
 * The module's file system through FileSystemManager and FileSystemTransfer, on the stand-in module
 * ttyFS0 (src/test/resources/modules), whose files start as main.py and lib/config.py.
 */
class FileSystemTest {

	static final XBeeSerialPortParameters PARAMS = new XBeeSerialPortParameters(9600, 8, 1, 0, 0);
	/**
	 * Value of xbee.modules.dir before the class changed it; null if it was unset.
	 */
	static String modulesDir;
	static Path moduleFs;

	@TempDir
	Path temp;

	@BeforeAll
	static void useTestModules() throws Exception {
		modulesDir = System.getProperty("xbee.modules.dir");
		// The test modules are looked up in the /modules resource folder on the test classpath.
		System.setProperty("xbee.modules.dir", Paths.get(FileSystemTest.class.getResource("/modules").toURI()).toString());
		System.setProperty("xbee.guardTime", "200");
		// Files of ttyFS0 are kept under the state directory, target/test-modules when
		// xbee.modules.state is unset.
		moduleFs = Paths.get(System.getProperty("xbee.modules.state", "target/test-modules"), "ttyFS0-fs");
	}

	@AfterAll
	static void restore() {
		if (modulesDir != null)
			System.setProperty("xbee.modules.dir", modulesDir);
		// The guard time is always cleared, since the class set it.
		System.clearProperty("xbee.guardTime");
	}

	@BeforeEach
	void startFromDescription() throws IOException {
		if (Files.exists(moduleFs))
			try (Stream<Path> files = Files.walk(moduleFs)) {
				// Reverse order deletes each file before its folder, because Files.delete fails on
				// a non-empty directory.
				for (Path p : (Iterable<Path>) files.sorted(Comparator.reverseOrder())::iterator)
					Files.delete(p);
			}
	}

	@Test
	void managesTheModuleFileSystem() throws Exception {
		// Seed 1 gives the same 3000 bytes on every run.
		byte[] data = new byte[3000];
		new Random(1).nextBytes(data);
		Path local = Files.write(temp.resolve("data.bin"), data);
		FileSystemManager fs = new FileSystemManager("ttyFS0", PARAMS);
		assertTrue(fs.open());
		try {
			assertTrue(fs.supportsFS());
			assertTrue(fs.putFile(local.toString(), "data.bin"), fs.getErrorMessage());
			// Each entry maps to its size, or -1 for a folder, so the starting main.py (15 bytes)
			// and lib appear beside the new file; toMap throws on a duplicate path.
			Map<String, Long> listed = ((List<?>) fs.listDirectory()).stream().map(e -> (FileSystemElement) e)
					.collect(Collectors.toMap(FileSystemElement::getPath, e -> e.isDirectory() ? -1 : e.getSize()));
			assertEquals(Map.of("/data.bin", 3000L, "/lib", -1L, "/main.py", 15L), listed);
			// The module's hash must equal the lowercase hex SHA-256 of the bytes sent, showing
			// the file arrived intact.
			assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data)), fs.getHash("data.bin"));
			Path back = Files.createDirectory(temp.resolve("back"));
			// getFile takes the remote path and a local folder, and saves under the remote file's
			// name.
			assertTrue(fs.getFile("/data.bin", back.toString()), fs.getErrorMessage());
			assertArrayEquals(data, Files.readAllBytes(back.resolve("data.bin")));
			assertTrue(fs.formatFS(), fs.getErrorMessage());
			// After formatting the listing is an empty list; null would mean failure, as in the
			// ttyFS1 test.
			assertEquals(List.of(), fs.listDirectory());
		} finally {
			fs.close();
		}
	}

	@Test
	void missingPathGivesTheModuleError() {
		FileSystemManager fs = new FileSystemManager("ttyFS0", PARAMS);
		assertTrue(fs.open());
		try {
			assertTrue(fs.supportsFS());
			// A missing directory gives null, and the message carries the module's error code
			// ENOENT.
			assertNull(fs.changeDirectory("nosuchdir"));
			assertEquals("Error changing to directory 'nosuchdir': ENOENT.", fs.getErrorMessage());
		} finally {
			fs.close();
		}
	}

	@Test
	void copiesAFolderWithSubfoldersOntoTheFormattedModule() throws Exception {
		Files.createDirectories(temp.resolve("lib/net"));
		Files.writeString(temp.resolve("main.py"), "import lib\n");
		Files.writeString(temp.resolve("lib/util.py"), "X = 2\n");
		Files.write(temp.resolve("lib/net/blob.bin"), new byte[2500]);
		FileSystemTransfer transfer = new FileSystemTransfer(new XBeeDevice("ttyFS0", PARAMS), temp.toString());
		assertTrue(transfer.supportsFileSystem(), transfer.getErrorMessage());
		// Formatting first leaves the module empty, so the comparison below sees only what was
		// copied.
		assertTrue(transfer.formatFileSystem(), transfer.getErrorMessage());
		assertEquals(Map.of(), tree(moduleFs));
		assertTrue(transfer.transferFileSystem(), transfer.getErrorMessage());
		// Folders, nested files and the 2500-byte binary must all match by relative path and
		// content.
		assertEquals(tree(temp), tree(moduleFs));
	}

	@Test
	void withoutPwdAndMvListingFailsAndAPutReplacesOnlyItsDestination() throws Exception {
		Path local = temp.resolve("config.py");
		FileSystemManager fs = new FileSystemManager("ttyFS1", PARAMS);
		assertTrue(fs.open());
		try {
			assertTrue(fs.supportsFS());
			// On ttyFS1 listing fails with null, and the message names the missing PWD command.
			assertNull(fs.listDirectory());
			assertEquals("Operation not supported: PWD", fs.getErrorMessage());
			Files.writeString(local, "Y = 1\n");
			assertTrue(fs.putFile(local.toString(), "lib/other.py"), fs.getErrorMessage());
			Files.writeString(local, "Y = 2\n");
			assertTrue(fs.putFile(local.toString(), "lib/other.py"), fs.getErrorMessage());
		} finally {
			fs.close();
		}
		assertEquals("Y = 2\n", Files.readString(moduleFs.resolve("lib/other.py")));
		assertTrue(Files.exists(moduleFs.resolve("lib/config.py")));
	}

	@Test
	void copiesAFolderGivenWithADoubledSeparator() throws Exception {
		Files.writeString(temp.resolve("main.py"), "import lib\n");
		// Despite the doubled separator, main.py lands at the module root.
		FileSystemTransfer transfer = new FileSystemTransfer(new XBeeDevice("ttyFS0", PARAMS), temp + "//");
		assertTrue(transfer.supportsFileSystem(), transfer.getErrorMessage());
		assertTrue(transfer.transferFileSystem(), transfer.getErrorMessage());
		assertEquals("import lib\n", Files.readString(moduleFs.resolve("main.py")));
	}

	@Test
	void rejectsAPathThatIsNoFolder() throws Exception {
		// A path to an ordinary file is rejected, and the message quotes the path.
		String file = Files.writeString(temp.resolve("main.py"), "x").toString();
		FileSystemTransfer transfer = new FileSystemTransfer(new XBeeDevice("ttyFS0", PARAMS), file);
		assertFalse(transfer.transferFileSystem());
		assertEquals("The file system path '" + file + "' does not exist or is not a valid folder.",
				transfer.getErrorMessage());
	}

	@Test
	void cancelStopsTheRunningTransfer() throws Exception {
		Files.write(temp.resolve("big.bin"), new byte[1024 * 1024]);
		// The subclass cancels as soon as transferStarted is called, so the 1 MiB file is not
		// completed.
		FileSystemTransfer transfer = new FileSystemTransfer(new XBeeDevice("ttyFS0", PARAMS), temp.toString()) {
			@Override
			public void transferStarted(boolean sending) {
				cancelTransfer();
			}
		};
		assertTrue(transfer.supportsFileSystem(), transfer.getErrorMessage());
		long start = System.currentTimeMillis();
		assertFalse(transfer.transferFileSystem());
		// Cancel must end the transfer within 15 seconds, with no copy of the file left on the
		// module.
		assertTrue(System.currentTimeMillis() - start < 15000);
		assertFalse(Files.exists(moduleFs.resolve("big.bin")));
	}

	/** Relative path of each file and folder below root, with the file's content. */
	static Map<String, String> tree(Path root) throws IOException {
		// TreeMap keeps paths sorted, which makes a failing comparison easier to read.
		Map<String, String> tree = new TreeMap<>();
		try (Stream<Path> files = Files.walk(root)) {
			// The root itself is skipped; folders get the marker <dir> so empty ones still count,
			// and ISO-8859-1 maps each byte to one char so binary content compares exactly.
			for (Path p : (Iterable<Path>) files::iterator)
				if (!p.equals(root))
					tree.put(root.relativize(p).toString(), Files.isDirectory(p) ? "<dir>"
							: new String(Files.readAllBytes(p), StandardCharsets.ISO_8859_1));
		}
		return tree;
	}
}
