/*
 * Writes the PDF protocol for one stored session and reads it back with PdfReader and
 * PdfTextExtractor. store runs once per class and inserts a ten-year-old with a session.
 * allSections turns the three analysis switches on before each test, because
 * sectionSwitchesLeaveOutTheirPages leaves them all off. write normalizes the session, lets
 * ReportGenerator write it to a temporary file, and opens that file.
 */
package de.valmevel.kabc2.gui.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import de.valmevel.kabc2.computation.DatabaseConnector;
import de.valmevel.kabc2.computation.NormCalculator;
import de.valmevel.kabc2.data.Person;
import de.valmevel.kabc2.data.TestLabel;
import de.valmevel.kabc2.data.TestSession;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The PDF protocol that ReportGenerator writes for a stored session. */
public class ReportGeneratorTest
{
	private static long sessionId;

	@BeforeClass
	public static void store() throws Exception
	{
		System.setProperty("user.home", Files.createTempDirectory("report").toString());
		// Age 10 on scale 0; user.home is already redirected so the insert goes to the temporary
		// home.
		sessionId = insertSession("Erika", "Protokoll", 10, 0);
	}

	@Before
	public void allSections()
	{
		for (String key : new String[] { "analysis2", "analysis3", "analysis4" })
			TestLabel.PREFS.putBoolean(key, true);
	}

	/** A person of the given age and a session with a comment and the core tests of that age on the given scale */
	static long insertSession(String firstName, String lastName, int age, int scale)
	{
		Person person = new Person();
		person.setFirstName(firstName);
		person.setLastName(lastName);
		// Birthday 15.1 of year 2024 − age and test day 1.6.2024, so the age on the test day
		// equals age.
		person.setBirthDay(new int[] { 2024 - age, 1, 15 });
		long personId = DatabaseConnector.getInstance().insertPerson(person);
		TestSession session = new TestSession();
		session.setTestDay(new int[] { 2024, 6, 1 });
		session.setScale(scale);
		session.setComment("Kommentar", 0);
		for (int t = 0; t < TestLabel.SUBTESTS.length; t++)
			if (TestLabel.isCoreTest(age, t) || t == 7 || t == 16)
				session.setRawData(t, TestLabel.getRange(age, t) * (t % 3 + 1) / 4);
		return DatabaseConnector.getInstance().insertTestSession(personId, session);
	}

	private static PdfReader write() throws Exception
	{
		// Normalized anew for each write so the report reflects the stored raw scores.
		TestSession session = NormCalculator.normalize(sessionId);
		File file = File.createTempFile("protokoll", ".pdf");
		new ReportGenerator(DatabaseConnector.getInstance().getPerson(session.getPersonID()), session, file);
		return new PdfReader(file.getAbsolutePath());
	}

	@Test
	public void pdfHoldsPersonAndIndexValues() throws Exception
	{
		TestSession session = NormCalculator.normalize(sessionId);
		// Whitespace runs are collapsed to single spaces so the expected line matches however the
		// extractor breaks lines.
		String text = new PdfTextExtractor(write()).getTextFromPage(1).replaceAll("\\s+", " ");
		assertTrue(text, text.contains("Name: Erika Protokoll"));
		// The FKI line must hold the sum, the index and the confidence bounds for argument 1, each
		// as NormCalculator computed them.
		assertTrue(text, text.contains("FKI " + session.getIndex().getSumm() + " " + session.getIndex().getIndex() + " "
			+ session.getIndex().getConfidenceMin(1) + " - " + session.getIndex().getConfidenceMax(1)));
	}

	@Test
	public void sectionSwitchesLeaveOutTheirPages() throws Exception
	{
		int all = write().getNumberOfPages();
		for (String key : new String[] { "analysis2", "analysis3", "analysis4" })
		{
			TestLabel.PREFS.putBoolean(key, false);
			// Turning off each switch alone must drop pages; the switch is turned back on before
			// the next one is tried.
			assertTrue(key, write().getNumberOfPages() < all);
			TestLabel.PREFS.putBoolean(key, true);
		}
		for (String key : new String[] { "analysis2", "analysis3", "analysis4" })
			TestLabel.PREFS.putBoolean(key, false);
		// With all three switches off, the protocol is one page long.
		assertEquals(1, write().getNumberOfPages());
	}
}
