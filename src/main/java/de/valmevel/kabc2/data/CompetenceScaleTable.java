/*
 * Provides age-dependent norm tables that map a sum of test scores to an index value and two
 * confidence ranges. initSubScales, run offline through main, parses tab-separated text files into
 * two static arrays of maps and serializes them. At runtime getIndexValue and getSubIndexValue
 * load that file on first use through deserializeIndex, guarded by the init flag. The overall
 * table has seven age bands with three scales per row; the sub-index table has six age bands with
 * five sub-scales per row. Both lookups return null when the data they need is absent.
 */
package de.valmevel.kabc2.data;

import de.valmevel.kabc2.KABC2;
import de.valmevel.kabc2.gui.report.Formats;
import de.valmevel.tools.file.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;

import javax.swing.JOptionPane;

/**
 * Diese Klasse stellt Tabellenwerte zur Verfügung. Die Daten werden aus
 * Textdateien eingelesen und in eine serialisierte Datei geschrieben, die zur
 * Laufzeit geladen wird.
 * 
 */
public class CompetenceScaleTable implements Serializable {
	private static final long serialVersionUID = 3455362722040917743L;
	/**
	 * One map per file, competence3 to competence9, keyed by sum. Each value holds three groups of
	 * five ints: an index followed by the two ends of two ranges, all -1 where the index cell was
	 * empty.
	 */
	private static HashMap<Integer, int[]>[] indexScale = new HashMap[7];
	/**
	 * One map per file, index0 to index5, keyed by sum. Each value holds five groups of five ints,
	 * one per sub-scale, laid out as index, 90 % min, 90 % max, 95 % min, 95 % max.
	 */
	private static HashMap<Integer, int[]>[] subIndexScale = new HashMap[6];
	/**
	 * Set only after a successful load. On failure it stays false, so each later lookup retries
	 * the load and shows the error dialog again.
	 */
	private static boolean init = false;

	/**
	 * Diese Methode ermittelt die Normdaten und schreibt sie in die
	 * "competence.ser"-Datei.
	 */

	static public void initSubScales() {
		// Position i of this array fills indexScale[i], so the age order here must match the age
		// mapping in getIndexValue.
		String[] file = { "competence3.txt", "competence4.txt",
				"competence5.txt", "competence6.txt", "competence7.txt",
				"competence8.txt", "competence9.txt" };

		for (int i = 0; i < indexScale.length; i++) {
			indexScale[i] = new HashMap<Integer, int[]>();
			String subtestText = FileUtil
					.readText(new File(
							"resources/norms/" + file[i]));
			// Rows are split on CRLF only, and the first two lines are skipped. Splitting with
			// limit -1 keeps trailing empty cells, so cells[7] exists even when the last group is
			// blank.
			String lines[] = subtestText.split("\r\n");
			String cells[] = new String[0];

			for (int j = 2; j < lines.length; j++) {
				try {
					cells = lines[j].split("\t", -1);
					int sum = Integer.parseInt(cells[0]);
					int sw1 = -1;
					int sw2 = -1;
					int sw3 = -1;
					int c1a = -1;
					int c1b = -1;
					int c1c = -1;
					int c1d = -1;
					int c2a = -1;
					int c2b = -1;
					int c2c = -1;
					int c2d = -1;
					int c3a = -1;
					int c3b = -1;
					int c3c = -1;
					int c3d = -1;

					// An empty index cell leaves its group at -1. Otherwise the next two cells
					// must be ranges such as 85-97, which are split on the hyphen into lower and
					// upper bound.
					if (cells[1].length() > 0) {
						sw1 = Integer.parseInt(cells[1]);
						String[] confCells1 = cells[2].split("-");
						c1a = Integer.parseInt(confCells1[0]);
						c1b = Integer.parseInt(confCells1[1]);
						String[] confCells2 = cells[3].split("-");
						c1c = Integer.parseInt(confCells2[0]);
						c1d = Integer.parseInt(confCells2[1]);
					}
					if (cells[4].length() > 0) {
						sw2 = Integer.parseInt(cells[4]);
						String[] confCells1 = cells[5].split("-");
						c2a = Integer.parseInt(confCells1[0]);
						c2b = Integer.parseInt(confCells1[1]);
						String[] confCells2 = cells[6].split("-");
						c2c = Integer.parseInt(confCells2[0]);
						c2d = Integer.parseInt(confCells2[1]);
					}
					if (cells[7].length() > 0) {
						sw3 = Integer.parseInt(cells[7]);
						String[] confCells1 = cells[8].split("-");
						c3a = Integer.parseInt(confCells1[0]);
						c3b = Integer.parseInt(confCells1[1]);
						String[] confCells2 = cells[9].split("-");
						c3c = Integer.parseInt(confCells2[0]);
						c3d = Integer.parseInt(confCells2[1]);
					}

					indexScale[i].put(sum, new int[] { sw1, c1a, c1b, c1c, c1d, sw2, c2a, c2b, c2c, c2d, sw3, c3a, c3b,
							c3c, c3d });
				} catch (Exception e) {
					System.err.println(file[i] + " " + j + " " + cells.length);
					e.printStackTrace();
				}
			}
		}
		// Same scheme with five groups per row, read from index0.txt through index5.txt in that
		// order.
		for (int i = 0; i < subIndexScale.length; i++) {
			subIndexScale[i] = new HashMap<Integer, int[]>();
			String subtestText = FileUtil
					.readText(new File(
							"resources/norms/index" + i + ".txt"));
			String lines[] = subtestText.split("\r\n");
			String cells[] = new String[0];

			for (int j = 2; j < lines.length; j++) {
				try {
					cells = lines[j].split("\t", -1);
					int sum = Integer.parseInt(cells[0]);
					int sw1 = -1;
					int sw2 = -1;
					int sw3 = -1;
					int sw4 = -1;
					int sw5 = -1;
					int c1a = -1;
					int c1b = -1;
					int c1c = -1;
					int c1d = -1;
					int c2a = -1;
					int c2b = -1;
					int c2c = -1;
					int c2d = -1;
					int c3a = -1;
					int c3b = -1;
					int c3c = -1;
					int c3d = -1;
					int c4a = -1;
					int c4b = -1;
					int c4c = -1;
					int c4d = -1;
					int c5a = -1;
					int c5b = -1;
					int c5c = -1;
					int c5d = -1;

					if (cells[1].length() > 0) {
						sw1 = Integer.parseInt(cells[1]);
						String[] confCells1 = cells[2].split("-");
						c1a = Integer.parseInt(confCells1[0]);
						c1b = Integer.parseInt(confCells1[1]);
						String[] confCells2 = cells[3].split("-");
						c1c = Integer.parseInt(confCells2[0]);
						c1d = Integer.parseInt(confCells2[1]);
					}
					if (cells[4].length() > 0) {
						sw2 = Integer.parseInt(cells[4]);
						String[] confCells1 = cells[5].split("-");
						c2a = Integer.parseInt(confCells1[0]);
						c2b = Integer.parseInt(confCells1[1]);
						String[] confCells2 = cells[6].split("-");
						c2c = Integer.parseInt(confCells2[0]);
						c2d = Integer.parseInt(confCells2[1]);
					}
					if (cells[7].length() > 0) {
						sw3 = Integer.parseInt(cells[7]);
						String[] confCells1 = cells[8].split("-");
						c3a = Integer.parseInt(confCells1[0]);
						c3b = Integer.parseInt(confCells1[1]);
						String[] confCells2 = cells[9].split("-");
						c3c = Integer.parseInt(confCells2[0]);
						c3d = Integer.parseInt(confCells2[1]);
					}
					if (cells[10].length() > 0) {
						sw4 = Integer.parseInt(cells[10]);
						String[] confCells1 = cells[11].split("-");
						c4a = Integer.parseInt(confCells1[0]);
						c4b = Integer.parseInt(confCells1[1]);
						String[] confCells2 = cells[12].split("-");
						c4c = Integer.parseInt(confCells2[0]);
						c4d = Integer.parseInt(confCells2[1]);
					}
					if (cells[13].length() > 0) {
						sw5 = Integer.parseInt(cells[13]);
						String[] confCells1 = cells[14].split("-");
						c5a = Integer.parseInt(confCells1[0]);
						c5b = Integer.parseInt(confCells1[1]);
						String[] confCells2 = cells[15].split("-");
						c5c = Integer.parseInt(confCells2[0]);
						c5d = Integer.parseInt(confCells2[1]);
					}

					subIndexScale[i].put(sum, new int[] { sw1, c1a, c1b, c1c, c1d, sw2, c2a, c2b, c2c, c2d, sw3, c3a,
							c3b, c3c, c3d, sw4, c4a, c4b, c4c, c4d, sw5, c5a, c5b, c5c, c5d });
				} catch (Exception e) {
					System.err.println("index" + i + ".txt " + j + " " + cells.length);
					e.printStackTrace();
				}
			}
		}
		// Writes indexScale before subIndexScale, and deserializeIndex reads them back in the same
		// order. The path is relative to the working directory and matches the package-relative
		// resource that deserializeIndex opens.
		try {
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream("de/valmevel/kabc2/norms"
					+ File.separator + "competence.ser"));
			out.writeObject(indexScale);
			out.writeObject(subIndexScale);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Index-Tabelle abfragen
	 * 
	 * @param age
	 *            Alter des Probanden
	 * @param sum
	 *            Summe der Testergebnisse
	 * @param scale
	 *            Skala
	 * @return IndexValue-Objekt mit den Daten, NULL bei Fehler
	 */

	public static IndexValue getIndexValue(int age, int sum, int scale) {
		if (init == false) {
			deserializeIndex();
		}
		// A sum of -1 returns an IndexValue that only carries the scale name and skips the table;
		// a scale outside 0 to 2 sets no name.
		if (sum == -1) {
			IndexValue iv = new IndexValue();
			if (scale == 0) {
				iv.setName("FKI");
			} else if (scale == 1) {
				iv.setName("IVI");
			} else if (scale == 2) {
				iv.setName("SFI");
			}
			return iv;
		}

		// Ages 4, 5 and 6 have their own tables, while 7-9, 10-12 and 13-18 share one each. Age 3
		// and any unmatched age fall back to table 0; e.g. age 11 selects index 5, the competence8
		// table.
		int index = 0;

		if (age == 4) {
			index = 1;
		} else if (age == 5) {
			index = 2;
		} else if (age == 6) {
			index = 3;
		} else if (age >= 7 && age <= 9) {
			index = 4;
		} else if (age >= 10 && age <= 12) {
			index = 5;
		} else if (age >= 13 && age <= 18) {
			index = 6;
		}

		int[] values = indexScale[index].get(sum);
		if (values == null) {
			return null;
		}

		// Row groups are ordered IVI, FKI, SFI, so scale 1 reads columns 0-4, scale 0 columns 5-9
		// and scale 2 columns 10-14. Any other scale returns null.
		IndexValue data = null;
		if (scale == 1) {
			data = new IndexValue(sum, values[0], values[1], values[2], values[3], values[4]);
			data.setName("IVI");
		} else if (scale == 0) {
			data = new IndexValue(sum, values[5], values[6], values[7], values[8], values[9]);
			data.setName("FKI");
		} else if (scale == 2) {
			data = new IndexValue(sum, values[10], values[11], values[12], values[13], values[14]);
			data.setName("SFI");
		}
		return data;
	}

	/**
	 * Subindex-Tabelle abfragen
	 * 
	 * @param age
	 *            Alter des Probanden
	 * @param sum
	 *            Summen der Testergebnisse der fünf Subskalen
	 * @return IndexValue-Objekte mit den Daten, NULL bei Fehler
	 */

	public static IndexValue[] getSubIndexValue(int age, int[] sum) {
		if (init == false) {
			deserializeIndex();
		}
		// Exactly five sums are required, and age 3 has no sub-index table.
		if (sum == null || sum.length != 5) {
			return null;
		} else if (age == 3) {
			return null;
		}

		// Age 4 and any unmatched age use table 0; ages 5 and 6 have their own, followed by the
		// bands 7-9, 10-12 and 13-18.
		int index = 0;

		if (age == 5) {
			index = 1;
		} else if (age == 6) {
			index = 2;
		} else if (age >= 7 && age <= 9) {
			index = 3;
		} else if (age >= 10 && age <= 12) {
			index = 4;
		} else if (age >= 13 && age <= 18) {
			index = 5;
		}

		// Each sum is looked up in the same age table. The row for sum[i] holds all five
		// sub-scales, but only group i is read below.
		int[][] values = new int[5][];
		values[0] = subIndexScale[index].get(sum[0]);
		values[1] = subIndexScale[index].get(sum[1]);
		values[2] = subIndexScale[index].get(sum[2]);
		values[3] = subIndexScale[index].get(sum[3]);
		values[4] = subIndexScale[index].get(sum[4]);

		Formats formats = new Formats();

		// The array position must match the column group: entry i reads columns 5*i to 5*i+4.
		IndexValue[] iv = { new IndexValue("Sequentiell/Gsm", formats.RED), new IndexValue("Simultan/Gv", formats.VIOLET),
				new IndexValue("Lernen/Glr", formats.GREEN), new IndexValue("Planung/Gf", formats.BROWN),
				new IndexValue("Wissen/Gc", formats.BLUE) };

		// A missing sum becomes a row of -1s, so that sub-scale gets -1 for index and bounds
		// instead of failing on null.
		for (int i = 0; i < values.length; i++) {
			if (values[i] == null) {
				values[i] = new int[] { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
						-1, -1, -1, -1, -1 };
			}
		}
		iv[0].setSumm(sum[0]);
		iv[0].setIndex(values[0][0]);
		iv[0].setConfidenceMin90(values[0][1]);
		iv[0].setConfidenceMin95(values[0][3]);
		iv[0].setConfidenceMax90(values[0][2]);
		iv[0].setConfidenceMax95(values[0][4]);

		iv[1].setSumm(sum[1]);
		iv[1].setIndex(values[1][5]);
		iv[1].setConfidenceMin90(values[1][6]);
		iv[1].setConfidenceMin95(values[1][8]);
		iv[1].setConfidenceMax90(values[1][7]);
		iv[1].setConfidenceMax95(values[1][9]);

		iv[2].setSumm(sum[2]);
		iv[2].setIndex(values[2][10]);
		iv[2].setConfidenceMin90(values[2][11]);
		iv[2].setConfidenceMin95(values[2][13]);
		iv[2].setConfidenceMax90(values[2][12]);
		iv[2].setConfidenceMax95(values[2][14]);

		iv[3].setSumm(sum[3]);
		iv[3].setIndex(values[3][15]);
		iv[3].setConfidenceMin90(values[3][16]);
		iv[3].setConfidenceMin95(values[3][18]);
		iv[3].setConfidenceMax90(values[3][17]);
		iv[3].setConfidenceMax95(values[3][19]);

		iv[4].setSumm(sum[4]);
		iv[4].setIndex(values[4][20]);
		iv[4].setConfidenceMin90(values[4][21]);
		iv[4].setConfidenceMin95(values[4][23]);
		iv[4].setConfidenceMax90(values[4][22]);
		iv[4].setConfidenceMax95(values[4][24]);

		return iv;
	}

	@SuppressWarnings("unchecked")
	private static void deserializeIndex() {
		try {
			// The resource path is resolved relative to the package of KABC2. A missing resource
			// makes this constructor throw, which leads to the dialog below.
			ObjectInputStream in = new ObjectInputStream(KABC2.class.getResourceAsStream("norms/competence.ser"));
			indexScale = (HashMap<Integer, int[]>[]) in.readObject();
			subIndexScale = (HashMap<Integer, int[]>[]) in.readObject();
			in.close();
			init = true;
		} catch (Exception e) {
			JOptionPane.showMessageDialog(null, "Beim Einlesen der Normdaten der Untertests (competence.ser) ist ein Fehler aufgetreten.\n"
					+ "Fehlercode: " + e.getMessage(), "Fehler beim Einlesen der Normwerte", JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
		}
	}

	/**
	 * Regenerates competence.ser from the text norms; resources/norms and de/valmevel/kabc2/norms
	 * must be reachable from the working directory.
	 */
	public static void main(String[] args) {
		initSubScales();
	}
}
