package de.valmevel.kabc2.gui.settings;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;

import de.valmevel.kabc2.data.TestLabel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Panel for editing the database location options.
 */
public class DataStore extends SettingsPanel {
	private static final long serialVersionUID = -2148239002615918016L;
	private final JComboBox<String> location=new JComboBox<String>(new String[]{"nur lokal","Pearson-Datenserver","Datenbank-Management-System"});
	/**
	 * The port passed on to the data server panel.
	 */
	private int standardPort;
	
	/**
	 * The panel with settings dependent on the database type.
	 */
	private SettingsPanel store=null;
	private JPanel panel=new JPanel(new BorderLayout());
	
	/**
	 * Creates the panel.
	 * @param standardPort the port passed on to the data server panel
	 * @param error error flag passed on to the connection panels
	 */
	public DataStore(int standardPort,final boolean error) {
		setName("Datenbank");
		this.standardPort=standardPort;
		location.setPreferredSize(new Dimension(250,20));
		this.setLayout(new FormLayout("3dlu, pref, 3dlu, pref:grow, 3dlu","3dlu, pref, 3dlu, pref:grow, 3dlu"));
		this.add(new JLabel("Speicherort"),CC.xy(2, 2,"right, center"));
		this.add(location, CC.xy(4, 2, "left, center"));
		this.add(panel,CC.xyw(2, 4, 3,"fill, fill"));
		location.setSelectedIndex(TestLabel.PREFS.getInt("location", 0));
		location.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				displayConnection(error);
			}
			
		});
		displayConnection(error);
	}
	
	/**
	 * Displays the connection options as stated by the location combobox.
	 * @param error error flag passed on to the connection panels
	 */
	private void displayConnection(boolean error) {
		if (location.getSelectedIndex()==0) {
			panel.setVisible(false);
			panel.removeAll();
			store=null;
			panel.revalidate();
		} else {
			if (location.getSelectedIndex()==1) {
				panel.removeAll();
				store=new DatastorePanelServer(TestLabel.PREFS,standardPort,error);
				panel.add(store,BorderLayout.CENTER);
				panel.revalidate();
				panel.setVisible(true);
				
				JOptionPane.showMessageDialog(JFrame.getFrames()[0], "Der Betrieb des Auswertungsprogramms mit dem Datenserver ist veraltet und\n"+
				"funktioniert nicht mehr stabil. Bitte verwenden Sie ein Datenbank-System,\n"+
				"oder steigen Sie auf ein solches um, falls Sie aktuell den Datenserver ver-\n"+
				"wenden.\n\n"+
				"Es stehen Ihnen hierf\u00fcr unter dem Listenpunkt 'Datenbank-Management-System' \n"+
				"Verbindungen zu MySQL, MariaDB, H2 oder PostgreSQL zur Verf\u00fcgung.", "Datenserver veraltet", JOptionPane.WARNING_MESSAGE);
			} else {
				if (location.getSelectedIndex()==2) { //DBMS
					panel.removeAll();
					store=new DatastorePanelDBMS(TestLabel.PREFS,error);
					panel.add(store,BorderLayout.CENTER);
					panel.revalidate();
					panel.setVisible(true);
				}
			}
		}		
	}

	/**
	 * @return the panel with the settings of the chosen database type, or null for the local database
	 */
	public SettingsPanel getStore() {
		return store;
	}

	@Override
	public HashMap<String, String> getSettings() {
		if (store!=null)
			return store.getSettings();
		HashMap<String,String> map=new HashMap<String,String>();
		map.put("location", "0");
		if (!TestLabel.PREFS.get("location", "0").equals("0")) {
			long serverChange=TestLabel.PREFS.getLong("serverChange", 0);
			map.put("serverChange", (serverChange+1)+"");
		}
		return map;
	}

	@Override
	public boolean check() {
		if (store!=null)
			return store.check();
		return true;
	}

	@Override
	public void reset() {
		if (store!=null)
			store.reset();
	}

	@Override
	public void stopPendingActions() {
		
	}

}
