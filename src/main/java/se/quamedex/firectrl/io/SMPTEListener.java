/*
 * Callback contract for SMPTE timecode: time updates, readiness with a 25 or 30 fps frame set,
 * error codes and sample readiness.
 */
package se.quamedex.firectrl.io;

public interface SMPTEListener {
	public static final int		STATUS_OK				= 0;
	public static final int		STATUS_OUT_OF_SYNC		= 1;
	
	public static final int		FRAMESET_25FPS			= 0;
	public static final int		FRAMESET_30FPS			= 1;

	public void setSMPTETime(long time);
	public void smpteStatusChanged(boolean isReady, int frameSet);
	public void smpteErrorOccured(int errCode);
	public void samplesReady();
	public boolean isActiveSMPTEListener();
}
