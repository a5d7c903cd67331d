package se.quamedex.firectrl.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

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

/**
 * The transfer service with remote access allowed. Connections come in on loopback and, as in
 * FwkTransferDaemon.run(), the daemon is their handshake listener and hands each to a
 * FwkTransferThread (the daemon's own listener would bind port 8080 on every interface).
 */
public class FwkTransferThreadTest
{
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
		PrefsHandler.getInstance().setRemoteAccessLevel(PrefsHandler.REMOTE_ACCESS_FWKTRANSFER);
		sHAL = new HAL(null);
		sStorage = new FireworkStorage();
		sDaemon = new FwkTransferDaemon(new FireCtrl(sHAL, null, false), sStorage);
		sServer = (SSLServerSocket)SSLServerSocketFactory.getDefault().createServerSocket(0, 5, InetAddress.getLoopbackAddress());
	}

	/**
	 * Sends one request on a new connection and returns the reply's status and header lines, once
	 * the whole reply is read.
	 */
	private static List<String> request(String head, String body) throws Exception
	{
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
		try (SSLSocket client = (SSLSocket)SSLSocketFactory.getDefault().createSocket("localhost", sServer.getLocalPort()))
		{
			client.setSoTimeout(5000);
			OutputStream out = client.getOutputStream();
			out.write((head + "\r\n\r\n" + body).getBytes(StandardCharsets.UTF_8));
			out.flush();
			BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
			for (String line = in.readLine(); line != null && line.length() > 0; line = in.readLine())
			{
				lines.add(line);
			}
			// With no Content-Length the body ends when the connection closes; a 204 has none.
			if (lines.size() > 0 && lines.get(0).contains(" 204 ") == false)
			{
				while (in.readLine() != null)
				{
				}
			}
		}
		accept.join();
		return(lines);
	}

	@Test
	public void unauthorizedRequestGetsTheHostNameAsRealm() throws Exception
	{
		List<String> reply = request("GET / HTTP/1.1", "");

		assertEquals("HTTP/1.1 401 Unauthorized", reply.get(0));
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
		assertFalse(sScripts.exists());

		List<String> reply = request("PUT /fireworks/upload.xml HTTP/1.1\r\n" + LOGIN,
				"<CUELIST NAME=\"Uploaded\" CUES=\"0\" FPS=\"25\" MODE=\"SEMI\" TIMER=\"INTERNAL\" MODIFIED=\"1700000000\">\r\n"
				+ "</CUELIST>\r\n");

		assertEquals("HTTP/1.1 204 OK", reply.get(0));
		assertEquals("Uploaded", sStorage.getFireworkForFile(new File(sScripts, "upload.xml")).getName());
	}
}
