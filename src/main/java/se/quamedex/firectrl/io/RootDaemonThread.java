/*
 * Serves one socket connection by reading newline-terminated text commands and running system
 * programs at fixed absolute paths, such as hostname, mount, ifup, date and shutdown. run sends a
 * greeting, then passes each line by its prefix to one private handler. Most handlers wait for
 * their process and write a one-line reply through the shared writer. The hostname, renice and
 * runlevel commands send nothing back. The loop ends when the peer closes its stream or after
 * SHUTDOWN or RESTART, and the socket is then closed.
 */
package se.quamedex.firectrl.io;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.nio.charset.Charset;

public class RootDaemonThread extends Thread {
	private Socket			mSocket = null;
	private BufferedReader	mReader = null;
	private BufferedWriter	mWriter = null;
	private boolean			mContinue = true;
	
	public RootDaemonThread(Socket socket) {
		mSocket = socket;
		try {
			// The reader decodes with the platform default charset, while the writer encodes
			// UTF-8. An IOException from the socket streams is rethrown unchecked, so construction
			// fails.
			mReader = new BufferedReader(new InputStreamReader(mSocket.getInputStream()));
			Charset charset = null;
			try {
				 charset = Charset.forName("UTF-8");
			} catch (Exception e) {}
			mWriter = new BufferedWriter(new OutputStreamWriter(mSocket.getOutputStream(), charset));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public void run() {
		try {
			// The greeting is only buffered; it reaches the peer when a later handler flushes the
			// writer.
			mWriter.write("ECHO Greetings! I am root!");
			mWriter.newLine();
			while (mContinue) {
				String cmd = mReader.readLine();
				// readLine returns null once the peer has closed its end.
				if (cmd == null) {
					mContinue = false;
				}
				else if (cmd.startsWith("HOSTNAME")) {
					doChangeHostName(cmd);
				}
				else if (cmd.startsWith("SHUTDOWN")) {
					doShutdown();
					mContinue = false;
				}
				else if (cmd.startsWith("INIT35")) {
					doRestartX();
				}
				else if (cmd.startsWith("IFDOWN ")) {
					// The argument keeps a leading space here, which the handler trims.
					doStopInterface(cmd.substring(6));
				}
				else if (cmd.startsWith("IFUP ")) {
					doStartInterface(cmd.substring(4));
				}
				else if (cmd.startsWith("RESTART")) {
					doRestart();
					mContinue = false;
				}
				else if (cmd.startsWith("RENICE")) {
					doReniceGUI();
				}
				else if (cmd.startsWith("RUNUPDATE")) {
					doInstallUpdate();
				}
				else if (cmd.startsWith("SETTIME ")) {
					doSetTime(cmd.substring(7));
				}
				else if (cmd.startsWith("GETEXTDRIVES")) {
					doEnumExtDrives();
				}
				else if (cmd.startsWith("MOUNT ")) {
					doMountExtDrive(cmd.substring(6));
				}
				else if (cmd.startsWith("UNMOUNT ")) {
					doUnmountExtDrive(cmd.substring(8));
				}
			}
			mSocket.close();
		} catch (Exception e) {
			// Exceptions wrapped by handlers such as doChangeHostName land here, so the connection
			// is closed and the thread ends with the exception.
			try { mSocket.close(); } catch (IOException f) {}
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Takes the name after the 9-character "HOSTNAME " prefix and overwrites both files
	 * completely. It then sets the running hostname and restarts the network, with avahi stopped
	 * before and started after, each step waiting for the previous one. Nothing is replied, and a
	 * failure ends the connection through run.
	 */
	private void doChangeHostName(String cmd) {
		try {
			String host = cmd.substring(9);
			// change /etc/sysconfig/network
			File fichier = new File("/etc/sysconfig/network");
			FileOutputStream os = new FileOutputStream(fichier);
			os.write(("NETWORKING=yes\nHOSTNAME="+host+"\n").getBytes());
			os.flush();
			os.close();
			fichier = new File("/etc/hosts");
			os = new FileOutputStream(fichier);
			os.write(("# Do not remove the following line, or various programs\n" +
					  "# that require network functionality will fail.\n" +
					  "127.0.0.1\tlocalhost.localdomain\tlocalhost\n" +
					  "127.0.0.1\t"+host+"\tlocalhost\n").getBytes());
			os.flush();
			os.close();
			
			// Change the hostname runtime and restart the network
			Process proc = Runtime.getRuntime().exec(
					new String[] {
							"/bin/hostname",
							host
					});
			proc.waitFor();
				// stop
			proc = Runtime.getRuntime().exec(
					new String[] {
							"/usr/sbin/avahi-daemon",
							"--kill"
					});
			proc.waitFor();
				// restart
			proc = Runtime.getRuntime().exec(
					new String[] {
							"/sbin/service",
							"network",
							"restart"
					});
			proc.waitFor();
				// start
			proc = Runtime.getRuntime().exec(
					new String[] {
							"/usr/sbin/avahi-daemon",
							"-D"
					});
			proc.waitFor();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Replies with one line per non-Linux partition row of fdisk -l, as device, tab and size in
	 * MB, then an <END> line. Only output already buffered after fdisk exits is read. On an
	 * exception the trace is printed and no <END> is sent.
	 */
	private void doEnumExtDrives() {
		try {
			Process proc = Runtime.getRuntime().exec(
					new String[] {
							"/sbin/fdisk",
							"-l"
					});
			InputStream input = proc.getInputStream();
			proc.waitFor();
			byte[] ba = new byte[input.available()];
			input.read(ba);
			String fdiskOutput = new String(ba);
			String[] rows = fdiskOutput.split("\n");
			String drive = null;
			String size = null;
			for (int i=0; i<rows.length; i++) {
				String row = rows[i];
				if (row != null && row.length()>0) {
					if (row.charAt(0) == '/') {
						// check for correct size
						String[] tokens = row.split("\\s", 2);
						if (tokens.length < 2)
							continue;	// no numbers -> no size info
						drive = tokens[0];
						tokens[1] = tokens[1].trim();
						if (tokens[1].charAt(0) == '*')	// boot flag offset the items
							tokens[1] = tokens[1].substring(1).trim();
						// The fields after the device are start, end, blocks, id and system, and
						// each split peels one off, so size ends with blocks and typ with the
						// system name.
						tokens = tokens[1].split("\\s", 2);
						// sector from
						tokens = tokens[1].trim().split("\\s", 2);
						// sector to
						tokens = tokens[1].trim().split("\\s", 2);
						String bs = "";
						size = tokens[0];
						tokens = tokens[1].trim().split("\\s", 2);
						String typ = tokens[1].trim();
						// only accept non-linux partitions
						if (typ.indexOf("Linux") < 0) {
							// skip any dots (e.g. 2,3G or whatever)
							for (int ii=0; ii<size.length(); ii++) {
								if (size.charAt(ii)>='0' &&
									size.charAt(ii)<='9')
									bs+=size.charAt(ii);
							}
							// Dividing by 1024 rounds up, for example (1048577+1023)/1024 = 1025.
							mWriter.write(drive + "\t    [" + Long.toString(((Long.parseLong(bs)+1023)/1024)) + "MB]");
							mWriter.newLine();
						}
					}
				}
			}
			mWriter.write("<END>");
			mWriter.newLine();
			mWriter.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Mounts the trimmed device at the fixed mount point, creating the directory if needed, with
	 * uid and gid 500. It replies with the path and a trailing slash on exit status 0, or FAILURE!
	 * with the code. An exception sends no reply.
	 */
	private void doMountExtDrive(String arg) {
		try {
			arg = arg.trim();
			// try mount -o uid=500,gid=500 /dev/sdb1 /mnt/usb-stick
			File mp = new File("/mnt/usb-stick");
			if (!mp.exists())
				mp.mkdirs();
			Process proc = Runtime.getRuntime().exec(
					new String[] {
							"/bin/mount",
							"-o",
							"uid=500,gid=500",
							arg,
							"/mnt/usb-stick"
					});
			proc.waitFor();
			int res = proc.exitValue();
			if (res != 0) {
				mWriter.write("FAILURE! ("+res+")");
			} else {
				mWriter.write("/mnt/usb-stick/");
			}
			mWriter.newLine();
			mWriter.flush();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Always unmounts the fixed mount point and replies DONE. whatever umount's exit status.
	 */
	private void doUnmountExtDrive(String arg) {
		try {
			arg = arg.trim();
			Process proc = Runtime.getRuntime().exec(
					new String[] {
							"/bin/umount",
							"/mnt/usb-stick"
					});
			proc.waitFor();
			mWriter.write("DONE.");
			mWriter.newLine();
			mWriter.flush();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Replies SYSTEM UPDATED on script exit status 0, else SYSTEM NOT UPDATED with the code. After
	 * a success the reply is flushed first, so the peer receives it before the reboot that follows
	 * 5 seconds later.
	 */
	private void doInstallUpdate() {
		try {
			Process proc = Runtime.getRuntime().exec(
					new String[] {
							"/usr/bin/python",
							"/usr/local/firectrl/update/instupdt.py"
					});
			boolean isSuccess = (proc.waitFor() == 0);
			if (isSuccess) {
				mWriter.write("SYSTEM UPDATED");
			}
			else {
				mWriter.write("SYSTEM NOT UPDATED ["+proc.exitValue()+"]");
			}
			mWriter.newLine();
			mWriter.flush();
			if (isSuccess) {
				try {
					Thread.sleep(5000);
				} catch(Exception e) {}
				doRestart();
			}
		} catch (Exception e) {
		}
	}
	
	private void doKillX() {
		try {
			Process proc = Runtime.getRuntime().exec(
					new String[] {
							"/sbin/init", "3"
					});
			proc.waitFor();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Picks the first ps row that contains java past its first character and is not defunct. Its
	 * first space-separated field is used as the pid, which is reniced to -20. No reply is sent
	 * and errors are ignored.
	 */
	private void doReniceGUI() {
		try {
			// find java thread...
			String pid = null;
			// find firectrl (java)
			Process proc = Runtime.getRuntime().exec(
					new String[] {
							"/bin/ps",
							"-aupyro"
					});
			InputStream is = proc.getInputStream();
			proc.waitFor();
			byte[] ba = new byte[is.available()];
			is.read(ba);
			String psRes = new String(ba);
			String[] rows = psRes.split("\n");
			for (int i=0; i<rows.length; i++) {
				if (rows[i].indexOf("java") > 0 && rows[i].indexOf("<defunct>") == -1) {
					String[] cols = rows[i].trim().split(" ");
					pid = cols[0];
					break;
				}
			}
			if (pid != null) {
				proc = Runtime.getRuntime().exec(
						new String[] {
								"/usr/bin/renice",
								"-20",
								pid
						});
				proc.waitFor();
			}
		} catch (Exception e) {
		}
	}

	private void doRestart() {
		try {
			doKillX();
			Process proc = Runtime.getRuntime().exec(
					new String[] {
							"/sbin/shutdown", "-r", "now"
					});
			proc.waitFor();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Switches to runlevel 3, waits 2 seconds, then switches to runlevel 5.
	 */
	private void doRestartX() {
		try {
			doKillX();
    		try {
    			Thread.sleep(2000);
    		} catch (Exception e) {}
			Process proc = Runtime.getRuntime().exec(
					new String[] {
							"/sbin/init", "5"
					});
			proc.waitFor();
		} catch (Exception e) {
		}
	}

	/**
	 * Unless the uname -r output contains .fc10., runlevel 1 is requested first without waiting
	 * for it. Empty output therefore counts as non-fc10. After 2 seconds the machine halts and
	 * powers off.
	 */
	private void doShutdown() {
		try {
			boolean isFc10Kernel = true;
			Process proc = Runtime.getRuntime().exec(
					new String[] {
							"/bin/uname",
							"-r"
					});
			InputStream is = proc.getInputStream();
			proc.waitFor();
			byte[] ba = new byte[is.available()];
			is.read(ba);
			String strRes = new String(ba);		// the kernel release
			if (!strRes.contains(".fc10.")) {
				isFc10Kernel = false;
			}
			// switch to single user mode first unless running an fc10 kernel
			if (!isFc10Kernel) {
				proc = Runtime.getRuntime().exec(
						new String[] {
								"/sbin/init", "1"
						});
			}
    		try {
    			Thread.sleep(2000);
    		} catch (Exception e) {}
			proc = Runtime.getRuntime().exec(
					new String[] {
							"/sbin/shutdown", "-h", "-P", "now"
					});
			proc.waitFor();
		} catch (Exception e) {
		}
	}

	/**
	 * The trimmed argument goes to /bin/date as a single argument. The reply is OK on exit status
	 * 0, else ERROR with the code, and an exception sends no reply.
	 */
	private void doSetTime(String arg) {
		arg = arg.trim();
		try {
			Process proc = Runtime.getRuntime().exec(
					new String[] {
							"/bin/date",
							arg
					});
			int res = proc.waitFor();
			mWriter.write((res == 0) ? "OK" : "ERROR ("+res+")");
			mWriter.newLine();
			mWriter.flush();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Lowercases the interface name and replies in the same format as doSetTime.
	 */
	private void doStartInterface(String arg) {
		arg = arg.trim().toLowerCase();
		try {
			Process proc = Runtime.getRuntime().exec(
					new String[] {
							"/sbin/ifup",
							arg
					});
			int res = proc.waitFor();
			mWriter.write((res == 0) ? "OK" : "ERROR ("+res+")");
			mWriter.newLine();
			mWriter.flush();
		} catch (Exception e) {
		}
	}
	
	private void doStopInterface(String arg) {
		arg = arg.trim().toLowerCase();
		try {
			Process proc = Runtime.getRuntime().exec(
					new String[] {
							"/sbin/ifdown",
							arg
					});
			int res = proc.waitFor();
			mWriter.write((res == 0) ? "OK" : "ERROR ("+res+")");
			mWriter.newLine();
			mWriter.flush();
		} catch (Exception e) {
		}
	}
}
