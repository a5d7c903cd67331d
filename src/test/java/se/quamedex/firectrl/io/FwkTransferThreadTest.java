/*
 * Tests of the firework transfer service over TLS on loopback, together with unit checks of
 * HttpRequest parsing, DNSSDHandler loading and PMPacket sequence numbers. setUp starts the show
 * server once, which sets up the key pair and javax.net.ssl properties used here. It then allows
 * remote transfers and builds the daemon on a HAL and FireCtrl that have no serial interface. Each
 * request() uses a new connection: a helper thread accepts it and registers the daemon as
 * handshake listener, while the test thread writes the request and reads the whole reply. The
 * tests share sStorage and the home folder.
 */
package se.quamedex.firectrl.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.concurrent.CyclicBarrier;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.junit.BeforeClass;
import org.junit.Test;

import se.quamedex.firectrl.StandIns;
import se.quamedex.firectrl.TestHome;
import se.quamedex.firectrl.firework.FireCtrl;
import se.quamedex.firectrl.firework.FireworkStorage;
import se.quamedex.firectrl.hal.HAL;
import se.quamedex.firectrl.prefs.PrefsHandler;
import se.quamedex.pyromgr.net.PMPacket;

/**
 * The transfer service with remote access allowed. Connections come in on loopback and, as in
 * FwkTransferDaemon.run(), the daemon is their handshake listener and hands each to a
 * FwkTransferThread (the daemon's own listener would bind port 8080 on every interface). Also
 * its request parser, its service announcement and the download protocol's packet numbers.
 */
public class FwkTransferThreadTest
{
	/**
	 * Basic credentials header added to requests that must get past authentication; the
	 * unauthorized test leaves it out.
	 */
	private static final String LOGIN = "Authorization: Basic "
			+ java.util.Base64.getEncoder().encodeToString("Aladdin:open sesame".getBytes(StandardCharsets.UTF_8));

	private static File sScripts;
	private static HAL sHAL;
	private static FireworkStorage sStorage;
	private static FwkTransferDaemon sDaemon;
	private static SSLServerSocket sServer;

	@BeforeClass
	public static void setUp() throws Exception
	{
		sScripts = new File(TestHome.use(), "scripts");
		// Its key pair serves TLS here too.
		StandIns.startShowServer();
		// Set before the daemon is built, since the class comment describes the service with
		// remote access allowed.
		PrefsHandler.getInstance().setRemoteAccessLevel(PrefsHandler.REMOTE_ACCESS_FWKTRANSFER);
		sHAL = new HAL(null);
		sStorage = new FireworkStorage();
		sDaemon = new FwkTransferDaemon(new FireCtrl(sHAL, null, false), sStorage);
		// Port 0 takes any free port, with a backlog of 5, bound only to loopback instead of the
		// daemon's own 8080 listener.
		sServer = (SSLServerSocket)SSLServerSocketFactory.getDefault().createServerSocket(0, 5, InetAddress.getLoopbackAddress());
	}

	/**
	 * Sends one request on a new connection and returns the reply's status and header lines, once
	 * the whole reply is read.
	 */
	private static List<String> request(String head, String body) throws Exception
	{
		// Accepts exactly one connection. When the handshake completes it calls the daemon's
		// listener, which, as the class comment describes, hands the socket to a
		// FwkTransferThread.
		Thread accept = new Thread(() -> {
			try
			{
				SSLSocket socket = (SSLSocket)sServer.accept();
				socket.addHandshakeCompletedListener(sDaemon);
				socket.startHandshake();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		});
		accept.start();

		List<String> lines = new ArrayList<String>();
		// The host name localhost is among the names in the certificate that keytool made for the
		// server, so the client's check of the name passes.
		try (SSLSocket client = (SSLSocket)SSLSocketFactory.getDefault().createSocket("localhost", sServer.getLocalPort()))
		{
			// A 5 s read timeout makes a reply that never arrives fail the test instead of hanging
			// it.
			client.setSoTimeout(5000);
			OutputStream out = client.getOutputStream();
			// The empty line ends the header; the body follows it unchanged.
			out.write((head + "\r\n\r\n" + body).getBytes(StandardCharsets.UTF_8));
			out.flush();
			BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
			// Collects the status and header lines up to the first empty line; end of stream also
			// stops the loop.
			for (String line = in.readLine(); line != null && line.length() > 0; line = in.readLine())
			{
				lines.add(line);
			}
			// With no Content-Length the body ends when the connection closes; a 204 has none.
			if (lines.size() > 0 && lines.get(0).contains(" 204 ") == false)
			{
				// Draining up to close means the server has finished the reply before the
				// connection is closed here.
				while (in.readLine() != null)
				{
				}
			}
		}
		// Waits for the accept thread, so that the next request's thread is the only one calling
		// sServer.accept().
		accept.join();
		return(lines);
	}

	@Test
	public void unauthorizedRequestGetsTheHostNameAsRealm() throws Exception
	{
		List<String> reply = request("GET / HTTP/1.1", "");

		assertEquals("HTTP/1.1 401 Unauthorized", reply.get(0));
		// The realm is the HAL's host name.
		assertTrue(reply.toString(), reply.contains("WWW-Authenticate: Basic realm=\"" + sHAL.getHostName() + "\""));
	}

	@Test
	public void missingShowIsAnsweredAtOnce() throws Exception
	{
		List<String> reply = request("GET /fireworks/nosuch.xml HTTP/1.1\r\n" + LOGIN, "");

		assertEquals("HTTP/1.1 404 Not Found", reply.get(0));
	}

	/**
	 * A freshly installed home has no scripts folder until a show is first stored.
	 */
	@Test
	public void uploadToAFreshHomeIsStored() throws Exception
	{
		// Holds only if nothing earlier in this JVM has stored a show in the shared test home.
		assertFalse(sScripts.exists());

		List<String> reply = request("PUT /fireworks/upload.xml HTTP/1.1\r\n" + LOGIN,
				"<CUELIST NAME=\"Uploaded\" CUES=\"0\" FPS=\"25\" MODE=\"SEMI\" TIMER=\"INTERNAL\" MODIFIED=\"1700000000\">\r\n"
				+ "</CUELIST>\r\n");

		// The reply is 204, so request() stops after the headers instead of draining a body.
		assertEquals("HTTP/1.1 204 OK", reply.get(0));
		// The file is named after the URL path, while the show's name comes from the NAME
		// attribute.
		assertEquals("Uploaded", sStorage.getFireworkForFile(new File(sScripts, "upload.xml")).getName());
	}

	@Test
	public void requestLineWithoutVersionIsABadRequest()
	{
		HttpRequest req = new HttpRequest();

		// A request line with no HTTP version gives BAD_REQUEST.
		assertEquals(HttpRequest.BAD_REQUEST, req.parseRequest(new BufferedReader(new StringReader("GET /fireworks/\r\n\r\n"))));
	}

	@Test
	public void headerValuesNeedNoSpaceAfterTheColon()
	{
		HttpRequest req = new HttpRequest();

		// No space after the colon is needed, and an empty value reads back as "" rather than
		// null.
		assertEquals(HttpRequest.GET, req.parseRequest(new BufferedReader(new StringReader("GET / HTTP/1.1\r\nContent-Length:12\r\nUser-Agent:\r\n\r\n"))));
		assertEquals("12", req.getRequestHeader(HttpRequest.REQHDR_CONTENTLENGTH));
		assertEquals("", req.getRequestHeader(HttpRequest.REQHDR_USERAGENT));
	}

	/**
	 * The program's classes without the service announcement library.
	 */
	@Test
	public void announcementFallsBackWithoutItsLibrary() throws Exception
	{
		// The new loader sees only the program's compiled classes, with the platform loader as
		// parent, and findClass refuses every com.apple.dnssd class.
		URL classes = DNSSDHandler.class.getProtectionDomain().getCodeSource().getLocation();
		try (URLClassLoader loader = new URLClassLoader(new URL[] { classes }, ClassLoader.getPlatformClassLoader())
		{
			@Override
			protected Class<?> findClass(String name) throws ClassNotFoundException
			{
				if (name.startsWith("com.apple.dnssd."))
					throw new ClassNotFoundException(name);
				return(super.findClass(name));
			}
		})
		{
			// Called by reflection because the class comes from the other loader. The test passes
			// when getInstance returns a DNSSDHandler instead of failing.
			Object handler = loader.loadClass(DNSSDHandler.class.getName()).getMethod("getInstance").invoke(null);

			assertEquals(DNSSDHandler.class.getName(), handler.getClass().getName());
		}
	}

	@Test
	public void packetsNumberedAtOnceGetTheirOwnNumbers() throws Exception
	{
		// Two threads, each storing 2,000,000 sequence numbers.
		int[][] numbers = new int[2][2000000];
		// The barrier releases both threads together, so their setSeqNum calls overlap.
		CyclicBarrier start = new CyclicBarrier(2);
		Thread[] threads = new Thread[2];
		for (int t = 0; t < 2; ++t)
		{
			int[] own = numbers[t];
			threads[t] = new Thread(() -> {
				// Each thread numbers its own packet, so numbers stay unique across the threads
				// only if the counter is shared and updated atomically.
				PMPacket packet = new PMPacket(ByteBuffer.allocate(20), 1);
				try { start.await(); } catch (Exception e) { }
				for (int i = 0; i < own.length; ++i)
				{
					packet.setSeqNum();
					own[i] = packet.getSeqNum();
				}
			});
			threads[t].start();
		}
		// A BitSet indexed by sequence number marks every number seen so far, across both threads.
		BitSet seen = new BitSet();
		for (int t = 0; t < 2; ++t)
		{
			threads[t].join();
			for (int n : numbers[t])
			{
				// Fails on any number issued twice, whether to both threads or twice to the same
				// one.
				assertFalse("issued twice: " + n, seen.get(n));
				seen.set(n);
			}
		}
	}
}
