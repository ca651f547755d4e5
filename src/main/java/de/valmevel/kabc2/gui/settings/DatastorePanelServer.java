package de.valmevel.kabc2.gui.settings;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.valmevel.tools.gui.documents.IntegerDocument;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.prefs.Preferences;

import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.UIManager;

/**
 * Panel for the connection to the data server, read by ServerStore.
 */
public class DatastorePanelServer extends SettingsPanel {
	private static final long serialVersionUID = 7675676851783549599L;
	private final Preferences prefs;
	private final int standardPort;
	private final JTextField ip=new JTextField(15);
	private final JTextField port=new JTextField(5);
	private final JPasswordField password=new JPasswordField(15);
	/**
	 * Shows that the connection is lost.
	 */
	private final JLabel status=new JLabel();
	
	/**
	 * Creates the panel with the stored connection settings.
	 * @param prefs preferences holding the connection settings
	 * @param standardPort the port used when none is stored
	 * @param error whether the panel is shown after a failed connection
	 */
	public DatastorePanelServer(Preferences prefs, int standardPort, boolean error) {
		this.prefs=prefs;
		this.standardPort=standardPort;
		port.setDocument(new IntegerDocument(port, 5, 65535));
		ip.setText(prefs.get("ip", "localhost"));
		port.setText(prefs.getInt("port", standardPort)+"");
		password.setText(prefs.get("password", "TOKEN"));
		status.setBackground(WARNING);
		if (error)
			setNotConnected();
		
		CellConstraints cc=new CellConstraints();
		PanelBuilder builder=new PanelBuilder(new FormLayout("3dlu, right:pref, 3dlu, pref:grow, 3dlu",
				"8dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 8dlu, pref, 3dlu"),this);
		builder.add(new TitleSeparator("Datenserver"), cc.xyw(2, 2, 3, "fill, center"));
		builder.addLabel("IP-Adresse", cc.xy(2, 4, "right, center"));
		builder.add(ip, cc.xy(4, 4, "left, center"));
		builder.addLabel("Port", cc.xy(2, 6, "right, center"));
		builder.add(port, cc.xy(4, 6, "left, center"));
		builder.addLabel("Passwort", cc.xy(2, 8, "right, center"));
		builder.add(password, cc.xy(4, 8, "left, center"));
		builder.add(status, cc.xyw(2, 10, 3, "center, center"));
	}
	
	/**
	 * Shows that the connection to the data server is lost.
	 */
	public void setNotConnected() {
		status.setText("Es besteht keine Verbindung zum Datenserver.");
		status.setOpaque(true);
		status.repaint();
	}

	@Override
	public HashMap<String, String> getSettings() {
		HashMap<String,String> map=new LinkedHashMap<String,String>();
		map.put("ip", ip.getText());
		map.put("port", port.getText());
		map.put("password", new String(password.getPassword()));
		map.put("location", "1");
		map.put("serverChange", (prefs.getLong("serverChange", 0)+1)+"");
		return map;
	}

	@Override
	public boolean check() {
		boolean valid=true;
		JTextField[] fields={ip, port};
		for (JTextField field : fields) {
			field.setBackground(field.getText().length()>0 ? UIManager.getColor("TextField.background") : WARNING);
			valid&=field.getText().length()>0;
		}
		return valid;
	}

	@Override
	public void reset() {
		ip.setText("localhost");
		port.setText(standardPort+"");
		password.setText("TOKEN");
	}

	@Override
	public void stopPendingActions() {
		
	}

}
