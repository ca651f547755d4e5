/*
 * Caps a styled text pane document at a fixed number of characters. An insertion that would take
 * the total past the cap is refused whole with a system beep. One that brings the total exactly to
 * the cap is kept.
 */
package de.valmevel.tools.gui.documents;

import java.awt.Toolkit;

import javax.swing.JTextPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;

/**
 * Restricts the length of the text in a text pane
 *
 */
public class StyledStringDocument extends DefaultStyledDocument {

	private static final long serialVersionUID = -2391054761838226490L;

	/**
	 * Maximum number of characters
	 */
	private int length;

	public StyledStringDocument(JTextPane pane, int length) {
		this.length = length;
	}

	@Override
	public void insertString(int offset, String s, AttributeSet attributeSet)
			throws BadLocationException {
		if(s == null) return;
		if(getLength() + s.length() > length) {
			Toolkit.getDefaultToolkit().beep();
			return;
		}
		super.insertString(offset, s, attributeSet);
	}
}
