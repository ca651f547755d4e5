/*
 * Stores one person with three sessions and checks ChartManager's profile chart for each scale and
 * chart type. The sessions of 2023 and 2024 hold half the range of each core subtest for the age
 * of that year; the 2025 session holds no raw scores. find collects the combo boxes and the chart
 * panel in layout order, and the test reads the person, scale and chart type boxes and the chart
 * from that list by position.
 */
package de.valmevel.kabc2.gui.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import de.valmevel.kabc2.computation.DatabaseConnector;
import de.valmevel.kabc2.data.Person;
import de.valmevel.kabc2.data.TestLabel;
import de.valmevel.kabc2.data.TestSession;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;

import org.jfree.chart.ChartPanel;
import org.junit.Test;

/** The profile charts of a person's sessions. */
public class ChartManagerTest
{
	@Test
	public void chartHasOneSeriesPerSessionGapsAMissingIndexAndDashesClearIt() throws Exception
	{
		// user.home is set to a new temporary directory before the store is first reached in this
		// test.
		System.setProperty("user.home", Files.createTempDirectory("chart").toString());
		Person person = new Person();
		person.setFirstName("Erika");
		person.setLastName("Profil");
		person.setBirthDay(new int[] { 2014, 1, 15 });
		long personId = DatabaseConnector.getInstance().insertPerson(person);
		// Born in 2014, the person is 9 in 2023 and 10 in 2024, which is the age that year − 2014
		// passes to TestLabel.
		for (int year = 2023; year <= 2024; year++)
		{
			TestSession session = new TestSession();
			session.setTestDay(new int[] { year, 6, 1 });
			for (int t = 0; t < TestLabel.SUBTESTS.length; t++)
				if (TestLabel.isCoreTest(year - 2014, t))
					session.setRawData(t, TestLabel.getRange(year - 2014, t) / 2);
			DatabaseConnector.getInstance().insertTestSession(personId, session);
		}
		// A session without raw scores has no overall index.
		TestSession empty = new TestSession();
		empty.setTestDay(new int[] { 2025, 6, 1 });
		DatabaseConnector.getInstance().insertTestSession(personId, empty);

		List<Component> found = new ArrayList<Component>();
		find(new ChartManager().getPanel(), found);
		JComboBox<?> personBox = (JComboBox<?>) found.get(0);
		JComboBox<?> scaleBox = (JComboBox<?>) found.get(1);
		JComboBox<?> chartBox = (JComboBox<?>) found.get(2);
		ChartPanel chart = (ChartPanel) found.get(3);

		// Index 0 stands for no person, as the last step shows when the chart becomes null.
		personBox.setSelectedIndex(1);
		for (int scale = 1; scale <= 2; scale++)
		{
			scaleBox.setSelectedIndex(scale);
			for (int type = 1; type <= 3; type++)
			{
				chartBox.setSelectedIndex(type);
				// One row per session, including the empty one.
				assertEquals(3, chart.getChart().getCategoryPlot().getDataset().getRowCount());
				if (scale == 2)
					assertNull(chart.getChart().getCategoryPlot().getDataset().getValue("1.6.2025", "Gesamt"));
			}
		}
		personBox.setSelectedIndex(0);
		assertNull(chart.getChart());
	}

	private static void find(Container c, List<Component> found)
	{
		for (Component child : c.getComponents())
		{
			// A matched component is not searched further; other containers are.
			if (child instanceof JComboBox || child instanceof ChartPanel)
				found.add(child);
			else if (child instanceof Container)
				find((Container) child, found);
		}
	}
}
