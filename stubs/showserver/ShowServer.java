/*
 * Stand-in for the outside show server and software update server, which cannot be had here.
 * It listens on 127.0.0.1 only and computes every answer from a JSON data file (users, shows,
 * stock effects) and a folder of update archives (<version>.tar.gz):
 *  - TCP 1357: the binary "Local" show download (LocalSession);
 *  - HTTPS 443: POST /login.php, the update check and the archive downloads (WebHandler);
 *  - HTTP 80: the JSON show list, shows and stock of the "Online" download (WebHandler).
 * Start: java -Djavax.net.ssl.keyStore=KEYSTORE -Djavax.net.ssl.keyStorePassword=PASSWORD
 *        -cp target/firectrl.jar showserver.ShowServer DATA.json UPDATES-FOLDER
 * The system properties showserver.localPort, showserver.httpPort and showserver.httpsPort
 * move the ports. The data file is read again when it changes.
 */
package showserver;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * Starts the listeners and keeps the data file loaded.
 */
public final class ShowServer
{
	private final File mFile;
	private ShowData mData;
	private long mStamp;

	private ShowServer(File file)
	{
		mFile = file;
	}

	/**
	 * Starts the server: arguments are the data file and the updates folder.
	 */
	public static void main(String[] args) throws IOException
	{
		if (args.length != 2 || !new File(args[1]).isDirectory())
		{
			System.err.println("usage: java -Djavax.net.ssl.keyStore=... -Djavax.net.ssl.keyStorePassword=... "
					+ "showserver.ShowServer <data.json> <updates-folder>");
			System.exit(2);
		}
		ShowServer server = new ShowServer(new File(args[0]));
		try
		{
			server.data();
		}
		catch (UncheckedIOException e)
		{
			System.err.println("showserver: " + e.getCause().getMessage());
			System.exit(1);
		}
		if (System.getProperty("javax.net.ssl.keyStore") == null)
		{
			System.err.println("showserver: warning: javax.net.ssl.keyStore is not set; HTTPS will fail");
		}

		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		int localPort = Integer.getInteger("showserver.localPort", 1357);
		int httpPort = Integer.getInteger("showserver.httpPort", 80);
		int httpsPort = Integer.getInteger("showserver.httpsPort", 443);

		ServerSocket local = new ServerSocket(localPort, 50, loopback);
		ServerSocket http = new ServerSocket(httpPort, 50, loopback);
		ServerSocket https = SSLServerSocketFactory.getDefault().createServerSocket(httpsPort, 50, loopback);

		WebHandler web = new WebHandler(server::data, new UpdateFolder(new File(args[1])));
		new Thread(new HttpListener(http, false, web), "http").start();
		new Thread(new HttpListener(https, true, web), "https").start();
		new Thread(() -> server.acceptLocal(local), "local").start();

		System.out.println("showserver: ready on 127.0.0.1: local " + localPort + ", http " + httpPort
				+ ", https " + httpsPort + "; data " + args[0] + ", updates " + args[1]);
	}

	/**
	 * Accepts "Local" protocol connections, one thread each.
	 */
	private void acceptLocal(ServerSocket server)
	{
		while (!server.isClosed())
		{
			try
			{
				Socket socket = server.accept();
				new Thread(new LocalSession(socket, this::data), "local-" + socket.getPort()).start();
			}
			catch (IOException e)
			{
				System.out.println("[local] accept failed: " + e);
			}
		}
	}

	/**
	 * Returns the data, read again if the file changed; a bad change keeps the last good data.
	 */
	private synchronized ShowData data()
	{
		long stamp = mFile.lastModified();
		if (mData == null || stamp != mStamp)
		{
			try
			{
				mData = ShowData.read(mFile);
				mStamp = stamp;
				System.out.println("showserver: read " + mFile + ": " + mData.users.size() + " users, "
						+ mData.shows.size() + " shows, " + mData.effects.size() + " effects");
			}
			catch (IOException e)
			{
				if (mData == null)
				{
					throw new UncheckedIOException(e);
				}
				System.out.println("showserver: keeping the last good data: " + e.getMessage());
				mStamp = stamp;
			}
		}
		return mData;
	}
}
