/*
 * Stand-in for a device: part of the simulated XBee module that replaces real hardware.
 * The module's file system in AT command mode: ATFS and its sub-commands.
 */
package standin.module;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

/**
 * The {@code ATFS} command of command mode. {@code ATFS} alone lists the sub-commands; each
 * sub-command answers text ending in a carriage return, or an error code such as {@code ENOENT}.
 * The module's files live in the folder {@code <xbee.modules.state>/<fs.dir>}, started from the
 * folder {@code <xbee.modules.dir>/<fs.dir>} (if any) the first time the file system is used; a
 * module whose description has no {@code fs.dir} has no file system and answers {@code ERROR}.
 * PUT and XPUT receive a file with YMODEM, GET sends one ({@link FileTransferState}). A file
 * received with XPUT is secure: GET answers {@code EPERM}. Secure paths are listed in the file
 * {@code <fs.dir>.secure} beside the folder.
 */
final class FileSystemCommands {

	/** Sub-commands, as listed after "ATFS commands: "; a module's {@code fs.commands} may list fewer. */
	static final String COMMANDS = "PWD CD MD LS PUT XPUT GET MV RM HASH INFO FORMAT";
	/** Size of the file system, in bytes. */
	static final long CAPACITY = 1024 * 1024;
	/** How long a format takes, in ms. */
	static final long FORMAT_TIME = 1500;

	/** Working directory of each module, by port name. */
	private static final Map<String, String> CWD = new ConcurrentHashMap<>();

	private FileSystemCommands() {
	}

	/** Runs "ATFS" with the text after it; answers on the module's thread. */
	static void command(CommandModeState commandMode, String argument) {
		SimulatedModule module = commandMode.module;
		try {
			Path root = root(module);
			String[] words = argument.isEmpty() ? new String[0] : argument.split(" +");
			String commands = module.description().getProperty("fs.commands", COMMANDS);
			if (root == null || words.length > 0 && !Arrays.asList(commands.split(" ")).contains(words[0].toUpperCase())) {
				module.send("ERROR\r");
				return;
			}
			if (words.length == 0) {
				module.send("ATFS commands: " + commands + "\r");
				return;
			}
			String answer = run(commandMode, root, words[0].toUpperCase(), words);
			if (answer != null)
				module.send(answer);
		} catch (IOException e) {
			module.send("EIO " + e.getMessage() + "\r");
		}
	}

	private static String run(CommandModeState commandMode, Path root, String command, String[] words)
			throws IOException {
		SimulatedModule module = commandMode.module;
		String cwd = CWD.getOrDefault(module.name(), "/");
		String path = words.length > 1 ? modulePath(cwd, words[1]) : cwd;
		Path file = root.resolve(path.substring(1));
		switch (command) {
		case "PWD":
			return cwd + "\r";
		case "CD":
			if (!Files.isDirectory(file))
				return Files.exists(file) ? "ENOTDIR\r" : "ENOENT\r";
			CWD.put(module.name(), path);
			return path + "\r";
		case "MD":
			if (Files.exists(file))
				return "EEXIST\r";
			if (!Files.isDirectory(file.getParent()))
				return "ENOENT\r";
			Files.createDirectory(file);
			return "OK\r";
		case "LS":
			if (!Files.isDirectory(file))
				return "ENOENT\r";
			StringBuilder list = new StringBuilder();
			try (Stream<Path> entries = Files.list(file)) {
				for (Path entry : (Iterable<Path>) entries.sorted()::iterator)
					list.append(Files.isDirectory(entry)
							? String.format("   <DIR> %s/\r", entry.getFileName())
							: String.format("%8d %s\r", Files.size(entry), entry.getFileName()));
			}
			return list.length() == 0 ? "\r" : list.toString();
		case "PUT":
		case "XPUT":
			if (Files.isDirectory(file))
				return "EISDIR\r";
			if (!Files.isDirectory(file.getParent()))
				return "ENOENT\r";
			markSecure(root, path, command.equals("XPUT"));
			FileTransferState.start(commandMode, file, true);
			return null;
		case "GET":
			if (!Files.isRegularFile(file))
				return "ENOENT\r";
			if (secureFiles(root).contains(path))
				return "EPERM\r";
			FileTransferState.start(commandMode, file, false);
			return null;
		case "MV":
			Path target = root.resolve(modulePath(cwd, words.length > 2 ? words[2] : "").substring(1));
			if (!Files.exists(file))
				return "ENOENT\r";
			if (Files.exists(target))
				return "EEXIST\r";
			Files.move(file, target);
			return "OK\r";
		case "RM":
			if (!Files.exists(file) || file.equals(root))
				return "ENOENT\r";
			if (Files.isDirectory(file) && file.toFile().list().length > 0)
				return "ENOTEMPTY\r";
			Files.delete(file);
			markSecure(root, path, false);
			return "OK\r";
		case "HASH":
			if (!Files.isRegularFile(file))
				return "ENOENT\r";
			try {
				byte[] hash = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file));
				return "sha256 " + HexFormat.of().formatHex(hash) + "\r";
			} catch (NoSuchAlgorithmException e) {
				return "EIO\r";
			}
		case "INFO":
			long used = used(root);
			return String.format("%10d used\r%10d free\r%10d bad\r%10d total\r", used, CAPACITY - used, 0, CAPACITY);
		default:
			// FORMAT: everything goes; a module takes a while to erase its flash.
			delete(root);
			Files.deleteIfExists(secureList(root));
			Files.createDirectories(root);
			CWD.remove(module.name());
			module.schedule(System.currentTimeMillis() + FORMAT_TIME, () -> module.send("OK\r"));
			return null;
		}
	}

	/** The absolute, normalized module path of a path given relative to the working directory. */
	private static String modulePath(String cwd, String path) {
		Path resolved = Paths.get("/").resolve(cwd).resolve(path).normalize();
		return resolved.toString().replace('\\', '/');
	}

	/** The module's file system folder, made from the described one on first use; null if none. */
	private static Path root(SimulatedModule module) throws IOException {
		String dir = module.description().getProperty("fs.dir");
		if (dir == null)
			return null;
		Path root = Paths.get(System.getProperty(SimulatedModule.STATE_DIR, "target/xbee-modules"), dir);
		if (!Files.isDirectory(root)) {
			Files.createDirectories(root);
			Path initial = Paths.get(System.getProperty(SimulatedModule.MODULES_DIR, "."), dir);
			if (Files.isDirectory(initial))
				try (Stream<Path> files = Files.walk(initial)) {
					for (Path from : (Iterable<Path>) files::iterator)
						if (!from.equals(initial))
							Files.copy(from, root.resolve(initial.relativize(from).toString()));
				}
		}
		return root;
	}

	private static long used(Path root) throws IOException {
		try (Stream<Path> files = Files.walk(root)) {
			return files.filter(Files::isRegularFile).mapToLong(p -> p.toFile().length()).sum();
		}
	}

	private static void delete(Path root) throws IOException {
		try (Stream<Path> files = Files.walk(root)) {
			for (Path p : (Iterable<Path>) files.sorted(Comparator.reverseOrder())::iterator)
				Files.delete(p);
		}
	}

	/** The file listing the secure paths of a file system folder. */
	private static Path secureList(Path root) {
		return root.resolveSibling(root.getFileName() + ".secure");
	}

	private static List<String> secureFiles(Path root) throws IOException {
		Path list = secureList(root);
		return Files.exists(list) ? new ArrayList<>(Files.readAllLines(list)) : new ArrayList<>();
	}

	/** Marks a module path secure (XPUT) or not (PUT, RM). */
	private static void markSecure(Path root, String path, boolean secure) throws IOException {
		List<String> secureFiles = secureFiles(root);
		boolean changed = secureFiles.remove(path);
		if (secure)
			changed = secureFiles.add(path);
		if (changed)
			Files.write(secureList(root), secureFiles);
	}
}
