/*
 * Prints the version string when not given exactly one argument; with one argument, writes the
 * version to that path, only when it starts with /usr/local/firectrl, ignoring any failure.
 */
package se.quamedex.firectrl;

import java.io.File;
import java.io.FileOutputStream;

public class BUILD {
	public static final String VERSION = "0.9.7.121229-01";

	public static void main(String [] args) {
		if (args.length != 1) System.out.println(VERSION);
		else {
			try {
				File file = new File(args[0]);
				
				if (args[0].startsWith("/usr/local/firectrl")) {
					FileOutputStream fos = new FileOutputStream(file);
					
					fos.write(VERSION.getBytes());
					fos.flush();
					fos.close();
				}
			} catch (Exception e) {
				// Ignore
			}
		}
	}
}
