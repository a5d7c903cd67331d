package se.quamedex.firectrl.io;

/**
 * Receives progress updates for block-wise writes.
 */
public interface ProgressListener {

	public void progress( Object sender, int currentWrittenBlocks, int totalBlocks, double ready );
	
}
