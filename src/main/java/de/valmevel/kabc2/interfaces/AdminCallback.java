package de.valmevel.kabc2.interfaces;

import javax.swing.JPanel;

/**
 * Callback functionality for the {@link AdministrationPanel}
 *
 */
public interface AdminCallback {
	
	
	/**
	 * Return to the main screen
	 */
	public void back();
	
	
	/**
	 * Return the main editor panel for manipulating the data
	 * @return editor panel
	 */
	public JPanel getEditorPanel();
	
	
	/**
	 * Start administration of the item with the given identifier.
	 * 
	 * @param id identifier
	 */
	public void administration(long id);
	
}
