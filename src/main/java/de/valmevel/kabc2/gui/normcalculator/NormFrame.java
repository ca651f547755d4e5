package de.valmevel.kabc2.gui.normcalculator;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.valmevel.icons.IconManager;
import de.valmevel.kabc2.help.HelpManager;
import de.valmevel.tools.misc.CDF;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;

import javax.help.HelpBroker;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Normwertrechner: ein Wert, der auf einer Normskala eingegeben wird, erscheint
 * umgerechnet auf den anderen Skalen, dazu die Bewertung seines z-Werts.
 * Das Fenster zeigt sich selbst.
 */
public class NormFrame extends JFrame {
	private static final long serialVersionUID = 4675190384515228011L;
	private static final String[] LABELS = {"Wertpunkte (M 10, SD 3)", "Standardwerte/Indexwerte (M 100, SD 15)",
			"T-Werte (M 50, SD 10)", "Prozentrang", "z-Werte (M 0, SD 1)"};
	private static final double[] MEAN = {10, 100, 50, 0, 0};
	private static final double[] SD = {3, 15, 10, 0, 1};
	/** Index des Prozentrangs; er wird ueber die Normalverteilung umgerechnet. */
	private static final int PR = 3;
	private static final DecimalFormat df = new DecimalFormat("0.##");
	private final JTextField[] fields = new JTextField[LABELS.length];
	private final JLabel rating = new JLabel();
	private final Evaluation evaluation;
	private boolean updating = false;

	/**
	 * @param evaluation Bewertungstexte zum z-Wert
	 * @param helpID ID der Hilfeseite, die der Knopf "Hilfe" oeffnet
	 * @param remark Hinweis unter den Feldern (leer: kein Hinweis)
	 * @param title Fenstertitel
	 * @param lower untere Grenze des Durchschnittsbereichs als z-Wert
	 * @param upper obere Grenze des Durchschnittsbereichs als z-Wert; der Bereich steht neben jeder Skala
	 */
	public NormFrame(Evaluation evaluation, final String helpID, String remark, String title, int lower, int upper) {
		this.evaluation = evaluation;
		PanelBuilder builder = new PanelBuilder(new FormLayout("8dlu, right:p, 3dlu, 50dlu, 8dlu, left:p, 8dlu",
				"8dlu, p, 3dlu, p, 3dlu, p, 3dlu, p, 3dlu, p, 3dlu, p, 8dlu, p, 3dlu, p, 8dlu, p, 8dlu"));
		CellConstraints cc = new CellConstraints();
		builder.addSeparator("Normwerte", cc.xyw(2, 2, 3));
		builder.addLabel("Durchschnittsbereich", cc.xy(6, 2));
		for (int i = 0; i < LABELS.length; i++) {
			final int scale = i;
			fields[i] = new JTextField();
			fields[i].getDocument().addDocumentListener(new DocumentListener() {
				@Override
				public void changedUpdate(DocumentEvent e) {
					convert(scale);
				}

				@Override
				public void insertUpdate(DocumentEvent e) {
					convert(scale);
				}

				@Override
				public void removeUpdate(DocumentEvent e) {
					convert(scale);
				}
			});
			builder.addLabel(LABELS[i], cc.xy(2, 4 + 2 * i));
			builder.add(fields[i], cc.xy(4, 4 + 2 * i));
			builder.addLabel(format(fromZ(i, lower)) + " bis " + format(fromZ(i, upper)), cc.xy(6, 4 + 2 * i));
		}
		builder.add(rating, cc.xyw(2, 14, 5));
		builder.addLabel(remark, cc.xyw(2, 16, 5));
		JButton help = new JButton("Hilfe", IconManager.getImageIcon(IconManager.HELP_SMALL));
		help.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					HelpBroker broker = HelpManager.getHelpSet().createHelpBroker();
					broker.setCurrentID(helpID);
					broker.setDisplayed(true);
				}
				catch(Exception ex) {
					JOptionPane.showMessageDialog(NormFrame.this, "Beim Starten der Hilfe ist ein Fehler aufgetreten.");
					ex.printStackTrace();
				}
			}
		});
		builder.add(help, cc.xy(6, 18, "right, center"));

		setContentPane(builder.getPanel());
		setTitle(title);
		setIconImage(IconManager.getImage(IconManager.CALCULATOR_SMALL));
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		pack();
		setLocationByPlatform(true);
		setVisible(true);
	}

	/**
	 * Rechnet den Wert der Skala in die anderen um; ist er keine Zahl, bleiben sie leer.
	 */
	private void convert(int scale) {
		if (updating)
			return;
		updating = true;
		try {
			double value = Double.parseDouble(fields[scale].getText().replace(',', '.'));
			double z = scale == PR ? inverse(value / 100) : (value - MEAN[scale]) / SD[scale];
			for (int i = 0; i < fields.length; i++)
				if (i != scale)
					fields[i].setText(format(fromZ(i, z)));
			rating.setText(evaluation.getText(z));
		}
		catch(NumberFormatException e) {
			for (int i = 0; i < fields.length; i++)
				if (i != scale)
					fields[i].setText("");
			rating.setText("");
		}
		updating = false;
	}

	private static double fromZ(int scale, double z) {
		return scale == PR ? CDF.cdf(z) * 100 : MEAN[scale] + SD[scale] * z;
	}

	/**
	 * Umkehrung von CDF.cdf durch Intervallhalbierung.
	 */
	private static double inverse(double p) {
		double low = -10, high = 10;
		for (int i = 0; i < 60; i++) {
			double mid = (low + high) / 2;
			if (CDF.cdf(mid) < p)
				low = mid;
			else
				high = mid;
		}
		return (low + high) / 2;
	}

	/**
	 * Auf zwei Stellen gerundet, damit fast null nicht als "-0" erscheint.
	 */
	private static String format(double value) {
		return df.format(Math.round(value * 100) / 100.0);
	}
}
