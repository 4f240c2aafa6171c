/*
 * Stand-in for the firmware FTP server (a server that cannot be had here): serves a folder of
 * cellular modem files over FTP with explicit TLS (AUTH TLS) on this machine, using Apache
 * FtpServer. The ftp plug-in's server setting (download.properties) points the code at it.
 */
package standin.ftp;

import java.io.File;
import java.io.IOException;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;

public class FirmwareFtpServer {

	/** The port of the stand-in server, the one download.properties names. */
	public static final int DEFAULT_PORT = 2121;
	/** The folder served by the host example. */
	public static final String DEFAULT_ROOT = "example/ftp";

	private static final String KEYSTORE_PASSWORD = "standin";

	private final FtpServer server;

	/**
	 * Creates a server on this machine for the given folder.
	 *
	 * @param root The folder served as the account's home.
	 * @param port The port to listen on.
	 */
	public FirmwareFtpServer(File root, int port) throws IOException, FtpException {
		FtpServerFactory serverFactory = new FtpServerFactory();
		ListenerFactory listenerFactory = new ListenerFactory();
		listenerFactory.setServerAddress("localhost");
		listenerFactory.setPort(port);
		SslConfigurationFactory ssl = new SslConfigurationFactory();
		ssl.setKeystoreFile(keystore());
		ssl.setKeystorePassword(KEYSTORE_PASSWORD);
		listenerFactory.setSslConfiguration(ssl.createSslConfiguration());
		listenerFactory.setImplicitSsl(false);
		serverFactory.addListener("default", listenerFactory.createListener());
		BaseUser user = new BaseUser();
		user.setName("anonymous");
		user.setHomeDirectory(root.getAbsolutePath());
		serverFactory.getUserManager().save(user);
		server = serverFactory.createServer();
	}

	public void start() throws FtpException {
		server.start();
	}

	public void stop() {
		server.stop();
	}

	/**
	 * A self-signed key made once with the JDK's keytool under target/.
	 */
	private static File keystore() throws IOException {
		File keystore = new File("target/ftp-standin.jks");
		if (keystore.exists())
			return keystore;
		keystore.getParentFile().mkdirs();
		Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
				"-genkeypair", "-alias", "ftp", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
				"-dname", "CN=localhost", "-storetype", "JKS", "-keystore", keystore.getPath(),
				"-storepass", KEYSTORE_PASSWORD, "-keypass", KEYSTORE_PASSWORD).inheritIO().start();
		try {
			if (keytool.waitFor() != 0)
				throw new IOException("keytool could not make " + keystore);
		} catch (InterruptedException e) {
			throw new IOException(e);
		}
		return keystore;
	}

	/**
	 * Serves the folder given as first argument (default example/ftp) on the port given as second
	 * argument (default 2121) until the process is stopped.
	 */
	public static void main(String[] args) throws Exception {
		File root = new File(args.length > 0 ? args[0] : DEFAULT_ROOT);
		int port = args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_PORT;
		new FirmwareFtpServer(root, port).start();
		System.out.println("Firmware FTP server serving " + root + " on localhost:" + port);
		Thread.currentThread().join();
	}
}
