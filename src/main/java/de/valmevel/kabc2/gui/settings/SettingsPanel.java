package de.valmevel.kabc2.gui.settings;

import java.awt.Color;
import java.util.HashMap;

import javax.swing.JPanel;

/**
 * Generic base class for all settings panels
 */
public abstract class SettingsPanel extends JPanel {

	
	/**
	 * {@link Color} instance that symbolizes a color for warnings
	 */
	protected final Color WARNING = new Color(255, 205, 225);
	/**
	 * Serial UID automatically generated
	 */
	private static final long serialVersionUID = -4737938171311358882L;
	
	
	
	/**
	 * Return a representative {@link HashMap} that can be written into the preferences.
	 * @return map of preference keys to values
	 */
	public abstract HashMap<String,String> getSettings();

	
	
	/**
	 * Check whether the current settings are valid
	 * @return true for valid settings
	 */
	public abstract boolean check();
	
	
	
	/**
	 * Reset the current state itself
	 */
	public abstract void reset();
	
	
	/**
	 * Try to finalize all asynchronous and possibly blocking actions
	 */
	public abstract void stopPendingActions();
	
}
