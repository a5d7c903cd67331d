package se.quamedex.firectrl.ui.screens;

import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * Abstract the basic screen interface and semantics.
 * @see ScreenInterface
 */
public abstract class AbstractScreen extends JPanel implements ScreenInterface {
	/**
	 * Shared across every screen subclass, not one lock per class.
	 */
	protected static final Object INSTANCELOCK = new Object();
	
	/**
	 * Instantiates a panel with the given layout. The
	 * layout might be null, and will later likely be set by children.
	 * @param layout
	 */
	public AbstractScreen(LayoutManager layout) {
		super(layout);
	}

	/**
	 * Delete, reset and save-as throw unless a screen overrides them, so callers must only offer
	 * these actions on screens that support them.
	 */
	public boolean doDelete() {
		throw new UnsupportedOperationException("ScreenInterface.doDelete() not implemented!");
	}

	/**
	 * The info and pod actions default to doing nothing, so screens without them silently ignore
	 * the request.
	 */
	public void doInfo() {
	}

	public void doPodDiag() {
	}

	public void doPodScan() {
	}

	public void doPodTest() {
	}

	public void doReset() {
		throw new UnsupportedOperationException("ScreenInterface.doReset() not implemented!");
	}

	public boolean doSaveAs() {
		throw new UnsupportedOperationException("ScreenInterface.doSaveAs() not implemented!");
	}

	/**
	 * Screens do not resist change by default. Overridden per screen.
	 * @see se.quamedex.firectrl.ui.screens.ScreenInterface#resistsChange()
	 */
	public boolean resistsChange() {
		return false;
	}
}
