/*
 * Builds a multi-page A4 PDF test report for one person and one test session with iText and writes
 * it to a file, all from inside the three-argument constructor. generateReport adds the
 * personal-data header and the score tables first, then up to three optional sections switched by
 * the user preferences analysis2, analysis3 and analysis4, each defaulting to on. The table
 * builders read scores, comments and flags from the TestSession and build every cell through the
 * Formats helper; most of them treat a session value of -1 as missing and print an empty cell. A
 * second instance, made from the person alone, is the writer's page-event handler: it creates the
 * footer font and a page-count template when the document opens, stamps a footer on every page,
 * and fills in the total page count when the document closes. personaldata must run before the
 * optional sections, because it sets the flag that decides whether a long person comment gets its
 * own section.
 */
package de.valmevel.kabc2.gui.report;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.ExceptionConverter;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.List;
import com.lowagie.text.ListItem;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfPageEventHelper;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;

import de.valmevel.icons.IconManager;
import de.valmevel.kabc2.KABC2;
import de.valmevel.kabc2.data.IndexValue;
import de.valmevel.kabc2.data.Person;
import de.valmevel.kabc2.data.TestLabel;
import de.valmevel.kabc2.data.TestSession;
import de.valmevel.kabc2.gui.dataentry.BehavioralObservation;
import de.valmevel.tools.misc.CDF;

import java.awt.Color;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Hashtable;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;

/**
 * Erstellt den Testreport im PDF-Format.
 */

public class ReportGenerator extends PdfPageEventHelper {

	/**
	 * Supplies name, birth date, sex, test ID and the person comment; it is also the only report
	 * data the page-event instance needs, for the footer line.
	 */
	private final Person person;

	/**
	 * Source of all scores, comments, notes and flags; it stays null in the page-event instance,
	 * whose callbacks never read it.
	 */
	private TestSession session;

	/**
	 * Target PDF file; it is opened through a FileOutputStream, so an existing file at that path
	 * is overwritten.
	 */
	private File file;

	/**
	 * Cell and paragraph factory whose colour and font constants (BLUE, TEXT, HEADLINE and so on)
	 * every table builder here uses; each generator instance gets its own.
	 */
	private final Formats formats = new Formats();

	/**
	 * No decimals; DecimalFormat rounds half-even by default, so 12.5 prints as 12, 13.5 as 14 and
	 * -7.6 as -8.
	 */
	private static final DecimalFormat df0 = new DecimalFormat("0");

	/**
	 * Two decimals for percentile ranks, e.g. 84.1345 prints as 84.13, with the default locale's
	 * decimal separator.
	 */
	private static final DecimalFormat df2 = new DecimalFormat("0.00");

	/**
	 * Placeholder drawn into every footer and filled with the page total only in onCloseDocument;
	 * it exists only in the page-event instance, after onOpenDocument has run.
	 */
	protected PdfTemplate total;
	/**
	 * User preference node for the program's package; generateReport reads the keys analysis2,
	 * analysis3 and analysis4 from it, each defaulting to true when absent.
	 */
	private final Preferences prefs = Preferences.userNodeForPackage(KABC2.class);

	/**
	 * Footer font, created in onOpenDocument; onEndPage and onCloseDocument need it to be set
	 * before they run.
	 */
	protected BaseFont helv;

	/**
	 * Set by personaldata when the person comment is longer than 50 characters; generateReport and
	 * additionalComments read it afterwards, so personaldata must run first.
	 */
	private boolean seperateComment = false;

	/**
	 * Konstruktor zur Interaktion mit dem Hauptprogramm.
	 * 
	 * @param person
	 * @param session
	 * @param file
	 */
	public ReportGenerator(Person person, TestSession session, File file) {
		// The whole PDF is written before this constructor returns; the caller receives no result
		// and no checked exception, so success can only be judged from the file itself.
		this.file = file;
		this.person = person;
		this.session = session;
		generateReport();
	}

	/**
	 * Konstruktor fuer den Seitenereignis-Handler (Kopf- und Fusszeilen).
	 */
	public ReportGenerator(Person person) {
		// Only the person is set; session and file stay null, which the page-event callbacks
		// tolerate because they read only person, total and helv.
		this.person = person;
	}

	/**
	 * Creates an A4 document with 30-point margins on all sides and adds the sections in a fixed
	 * order: header, results tables, then the enabled optional blocks. Each optional block that
	 * prints starts on a new page. The order matters, since personaldata sets seperateComment
	 * before the analysis2 block reads it.
	 */
	private void generateReport() {
		// step 1: creation of a document-object
		Document document = new Document(PageSize.A4, 30, 30, 30, 30);

		// The writer gets a separate ReportGenerator built from the person alone as its page-event
		// handler, so the footer state (total, helv) lives in that instance and stays null in this
		// one.
		try {
			// step 2:
			// we create a writer that listens to the document
			PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(file));

			// page event handler
			writer.setPageEvent(new ReportGenerator(person));

			// step 3: we open the document
			document.addAuthor("Beispiel Verlag GmbH");
			// Test day indices 2, 1 and 0 are day, month and year according to the column headings
			// in personaldata, so the title reads day.month.year.
			document.addTitle("KABC-II Testergebnisse von " + person.getName() + ", Testergebnis vom "
					+ session.getTestDay(2) + "." + session.getTestDay(1) + "." + session.getTestDay(0));
			document.addCreationDate();

			// Opening fires onOpenDocument on the handler, which creates the footer font and
			// template; content can only be added after this call.
			document.open();

			// step 4: we add the content
			document.add(personaldata());
			document.add(formats.getText("\n"));
			document.add(formats.getText("\n"));
			document.add(results());

			// analyse 2
			if (prefs.getBoolean("analysis2", true)) {
				// skip starts true and is cleared by any of five sources: a filled session
				// comment, behavioral observations, a long person comment, the help flag, or at
				// least one note.
				boolean skip = true;
				// Scans every comment, not only 0 to 6, so a filled comment 7, 8 or 9 alone is
				// enough to open this page.
				for (int i = 0; i < session.getComments().length; i++) {
					if (session.getComment(i).length() > 0) {
						skip = false;
						break;
					}
				}
				if (session.hasBehavioralObservations()) {
					skip = false;
				}
				// Only meaningful because personaldata has already run above and set the flag.
				if (seperateComment) {
					skip = false;
				}
				if (session.isHelpNecessary()) {
					skip = false;
				}
				if (session.getNotes().size() > 0) {
					skip = false;
				}
				// When no source applies, neither a page break nor any heading is produced for
				// this block.
				if (!skip) {
					document.newPage();
					// Each section checks its own content again and may add nothing; for example,
					// with only notes present, the new page holds just the notes list.
					anamnesticResults(document);
					if (session.hasBehavioralObservations()) {
						behavioralObservation(document);
					}
					otherComments(document);
					additionalComments(document);
					testNotes(document);
				}
			}

			// analyse 3
			if (prefs.getBoolean("analysis3", true)) {
				// The profile image is placed in a one-column borderless table spanning the full
				// text width, followed by two empty paragraphs.
				document.newPage();
				document.add(formats.getText("Grafisches Profil der Skalenindices", formats.HEADLINE[1]));
				document.add(formats.getText("\n"));
				PdfPTable table = new PdfPTable(new float[] { 1f });
				table.setWidthPercentage(100);
				PdfPCell cell = new PdfPCell();
				cell.setBorder(0);
				cell.addElement(getProfile());
				table.addCell(cell);
				document.add(table);
				document.add(formats.getText("\n"));
				document.add(formats.getText("\n"));

				// Skipped for the nonverbal scale (2) and for ages up to 3; e.g. age 4 on scale 0
				// gets the analysis table.
				if (session.getScale() < 2 && session.getAge(0) > 3) {
					document.add(formats.getText("Analyse der Skalenindices", formats.HEADLINE[1]));
					document.add(formats.getText("\n"));
					document.add(scaleIndicesAnalyses());
				}
				// Needs age 5 or more, one year above the block before, and again excludes the
				// nonverbal scale.
				if (session.getAge()[0] > 4 && session.getScale() < 2) {
					document.add(formats.getText("\n"));
					document.add(formats.getText("\n"));
					document.add(formats.getText("Abruf nach Intervall", formats.HEADLINE[2]));
					document.add(formats.getText("\n"));
					document.add(recallAfterInterval());
				}

			}

			// analyse 4
			if (prefs.getBoolean("analysis4", true)) {
				// addReport catches its own DocumentException, so a failure there shows its own
				// dialog and the document is still closed in the finally block.
				document.newPage();
				addReport(document);
			}

		} catch (FileNotFoundException e) {
			// Opening the output file or adding content failed. The user gets a dialog, and
			// nothing reaches the caller.
			e.printStackTrace();
			JOptionPane
			.showMessageDialog(
					null,
					"Bei der Erstellung des Protokolls ist ein Fehler aufgetretene. Das Protokoll kann nicht angezeigt werden.\n\n Fehlermeldung:\n"
							+ e.getLocalizedMessage(), "Fehler bei der Protokoll-Generierung",
					JOptionPane.ERROR_MESSAGE);
		} catch (DocumentException e) {
			e.printStackTrace();
			JOptionPane
			.showMessageDialog(
					null,
					"Bei der Erstellung des Protokolls ist ein Fehler aufgetretene. Das Protokoll kann nicht angezeigt werden.\n\n Fehlermeldung:\n"
							+ e.getLocalizedMessage(), "Fehler bei der Protokoll-Generierung",
					JOptionPane.ERROR_MESSAGE);

		} finally {
			// step 5: we close the document
			document.close();
		}

	}

	/**
	 * Adds a heading and an unnumbered list indented by 10 points with one item per session note,
	 * in list order; nothing at all is added when the session reports no notes.
	 */
	private void testNotes(Document document) throws DocumentException {
		if (session.hasNotes()) {
			// A two-line blank paragraph in the headline font keeps distance from the section
			// above.
			document.add(formats.getText("\n\n", formats.HEADLINE[2]));
			document.add(formats.getText("Hinweise zur Testauswertung", formats.HEADLINE[1]));
			List list = new List(false, 10);

			for (int i = 0; i < session.getNotes().size(); i++) {
				list.add(new ListItem(session.getNotes().get(i), formats.TEXT[1]));
			}
			document.add(list);
		}

	}

	/**
	 * Builds a nine-column grid in which every row adds up to nine columns: the header spans 9,
	 * the two subtest rows are 1 + 3 + 5, and the value row and the label row below it are nine
	 * single or spanned cells. The value row puts recall[1] above Summe, recall[2] above
	 * Standardwert, recall[3] and recall[4] around a dash above the three-column confidence label,
	 * and the derived percentile above %-Rang, with blank spacer cells at the same positions in
	 * both rows.
	 */
	private Element recallAfterInterval() {
		PdfPTable iTable = new PdfPTable(new float[] { 0.7f, 0.3f, 1.2f, 0.3f, 0.8f, 0.5f, 0.8f, 0.2f, 0.8f });
		PdfPCell cell = formats.getCell(
				"Skalenwert",
				null,
				null,
				formats.VERY_LIGHT_BLUE,
				formats.BLACK,
				new Font(Font.HELVETICA, 11, Font.BOLD), Element.ALIGN_LEFT);
		cell.setColspan(9);
		iTable.addCell(cell);

		String text = "";
		// Index 7 and index 16 are the scaled values printed beside the Atlantis and Symbole
		// delayed-recall labels; -1 leaves the value cell blank.
		if (session.getIndexData(7) > -1) {
			text = session.getIndexData(7) + "";
		}
		cell = formats.getCell(
				text,
				new float[] { 0, 0, 0, 0.5f },
				new Color[] { formats.VERY_LIGHT_BLUE, formats.VERY_LIGHT_BLUE, formats.VERY_LIGHT_BLUE,
						Color.BLACK }, formats.VERY_LIGHT_BLUE, formats.BLACK, formats.TEXT[1], Element.ALIGN_CENTER);
		iTable.addCell(cell);

		cell = formats.getCell(
				"Atlantis - Abruf nach Intervall",
				null,
				null,
				formats.VERY_LIGHT_BLUE,
				formats.BLACK, formats.TEXT[1], Element.ALIGN_LEFT);
		cell.setColspan(3);
		iTable.addCell(cell);

		text = "";
		// Both notes in the right-hand cells depend on the same check, recall[0] being 6 or more;
		// at 5 or below both cells stay empty.
		if (session.getRecall()[0] >= 6) {
			text = "Die Differenz der Skalenwerte ist >= 6.";
		}

		cell = formats.getCell(text, null, null, formats.VERY_LIGHT_BLUE, formats.BLACK, formats.TEXT[1], Element.ALIGN_LEFT);
		cell.setColspan(5);
		iTable.addCell(cell);

		text = "";
		if (session.getIndexData(16) > -1) {
			text = session.getIndexData(16) + "";
		}
		cell = formats.getCell(
				text,
				new float[] { 0, 0, 0, 0.5f },
				new Color[] { formats.VERY_LIGHT_BLUE, formats.VERY_LIGHT_BLUE, formats.VERY_LIGHT_BLUE,
						Color.BLACK }, formats.VERY_LIGHT_BLUE, formats.BLACK, formats.TEXT[1], Element.ALIGN_CENTER);
		iTable.addCell(cell);

		cell = formats.getCell(
				"Symbole - Abruf nach Intervall",
				null,
				null,
				formats.VERY_LIGHT_BLUE,
				formats.BLACK, formats.TEXT[1], Element.ALIGN_LEFT);
		cell.setColspan(3);
		iTable.addCell(cell);

		text = "";
		if (session.getRecall()[0] >= 6) {
			text = "Bitte interpretieren Sie Abruf nach Intervall nicht.";
		}

		cell = formats.getCell(text, null, null, formats.VERY_LIGHT_BLUE, formats.BLACK, formats.TEXT[1], Element.ALIGN_LEFT);
		cell.setColspan(5);
		iTable.addCell(cell);

		text = "";
		// First cell of the value row; recall[1] sits in column 1, directly above the Summe label.
		if (session.getRecall()[1] > -1) {
			text = session.getRecall()[1] + "";
		}
		cell = formats.getCell(
				text,
				new float[] { 0, 0, 0, 1 },
				new Color[] { formats.VERY_LIGHT_BLUE, formats.VERY_LIGHT_BLUE, formats.VERY_LIGHT_BLUE,
						Color.BLACK }, formats.VERY_LIGHT_BLUE, formats.BLACK, formats.BOLD_TEXT[1], Element.ALIGN_CENTER);
		iTable.addCell(cell);

		cell = formats.getCell(
				"",
				new float[] { 0, 0, 0, 0 },
				new Color[] { formats.VERY_LIGHT_BLUE, formats.VERY_LIGHT_BLUE, formats.VERY_LIGHT_BLUE,
						formats.VERY_LIGHT_BLUE }, formats.VERY_LIGHT_BLUE, formats.BLACK, formats.BOLD_TEXT[1], Element.ALIGN_CENTER);
		iTable.addCell(cell);

		text = "";
		if (session.getRecall()[2] > -1) {
			text = session.getRecall()[2] + "";
		}
		cell = formats.getCell(
				text,
				new float[] { 0, 0, 0, 1 },
				new Color[] { formats.VERY_LIGHT_BLUE, formats.VERY_LIGHT_BLUE, formats.VERY_LIGHT_BLUE,
						Color.BLACK }, formats.VERY_LIGHT_BLUE, formats.BLACK, formats.BOLD_TEXT[1], Element.ALIGN_CENTER);
		iTable.addCell(cell);

		cell = formats.getCell(
				"",
				new float[] { 0, 0, 0, 0 },
				new Color[] { formats.VERY_LIGHT_BLUE, formats.VERY_LIGHT_BLUE, formats.VERY_LIGHT_BLUE,
						formats.VERY_LIGHT_BLUE }, formats.VERY_LIGHT_BLUE, formats.BLACK, formats.BOLD_TEXT[1], Element.ALIGN_CENTER);
		iTable.addCell(cell);

		text = "";
		if (session.getRecall()[3] > -1) {
			text = session.getRecall()[3] + "";
		}

		cell = formats.getCell(
				text,
				new float[] { 0, 0, 0, 1 },
				new Color[] { formats.VERY_LIGHT_BLUE, formats.VERY_LIGHT_BLUE, formats.VERY_LIGHT_BLUE,
						Color.BLACK }, formats.VERY_LIGHT_BLUE, formats.BLACK, formats.BOLD_TEXT[1], Element.ALIGN_CENTER);
		iTable.addCell(cell);

		// Fixed dash in column 6 between the lower and upper confidence bounds; it prints even
		// when both bounds are missing.
		text = " - ";
		cell = formats.getCell(
				text,
				null,
				null,
				formats.VERY_LIGHT_BLUE,
				formats.BLACK, formats.BOLD_TEXT[1], Element.ALIGN_CENTER);

		iTable.addCell(cell);

		text = "";
		if (session.getRecall()[4] > -1) {
			text = session.getRecall()[4] + "";
		}
		cell = formats.getCell(
				text,
				new float[] { 2, 0, 0, 1 },
				new Color[] { formats.VERY_LIGHT_BLUE, formats.VERY_LIGHT_BLUE, formats.VERY_LIGHT_BLUE,
						Color.BLACK }, formats.VERY_LIGHT_BLUE, formats.BLACK, formats.BOLD_TEXT[1], Element.ALIGN_CENTER);
		iTable.addCell(cell);

		cell = formats.getCell(
				"",
				new float[] { 0, 0, 0, 0 },
				new Color[] { formats.VERY_LIGHT_BLUE, formats.VERY_LIGHT_BLUE, formats.VERY_LIGHT_BLUE,
						formats.VERY_LIGHT_BLUE }, formats.VERY_LIGHT_BLUE, formats.BLACK, formats.BOLD_TEXT[1], Element.ALIGN_CENTER);
		iTable.addCell(cell);

		// Prozentrang aus dem Standardwert (Mittelwert 100, Standardabweichung 15)
		text = "";
		// Example: recall[2] = 115 gives (115 - 100) / 15 = 1.0, which CDF.cdf turns into a value
		// that is multiplied by 100 and printed with two decimals; -1 leaves the cell blank.
		if (session.getRecall()[2] > -1) {
			text = df2.format(CDF.cdf((session.getRecall()[2] - 100f) / 15) * 100);
		}
		cell = formats.getCell(
				text,
				new float[] { 0, 0, 0, 1 },
				new Color[] { formats.VERY_LIGHT_BLUE, formats.VERY_LIGHT_BLUE, formats.VERY_LIGHT_BLUE,
						Color.BLACK }, formats.VERY_LIGHT_BLUE, formats.BLACK, formats.BOLD_TEXT[1], Element.ALIGN_CENTER);

		iTable.addCell(cell);

		// Label row: each label sits below its value cell, and spacer cells fill columns 2, 4 and
		// 8 as in the value row.
		iTable.addCell(formats.getCell(
				"Summe",
				null,
				null,
				formats.VERY_LIGHT_BLUE,
				formats.BLACK, formats.BOLD_TEXT[1], Element.ALIGN_CENTER));
		cell = formats.getCell(
				"",
				new float[] { 0, 0, 0, 0 },
				new Color[] { formats.VERY_LIGHT_BLUE, formats.VERY_LIGHT_BLUE, formats.VERY_LIGHT_BLUE,
						formats.VERY_LIGHT_BLUE }, formats.VERY_LIGHT_BLUE, formats.BLACK, formats.BOLD_TEXT[1], Element.ALIGN_CENTER);
		iTable.addCell(cell);

		iTable.addCell(formats.getCell(
				"Standardwert",
				null,
				null,
				formats.VERY_LIGHT_BLUE,
				formats.BLACK, formats.BOLD_TEXT[1], Element.ALIGN_CENTER));
		cell = formats.getCell(
				"",
				new float[] { 0, 0, 0, 0 },
				new Color[] { formats.VERY_LIGHT_BLUE, formats.VERY_LIGHT_BLUE, formats.VERY_LIGHT_BLUE,
						formats.VERY_LIGHT_BLUE }, formats.VERY_LIGHT_BLUE, formats.BLACK, formats.BOLD_TEXT[1], Element.ALIGN_CENTER);
		iTable.addCell(cell);

		// Only the label follows the chosen confidence level; recall[3] and recall[4] are printed
		// as stored, without any level being selected here.
		if (session.isConfidence90()) {
			cell = formats.getCell(
					"Konfidenzintervall 90%",
					null,
					null,
					formats.VERY_LIGHT_BLUE,
					formats.BLACK, formats.BOLD_TEXT[1], Element.ALIGN_CENTER);
		} else {
			cell = formats.getCell(
					"Konfidenzintervall 95%",
					null,
					null,
					formats.VERY_LIGHT_BLUE,
					formats.BLACK, formats.BOLD_TEXT[1], Element.ALIGN_CENTER);
		}
		cell.setColspan(3);
		iTable.addCell(cell);

		cell = formats.getCell(
				"",
				new float[] { 0, 0, 0, 0 },
				new Color[] { formats.VERY_LIGHT_BLUE, formats.VERY_LIGHT_BLUE, formats.VERY_LIGHT_BLUE,
						formats.VERY_LIGHT_BLUE }, formats.VERY_LIGHT_BLUE, formats.BLACK, formats.BOLD_TEXT[1], Element.ALIGN_CENTER);
		iTable.addCell(cell);

		iTable.addCell(formats.getCell("%-Rang",
				null,
				null,
				formats.VERY_LIGHT_BLUE,
				formats.BLACK, formats.BOLD_TEXT[1], Element.ALIGN_CENTER));

		return iTable;
	}

	/**
	 * Lays out four outer columns, each holding one nested table, so that each group of columns
	 * gets its own widths; the outer table has a header row, one row of nested tables and a note
	 * row spanning all four. All four loops over getAnalysis() apply the same age filter, so the
	 * nested tables get the same number of rows and line up side by side; a change to one filter
	 * must be made in all four.
	 */
	private PdfPTable scaleIndicesAnalyses() {
		PdfPTable iTable = new PdfPTable(new float[] { 2.5f, 3, 1.5f, 3 });
		iTable.setWidthPercentage(100);

		// The first header cell stays empty because the first nested table carries its own Skala
		// and Skalenindices headings.
		PdfPCell cell = formats.getCell("", new float[] { 2, 2, 2, 2 },
				new Color[] { Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE }, formats.VERY_LIGHT_BLUE,
				formats.BLACK, new Font(Font.HELVETICA, 8, Font.BOLD), Element.ALIGN_CENTER);
		iTable.addCell(cell);

		cell = formats.getCell("Untertest\nSkalenwerte",
				new float[] { 2, 2, 2, 2 },
				new Color[] { Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE }, formats.VERY_LIGHT_BLUE,
				formats.BLACK, new Font(Font.HELVETICA, 8, Font.BOLD), Element.ALIGN_CENTER);
		iTable.addCell(cell);

		cell = formats.getCell("Normative Schwäche (NSC) oder Normative Stärke (NST)",
				new float[] { 2, 2, 2, 2 },
				new Color[] { Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE }, formats.VERY_LIGHT_BLUE,
				formats.BLACK, new Font(Font.HELVETICA, 8, Font.BOLD), Element.ALIGN_CENTER);
		iTable.addCell(cell);

		cell = formats.getCell("Individuelle Schwäche (ISC) oder Individuelle Stärke (IST)",
				new float[] { 2, 2, 2, 2 },
				new Color[] { Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE }, formats.VERY_LIGHT_BLUE,
				formats.BLACK, new Font(Font.HELVETICA, 8, Font.BOLD), Element.ALIGN_CENTER);
		iTable.addCell(cell);

		// First nested table: scale name and its index value in two equal columns.
		PdfPTable iiTable = new PdfPTable(new float[] { 1f, 1f });
		iiTable.setWidthPercentage(100);

		cell = formats.getCell("Skala", new float[] { 0, 0, 0, 0f },
				new Color[] { Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE }, formats.VERY_LIGHT_BLUE,
				formats.BLACK, new Font(Font.HELVETICA, 8, Font.BOLD), Element.ALIGN_CENTER);
		iiTable.addCell(cell);

		cell = formats.getCell("Skalenindices\n(Standardwert)",
				new float[] { 0, 0, 0, 0f },
				new Color[] { Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE }, formats.VERY_LIGHT_BLUE,
				formats.BLACK, new Font(Font.HELVETICA, 8, Font.BOLD), Element.ALIGN_CENTER);
		iiTable.addCell(cell);

		for (int i = 0; i < session.getAnalysis().length; i++) {
			// Skala 3 wird erst ab 7 Jahren ausgewiesen
			if(session.getAge(0) >= 7 || i != 3) {
				String text = session.getAnalysis()[i].getName();

				cell = formats.getCell(text, new float[] { 0, 0, 0, 0f },
						new Color[] { formats.VERY_LIGHT_GREEN, formats.VERY_LIGHT_GREEN,
								formats.VERY_LIGHT_GREEN, formats.VERY_LIGHT_GREEN }, formats.VERY_LIGHT_GREEN,
						formats.BLACK, new Font(Font.HELVETICA, 8, Font.NORMAL), Element.ALIGN_LEFT);
				iiTable.addCell(cell);

				// -1 marks a missing index and yields an empty cell.
				if (session.getAnalysis()[i].getIndexValue() > -1) {
					text = session.getAnalysis()[i].getIndexValue() + "";
				} else {
					text = "";
				}

				cell = formats.getCell(text, new float[] { 0, 0, 0, 0f },
						new Color[] { formats.VERY_LIGHT_GREEN, formats.VERY_LIGHT_GREEN,
								formats.VERY_LIGHT_GREEN, formats.VERY_LIGHT_GREEN }, formats.VERY_LIGHT_GREEN,
								formats.BLACK, new Font(Font.HELVETICA, 8, Font.NORMAL), Element.ALIGN_CENTER);
				iiTable.addCell(cell);
			}
		}

		cell = formats.getCell("", new float[] { 2, 2, 2, 2 },
				new Color[] { Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE }, Color.WHITE, formats.BLACK,
				new Font(Font.HELVETICA, 9, Font.BOLD), Element.ALIGN_CENTER);
		// iText2-Hack, um Tabelle in einer Tabelle zu erzeugen.
		cell.addElement(iiTable);
		iTable.addCell(cell);

		// Second nested table: highest and lowest subtest value, their span, and whether the scale
		// counts as interpretable.
		iiTable = new PdfPTable(new float[] { 1, 1, 1, 1.5f });
		iiTable.setWidthPercentage(100);

		cell = formats.getCell("Hoch", new float[] { 0, 0, 0, 0f },
				new Color[] { Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE }, formats.VERY_LIGHT_BLUE,
				formats.BLACK, new Font(Font.HELVETICA, 8, Font.BOLD), Element.ALIGN_CENTER);
		iiTable.addCell(cell);

		cell = formats.getCell("Niedrig", new float[] { 0, 0, 0, 0f },
				new Color[] { Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE }, formats.VERY_LIGHT_BLUE,
				formats.BLACK, new Font(Font.HELVETICA, 8, Font.BOLD), Element.ALIGN_CENTER);
		iiTable.addCell(cell);

		cell = formats.getCell("Spann-\nweite", new float[] { 0, 0, 0, 0f },
				new Color[] { Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE }, formats.VERY_LIGHT_BLUE,
				formats.BLACK, new Font(Font.HELVETICA, 8, Font.BOLD), Element.ALIGN_CENTER);
		iiTable.addCell(cell);

		cell = formats.getCell("Interpre-\ntierbar", new float[] { 0, 0, 0, 0f },
				new Color[] { Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE }, formats.VERY_LIGHT_BLUE,
				formats.BLACK, new Font(Font.HELVETICA, 8, Font.BOLD), Element.ALIGN_CENTER);
		iiTable.addCell(cell);

		for (int i = 0; i < session.getAnalysis().length; i++) {
			if(session.getAge(0) >= 7 || i != 3) {
				String text = " ";
				// Each value prints only when it exists and the matching subindex is present and
				// interpretable; otherwise a single space is printed.
				if (session.getAnalysis()[i].getUpperValue() > -1
						&& session.getSubIndex(i) != null
						&& session.getSubIndex(i).isInterpretable()) {
					text = session.getAnalysis()[i].getUpperValue() + "";
				}

				cell = formats.getCell(text, new float[] { 0, 0, 0, 0f },
						new Color[] { formats.VERY_LIGHT_GREEN, formats.VERY_LIGHT_GREEN,
								formats.VERY_LIGHT_GREEN, formats.VERY_LIGHT_GREEN }, formats.VERY_LIGHT_GREEN,
								formats.BLACK, new Font(Font.HELVETICA, 8, Font.NORMAL), Element.ALIGN_CENTER);
				iiTable.addCell(cell);

				text = " ";
				if (session.getAnalysis()[i].getLowerValue() > -1
						&& session.getSubIndex(i) != null
						&& session.getSubIndex(i).isInterpretable()) {
					text = session.getAnalysis()[i].getLowerValue() + "";
				}

				cell = formats.getCell(text, new float[] { 0, 0, 0, 0f },
						new Color[] { formats.VERY_LIGHT_GREEN, formats.VERY_LIGHT_GREEN,
								formats.VERY_LIGHT_GREEN, formats.VERY_LIGHT_GREEN }, formats.VERY_LIGHT_GREEN,
								formats.BLACK, new Font(Font.HELVETICA, 8, Font.NORMAL), Element.ALIGN_CENTER);
				iiTable.addCell(cell);

				text = " ";
				// The span additionally needs both bounds present, so a stored span stays hidden
				// whenever either bound is -1.
				if (session.getAnalysis()[i].getSpan() > -1
						&& session.getAnalysis()[i].getLowerValue() > -1
						&& session.getAnalysis()[i].getUpperValue() > -1
						&& session.getSubIndex(i) != null
						&& session.getSubIndex(i).isInterpretable()) {
					text = session.getAnalysis()[i].getSpan() + "";
				}

				cell = formats.getCell(text, new float[] { 0, 0, 0, 0f },
						new Color[] { formats.VERY_LIGHT_GREEN, formats.VERY_LIGHT_GREEN,
								formats.VERY_LIGHT_GREEN, formats.VERY_LIGHT_GREEN }, formats.VERY_LIGHT_GREEN,
								formats.BLACK, new Font(Font.HELVETICA, 8, Font.NORMAL), Element.ALIGN_CENTER);
				iiTable.addCell(cell);

				text = "";
				// Ja needs every condition of the span column plus the analysis's own
				// interpretable flag; any missing piece gives Nein, so this column is never blank.
				if (session.getAnalysis()[i].isInterpretable()
						&& session.getAnalysis()[i].getSpan() > -1
						&& session.getAnalysis()[i].getLowerValue() > -1
						&& session.getAnalysis()[i].getUpperValue() > -1
						&& session.getSubIndex(i) != null
						&& session.getSubIndex(i).isInterpretable()) {
					text = "Ja";
				} else {
					text = "Nein";
				}
				cell = formats.getCell(text, new float[] { 0, 0, 0, 0f },
						new Color[] { formats.VERY_LIGHT_GREEN, formats.VERY_LIGHT_GREEN,
								formats.VERY_LIGHT_GREEN, formats.VERY_LIGHT_GREEN }, formats.VERY_LIGHT_GREEN,
								formats.BLACK, new Font(Font.HELVETICA, 8, Font.NORMAL), Element.ALIGN_CENTER);
				iiTable.addCell(cell);
			}
		}

		cell = formats.getCell("", new float[] { 2, 2, 2, 2 },
				new Color[] { Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE }, Color.WHITE, formats.BLACK,
				new Font(Font.HELVETICA, 9, Font.BOLD), Element.ALIGN_CENTER);
		// iText2-Hack, um Tabelle in einer Tabelle zu erzeugen.
		cell.addElement(iiTable);
		iTable.addCell(cell);

		// Third nested table: a single column flagging normative strength or weakness.
		iiTable = new PdfPTable(new float[] { 1 });
		iiTable.setWidthPercentage(100);
		cell = formats.getCell("< 85 (NSC)\n>115 (NST)", new float[] { 0, 0, 0, 0f },
				new Color[] { Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE }, formats.VERY_LIGHT_BLUE,
				formats.BLACK, new Font(Font.HELVETICA, 8, Font.BOLD), Element.ALIGN_CENTER);
		iiTable.addCell(cell);

		for (int i = 0; i < session.getAnalysis().length; i++) {
			if(session.getAge(0) >= 7 || i != 3) {
				String text = " ";
				// Strength is tested first, so an analysis flagged both ways shows NST; neither
				// flag, or a non-interpretable analysis or subindex, leaves a space.
				if (session.getAnalysis()[i].isInterpretable()
						&& session.getAnalysis()[i].isNormativeStrength()
						&& session.getSubIndex(i) != null
						&& session.getSubIndex(i).isInterpretable()) {
					text = "NST";
				} else if (session.getAnalysis()[i].isInterpretable()
						&& session.getAnalysis()[i].isNormativeWeakness()
						&& session.getSubIndex(i) != null
						&& session.getSubIndex(i).isInterpretable()) {
					text = "NSC";
				}
				cell = formats.getCell(text, new float[] { 0, 0, 0, 0f },
						new Color[] { formats.VERY_LIGHT_GREEN, formats.VERY_LIGHT_GREEN,
								formats.VERY_LIGHT_GREEN, formats.VERY_LIGHT_GREEN }, formats.VERY_LIGHT_GREEN,
								formats.BLACK, new Font(Font.HELVETICA, 8, Font.NORMAL), Element.ALIGN_CENTER);
				iiTable.addCell(cell);
			}
		}

		cell = formats.getCell("", new float[] { 2, 2, 2, 2 },
				new Color[] { Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE }, Color.WHITE, formats.BLACK,
				new Font(Font.HELVETICA, 9, Font.BOLD), Element.ALIGN_CENTER);
		// iText2-Hack, um Tabelle in einer Tabelle zu erzeugen.
		cell.addElement(iiTable);
		iTable.addCell(cell);

		// Fourth nested table: difference from the scale mean, individual strength or weakness,
		// and how rare that difference is.
		iiTable = new PdfPTable(new float[] { 1.5f, 1.5f, 1 });
		iiTable.setWidthPercentage(100);

		cell = formats.getCell("Differenz vom\nMittelwert", new float[] { 0, 0, 0, 0f },
				new Color[] { Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE }, formats.VERY_LIGHT_BLUE,
				formats.BLACK, new Font(Font.HELVETICA, 8, Font.BOLD), Element.ALIGN_CENTER);
		iiTable.addCell(cell);

		cell = formats.getCell("ISC oder IST\n(p < .05)", new float[] { 0, 0, 0, 0f },
				new Color[] { Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE }, formats.VERY_LIGHT_BLUE,
				formats.BLACK, new Font(Font.HELVETICA, 8, Font.BOLD), Element.ALIGN_CENTER);
		iiTable.addCell(cell);

		cell = formats.getCell("Selten", new float[] { 0, 0, 0, 0f },
				new Color[] { Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE }, formats.VERY_LIGHT_BLUE,
				formats.BLACK, new Font(Font.HELVETICA, 8, Font.BOLD), Element.ALIGN_CENTER);
		iiTable.addCell(cell);

		for (int i = 0; i < session.getAnalysis().length; i++) {
			if(session.getAge(0) >= 7 || i != 3) {
				String text = " ";
				// NaN marks a missing difference and leaves a space; otherwise df0 rounds
				// half-even, so -7.6 prints as -8 and 12.5 as 12.
				if (session.getAnalysis()[i].isInterpretable()
						&& !Float.isNaN(session.getAnalysis()[i].getDifference())
						&& session.getSubIndex(i) != null
						&& session.getSubIndex(i).isInterpretable()) {
					text = df0.format(session.getAnalysis()[i].getDifference());
				}
				cell = formats.getCell(text, new float[] { 0, 0, 0, 0f },
						new Color[] { formats.VERY_LIGHT_GREEN, formats.VERY_LIGHT_GREEN,
								formats.VERY_LIGHT_GREEN, formats.VERY_LIGHT_GREEN }, formats.VERY_LIGHT_GREEN,
								formats.BLACK, new Font(Font.HELVETICA, 8, Font.NORMAL), Element.ALIGN_CENTER);
				iiTable.addCell(cell);

				text = " ";
				// IST is tested before ISC, so IST wins when both flags are set.
				if (session.getAnalysis()[i].isInterpretable()
						&& session.getAnalysis()[i].isInterpretable()
						&& session.getAnalysis()[i].isIndividualStrength()
						&& session.getSubIndex(i) != null
						&& session.getSubIndex(i).isInterpretable()) {
					text = "IST";
				} else if (session.getAnalysis()[i].isInterpretable()
						&& session.getAnalysis()[i].isInterpretable()
						&& session.getAnalysis()[i].isIndividualWeakness()
						&& session.getSubIndex(i) != null
						&& session.getSubIndex(i).isInterpretable()) {
					text = "ISC";
				}

				cell = formats.getCell(text, new float[] { 0, 0, 0, 0f },
						new Color[] { formats.VERY_LIGHT_GREEN, formats.VERY_LIGHT_GREEN,
								formats.VERY_LIGHT_GREEN, formats.VERY_LIGHT_GREEN }, formats.VERY_LIGHT_GREEN,
								formats.BLACK, new Font(Font.HELVETICA, 8, Font.NORMAL), Element.ALIGN_CENTER);
				iiTable.addCell(cell);

				text = " ";
				if (session.getAnalysis()[i].isInterpretable()
						&& session.getAnalysis()[i].isSeldom()
						&& session.getSubIndex(i) != null
						&& session.getSubIndex(i).isInterpretable()) {
					// Exact float comparison against 0.01 and 0.05 picks the label; any other
					// stored frequency, e.g. 0.1, falls through to < 10%.
					if (Float.compare(session.getAnalysis()[i].getFrequence(), .01f) == 0) {
						text = "< 1%";
					} else if (Float.compare(session.getAnalysis()[i].getFrequence(), .05f) == 0) {
						text = "< 5%";
					} else {
						text = "< 10%";
					}
				}
				cell = formats.getCell(text, new float[] { 0, 0, 0, 0f },
						new Color[] { formats.VERY_LIGHT_GREEN, formats.VERY_LIGHT_GREEN,
								formats.VERY_LIGHT_GREEN, formats.VERY_LIGHT_GREEN }, formats.VERY_LIGHT_GREEN,
								formats.BLACK, new Font(Font.HELVETICA, 8, Font.NORMAL), Element.ALIGN_CENTER);
				iiTable.addCell(cell);
			}
		}

		cell = formats.getCell("", new float[] { 2, 2, 2, 2 },
				new Color[] { Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE }, Color.WHITE, formats.BLACK,
				new Font(Font.HELVETICA, 9, Font.BOLD), Element.ALIGN_CENTER);
		// iText2-Hack, um Tabelle in einer Tabelle zu erzeugen.
		cell.addElement(iiTable);
		iTable.addCell(cell);

		String text = "";
		// A scale mean of 0 or less is treated as a failed calculation and replaced by an error
		// note; otherwise the note names the base index, FKI for scale 0 and IVI for any other
		// scale, which here can only be scale 1.
		if (session.getScaleMean() > 0) {
			text = "Anmerkung: Der gerundete Skalenmittelwert beträgt " + (int) session.getScaleMean() + ". ";
			if (session.getScale() == 0) {
				text += "Der Berechnung wurde der Index FKI (einschließlich Wissen/Gc) zugrunde gelegt.";
			} else {
				text += "Der Berechnung wurde der Index IVI (ohne Wissen/Gc) zugrunde gelegt.";
			}
		} else {
			text = "Anmerkung: Bei der Berechnung des Skalenmittelwerts ist ein Fehler aufgetreten. ";
		}

		cell = formats.getCell(
				text,
				new float[] { 0, 0, 0, 0f },
				new Color[] { Color.WHITE, Color.WHITE, Color.WHITE, Color.WHITE }, Color.WHITE, formats.BLACK,
				new Font(Font.HELVETICA, 7, Font.NORMAL), Element.ALIGN_LEFT);
		cell.setColspan(4);
		iTable.addCell(cell);
		return iTable;
	}

	/**
	 * Builds a ten-column grid: a label column, then five impeding and four promoting behaviour
	 * columns, matching the header spans of 5 and 4. One row follows for each subtest that is a
	 * core or substitute test at the child's age, and a final row counts the plus marks per
	 * column.
	 */
	private void behavioralObservation(Document document) throws DocumentException {
		document.add(formats.getText("Verhaltensbeobachtung", formats.HEADLINE[1]));

		PdfPCell cell;
		PdfPTable table = new PdfPTable(new float[] { 3.5f, 1, 1, 1, 1, 1, 1, 1, 1, 1 });
		table.setWidthPercentage(100);
		// Empty corner cells keep the label column free in the two header rows.
		table.addCell(formats.getBorderlessCell());

		cell = formats
				.getBottomBorderCell(
						"Optionale Zusammenfassung wichtiger Aspekte\nder Verhaltensbeobachtung",
						new Font(Font.HELVETICA,11,Font.BOLD), Element.ALIGN_CENTER, formats.BLACK);
		cell.setColspan(9);
		table.addCell(cell);

		table.addCell(formats.getBorderlessCell());
		cell = formats.getCell("Beeinträchtigende Faktoren (–)", new float[] { 2, 2, 2, 2 }, new Color[] {
				formats.BLUE, formats.BLUE, formats.BLUE, formats.BLUE }, formats.LIGHT_GREEN, formats.BLACK,
				new Font(Font.HELVETICA, 9, Font.BOLD), Element.ALIGN_CENTER);
		// The spans of 5 and 4 must match the five impeding and four promoting column labels added
		// below.
		cell.setColspan(5);
		cell.setFixedHeight(25);
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		table.addCell(cell);

		cell = formats.getCell("Fördernde Faktoren (+)", new float[] { 0, 2, 2, 2 }, new Color[] {formats.BLUE,
				formats.BLUE, formats.BLUE, formats.BLUE }, formats.LIGHT_GREEN, formats.BLACK, new Font(
						Font.HELVETICA, 9, Font.BOLD), Element.ALIGN_CENTER);
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		cell.setFixedHeight(30);
		cell.setColspan(4);
		table.addCell(cell);


		cell = formats.getCell("Untertests", new float[] { 0, 2, 2, 2 },
				new Color[] { formats.BLUE, formats.BLUE, formats.LIGHT_GREEN, formats.BLUE },
				formats.LIGHT_GREEN, formats.BLACK, new Font(Font.HELVETICA, 9, Font.BOLD), Element.ALIGN_CENTER);
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		table.addCell(cell);


		// Column labels in order j = 0 to 8: the first five belong to the impeding group, the last
		// four to the promoting group.
		cell = formats.getCell("kann Auf-\nmerksam-\nkeit nicht\naufrecht\nerhalten ", new float[] { 2, 0, .5f, 2 }, new Color[] { formats.BLUE,
				formats.BLUE, formats.BLUE, formats.BLUE }, Color.WHITE, formats.BLACK, new Font(Font.HELVETICA, 7, Font.NORMAL), Element.ALIGN_CENTER);
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		table.addCell(cell);
		cell = formats.getCell("impulsive\nfalsche Reaktionen/\nAntworten", new float[] { 0, 0, .5f, 2 }, new Color[] { formats.BLUE,
				formats.BLUE, formats.BLUE, formats.BLUE }, Color.WHITE, formats.BLACK, new Font(Font.HELVETICA, 7, Font.NORMAL), Element.ALIGN_CENTER);
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		table.addCell(cell);
		cell = formats.getCell("perse-\nveriert", new float[] { 0, 0, .5f, 2 }, new Color[] { formats.BLUE,
				formats.BLUE, formats.BLUE, formats.BLUE }, Color.WHITE, formats.BLACK, new Font(Font.HELVETICA, 7, Font.NORMAL), Element.ALIGN_CENTER);
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		table.addCell(cell);
		cell = formats.getCell("unfähig,\ntrotz Unsi-\ncherheit zu\nantworten", new float[] { 0, 0, .5f, 2 }, new Color[] { formats.BLUE,
				formats.BLUE, formats.BLUE, formats.BLUE }, Color.WHITE, formats.BLACK, new Font(Font.HELVETICA, 7, Font.NORMAL), Element.ALIGN_CENTER);
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		table.addCell(cell);


		// j = 4 closes the impeding group, so its border entry at position 2 is thick, as for j =
		// 8 further on.
		cell = formats.getCell("reagiert\nbesorgt auf\nZeitgrenzen", new float[] { 0, 0, 2, 2 }, new Color[] { formats.BLUE,
				formats.BLUE, formats.BLUE, formats.BLUE }, Color.WHITE, formats.BLACK, new Font(Font.HELVETICA, 7, Font.NORMAL), Element.ALIGN_CENTER);
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		table.addCell(cell);
		cell = formats.getCell("arbeitet\nbeharrlich/\nunbeirrt", new float[] { 0, 0, .5f, 2 }, new Color[] { formats.BLUE,
				formats.BLUE, formats.BLUE, formats.BLUE }, Color.WHITE, formats.BLACK, new Font(Font.HELVETICA, 7, Font.NORMAL), Element.ALIGN_CENTER);
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		table.addCell(cell);
		cell = formats.getCell("probiert\nverschiede-\nne Möglich-\nkeiten", new float[] { 0, 0, .5f, 2 }, new Color[] { formats.BLUE,
				formats.BLUE, formats.BLUE, formats.BLUE }, Color.WHITE, formats.BLACK, new Font(Font.HELVETICA, 7, Font.NORMAL), Element.ALIGN_CENTER);
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		table.addCell(cell);
		cell = formats.getCell("ungewöhn-\nlich kon-\nzentriert/\nfokussiert", new float[] { 0, 0, .5f, 2 }, new Color[] { formats.BLUE,
				formats.BLUE, formats.BLUE, formats.BLUE }, Color.WHITE, formats.BLACK, new Font(Font.HELVETICA, 7, Font.NORMAL), Element.ALIGN_CENTER);
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		table.addCell(cell);
		cell = formats.getCell("verbalisiert\nStrategien,\nIdeen etc.", new float[] { 0, 0, 2, 2 }, new Color[] { formats.BLUE,
				formats.BLUE, formats.BLUE, formats.BLUE }, Color.WHITE, formats.BLACK, new Font(Font.HELVETICA, 7, Font.NORMAL), Element.ALIGN_CENTER);
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		table.addCell(cell);

		// One counter per behaviour column, summed over all listed subtests.
		int[] sum = new int[9];

		for(int i=0; i<TestLabel.SUBTESTS.length; i++) {
			if(TestLabel.isCoreTest(session.getAge(0), i) || TestLabel.isSubstituteTest(session.getAge(0), i)) {
				cell = formats.getCell(TestLabel.SUBTESTS[i], new float[] { 0, 0, 1f, .5f }, new Color[] { formats.BLUE,
						formats.BLUE, formats.LIGHT_GREEN, formats.BLUE }, formats.LIGHT_GREEN, formats.BLACK, new Font(Font.HELVETICA, 9, Font.BOLD), Element.ALIGN_LEFT);
				cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
				table.addCell(cell);

				for(int j=0; j<9; j++) {
					float[] border = new float[] { 0, 0, .5f, .5f };
					Color background = Color.white;
					String text = "";
					
					// ACTIVATION says whether a behaviour can be rated for a subtest; inactive
					// cells are shaded and never counted, and the session's mark for them is not
					// even read.
					if(!BehavioralObservation.ACTIVATION[i][j]) {
						background = formats.LIGHT_GREEN;
					} else {
						background = Color.WHITE;
						if(session.getBehavioralObservation()[i][j]) {
							text = "+";
							sum[j]++;
						} else {
							text = "";
						}
					}

					// Thicker borders mark group edges: position 0 for the first column, position
					// 2 after columns 4 and 8, the same widths as in the label row.
					if(j==0) {
						border[0] = 2;
					} else if(j==4) {
						border[2] = 2;
					} else if(j==8) {
						border[2] = 2;
					}

					cell = formats.getCell(text, border, new Color[] {formats.BLUE,
							formats.BLUE, formats.BLUE, formats.BLUE }, background , formats.BLACK, new Font(Font.HELVETICA, 7, Font.NORMAL), Element.ALIGN_CENTER);
					cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
					table.addCell(cell);
				}
			}
		}
		cell = formats.getCell("Gesamt", new float[] { 0, 0, 1f, 2 }, new Color[] { formats.BLUE,
				formats.BLUE, formats.LIGHT_GREEN, formats.BLUE }, formats.LIGHT_GREEN, formats.BLACK, new Font(Font.HELVETICA, 9, Font.BOLD), Element.ALIGN_LEFT);
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		table.addCell(cell);

		// Totals always print, so a column without any marks shows 0.
		for(int j=0; j<9; j++) {
			float[] border = new float[] { 0, 0, .5f, 2 };
			Color background = Color.white;
			String text = sum[j]+"";

			if(j==0) {
				border[0] = 2;
			} else if(j==4) {
				border[2] = 2;
			} else if(j==8) {
				border[2] = 2;
			}

			cell = formats.getCell(text, border, new Color[] {formats.BLUE,
					formats.BLUE, formats.BLUE, formats.BLUE }, background , formats.BLACK, new Font(Font.HELVETICA, 7, Font.NORMAL), Element.ALIGN_CENTER);
			cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
			table.addCell(cell);
		}

		document.add(table);
		document.add(formats.getText("\n"));
		document.add(formats.getText("\n"));

	}

	private void otherComments(Document document) throws DocumentException {
		boolean skip=true;
		// The heading appears if any comment from index 7 on is filled or help was needed. The
		// list itself prints the help note, then comments 8, 7 and 9 in that order.
		for (int i = 7; i < session.getComments().length; i++) {
			if (session.getComment(i).length() > 0) {
				skip = false;
				break;
			}
		}
		if(session.isHelpNecessary()) {
			skip = false;
		}
		if (!skip) {
			document.add(formats.getText("Andere Beobachtungen", formats.HEADLINE[1]));
			List list = new List(false, 10);

			// The help note comes first and is printed even when comments 7 to 9 are all empty.
			if(session.isHelpNecessary()) {
				list.add(new ListItem("Bei der Aufgabeneinführung war häufig Hilfestellung (Lernaufgaben) erforderlich.", formats.TEXT[0]));
			}

			// Each item gets a fixed German prefix; empty comments are left out, so the list may
			// hold only the help note.
			if (session.getComment(8).length() > 0) {
				list.add(new ListItem("Reaktion der Testperson auf Hilfestellung: "
						+ session.getComment(8), formats.TEXT[0]));
			}
			if (session.getComment(7).length() > 0) {
				list.add(new ListItem("Andere Beobachtungen: " + session.getComment(7), formats.TEXT[0]));
			}
			if (session.getComment(9).length() > 0) {
				list.add(new ListItem(
						"Überlegungen, die die Validität des Testergebnisses infrage stellen könnten: "
								+ session.getComment(9), formats.TEXT[0]));
			}
			document.add(list);
			document.add(formats.getText("\n"));
			document.add(formats.getText("\n"));

		}

	}

	/**
	 * Prints the full person comment under its own heading when personaldata replaced it by a
	 * pointer; that only happens for comments longer than 50 characters, so once past the flag the
	 * list always gets the item.
	 */
	private void additionalComments(Document document) throws DocumentException {

		if(!seperateComment) return;

		document.add(formats.getText("Hinweise zur Person", formats.HEADLINE[1]));
		List list = new List(false, 10);
		if (person.getComment().length() > 0) {
			list.add(new ListItem(person.getComment(), formats.TEXT[0]));
		}
		document.add(list);
	}

	private void anamnesticResults(Document document) throws DocumentException {
		boolean skip = true;
		// The section appears only if one of comments 0 to 6 is filled. The loop below then pairs
		// text[i] with comment i for all seven labels, skipping empty ones.
		for (int i = 0; i < 7; i++) {
			if (session.getComment(i).length() > 0) {
				skip = false;
				break;
			}
		}
		if (!skip) {
			document.add(formats.getText("Anamnestische Fragen", formats.HEADLINE[1]));
			// The seven labels pair by position with comments 0 to 6; a new label needs a matching
			// comment index in the session.
			String[] text = new String[] { "Untersuchungsgrund: ", "Bildungsgrad der Mutter: ",
					"Bildungsgrad des Vaters: ", "Muttersprache: ", "Primärsprache zu Hause: ",
					"Hat die Testperson motorische oder Wahrnehmungsbeeinträchtigungen mit möglichen Auswirkungen auf die Testleistung? ",
					"Hat die Testperson Hilfsmittel benutzt (z. B. Brille, Hörgerät)? " };
			List list = new List(false, 10);
			for (int i = 0; i < text.length; i++) {
				if (session.getComment(i).length() > 0) {
					list.add(new ListItem(text[i] + session.getComment(i), formats.TEXT[0]));
				}
			}
			document.add(list);
			document.add(formats.getText("\n"));
			document.add(formats.getText("\n"));
		}

	}

	/**
	 * Places the subtest table on the left and the scale tables on the right of a three-column
	 * borderless table; the middle column, 0.1 of a total width of 4.6 or about 2 percent, is only
	 * a gap. Scale 2 gets the nonverbal summary, any other scale goes through scaleTable's age
	 * split.
	 */
	private Element results() {
		PdfPTable table = new PdfPTable(new float[] { 2, 0.1f, 2.5f });
		table.setWidthPercentage(100);

		PdfPCell cell = formats.getBorderlessCell();
		cell.addElement(indexTable());
		table.addCell(cell);
		table.addCell(formats.getBorderlessCell());

		cell = formats.getBorderlessCell();
		if(session.getScale()==2) {
			cell.addElement(nonverbalTable());
		} else {
			cell.addElement(scaleTable());
		}
		table.addCell(cell);

		return table;
	}

	/**
	 * Chooses a layout by age in whole years: 3 gives the single global table, 4 to 6 a two-by-two
	 * grid of subindex tables, and every other age, including 7 and up, a grid that adds subindex
	 * 3. Both grids end with the scaleIndices summary spanning both columns.
	 */
	private PdfPTable scaleTable() {

		if(session.getAge(0)==3) {
			return globalScale3();
		} else if(session.getAge(0)>3 && session.getAge(0)<7) {
			PdfPTable table = new PdfPTable(new float[] { 1, 1 });
			table.setWidthPercentage(100);
			PdfPCell cell = formats.getBorderlessCell(formats.getText("Berechnung der Skalenindices", new Font(Font.HELVETICA, 11, Font.BOLD), Element.ALIGN_CENTER, Color.BLACK));
			cell.setColspan(2);
			table.addCell(cell);

			// Grid order is subindex 0 and 2 in the first row, 1 and 4 in the second.
			cell = formats.getBorderlessCell();
			cell.addElement(getSubIndexTable(session.getSubIndex(0)));
			table.addCell(cell);

			cell = formats.getBorderlessCell();
			cell.addElement(getSubIndexTable(session.getSubIndex(2)));
			table.addCell(cell);

			cell = formats.getBorderlessCell();
			cell.addElement(getSubIndexTable(session.getSubIndex(1)));
			table.addCell(cell);
			
			cell = formats.getBorderlessCell();
			cell.addElement(getSubIndexTable(session.getSubIndex(4)));
			table.addCell(cell);

			cell = formats.getBorderlessCell();
			cell.addElement(scaleIndices());
			cell.setColspan(2);
			table.addCell(cell);

			return table;
		} else {
			PdfPTable table = new PdfPTable(new float[] { 1, 1 });
			table.setWidthPercentage(100);

			PdfPCell cell = formats.getBorderlessCell(formats.getText("BERECHNUNG DER SKALENINDIZES",
					new Font(Font.HELVETICA, 11, Font.BOLD), Element.ALIGN_CENTER, Color.BLACK));
			cell.setColspan(2);
			table.addCell(cell);

			cell = formats.getBorderlessCell();
			cell.addElement(getSubIndexTable(session.getSubIndex(0)));
			table.addCell(cell);

			cell = formats.getBorderlessCell();
			cell.addElement(getSubIndexTable(session.getSubIndex(3)));
			table.addCell(cell);

			cell = formats.getBorderlessCell();
			cell.addElement(getSubIndexTable(session.getSubIndex(2)));
			table.addCell(cell);

			cell = formats.getBorderlessCell();
			cell.addElement(getSubIndexTable(session.getSubIndex(1)));
			table.addCell(cell);

			cell = formats.getBorderlessCell();
			cell.addElement(getSubIndexTable(session.getSubIndex(4)));
			table.addCell(cell);

			// Five subindex tables leave the third row half full; this empty cell completes it so
			// the summary starts on a fresh row.
			table.addCell(formats.getBorderlessCell());

			cell = formats.getBorderlessCell();
			cell.addElement(scaleIndices());
			cell.setColspan(2);
			table.addCell(cell);

			return table;
		}
	}

	/**
	 * Summary for three-year-olds: a title naming the global index, one row per subtest of that
	 * index, then a grey value row and a label row of six columns each (sum, standard value,
	 * confidence spanning three, percentile rank). Only scales 0 and 1 reach here, because results
	 * sends scale 2 to nonverbalTable; scale 1 is titled IVI and anything else FKI.
	 */
	private PdfPTable globalScale3() {
		PdfPTable table = new PdfPTable(new float[] { 1, 1,1,.5f, 1,1 });
		table.setWidthPercentage(100);

		String scale = "FKI";
		if(session.getScale()==1) {
			scale = "IVI";
		}

		PdfPCell cell = formats.getBorderlessCell(formats.getText(scale,
				new Font(Font.HELVETICA, 15, Font.BOLD), Element.ALIGN_CENTER, Color.black));
		cell.setColspan(6);
		table.addCell(cell);

		cell = formats.getBorderlessCell(formats.getText("Skalenwerte",
				new Font(Font.HELVETICA, 9, Font.NORMAL), Element.ALIGN_LEFT, Color.black));
		cell.setColspan(2);
		table.addCell(cell);

		cell = formats.getBorderlessCell();
		cell.setColspan(4);
		table.addCell(cell);

		// The subtests listed are those the global index is built from; each row is a value cell
		// plus a name spanning the other five columns.
		int[] sub = session.getIndex().getIndizes();
		for(int i=0; i<sub.length; i++) {

			String text = " ";
			if(session.getIndexData(sub[i])>-1) {
				text = session.getIndexDataString(sub[i]);
			}
			table.addCell(formats.getBottomBorderCell(text, 0, Element.ALIGN_CENTER));
			// Subtest numbers are shown one-based, so index 0 prints as 1.
			cell = formats.getBorderlessCell(formats.getText((sub[i]+1)+". "+TestLabel.SUBTESTS[sub[i]]));

			cell.setColspan(5);
			table.addCell(cell);
		}
		cell = formats.getBorderlessCell(formats.getText("\n"));
		cell.setColspan(6);
		table.addCell(cell);

		int sum = -1;
		int standardValue = -1;
		int confMin = -1;
		int confMax = -1;
		float pr = -1;

		IndexValue iv = session
				.getIndex();
		// A failed global index keeps all four values at -1, so the grey cells show only spaces;
		// the remark below is still printed.
		if (iv != null && !iv.isFailure()) {
			sum = iv.getSumm();
			standardValue = iv.getIndex();
			// Confidence index 0 holds the 90% bounds and 1 the 95% bounds, the same convention
			// used in every table here.
			if (session.isConfidence90()) {
				confMin = iv.getConfidenceMin(0);
				confMax = iv.getConfidenceMax(0);
			} else {
				confMin = iv.getConfidenceMin(1);
				confMax = iv.getConfidenceMax(1);
			}
			pr = iv.getPercentValue();
		}

		if (sum > -1) {
			cell = formats.getGreyCell(formats.getText(sum + "", 0, Element.ALIGN_CENTER));
		} else {
			cell = formats.getGreyCell(formats.getText(" ", 0, Element.ALIGN_CENTER));
		}
		table.addCell(cell);
		if (standardValue > -1) {
			cell = formats.getGreyCell(formats.getText(standardValue + "", 0, Element.ALIGN_CENTER));
		} else {
			cell = formats.getGreyCell(formats.getText(" ", 0, Element.ALIGN_CENTER));
		}
		table.addCell(cell);
		if (confMin > -1 && confMax > 1) {
			cell = formats.getGreyCell(formats.getText(confMin + " - " + confMax, 0,
					Element.ALIGN_CENTER));
		} else {
			cell = formats.getGreyCell(formats.getText(" ", 0, Element.ALIGN_CENTER));
		}
		cell.setColspan(3);
		table.addCell(cell);
		// Float.compare returning 1 means pr is greater than -1, so a rank of 0.00 still prints.
		if (Float.compare(pr, -1) == 1) {
			cell = formats.getGreyCell(formats.getText(df2.format(pr), 0, Element.ALIGN_CENTER));
		} else {
			cell = formats.getGreyCell(formats.getText(" ", 0, Element.ALIGN_CENTER));
		}
		table.addCell(cell);

		table.addCell(formats.getBorderlessCell(formats.getText("Summe", 0, Element.ALIGN_CENTER)));
		table.addCell(formats.getBorderlessCell(formats.getText("Standard-\nwert", 0,
				Element.ALIGN_CENTER)));
		if (session.isConfidence90()) {
			cell = formats.getBorderlessCell(formats.getText("90% Konfidenz-\nintervall", 0,
					Element.ALIGN_CENTER));
		} else {
			cell = formats.getBorderlessCell(formats.getText("95% Konfidenz-\nintervall", 0,
					Element.ALIGN_CENTER));
		}
		cell.setColspan(3);
		table.addCell(cell);
		table.addCell(formats.getBorderlessCell(formats.getText("%-Rang", 0, Element.ALIGN_CENTER)));
		if (session.getIndex().getRemark().length() > 0) {
			cell = formats.getBorderlessCell(formats.getText(session.getIndex().getRemark(),
					formats.BOLD_TEXT[1], Element.ALIGN_CENTER, Color.RED));
			cell.setColspan(6);
			table.addCell(cell);
		}
		
		return table;
	}

	/**
	 * Same six-column layout as globalScale3 under the nonverbal title; unlike there, a failed
	 * index still has its values read and printed, and missing values give empty strings instead
	 * of spaces.
	 */
	private PdfPTable nonverbalTable() {
		PdfPTable table = new PdfPTable(new float[] { 1, 1,1,.5f, 1,1 });
		table.setWidthPercentage(100);

		PdfPCell cell = formats.getBorderlessCell(formats.getText("Sprachfrei Index (SFI)",
				new Font(Font.HELVETICA, 15, Font.BOLD), Element.ALIGN_CENTER, Color.black));
		cell.setColspan(6);
		table.addCell(cell);

		cell = formats.getBorderlessCell(formats.getText("Skalenwerte",
				new Font(Font.HELVETICA, 9, Font.NORMAL), Element.ALIGN_LEFT, Color.black));
		cell.setColspan(2);
		table.addCell(cell);

		cell = formats.getBorderlessCell();
		cell.setColspan(4);
		table.addCell(cell);

		int[] sub = session.getIndex().getIndizes();
		for(int i=0; i<sub.length; i++) {

			String text = " ";
			if(session.getIndexData(sub[i])>-1) {
				text = session.getIndexDataString(sub[i]);
			}
			table.addCell(formats.getBottomBorderCell(text, 0, Element.ALIGN_CENTER));
			cell = formats.getBorderlessCell(formats.getText((sub[i]+1)+". "+TestLabel.SUBTESTS[sub[i]]));

			cell.setColspan(5);
			table.addCell(cell);
		}
		cell = formats.getBorderlessCell(formats.getText("\n"));
		cell.setColspan(6);
		table.addCell(cell);

		int sum = -1;
		int standardValue = -1;
		int confMin = -1;
		int confMax = -1;
		float pr = -1;

		IndexValue iv = session
				.getIndex();
		if (iv != null) {
			sum = iv.getSumm();
			standardValue = iv.getIndex();
			if (session.isConfidence90()) {
				confMin = iv.getConfidenceMin(0);
				confMax = iv.getConfidenceMax(0);
			} else {
				confMin = iv.getConfidenceMin(1);
				confMax = iv.getConfidenceMax(1);
			}
			pr = iv.getPercentValue();
		}

		if (sum > -1) {
			cell = formats.getGreyCell(formats.getText(sum + "", 0, Element.ALIGN_CENTER));
		} else {
			cell = formats.getGreyCell(formats.getText("", 0, Element.ALIGN_CENTER));
		}
		table.addCell(cell);
		if (standardValue > -1) {
			cell = formats.getGreyCell(formats.getText(standardValue + "", 0, Element.ALIGN_CENTER));
		} else {
			cell = formats.getGreyCell(formats.getText("", 0, Element.ALIGN_CENTER));
		}
		table.addCell(cell);
		if (confMin > -1 && confMax > 1) {
			cell = formats.getGreyCell(formats.getText(confMin + " - " + confMax, 0,
					Element.ALIGN_CENTER));
		} else {
			cell = formats.getGreyCell(formats.getText("", 0, Element.ALIGN_CENTER));
		}
		cell.setColspan(3);
		table.addCell(cell);
		if (Float.compare(pr, -1) == 1) {
			cell = formats.getGreyCell(formats.getText(df2.format(pr), 0, Element.ALIGN_CENTER));
		} else {
			cell = formats.getGreyCell(formats.getText("", 0, Element.ALIGN_CENTER));
		}
		table.addCell(cell);

		table.addCell(formats.getBorderlessCell(formats.getText("Summe", 0, Element.ALIGN_CENTER)));
		table.addCell(formats.getBorderlessCell(formats.getText("Standard-\nwert", 0,
				Element.ALIGN_CENTER)));
		if (session.isConfidence90()) {
			cell = formats.getBorderlessCell(formats.getText("90% Konfidenz-\nintervall", 0,
					Element.ALIGN_CENTER));
		} else {
			cell = formats.getBorderlessCell(formats.getText("95% Konfidenz-\nintervall", 0,
					Element.ALIGN_CENTER));
		}
		cell.setColspan(3);
		table.addCell(cell);
		table.addCell(formats.getBorderlessCell(formats.getText("%-Rang", 0, Element.ALIGN_CENTER)));

		if (session.getIndex().getRemark().length() > 0) {
			cell = formats.getBorderlessCell(formats.getText(session.getIndex().getRemark(),
					formats.BOLD_TEXT[1], Element.ALIGN_CENTER, Color.RED));
			cell.setColspan(6);
			table.addCell(cell);
		}

		return table;
	}

	/**
	 * Builds the left-hand subtest table: a header row, then one row per subtest that is a core or
	 * substitute test at the child's age, with name, raw value, scaled value and percentile rank.
	 * The scaled-value column gets thick blue borders on both sides, set cell by cell, so it reads
	 * as one framed column through the header and all rows.
	 */
	private PdfPTable indexTable() {
		PdfPTable table = new PdfPTable(new float[] { 4, 1, 1, 1 });
		table.setWidthPercentage(100);

		PdfPCell cell = formats.getBorderlessCell();
		cell.addElement(formats.getText("Untertests", formats.HEADLINE[1], Element.ALIGN_CENTER, formats.BLACK));
		table.addCell(cell);

		cell = formats.getCell(formats.getText("Roh-\nwert", 1, Element.ALIGN_CENTER));
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		cell.setBorderColorBottom(formats.GREY);
		cell.setBorderColorLeft(formats.GREY);
		cell.setBorderColorTop(formats.GREY);
		cell.setBorderColorRight(formats.BLUE);
		cell.setBorderWidthBottom(1);
		cell.setBorderWidthLeft(1);
		cell.setBorderWidthTop(1);
		cell.setBorderWidthRight(0);
		table.addCell(cell);

		cell = formats.getCell(formats.getText("Skalen-\nwert", 1, Element.ALIGN_CENTER));
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		cell.setBorderColorBottom(formats.GREY);
		cell.setBorderColorLeft(formats.BLUE);
		cell.setBorderColorTop(formats.BLUE);
		cell.setBorderColorRight(formats.BLUE);
		cell.setBorderWidthBottom(1);
		cell.setBorderWidthLeft(2);
		cell.setBorderWidthTop(2);
		cell.setBorderWidthRight(2);
		table.addCell(cell);

		cell = formats.getCell(formats.getText("%-Rang", 1, Element.ALIGN_CENTER));
		cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
		cell.setBorderColorBottom(formats.GREY);
		cell.setBorderColorRight(formats.GREY);
		cell.setBorderColorTop(formats.GREY);
		cell.setBorderColorLeft(formats.BLUE);
		cell.setBorderWidthBottom(1);
		cell.setBorderWidthLeft(0);
		cell.setBorderWidthTop(1);
		cell.setBorderWidthRight(1);
		table.addCell(cell);

		// Farben der Skalen, indiziert ueber TestLabel.getScale()
		Color[] cIndex = new Color[] { formats.RED, formats.BROWN, formats.GREEN, formats.VIOLET, formats.BLUE };
		// Border colours for the name cells: grey at position 2, white on the other sides.
		Color[] borderColor1 = new Color[] { Color.WHITE, Color.WHITE, formats.GREY, Color.white };

		for (int i = 0; i < TestLabel.SUBTESTS.length; i++) {
			if (TestLabel.isCoreTest(session.getAge(0), i) || TestLabel.isSubstituteTest(session.getAge(0), i)) {
				float[] border = new float[] { 1, 1, 1, 1 };
				String name = (i + 1) + " " + TestLabel.SUBTESTS[i];
				String subtext = "";
				// The extra (ohne Zeitwert) line appears only from age 7 and only where
				// isAdditionalPoints holds for that subtest; it turns the name cell into two
				// lines.
				if (session.getAge(0) > 6 && session.isAdditionalPoints(i)) {
					subtext = "(ohne Zeitwert)";
				}

				// Kerntests farbig hinterlegt, Ersatztests grau
				Color background = formats.GREY;
				Color foreground = cIndex[TestLabel.getScale(session.getAge(0), i)];
				if (TestLabel.isCoreTest(session.getAge(0), i)) {
					foreground = Color.WHITE;
					background = cIndex[TestLabel.getScale(session.getAge(0), i)];
				}

				if (subtext.length() > 0) {
					cell = formats.getCell(new String[] { name, subtext }, border, borderColor1, background, foreground,
							new Font(Font.HELVETICA, 9, Font.BOLD));
				} else {
					cell = formats.getCell(name, border, borderColor1, background, foreground,
							new Font(Font.HELVETICA, 9, Font.BOLD));
				}
				// A fixed height of 25 points keeps one- and two-line name cells equally tall.
				cell.setFixedHeight(25);
				cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
				table.addCell(cell);

				// der letzte Untertest schliesst die Tabelle mit dickem Rand ab
				cell = formats.getCell(formats.getText(session.getRawDataString(i), 1, Element.ALIGN_CENTER));
				cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
				cell.setBorderColorBottom(formats.GREY);
				cell.setBorderColorLeft(formats.GREY);
				cell.setBorderColorTop(formats.GREY);
				cell.setBorderColorRight(formats.BLUE);
				cell.setBorderWidthBottom(0.5f);
				cell.setBorderWidthLeft(1);
				cell.setBorderWidthTop(0.5f);
				cell.setBorderWidthRight(0);
				// The closing border depends on the last subtest only, so it appears only for ages where
				// that subtest is listed.
				if (i == TestLabel.SUBTESTS.length - 1) {
					cell.setBorderWidthBottom(2);
				}
				table.addCell(cell);

				cell = formats.getCell(formats.getText(session.getIndexDataString(i), 1, Element.ALIGN_CENTER));
				cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
				cell.setBorderColorBottom(formats.GREY);
				cell.setBorderColorLeft(formats.BLUE);
				cell.setBorderColorTop(formats.GREY);
				cell.setBorderColorRight(formats.BLUE);
				cell.setBorderWidthBottom(0.5f);
				cell.setBorderWidthLeft(2);
				cell.setBorderWidthTop(0.5f);
				cell.setBorderWidthRight(2);
				if (i == TestLabel.SUBTESTS.length - 1) {
					cell.setBorderWidthBottom(2);
					cell.setBorderColorBottom(formats.BLUE);
				}
				table.addCell(cell);

				cell = formats.getCell(formats.getText(session.getPercentileData(i), 1, Element.ALIGN_CENTER));
				cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
				cell.setBorderColorBottom(formats.GREY);
				cell.setBorderColorRight(formats.GREY);
				cell.setBorderColorTop(formats.GREY);
				cell.setBorderColorLeft(formats.BLUE);
				cell.setBorderWidthBottom(0.5f);
				cell.setBorderWidthLeft(0);
				cell.setBorderWidthTop(0.5f);
				cell.setBorderWidthRight(2);
				if (i == TestLabel.SUBTESTS.length - 1) {
					cell.setBorderWidthBottom(2);
				}
				table.addCell(cell);
			}
		}

		return table;
	}

	/**
	 * Builds a six-column summary: scale name, sum under FKI, sum under IVI, standard value,
	 * confidence interval and percentile rank, one row per subindex, then a separator line and the
	 * global index row. A subindex at position 4 or later shows its sum only under FKI, and the
	 * global sum lands under IVI for scale 1 and under FKI otherwise.
	 */
	private PdfPTable scaleIndices() {
		PdfPTable table = new PdfPTable(new float[] { 2, 1,1,1,1.5f, 1});
		table.setWidthPercentage(100);

		PdfPCell cell = formats.getBorderlessCell();
		cell.addElement(formats.getText("\nSKALENINDICES",
				new Font(Font.HELVETICA, 11, Font.BOLD), Element.ALIGN_CENTER, Color.BLACK));
		cell.setColspan(6);
		table.addCell(cell);

			cell = formats.getCell(
					formats.getText("Skala", 0, Element.ALIGN_CENTER));
			table.addCell(cell);

			cell = formats.getCell(formats.getText("FKI",
					new Font(Font.HELVETICA, 9, Font.BOLD), Element.ALIGN_CENTER, Color.BLACK));
			table.addCell(cell);

			cell = formats.getCell(formats.getText("IVI",
					new Font(Font.HELVETICA, 9, Font.BOLD), Element.ALIGN_CENTER, Color.BLACK));
			table.addCell(cell);

			cell = formats.getCell(formats.getText("Standard-\nwerte",new Font(Font.HELVETICA,6,Font.BOLD), Element.ALIGN_CENTER, Color.WHITE));
			cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
			cell.setBorderWidthBottom(2);
			cell.setBorderWidthLeft(2);
			cell.setBorderWidthTop(2);
			cell.setBorderWidthRight(2);
			cell.setBackgroundColor(formats.LIGHT_BLUE);
			cell.setBorderColor(formats.LIGHT_BLUE);
			table.addCell(cell);

			String text = "";
			if (session.isConfidence90()) {
				text = "90% Konfidenz-\nintervall";
			} else {
				text = "95% Konfidenz-\nintervall";
			}

			cell = formats.getCell(formats.getText(text, 0, Element.ALIGN_CENTER));
			table.addCell(cell);
			cell = formats.getCell(formats.getText("%-Rang", 0, Element.ALIGN_CENTER));
			table.addCell(cell);

			// Subindex 3 is skipped below age 7, the same filter as in scaleIndicesAnalyses and
			// scaleTable.
			for (int i = 0; i < session.getSubIndex().length; i++) {

				if(session.getAge(0) >= 7 || i != 3) {

					cell = formats.getCell(
							formats.getText(session.getSubIndex()[i].getName(), 
									new Font(Font.HELVETICA, 9, Font.BOLD),
									Element.ALIGN_CENTER,
									session.getSubIndex()[i].getColor() ));
					table.addCell(cell);

					if (session.getSubIndex()[i].getSumm() > -1) {
						text = session.getSubIndex()[i].getSumm() + "";
					} else {
						text = "";
					}
					cell = formats.getCell(formats.getText(text, new Font(Font.HELVETICA, 9, Font.BOLD), Element.ALIGN_CENTER, Color.BLACK));
					cell.setBorderColor(session.getSubIndex()[i].getColor());
					cell.setBorderWidth(1);
					table.addCell(cell);

					// Positions 0 to 3 repeat the same sum text under IVI; from position 4 on that
					// cell is left empty.
					if(i<4) {
						cell = formats.getCell(formats.getText(text, new Font(Font.HELVETICA, 9, Font.BOLD), Element.ALIGN_CENTER, Color.BLACK));
						cell.setBorderColor(session.getSubIndex()[i].getColor());
						cell.setBorderWidth(1);
						table.addCell(cell);
					} else {
						table.addCell(formats.getBorderlessCell());
					}

					// Standard value cell with a thick light blue frame, matching the header cell
					// above.
					if (session.getSubIndex()[i].getIndex() > -1) {
						text = session.getSubIndex()[i].getIndex() + "";
					} else {
						text = "";
					}

					cell = formats.getCell(formats.getText(text, new Font(Font.HELVETICA, 9, Font.BOLD), Element.ALIGN_CENTER, Color.black));
					cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
					cell.setBorderWidthBottom(2);
					cell.setBorderWidthLeft(2);
					cell.setBorderWidthTop(2);
					cell.setBorderWidthRight(2);
					cell.setBackgroundColor(Color.WHITE);
					cell.setBorderColor(formats.LIGHT_BLUE);
					table.addCell(cell);

					// Reads the bounds for the chosen level; both must be present, otherwise the
					// cell is blank.
					if (session.isConfidence90()) {
						if (session.getSubIndex()[i].getConfidenceMin(0) > -1
								&& session.getSubIndex()[i].getConfidenceMax(0) > -1) {
							text = session.getSubIndex()[i].getConfidenceMin(0) + " - "
									+ session.getSubIndex()[i].getConfidenceMax(0);
						} else {
							text = "";
						}
					} else {
						if (session.getSubIndex()[i].getConfidenceMin(1) > -1
								&& session.getSubIndex()[i].getConfidenceMax(1) > -1) {
							text = session.getSubIndex()[i].getConfidenceMin(1) + " - "
									+ session.getSubIndex()[i].getConfidenceMax(1);
						} else {
							text = "";
						}
					}

					cell = formats.getCell(formats.getText(text, new Font(Font.HELVETICA, 9, Font.NORMAL), Element.ALIGN_CENTER, Color.black));
					table.addCell(cell);

					if (Float.compare(session.getSubIndex()[i].getPercentValue(), -1f) == 1) {
						text = df2.format(session.getSubIndex()[i].getPercentValue());
					} else {
						text = "";
					}

					cell = formats.getCell(
							formats.getText(text, new Font(Font.HELVETICA, 9, Font.NORMAL), Element.ALIGN_CENTER, Color.black));
					table.addCell(cell);
				}
			}

			// Six empty cells with only a thick black bottom border draw one line across the table
			// between the subindices and the global row.
			for(int i=0; i<6; i++) {
				cell = new PdfPCell();
				cell.setBorderWidthBottom(2);
				cell.setBorderWidthLeft(0);
				cell.setBorderWidthRight(0);
				cell.setBorderWidthTop(0);
				cell.setBorderColorBottom(Color.BLACK);
				table.addCell(cell);
			}

				// Global
				if (session.getIndex().isFailure()) {
					// A failed global index shows only its remark across all six columns; its sums
					// and values are not printed.
					cell = formats.getBorderlessCell(formats.getText(session.getIndex().getRemark()
							, formats.BOLD_TEXT[1],Element.ALIGN_CENTER, Color.RED));
					cell.setColspan(6);
					table.addCell(cell);

				} else {
					cell = formats.getCell(formats.getText(session.getIndex().getName(),
							new Font(Font.HELVETICA, 10,Font.BOLD), Element.ALIGN_CENTER, Color.black));
					table.addCell(cell);

					if (session.getIndex().getSumm() > -1) {
						text = session.getIndex().getSumm() + "";
					} else {
						text = " ";
					}

					// For scale 1 the FKI cell is left empty so the sum lands under IVI; otherwise
					// the sum goes under FKI and the IVI cell is empty.
					if(session.getScale()==1) {
						table.addCell(formats.getBorderlessCell());
						cell = formats.getCell(formats.getText(text, new Font(Font.HELVETICA, 9, Font.BOLD), Element.ALIGN_CENTER, Color.BLACK));
						cell.setBorderColor(Color.BLACK);
						cell.setBorderWidth(1);
						table.addCell(cell);
					} else {
						cell = formats.getCell(formats.getText(text, new Font(Font.HELVETICA, 9, Font.BOLD), Element.ALIGN_CENTER, Color.BLACK));
						cell.setBorderColor(Color.BLACK);
						cell.setBorderWidth(1);
						table.addCell(cell);
						table.addCell(formats.getBorderlessCell());
					}

					if (session.getIndex().getIndex() > -1) {
						text = session.getIndex().getIndex() + "";
					} else {
						text = " ";
					}

					cell = formats.getCell(formats.getText(text, new Font(Font.HELVETICA, 9, Font.BOLD), Element.ALIGN_CENTER, Color.BLACK));
					cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
					cell.setBorderWidthBottom(2);
					cell.setBorderWidthLeft(2);
					cell.setBorderWidthTop(2);
					cell.setBorderWidthRight(2);
					cell.setBackgroundColor(Color.WHITE);
					cell.setBorderColor(formats.LIGHT_BLUE);
					table.addCell(cell);

					if (session.isConfidence90()) {
						if (session.getIndex().getConfidenceMin(0) > -1
								&& session.getIndex().getConfidenceMax(0) > -1) {
							text = session.getIndex().getConfidenceMin(0) + " - "
									+ session.getIndex().getConfidenceMax(0);
						} else {
							text = " ";
						}
					} else {
						if (session.getIndex().getConfidenceMin(1) > -1
								&& session.getIndex().getConfidenceMax(1) > -1) {
							text = session.getIndex().getConfidenceMin(1) + " - "
									+ session.getIndex().getConfidenceMax(1);
						} else {
							text = " ";
						}
					}
					cell = formats.getCell(formats.getText(text, 0, Element.ALIGN_CENTER));
					table.addCell(cell);

					if (Float.compare(session.getIndex().getPercentValue(), -1f) == 1) {
						cell = formats.getCell(formats.getText(df2.format(session.getIndex().getPercentValue()), 0, Element.ALIGN_CENTER));
					} else {
						text = " ";
						cell = formats.getCell(formats.getText(text, 0, Element.ALIGN_CENTER));
					}
					table.addCell(cell);

					// A remark also prints as an extra red row when the index succeeded.
					if (session.getIndex().getRemark().length() > 0) {
						cell = formats.getBorderlessCell(formats.getText(session.getIndex().getRemark()
								, formats.BOLD_TEXT[1],Element.ALIGN_CENTER, Color.RED));
						cell.setColspan(6);
						table.addCell(cell);
					}

				}

		return table;
	}

	/**
	 * Builds the header: logo and a personal-data block on the left, a date table on the right, in
	 * a two-column table with widths 2.2 to 1. The left data table has seven columns and each row
	 * adds up to seven: name row 1+2+1+1+1+1, school row 1+2+1+3, comment row 2+5. As a side
	 * effect it sets seperateComment, which later sections read.
	 */
	private PdfPTable personaldata() {
		PdfPTable table = new PdfPTable(new float[] { 2.2f, 1 });
		table.setWidthPercentage(100);

		PdfPCell cell = formats.getBorderlessCell();
		try {
			// If the logo cannot be read or turned into an image, a blue text heading takes its
			// place, so a missing logo does not stop the report.
			Image logo = Image.getInstance(IconManager.getBigLogo(), null);
			logo.setWidthPercentage(60);
			logo.setAlignment(Image.ALIGN_CENTER);
			cell.addElement(logo);
		} catch (BadElementException | IOException e) {
			cell.addElement(formats.getText("KABC-II", formats.HEADLINE[0], Element.ALIGN_CENTER, formats.BLUE));
		}
		table.addCell(cell);

		table.addCell(formats.getBorderlessCell());

		cell = formats.getBorderlessCell();
		cell.addElement(formats.getText("Kaufman Assessment Battery for Children",
				formats.HEADLINE[1], Element.ALIGN_CENTER, formats.BLUE));
		cell.addElement(formats.getText("Deutschsprachige Fassung von Jan Beispiel und Lena Beispiel",
				formats.HEADLINE[2], Element.ALIGN_CENTER, formats.BLACK));

		// Leerzeile
		cell.addElement(formats.getText("\n"));

		PdfPTable iTable = new PdfPTable(new float[]  { 1f,1f,1f,1f,1f,0.3f,1f });
		iTable.setWidthPercentage(100);
		iTable.addCell(formats.getBorderlessCell(formats.getTextRight("Name:")));
		PdfPCell iCell = formats.getBorderlessCell();
		iCell = formats.getBottomBorderCell(person.getFirstName()+" "+
				person.getLastName());
		iCell.setColspan(2);
		iTable.addCell(iCell);
		iTable.addCell(formats.getBorderlessCell(formats.getTextRight("Geschlecht:")));

		String text = "";
		// Sex 1 prints männlich, 2 weiblich, any other value a blank field.
		if (person.getSex() == 1) {
			text = "männlich";
		} else if (person.getSex() == 2) {
			text = "weiblich";
		}
		iTable.addCell(formats.getBottomBorderCell(text));
		iTable.addCell(formats.getBorderlessCell(formats.getTextRight("ID:")));
		text = "";
		// A test ID of -1 or lower leaves the field empty.
		if(person.getTestID()>-1) {
			text = person.getTestID()+"";
		}
		iTable.addCell(formats.getBottomBorderCell(text));
		iTable.addCell(formats.getBorderlessCell(formats.getTextRight("Schule:")));
		iCell = formats.getBottomBorderCell(session.getLocation());
		iCell.setColspan(2);
		iTable.addCell(iCell);
		iTable.addCell(formats.getBorderlessCell(formats.getTextRight("Testleiter:")));
		text = "";
		if (session.getTester().length() > 0) {
			text = session.getTester();
		}
		iCell = formats.getBottomBorderCell(text);
		iCell.setColspan(3);
		iTable.addCell(iCell);

		iCell = formats.getBorderlessCell(formats.getTextRight("Anamnese/Besonderes:"));
		iCell.setColspan(2);
		iTable.addCell(iCell);
		text = "";
		if (person.getComment().length() > 0) {
			text = person.getComment();
		}

		// lange Kommentare erscheinen auf einer eigenen Seite
		if(text.length()>50) {
			// Exactly 50 characters still fit; a 51-character comment is replaced by this pointer
			// and printed in full by additionalComments.
			text = "(siehe Kommentarseite)";
			seperateComment = true;
		}

		iCell = formats.getBottomBorderCell(text);
		iCell.setColspan(5);
		iTable.addCell(iCell);

		cell.addElement(iTable);
		table.addCell(cell);

		cell = formats.getBorderlessCell();

		// Date table: a label column, then year, month and day taken from indices 0, 1 and 2 of
		// each date array.
		iTable = new PdfPTable(new float[] { 2,1f,1f,1f });
		iTable.setWidthPercentage(100);

		iTable.addCell(formats.getBorderlessCell());
		Paragraph p = formats.getText("Jahr");
		p.setAlignment(Element.ALIGN_CENTER);
		iTable.addCell(formats.getBorderlessCell(p));
		p = formats.getText("Monat");
		p.setAlignment(Element.ALIGN_CENTER);
		iTable.addCell(formats.getBorderlessCell(p));
		p = formats.getText("Tag");
		p.setAlignment(Element.ALIGN_CENTER);
		iTable.addCell(formats.getBorderlessCell(p));

		p = formats.getText("Testdatum");
		p.setAlignment(Element.ALIGN_LEFT);
		iTable.addCell(formats.getBorderlessCell(p));
		iTable.addCell(formats.getBottomBorderCell(session.getTestDay()[0]+"", 0, Element.ALIGN_CENTER));
		iTable.addCell(formats.getBottomBorderCell(session.getTestDay()[1]+"", 0, Element.ALIGN_CENTER));
		iTable.addCell(formats.getBottomBorderCell(session.getTestDay()[2]+"", 0, Element.ALIGN_CENTER));

		p = formats.getText("Geburtsdatum");
		p.setAlignment(Element.ALIGN_LEFT);
		iTable.addCell(formats.getBorderlessCell(p));
		iTable.addCell(formats.getBottomBorderCell(person.getBirthDay()[0]+"", 0, Element.ALIGN_CENTER));
		iTable.addCell(formats.getBottomBorderCell(person.getBirthDay()[1]+"", 0, Element.ALIGN_CENTER));
		iTable.addCell(formats.getBottomBorderCell(person.getBirthDay()[2]+"", 0, Element.ALIGN_CENTER));

		p = formats.getText("Alter");
		p.setAlignment(Element.ALIGN_LEFT);
		iTable.addCell(formats.getBorderlessCell(p));
		// Age follows the same order, so index 0 holds the whole years that scaleTable and the age
		// filters test.
		iTable.addCell(formats.getBottomBorderCell(session.getAge()[0]+"", 0, Element.ALIGN_CENTER));
		iTable.addCell(formats.getBottomBorderCell(session.getAge()[1]+"", 0, Element.ALIGN_CENTER));
		iTable.addCell(formats.getBottomBorderCell(session.getAge()[2]+"", 0, Element.ALIGN_CENTER));

		// Three empty lines push the date table down inside the right-hand cell.
		cell.addElement(formats.getText("\n"));
		cell.addElement(formats.getText("\n"));
		cell.addElement(formats.getText("\n"));

		cell.addElement(iTable);
		table.addCell(cell);

		return table;
	}

	/**
	 * Runs on the page-event instance when the document closes and writes the total into the
	 * template that every footer has already placed. At this point the writer's page number is one
	 * past the last page, so a four-page report reads 5 and prints 4.
	 */
	public void onCloseDocument(PdfWriter writer, Document document) {
		total.beginText();
		total.setFontAndSize(helv, 8);
		total.setTextMatrix(0, 0);
		total.showText(String.valueOf(writer.getPageNumber() - 1));
		total.endText();
	}

	/**
	 * Draws the footer on each page in 8-point Helvetica: Seite n von right-aligned and the credit
	 * line with the person's name at the left margin. The baseline sits 8 points below the bottom
	 * margin; with the 30-point margin used here that is 22 points above the page edge.
	 */
	public void onEndPage(PdfWriter writer, Document document) {
		PdfContentByte cb = writer.getDirectContent();
		// saveState and restoreState keep these text settings from affecting later page content.
		cb.saveState();
		String text = "Seite " + writer.getPageNumber() + " von ";
		float textBase = document.bottom() - 8;
		float textSize = helv.getWidthPoint(text, 8);
		// Room for one digit is left to the right of the text, where the template with the total
		// is drawn; a two-digit total extends one digit width further right.
		float adjust = helv.getWidthPoint("0", 8);
		cb.beginText();
		cb.setFontAndSize(helv, 8);
		cb.setTextMatrix(document.right() - textSize - adjust, textBase);
		cb.showText(text);

		cb.setTextMatrix(document.left(), textBase);
		cb.showText("© 2015 Beispiel Verlag GmbH; Musterstadt - Protokollbogen von "+person.getFirstName()+" "+person.getLastName());

		cb.endText();
		// Gesamtseitenzahl wird beim Schliessen in das Template geschrieben
		cb.addTemplate(total, document.right() - adjust, textBase);
		cb.restoreState();
	}

	/**
	 * Prepares the page-count template and the footer font before the first page ends. The
	 * bounding box starting at -20 keeps content slightly left of or below the template origin
	 * visible.
	 */
	public void onOpenDocument(PdfWriter writer, Document document) {
		total = writer.getDirectContent().createTemplate(100, 100);
		total.setBoundingBox(new Rectangle(-20, -20, 100, 100));

		try {
			// Helvetica with CP1252 encoding, not embedded; any failure is rethrown as the
			// unchecked ExceptionConverter, which generateReport's catch clauses do not catch.
			helv = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, false);
		} catch (Exception e) {
			throw new ExceptionConverter(e);
		}
	}

	/**
	 * Formats a percentile rank with two decimals and an optional qualifier: modificator -1
	 * prefixes unter (mode 0) or < (mode 1), 1 prefixes über or >, any other value adds nothing.
	 * Example: pr 0.1, mode 0, modificator -1 gives unter 0.10 with the default locale's
	 * separator. mode must be 0 or 1 whenever modificator is -1 or 1, or the array lookup throws.
	 */
	private String getPRText(float pr, int mode, int modificator) {
		String[][] mod = { { "unter", "<" }, { "über", ">" } };
		String percent = df2.format(pr);
		if (modificator == -1) {
			percent = mod[0][mode] + " " + percent;
		} else if (modificator == 1) {
			percent = mod[1][mode] + " " + percent;
		}
		return percent;
	}

	/**
	 * Builds a three-column block for one subindex: a title bar in the subindex colour, one row
	 * per subtest with scaled value, one-based number and name, then the sum row and an optional
	 * red note.
	 */
	private PdfPTable getSubIndexTable(IndexValue value) {

		Color color = value.getColor();
		String title = value.getName();
		int[] subtest = value.getIndizes();
		int sum = value.getSumm();
		PdfPTable table = new PdfPTable(new float[] {1, 0.6f, 3f });
		table.setWidthPercentage(100);

		PdfPCell cell = formats.getBorderlessCell(formats.getText(title, new Font(Font.HELVETICA, 9, Font.BOLD), Element.ALIGN_CENTER, Color.WHITE));
		cell.setBackgroundColor(color);
		cell.setColspan(3);
		table.addCell(cell);

		cell = formats.getBorderlessCell ( 
				formats.getText("Skalen-\nwerte", new Font(Font.HELVETICA, 8, Font.NORMAL), Element.ALIGN_LEFT, Color.black));
		cell.setColspan(3);
		table.addCell(cell);

		for(int i=0; i<subtest.length; i++) {
			String text = "";
			if(session.getIndexData(subtest[i])>-1) {
				text = session.getIndexDataString(subtest[i]);
			}
			cell = formats.getBottomBorderCell(text, 0, Element.ALIGN_CENTER);
			cell.setVerticalAlignment(Element.ALIGN_MIDDLE);

			table.addCell(cell);

			cell = formats.getBorderlessCell(formats.getText( (subtest[i]+1)+". ", 1, Element.ALIGN_RIGHT));
			cell.setVerticalAlignment(Element.ALIGN_MIDDLE);

			table.addCell(cell);

			cell = formats.getBorderlessCell(formats.getText( TestLabel.SUBTESTS[subtest[i]], 1));
			cell.setVerticalAlignment(Element.ALIGN_MIDDLE);
			table.addCell(cell);
		}

		String text = "";
		if(sum>-1) {
			text = sum+"";
		}
		table.addCell(formats.getBottomBorderCell(text, 0, Element.ALIGN_CENTER));
		cell = formats.getBorderlessCell(formats.getText("Summe", 1));
		// A fixed 16-point height with bottom alignment puts the Summe label on the line of the
		// sum cell.
		cell.setFixedHeight(16);
		cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
		cell.setColspan(2);

		table.addCell(cell);

		// The fixed message needs both a failure and an index of -1; a failure with any other
		// index falls through to the remark check, and a remark prints even without a failure.
		if(value.isFailure() && value.getIndex()==-1) {
			cell = formats.getBorderlessCell(formats.getText("Die Skala kann nicht berechnet werden.", formats.TEXT[2],Element.ALIGN_CENTER, Color.red));
			cell.setColspan(3);
			table.addCell(cell);
		} else if(value.getRemark().length()>0) {
			cell = formats.getBorderlessCell(formats.getText(value.getRemark(), formats.TEXT[2],Element.ALIGN_CENTER, Color.red));
			cell.setColspan(3);
			table.addCell(cell);
		}

		return table;

	}

	/**
	 * Builds the graphical profile image from the global index followed by the adjusted subindices
	 * in session order, draws it with GraphicalProfile and wraps it as an iText image. On an IO or
	 * image error it shows a dialog and returns null.
	 */
	private Image getProfile() {

		// Globalindex an erster Stelle, danach die angepassten Skalenindices
		IndexValue[] subIndex = new IndexValue[session.getAdjustedSubIndex().length+1];
		// Slot 0 holds the global index; setColor gives it grey in the drawn profile.
		subIndex[0] = session.getIndex();
		subIndex[0].setColor(java.awt.Color.GRAY);
		for(int i=0; i<subIndex.length-1; i++) {

			subIndex[i+1]=session.getAdjustedSubIndex()[i]; 

		}

		// The profile is drawn at 2000 by 1150 with the session's confidence level; flush is
		// called once the image has been converted.
		GraphicalProfile profile = new GraphicalProfile(2000, 1150, subIndex, session.isConfidence90());
		try {
			Image jpeg = Image.getInstance(profile.getImage(), null);
			profile.flush();
			return jpeg;
		} catch (IOException e) {
			JOptionPane
			.showMessageDialog(
					null,
					"Bei der Erstellung des Protokolls ist ein Fehler aufgetretene. Das Protokoll kann nicht angezeigt werden.\n\n Fehlermeldung:\n"
							+ e.getLocalizedMessage(), "Fehler bei der Protokoll-Generierung",
					JOptionPane.ERROR_MESSAGE);
			return null;
		} catch (BadElementException e) {
			JOptionPane
			.showMessageDialog(
					null,
					"Bei der Erstellung des Protokolls ist ein Fehler aufgetretene. Das Protokoll kann nicht angezeigt werden.\n\n Fehlermeldung:\n"
							+ e.getLocalizedMessage(), "Fehler bei der Protokoll-Generierung",
					JOptionPane.ERROR_MESSAGE);
			return null;
		}
	}

	/**
	 * Returns a new, empty table on every call; nothing in this class fills or reads it.
	 */
	public Hashtable<String, String> getFiletable() {
		return new Hashtable<String, String>();
	}
	
	/**
	 * Writes the short text report: an introduction with birth date, test date and age, a numbered
	 * list with one paragraph per adjusted subindex whose scale name is known, and a closing
	 * paragraph on the global index. A DocumentException is caught here, shown in a dialog and not
	 * passed on, so generateReport still closes the document.
	 */
	private void addReport(Document document) {
		try {
			document.add(formats.getText("Kurzreport\n\n",formats.HEADLINE[1]));
			StringBuilder text = new StringBuilder();
			// Both dates print as day.month.year from indices 2, 1 and 0, as in the document
			// title.
			text.append(person.getFirstName()+" "+person.getLastName()+", geboren am "+
				person.getBirthDay(2) +"."+person.getBirthDay(1)+"."+person.getBirthDay(0)+", wurde am "+session.getTestDay(2)+"."+session.getTestDay(1)+"."+session.getTestDay(0)+" mit der Kaufman Assessment Battery for Children - Second Edition (KABC-II; Deutsche Übersetzung und Adaptation) getestet. " +
				"");
			text.append("Das Testalter betrug zum Testzeitpunkt "+session.getAge(0)+" Jahre und "+session.getAge(1)+" Monat(e).\n\n");

			// The lead-in sentence is added only from age 4 on scales 0 and 1; the list itself is
			// built in every case.
			if(session.getAge(0)>3 && session.getScale()<2) {
				text.append("Dabei wurden die folgenden Ergebnisse erzielt:\n");
			}

			document.add(formats.getText(text.toString(),formats.TEXT[0]));

			IndexValue[] iv = session.getAdjustedSubIndex();
			List list = new List(true,20);
			int level = 0;
			// Level 0 with 90 and level 1 with 95 pair the bound index with the percentage named
			// in the sentence.
			int confidence = 90;
			if(!session.isConfidence90()) {
				level = 1;
				confidence = 95;
			}
			for(int i=0; i<iv.length; i++) {
				int index = -1;
				// Any exception from getIndex leaves index at -1, which sends the entry to the
				// no-results text below.
				try {
					index = iv[i].getIndex();
				} catch(Exception ex){}
				int scaleIndex = TestLabel.getSubScaleIndexByName(iv[i].getName());
				// A subindex whose name is not found gets no list item at all, so the numbering
				// counts only recognised scales.
				if(scaleIndex>=0) {

					if(index>=0 && !iv[i].isFailure()) {
						String itemText = TestLabel.SCALE[scaleIndex]+": ";
						// The explanation is chosen by global scale and scale position and added
						// only when it is non-empty.
						if(TestLabel.SHORT_SCALE_EXPLANATION[session.getScale()][scaleIndex].length()>0) {
							itemText += TestLabel.SHORT_SCALE_EXPLANATION[session.getScale()][scaleIndex]+" ";
						}
						String pr = "";
						// A negative percentile rank leaves pr empty; otherwise getPRText adds
						// unter or über according to the modificator.
						if(iv[i].getPercentValue()>=0) {
							pr = getPRText(iv[i].getPercentValue(), 0, iv[i].getModificator());
						}
						itemText += person.getFirstName()+" "+person.getLastName()+" erzielte in diesem Index einen Indexwert von "+iv[i].getIndex()+" ("+confidence+"%-Vertrauensintervall: "+iv[i].getConfidenceMin(level)+" - "+iv[i].getConfidenceMax(level)+"). Dieses Ergebnis entspricht einem Prozentrang von "+pr+".";
						if(iv[i].isInterpretable()) {
							itemText += " Dabei handelt es sich um ein "+TestLabel.getFlectedInterpretation2(iv[i].getIndex())+" Ergebnis.";
						}
						if(iv[i].getRemark().length()>0) {
							itemText += " "+iv[i].getRemark();
						}

						itemText += "\n\n";
						list.add(new ListItem(itemText, formats.TEXT[0]));
					} else {
						// replaceAll removes hyphenated line breaks from the scale label, so a
						// label stored as A-\nB prints as AB.
						list.add(new ListItem(TestLabel.SCALE[scaleIndex].replaceAll("-\n","")+": Keine Ergebnisse vorhanden.\n\n", formats.TEXT[0]));
					}
				}
			}

			document.add(list);

			document.add(formats.getText("\n\n\n"));

			// Heading by global scale: 0, 1, and any other value for the nonverbal index.
			if(session.getScale()==0) {
				document.add(formats.getText("Fluid-Kristallin Index\n\n",formats.HEADLINE[2]));
			} else if(session.getScale()==1) {
				document.add(formats.getText("Intellektueller Verarbeitungsindex\n\n",formats.HEADLINE[2]));
			} else {
				document.add(formats.getText("Sprachfrei Index\n\n",formats.HEADLINE[2]));
			}

			String itemText = TestLabel.GLOBAL_LONG[session.getScale()];

			// A usable index needs no failure and the interpretable flag; a value of 0 or less
			// then gives the no-results sentence, while a failed or non-interpretable index gets
			// only its remark appended.
			if(!session.getIndex().isFailure() && session.getIndex().isInterpretable()) {
				if(session.getIndex().getIndex()>0) {
					itemText += " Insgesamt wurde ein Standardwert von "+session.getIndex().getIndex()+" ("+confidence+"%-Vertrauensintervall: "+session.getIndex().getConfidenceMin(level)+" - "+session.getIndex().getConfidenceMax(level)+") erzielt. Dieses Ergebnis entspricht einem Prozentrang von "+getPRText(session.getIndex().getPercentValue(), 0, session.getIndex().getModificator())+".";
					if(session.getIndex().isInterpretable()) {
						itemText += " Dabei handelt es sich um ein "+TestLabel.getFlectedInterpretation2(session.getIndex().getIndex())+" Ergebnis.";
					}
					if(session.getIndex().getRemark().length()>0) {
						itemText += " "+session.getIndex().getRemark();
					}
				} else {
					itemText += " Es liegen keine Ergebnisse vor.";
				}
			} else {
				itemText += " "+session.getIndex().getRemark();
			}

			document.add(formats.getText(itemText));

		} catch (DocumentException e) {
			e.printStackTrace();
			JOptionPane
			.showMessageDialog(
					null,
					"Bei der Erstellung des Protokolls ist ein Fehler aufgetreten. Das Protokoll kann nicht angezeigt werden.\n\n Fehlermeldung:\n"
							+ e.getLocalizedMessage(), "Fehler bei der Protokoll-Generierung",
					JOptionPane.ERROR_MESSAGE);
		}

	}

}
