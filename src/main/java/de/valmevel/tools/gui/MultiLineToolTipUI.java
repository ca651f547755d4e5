/*
 * Word-wraps plain-text tool tips at maximumWidth pixels. initialize registers the class with
 * UIManager, and createUI hands every tool tip the one shared instance. paint and getPreferredSize
 * both call wrap with the same font metrics, so the drawn lines match the computed size. Null and
 * HTML tips fall back to the basic UI. maximumWidth is static, so a change applies to all tool
 * tips.
 */
package de.valmevel.tools.gui;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JToolTip;
import javax.swing.UIManager;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicToolTipUI;

/**
 * Tool tip UI that wraps long plain texts into several lines of a maximum width.
 *
 */
public class MultiLineToolTipUI extends BasicToolTipUI {

	private static final MultiLineToolTipUI SHARED = new MultiLineToolTipUI();

	/**
	 * Maximum width of a tool tip in pixels
	 */
	private static int maximumWidth = 300;

	public static void setMaximumWidth(int width) {
		maximumWidth = width;
	}

	/**
	 * Installs this UI for all tool tips.
	 */
	public static void initialize() {
		// The second entry maps the class name to the class itself, so the UI defaults can resolve
		// it.
		UIManager.put("ToolTipUI", MultiLineToolTipUI.class.getName());
		UIManager.put(MultiLineToolTipUI.class.getName(), MultiLineToolTipUI.class);
	}

	public static ComponentUI createUI(JComponent c) {
		return SHARED;
	}

	@Override
	public void paint(Graphics g, JComponent c) {
		String text = ((JToolTip) c).getTipText();
		if(text == null || text.startsWith("<html>")) {
			super.paint(g, c);
			return;
		}
		FontMetrics fm = c.getFontMetrics(c.getFont());
		g.setColor(c.getForeground());
		// The first baseline sits 2 px below the top, which matches the 4 px of height added in
		// getPreferredSize.
		int y = fm.getAscent() + 2;
		for(String line : wrap(text, fm)) {
			g.drawString(line, 3, y);
			y += fm.getHeight();
		}
	}

	@Override
	public Dimension getPreferredSize(JComponent c) {
		String text = ((JToolTip) c).getTipText();
		if(text == null || text.startsWith("<html>")) return super.getPreferredSize(c);
		FontMetrics fm = c.getFontMetrics(c.getFont());
		int width = 0;
		ArrayList<String> lines = wrap(text, fm);
		for(String line : lines) width = Math.max(width, fm.stringWidth(line));
		// The 6 px give a 3 px margin on each side, which matches the x of 3 in paint.
		return new Dimension(width + 6, lines.size() * fm.getHeight() + 4);
	}

	private static ArrayList<String> wrap(String text, FontMetrics fm) {
		ArrayList<String> lines = new ArrayList<String>();
		for(String paragraph : text.split("\n")) {
			String line = "";
			for(String word : paragraph.split(" ")) {
				// A word wider than maximumWidth still stays whole on its own line, because an
				// empty line always takes it. For example, if "line word" measures 320 px against
				// 300, the line is flushed and the word starts the next one.
				if(line.length() > 0 && fm.stringWidth(line + " " + word) > maximumWidth) {
					lines.add(line);
					line = word;
				} else {
					line = line.length() > 0 ? line + " " + word : word;
				}
			}
			// Each paragraph adds at least one line, so empty lines between newlines keep their
			// height.
			lines.add(line);
		}
		return lines;
	}
}
