/*
 * Screen panel that keeps the header panel, through which it can change the menu state. Its
 * handler uses the same pattern as the other screens: a nonzero next state hides the screen and
 * then switches the menu on the event queue.
 */
package se.quamedex.firectrl.ui.screens;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;

import se.quamedex.firectrl.ui.HeaderPanel;

public class SysLogScreen extends AbstractScreen implements ActionListener {
	private HeaderPanel mHeaderPanel;
	
	
	protected SysLogScreen(HeaderPanel headerPanel) {
		super(new SpringLayout());
		mHeaderPanel = headerPanel;
		init();
	}

	public void actionPerformed(ActionEvent event) {
		Object source = event.getSource();
		
		int nextState = 0;
		
		
		// Hides before the deferred menu switch, matching the order the other screens use.
		if (nextState != 0) {
			final HeaderPanel header = mHeaderPanel;
			final int state = nextState;
			setVisible(false);

			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					header.setMenuState(state);
				}
			});
		}
	}
	
	private void init() {
		SpringLayout layout = (SpringLayout)getLayout();
		ResourceBundle bundle = ResourceBundle.getBundle("FireCtrl", Locale.getDefault());
		ClassLoader loader = getClass().getClassLoader();
		Dimension dim = new Dimension(40, 40);
		Component[] horizontal = new Component[2];
	}
}
