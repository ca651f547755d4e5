/*
 * Builds a one-row section heading: the title label at preferred width, then a separator that
 * fills the remaining width and is vertically centred.
 */
package de.valmevel.kabc2.gui.settings;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

/**
 * Panel that splits lines of settings
 *
 */
public class TitleSeparator extends JPanel {

	
	/**
	 * Serial UID automatically generated
	 */
	private static final long serialVersionUID = -8780066547871491043L;
	
	
	
	public TitleSeparator(String title) {
		// Column 2 is only a 1dlu gap, so the separator goes in column 3.
		this.setLayout(new FormLayout("pref, 1dlu, pref:grow", "pref"));
		
		this.add(new JLabel(title), CC.xy(1,1));
		this.add(new JSeparator(), CC.xy(3,1,"fill, center"));
	}
	
}
