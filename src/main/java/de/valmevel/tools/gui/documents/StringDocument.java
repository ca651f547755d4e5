/*
 * Caps a plain text document at a fixed number of characters. Any insertString call that would
 * push the total past the cap is dropped whole with a system beep, so a paste is never cut to fit.
 */
package de.valmevel.tools.gui.documents;

import java.awt.Toolkit;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Restricts the length of the text in a text field
 *
 */
public class StringDocument extends PlainDocument {

	private static final long serialVersionUID = 5710324853201472241L;

	/**
	 * Maximum number of characters
	 */
	private int length;

	public StringDocument(JTextField text, int length) {
		this.length = length;
	}

	@Override
	public void insertString(int offset, String s, AttributeSet attributeSet)
			throws BadLocationException {
		// Null inserts nothing and does not beep.
		if(s == null) return;
		if(getLength() + s.length() > length) {
			Toolkit.getDefaultToolkit().beep();
			return;
		}
		super.insertString(offset, s, attributeSet);
	}
}
