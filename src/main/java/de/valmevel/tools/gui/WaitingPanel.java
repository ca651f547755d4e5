package de.valmevel.tools.gui;

import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Panel that asks the user to wait while a longer action runs.
 *
 */
public class WaitingPanel extends JPanel {

	private static final long serialVersionUID = -3319851920774025137L;

	/**
	 * @param animated shows a running progress bar below the message
	 * @param message text to show
	 */
	public WaitingPanel(boolean animated, String message) {
		super(new FormLayout("pref", "pref, 5dlu, pref"));
		CellConstraints cc = new CellConstraints();
		add(new JLabel(message), cc.xy(1, 1, "center, center"));
		JProgressBar bar = new JProgressBar();
		bar.setIndeterminate(true);
		bar.setVisible(animated);
		add(bar, cc.xy(1, 3));
	}
}
