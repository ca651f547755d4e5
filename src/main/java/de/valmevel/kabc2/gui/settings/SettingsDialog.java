package de.valmevel.kabc2.gui.settings;

import com.jgoodies.forms.builder.ButtonBarBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.valmevel.icons.IconManager;
import de.valmevel.kabc2.computation.DatabaseConnector;
import de.valmevel.kabc2.data.TestLabel;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.prefs.BackingStoreException;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

/**
 * Dialog that collects all possible settings. 
 *
 */
public class SettingsDialog extends JDialog {

	
	/**
	 * Serial UID automatically generated
	 */
	private static final long serialVersionUID = 3087699985476485459L;
	/**
	 * Holds all generated instances of panels
	 */
	private final SettingsPanel[] panels = new SettingsPanel[2];
	/**
	 * Main user interface element
	 */
	private final JTabbedPane tPane;
	
	
	
	
	/**
	 * CTOR with extra parameters for the {@link DataStore} component.
	 * @param parent frame the dialog is positioned relative to
	 * @param standardPort port passed to the {@link DataStore} panel
	 * @param error whether the {@link DataStore} panel is shown in error state
	 */
	public SettingsDialog(JFrame parent, int standardPort, boolean error) {
		// Modal dialog, so setVisible(true) at the end of this constructor blocks until the dialog
		// is closed.
		super(parent, "Einstellungen", true);
		
		// Stays set while the dialog is open; only close() clears it, so every way out must go
		// through close().
		TestLabel.blockDialog = true;
		
		// The window's close button is routed through close() so pending actions stop and
		// blockDialog is cleared.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {

			@Override
			public void windowClosing(WindowEvent e) {
				close();
			}
			
		});
		
		this.setName("Einstellungen");
		
		try {
			this.setIconImage(IconManager.getImageIcon("settings_small.png").getImage());
		} catch(Exception e) {
			
		}
		
		tPane = new JTabbedPane();
		
		
		panels[0] = new BasicSettingsPanel();
		panels[1] = new DataStore(standardPort, error);
		
		tPane.addTab(panels[0].getName(), panels[0]);
		tPane.addTab(panels[1].getName(), panels[1]);
		
		// An error opens the dialog on the DataStore tab (index 1).
		if(error) {
			tPane.setSelectedIndex(1);
		}
		
		JButton save = new JButton("Übernehmen");
		save.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				save();
			}
			
		});
		
		JButton reset = new JButton("Zurücksetzen");
		reset.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				for(int i = 0; i < panels.length; i++) {
					panels[i].reset();
				}
			}
			
		});
		
		JButton close = new JButton("Schließen");
		close.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				close();
			}
			
		});
		
		JLabel title = new JLabel("Einstellungen");
		title.setFont(new Font("Dialog", Font.BOLD, 16));
		
		CellConstraints cc = new CellConstraints();
		
		JPanel contentPane = new JPanel();
		contentPane.setLayout(new FormLayout("10px, pref:grow, 10px", "10px, pref, 10px, pref:grow, 10px, pref, 10px"));
		
		contentPane.add(title, cc.xy(2,2,"center, center"));
		contentPane.add(tPane, cc.xy(2,4,"fill, fill"));
		contentPane.add(new ButtonBarBuilder().addButton(close, reset, save).build(), cc.xy(2,6,"center, center"));
		
		
		setContentPane(contentPane);
		
		try {
			// Overrides the icon set above when this resource loads; a failed load keeps the
			// earlier icon.
			this.setIconImage(new ImageIcon(this.getClass().getResource("/de/valmevel/kabc2/gui/settings.png")).getImage());
		} catch(Exception e) {
			
		}
		
		// parent must be non-null here, although super() accepts null.
		int posY = parent.getY() + 50;
		int posX = parent.getX() + 50;
		
		setLocation(posX, posY);
		
		this.setPreferredSize(new Dimension(550,600));
		
		pack();
		
		setVisible(true);
	}
	
	
	
	/**
	 * Save the current settings
	 */
	private void save() {
		boolean success = true;
		
		// Every panel is checked, not just up to the first failure, and the tab of the first
		// failing panel is selected.
		for(int i = 0; i < panels.length; i++) {
			if(!panels[i].check()) {
				if(success) {
					tPane.setSelectedIndex(i);
				}
				success = false;
			}
		}
		
		if(!success) {
			Toolkit.getDefaultToolkit().beep();
			return;
		}
		
		// Only reached when all panels pass check(), so no partial set of settings is written.
		String serverChange = null;
		for(int i = 0; i < panels.length; i++) {
			HashMap<String,String> map = panels[i].getSettings();
			if(map.containsKey("serverChange")) serverChange = map.remove("serverChange");
			
			for(String key : map.keySet()) {
				TestLabel.PREFS.put(key, map.get(key));
			}
		}
		
		// A missing "location" reads as 0, the local store; the switch to a server runs
		// synchronously under a wait cursor.
		if(TestLabel.PREFS.getInt("location", 0) > 0) {
			setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			DatabaseConnector.getConnector().setServerDatastore(TestLabel.PREFS.getInt("location", 0));
			setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		} else {
			DatabaseConnector.getConnector().setLocalDatastore();
		}
		// Written once the switch has ended, so that its listeners read the location the switch left.
		if(serverChange != null) TestLabel.PREFS.put("serverChange", serverChange);
		
		// A flush failure is only printed; the dialog still closes and the values stay in PREFS.
		try {
			TestLabel.PREFS.flush();
		} catch(BackingStoreException e) {
			
			e.printStackTrace();
		}
		
		close();
	}
	
	
	/**
	 * Close the dialog
	 */
	private void close() {
		for(int i = 0; i < panels.length; i++) {
			panels[i].stopPendingActions();
			panels[i].setVisible(false);
		}
		TestLabel.blockDialog = false;
		setVisible(false);
		dispose();
	}
	
	
	public DatastorePanelServer getDataStore() {
		// Throws ClassCastException if the store panel of slot 1 is not a DatastorePanelServer.
		return (DatastorePanelServer) ((DataStore) panels[1]).getStore();
	}
	
}
