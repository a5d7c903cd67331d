/*
 * Lists what the screen switcher can ask of a screen: show or hide it, run toolbar actions such as
 * delete, info, pod tools, reset and save-as, and query whether it resists a change.
 */
package se.quamedex.firectrl.ui.screens;

public interface ScreenInterface {

	public abstract void setVisible(boolean yes);
	
	public abstract boolean doDelete();
	
	public abstract void doInfo();
	
	public abstract void doPodDiag();
	
	public abstract void doPodScan();

	public abstract void doPodTest();
	
	public abstract void doReset();
	
	public abstract boolean doSaveAs();
	
	public abstract boolean resistsChange(); 
}
