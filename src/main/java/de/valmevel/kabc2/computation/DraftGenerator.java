/*
 * Builds an HTML short report for one stored test session and returns it as a single string.
 * generateDraft loads the session and its person through DatabaseConnector and runs
 * NormCalculator.normalize on the session. It then appends a header paragraph with name, dates and
 * age, a bulleted list of sub-scale results and a section for the overall index, whose heading
 * depends on the session scale. It ends with a table of raw and index values per subtest.
 * getPRText formats the percentile ranks used in both result sections.
 */
package de.valmevel.kabc2.computation;

import de.valmevel.kabc2.data.IndexValue;
import de.valmevel.kabc2.data.Person;
import de.valmevel.kabc2.data.TestLabel;
import de.valmevel.kabc2.data.TestSession;

import java.text.DecimalFormat;

public class DraftGenerator {

	/**
	 * Formats percentile ranks with exactly one decimal digit, e.g. 12.34 becomes 12.3; the
	 * decimal separator follows the default locale.
	 */
	private final static DecimalFormat df1 = new DecimalFormat("0.0");

	/**
	 * Erzeugt einen Berichtsentwurf
	 * 
	 * @param sessionid
	 *            ID der Session.
	 * @return Ergebnisse in einem String
	 */

	public static String generateDraft(long sessionid) {
		TestSession session = DatabaseConnector.getInstance().getTestSession(
				sessionid);
		Person person = DatabaseConnector.getInstance().getPerson(
				session.getPersonID());
		// Normalization runs before any sub-index or overall index value is read from the session
		// below.
		NormCalculator.normalize(session);
		StringBuilder draft = new StringBuilder(5000);
		draft.append("<html><h1>Kurzreport</h1>");
		draft.append("<p>" + person.getFirstName() + " " + person.getLastName()
				+ ", geboren am " + person.getBirthDay(2) + "."
				+ person.getBirthDay(1) + "." + person.getBirthDay(0)
				+ ", wurde am " + session.getTestDay(2) + "."
				+ session.getTestDay(1) + "." + session.getTestDay(0)
				+ " mit der Kaufman Assessment Battery for Children - Second Edition (KABC II; Deutsche Übersetzung und Adaptation) getestet. ");
		draft.append("Das Testalter betrug zum Testzeitpunkt "
				+ session.getAge(0) + " Jahre und " + session.getAge(1)
				+ " Monat(e).</p>");
		// The lead-in sentence appears only when the age in years exceeds 3 and the scale is 0 or
		// 1; otherwise the list opens without it.
		draft.append("<p>" + (session.getAge(0) > 3 && session.getScale() < 2 ? "Dabei wurden die folgenden Ergebnisse erzielt:" : "") + "<ul>");
		IndexValue[] iv = session.getAdjustedSubIndex();
		// level selects the bound pair passed to getConfidenceMin and getConfidenceMax: 0 goes
		// with the 90 % label, 1 with 95 %, so both values must change together.
		int level = 0;
		int confidence = 90;
		if (session.isConfidence90() == false) {
			level = 1;
			confidence = 95;
		}
		for (int i = 0; i < iv.length; i++) {
			// index stays -1 if getIndex throws, which sends the entry to the no-results branch
			// instead of aborting the whole report.
			int index = -1;
			try {
				index = iv[i].getIndex();
			} catch (Exception e) {
			}
			// Entries whose name is not a known sub-scale produce no list item at all.
			if (TestLabel.getSubScaleIndexByName(iv[i].getName()) >= 0) {
				if (index >= 0 && iv[i].isFailure() == false) {
					draft.append("<li>"
							+ TestLabel.SCALE[TestLabel
									.getSubScaleIndexByName(iv[i].getName())]
							+ ": ");

					if (TestLabel.SHORT_SCALE_EXPLANATION[session.getScale()][TestLabel
							.getSubScaleIndexByName(iv[i].getName())].length() > 0) {
						draft.append(TestLabel.SHORT_SCALE_EXPLANATION[session
								.getScale()][TestLabel
								.getSubScaleIndexByName(iv[i].getName())]
								+ " ");
					}
					// pr stays empty when the percentile is negative.
					String pr = "";
					if (iv[i].getPercentValue() >= 0) {
						pr = getPRText(iv[i].getPercentValue(), 0, iv[i]
								.getModificator());
					}
					draft.append(person.getFirstName() + " "
							+ person.getLastName()
							+ " erzielte in diesem Index einen Indexwert von "
							+ iv[i].getIndex() + " (" + confidence
							+ "%-Vertrauensintervall: "
							+ iv[i].getConfidenceMin(level) + " - "
							+ iv[i].getConfidenceMax(level)
							+ "). Dieses Ergebnis entspricht einem Prozentrang von "
							+ pr + ".");
					if (iv[i].isInterpretable() == true) {
						draft.append(" Dabei handelt es sich um ein "
								+ TestLabel.getFlectedInterpretation2(iv[i]
										.getIndex()) + " Ergebnis.");
					}
					if (iv[i].getRemark().length() > 0) {
						draft.append(" " + iv[i].getRemark());
					}
					draft.append("</li>");
				} else {
					// Hyphenated line breaks are stripped from the label here, while the result
					// branch above prints the label unchanged.
					draft.append("<li>"
							+ TestLabel.SCALE[TestLabel
									.getSubScaleIndexByName(iv[i].getName())]
									.replaceAll("-\n", "")
							+ ": Keine Ergebnisse vorhanden.</li>");
				}
			}
		}

		draft.append("</ul></p>");

		// Scales 0 and 1 get their own headings; any other value, including 2, gets the
		// language-free heading.
		if (session.getScale() == 0) {
			draft.append("<h2>Fluid-Kristalliner Index</h2>");
		} else if (session.getScale() == 1) {
			draft.append("<h2>Intellektueller Verarbeitungsindex</h2>");
		} else {
			draft.append("<h2>Sprachfreier Index</h2>");
		}
		// A failed or non-interpretable overall index prints only its remark; an interpretable
		// index of 0 or less prints the no-results paragraph.
		if (session.getIndex().isFailure() == false
				&& session.getIndex().isInterpretable()) {
			if (session.getIndex().getIndex() > 0) {
				draft.append("<p>Insgesamt wurde ein Standardwert von "
						+ session.getIndex().getIndex() + " (" + confidence
						+ "%-Vertrauensintervall: "
						+ session.getIndex().getConfidenceMin(level) + " - "
						+ session.getIndex().getConfidenceMax(level)
						+ ") erzielt. Dieses Ergebnis entspricht einem Prozentrang von "
						+ getPRText(session.getIndex().getPercentValue(), 0,
								session.getIndex().getModificator())
						+ ".");
				if (session.getIndex().isInterpretable()) {
					draft.append(" Dabei handelt es sich um ein "
							+ TestLabel.getFlectedInterpretation2(session
									.getIndex().getIndex())
							+ " Ergebnis.</p>");
				}
				if (session.getIndex().getRemark().length() > 0) {
					draft.append(" " + session.getIndex().getRemark());
				}
			} else {
				draft.append("<p>Es liegen keine Ergebnisse vor.</p>");
			}
		} else {
			draft.append(" " + session.getIndex().getRemark());
		}
		draft.append("<h2>Ergebnisse der Untertests</h2>");
		draft.append("<table style='border-collapse: collapse; border: 1px solid black;'><tr style='border-collapse: collapse; border: 1px solid black;'><td style='border-collapse: collapse; border: 1px solid black;'><b>Untertest</b></td><td style='border-collapse: collapse; border: 1px solid black;'><b>Rohwert</b></td><td style='border-collapse: collapse; border: 1px solid black;'><b>Indexwert</b></td></tr>");
		// One row per raw-data entry, labelled by position in TestLabel.SUBTESTS, so that array
		// must be at least as long as the raw data.
		for (int i = 0; i < session.getRawData().length; i++) {
			draft.append("<tr style='border-collapse: collapse;order: 1px solid black;'><td style='border: 1px solid black;'>");
			draft.append(TestLabel.SUBTESTS[i]);
			draft.append("</td><td style='border-collapse: collapse;border: 1px solid black;'>");
			// Values of -1 or lower mark missing data and leave the cell empty.
			if (session.getRawData(i) > -1) {
				draft.append(session.getRawData(i));
			}
			draft.append("</td><td style='border-collapse: collapse;border: 1px solid black;'>");
			if (session.getIndexData(i) > -1) {
				draft.append(session.getIndexData(i));
			}
			draft.append("</td></tr>");
		}
		draft.append("</table>");
		return draft.toString();
	}

	/**
	 * mode picks the column of mod: 0 gives the word form, 1 the symbol. modificator -1 prefixes
	 * the "below" entry, 1 the "above" entry, and any other value leaves the number bare. For
	 * example, pr 99.94, mode 0 and modificator 1 give "über 99.9".
	 */
	private static String getPRText(float pr, int mode, int modificator) {
		String[][] mod = { {
				"unter", "<"
		}, {
				"über", ">"
		}
		};

		String percent = df1.format(pr);

		if (modificator == -1) {
			percent = mod[0][mode] + " " + percent;
		} else if (modificator == 1) {
			percent = mod[1][mode] + " " + percent;
		}
		return percent;
	}
}
