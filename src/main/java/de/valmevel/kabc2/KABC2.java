/*
 * Acts as the controller behind the main window. At startup it shows the window and a centered
 * waiting panel, and asks for the stored password if one is set. A background thread then sends
 * standard error to a log file, opens the database and preloads norms, and it queues the person
 * administration on the event thread. Afterwards the window calls back into this object for each
 * menu action, and most actions end by swapping the frame's content panel. Persons and their
 * sessions leave and enter as a stream of serialized DataContainer objects, with class names
 * filtered on import. backupPanel holds what back() shows again, and end() saves window geometry
 * and closes the log streams before exiting.
 */
package de.valmevel.kabc2;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.valmevel.icons.IconManager;
import de.valmevel.kabc2.computation.Aggregator;
import de.valmevel.kabc2.computation.DatabaseConnector;
import de.valmevel.kabc2.computation.DraftGenerator;
import de.valmevel.kabc2.computation.NormCalculator;
import de.valmevel.kabc2.data.DataContainer;
import de.valmevel.kabc2.data.Person;
import de.valmevel.kabc2.data.PersonLabel;
import de.valmevel.kabc2.data.TestLabel;
import de.valmevel.kabc2.data.TestSession;
import de.valmevel.kabc2.gui.ApplicationFrame;
import de.valmevel.kabc2.gui.DataSelection;
import de.valmevel.kabc2.gui.administration.DataTransfer;
import de.valmevel.kabc2.gui.administration.PersonAdministration;
import de.valmevel.kabc2.gui.dataentry.DataEntryPanel;
import de.valmevel.kabc2.gui.normcalculator.Evaluation;
import de.valmevel.kabc2.gui.normcalculator.NormFrame;
import de.valmevel.kabc2.gui.profile.ChartManager;
import de.valmevel.kabc2.gui.report.ReportGenerator;
import de.valmevel.kabc2.gui.report.ReportViewer;
import de.valmevel.kabc2.gui.settings.BasicSettingsPanel;
import de.valmevel.kabc2.gui.settings.SettingsDialog;
import de.valmevel.kabc2.help.HelpManager;
import de.valmevel.kabc2.interfaces.MainCallback;
import de.valmevel.tools.downloadmanager.DownloadInterface;
import de.valmevel.tools.file.FileDialog;
import de.valmevel.tools.file.FileUtil;
import de.valmevel.tools.gui.Message;
import de.valmevel.tools.gui.MultiLineToolTipUI;
import de.valmevel.tools.gui.WaitingPanel;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.color.ColorSpace;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.PrintStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;
import java.util.prefs.Preferences;

import javax.help.JHelp;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.html.HTMLEditorKit;

/**
 * Diese Klasse wird von {@link ApplicationFrame} benutzt, um alle Aktionen durchzuführen, die von 
 * der Anwendung gestartet werden.
 * 
 */
public class KABC2 implements MainCallback, DownloadInterface, PreferenceChangeListener {
		
	public static final boolean DEMO = false;
	
	/**
	 * Major, minor and patch numbers, joined with dots in the about box; for example {1, 3, 6} is
	 * shown as 1.3.6.
	 */
	private final int[] VERSION = { 1, 3, 6 };
	/**
	 * Opened in the browser by checkForUpdates, and also shown in its error message so the user
	 * can open it by hand.
	 */
	private final String HOMEPAGE = "https://www.testsoftware.example/kabc2.html";
	
	private final ApplicationFrame frame;
	/**
	 * Panel that back() restores. It is replaced only when updateLayout is called with savePanel
	 * true, so back() before any such call shows this empty panel.
	 */
	private JPanel backupPanel = new JPanel();
	
	/**
	 * Both streams are set by configurePath on the background thread and stay null if the log file
	 * cannot be opened; end() flushes and closes them and ignores any exception.
	 */
	private FileOutputStream fileErrorStream;
	private PrintStream errorStream;
	
	
	/**
	 * Runs on the event thread (see main). Window setup, password check and panel switch happen
	 * there, while database loading runs on a separate thread so the waiting panel stays visible.
	 */
	public KABC2() {
		
		frame = new ApplicationFrame(this);
		// The wait cursor stays on until the queued person administration resets it at the end of
		// startup.
		this.setWaitingCursor(true);
		
		// Fenster-Einstellungen:
		try {
			frame.setMinimumSize(new Dimension(600, 500));
			
			frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
		
			frame.pack();
			frame.validate();			
			frame.setVisible(true);
		}
		catch(Exception e) {
			e.printStackTrace();
			
			String text = "Das Anwendungsfenster konnte nicht gestartet werden.";
			Message.displayError(frame, "Fehler bei der Initialisierung!", text, e);
			
			// Returning here skips tooltip setup, the password check and database loading; the
			// frame object remains, but nothing else is started.
			return;						
		}
		
		// Tooltip initialisiseren, damit Einstellungen auch beim ersten Aufruf auf jeden Fall gelten: 
		MultiLineToolTipUI.setMaximumWidth(300);
		MultiLineToolTipUI.initialize();
		
		// Tooltips langsamer ausblenden
		ToolTipManager.sharedInstance().setDismissDelay(15000);
		
		this.setWaitingCursor(true);
		
		// Wartebildschirm hinzufuegen, solange die Datenbank geladen wird:
		JPanel bPanel = new JPanel(
			new FormLayout("0px:grow, pref, 0px:grow", "0px:grow, pref, 0px:grow")
		);
		// Empty growing rows and columns around the pref-sized cell (2, 2) keep the waiting panel
		// centered at any window size.
		CellConstraints cc = new CellConstraints();
		bPanel.add(new WaitingPanel(true, "Die Datenbank wird initialisiert..."), cc.xy(2, 2));
		
		frame.changePanel(bPanel);
		
		// PreferenceListener aktivieren:
		TestLabel.PREFS.addPreferenceChangeListener(this);
		
		// Passwort abfragen:
		this.checkPassword();
		
		// IM THREAD: Immer als erstes Fenster erscheint die Personenverwaltung
		new Thread() {
			// configurePath runs first, so stack traces printed while the database opens already
			// go to error.log.
			@Override
			public void run() {
				
				// Pfad fuer die Logdatei setzen:
				KABC2.this.configurePath();
				
				// Datenbank laden
				DatabaseConnector.getInstance();
				// A stored location of 0 is the default; the same preference decides below whether
				// data transfer is enabled (any value above 0).
				DatabaseConnector.getConnector().setLocation(TestLabel.PREFS.getInt("location", 0));
				
				// Personenverwaltung im Event-Thread aufrufen
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						// Swing components are changed only on the event thread, hence
						// invokeLater. NormCalculator.initializeNorms runs afterwards on this
						// background thread, so the person administration may appear while norms
						// are still loading.
						KABC2.this.personAdministration();	
						
						// Cursor zuruecksetzen:
						KABC2.this.setWaitingCursor(false);
					}
				});
				
				// Normwerte vorladen:
				NormCalculator.initializeNorms();
			}
		}.start();
		
		// Executed right after the thread is started, without waiting for the database to load.
		frame.setDataTransferEnabled((TestLabel.PREFS.getInt("location", 0) > 0));
	}
	
	/**
	 * An empty stored value means no password and returns at once. Otherwise a modal dialog with
	 * OK and Abbrechen is shown. Index 0 is OK; any other result, including closing the dialog
	 * (-1), exits the program. A wrong entry calls this method again, so the dialog repeats with
	 * no limit until a match or cancel. The comparison is whatever BasicSettingsPanel.matches
	 * accepts.
	 */
	private void checkPassword() {
		
		// Passwort laden:
		String pswd = TestLabel.PREFS.get("pswd", "");
		
		if(pswd.equals("")) return;
		else {
			// Passwort-Dialog anzeigen:
			JPanel panel = new JPanel();
			JLabel label = new JLabel("Bitte geben Sie das Passwort ein:");
			JPasswordField pass = new JPasswordField(10);
			
			pass.requestFocus();
			
			panel.add(label);
			panel.add(pass);
			String[] options = new String[] {"OK", "Abbrechen"};
			int option = JOptionPane.showOptionDialog(
				this.frame, panel, "Passwort", JOptionPane.YES_NO_CANCEL_OPTION, 
				JOptionPane.QUESTION_MESSAGE, null, options, options[0]
			);
			
			if(option == 0) {
				String password = new String(pass.getPassword());
				if(BasicSettingsPanel.matches(pswd, password)) {
					// Passwort korrekt. Fahre fort:
				}
				else {
					// Passwort falsch, neuer Versuch:
					checkPassword();
				}
			}
			else {
				System.exit(0);
			}
		}
	}
	
	/**
	 * Called once from the startup thread. mkdir creates only the last directory level; if the
	 * file cannot be opened, the stack trace goes to the old standard error and the streams stay
	 * null.
	 */
	private void configurePath() {
		
		// Basis-Pfad der Anwendung ermitteln:
		String userDirectory = TestLabel.getUserDir();
		
		if(!new File(userDirectory).exists()) new File(userDirectory).mkdir();
		
		// FileOutputStream zum dauerhaften Speichern erzeugen ...
		try {
			// Opened in append mode, so error.log keeps growing across program runs.
			fileErrorStream = new FileOutputStream(userDirectory+File.separator+"error.log", true);
			errorStream = new PrintStream(fileErrorStream);
			// From here on every printStackTrace in this class writes into error.log.
			System.setErr(errorStream);
		}
		catch(FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns false for a null file, or after an IOException, which includes a rejected class
	 * name. Persons inserted before such an error stay in the database. A person counts as a
	 * duplicate only if the label built below equals, character for character, an entry of
	 * labelList. For example, first name Anna, last name Beispiel and getBirthDay(2), (1), (0) of
	 * 5, 3 and 2010 give "Anna Beispiel (geboren am 5.3.2010)".
	 */
	@Override
	public boolean importDataBase(File file) {
		
		if(file == null) return false;
		
		// Liste aller Personen in der Datenbank ermitteln:
		ArrayList<PersonLabel> pl = DatabaseConnector.getInstance().getPersonLabels();
		ArrayList<String> labelList = new ArrayList<String>(pl.size());
		for(int i = 0; i < pl.size(); i++)
			labelList.add(pl.get(i).getLabel()+" (geboren am " + pl.get(i).getBirthday() +")");
		
		
		// Jetzt: Datei einlesen
		try (FileInputStream fs = new FileInputStream(file)) {		
			// Every class name in the stream passes isImportableClass before it is resolved. A
			// rejected name throws InvalidClassException, an IOException, which ends the import
			// through the outer catch.
			ObjectInputStream in = new ObjectInputStream(fs) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					if(!isImportableClass(desc.getName())) {
						throw new InvalidClassException(desc.getName(), "Klasse ist im Datenformat nicht vorgesehen");
					}
					return super.resolveClass(desc);
				}
			};
			
			boolean eof = false;
			int number = 0;
			
			// Reading stops at the first EOFException or after 1,000,000 objects. number counts
			// every read, including skipped or ignored objects.
			while(!eof && number < 1000000) {
				try {
					number++;
					// Objects that are not a DataContainer, or that have a null person, are read
					// and then ignored.
					Object o = in.readObject();				
					if(o instanceof DataContainer) {				
						if(((DataContainer)o).getPerson() != null) {
							
							Person person = ((DataContainer)o).getPerson();
							
							// Informieren Sie gegebenenfalls darueber, dass sich die Person bereits in der Datenbank befindet
							String label = person.getFirstName() +
								" " + person.getLastName() + " (geboren am " +
								person.getBirthDay(2) + "." +
								person.getBirthDay(1) + "." +
								person.getBirthDay(0) + ")";
							
							if(labelList.contains(label)) {
								int r = JOptionPane.showConfirmDialog(
									frame, "In der Datenbank befindet sich bereits ein Fall "
									+ label + ".\nSoll der Eintrag dennoch aus der externen Datei importiert werden?", 
									"Fall importieren?", JOptionPane.YES_NO_OPTION
								);
								
								// Answering No skips only this person and its sessions; reading
								// goes on with the next object.
								if(r == JOptionPane.NO_OPTION) continue;
							}
							
							// The id returned for the new person links every imported session to
							// it.
							long id = DatabaseConnector.getInstance().insertPerson(((DataContainer)o).getPerson());
							// Evtl. exisistierende Testsitzungen eintragen:
							if(((DataContainer)o).getSession() != null) {
								for(int i = 0; i < ((DataContainer)o).getSession().length; i++)
									DatabaseConnector.getInstance().insertTestSession(id, ((DataContainer)o).getSession(i));
							}
						}
					}
				}
				catch(EOFException e) {
					eof = true;
				}
				catch(ClassNotFoundException e) {
					// A class that passes the name filter but cannot be loaded is logged, and the
					// loop tries the next object.
					e.printStackTrace();
				}
			}
			in.close();
			fs.close();
			// Returns true even when the user declined every duplicate and nothing was inserted.
			return true;
		}			
		catch(IOException e) {
			JOptionPane.showMessageDialog(
				frame, "Beim Import der Daten ist ein Fehler aufgetreten.\n\nFehlermeldung:\n" + e.getMessage(), 
				"Fehler beim Import", JOptionPane.ERROR_MESSAGE
			);	
			return false;
		}
	}
	
	/**
	 * Array class names start with one '[' per dimension. After the brackets are stripped, a name
	 * not starting with 'L' is a primitive array such as "[I" and is accepted. For object arrays
	 * the leading 'L' and trailing ';' are removed, so "[[Lde.valmevel.kabc2.data.Person;" becomes
	 * "de.valmevel.kabc2.data.Person". Only names under the java. or de.valmevel. packages pass.
	 */
	private static boolean isImportableClass(String name) {
		String n = name;
		if(n.startsWith("[")) {
			n = n.replaceFirst("^\\[+", "");
			if(!n.startsWith("L")) return true;
			n = n.substring(1, n.length() - 1);
		}
		return n.startsWith("java.") || n.startsWith("de.valmevel.");
	}
	
	public static void main(String[] args) {
		
		try {
			// Converts one sRGB value before any window exists; a failure is only printed and
			// startup continues.
			ColorSpace cspace = ColorSpace.getInstance(ColorSpace.CS_sRGB);
			float[] gray = new float[]{0, 0, 0}; 
			cspace.toRGB(gray);
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		if(TestLabel.MAC) {
			// Set before the first Swing call in invokeLater below, so the screen menu bar setting
			// is in place when the window is built.
			System.setProperty("apple.laf.useScreenMenuBar", "true");
		}
								
		SwingUtilities.invokeLater(
			new Runnable() {
				@Override
				public void run() {
					try {						
						// The look and feel is set before the window is created so it uses it.
						// Both calls share one try, so if setLookAndFeel throws, no window is
						// created and the error is only printed.
						UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
						new KABC2();
					} catch(Exception e) {
						e.printStackTrace();
					}
				}				
			}
		);
	}	
	
	@Override
	public void about() {
		
		// Columns: margin, 200px logo column, gap, 300px text column, margin. Rows hold the logo
		// and contact text, the license block and the button, each separated by gaps.
		PanelBuilder pBuilder = new PanelBuilder(new FormLayout("3dlu, 200px, 10dlu, 300px, 3dlu", "10dlu, pref, 5dlu, pref, 3dlu, pref, 10dlu"));
		CellConstraints cc = new CellConstraints();
		
		pBuilder.add(new JLabel(IconManager.getImageIcon("customer_logo.png")), cc.xy(2, 2, "center, top"));
		pBuilder.add(
			new JLabel(
				"<html>Deutsche Adaption des KABC-II:<br><b>Max Mustermann & Erika Mustermann </b><br><br>"
				+ "Auswertungssoftware:<br><b>Beispiel-Autoren<br>http://www.testsoftware.example</b><br><br>"
				+ "Vertrieb und Kontakt:<br><b>Beispielverlag GmbH</b><br>Musterstr. 1<br>12345 Musterstadt<br><br>"
				+ "URL: http://www.beispielverlag.example<br>E-Mail: info@beispielverlag.example<br>"
				+ "Tel.: +49 (0) 00 00 000 0-0<br>FAX.: +49 (0) 00 00 000 0-1<br><br>"
			),
			cc.xy(4, 2, "fill, top")
		);
		
		// Besides the version, shows Java runtime properties and the user directory, which is also
		// what the button below opens.
		String licenseText = "<html><small><b>Produkt-Version: " + VERSION[0] + "." + VERSION[1] + "." + VERSION[2]
			+ "<br>Version der Java-Runtime: " + System.getProperty("java.version")
			+ "<br>Pfad zur Java-Runtime: " + System.getProperty("java.home")
			+ "<br>Hersteller der Runtime: " + System.getProperty("java.vendor") + "</b><br><br>"
			+ "Das Auswertungsprogramm beinhaltet Software-Bibliotheken der folgenden Open-Source-Projekte. Alle Lizenztexte werden auf Anfrage zur Verfügung gestellt:<br>"
			+ "<table border=1><tr><td><small><center>Bibliothek</center></small></td><td><small><center>Version</center></small></td><td><small><center>Homepage</center></small></td><td><small><center>Lizenz</center></small></td></tr>"
			+ "<tr><td><small><center>MariaDB</center></small></td><td><small><center>2.4.3</center></small></td><td><small><center>https://mariadb.com/</center></small></td><td><small><center>LGPL</center></small></td></tr>"
			+ "<tr><td><small><center>PostgreSQL</center></small></td><td><small><center>42.2.6</center></small></td><td><small><center>https://jdbc.postgresql.org/</center></small></td><td><small><center>BSD-2-Clause</center></small></td></tr>"
			+ "<tr><td><small><center>SQL Server</center></small></td><td><small><center>8.4.1.0</center></small></td><td><small><center>https://go.microsoft.com/fwlink/?linkid=833577</center></small></td><td><small><center>MIT</center></small></td></tr>"
			+ "<tr><td><small><center>JGoodies Forms<br>JGoodies Common</center></small></td><td><small><center>1.8.0<br>1.8.1</center></small></td><td><small><center>http://www.jgoodies.com/</center></small></td><td><small><center>BSD</center></small></td></tr>"
			+ "<tr><td><small><center>JFreeChart<br>JCommon</center></small></td><td><small><center>1.0.17<br>1.0.22</center></small></td><td><small><center>http://www.jfree.org/jfreechart</center></small></td><td><small><center>LGPL</center></small></td></tr>"
			+ "<tr><td><small><center>iText</center></small></td><td><small><center>2.1.7</center></small></td><td><small><center>http://www.itext.com</center></small></td><td><small><center>LGPL</center></small></td></tr>"
			+ "<tr><td><small><center>JCalendar</center></small></td><td><small><center>1.4</center></small></td><td><small><center>http://www.toedter.com/en/jcalendar/</center></small></td><td><small><center>LGPL</center></small></td></tr>"
			+ "<tr><td><small><center>PDF-Renderer</center></small></td><td><small><center>0.9.1</center></small></td><td><small><center>http://java.net/projects/pdf-renderer</center></small></td><td><small><center>LGPL</center></small></td></tr>"
			+ "<tr><td><small><center>H2</center></small></td><td><small><center>1.4.185</center></small></td><td><small><center>http://www.h2database.com/</center></small></td><td><small><center>MPL</center></small></td></tr>"
			+ "<tr><td><small><center>JavaHelp</center></small></td><td><small><center>2.0.5</center></small></td><td><small><center>http://javahelp.java.net/</center></small></td><td><small><center>GPL (with classpath exception)</center></small></td></tr>"
			+ "<tr><td><small><center>Crystal Project (Icons)</center></small></td><td><small><center></center></small></td><td><small><center>http://www.everaldo.com/crystal/</center></small></td><td><small><center>LGPL</center></small></td></tr>"
			+ "</table><br><br>Die Lizenzen werden auf Anfragen zur Verfügung gestellt.<br><br>"
			+ "<b>Dateipfad zur Datenbank:</b> " + TestLabel.getUserDir() + "</small>";
						
		// xyw with width 4 spans columns 2 to 5, across logo, gap and text column.
		pBuilder.add(new JLabel(licenseText), cc.xyw(2, 4, 4, "fill, fill"));
		
		JButton dir = new JButton("Arbeitsverzeichnis öffnen");
		dir.addActionListener(new ActionListener() {	
			@Override
			public void actionPerformed(ActionEvent e) {
				FileUtil.openDirectory(TestLabel.getUserDir());				
			}
		});
		
		pBuilder.add(dir, cc.xyw(2, 6, 4, "right, center"));
		
		// The box is requested at 550 by 350 pixels.
		Message.displayAboutBox(frame, 
			"Über das Programm ...", 
			pBuilder.getPanel(), JOptionPane.INFORMATION_MESSAGE,
			550, 350
		);
	}
	
	@Override
	public void checkForUpdates() {
		try {
			// Any failure, such as no desktop support or a bad URI, falls through to the message
			// that shows the address.
			Desktop.getDesktop().browse(new URI(HOMEPAGE));
		} catch(Exception e) {
			JOptionPane.showMessageDialog(
				frame, "Die Update-Seite konnte nicht aufgerufen werden.\nInformationen zu Programm-Updates finden Sie unter \n"+HOMEPAGE, 
				"Fehler beim Starten des Browsers", JOptionPane.ERROR_MESSAGE
			);
		}
	}

	/**
	 * Writes the table text from Aggregator.aggregate(ids) to a file the user picks. Unlike
	 * backup, no extension is added to the chosen name.
	 */
	@Override
	public void aggregate(long[] ids) {
		
		FileNameExtensionFilter filter = new FileNameExtensionFilter("TAB-getrennte Text-Datei", "txt");	
		String file = TestLabel.path + File.separator + "kabc2-data.txt";
		// The cursor is reset before the modal save dialog, so no wait cursor shows while the user
		// picks a file.
		setWaitingCursor(false);
		
		String filename = FileDialog.showFileSaveDialog(frame, file, filter );
		
		// An empty name ends the action without writing anything.
		if(filename.equals("")) return;
		
		// Pfad merken:
		TestLabel.path = new File(filename).getParent();
		
		boolean ok = false;		
		
		try {
			try {
				// Failures while aggregating get their own message and return. A false result from
				// saveText is turned into an IOException below, so it gets the write-error
				// message.
				ok = FileUtil.saveText(new File(filename), Aggregator.aggregate(ids));			
			} catch(Exception e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(
					frame, 
					"Beim Aggregieren der Daten ist ein Fehler aufgetreten.", 
					"Fehler beim Aggregieren", 
					JOptionPane.ERROR_MESSAGE
				);
				return;
			}
			
			if(!ok) throw new IOException();
			
			JOptionPane.showMessageDialog(
				frame, 
				"Das Aggregieren wurde erfolgreich abgeschlossen.",
				"Aggregieren beendet", 
				JOptionPane.INFORMATION_MESSAGE
			);			
		}
		catch(IOException e) {
			JOptionPane.showMessageDialog(
				frame, 
				"Beim Versuch, in die Datei " + filename 
				+ "\nzu schreiben ist ein Fehler aufgetreten.\n\n" 
				+ "Bitte überprüfen Sie, ob die Datei nicht bereits von einem anderen Programm geöffnet oder schreibgeschützt ist.", 
				"Fehler beim Schreibzugriff!",
				JOptionPane.ERROR_MESSAGE
			);	
		}
	}

	
	@Override
	public void personAdministration() {	
		// PersonAdministration is built with false here, true in newPerson and a person id in
		// administratePerson.
		frame.changePanel((new PersonAdministration(this, false)).getPanel());
	}

	@Override
	public void calculator() {
		
		// Thresholds and rating labels are added from highest down to negative infinity; how a
		// value picks its label is decided inside Evaluation.
		Evaluation evaluation = new Evaluation();
		evaluation.add(2, "<html><b>Bewertung:</b> weit überdurchschnittlich");
		evaluation.add(1, "<html><b>Bewertung:</b> überdurchschnittlich");
		evaluation.add(-1, "<html><b>Bewertung:</b> durchschnittlich");		
		evaluation.add(-2, "<html><b>Bewertung:</b> unterdurchschnittlich");
		evaluation.add(-5, "<html><b>Bewertung:</b> weit unterdurchschnittlich");
		evaluation.add(Double.NEGATIVE_INFINITY, "<html><b>Bewertung:</b> sehr niedrig");
		
		new NormFrame(evaluation, "normwertrechner", "", "KABC-II-Auswertungsprogramm", -1, 1);
	}
	
	/**
	 * A negative id opens the data selection instead of a report. Otherwise the viewer preference,
	 * default 1, chooses: 0 uses the internal viewer, and any other value writes a PDF and opens
	 * it externally.
	 */
	@Override
	public void displayProtocol(long sessionid) {
		
		// Falls beim Aufruf der Auswertungssitzungs-ID -1 uebergeben wird,
		// werden einzelne Daten ausgewaehlt, die angezeigt werden sollen.
		if(sessionid < 0) {
			DataSelection.getInstance(this);
			DataSelection.display();
		}
		else {
			try {
				
				int viewerSetting = Preferences.userNodeForPackage(KABC2.class).getInt("viewer", 1);
				
				try {
					// Interner Viewer:
					if(viewerSetting == 0) {
						ReportViewer report = new ReportViewer(sessionid, this.getReference());
						
						JPanel rP = report.getPanel();
						rP.revalidate();
						
						frame.changePanel(rP, report.getToolBar());
						// On success the internal viewer replaces the content panel. If building
						// it throws, the code falls through and produces the PDF instead.
						return;
					}					
				} catch(Exception e) {
					e.printStackTrace();
				}
				
				// The session is normalized first; its person id then loads the person, and both
				// go into the generated PDF.
				TestSession session = NormCalculator.normalize(sessionid);
									
				Person person = DatabaseConnector.getInstance().getPerson(session.getPersonID());
				
				File file = File.createTempFile("KABC-II_Protokoll", ".pdf");
				// The temporary PDF is removed when the JVM exits, not after viewing.
				file.deleteOnExit();
				
				new ReportGenerator(person, session, file);			
				
				try {
					Desktop.getDesktop().open(file);					
				}
				catch(Exception e) {
					JOptionPane.showMessageDialog(
						frame, "Die Datei konnte nicht im externen Programm geöffnet werden.\nBitte überprüfen Sie, ob Sie ein Programm zur Anzeige von PDF-Dateien\ninstalliert haben, oder stellen Sie die Anzeige in den Einstellungen auf\ndie interne Anzeige um.", 
						"Fehler", 
						JOptionPane.ERROR_MESSAGE
					);
				}			
			}
			catch(IOException e) {
				// Reached by IOExceptions from the whole PDF path, not only from createTempFile,
				// yet the message always names the temporary file.
				JOptionPane.showMessageDialog(
					frame, "Es konnte keine temporäre Datei zur Generierung des Protokolls angelegt werden.", 
					"Schreibfehler", JOptionPane.ERROR_MESSAGE
				);
				e.printStackTrace();
			}
		}
	}
	
	
	/**
	 * Ruft als eigenes Fenster den Hilfe-Viewer auf
	 */
	@Override
	public void help() {
		
		try {
			JHelp helpViewer = new JHelp(HelpManager.getHelpSet());
			// The viewer opens at the topic with id "einleitung".
			helpViewer.setCurrentID("einleitung");
			
			// Hilfe-Fenster
			JFrame help = new JFrame();
			help.setTitle("KABC-II-Auswertungsprogramm");
			help.setIconImage(IconManager.getImage("help_small.png"));
			help.setSize(900, 600);
			
			help.getContentPane().add(helpViewer);
			
			// DISPOSE_ON_CLOSE closes only the help window; each call opens another one.
			help.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			help.setLocationByPlatform(true);
			help.setVisible(true);
		}
		catch(Exception e) {
			JOptionPane.showMessageDialog(frame, 
				"Beim Starten der Hilfe ist ein Fehler aufgetreten.");			
			e.printStackTrace();
		}
	}
	
	@Override
	public void newPerson() {
		frame.changePanel((new PersonAdministration(this, true)).getPanel());
	}

	/**
	 * Writes one DataContainer per id, holding the person and all its sessions in the order of
	 * personIDs. importDataBase reads this format back. An empty id array with a file gives a
	 * stream with no objects. Returns false early only when there is no file and no id.
	 */
	@Override
	public boolean save(File file, long[] personIDs) {		
		
		this.setWaitingCursor(true);
		
		if(file == null && personIDs.length == 0) {
			this.setWaitingCursor(false);
			return false;
		}
		
		try (FileOutputStream fos = new FileOutputStream(file)) {
				
			ObjectOutputStream out = new ObjectOutputStream(fos);
				
			for(int i = 0; i < personIDs.length; i++) {
				Person person = DatabaseConnector.getInstance().getPerson(personIDs[i]);
				TestSession[] sessions = DatabaseConnector.getInstance().getTestSessions(personIDs[i]);
				DataContainer cont = new DataContainer(person, sessions);	
				out.writeObject(cont);
			}
				
			out.flush();
			fos.flush();
			out.close();
			fos.close();
		}
		catch(IOException e) {
			Message.displayAlert(frame, "Fehler!", 
				"<html><h1>Fehler beim Schreibzugriff</h1>" +
				"<p>Beim Versuch, in die Datei " + file.toString() + " zu schreiben ist ein Fehler aufgetreten.</p>" +
				"<p>Bitte überprüfen Sie, ob die Datei nicht bereits von einem anderen Programm geöffnet oder schreibgeschützt " +
				"ist.</p>"
			);				
			// The wait cursor is reset on every return path.
			this.setWaitingCursor(false);
			return false;
		}		
		
		this.setWaitingCursor(false);
		return true;
	}	
	
	/**
	 * Both store disconnects sit in one try with an ignoring catch, so a failing disconnect never
	 * blocks exit.
	 */
	@Override	
	public void end() {
		
		try {
			DatabaseConnector.getConnector().getLocalStore().disconnect();
			DatabaseConnector.getConnector().getServerStore().disconnect();
		}
		catch(Exception e) {
			// Nichts tun
		}
		
		// Hier: Fenstereigenschaften speichern.
		TestLabel.PREFS.put("posx", (int)frame.getLocation().getX() + ""); 
		// Geometry is stored as strings, and the maximized flag as "true" or "false".
		TestLabel.PREFS.put("posy", (int)frame.getLocation().getY() + "");
		TestLabel.PREFS.put("width", frame.getWidth() + "");
		TestLabel.PREFS.put("height", frame.getHeight() + "");
		
		int extentedState = frame.getExtendedState();
		TestLabel.PREFS.put("maximized", (extentedState == JFrame.MAXIMIZED_BOTH) + "");
			
		// FileOutputStreams beenden:
		try {
			errorStream.flush();
			errorStream.close();
			
			fileErrorStream.flush();
			fileErrorStream.close();
		}
		catch(Exception e) {
			 // Nichts tun!
		}
		
		System.exit(0);
	}
	
	@Override
	public void back() {
		// Shows the last panel saved through updateLayout, or an empty panel if none was saved.
		frame.changePanel(backupPanel);
	}
	
	@Override
	public void updateLayout(JPanel panel, boolean savePanel) {
		if(savePanel) {
			// Only saved panels become back() targets; unsaved ones are shown once.
			backupPanel = panel;
		}
		frame.changePanel(panel);
	}

	@Override
	public JPanel getContentPane() {
		return frame.getPane();
	}
	
	@Override
	public JFrame getFrame() {
		return frame;
	}
	
	public void setWaitingCursor(boolean wait) {
		// WAIT_CURSOR for true, DEFAULT_CURSOR for false.
		if(wait)
			frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		else
			frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}

	@Override
	public void chart() {
			
		frame.changePanel((new ChartManager()).getPanel());
	}

	@Override
	public void copyDraft(long sessionID) {		
		
		this.setWaitingCursor(true);
		
		JTextPane tPane = new JTextPane();
		// With HTMLEditorKit, selectAll followed by copy puts the generated draft on the system
		// clipboard as HTML rather than raw tags.
		tPane.setEditorKit(new HTMLEditorKit());
		tPane.setText(DraftGenerator.generateDraft(sessionID));
		
		tPane.selectAll();
		tPane.copy();
        
		this.setWaitingCursor(false);
		JOptionPane.showMessageDialog(frame, "Der Report wurde in die Zwischenablage kopiert.");		
	}
	
	/**
	 * Returns this same object typed as MainCallback; displayProtocol hands it to ReportViewer.
	 */
	public MainCallback getReference() {
		return this;
	}

	@Override
	public void settings() {		
		new SettingsDialog(this.frame, TestLabel.REGISTRY_PORT, false);
	}

	/**
	 * On Yes, the downloaded file is copied to a new temporary .exe and opened. end() then exits,
	 * which triggers deleteOnExit for both files.
	 */
	@Override
	public void startDownload(String filename) {
		
		int r = JOptionPane.showConfirmDialog(
			frame,
			"Der Download ist komplett.\nSoll das Programm nun geschlossen und das Update installiert werden?",
			"Update installieren?",
			JOptionPane.YES_NO_OPTION
		);
		
		if(r == JOptionPane.YES_OPTION) {
			try {
				File tempFile = File.createTempFile("kabc2_update", ".exe");
				File source = new File(filename);
				
				source.deleteOnExit();
				tempFile.deleteOnExit();
				FileUtil.copyFile(source, tempFile);
								
				// An IOException from the copy or the launch is reported and the program keeps
				// running; the exit happens only after a successful open.
				Desktop.getDesktop().open(tempFile);
				
				this.end();
			}
			catch(IOException e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(frame, "Das Update konnte nicht gestartet werden.");				
			}
		}
	}

	@Override
	public void administratePerson(long personid) {
		frame.changePanel((new PersonAdministration(this, personid)).getPanel());
	}
	
	@Override
	public void administrateSession(long sessionid) {
		
		// The session gives the person id, the person gives the birthday array, and both go with
		// the session id into the data entry panel.
		TestSession session = DatabaseConnector.getInstance().getTestSession(sessionid);
		int[] birth = DatabaseConnector.getInstance().getPerson(session.getPersonID()).getBirthDay();
		
		frame.changePanel(new DataEntryPanel(this, session.getPersonID(), session.getTestSessionID(), birth));
	}

	@Override
	public void backup() {
		
		Preferences prefs = Preferences.userNodeForPackage(KABC2.class);
		
		FileNameExtensionFilter filter = new FileNameExtensionFilter("DB-Datei","db");		
		// The default folder is the last backup or restore folder, or TestLabel.path if none was
		// stored.
		String filename = FileDialog.showFileSaveDialog(this.frame, prefs.get("path", TestLabel.path) + File.separator + "kabc2_datenbank.db" , filter );
		
		if(filename.equals("")) return;		
		// Appends .db when missing, so "sicherung" becomes "sicherung.db".
		if(!filename.endsWith(".db")) filename += ".db";
		
		DatabaseConnector.getConnector().backup(filename);
		// The folder is remembered only after backup returns, and the view goes back to the person
		// list.
		prefs.put("path", new File(filename).getParent());
		
		this.personAdministration();
	}

	@Override
	public void restore() {
		
		Preferences prefs = Preferences.userNodeForPackage(KABC2.class);
		
		int r = JOptionPane.showConfirmDialog(
			frame, 
			"Beim Einspielen einer Datenbank wird die aktuell vom Programm verwendete Datenbank ersetzt.\nDie bereits vorhandenen Fälle gehen auf diese Weise verloren.\n\nSind Sie sich sicher, dass Sie die vorhandene Datenbank überspielen wollen?", 
			"Datenbank einspielen?",
			JOptionPane.YES_NO_CANCEL_OPTION
		);
		
		// Only Yes proceeds; No, Cancel and closing the dialog leave the database unchanged.
		if(r == JOptionPane.YES_OPTION) {
			FileNameExtensionFilter filter = new FileNameExtensionFilter("DB-Datei","db");		
			
			String filename = FileDialog.showFileOpenDialog(frame, prefs.get("path", TestLabel.path), filter);
					
			if(filename.equals("")) return;
			
			// A typed name for a missing file is caught here before the current database is
			// replaced.
			if(!new File(filename).exists()) {
				JOptionPane.showMessageDialog(frame, "Die Datei existiert nicht. Das Einspielen wird abgebrochen.", "Fehler!", JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			DatabaseConnector.getConnector().restore(filename);
			prefs.put("path", new File(filename).getParent());
			
			this.personAdministration();
		}
	}

	@Override
	public void transfer() {
		
		try {
			frame.changePanel(new DataTransfer().getPanel());
		} catch(Exception e) {
			// Any failure while building the transfer panel falls back silently to the person
			// list.
			this.personAdministration();
		}
	}

	@Override
	public void preferenceChange(PreferenceChangeEvent evt) {
		// Zunaechst: Pruefen, ob sich tatsaechlich der Server geaendert hat:
		String key = evt.getKey();
		
		// Only the serverChange key reacts; the location preference is reread to enable or disable
		// data transfer, and the person list is reloaded.
		if(key.equals("serverChange")) {
			// Dann: Hat sich eventuell auch 'Location' geaendert?
			int location = TestLabel.PREFS.getInt("location", 0);
			frame.setDataTransferEnabled(location > 0);
			
			JOptionPane.showMessageDialog(
				frame, "Die Datenbankeinstellungen wurden geändert.", 
				"Datenbankeinstellungen", JOptionPane.INFORMATION_MESSAGE
			);
			
			this.personAdministration();
		}		
	}
}
