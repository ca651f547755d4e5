/*
 * Builds a modal dialog that shows a caller's message, the exception's localized message and its
 * full stack trace in a read-only, scrolling text area. The close button disposes the dialog. The
 * constructor only builds, sizes and centers the dialog; the caller makes it visible.
 */
package de.valmevel.tools.gui;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Modal dialog that shows an error message with the details of its exception.
 *
 */
public class ExceptionDialog extends JDialog {

	private static final long serialVersionUID = 4125890532779861413L;

	public ExceptionDialog(String title, String message, Exception e) {
		setTitle(title);
		setModal(true);

		// The stack trace is printed into a StringWriter so that it can be shown as text instead
		// of going to the console.
		StringWriter trace = new StringWriter();
		e.printStackTrace(new PrintWriter(trace));
		JTextArea details = new JTextArea(trace.toString());
		details.setEditable(false);
		JScrollPane scroll = new JScrollPane(details);
		// The fixed preferred size keeps pack from growing the dialog to fit a long trace; the
		// trace scrolls instead.
		scroll.setPreferredSize(new Dimension(500, 200));

		JButton close = new JButton("Schließen");
		close.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ev) {
				dispose();
			}
		});

		// The rows hold the message, the exception text, the growing trace area and the button.
		PanelBuilder builder = new PanelBuilder(new FormLayout("5dlu, fill:pref:grow, 5dlu",
				"5dlu, pref, 3dlu, pref, 3dlu, fill:pref:grow, 5dlu, pref, 5dlu"));
		CellConstraints cc = new CellConstraints();
		builder.add(new JLabel(message), cc.xy(2, 2));
		builder.add(new JLabel(e.getLocalizedMessage()), cc.xy(2, 4));
		builder.add(scroll, cc.xy(2, 6));
		builder.add(close, cc.xy(2, 8, "right, center"));

		setContentPane(builder.getPanel());
		pack();
		setLocationRelativeTo(null);
	}
}
