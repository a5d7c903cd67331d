package se.quamedex.firectrl.io;

/**
 * Receives progress updates for writes done in steps.
 */
public interface ProgressListener {

	public void progress( Object sender, int step, int steps, double fraction );
	
}
