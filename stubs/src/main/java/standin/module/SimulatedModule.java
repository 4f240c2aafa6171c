/*
 * Stand-in for a device: the simulated XBee module that answers on a serial port name
 * in place of a real radio module.
 */
package standin.module;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * A simulated XBee module on a serial port name. It is described by the file
 * {@code <name>.properties} in the folder named by the system property {@code xbee.modules.dir};
 * what a run changes (settings written with WR) is saved to the same file name in the folder named
 * by {@code xbee.modules.state} and read from there first. All ports opened on the same name reach
 * the same module. Bytes are understood only when written with the module's UART settings, and the
 * module's output reaches only the attached ports whose settings match. The module works on its
 * own thread through a small state machine ({@link ModuleState}).
 */
public class SimulatedModule {

	/** System property naming the folder of the description files. */
	public static final String MODULES_DIR = "xbee.modules.dir";
	/** System property naming the folder where changed module state is saved. */
	public static final String STATE_DIR = "xbee.modules.state";

	/** Delay of a reply to an API frame or a radio message, in ms. */
	static final long REPLY_DELAY = 60;

	private static final int[] BAUD_RATES = { 1200, 2400, 4800, 9600, 19200, 38400, 57600, 115200, 230400,
			460800, 921600 };
	/** Line parity (contract numbering) for each NB value. */
	private static final int[] PARITIES = { 0, 2, 1, 3 };

	private static final Map<String, SimulatedModule> MODULES = new ConcurrentHashMap<>();

	private final String name;
	private final Properties description;
	private final Properties props;
	private final Node local;
	private final AtCommands commands = new AtCommands(this);
	private final List<HostPort> ports = new CopyOnWriteArrayList<>();
	private final ScheduledExecutorService thread;

	private volatile ModuleState state;
	private volatile LineSettings uart;
	private LineSettings configuredUart;
	private long appliedMode = -1;
	private long lastByteTime;
	private boolean breakOn;
	private long breakSince;
	private boolean dtr;
	private boolean rts;

	private SimulatedModule(String name, Properties description, Properties props) {
		this.name = name;
		this.description = description;
		this.props = props;
		this.local = Node.local(props);
		this.thread = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "stand-in module " + name);
			t.setDaemon(true);
			return t;
		});
		applyChanges();
		setState(applicationState());
	}

	/** The module on this port name (with or without "/dev/"), or null when no module is described for it. */
	public static SimulatedModule forPort(String portName) {
		String name = portName.startsWith("/dev/") ? portName.substring(5) : portName;
		synchronized (MODULES) {
			SimulatedModule module = MODULES.get(name);
			if (module != null)
				return module;
			Path file = descriptionFile(name);
			if (file == null || !Files.isRegularFile(file))
				return null;
			Properties description = load(file);
			Path saved = stateFile(name);
			Properties props = saved != null && Files.isRegularFile(saved) ? load(saved) : load(file);
			module = new SimulatedModule(name, description, props);
			MODULES.put(name, module);
			return module;
		}
	}

	/** Names of all ports that have a described module. */
	public static String[] portNames() {
		String dir = System.getProperty(MODULES_DIR);
		if (dir == null || !Files.isDirectory(Paths.get(dir)))
			return new String[0];
		try (Stream<Path> files = Files.list(Paths.get(dir))) {
			return files.map(p -> p.getFileName().toString()).filter(n -> n.endsWith(".properties"))
					.map(n -> n.substring(0, n.length() - ".properties".length())).sorted().toArray(String[]::new);
		} catch (IOException e) {
			return new String[0];
		}
	}

	private static Path descriptionFile(String name) {
		String dir = System.getProperty(MODULES_DIR);
		return dir == null ? null : Paths.get(dir, name + ".properties");
	}

	private static Path stateFile(String name) {
		String dir = System.getProperty(STATE_DIR);
		return dir == null ? null : Paths.get(dir, name + ".properties");
	}

	private static Properties load(Path file) {
		Properties props = new Properties();
		try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
			props.load(reader);
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read module file " + file, e);
		}
		return props;
	}

	/** Attaches a host port: it receives the module's output while its settings match. */
	public void attach(HostPort port) {
		if (!ports.contains(port))
			ports.add(port);
	}

	/** Detaches a host port. */
	public void detach(HostPort port) {
		ports.remove(port);
	}

	/**
	 * Bytes written by the host with the given line settings. They are matched against the UART on
	 * the module's thread, in order with the module's own changes: a host that switches its rate
	 * right after an answer is understood once the module has switched too.
	 */
	public void write(byte[] data, LineSettings settings) {
		long time = System.currentTimeMillis();
		byte[] copy = data.clone();
		run(() -> {
			if (!settings.equals(uart))
				return;
			state.received(copy, time);
			lastByteTime = time;
		});
	}

	/** Sets or clears the break condition on the module's receive line. */
	public void setBreak(boolean on) {
		long time = System.currentTimeMillis();
		run(() -> {
			long held = 0;
			if (on && !breakOn)
				breakSince = time;
			else if (!on && breakOn)
				held = time - breakSince;
			breakOn = on;
			state.lineSignalsChanged(held);
		});
	}

	/** Sets the DTR line as the host drives it. */
	public void setDTR(boolean on) {
		run(() -> {
			dtr = on;
			state.lineSignalsChanged(0);
		});
	}

	/** Sets the RTS line as the host drives it. */
	public void setRTS(boolean on) {
		run(() -> {
			rts = on;
			state.lineSignalsChanged(0);
		});
	}

	/** Resets the module (reset button): see {@link BootloaderState#reset(SimulatedModule)}. */
	public void reset() {
		run(() -> BootloaderState.reset(this));
	}

	/** The module always asserts CTS. */
	public boolean isCTS() {
		return true;
	}

	// Module internals, used by the states on the module's thread.

	/** The port name of this module (without "/dev/"). */
	String name() {
		return name;
	}

	ModuleState state() {
		return state;
	}

	/** Enters a state; the UART follows the state's line settings. */
	void setState(ModuleState newState) {
		state = newState;
		uart = newState.uart();
		newState.enter();
	}

	/** The application state for the applied AP: transparent, API or API with escaping. */
	ModuleState applicationState() {
		if (appliedMode == 1 || appliedMode == 2)
			return new ApiState(this, appliedMode == 2);
		return new TransparentState(this);
	}

	/** UART settings from the applied BD, NB and SB. */
	LineSettings configuredUart() {
		return configuredUart;
	}

	/** Applies BD, NB, SB and AP: the UART and the application mode follow the parameter table. */
	void applyChanges() {
		int bd = (int) local.number("BD", 3);
		int nb = (int) local.number("NB", 0);
		int sb = (int) local.number("SB", 0);
		configuredUart = new LineSettings(BAUD_RATES[Math.min(bd, BAUD_RATES.length - 1)], 8,
				PARITIES[Math.min(nb, PARITIES.length - 1)], sb == 1 ? 2 : 1);
		long mode = local.number("AP", 0);
		if (mode != appliedMode) {
			appliedMode = mode;
			if (state instanceof ApplicationState) {
				setState(applicationState());
				return;
			}
		}
		if (state != null)
			uart = state.uart();
	}

	/** Applies the changes and, in command mode, goes back to the application (ATCN, timeout). */
	void leaveCommandMode() {
		applyChanges();
		if (state instanceof CommandModeState)
			setState(applicationState());
	}

	/** Software reset (FR): the application restarts with the changes applied. */
	void softwareReset() {
		applyChanges();
		setState(applicationState());
	}

	/** Guard time (GT) in ms. */
	long guardTime() {
		return local.number("GT", 0x3E8);
	}

	/** When the last understood bytes were written. */
	long lastByteTime() {
		return lastByteTime;
	}

	/** Whether the break, DTR and RTS lines are set now. */
	boolean[] lineSignals() {
		return new boolean[] { breakOn, dtr, rts };
	}

	Node local() {
		return local;
	}

	/** The remote module with this 64-bit address, or null when the module cannot reach one. */
	Node remote(long address64) {
		String prefix = Node.remotePrefix(address64);
		for (String key : props.stringPropertyNames())
			if (key.startsWith(prefix))
				return Node.remote(props, address64);
		return null;
	}

	AtCommands commands() {
		return commands;
	}

	/** The module as its description file has it. */
	Properties description() {
		return description;
	}

	/** The module's live properties (what {@link #save()} writes). */
	Properties properties() {
		return props;
	}

	/** Saves the module's properties to the state folder (WR). */
	void save() {
		store(props);
	}

	/** Writes the given properties as the module's state file, entries sorted. */
	private void store(Properties state) {
		Path file = stateFile(name);
		if (file == null)
			return;
		try {
			StringWriter text = new StringWriter();
			state.store(text, "State of the stand-in XBee module " + name
					+ " (written by the module; delete it to start again from the description file)");
			String[] lines = text.toString().split("\r?\n");
			List<String> comments = new ArrayList<>();
			List<String> entries = new ArrayList<>();
			for (String line : lines)
				(line.startsWith("#") ? comments : entries).add(line);
			entries.sort(null);
			Files.createDirectories(file.getParent());
			try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
				for (String line : comments)
					writer.write(line + "\n");
				for (String line : entries)
					writer.write(line + "\n");
			}
		} catch (IOException e) {
			throw new IllegalStateException("Cannot save module state " + file, e);
		}
	}

	/**
	 * Saves only the matching keys to the state folder, over the saved state (or the description),
	 * so that the module's other unsaved changes stay out.
	 */
	void saveKeys(java.util.function.Predicate<String> which) {
		Path file = stateFile(name);
		if (file == null)
			return;
		Properties saved = Files.isRegularFile(file) ? load(file) : new Properties();
		if (saved.isEmpty())
			saved.putAll(description);
		for (String key : props.stringPropertyNames())
			if (which.test(key))
				saved.setProperty(key, props.getProperty(key));
		store(saved);
	}

	/** Sends bytes to every attached port whose settings match the module's UART now. */
	void send(byte[] data) {
		LineSettings now = uart;
		for (HostPort port : ports)
			if (now.equals(port.settings()))
				port.receive(data.clone());
	}

	/** Sends to each attached port the bytes that the function gives for its settings (none for null). */
	void sendEach(java.util.function.Function<LineSettings, byte[]> bytesFor) {
		for (HostPort port : ports) {
			byte[] data = bytesFor.apply(port.settings());
			if (data != null)
				port.receive(data);
		}
	}

	/** Sends a text answer as one burst. */
	void send(String text) {
		send(text.getBytes(StandardCharsets.ISO_8859_1));
	}

	/** Waits on the module's thread, as a module takes a while to answer. */
	void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Runs a task on the module's thread at the given time (System.currentTimeMillis()). */
	void schedule(long time, Runnable task) {
		thread.schedule(guarded(task), Math.max(0, time - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
	}

	/** Runs a task on the module's thread as soon as it is free. */
	void run(Runnable task) {
		thread.execute(guarded(task));
	}

	private Runnable guarded(Runnable task) {
		return () -> {
			try {
				task.run();
			} catch (RuntimeException e) {
				System.err.println("Stand-in module " + name + ": " + e);
				e.printStackTrace();
			}
		};
	}

	@Override
	public String toString() {
		return "stand-in module " + name + " (" + state + ", " + uart + ")";
	}
}
