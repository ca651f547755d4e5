/*
 * Holds the static lookup tables and texts for a test battery of 18 subtests, indexed 0 to 17. It
 * answers questions by age through static methods: which scale a subtest belongs to, which
 * subtests make up a scale, whether a subtest is core, substitute or nonverbal, and its score
 * range and item count. It also maps standard scores to German interpretation wording and resolves
 * the user data directory once. All state is static; the only mutable state the methods share is
 * the cached user directory, plus the public non-final fields.
 */
package de.valmevel.kabc2.data;

import de.valmevel.kabc2.KABC2;
import de.valmevel.tools.file.FileUtil;
import de.valmevel.tools.misc.OSValidator;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;
import javax.swing.UIManager;
import javax.swing.filechooser.FileSystemView;

/**
 * Diese Klasse enthält die für den Test und die Dokumentation benötigten
 * Texte, Bezeichnungen und Informationen. Sie wird ohne Instanziierung genutzt.
 */
public class TestLabel {

	public static final String VENDOR = "Pearson-Datenserver";
	public static final int DISCOVERY_PORT = 27667;
	public static final int REGISTRY_PORT = 27666;
	public static final String TEST_NAME = "KABC-II";
	public static final String USERNAME = "default_user";
	public static final String DB_PASSWORD = "default_password";
	public static final String FILE_PASSWORD = "file_password";
	private static String userdir = "";
	public static String	TITLE			= "KABC-II: Kaufman Assessment Battery for Children - Second Edition";
	public static final boolean	MAC				= OSValidator.isMac();
	/**
	 * Preferences node derived from the package of the main application class, created when this
	 * class loads.
	 */
	public static final Preferences PREFS			= Preferences.userNodeForPackage(KABC2.class);
	public static boolean		blockDialog		= false;
	/**
	 * Read from the Swing look and feel when this class loads, so it reflects whichever look and
	 * feel is active at that moment.
	 */
	public static final Color	BACKGROUND		= UIManager.getColor("Panel.background");
	public static final String[]	SEX_ADJECTIVE	= {
		"---", "männlich", "weiblich"
	};
	/**
	 * Subtest names; the position in this array is the subtest index used by every per-subtest
	 * table and method below.
	 */
	public static final String[]	SUBTESTS	= {
		"Atlantis", "Konzeptbildung", "Wiedererkennen von Gesichtern", "Geschichten ergänzen", 
		"Zahlen nachsprechen", "Gestaltschließen", "Rover", "Atlantis – Abruf nach Intervall", 
		"Wortschatz", "Wort- und Sachwissen", "Symbole", "Dreiecke", "Bausteine zählen", "Wortreihe", 
		"Muster ergänzen", "Handbewegungen", "Symbole – Abruf nach Intervall", "Rätsel"
	};
	/**
	 * Same order as SUBTESTS, with line breaks inserted so long names fit narrow labels.
	 */
	public static final String[]	SUBTESTSSHORT	= {
		"Atlantis", "Konzeptbildung", "Wiedererkennen\nvon Gesichtern", "Geschichten\nergänzen", 
		"Zahlen\nnachsprechen", "Gestaltschließen", "Rover", "Atlantis – Abruf nach Intervall", 
		"Wortschatz", "Wort- und\nSachwissen", "Symbole", "Dreiecke", "Bausteine\nzählen", "Wortreihe", 
		"Muster ergänzen", "Handbewegungen", "Symbole – Abruf nach Intervall", "Rätsel"
	};
	public static final String[]	SUBTEST_EXPLANATION	= {
		"Atlantis", "Konzeptbildung", "Wiedererkennen von Gesichtern", "Geschichten ergänzen", 
		"Zahlen nachsprechen", "Gestaltschließen", "Rover", "Atlantis – Abruf nach Intervall", 
		"Wortschatz", "Wort- und Sachwissen", "Symbole", "Dreiecke", "Bausteine zählen", "Wortreihe", 
		"Muster ergänzen", "Handbewegungen", "Symbole – Abruf nach Intervall", "Rätsel"
	};
	
	/** for each subtest the age range (from, to) in which it is a core test; null if never **/
	private static final int[][]	CORETEST	= new int[][] {{3, 18}, {3, 6}, {3, 4}, {7, 18}, {4, 18}, null, {6, 18}, null, 
		{3, 6}, {7, 18}, {4, 18}, {3, 12}, {13, 18}, {3, 18}, {5, 18}, null, null, {3, 18}};
	
	/**
	 * Same shape as CORETEST: an inclusive age range {from, to} in which the subtest may serve as
	 * a substitute, or null if never; read by isSubstituteTest.
	 */
	public static final int[][]	SUBSTITUTE	= new int[][] {null, null, {5, 5}, {6, 6}, {3, 3}, 
			{3, 18}, null, {5, 18}, {7, 18}, {3, 6}, null, {13, 18}, {5, 12}, null, null, {3, 18}, 
			{5, 18}, null
	};
	
	/** The range of the subtests; [0] for age 3 to 6, [1] for age 7 to 18 **/
	private static final int[][]	RANGE		= new int[][] { { 108, 28, 21, 25, 21, 37, 44, 24, 39, 90, 72, 31, 44, 31, 36, 23, 47, 51 }, 
			
			{ 108, 28, 21, 47, 21, 37, 44, 24, 39, 90, 72, 55, 44, 31, 63, 23, 47, 51 } };
	
	/**
	 * Entries have the form "subtest_age"; isNonverbalTest builds the same key, mapping every age
	 * above 6 to 7, so "11_7" covers ages 7 to 18.
	 */
	public static final ArrayList<String> NONVERBAL = new ArrayList<String>(){
		// Needed because the anonymous subclass inherits ArrayList's Serializable.
		private static final long serialVersionUID = -7888839879675511138L;

	{
		// Instance initializer of the anonymous subclass, run once when the list is created.
		add("1_3");
		add("2_3");
		add("11_3");
		add("15_3");
		
		add("1_4");
		add("2_4");
		add("11_4");
		add("15_4");
		
		add("1_5");
		add("2_5");
		add("11_5");
		add("14_5");
		add("15_5");
		
		add("1_6");
		add("3_6");
		add("11_6");
		add("14_6");
		add("15_6");
		
		add("3_7");
		add("11_7");
		add("12_7");
		add("14_7");
		add("15_7");
	}};
	
	/**
	 * Item count per subtest index, returned unchanged by getItemNumber.
	 */
	private static final int[]		ITEM_NUMBER	= new int[] { 54, 28, 21, 18, 21, 37, 22, 54, 
		39, 90, 21, 25, 44, 31, 36, 23, 12, 51 };
	/**
	 * Zu jedem Subtest der Index der zugehörigen Skala
	 */
	private static final int[][]	SCALE_INDEX	= new int[][] { 
			{ 2, 3, 3, 1, 0, 3, 3, 2, 4, 4, 2, 3, 3, 0, 3, 0, 2, 4 },  // age 3-6
			{ 2, 3, 3, 1, 0, 3, 3, 2, 4, 4, 2, 3, 3, 0, 1, 0, 2, 4 } }; // age 7-18
	/**
	 * Scale names; the index of each name matches the values in SCALE_INDEX and the result of
	 * getSubScaleIndexByName.
	 */
	public static final String[]	SCALE		= new String[] { "Sequentiell/Gsm", "Simultan/Gv", 
		"Lernen/Glr", "Planung/Gf", "Wissen/Gc"
	};
	/**
	 * SCALE with a sixth entry for the total at index 5.
	 */
	public static final String[]	SCALE_PLUS	= new String[] { "Sequentiell/Gsm", "Simultan/Gv", 
			"Lernen/Glr", "Planung/Gf", "Wissen/Gc", "Gesamt"
		};
	/**
	 * Ordered from the highest band to the lowest, so index 0 is the best band; getInterpretation
	 * selects by score threshold.
	 */
	public static final String[]	INTERPRETATION	= new String[] { "weit überdurchschnittlich", 
			"überdurchschnittlich", "durchschnittlich", "unterdurchschnittlich", "weit unterdurchschnittlich"
		};
	/**
	 * Inflected forms in the same order as INTERPRETATION, chosen by getFlectedInterpretation with
	 * the same thresholds.
	 */
	public static final String[]	FLECTED_INTERPRETATION	= new String[] { "weit überdurchschnittlichen", 
			"überdurchschnittlichen", "durchschnittlichen", "unterdurchschnittlichen", "weit unterdurchschnittlichen"
		};
	/**
	 * Neuter inflected forms in the same order, chosen by getFlectedInterpretation2.
	 */
	public static final String[]	FLECTED_INTERPRETATION2	= new String[] { "weit überdurchschnittliches", 
			"überdurchschnittliches", "durchschnittliches", "unterdurchschnittliches", "weit unterdurchschnittliches"
		};
	/**
	 * Initialised from the platform's default document directory when the class loads; public and
	 * non-final, so callers may overwrite it.
	 */
	public static String	path			= FileSystemView.getFileSystemView().getDefaultDirectory().toString();
	public static final String[]	COMMENTS	= new String[] {
		"Gründe für die Überweisung/Bestehende Beschwerde(n)", 
		"Sprache (z. B. erste/Mutter-/andere Sprache, Flüssigkeit, Artikulation)", 
		"Äußeres Erscheinungsbild", 
		"Visuelle/auditive/motorische Probleme (Wurden die Probleme ausgeglichen, z. B. durch eine Brille oder Hörhilfe?)", 
		"Aufmerksamkeit und Konzentration", 
		"Einstellung zur Testung (z. B. zugewandt, Antwortbereitschaft, Arbeitsgewohnheiten, Interesse, Motivation, Reaktion auf Erfolg/Misserfolg)", 
		"Affekt/Stimmungslage", 
		"Ungewöhnliche Verhaltensweisen/Formulierung (z. B. Perseverationen, stereotype Bewegungen, bizarre und untypische Formulierungen)", 
		"Andere Bemerkungen"
	};
	/**
	 * Row 0 holds the abbreviations and row 1 the German scale names, with columns in SCALE order.
	 */
	public static final String[][]	SCALE_LONG	= new String[][] { 
			{ "Gsm", "Gv", "Glr", "Gf", "Gc" }, 
			{ "Sequentiell", "Simultan", "Lernen", "Planung", "Wissen" } };
	/**
	 * Row 0 explains the scales under their abbreviated names and row 1 under their German names,
	 * matching the rows of SCALE_LONG.
	 */
	public static final String[][]	SHORT_SCALE_EXPLANATION	= new String[][] { 
			{
				"Die Skala Kurzzeitgedächtnis (Gsm) erfasst die Aufnahme und Bereithaltung von Informationen in unmittelbarer Bewusstheit und die Nutzung dieser Information innerhalb weniger Sekunden, bevor sie vergessen wird.",  
				"Die Skala Visuelle Verarbeitung (Gv) erfasst die grundlegende Fähigkeit zu Wahrnehmung, Speicherung sowie Handhabung von und Denken mit visuellen Mustern.",  
				"Die Skala Langzeitgedächtnis und -erinnerung (Glr) erfasst die Fähigkeit zur Speicherung von neu oder früher gelernten Informationen und deren effektiven Wiederabruf.",  
				"Die Skala Fluides Denken (Gf) erfasst die Fähigkeit zur adaptiven und flexiblen Lösung neuartiger Problemstellungen durch induktives und deduktives Denken.",  
				"Die Skala Kristalline Fähigkeit (Gc) erfasst das Ausmaß spezifischen Wissens, welches ein Mensch innerhalb einer Kultur erworben hat, und die Fähigkeit, dieses Wissen effektiv anzuwenden."
			}, 
			{
				"Die Skala Sequentiell erfasst kognitive Prozesse, die auf der Codierung und intellektuellen Verarbeitung aufgenommener Informationen in sequentieller bzw. serieller Form basieren.",  
				"Die Skala Simultan erfasst intellektuelle Prozesse, die auf der simultanen Verarbeitung und räumlichen Integration aufgenommener Informationen sowie auf simultan-synthetischem Denken basieren.",  
				"Die Skala Lernen erfasst Prozesse der Aufmerksamkeit, der Codierung und Speicherung neuer Informationen, der Integration auditorischer und visueller Reize sowie der Generierung von Strategien zur Erleichterung effizienten Abrufs.",  
				"Die Skala Planung erfasst die Fähigkeit zur Analyse, Planung und Organisation von Verhaltensschemata in Bezug auf die flexible Lösung von Verarbeitungsanforderungen.",  
				"Die Skala Wissen erfasst Sachwissen, verbale Konzepte und Fertigkeiten, welche sich eine Person im Laufe der Zeit durch die Anwendung kognitiver Verarbeitungsprozesse angeeignet hat."
			} 
	};
	/**
	 * Descriptions of three composite indices.
	 */
	public static final String[]	GLOBAL_LONG	= new String[] { 
		"Der Fluid-Kristallin-Index (FKI) stellt das zusammenfassende Maß für die intellektuellen Verarbeitungsprozesse dar, wie sie im CHC-Modell definiert sind.", 
		"Der Intellektuelle Verarbeitungsindex (IVI) stellt das zusammenfassende Maß für die intellektuellen Verarbeitungsprozesse dar, wie sie im Luria-Modell definiert sind.", 
		"Der Sprachfrei Index (SFI) erfasst die kognitive Leistungsfähigkeit in einer Sonderform, bei der nur sprachfrei durchführbare Anforderungen eingesetzt werden, was nicht mit dem generellen Ausschluss sprachlicher Prozesse und Fähigkeiten gleichgesetzt werden kann."
	};

	/**
	 * Ages below 7 use row 0 of SCALE_INDEX, all others row 1; the rows differ only at subtest 14,
	 * so getScale(5, 14) returns 3 and getScale(8, 14) returns 1.
	 */
	public static int getScale(int age, int subtest) {
		if(age < 7) return SCALE_INDEX[0][subtest];
		return SCALE_INDEX[1][subtest];
	}
	
	/**
	 * Returns the subtest indices that make up scale index for the given age. Only ages 4 to 6 and
	 * ages above 6 have entries; age 3 or below, or an unlisted index such as 4 at ages 4 to 6,
	 * yields an empty array. Example: index 2 at age 5 gives {1, 11, 14}.
	 */
	public static int[] getScaleSubtests(int index, int age){
		if(age > 3 && age < 7){
			if(index == 0) return new int[] {4,13};
			if(index == 1) return new int[] {0,10};
			if(index == 2) {
				if(age == 4) return new int[] {1,2,11};
				if(age == 5) return new int[] {1,11,14};
				if(age == 6) return new int[] {1,6,11,14};
			}
			else if(index == 3) return new int[]{9,17};
		}
		else if(age > 6){
			if(index == 0) return new int[] {4,13};
			if(index == 1) return new int[] {3,14};
			if(index == 2) return new int[] {0,10};
			if(index == 4) return new int[]{9,17};
			if(index == 3) {
				if(age >6 && age <13) return new int[] {6,11};
				else if(age > 12) return new int[] {6,12};
			}
		}
		return new int[0];	
	}
	/**
	 * Same subtest groups as getScaleSubtests, but indexed differently. For ages 4 to 6, index 1
	 * returns the age-dependent group, index 3 returns an empty array and any other index except 0
	 * and 2 returns {9, 17}. For ages above 6, index 3 returns {3, 14} and index 1 returns the
	 * age-dependent pair.
	 */
	public static int[] getScaleSubtestsTable(int index, int age){
		if(age > 3 && age < 7){
			if(index == 0) return new int[] {4,13};
			if(index == 2) return new int[] {0,10};
			if(index == 1) {
				if(age == 4) return new int[] {1,2,11};
				if(age == 5) return new int[] {1,11,14};
				if(age == 6) return new int[] {1,6,11,14};
			}
			else if(index == 3) return new int[0];
			else return new int[]{9,17};
		}
		else if(age > 6){
			if(index == 0) return new int[] {4,13};
			if(index == 3) return new int[] {3,14};
			if(index == 2) return new int[] {0,10};
			if(index == 4) return new int[]{9,17};			
			else if(index == 1) {
				if(age >6 && age <13) return new int[] {6,11};
				else if(age > 12) return new int[] {6,12};
			}
		}
		return new int[0];	
	}

	/**
	 * The three overrides are checked before the table lookup. Example: getRange(6, 3) returns 25
	 * instead of RANGE[0][3]; getRange(8, 11) skips all overrides and returns RANGE[1][11], which
	 * is 55.
	 */
	public static int getRange(int age, int subtest) {
		if(subtest == 3 && age == 6) return 25;
		if(subtest == 11 && age >= 3 && age <= 6) return 31;
		if(subtest == 14 && age >= 5 && age <= 6) return 36;
		int a = 0;
		if(age > 6) a = 1;
		return RANGE[a][subtest];
	}
	/**
	 * An index outside 0 to 17 throws ArrayIndexOutOfBoundsException.
	 */
	public static int getItemNumber(int subtest){
		return ITEM_NUMBER[subtest];
	}
	/**
	 * Both ends of the age range are inclusive. Example: CORETEST[2] is {3, 4}, so isCoreTest(4,
	 * 2) is true and isCoreTest(5, 2) is false.
	 */
	public static boolean isCoreTest(int age, int test){
		if(CORETEST[test] == null) return false;
		if(age >= CORETEST[test][0] && age <= CORETEST[test][1]) return true;;
		return false;
	}
	/**
	 * Inclusive bounds as in isCoreTest. Example: SUBSTITUTE[2] is {5, 5}, so only age 5
	 * qualifies.
	 */
	public static boolean isSubstituteTest(int age, int test){
		if(SUBSTITUTE[test] == null) return false;
		if(age >= SUBSTITUTE[test][0] && age <= SUBSTITUTE[test][1]) return true;;
		return false;
	}
	/**
	 * Ages above 6 share one entry ("_7") in NONVERBAL.
	 */
	public static boolean isNonverbalTest(int age, int subtest){
		int a = age;
		if(age > 6) a = 7;
		// Example: age 9 and subtest 11 build the key "11_7", which is in the list, so the result
		// is true.
		return NONVERBAL.contains(subtest+"_"+a);
	}
	/**
	 * The result is cached in userdir, so path.txt is read and checked only until a non-empty
	 * value has been stored. path.txt is resolved against the working directory, and only its
	 * first line is used.
	 */
	public static String getUserDir(){
		if(userdir.length() == 0){
			File uPath = new File("path.txt");
			if(uPath.exists()){
				// The optional \r lets files with either Windows or Unix line endings yield a
				// clean first line.
				String[] up = FileUtil.readText(uPath).split("\r?\n");
				if(up.length > 0){
					uPath = new File(up[0]);
					if(uPath.exists() && uPath.isDirectory()) {
						userdir = up[0];
					}
					else if(!uPath.exists()) JOptionPane.showMessageDialog(null, "Der in der Datei 'path.txt' festgelegte Pfad existiert nicht.\n" +
							"Der Standardpfad wird verwendet.", "Fehler", JOptionPane.ERROR_MESSAGE);
					else if(!uPath.isDirectory()) JOptionPane.showMessageDialog(null, "Der in der Datei 'path.txt' festgelegte Pfad ist kein Verzeichnis.\n" +
							"Der Standardpfad wird verwendet.", "Fehler", JOptionPane.ERROR_MESSAGE);
					if(userdir.length() > 0){
						// Checks actual read/write access by opening a test file inside the chosen
						// directory.
						boolean readwrite = FileUtil.testRandomAccessFile(up[0]+File.separator+"testfile");
						if(!readwrite){
							JOptionPane.showMessageDialog(null, "Der in der Datei 'path.txt' festgelegte Pfad kann nicht gelesen oder geschrieben werden.\n" +
									"Möglicherweise ist das Verzeichnis schreibgeschützt, oder der Nutzer verfügt nicht über die notwendigen Rechte.\n" +
									"Der Standardpfad wird verwendet.", "Fehler", JOptionPane.ERROR_MESSAGE);
							// Clearing the cache makes the fallback block below supply the default
							// directory.
							userdir = "";
						}
					}
				}
			}
		}
		// Fallback when path.txt is absent or names a missing path, a non-directory or one that
		// cannot be read or written.
		if(userdir.length() == 0){
			// The default is a folder in the user's home directory, replaced on any operating
			// system whose name contains "win".
			userdir = System.getProperty("user.home")+File.separator+"KABC-II";
			//on Windows the APPDATA directory is used instead
	        if (System.getProperty("os.name").toLowerCase().indexOf("win") > -1) { 
	        	userdir = System.getenv("APPDATA")+File.separator+"KABC-II";
	        }
		}
		return userdir;
	}
	/**
	 * Bands are <70, 70–84, 85–115, 116–130 and ≥131. Example: 115 gives "durchschnittlich" and
	 * 116 gives "überdurchschnittlich".
	 */
	public static String getInterpretation(int value){
		if(value < 70) return INTERPRETATION[4];
		else if(value < 85) return INTERPRETATION[3];
		else if(value < 116) return INTERPRETATION[2];
		else if(value < 131) return INTERPRETATION[1];
		else return INTERPRETATION[0];
	}
	/**
	 * Uses the same thresholds as getInterpretation, returning the inflected form.
	 */
	public static String getFlectedInterpretation(int value){
		if(value < 70) return FLECTED_INTERPRETATION[4];
		else if(value < 85) return FLECTED_INTERPRETATION[3];
		else if(value < 116) return FLECTED_INTERPRETATION[2];
		else if(value < 131) return FLECTED_INTERPRETATION[1];
		else return FLECTED_INTERPRETATION[0];
	}
	/**
	 * Uses the same thresholds, returning the neuter inflected form.
	 */
	public static String getFlectedInterpretation2(int value){
		if(value < 70) return FLECTED_INTERPRETATION2[4];
		else if(value < 85) return FLECTED_INTERPRETATION2[3];
		else if(value < 116) return FLECTED_INTERPRETATION2[2];
		else if(value < 131) return FLECTED_INTERPRETATION2[1];
		else return FLECTED_INTERPRETATION2[0];
	}
	/**
	 * Searches SCALE only, with an exact, case-sensitive comparison; a name absent from SCALE,
	 * such as "Gesamt", returns -1.
	 */
	public static int getSubScaleIndexByName(String name){
		for(int i=0; i<SCALE.length; i++)
			if(SCALE[i].equals(name)) return i;
		return -1;
	}
}
