/*
 * Stores person and test-session records in two tables, KABC2PERSON and KABC2SESSION, over one
 * JDBC connection whose SQL dialect is picked from the prefix of the "dbconnection" URL. The
 * constructor loads the driver, connects, creates any missing tables and then prepares the reused
 * statements. The dialect flags it sets decide which table definitions and insert statements are
 * used later. The insert, update, load and remove methods bind values by column position into
 * those shared statements and read results by position, so the column order of the CREATE TABLE
 * texts and the bind indexes must stay in step. On failure they show an error dialog and return
 * -1, null or a German log text, and disconnect closes the statements and the connection.
 */
package de.valmevel.kabc2.computation;

import de.valmevel.kabc2.data.Person;
import de.valmevel.kabc2.data.PersonLabel;
import de.valmevel.kabc2.data.SessionLabel;
import de.valmevel.kabc2.data.TestLabel;
import de.valmevel.kabc2.data.TestSession;
import de.valmevel.kabc2.gui.settings.SettingsDialog;
import de.valmevel.tools.gui.ExceptionDialog;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/** This class implements a data store on a database server (MySQL/MariaDB, PostgreSQL, SQL Server or H2),
 *  chosen by the preference "dbconnection". If the connection cannot be made, the user is asked
 *  whether to open the settings, switch to the local database or quit.
 */
public class ServerStore2 implements DataStore{
	
	/**
	 * The single connection behind every statement. It stays null when connecting failed, and then
	 * so do all prepared statements, so the data methods assume construction succeeded.
	 */
	private Connection con;
	/**
	 * Prepared once in createStatements and reused by every call. Each method sets all of its
	 * parameters, executes, and clears them, so no values carry over from one call to the next.
	 */
	private PreparedStatement insertPerson,
		updatePerson, loadPerson, loadSession, loadSessionsOfPerson, insertSession, updateSession, removeSession;
	/**
	 * Dialect flags, set only in the constructor before createDatabase and createStatements read
	 * them. At most one is true, and when all three are false the H2 branches are used.
	 */
	private boolean postgresql = false,
			mysql = false, mssql = false;
	
	/**
	 * Builds the store, or asks the user how to go on when the driver, URL or SQL step fails. The
	 * object is still constructed in the failure case.
	 */
	public ServerStore2() {
		
		// Without a saved preference the store connects to an H2 server on localhost, with an
		// empty username and password.
		String url = TestLabel.PREFS.get("dbconnection", "jdbc:h2:tcp://localhost/~/test");
		String username = TestLabel.PREFS.get("dbusername", "");
		String password = TestLabel.PREFS.get("dbpassword", "");
		
		boolean success = true;
		try{
			// Both the mysql and the mariadb prefixes load the MariaDB driver and set the same
			// flag, so they share DDL and insert statements.
			if (url.startsWith("jdbc:mysql") || url.startsWith("jdbc:mariadb")) {
				mysql = true;
				Class.forName("org.mariadb.jdbc.Driver");
			} else if(url.startsWith("jdbc:postgresql")){
				postgresql = true;
				Class.forName("org.postgresql.Driver");
			} else if(url.startsWith("jdbc:h2")){
				Class.forName("org.h2.Driver");
			} else if(url.startsWith("jdbc:sqlserver")) {
				// The flag is set only after the driver class was found. If loading fails, the
				// ClassNotFoundException branch handles it and no tables or statements are
				// created.
				Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
				mssql = true;
			} else {
				// Any other prefix ends here before a connection is tried. The exception is caught
				// below like a driver failure.
				throw new InstantiationException("Die Datenbank-URL ist ungültig. Sie muss"
						+ " entweder mit \"jdbc:mysql\", \"jdbc:mysql\" oder \\\"jdbc:mariadb\\\" beginnen.\n"
						+ "Als Datenbanksysteme sind nur MySQL oder H2 verwendbar.");
			}
		
			// Credentials are passed when a username is given, also with an empty password. Without
			// one, the URL alone is used, and it must carry any login the server needs.
			if(username.length() >0) {
				con = DriverManager.getConnection(url,username, password);
			}else {
				con = DriverManager.getConnection(url);
			}
			// Tables are created before statements are prepared. createDatabase handles its own
			// SQL errors and does not throw, so createStatements still runs after a failed table
			// creation and reports its own SQLException to the catch below.
			createDatabase();
			createStatements();
		} catch (InstantiationException e) {
			e.printStackTrace();
			new ExceptionDialog("Fehler beim Datenbankzugriff", 
					"Die Verbindung konnte nicht instanziert werden.",
					e).setVisible(true);
			success = false;
		}catch (ClassNotFoundException e) {
			e.printStackTrace();
			new ExceptionDialog("Fehler beim Datenbankzugriff", 
					"Der Treiber für die Datenbank wurde nicht gefunden.",
					e).setVisible(true);
			success = false;
		} catch (SQLException e) {
			e.printStackTrace();
			new ExceptionDialog("Fehler beim Datenbankzugriff", 
					"Das SQL-Kommando konnte nicht ausgeführt werden.",
					e).setVisible(true);
			success = false;
		}
		if(!success){
			// The dialog is parented on the first open frame, so at least one frame must exist or
			// the array access throws. options[1], the switch to the local database, is
			// preselected.
			Object[] options = {"Einstellungen anzeigen", "Auf lokale Datenbank umstellen", "Programm beenden"};
	    	int n = JOptionPane.showOptionDialog(JFrame.getFrames()[0],
	    	"Es wurde ein Problem mit der Datenbank-Verbindung\n"
	    	+ "festgestellt. Was möchten Sie tun?",
	    	"Verbindungsproblem",
	    	JOptionPane.YES_NO_CANCEL_OPTION,
	    	JOptionPane.QUESTION_MESSAGE,
	    	null,
	    	options,
	    	options[1]);
	    	// n is the index of the pressed button. Closing the dialog yields
	    	// JOptionPane.CLOSED_OPTION (-1), which matches no branch, so nothing further happens
	    	// and the store stays unconnected.
	    	if(n==0){
	    		// Settings
	    		new SettingsDialog((JFrame)JFrame.getFrames()[0], TestLabel.REGISTRY_PORT, true);
	    	} else if(n==1){
	    		// Switch to local database
	    		TestLabel.PREFS.put("location", "0");
	    		DatabaseConnector.getConnector().setLocalDatastore();
	    	} else if(n==2){
	    		// Exit
	    		System.exit(0);
	    	}
	    	
	    }
	}
	
	/**
	 * Creates the two tables in one of four dialect variants. All four keep the same column names
	 * and order, because getPerson and getTestSession read columns by position. Only the key
	 * generation and some column types differ between them.
	 */
	private void createDatabase(){
		try{
			if(mysql){
				Statement personTable = con.createStatement();
				// AUTO_INCREMENT lets the server assign PERSONID, which insertPerson then reads
				// back as the generated key. The 15 columns are read by getPerson as positions 1
				// to 15, for example BIRTHYEAR at 4 and TESTID at 14.
				personTable.execute("CREATE TABLE IF NOT EXISTS KABC2PERSON("
	 					+ "PERSONID INTEGER NOT NULL AUTO_INCREMENT,"
	 					+ "FIRSTNAME VARCHAR(100) NOT NULL,"
	 					+ "LASTNAME VARCHAR(100) NOT NULL,"
	 					+ "BIRTHYEAR SMALLINT NOT NULL,"
	 					+ "BIRTHMONTH SMALLINT NOT NULL,"
	 					+ "BIRTHDAY SMALLINT NOT NULL,"
	 					+ "COMMENTS VARCHAR(2000),"
	 					+ "SEX SMALLINT NOT NULL, "
	 					+ "STREET VARCHAR(100) NOT NULL,"
	 					+ "STREETNUMBER VARCHAR(5) NOT NULL,"
	 					+ "PLZ INT NOT NULL,"
	 					+ "DOMICILE VARCHAR(100) NOT NULL,"
	 					+ "MEDICATION VARCHAR(250) NOT NULL,"
	 					+ "TESTID INT NOT NULL,"
	 					+ "MODIFICATION BIGINT NOT NULL,"
	 					+ " primary key (PERSONID))");
	 			personTable.close();
	 			
	 			Statement sessionTable = con.createStatement();
	 			// 46 columns in this order: SESSIONID 1, PERSONID 2, test date 3 to 5, age 6 to 8,
	 			// TESTER 9, LOCATION 10, RAWDATA01 to 18 at 11 to 28, RAWDATA19 to 21 at 29 to 31,
	 			// CONFIDENCE 32, COMMENTS1 to 10 at 33 to 42, HELPNECESSARY 43, BEHAVIOR 44, SCALE
	 			// 45 and MODIFICATION 46.
	 			sessionTable.execute("CREATE TABLE IF NOT EXISTS KABC2SESSION "
	 					+ "(SESSIONID INTEGER NOT NULL AUTO_INCREMENT,"
	 					+ "PERSONID BIGINT NOT NULL,"
	 					+ "TESTYEAR SMALLINT NOT NULL,"
	 					+ "TESTMONTH SMALLINT NOT NULL,"
	 					+ "TESTDAY SMALLINT NOT NULL,"
	 					+ "AGEYEAR SMALLINT NOT NULL,"
	 					+ "AGEMONTH SMALLINT NOT NULL,"
	 					+ "AGEDAY SMALLINT NOT NULL,"
	 					+ "TESTER VARCHAR(100) NOT NULL,"
	 					+ "LOCATION VARCHAR(100) NOT NULL,"
	 					+ "RAWDATA01 SMALLINT NOT NULL, "
	 					+ "RAWDATA02 SMALLINT NOT NULL, "
	 					+ "RAWDATA03 SMALLINT NOT NULL, "
	 					+ "RAWDATA04 SMALLINT NOT NULL, "
	 					+ "RAWDATA05 SMALLINT NOT NULL, "
	 					+ "RAWDATA06 SMALLINT NOT NULL, "
	 					+ "RAWDATA07 SMALLINT NOT NULL, "
	 					+ "RAWDATA08 SMALLINT NOT NULL, "
	 					+ "RAWDATA09 SMALLINT NOT NULL, "
	 					+ "RAWDATA10 SMALLINT NOT NULL, "
	 					+ "RAWDATA11 SMALLINT NOT NULL, "
	 					+ "RAWDATA12 SMALLINT NOT NULL, "
	 					+ "RAWDATA13 SMALLINT NOT NULL, "
	 					+ "RAWDATA14 SMALLINT NOT NULL, "
	 					+ "RAWDATA15 SMALLINT NOT NULL, "
	 					+ "RAWDATA16 SMALLINT NOT NULL, "
	 					+ "RAWDATA17 SMALLINT NOT NULL, "
	 					+ "RAWDATA18 SMALLINT NOT NULL, "
	 					+ "RAWDATA19 BOOLEAN NOT NULL, "
	 					+ "RAWDATA20 BOOLEAN NOT NULL, "
	 					+ "RAWDATA21 BOOLEAN NOT NULL, "
	 					+ "CONFIDENCE TINYINT NOT NULL, "
	 					+ "COMMENTS1 VARCHAR(300) NOT NULL, "
	 					+ "COMMENTS2 VARCHAR(50) NOT NULL, "
	 					+ "COMMENTS3 VARCHAR(50) NOT NULL, "
	 					+ "COMMENTS4 VARCHAR(50) NOT NULL, "
	 					+ "COMMENTS5 VARCHAR(50) NOT NULL, "
	 					+ "COMMENTS6 VARCHAR(300) NOT NULL, "
	 					+ "COMMENTS7 VARCHAR(300) NOT NULL, "
	 					+ "COMMENTS8 VARCHAR(500) NOT NULL, "
	 					+ "COMMENTS9 VARCHAR(300) NOT NULL, "
	 					+ "COMMENTS10 VARCHAR(500) NOT NULL, "
	 					+ "HELPNECESSARY BOOLEAN NOT NULL,"
	 					+ "BEHAVIOR VARCHAR(162) NOT NULL, "
	 					+ "SCALE TINYINT NOT NULL, "
	 					+ "MODIFICATION BIGINT NOT NULL, "
	 					+ "primary key (SESSIONID))");
	 			sessionTable.close();
			} else if(postgresql){
				Statement personTable = con.createStatement();
				// SERIAL creates the sequence-backed key. PostgreSQL folds unquoted names to lower
				// case, which is why the insert statements for this dialect ask for "personid" and
				// "sessionid" as key columns.
				personTable.execute("CREATE TABLE IF NOT EXISTS KABC2PERSON("
	 					+ "PERSONID  SERIAL PRIMARY KEY,"
	 					+ "FIRSTNAME VARCHAR(100) NOT NULL,"
	 					+ "LASTNAME VARCHAR(100) NOT NULL,"
	 					+ "BIRTHYEAR SMALLINT NOT NULL,"
	 					+ "BIRTHMONTH SMALLINT NOT NULL,"
	 					+ "BIRTHDAY SMALLINT NOT NULL,"
	 					+ "COMMENTS VARCHAR(2000),"
	 					+ "SEX SMALLINT NOT NULL, "
	 					+ "STREET VARCHAR(100) NOT NULL,"
	 					+ "STREETNUMBER VARCHAR(5) NOT NULL,"
	 					+ "PLZ INT NOT NULL,"
	 					+ "DOMICILE VARCHAR(100) NOT NULL,"
	 					+ "MEDICATION VARCHAR(250) NOT NULL,"
	 					+ "TESTID INT NOT NULL,"
	 					+ "MODIFICATION BIGINT NOT NULL)");
	 			personTable.close();
	 			
	 			Statement sessionTable = con.createStatement();
	 			// In this variant CONFIDENCE is declared BOOLEAN and SCALE SMALLINT, while the
	 			// column order matches the other dialects.
	 			sessionTable.execute("CREATE TABLE IF NOT EXISTS KABC2SESSION "
	 					+ "(SESSIONID  SERIAL PRIMARY KEY,"
	 					+ "PERSONID BIGINT NOT NULL,"
	 					+ "TESTYEAR SMALLINT NOT NULL,"
	 					+ "TESTMONTH SMALLINT NOT NULL,"
	 					+ "TESTDAY SMALLINT NOT NULL,"
	 					+ "AGEYEAR SMALLINT NOT NULL,"
	 					+ "AGEMONTH SMALLINT NOT NULL,"
	 					+ "AGEDAY SMALLINT NOT NULL,"
	 					+ "TESTER VARCHAR(100) NOT NULL,"
	 					+ "LOCATION VARCHAR(100) NOT NULL,"
	 					+ "RAWDATA01 SMALLINT NOT NULL, "
	 					+ "RAWDATA02 SMALLINT NOT NULL, "
	 					+ "RAWDATA03 SMALLINT NOT NULL, "
	 					+ "RAWDATA04 SMALLINT NOT NULL, "
	 					+ "RAWDATA05 SMALLINT NOT NULL, "
	 					+ "RAWDATA06 SMALLINT NOT NULL, "
	 					+ "RAWDATA07 SMALLINT NOT NULL, "
	 					+ "RAWDATA08 SMALLINT NOT NULL, "
	 					+ "RAWDATA09 SMALLINT NOT NULL, "
	 					+ "RAWDATA10 SMALLINT NOT NULL, "
	 					+ "RAWDATA11 SMALLINT NOT NULL, "
	 					+ "RAWDATA12 SMALLINT NOT NULL, "
	 					+ "RAWDATA13 SMALLINT NOT NULL, "
	 					+ "RAWDATA14 SMALLINT NOT NULL, "
	 					+ "RAWDATA15 SMALLINT NOT NULL, "
	 					+ "RAWDATA16 SMALLINT NOT NULL, "
	 					+ "RAWDATA17 SMALLINT NOT NULL, "
	 					+ "RAWDATA18 SMALLINT NOT NULL, "
	 					+ "RAWDATA19 BOOLEAN NOT NULL, "
	 					+ "RAWDATA20 BOOLEAN NOT NULL, "
	 					+ "RAWDATA21 BOOLEAN NOT NULL, "
	 					+ "CONFIDENCE BOOLEAN NOT NULL, "
	 					+ "COMMENTS1 VARCHAR(300) NOT NULL, "
	 					+ "COMMENTS2 VARCHAR(50) NOT NULL, "
	 					+ "COMMENTS3 VARCHAR(50) NOT NULL, "
	 					+ "COMMENTS4 VARCHAR(50) NOT NULL, "
	 					+ "COMMENTS5 VARCHAR(50) NOT NULL, "
	 					+ "COMMENTS6 VARCHAR(300) NOT NULL, "
	 					+ "COMMENTS7 VARCHAR(300) NOT NULL, "
	 					+ "COMMENTS8 VARCHAR(500) NOT NULL, "
	 					+ "COMMENTS9 VARCHAR(300) NOT NULL, "
	 					+ "COMMENTS10 VARCHAR(500) NOT NULL, "
	 					+ "HELPNECESSARY BOOLEAN NOT NULL,"
	 					+ "BEHAVIOR VARCHAR(162) NOT NULL, "
	 					+ "SCALE SMALLINT NOT NULL, "
	 					+ "MODIFICATION BIGINT NOT NULL)");
	 			sessionTable.close();
			} else if(mssql) {
				Statement personTable = con.createStatement();
				// This form has no CREATE TABLE IF NOT EXISTS, so a lookup in SYSOBJECTS for a
				// user table (XTYPE 'U') with this name guards the creation, and a second start
				// leaves existing data untouched.
				personTable.execute("IF NOT EXISTS (SELECT * FROM SYSOBJECTS WHERE NAME='KABC2PERSON' AND XTYPE='U')"
						+ " CREATE TABLE KABC2PERSON("
						+ "PERSONID INT IDENTITY NOT NULL PRIMARY KEY,"
						+ "FIRSTNAME VARCHAR(100) NOT NULL,"
						+ "LASTNAME VARCHAR(100) NOT NULL,"
	 					+ "BIRTHYEAR SMALLINT NOT NULL,"
	 					+ "BIRTHMONTH SMALLINT NOT NULL,"
	 					+ "BIRTHDAY SMALLINT NOT NULL,"
	 					+ "COMMENTS VARCHAR(2000),"
	 					+ "SEX SMALLINT NOT NULL, "
	 					+ "STREET VARCHAR(100) NOT NULL,"
	 					+ "STREETNUMBER VARCHAR(5) NOT NULL,"
	 					+ "PLZ INT NOT NULL,"
	 					+ "DOMICILE VARCHAR(100) NOT NULL,"
	 					+ "MEDICATION VARCHAR(250) NOT NULL,"
	 					+ "TESTID INT NOT NULL,"
	 					+ "MODIFICATION BIGINT NOT NULL)");
				personTable.close();
				Statement sessionTable = con.createStatement();
				// Boolean columns use BIT here, which setBoolean and getBoolean still read and
				// write as true or false.
				sessionTable.execute("IF NOT EXISTS (SELECT * FROM SYSOBJECTS WHERE NAME='KABC2SESSION' AND XTYPE='U')"
						+ " CREATE TABLE KABC2SESSION"
						+ " (SESSIONID INT IDENTITY NOT NULL PRIMARY KEY,"
						+ "PERSONID BIGINT NOT NULL,"
	 					+ "TESTYEAR SMALLINT NOT NULL,"
	 					+ "TESTMONTH SMALLINT NOT NULL,"
	 					+ "TESTDAY SMALLINT NOT NULL,"
	 					+ "AGEYEAR SMALLINT NOT NULL,"
	 					+ "AGEMONTH SMALLINT NOT NULL,"
	 					+ "AGEDAY SMALLINT NOT NULL,"
	 					+ "TESTER VARCHAR(100) NOT NULL,"
	 					+ "LOCATION VARCHAR(100) NOT NULL,"
	 					+ "RAWDATA01 SMALLINT NOT NULL, "
	 					+ "RAWDATA02 SMALLINT NOT NULL, "
	 					+ "RAWDATA03 SMALLINT NOT NULL, "
	 					+ "RAWDATA04 SMALLINT NOT NULL, "
	 					+ "RAWDATA05 SMALLINT NOT NULL, "
	 					+ "RAWDATA06 SMALLINT NOT NULL, "
	 					+ "RAWDATA07 SMALLINT NOT NULL, "
	 					+ "RAWDATA08 SMALLINT NOT NULL, "
	 					+ "RAWDATA09 SMALLINT NOT NULL, "
	 					+ "RAWDATA10 SMALLINT NOT NULL, "
	 					+ "RAWDATA11 SMALLINT NOT NULL, "
	 					+ "RAWDATA12 SMALLINT NOT NULL, "
	 					+ "RAWDATA13 SMALLINT NOT NULL, "
	 					+ "RAWDATA14 SMALLINT NOT NULL, "
	 					+ "RAWDATA15 SMALLINT NOT NULL, "
	 					+ "RAWDATA16 SMALLINT NOT NULL, "
	 					+ "RAWDATA17 SMALLINT NOT NULL, "
	 					+ "RAWDATA18 SMALLINT NOT NULL, "
	 					+ "RAWDATA19 BIT NOT NULL, "
	 					+ "RAWDATA20 BIT NOT NULL, "
	 					+ "RAWDATA21 BIT NOT NULL, "
	 					+ "CONFIDENCE TINYINT NOT NULL, "
	 					+ "COMMENTS1 VARCHAR(300) NOT NULL, "
	 					+ "COMMENTS2 VARCHAR(50) NOT NULL, "
	 					+ "COMMENTS3 VARCHAR(50) NOT NULL, "
	 					+ "COMMENTS4 VARCHAR(50) NOT NULL, "
	 					+ "COMMENTS5 VARCHAR(50) NOT NULL, "
	 					+ "COMMENTS6 VARCHAR(300) NOT NULL, "
	 					+ "COMMENTS7 VARCHAR(300) NOT NULL, "
	 					+ "COMMENTS8 VARCHAR(500) NOT NULL, "
	 					+ "COMMENTS9 VARCHAR(300) NOT NULL, "
	 					+ "COMMENTS10 VARCHAR(500) NOT NULL, "
	 					+ "HELPNECESSARY BIT NOT NULL,"
	 					+ "BEHAVIOR VARCHAR(162) NOT NULL, "
	 					+ "SCALE TINYINT NOT NULL, "
	 					+ "MODIFICATION BIGINT NOT NULL)");
	 			sessionTable.close();
			} else{
				Statement personTable = con.createStatement();
				// H2 IDENTITY gives an auto-incremented key column.
				personTable.execute("CREATE TABLE IF NOT EXISTS KABC2PERSON("
	 					+ "PERSONID IDENTITY PRIMARY KEY,"
	 					+ "FIRSTNAME VARCHAR(100) NOT NULL,"
	 					+ "LASTNAME VARCHAR(100) NOT NULL,"
	 					+ "BIRTHYEAR SMALLINT NOT NULL,"
	 					+ "BIRTHMONTH SMALLINT NOT NULL,"
	 					+ "BIRTHDAY SMALLINT NOT NULL,"
	 					+ "COMMENTS VARCHAR(2000),"
	 					+ "SEX SMALLINT NOT NULL, "
	 					+ "STREET VARCHAR(100) NOT NULL,"
	 					+ "STREETNUMBER VARCHAR(5) NOT NULL,"
	 					+ "PLZ INT NOT NULL,"
	 					+ "DOMICILE VARCHAR(100) NOT NULL,"
	 					+ "MEDICATION VARCHAR(250) NOT NULL,"
	 					+ "TESTID INT NOT NULL,"
	 					+ "MODIFICATION BIGINT NOT NULL)");
	 			personTable.close();
	 			
	 			Statement sessionTable = con.createStatement();
	 			sessionTable.execute("CREATE TABLE IF NOT EXISTS KABC2SESSION "
	 					+ "(SESSIONID IDENTITY PRIMARY KEY,"
	 					+ "PERSONID BIGINT NOT NULL,"
	 					+ "TESTYEAR SMALLINT NOT NULL,"
	 					+ "TESTMONTH SMALLINT NOT NULL,"
	 					+ "TESTDAY SMALLINT NOT NULL,"
	 					+ "AGEYEAR SMALLINT NOT NULL,"
	 					+ "AGEMONTH SMALLINT NOT NULL,"
	 					+ "AGEDAY SMALLINT NOT NULL,"
	 					+ "TESTER VARCHAR(100) NOT NULL,"
	 					+ "LOCATION VARCHAR(100) NOT NULL,"
	 					+ "RAWDATA01 SMALLINT NOT NULL, "
	 					+ "RAWDATA02 SMALLINT NOT NULL, "
	 					+ "RAWDATA03 SMALLINT NOT NULL, "
	 					+ "RAWDATA04 SMALLINT NOT NULL, "
	 					+ "RAWDATA05 SMALLINT NOT NULL, "
	 					+ "RAWDATA06 SMALLINT NOT NULL, "
	 					+ "RAWDATA07 SMALLINT NOT NULL, "
	 					+ "RAWDATA08 SMALLINT NOT NULL, "
	 					+ "RAWDATA09 SMALLINT NOT NULL, "
	 					+ "RAWDATA10 SMALLINT NOT NULL, "
	 					+ "RAWDATA11 SMALLINT NOT NULL, "
	 					+ "RAWDATA12 SMALLINT NOT NULL, "
	 					+ "RAWDATA13 SMALLINT NOT NULL, "
	 					+ "RAWDATA14 SMALLINT NOT NULL, "
	 					+ "RAWDATA15 SMALLINT NOT NULL, "
	 					+ "RAWDATA16 SMALLINT NOT NULL, "
	 					+ "RAWDATA17 SMALLINT NOT NULL, "
	 					+ "RAWDATA18 SMALLINT NOT NULL, "
	 					+ "RAWDATA19 BOOLEAN NOT NULL, "
	 					+ "RAWDATA20 BOOLEAN NOT NULL, "
	 					+ "RAWDATA21 BOOLEAN NOT NULL, "
	 					+ "CONFIDENCE TINYINT NOT NULL, "
	 					+ "COMMENTS1 VARCHAR(300) NOT NULL, "
	 					+ "COMMENTS2 VARCHAR(50) NOT NULL, "
	 					+ "COMMENTS3 VARCHAR(50) NOT NULL, "
	 					+ "COMMENTS4 VARCHAR(50) NOT NULL, "
	 					+ "COMMENTS5 VARCHAR(50) NOT NULL, "
	 					+ "COMMENTS6 VARCHAR(300) NOT NULL, "
	 					+ "COMMENTS7 VARCHAR(300) NOT NULL, "
	 					+ "COMMENTS8 VARCHAR(500) NOT NULL, "
	 					+ "COMMENTS9 VARCHAR(300) NOT NULL, "
	 					+ "COMMENTS10 VARCHAR(500) NOT NULL, "
	 					+ "HELPNECESSARY BOOLEAN NOT NULL,"
	 					+ "BEHAVIOR VARCHAR(162) NOT NULL, "
	 					+ "SCALE TINYINT NOT NULL, "
	 					+ "MODIFICATION BIGINT NOT NULL)");
	 			sessionTable.close();
			}
		} catch (SQLException e) {
			new ExceptionDialog("Fehler beim Datenbankzugriff", 
					"Das SQL-Kommando konnte nicht ausgeführt werden.",
					e).setVisible(true);
		}
	}

	/**
	 * Only the two insert statements depend on the dialect, since they are the ones that must
	 * return the generated key. The update, select and delete statements are shared by all
	 * dialects. A failure here propagates to the constructor's SQLException handler.
	 */
	private void createStatements() throws SQLException{
		try {
			if(mysql){
				insertPerson = con.prepareStatement(
			            "INSERT INTO KABC2PERSON (FIRSTNAME, LASTNAME, BIRTHYEAR, BIRTHMONTH,"
			            + " BIRTHDAY, COMMENTS, SEX, STREET, STREETNUMBER, PLZ,"
			            + " DOMICILE, MEDICATION, TESTID, MODIFICATION)"
			            + " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new String[] {"PERSONID"}); // names of the generated key columns
				// 45 placeholders for all session columns except SESSIONID. They are bound by
				// insertTestSession in this column order, from PERSONID at 1 to MODIFICATION at
				// 45.
				insertSession = con.prepareStatement(
			            "INSERT INTO KABC2SESSION(PERSONID, TESTYEAR, TESTMONTH, TESTDAY,"
			            + " AGEYEAR, AGEMONTH, AGEDAY, TESTER, LOCATION,"
			            + " RAWDATA01, RAWDATA02, RAWDATA03, RAWDATA04, RAWDATA05,"
			            + " RAWDATA06, RAWDATA07, RAWDATA08, RAWDATA09, RAWDATA10,"
			            + " RAWDATA11, RAWDATA12, RAWDATA13, RAWDATA14, RAWDATA15,"
			            + " RAWDATA16, RAWDATA17, RAWDATA18, RAWDATA19, RAWDATA20,"
			            + " RAWDATA21, CONFIDENCE, COMMENTS1, COMMENTS2, COMMENTS3, COMMENTS4,"
			            + " COMMENTS5, COMMENTS6, COMMENTS7, COMMENTS8, COMMENTS9, COMMENTS10, HELPNECESSARY, BEHAVIOR, SCALE, MODIFICATION)"
			            + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,"
			            + " ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,"
			            + " ?, ?, ?, ?, ?, ?, ?, ?, ?)", new String[] {"SESSIONID"});
			} else if(postgresql){
				insertPerson = con.prepareStatement(
			            "INSERT INTO KABC2PERSON (FIRSTNAME, LASTNAME, BIRTHYEAR, BIRTHMONTH,"
			            + " BIRTHDAY, COMMENTS, SEX, STREET, STREETNUMBER, PLZ,"
			            + " DOMICILE, MEDICATION, TESTID, MODIFICATION)"
			            + " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new String[] {"personid"}); // names of the generated key columns
				insertSession = con.prepareStatement(
			            "INSERT INTO KABC2SESSION(PERSONID, TESTYEAR, TESTMONTH, TESTDAY,"
			            + " AGEYEAR, AGEMONTH, AGEDAY, TESTER, LOCATION,"
			            + " RAWDATA01, RAWDATA02, RAWDATA03, RAWDATA04, RAWDATA05,"
			            + " RAWDATA06, RAWDATA07, RAWDATA08, RAWDATA09, RAWDATA10,"
			            + " RAWDATA11, RAWDATA12, RAWDATA13, RAWDATA14, RAWDATA15,"
			            + " RAWDATA16, RAWDATA17, RAWDATA18, RAWDATA19, RAWDATA20,"
			            + " RAWDATA21, CONFIDENCE, COMMENTS1, COMMENTS2, COMMENTS3, COMMENTS4,"
			            + " COMMENTS5, COMMENTS6, COMMENTS7, COMMENTS8, COMMENTS9, COMMENTS10, HELPNECESSARY, BEHAVIOR, SCALE, MODIFICATION)"
			            + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,"
			            + " ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,"
			            + " ?, ?, ?, ?, ?, ?, ?, ?, ?)", new String[] {"sessionid"});
			} else if(mssql){
				insertPerson = con.prepareStatement(
			            "INSERT INTO KABC2PERSON (FIRSTNAME, LASTNAME, BIRTHYEAR, BIRTHMONTH,"
			            + " BIRTHDAY, COMMENTS, SEX, STREET, STREETNUMBER, PLZ,"
			            + " DOMICILE, MEDICATION, TESTID, MODIFICATION)"
			            + " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new String[] {"personid"});
				insertSession = con.prepareStatement(
			            "INSERT INTO KABC2SESSION(PERSONID, TESTYEAR, TESTMONTH, TESTDAY,"
			            + " AGEYEAR, AGEMONTH, AGEDAY, TESTER, LOCATION,"
			            + " RAWDATA01, RAWDATA02, RAWDATA03, RAWDATA04, RAWDATA05,"
			            + " RAWDATA06, RAWDATA07, RAWDATA08, RAWDATA09, RAWDATA10,"
			            + " RAWDATA11, RAWDATA12, RAWDATA13, RAWDATA14, RAWDATA15,"
			            + " RAWDATA16, RAWDATA17, RAWDATA18, RAWDATA19, RAWDATA20,"
			            + " RAWDATA21, CONFIDENCE, COMMENTS1, COMMENTS2, COMMENTS3, COMMENTS4,"
			            + " COMMENTS5, COMMENTS6, COMMENTS7, COMMENTS8, COMMENTS9, COMMENTS10, HELPNECESSARY, BEHAVIOR, SCALE, MODIFICATION)"
			            + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,"
			            + " ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,"
			            + " ?, ?, ?, ?, ?, ?, ?, ?, ?)", new String[] {"sessionid"});
			} else{
				// The H2 variant names no key columns. insertPerson and insertTestSession still
				// read the first column of getGeneratedKeys as the new id.
				insertPerson = con.prepareStatement(
		            "INSERT INTO KABC2PERSON (FIRSTNAME, LASTNAME, BIRTHYEAR, BIRTHMONTH,"
		            + " BIRTHDAY, COMMENTS, SEX, STREET, STREETNUMBER, PLZ,"
		            + " DOMICILE, MEDICATION, TESTID, MODIFICATION)"
		            + " values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
				insertSession = con.prepareStatement(
			            "INSERT INTO KABC2SESSION(PERSONID, TESTYEAR, TESTMONTH, TESTDAY,"
			            + " AGEYEAR, AGEMONTH, AGEDAY, TESTER, LOCATION,"
			            + " RAWDATA01, RAWDATA02, RAWDATA03, RAWDATA04, RAWDATA05,"
			            + " RAWDATA06, RAWDATA07, RAWDATA08, RAWDATA09, RAWDATA10,"
			            + " RAWDATA11, RAWDATA12, RAWDATA13, RAWDATA14, RAWDATA15,"
			            + " RAWDATA16, RAWDATA17, RAWDATA18, RAWDATA19, RAWDATA20,"
			            + " RAWDATA21, CONFIDENCE, COMMENTS1, COMMENTS2, COMMENTS3, COMMENTS4,"
			            + " COMMENTS5, COMMENTS6, COMMENTS7, COMMENTS8, COMMENTS9, COMMENTS10, HELPNECESSARY, BEHAVIOR, SCALE, MODIFICATION)"
			            + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,"
			            + " ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?,"
			            + " ?, ?, ?, ?, ?, ?, ?, ?, ?)");
			}
			// 15 parameters: the 14 values in the same order as the insert, then PERSONID at 15
			// for the WHERE clause.
			updatePerson = con.prepareStatement(
		            "UPDATE KABC2PERSON SET FIRSTNAME=?, LASTNAME=?, BIRTHYEAR=?, BIRTHMONTH=?,"
		            + " BIRTHDAY=?, COMMENTS=?, SEX=?, STREET=?, STREETNUMBER=?, PLZ=?,"
		            + " DOMICILE=?, MEDICATION=?, TESTID=?, MODIFICATION=?"
		            + " WHERE PERSONID = ?");
			loadPerson = con.prepareStatement(
					"SELECT * FROM KABC2PERSON WHERE PERSONID = ?");
			loadSession = con.prepareStatement(
					"SELECT * FROM KABC2SESSION WHERE SESSIONID = ?");
			loadSessionsOfPerson = con.prepareStatement(
					"SELECT * FROM KABC2SESSION WHERE PERSONID = ?");
			// PERSONID is not in the SET list, so an update never moves a session to another
			// person. Every later position is therefore one lower than in the insert, and
			// SESSIONID is bound last at 45.
			updateSession = con.prepareStatement(
					"UPDATE KABC2SESSION SET TESTYEAR=?, TESTMONTH=?, TESTDAY=?, AGEYEAR=?,"
							+ " AGEMONTH=?, AGEDAY=?, TESTER=?, LOCATION=?,"
							+ " RAWDATA01=?, RAWDATA02=?, RAWDATA03=?, RAWDATA04=?, RAWDATA05=?,"
							+ " RAWDATA06=?, RAWDATA07=?, RAWDATA08=?, RAWDATA09=?, RAWDATA10=?,"
							+ " RAWDATA11=?, RAWDATA12=?, RAWDATA13=?, RAWDATA14=?, RAWDATA15=?,"
							+ " RAWDATA16=?, RAWDATA17=?, RAWDATA18=?, RAWDATA19=?, RAWDATA20=?,"
							+ " RAWDATA21=?, CONFIDENCE=?, COMMENTS1=?, COMMENTS2=?, COMMENTS3=?,"
							+ " COMMENTS4=?, COMMENTS5=?, COMMENTS6=?, COMMENTS7=?, COMMENTS8=?,"
							+ " COMMENTS9=?, COMMENTS10=?, HELPNECESSARY=?, BEHAVIOR=?, SCALE=?, MODIFICATION=?"
			                + " WHERE SESSIONID = ?");
			removeSession = con.prepareStatement(
					"DELETE FROM KABC2SESSION WHERE (SESSIONID = ?)");
			
		} catch (SQLException e) {
			throw e;
		}
	}
	
	/**
	 * Binds the 14 insert parameters, stamps MODIFICATION with the current time in milliseconds
	 * and returns the server-assigned PERSONID, or -1 after an SQL error.
	 */
	@Override
	public long insertPerson(Person person) {
		long id = -1;
		try {
	        // chop calls length() on its argument, so a null name throws NullPointerException,
	        // which this method does not catch. Every text field must therefore be non-null.
	        insertPerson.setString(1, chop(person.getFirstName(), 100));
	        insertPerson.setString(2, chop(person.getLastName(), 100));
	        // getBirthDay index 0, 1 and 2 go to BIRTHYEAR, BIRTHMONTH and BIRTHDAY, the same
	        // order getPerson uses when it rebuilds the array.
	        insertPerson.setInt(3, person.getBirthDay(0));
	        insertPerson.setInt(4, person.getBirthDay(1));
	        insertPerson.setInt(5, person.getBirthDay(2));
	        insertPerson.setString(6, chop(person.getComment(), 2000));
	        insertPerson.setInt(7, person.getSex());
	        insertPerson.setString(8, chop(person.getStreet(), 100));
	        insertPerson.setString(9, chop(person.getStreetNumber(), 5));
	        insertPerson.setInt(10, person.getPlz());
	        insertPerson.setString(11, chop(person.getDomicile(), 100));
	        // The MEDICATION column is NOT NULL and always receives an empty string here rather
	        // than a value from the person.
	        insertPerson.setString(12, "");
	        insertPerson.setInt(13, person.getTestID());
	        insertPerson.setLong(14, System.currentTimeMillis());
	        
	        
	        insertPerson.execute();
	        // The first column of the generated-keys result is the new PERSONID. The cursor must
	        // be moved onto its row before it can be read.
	        ResultSet set = insertPerson.getGeneratedKeys();
            set.next();
            id = set.getLong(1);
	        // Skipped when an exception occurs, which is harmless because the next call sets all
	        // 14 parameters again.
	        insertPerson.clearParameters();
	    } catch (SQLException e) {
	    	new ExceptionDialog("Fehler beim Datenbankzugriff", 
					"Das SQL-Kommando konnte nicht ausgeführt werden.",
					e).setVisible(true);
	    	return -1;
		}
		return id;
	}

	@Override
	public String updatePerson(Person person) {
		String log = "";
		try {
	        updatePerson.setString(1, chop(person.getFirstName(), 100));
	        updatePerson.setString(2, chop(person.getLastName(), 100));
	        updatePerson.setInt(3, person.getBirthDay(0));
	        updatePerson.setInt(4, person.getBirthDay(1));
	        updatePerson.setInt(5, person.getBirthDay(2));
	        updatePerson.setString(6, chop(person.getComment(), 2000));
	        updatePerson.setInt(7, person.getSex());
	        updatePerson.setString(8, chop(person.getStreet(), 100));
	        updatePerson.setString(9, chop(person.getStreetNumber(), 5));
	        updatePerson.setInt(10, person.getPlz());
	        updatePerson.setString(11, chop(person.getDomicile(), 100));
	        updatePerson.setString(12, "");
	        updatePerson.setInt(13, person.getTestID());
	        updatePerson.setLong(14, System.currentTimeMillis());
	        // The WHERE key; all earlier positions match the insert, so field changes must be
	        // applied to both methods alike.
	        updatePerson.setLong(15, person.getId());
	        
	        
	        updatePerson.execute();
	        updatePerson.clearParameters();
	    } catch (SQLException e) {
	    	log = "Die Daten der Person " + person.getName() + " konnten nicht übernommen werden.\n\n"
					+ "Fehlercode: " + e.getLocalizedMessage();
	    	new ExceptionDialog("Fehler beim Datenbankzugriff", 
					"Das SQL-Kommando konnte nicht ausgeführt werden.",
					e).setVisible(true);
		}
		return log;
	}

	@Override
	public ArrayList<PersonLabel> getPersonLabels() {
		ArrayList<PersonLabel> personList = new ArrayList<PersonLabel>();
		try{
			Statement getPersons = con.createStatement();
			ResultSet rs = getPersons.executeQuery("select * from KABC2PERSON");
			while(rs.next()){
				// The date is assembled as day.month.year from columns 6, 5 and 4. For example,
				// year 1998, month 3 and day 7 give "7.3.1998", because getString on a SMALLINT
				// yields no leading zero.
				personList.add(new PersonLabel(rs.getInt(1),rs.getString(2), rs.getString(3),
						rs.getString(6)+ "." + rs.getString(5) + "." + rs.getString(4)));
			}
			// Closing the statement also closes its result set, which is no longer needed once the
			// list is filled.
			getPersons.close();
		} catch (SQLException e) {	
			new ExceptionDialog("Fehler beim Datenbankzugriff", 
					"Das SQL-Kommando konnte nicht ausgeführt werden.",
					e).setVisible(true);
		}
		return personList;
	}

	@Override
	public ArrayList<SessionLabel> getTestSessionLabels(long personid) {
		ArrayList<SessionLabel> sessionList = new ArrayList<SessionLabel>();
		try{
			Statement getSessions = con.createStatement();
			// The id is a long concatenated into the query, so it needs no quoting. A person with
			// no sessions yields an empty list.
			ResultSet rs = getSessions.executeQuery("select * from KABC2SESSION where personid = " + personid);
			while(rs.next()){
				sessionList.add(new SessionLabel(rs.getLong(1), rs.getLong(2), rs.getInt(3), rs.getInt(4), rs.getInt(5)));

			}
			getSessions.close();
		} catch (SQLException e) {	
			new ExceptionDialog("Fehler beim Datenbankzugriff", 
					"Das SQL-Kommando konnte nicht ausgeführt werden.",
					e).setVisible(true);
		}
		return sessionList;
	}

	@Override
	public Person getPerson(long id) {
		Person person = new Person();
		try{
			loadPerson.setLong(1, id);
			ResultSet rs = loadPerson.executeQuery();
			// The result of next() is not checked. The following getters rely on the cursor being
			// on the row for this id.
			rs.next();
			person.setId(rs.getLong(1));
			person.setFirstName(rs.getString(2));
			person.setLastName(rs.getString(3));
			int[] birthday = new int[3];
			birthday[0] = rs.getInt(4);
			birthday[1] = rs.getInt(5);
			birthday[2] = rs.getInt(6);
			person.setBirthDay(birthday);
			person.setComment(rs.getString(7));
			person.setSex(rs.getInt(8));
			person.setStreet(rs.getString(9));
			person.setStreetNumber(rs.getString(10));
			person.setPlz(rs.getInt(11));
			person.setDomicile(rs.getString(12));
			// Column 13, MEDICATION, is skipped, so the person object never receives the empty
			// string that insertPerson stored there.
			person.setTestID(rs.getInt(14));
			person.setModification(rs.getLong(15));
			
		} catch (SQLException e) {
			new ExceptionDialog("Fehler beim Datenbankzugriff", 
					"Das SQL-Kommando konnte nicht ausgeführt werden.",
					e).setVisible(true);
			return null;
		}
		return person;
	}

	@Override
	public TestSession getTestSession(long sessionid) {
		TestSession session = new TestSession();
		try {
			loadSession.setLong(1, sessionid);
			ResultSet rs = loadSession.executeQuery();
			rs.next();
			session.setTestSessionID(rs.getLong(1));
			session.setPersonID(rs.getLong(2));
			int[] testdate = {rs.getInt(3), rs.getInt(4), rs.getInt(5)};
			session.setTestDay(testdate);
			int[] age = {rs.getInt(6), rs.getInt(7), rs.getInt(8)};
			session.setAge(age);
			session.setTester(rs.getString(9));
			session.setLocation(rs.getString(10));
			// Raw value i comes from column i + 11, so index 0 reads RAWDATA01 at 11 and index 17
			// reads RAWDATA18 at 28.
			for(int i = 0; i < 18; i++){
				session.setRawData(i, rs.getInt(i+11));
			}
			// The three boolean raw columns RAWDATA19 to 21 map to additional points at test
			// indexes 3, 11 and 14. insertTestSession and updateTestSession use the same three
			// indexes.
			session.setAdditionalPoints(3, rs.getBoolean(29));
			session.setAdditionalPoints(11, rs.getBoolean(30));
			session.setAdditionalPoints(14, rs.getBoolean(31));

			// CONFIDENCE at position 32 is read as a boolean on every dialect, including those
			// that declare it TINYINT.
			session.setConfidence90(rs.getBoolean(32));

			String[] comments = new String[10];
			for(int i = 0; i < 10; i++){
				// Comment i comes from column i + 33, so COMMENTS1 to COMMENTS10 fill array slots
				// 0 to 9.
				comments[i] = rs.getString(i+33);
			}
			session.setComments(comments);
			session.setHelpNecessary(rs.getBoolean(43));
			session.setBehavioralObservationString(rs.getString(44));
			session.setScale(rs.getInt(45));
			session.setModification(rs.getLong(46));
		} catch (SQLException e) {
			new ExceptionDialog("Fehler beim Datenbankzugriff", 
					"Das SQL-Kommando konnte nicht ausgeführt werden.",
					e).setVisible(true);
			return null;
		}
		return session;
	}

	@Override
	public TestSession[] getTestSessions(long personid) {
		ArrayList<SessionLabel> labels = getTestSessionLabels(personid);
		TestSession[] sessions = new TestSession[labels.size()];
		for(int i = 0; i < sessions.length; i++){
			sessions[i] = getTestSession(labels.get(i).getSessionID());
		}
		return sessions;
	}

	@Override
	public long[] getTestSessionIndexes(long personid) {
		ArrayList<Long> indexes = new ArrayList<Long>();
		try {	
			loadSessionsOfPerson.setLong(1, personid);
			ResultSet rs = loadSessionsOfPerson.executeQuery();
			while(rs.next())
				indexes.add(rs.getLong(1));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		long[] ind = new long[indexes.size()];
		for(int i = 0; i < ind.length; i++)
			ind[i] = indexes.get(i);
		
		return ind;
	}

	@Override
	public long[] getTestSessionIndexes() {
		ArrayList<Long> indexes = new ArrayList<Long>();
		try {	
			Statement statement = con.createStatement();
			ResultSet rs = statement.executeQuery("SELECT * FROM KABC2SESSION");
			while(rs.next())
				indexes.add(rs.getLong(1));
			statement.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		long[] ind = new long[indexes.size()];
		for(int i = 0; i < ind.length; i++)
			ind[i] = indexes.get(i);
		
		return ind;
	}
	
	@Override
	public String removePerson(long id) {
		String log = "";
		try {
			long[] indexes = getTestSessionIndexes(id);
			for( int i = 0; i< indexes.length; i++){
				log += removeTestSession(indexes[i]);
			}
			// try-with-resources closes the Statement even when a delete fails.
			try(Statement deletePerson = con.createStatement()){
				deletePerson.execute("delete from KABC2PERSON where (personid = " + id + ")");
				deletePerson.execute("delete from KABC2SESSION where(personid = " + id+ ")");
			}
		} catch (SQLException e) {
			// An SQL error here replaces the collected session logs with this single message.
			log = "Der Datensatz konnte nicht gelöscht werden.\n\n"
					+ "Fehlercode: " + e.getLocalizedMessage();
			new ExceptionDialog("Fehler beim Datenbankzugriff", 
					"Das SQL-Kommando konnte nicht ausgeführt werden.",
					e).setVisible(true);
		}
		return log;
	}

	@Override
	public long insertTestSession(long personid, TestSession testsession) {
		long id = -1;
		try {
			insertSession.setLong(1, personid);
			insertSession.setInt(2, testsession.getTestDay(0));
			insertSession.setInt(3, testsession.getTestDay(1));
			insertSession.setInt(4, testsession.getTestDay(2));
			insertSession.setInt(5, testsession.getAge(0));
			insertSession.setInt(6, testsession.getAge(1));
			insertSession.setInt(7, testsession.getAge(2));
			insertSession.setString(8, chop(testsession.getTester(), 100));
			insertSession.setString(9, chop(testsession.getLocation(), 100));
			// Raw value i goes to parameter 10 + i, covering 10 to 27, just before the three
			// boolean additional points at 28 to 30.
			for(int i = 0; i < 18; i++){
				insertSession.setInt(10+i, testsession.getRawData(i));
			}
			insertSession.setBoolean(28, testsession.isAdditionalPoints(3));
			insertSession.setBoolean(29, testsession.isAdditionalPoints(11));
			insertSession.setBoolean(30, testsession.isAdditionalPoints(14));

			insertSession.setBoolean(31, testsession.isConfidence90());

			// Each comment is cut to a fixed length before binding: comments 0, 5, 6 and 8 to 200
			// characters, comments 1 to 4 to 30, and comments 7 and 9 to 500.
			insertSession.setString(32, chop(testsession.getComment(0), 200));
			insertSession.setString(33, chop(testsession.getComment(1), 30));
			insertSession.setString(34, chop(testsession.getComment(2), 30));
			insertSession.setString(35, chop(testsession.getComment(3), 30));
			insertSession.setString(36, chop(testsession.getComment(4), 30));
			insertSession.setString(37, chop(testsession.getComment(5), 200));
			insertSession.setString(38, chop(testsession.getComment(6), 200));
			insertSession.setString(39, chop(testsession.getComment(7), 500));
			insertSession.setString(40, chop(testsession.getComment(8), 200));
			insertSession.setString(41, chop(testsession.getComment(9), 500));
			insertSession.setBoolean(42, testsession.isHelpNecessary());
			// The behaviour string is bound without chop, so its length must already fit the
			// BEHAVIOR column.
			insertSession.setString(43, testsession.getBehavioralObservationString());
			insertSession.setInt(44, testsession.getScale());
			insertSession.setLong(45, System.currentTimeMillis());
			insertSession.execute();
			ResultSet set = insertSession.getGeneratedKeys();
            set.next();
            id = set.getLong(1);
			insertSession.clearParameters();
		} catch (SQLException e) {
			// Resets the id so that a failure after the key was read, such as in clearParameters,
			// still returns -1.
			id = -1;
			new ExceptionDialog("Fehler beim Datenbankzugriff", 
					"Das SQL-Kommando konnte nicht ausgeführt werden.",
					e).setVisible(true);
		}
		return id;
	}

	@Override
	public long insertTestSession(TestSession testsession) {
		return insertTestSession(testsession.getPersonID(), testsession);
	}

	@Override
	public String updateTestSession(TestSession testsession) {
		String log = "";
		try {
			updateSession.setInt(1, testsession.getTestDay(0));
			updateSession.setInt(2, testsession.getTestDay(1));
			updateSession.setInt(3, testsession.getTestDay(2));
			updateSession.setInt(4, testsession.getAge(0));
			updateSession.setInt(5, testsession.getAge(1));
			updateSession.setInt(6, testsession.getAge(2));
			updateSession.setString(7, chop(testsession.getTester(), 100));
			updateSession.setString(8, chop(testsession.getLocation(), 100));
			for(int i = 0; i < 18; i++){
				// Raw value i goes to parameter 9 + i. From here on, every position is the insert
				// position minus one.
				updateSession.setInt(9+i, testsession.getRawData(i));
			}
			updateSession.setBoolean(27, testsession.isAdditionalPoints(3));
			updateSession.setBoolean(28, testsession.isAdditionalPoints(11));
			updateSession.setBoolean(29, testsession.isAdditionalPoints(14));

			updateSession.setBoolean(30, testsession.isConfidence90());

			updateSession.setString(31, chop(testsession.getComment(0), 200));
			updateSession.setString(32, chop(testsession.getComment(1), 30));
			updateSession.setString(33, chop(testsession.getComment(2), 30));
			updateSession.setString(34, chop(testsession.getComment(3), 30));
			updateSession.setString(35, chop(testsession.getComment(4), 30));
			updateSession.setString(36, chop(testsession.getComment(5), 200));
			updateSession.setString(37, chop(testsession.getComment(6), 200));
			updateSession.setString(38, chop(testsession.getComment(7), 500));
			updateSession.setString(39, chop(testsession.getComment(8), 200));
			updateSession.setString(40, chop(testsession.getComment(9), 500));
			updateSession.setBoolean(41, testsession.isHelpNecessary());
			updateSession.setString(42, testsession.getBehavioralObservationString());
			updateSession.setInt(43, testsession.getScale());
			updateSession.setLong(44, System.currentTimeMillis());
			// The WHERE key at position 45. The row count from executeUpdate is not checked, so an
			// unknown id passes silently.
			updateSession.setLong(45, testsession.getTestSessionID());
			updateSession.executeUpdate();
			updateSession.clearParameters();
		} catch (SQLException e) {
			log = "Die Daten konnten nicht übernommen werden.\n\n"
					+ "Fehlercode: " + e.getLocalizedMessage();
			new ExceptionDialog("Fehler beim Datenbankzugriff", 
					"Das SQL-Kommando konnte nicht ausgeführt werden.",
					e).setVisible(true);
		}
		return log;
	}

	@Override
	public String removeTestSession(long sessionid) {
		String log = "";
		try {
			removeSession.setLong(1, sessionid);
			removeSession.execute();
			removeSession.clearParameters();
		} catch (SQLException e) {
			log = "Der Datensatz konnte nicht gelöscht werden.\n\n"
					+ "Fehlercode: " + e.getLocalizedMessage();
			new ExceptionDialog("Fehler beim Datenbankzugriff", 
					"Das SQL-Kommando konnte nicht ausgeführt werden.",
					e).setVisible(true);
		}
		return log;
	}
	
	/**
	 * Drops the session table first and then the person table, each in its own try so that one
	 * failure does not stop the other. Both messages are joined and always printed to standard
	 * error, even when the text is empty.
	 */
	public String dropDatabase(){
		String message = "";
		try{
			PreparedStatement dropTable = con.prepareStatement("drop table KABC2SESSION");
			dropTable.execute();
			dropTable.close();
		} catch(SQLException e){
			message = "Datenbank (Testergebnisse) konnte nicht gelöscht werden.";
			e.printStackTrace();
		}
		try{
			PreparedStatement dropTable = con.prepareStatement("drop table KABC2PERSON");
			dropTable.execute();
			dropTable.close();
		} catch(SQLException e){
			message += "Datenbank (Personen) konnte nicht gelöscht werden.";
			e.printStackTrace();
		}
		System.err.println(message);
		
		return message;
	}

	@Override
	public void disconnect() {
		try {
			insertPerson.close();
			updatePerson.close();
			loadPerson.close();
			loadSession.close();
			loadSessionsOfPerson.close();
			insertSession.close();
			updateSession.close();
			con.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean isConnected() {
		try {
			return !con.isClosed();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Returns the first length characters of a longer string, or the string itself otherwise. For
	 * example, "abcdefgh" with length 5 gives "abcde". The count is in UTF-16 chars, and a null
	 * argument throws NullPointerException.
	 */
	private String chop(String string, int length){
		if(string.length() > length)
			return string.substring(0,length);
		return string;
	}
}
