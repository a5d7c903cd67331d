package se.quamedex.firectrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.GZIPOutputStream;

/**
 * Starts the stand-in show and update server (stubs/showserver) once per test JVM, on 127.0.0.1
 * ports 1357, 80 and 443, which the program's code uses without a port number. Its TLS key pair is
 * made here with keytool (target/test-tls/keys.p12, password changeit), and the same file serves
 * as the JVM's trust store, as /usr/local/firectrl/share/rsakeys does for the program. The
 * surefire configuration names that file in javax.net.ssl.* and maps the update host names to
 * 127.0.0.1 with -Djdk.net.hosts.file; both must be in force before the first TLS or name lookup.
 */
public final class StandIns
{
	/** The newest archive in the updates folder served by the stand-in. */
	public static final String NEWEST_UPDATE = "0.9.10.140101-01";

	/** Show data the stand-in serves: the project's own sample file. */
	public static final String SHOWS = "stubs/showserver/shows.json";

	/**
	 * The same password is used for the store, for the key, and for the javax.net.ssl password
	 * properties.
	 */
	private static final String PASSWORD = "changeit";
	/**
	 * This flag is only read and written inside the synchronized startShowServer.
	 */
	private static boolean sStarted;

	private StandIns()
	{
	}

	/**
	 * Starts the server unless it already runs in this JVM.
	 */
	public static synchronized void startShowServer() throws Exception
	{
		// All test classes in the JVM share one server, one key store and one set of ports.
		if (sStarted)
		{
			return;
		}
		File base = new File(System.getProperty("basedir", "."));

		// The host names the program's update code uses must reach the stand-in.
		String hosts = System.getProperty("jdk.net.hosts.file");
		// This fails early with the missing setting rather than with a connection error later.
		assertTrue("run with -Djdk.net.hosts.file=<file mapping updates.example, "
				+ "updates.firectrl-vendor.example and localhost to 127.0.0.1> (surefire argLine)", hosts != null);
		for (String host : new String[] { "localhost", "updates.example", "updates.firectrl-vendor.example" })
		{
			// Each name must resolve to loopback; otherwise the update code would reach a real
			// host.
			assertEquals(host + " in " + hosts, "127.0.0.1", InetAddress.getByName(host).getHostAddress());
		}

		// The file named by surefire is used, and target/test-tls/keys.p12 is the fallback. Either
		// way it is regenerated below.
		File keys = new File(System.getProperty("javax.net.ssl.trustStore",
				new File(base, "target/test-tls/keys.p12").getPath()));
		makeKeyStore(keys);
		// The server uses the store as its key store and the clients use it as their trust store.
		// Both settings must be set before the JVM's first TLS connection.
		for (String store : new String[] { "javax.net.ssl.keyStore", "javax.net.ssl.trustStore" })
		{
			System.setProperty(store, keys.getPath());
			System.setProperty(store + "Password", PASSWORD);
		}

		// The server gets copies in a fresh folder, so the project's sample file is never changed.
		File dir = Files.createTempDirectory("standins").toFile();
		File data = new File(dir, "shows.json");
		Files.copy(new File(base, SHOWS).toPath(), data.toPath(), StandardCopyOption.REPLACE_EXISTING);
		File updates = new File(dir, "updates");
		updates.mkdirs();
		// The archives are written out of version order. The expected newest, 0.9.10, ranks below
		// 0.9.9 in a plain string comparison, so the check must compare versions numerically.
		writeArchive(new File(updates, "0.9.8.130301-01.tar.gz"));
		writeArchive(new File(updates, NEWEST_UPDATE + ".tar.gz"));
		writeArchive(new File(updates, "0.9.9.131231-01.tar.gz"));

		// main must return with the server still running; otherwise the flag is never set and the
		// tests block.
		showserver.ShowServer.main(new String[] { data.getPath(), updates.getPath() });
		sStarted = true;
	}

	/**
	 * Makes a new PKCS12 key pair for localhost, the two update hosts and 127.0.0.1.
	 */
	private static void makeKeyStore(File keys) throws IOException, InterruptedException
	{
		keys.getParentFile().mkdirs();
		// An old store is deleted first, since keytool -genkeypair refuses an alias that already
		// exists.
		keys.delete();
		String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
		// The SAN lists every name the clients connect to, including 127.0.0.1. A 30-day validity
		// is enough because the pair is remade on every run.
		Process p = new ProcessBuilder(keytool, "-genkeypair", "-keystore", keys.getPath(), "-storetype", "PKCS12",
				"-storepass", PASSWORD, "-keypass", PASSWORD, "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048",
				"-validity", "30", "-dname", "CN=localhost",
				"-ext", "SAN=dns:localhost,dns:updates.example,dns:updates.firectrl-vendor.example,ip:127.0.0.1")
				.redirectErrorStream(true).start();
		// The output is read before waitFor, so a full pipe cannot stall keytool. The merged
		// output appears in the failure message.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals("keytool: " + out, 0, p.waitFor());
	}

	/**
	 * Writes a small gzip archive standing for an update package.
	 */
	private static void writeArchive(File file) throws IOException
	{
		try (OutputStream out = new GZIPOutputStream(new FileOutputStream(file)))
		{
			// Each archive's content names its file, so no two archives are identical.
			out.write(("update " + file.getName() + "\n").getBytes(StandardCharsets.UTF_8));
		}
	}
}
