package de.valmevel.kabc2.data;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Normtabelle der Untertests für eine Altersgruppe: Wertpunkte (1 bis 19) je Tabellenspalte und
 * Rohwert. Die Tabellen aller 47 Altersgruppen liegen serialisiert in "norms/subtests.ser".
 */
public class SubtestTable implements Serializable {
	private static final long serialVersionUID = -6253413960378514217L;
	/**
	 * Untertest jeder der 21 Spalten; die Spalten 4, 13 und 17 gelten für die Untertests 3, 11 und
	 * 14 ohne Zeitwert (und unter 7 Jahren).
	 */
	private static final int[] SUBTEST = { 0, 1, 2, 3, 3, 4, 5, 6, 7, 8, 9, 10, 11, 11, 12, 13, 14, 14, 15, 16, 17 };
	/**
	 * Anzahl der Altersgruppen je Lebensjahr, ab 3 Jahren.
	 */
	private static final int[] GROUPS = { 4, 4, 4, 3, 3, 3, 3, 3, 3, 3, 3, 3, 2, 2, 2, 2 };
	private int[][] values;

	private SubtestTable(int[][] values) {
		this.values = values;
	}

	/**
	 * @param column Tabellenspalte 0 bis 20
	 * @param raw Rohwert
	 * @return Wertpunkt
	 */
	public int getValue(int column, int raw) {
		return values[column][raw];
	}

	/**
	 * Schreibt Platzhalter-Normen nach "de/valmevel/kabc2/norms/subtests.ser" (relativ zum
	 * Arbeitsverzeichnis): Wertpunkt = 3 + 18 * Rohwert / Wertebereich - 4 * Altersgruppe / 46,
	 * gerundet und auf 1 bis 19 begrenzt.
	 */
	public static void main(String[] args) throws IOException {
		SubtestTable[] table = new SubtestTable[47];
		int group = 0;
		for (int age = 3; age <= 18; age++) {
			for (int k = 0; k < GROUPS[age - 3]; k++) {
				int[][] values = new int[SUBTEST.length][];
				for (int c = 0; c < SUBTEST.length; c++) {
					int range = TestLabel.getRange((c == 4 || c == 13 || c == 17) ? 3 : age, SUBTEST[c]);
					values[c] = new int[range + 1];
					for (int raw = 0; raw <= range; raw++)
						values[c][raw] = (int) Math.max(1, Math.min(19, Math.round(3 + 18.0 * raw / range - 4.0 * group / 46)));
				}
				table[group++] = new SubtestTable(values);
			}
		}
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream("de/valmevel/kabc2/norms" + File.separator
				+ "subtests.ser"));
		out.writeObject(table);
		out.close();
	}
}
