/*
 * Checks the norm evaluation of test sessions. Each test builds a session for a new person of a
 * chosen age, with every core subtest at half its range, changes a few raw scores, and runs
 * NormCalculator.normalize. It then checks the resulting indices, scale indices, recall values,
 * analysis and remarks. Persons and sessions go into the store from
 * DatabaseConnector.getInstance(). One test reads the norm table file directly to compare columns,
 * and another hides that file to reach the error path.
 */
package de.valmevel.kabc2.computation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.valmevel.kabc2.KABC2;
import de.valmevel.kabc2.data.AnalysisValue;
import de.valmevel.kabc2.data.IndexValue;
import de.valmevel.kabc2.data.Person;
import de.valmevel.kabc2.data.SubtestTable;
import de.valmevel.kabc2.data.TestLabel;
import de.valmevel.kabc2.data.TestSession;

import java.awt.Window;
import java.io.File;
import java.io.ObjectInputStream;
import java.lang.reflect.Field;

import javax.swing.JDialog;
import javax.swing.Timer;

import org.junit.Test;

/** The evaluation of sessions against the shipped (placeholder) norm tables, on the local store. */
public class NormCalculatorTest {

	/**
	 * Fetched once when the class loads; session() stores every new person here.
	 */
	private static final DataStore store = DatabaseConnector.getInstance();

	@Test
	public void normalizeGivesTheIndexOfTheChosenScale() {
		for (int age : new int[] { 3, 5, 10 }) {
			for (int scale = 0; scale < 3; scale++) {
				// This call passes the id returned by insertTestSession; the other tests pass the
				// session object itself.
				TestSession session = NormCalculator.normalize(store.insertTestSession(session(age, 0, scale)));
				IndexValue index = session.getIndex();
				// Scales 0, 1 and 2 map to FKI, IVI and SFI in that order.
				String name = new String[] { "FKI", "IVI", "SFI" }[scale];
				assertEquals(name, index.getName());
				assertTrue(age + name, index.isInterpretable() && index.getConfidenceMin(1) < index.getIndex()
						&& index.getIndex() < index.getConfidenceMax(1));
				assertFalse(session.getPercentileData(0).isEmpty());
				// Subindex and scale mean are checked only above age 3 and for the first two
				// scales.
				if (age > 3 && scale < 2)
					assertTrue(age + name, session.getSubIndex(0).getIndex() > 0 && session.getScaleMean() > 0);
			}
		}
	}

	@Test
	public void ageGroupAndTimePointsChooseTheTableColumn() throws Exception {
		// Loads the same serialized tables normalize reads, so expected scores come straight from
		// the table.
		ObjectInputStream in = new ObjectInputStream(KABC2.class.getResourceAsStream("norms/subtests.ser"));
		SubtestTable[] table = (SubtestTable[]) in.readObject();
		in.close();
		// 8 years 5 months is age group 19; subtest 3 without time points reads column 4
		TestSession session = session(8, 5, 0);
		session.setAdditionalPoints(3, true);
		NormCalculator.normalize(session);
		assertEquals(table[19].getValue(4, session.getRawData(3)), session.getIndexData(3));
		assertEquals(table[19].getValue(12, session.getRawData(11)), session.getIndexData(11));
		assertEquals(table[19].getValue(20, session.getRawData(17)), session.getIndexData(17));
		// under 7 years the column without time points always
		session = NormCalculator.normalize(session(5, 11, 0));
		// 5 years 11 months lands in age group 11.
		assertEquals(table[11].getValue(13, session.getRawData(11)), session.getIndexData(11));
	}

	@Test
	public void missingSubtestIsReplaced() {
		TestSession session = session(10, 0, 0);
		// Subtest 13 is marked missing and subtest 15 gets a raw score. Subindex 0 then uses
		// indices 4 and 15 with one replacement, and the note names both subtests.
		session.setRawData(13, -1);
		session.setRawData(15, 11);
		NormCalculator.normalize(session);
		assertArrayEquals(new int[] { 4, 15 }, session.getSubIndex(0).getIndizes());
		assertEquals(1, session.getSubIndex(0).getReplacement());
		assertTrue(session.getNotes().contains("Der fehlende Untertest \"Wortreihe\" wurde durch \"Handbewegungen\" ersetzt."));
	}

	@Test
	public void missingSubtestIsInterpolated() {
		TestSession session = session(10, 0, 0);
		// With subtest 14 missing, the Gf sum is the scaled score of subtest 3 doubled, so the
		// subindex is flagged interpolated and not interpretable.
		session.setRawData(14, -1);
		NormCalculator.normalize(session);
		IndexValue gf = session.getSubIndex(3);
		assertEquals(2 * session.getIndexData(3), gf.getSumm());
		assertTrue(gf.isInterpolated());
		assertFalse(gf.isInterpretable());
	}

	@Test
	public void zeroScoresMakeTheTotalUninterpretable() {
		TestSession session = session(10, 0, 0);
		// Subtests 4 and 13 are the two parts of subindex 0, as the replacement test shows. Zero
		// raw scores in both make that subindex, and with it the total, uninterpretable.
		session.setRawData(4, 0);
		session.setRawData(13, 0);
		NormCalculator.normalize(session);
		assertFalse(session.getSubIndex(0).isInterpretable());
		assertFalse(session.getIndex().isInterpretable());
		assertTrue(session.getIndex().getRemark().startsWith("Bei mindestens einem der Skalenindices"));
	}

	@Test
	public void recallFromBothDelayedSubtests() {
		TestSession session = session(10, 0, 0);
		session.setRawData(7, 12);
		session.setRawData(16, 47);
		// With 90% confidence, the band around recall[2] is ±8. recall[0] and recall[1] hold the
		// absolute difference and the sum of the two delayed scaled scores.
		session.setConfidence90(true);
		int[] recall = NormCalculator.normalize(session).getRecall();
		int a = session.getIndexData(7);
		int b = session.getIndexData(16);
		assertArrayEquals(new int[] { Math.abs(a - b), a + b, recall[2], recall[2] - 8, recall[2] + 8 }, recall);
		assertTrue(recall[2] > 100);
	}

	@Test
	public void scaleFarAboveTheMeanIsASeldomStrength() {
		TestSession session = session(10, 0, 0);
		// High raw scores in subtests 9 and 17 push the scale at analysis index 4 far above the
		// mean.
		session.setRawData(9, 90);
		session.setRawData(17, 51);
		AnalysisValue[] analysis = NormCalculator.normalize(session).getAnalysis();
		assertTrue(analysis[4].isIndividualStrength() && analysis[4].isNormativeStrength());
		assertEquals(.01f, analysis[4].getFrequence(), 0);
		assertFalse(analysis[0].isIndividualWeakness() || analysis[0].isSeldom());
		// Gc is no part of the IVI: no individual strength there
		session.setScale(1);
		analysis = NormCalculator.normalize(session).getAnalysis();
		assertFalse(analysis[4].isIndividualStrength() || analysis[4].isSeldom());
		assertTrue(analysis[4].isNormativeStrength());
	}

	@Test
	public void missingSubtestNormsLeaveARemark() throws Exception {
		File norms = new File(KABC2.class.getResource("norms/subtests.ser").toURI());
		File hidden = new File(norms.getPath() + ".hidden");
		// Clearing the cached tables makes normalize load them again and meet the renamed file.
		Field table = NormCalculator.class.getDeclaredField("subtestTable");
		table.setAccessible(true);
		// normalize runs on the test thread and can wait on a modal error dialog. This timer runs
		// on the event thread and disposes every showing dialog every 100 ms.
		Timer closer = new Timer(100, e -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing())
					w.dispose();
		});
		assertTrue(norms.renameTo(hidden));
		try {
			table.set(null, null);
			closer.start();
			TestSession session = NormCalculator.normalize(session(10, 0, 0));
			assertTrue(session.getRemarks().startsWith("Bei der Initialisierung der Normwert-Tabellen ist ein Fehler aufgetreten."));
		}
		finally {
			closer.stop();
			// Renamed back in finally so later tests and runs find the tables.
			assertTrue(hidden.renameTo(norms));
		}
	}

	/**
	 * Session of a new person aged years and months (and 5 days) on 20.3.2020, with each core test
	 * at half its range.
	 */
	private static TestSession session(int years, int months, int scale) {
		Person person = new Person();
		person.setFirstName("Test");
		person.setLastName("Person");
		// Birth month is 3 minus months, moving into the year before when below 1. For 8 years 5
		// months this gives -2, so the birthday is 15.10.2011, which on 20.3.2020 is 8 years, 5
		// months and 5 days.
		int month = 3 - months;
		person.setBirthDay(month < 1 ? new int[] { 2019 - years, month + 12, 15 } : new int[] { 2020 - years, month, 15 });
		TestSession session = new TestSession();
		session.setPersonID(store.insertPerson(person));
		session.setTestDay(new int[] { 2020, 3, 20 });
		session.setScale(scale);
		for (int i = 0; i < TestLabel.SUBTESTS.length; i++)
			if (TestLabel.isCoreTest(years, i))
				session.setRawData(i, TestLabel.getRange(years, i) / 2);
		return session;
	}
}
