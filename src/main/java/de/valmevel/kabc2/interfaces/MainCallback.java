package de.valmevel.kabc2.interfaces;

import java.io.File;

import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Interface that has to be implemented by the root element.
 *
 */
public interface MainCallback {
	
	
	/**
	 * Create a new person
	 */
	public void newPerson();
	
	
	/**
	 * Administrate persons
	 */
	public void personAdministration();
	
	
	/**
	 * Test for new updates
	 */
	public void checkForUpdates();
	
	
	/**
	 * Back-operation
	 */
	public void back();
	
	
	/**
	 * Display the protocol with the given id.
	 * @param id identifier of the protocol
	 */
	public void displayProtocol(long id);
	
	
	/**
	 * Display the help panel
	 */
	public void help();

	
	/**
	 * Start the saving process of the given data to {@link File}
	 * @param destination target file
	 * @param ids identifiers of the data to save
	 * @return true on success
	 */
	public boolean save(File destination, long[] ids);
	
	
	/**
	 * Start calculator
	 */
	public void calculator();
	
	
	/**
	 * Start aggregation dialog
	 */
	public void aggregate(long ids[]);
	
	
	/**
	 * About menu
	 */
	public void about();
	
	
	
	public void end();
	
	
	
	/**
	 * content is the panel to show; with savePanel set it is also the panel that back() returns to.
	 */
	public void updateLayout(JPanel content, boolean savePanel);
	
	
	
	public JPanel getContentPane();
	
	
	public JFrame getFrame();
	
	
	
	/**
	 * source is the database file to import; like save(), the result reports the outcome.
	 */
	public boolean importDataBase(File source);
	
	
	
	public void chart();
	
	
	
	public void copyDraft(long id);
	
	
	
	/**
	 * Like displayProtocol and copyDraft, these take a single identifier.
	 */
	public void administratePerson(long id);
	
	
	
	public void administrateSession(long id);
	
	
	
	public void settings();
	
	
	
	public void backup();
	
	
	public void restore();
	
	
	public void transfer();
}
