package de.valmevel.tools.gui;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Message boxes of the program.
 *
 */
public class Message {

	/**
	 * Shows the panel in a scrollable box of the given size.
	 */
	public static void displayAboutBox(Component parent, String title, JPanel content, int type, int width, int height) {
		JScrollPane scroll = new JScrollPane(content);
		scroll.setPreferredSize(new Dimension(width, height));
		JOptionPane.showMessageDialog(parent, scroll, title, type);
	}

	/**
	 * Shows an HTML text as a warning.
	 */
	public static void displayAlert(Component parent, String title, String text) {
		JOptionPane.showMessageDialog(parent, new JLabel(text), title, JOptionPane.WARNING_MESSAGE);
	}

	/**
	 * Shows an error with the message of the exception.
	 */
	public static void displayError(Component parent, String title, String text, Exception e) {
		JOptionPane.showMessageDialog(parent, text + "\n\nFehlermeldung:\n" + e.getLocalizedMessage(), title,
				JOptionPane.ERROR_MESSAGE);
	}
}
