package de.valmevel.kabc2.gui.settings;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Panel for the connection to a database management system (MySQL/MariaDB, PostgreSQL, SQL Server or H2),
 * read by ServerStore2.
 */
public class DatastorePanelDBMS extends SettingsPanel {
	private static final long serialVersionUID = 7275476999338367384L;
	private final Preferences prefs;
	private final JTextField url=new JTextField(30);
	private final JTextField username=new JTextField(15);
	private final JPasswordField password=new JPasswordField(15);
	private final JButton testButton=new JButton("Verbindung testen");
	/**
	 * Shows the state of the connection and the outcome of the connection test.
	 */
	private final JLabel status=new JLabel();
	/**
	 * Shows {@link ConnectionTest#INFO}, or the reason of a failed connection test.
	 */
	private final JEditorPane info=new JEditorPane("text/html", ConnectionTest.INFO);
	/**
	 * The running connection test, or null.
	 */
	private Thread test=null;
	
	/**
	 * Creates the panel with the stored connection settings.
	 * @param prefs preferences holding the connection settings
	 * @param error whether the panel is shown after a failed connection
	 */
	public DatastorePanelDBMS(Preferences prefs, boolean error) {
		this.prefs=prefs;
		url.setText(prefs.get("dbconnection", "jdbc:h2:tcp://localhost/~/test"));
		username.setText(prefs.get("dbusername", ""));
		password.setText(prefs.get("dbpassword", ""));
		status.setOpaque(true);
		if (error)
			showStatus("Es konnte keine Verbindung zur Datenbank hergestellt werden.", false);
		info.setEditable(false);
		info.setCaretPosition(0);
		testButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				testConnection();
			}
			
		});
		
		CellConstraints cc=new CellConstraints();
		PanelBuilder builder=new PanelBuilder(new FormLayout("3dlu, right:pref, 3dlu, pref:grow, 3dlu",
				"8dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 8dlu, pref, 3dlu, fill:50dlu:grow, 3dlu"),this);
		builder.add(new TitleSeparator("Verbindung"), cc.xyw(2, 2, 3, "fill, center"));
		builder.addLabel("Datenbank-URL", cc.xy(2, 4, "right, center"));
		builder.add(url, cc.xy(4, 4, "fill, center"));
		builder.addLabel("Benutzername", cc.xy(2, 6, "right, center"));
		builder.add(username, cc.xy(4, 6, "left, center"));
		builder.addLabel("Passwort", cc.xy(2, 8, "right, center"));
		builder.add(password, cc.xy(4, 8, "left, center"));
		builder.add(testButton, cc.xy(2, 10, "right, center"));
		builder.add(status, cc.xy(4, 10, "left, center"));
		builder.add(new TitleSeparator("Hinweise"), cc.xyw(2, 12, 3, "fill, center"));
		// The small preferred size lets the hints wrap in the width the other rows take.
		JScrollPane scroll=new JScrollPane(info);
		scroll.setPreferredSize(new Dimension(100, 100));
		builder.add(scroll, cc.xyw(2, 14, 3, "fill, fill"));
	}
	
	/**
	 * Tests the connection with the entered settings in a thread of its own and shows the result.
	 */
	private void testConnection() {
		stopPendingActions();
		testButton.setEnabled(false);
		showStatus("Die Verbindung wird getestet ...", true);
		final String u=url.getText(), n=username.getText(), p=new String(password.getPassword());
		test=new Thread() {
			@Override
			public void run() {
				final String result=ConnectionTest.test(u, n, p);
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						if (result.equals("")) {
							showStatus("Die Verbindung war erfolgreich.", true);
							info.setText(ConnectionTest.INFO);
						} else {
							showStatus("Der Verbindungstest war nicht erfolgreich.", false);
							info.setText(result);
						}
						info.setCaretPosition(0);
						testButton.setEnabled(true);
					}
				});
			}
		};
		test.start();
	}
	
	private void showStatus(String text, boolean ok) {
		status.setText(text);
		status.setBackground(ok ? getBackground() : WARNING);
	}

	@Override
	public HashMap<String, String> getSettings() {
		HashMap<String,String> map=new LinkedHashMap<String,String>();
		map.put("dbconnection", url.getText());
		map.put("dbusername", username.getText());
		map.put("dbpassword", new String(password.getPassword()));
		map.put("location", "2");
		map.put("serverChange", (prefs.getLong("serverChange", 0)+1)+"");
		return map;
	}

	@Override
	public boolean check() {
		boolean valid=url.getText().length()>0;
		url.setBackground(valid ? UIManager.getColor("TextField.background") : WARNING);
		return valid;
	}

	@Override
	public void reset() {
		url.setText("jdbc:h2:tcp://localhost/~/test");
		username.setText("");
		password.setText("");
	}

	@Override
	public void stopPendingActions() {
		if (test!=null)
			test.interrupt();
		test=null;
	}

}
