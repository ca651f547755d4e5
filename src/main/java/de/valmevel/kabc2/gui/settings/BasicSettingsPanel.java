/*
 * Builds the general settings tab from TestLabel.PREFS in the constructor: a viewer choice, three
 * report-section checkboxes and a password entered twice. getSettings turns the controls back into
 * a string map under the same preference keys. On the way it replaces a new or clear-text password
 * with a salted PBKDF2 string. matches lets other code test an entered password against either
 * stored form. check rejects differing password fields and so should pass before the map is used,
 * while reset turns all checkboxes on, selects the first viewer entry and clears the password.
 */
package de.valmevel.kabc2.gui.settings;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.valmevel.kabc2.data.TestLabel;

import java.awt.Dimension;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

public class BasicSettingsPanel extends SettingsPanel{
	private static final long serialVersionUID = -2299399232891313044L;
	/**
	 * Row captions in the same order as the keys analysis2, analysis3 and analysis4 used in the
	 * constructor and in getSettings; the three arrays must stay aligned by index.
	 */
	private final String[] reportLabels={"Anamnese und Kommentare (S. 2)",
			"St\u00e4rken und Schw\u00e4chen (S. 3)",
			"Kurzbericht (S. 4)"};
	private final JCheckBox[] reportCheckbox=new JCheckBox[reportLabels.length];
	private final JComboBox viewerBox=new JComboBox(new String[]{"interne Anzeige","externes Programm"});
	private final CellConstraints cc=new CellConstraints();
	private final JPasswordField[] pswd={new JPasswordField(10),new JPasswordField(10)};
	/**
	 * Starts a stored password hash; a stored password without it was saved in clear text.
	 */
	private static final String HASH="PBKDF2:";
	
	public BasicSettingsPanel() {
		setName("Allgemein");
		this.viewerBox.setPreferredSize(new Dimension(250,20));
		this.viewerBox.setSelectedIndex(TestLabel.PREFS.getInt("viewer", 1));
		String[] keys={"analysis2","analysis3","analysis4"};
		for (int i=0;i<keys.length;i++) {
			reportCheckbox[i]=new JCheckBox();
			this.reportCheckbox[i].setSelected(TestLabel.PREFS.getBoolean(keys[i], true));
		}

		// Content goes in columns 2 and 4 with gap columns between. The section checkboxes take
		// rows 8, 10 and 12 (8+i*2), so the password separator follows at row 14 and the notice at
		// row 20.
		PanelBuilder reportBuilder=new PanelBuilder(new FormLayout("3dlu, pref:grow, 3dlu, pref:grow, 3dlu",
				"8dlu, pref, 3dlu, pref,  8dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 10dlu"),this);
		reportBuilder.addSeparator("Darstellung", cc.xyw(2, 2, 3, "fill, center"));
		reportBuilder.addLabel("Darstellung des Protokolls", cc.xy(2, 4, "right, center"));
		reportBuilder.add(viewerBox, cc.xy(4, 4, "left, center"));
		reportBuilder.addSeparator("Protokollabschnitte", cc.xyw(2, 6, 3, "fill, center"));	
		for (int i=0;i<this.reportLabels.length;i++) {
			reportBuilder.addLabel(reportLabels[i],cc.xy(2, 8+(i*2), "right, center"));
			reportBuilder.add(reportCheckbox[i],cc.xy(4, 8+(i*2), "left, center"));
		}
		reportBuilder.addSeparator("Passwort", cc.xyw(2, 14, 3, "fill, center"));
		reportBuilder.addLabel("Passwort", cc.xy(2, 16, "right, center"));
		reportBuilder.add(pswd[0],cc.xy(4, 16,"left, center"));
		reportBuilder.addLabel("Passwort (Wdh.)", cc.xy(2, 18, "right, center"));
		reportBuilder.add(pswd[1],cc.xy(4, 18,"left, center"));
		// The stored value, whether hash or clear text, goes into both fields. An untouched form
		// then still passes check, and getSettings can recognise the password as unchanged.
		if (!TestLabel.PREFS.get("pswd", "").equals("")) {
			pswd[0].setText(TestLabel.PREFS.get("pswd", ""));
			pswd[1].setText(TestLabel.PREFS.get("pswd", ""));
			reportBuilder.addLabel("Es ist ein Passwort gesetzt.", cc.xyw(2, 20, 3, "center, center"));
		}
	}

	@Override
	public HashMap<String,String> getSettings() {
		String[] keys={"analysis2","analysis3","analysis4"};
		HashMap<String,String> prefs=new HashMap<String,String>();
		prefs.put("viewer", this.viewerBox.getSelectedIndex()+"");
		for (int i=0;i<this.reportCheckbox.length;i++)
			prefs.put(keys[i], this.reportCheckbox[i].isSelected()+"");
		String password=new String(pswd[0].getPassword());
		String stored=TestLabel.PREFS.get("pswd", "");
		// An unchanged field equal to a stored PBKDF2 string is kept as is. Anything else is
		// hashed with a fresh 16-byte salt, including an unchanged clear-text password, so saving
		// once converts old entries.
		if (!password.equals(stored) || !stored.startsWith(HASH)) {
			byte[] salt=new byte[16];
			new SecureRandom().nextBytes(salt);
			password=hash(password, salt);
		}
		prefs.put("pswd", password);
		return prefs;
	}

	/**
	 * @param stored the stored password, hashed or in clear text
	 * @param password the entered password
	 * @return whether the entered password is the stored one
	 */
	public static boolean matches(String stored, String password) {
		if (!stored.startsWith(HASH))
			return stored.equals(password);
		// The salt is the hex between the prefix and the next colon. It is hashed again with the
		// entered password, and the whole resulting string is compared with the stored one.
		return stored.equals(hash(password, HexFormat.of().parseHex(stored, HASH.length(), stored.indexOf(':', HASH.length()))));
	}

	/**
	 * @return the stored form of the password: prefix, salt and PBKDF2 hash, or the empty string for no password
	 */
	private static String hash(String password, byte[] salt) {
		if (password.equals(""))
			return password;
		try {
			// 210000 iterations give a 256-bit key. With the 16-byte salt the result is the
			// prefix, 32 hex digits, a colon and 64 hex digits.
			byte[] key=SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(new PBEKeySpec(password.toCharArray(), salt, 210000, 256)).getEncoded();
			return HASH+HexFormat.of().formatHex(salt)+":"+HexFormat.of().formatHex(key);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public boolean check() {
		boolean pswdCheck=this.comparePasswords();
		if (!pswdCheck)
			JOptionPane.showMessageDialog(this, "Die Passw\u00f6rter sind nicht identisch.", "Passwort", JOptionPane.ERROR_MESSAGE);
		return pswdCheck;
	}

	@Override
	public void reset() {
		for (int i=0;i<this.reportCheckbox.length;i++)
			reportCheckbox[i].setSelected(true);
		this.viewerBox.setSelectedIndex(0);
		this.pswd[0].setText("");
		this.pswd[1].setText("");
	}

	@Override
	public void stopPendingActions() {
		
	}
	
	private boolean comparePasswords() {
		char[] p1=pswd[0].getPassword();
		char[] p2=pswd[1].getPassword();
		return Arrays.equals(p1, p2);
	}

}
