/*
 * Hands out one lazily created, shared SerialInterface, built as an SIO using the GUI demo-mode
 * flag.
 */
package se.quamedex.firectrl.io;

import se.quamedex.firectrl.GUI;

public class SIOFactory
{
    private static SerialInterface sSIO = null;

    public static SerialInterface getSIO()
    {
        return getSIO(false);
    }

    public static synchronized SerialInterface getSIO(boolean verbose)
    {
        // After the first call, verbose is ignored.
        if (sSIO != null) return sSIO;
        sSIO = new SIO(GUI.DEMOMODE, verbose);
        return sSIO;
    }
}
