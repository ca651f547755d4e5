/*
 * Builds styled paragraphs and table cells for PDF reports made with the com.lowagie PDF library,
 * from one shared palette and set of fonts. The constructor reads the "color" user preference
 * (default true) and fills the palette with full colours or grey equivalents. The getText
 * overloads wrap text in a Paragraph with a font and alignment, and the cell builders put such
 * paragraphs into PdfPCell objects with chosen borders and backgrounds. The Font objects are
 * shared per instance and are changed in place. Any overload that takes a colour recolours its
 * font for every later paragraph that uses it.
 */
package de.valmevel.kabc2.gui.report;

import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfPCell;

import de.valmevel.kabc2.KABC2;

import java.awt.Color;
import java.util.prefs.Preferences;

/**
 * This is a collection of different formats the document should have.
 * Each items has a certain "role" and needs to be formated in a particular way.
 */

public class Formats {
	public Formats() {
		// The preference is read once per instance, so changing it later does not affect a Formats
		// object that already exists.
		boolean color = Preferences.userNodeForPackage(KABC2.class).getBoolean("color", true);
		
		if(color) {
			BLUE = new Color(45, 74, 153);
			GREEN =  new Color(0, 154, 53);
			GREY = new Color(205, 205, 205);
			BROWN = new Color(176, 126, 87);
			VIOLET = new Color(118, 40, 102);
			RED = new Color(204, 31, 85);
			LIGHT_BLUE = new Color(74, 152, 185);
			VERY_LIGHT_BLUE = new Color(226, 234, 241);
			LIGHT_BROWN = new Color(226, 207, 191);
			LIGHT_GREEN = new Color(190, 215, 196);
			VERY_LIGHT_GREEN = new Color(210, 235, 216);
		} else {
			// Strong colours become their luminance grey through toGray. The light tints are
			// replaced by fixed pale greys, so fills stay light when printed in black and white.
			BLUE = toGray(new Color(45, 74, 153));
			GREEN = toGray(new Color(0, 154, 53));
			GREY = toGray(new Color(205, 205, 205));
			BROWN = toGray(new Color(176, 126, 87));
			VIOLET = toGray(new Color(118, 40, 102));
			RED = toGray(new Color(204, 31, 85));
			LIGHT_BLUE = new Color(225, 225, 225);
			VERY_LIGHT_BLUE = new Color(235, 235, 235);
			LIGHT_BROWN = new Color(225, 225, 225);
			LIGHT_GREEN = new Color(225, 225, 225);
			VERY_LIGHT_GREEN = new Color(235, 235, 235);
		}
	}
	
	
	public final Color BLUE;
	public final Color GREEN;
	public final Color RED;
	public final Color VIOLET;
	public final Color BROWN;
	public final Color GREY;
	public final Color BLACK = Color.BLACK;
	public final Color LIGHT_BLUE;
	public final Color VERY_LIGHT_BLUE;
	public final Color LIGHT_GREEN;
	public final Color VERY_LIGHT_GREEN;
	public final Color LIGHT_BROWN;
	
	 /**
	  * Index 0 is for the title page, 1 for chapters and 2 for subchapters.
	  */
	 public final Font[] HEADLINE = {
			new Font(Font.HELVETICA, 30, Font.BOLD), //headline on title page
			new Font(Font.HELVETICA, 16, Font.BOLD), //headlines for chapters
			new Font(Font.HELVETICA, 11, Font.NORMAL) }; //headlines for subchapters
	
	/**
	 * The index is the "size" argument of getText, from 0 (9 pt) to 3 (2 pt). Index 3 is used as a
	 * tiny spacer line in the two-line cell, and an index above 3 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public final Font [] TEXT = {
			new Font(Font.HELVETICA, 9, Font.NORMAL),
			new Font(Font.HELVETICA, 8, Font.NORMAL),
			new Font(Font.HELVETICA, 6, Font.NORMAL),
			new Font(Font.HELVETICA, 2, Font.NORMAL) }; //normal text
	
	/**
	 * This array and TEXT_UNDERLINED hold only three sizes, so index 3 is valid only for TEXT.
	 */
	public final Font[] BOLD_TEXT = {
				new Font(Font.HELVETICA, 9, Font.BOLD),
				new Font(Font.HELVETICA, 8, Font.BOLD),
				new Font(Font.HELVETICA, 6, Font.BOLD)
	}; 
	
	public final Font[] TEXT_UNDERLINED = {
			new Font(Font.HELVETICA, 9, Font.UNDERLINE),
			new Font(Font.HELVETICA, 8, Font.UNDERLINE),
			new Font(Font.HELVETICA, 6, Font.UNDERLINE),
	};
	
	public final Font FOOTER = new Font(Font.HELVETICA, 6, Font.ITALIC); //footnotes and footers
	
	
	/**
	 * setColor changes the caller's Font object itself, so the colour stays on that font for every
	 * later paragraph built with it.
	 */
	public Paragraph getText(String text, Font font, int alignment, Color color) {
		font.setColor(color);
		Paragraph p = new Paragraph(text, font);
		p.setAlignment(alignment);
		return p;
	}
	
	/**
	 * Recolours the shared TEXT[size] font, which also changes later calls to the overloads that
	 * take no colour.
	 */
	public Paragraph getText(String text, int size, int alignment, Color color) {
		TEXT[size].setColor(color);
		Paragraph p = new Paragraph(text, TEXT[size]);
		p.setAlignment(alignment);
		return p;
	}
	
	/**
	 * The text gets whatever colour a colour-setting overload last put on TEXT[size].
	 */
	public Paragraph getText(String text, int size, int alignment) {
		Paragraph p = new Paragraph(text, TEXT[size]);
		p.setAlignment(alignment);
		return p;
	}
	
	public Paragraph getText(String text, int size) {
		return new Paragraph(text, TEXT[size]);
	}
	
	public Paragraph getText(String text) {
		return new Paragraph(text, TEXT[0]);
	}
	
	public Paragraph getTextRight(String text) {
		Paragraph p = new Paragraph(text, TEXT[0]);
		p.setAlignment(Element.ALIGN_RIGHT);
		return p;
	}
	
	public Paragraph getText(String text, Font font) {
		return new Paragraph(text, font);
	}
	
	private double lum(Color c) {
		int r = c.getRed();
		int g = c.getGreen();
		int b = c.getBlue();
		// The weights add up to 1, so the result stays within 0 to 255. For (45, 74, 153): 13.455
		// + 43.438 + 17.442 = 74.335.
		return 0.299 * r + 0.587 * g + 0.114 * b;
	}
	
	private Color toGray(Color c) {
		// Rounding turns 74.335 into 74, giving the grey (74, 74, 74) for BLUE.
		int y = (int) Math.round(lum(c));
		return new Color(y, y, y);
	}
	
	//**** Some methods to insert special cells ****
	
	
	public PdfPCell getCell(Paragraph p) {
		// White borders make the cell look borderless on a white page. The paragraph's alignment
		// is copied because the cell's own horizontal alignment controls where the text sits.
		PdfPCell cell = new PdfPCell(p);
		cell.setBorderColor(Color.WHITE);
		cell.setHorizontalAlignment(p.getAlignment());
		return cell;
	}
	/**
	 * Both arrays are read in the order left, top, right, bottom and need at least four entries.
	 * Unlike the overload that takes an alignment, a null array here fails.
	 */
	public PdfPCell getCell(String text, float[] border, Color[] borderColor, Color background, Color foreground, Font font) {
		Paragraph p = getText(text, font, Element.ALIGN_LEFT, foreground);
		PdfPCell cell = new PdfPCell(p);
		cell.setBackgroundColor(background);
		cell.setBorderColorLeft(borderColor[0]);
		cell.setBorderColorTop(borderColor[1]);
		cell.setBorderColorRight(borderColor[2]);
		cell.setBorderColorBottom(borderColor[3]);
		cell.setBorderWidthLeft(border[0]);
		cell.setBorderWidthTop(border[1]);
		cell.setBorderWidthRight(border[2]);
		cell.setBorderWidthBottom(border[3]);
		
		cell.setHorizontalAlignment(p.getAlignment());
		return cell;
	}
	
	/**
	 * text[0] is the main line. A second element is added beneath it after a 2-pt newline, in 6-pt
	 * text indented by four spaces. Any elements after index 1 are ignored, and an empty array
	 * throws. This also recolours the shared TEXT[2] and TEXT[3] fonts to foreground.
	 */
	public PdfPCell getCell(String[] text, float[] border, Color[] borderColor, Color background, Color foreground, Font font) {
		Paragraph p = getText(text[0], font, Element.ALIGN_LEFT, foreground);
		if(text.length > 1) {
			p.add(getText("\n", TEXT[3], Element.ALIGN_RIGHT, foreground));
			p.add(getText("    " + text[1], TEXT[2], Element.ALIGN_RIGHT, foreground));
		} 
		PdfPCell cell = new PdfPCell(p);
		cell.setBackgroundColor(background);
		cell.setBorderColorLeft(borderColor[0]);
		cell.setBorderColorTop(borderColor[1]);
		cell.setBorderColorRight(borderColor[2]);
		cell.setBorderColorBottom(borderColor[3]);
		cell.setBorderWidthLeft(border[0]);
		cell.setBorderWidthTop(border[1]);
		cell.setBorderWidthRight(border[2]);
		cell.setBorderWidthBottom(border[3]);
		
		cell.setHorizontalAlignment(p.getAlignment());
		return cell;
	}
	
	/**
	 * Accepts nulls: a null background keeps the cell's default, a null borderColor gives white
	 * borders, and a null border gives zero-width borders.
	 */
	public PdfPCell getCell(String text, float[] border, Color[] borderColor, Color background, Color foreground, Font font, int alignment) {
		Paragraph p = getText(text, font, alignment, foreground);
		PdfPCell cell = new PdfPCell(p);
		
		if(background != null)
			cell.setBackgroundColor(background);
		if(borderColor != null) {
			cell.setBorderColorLeft(borderColor[0]);
			cell.setBorderColorTop(borderColor[1]);
			cell.setBorderColorRight(borderColor[2]);
			cell.setBorderColorBottom(borderColor[3]);
		} else {
			cell.setBorderColorLeft(Color.white);
			cell.setBorderColorTop(Color.white);
			cell.setBorderColorRight(Color.white);
			cell.setBorderColorBottom(Color.white);
		}
		if(border != null) {
			cell.setBorderWidthLeft(border[0]);
			cell.setBorderWidthTop(border[1]);
			cell.setBorderWidthRight(border[2]);
			cell.setBorderWidthBottom(border[3]);
		} else {
			cell.setBorderWidthLeft(0);
			cell.setBorderWidthTop(0);
			cell.setBorderWidthRight(0);
			cell.setBorderWidthBottom(0);
		}
		
		
		cell.setHorizontalAlignment(p.getAlignment());
		return cell;
	}
	
	/**
	 * Removes the border both by colouring it white and by setting its width to 0.
	 */
	public PdfPCell getBorderlessCell() {
		PdfPCell cell = new PdfPCell();
		cell.setBorderColor(Color.white);
		cell.setBorderWidth(0);
		return cell;
	}
	
	/**
	 * Uses setBorder(0), which disables every side, instead of zero widths as getBorderlessCell()
	 * does.
	 */
	public PdfPCell getBorderlessCell(Paragraph p) {
		PdfPCell cell = new PdfPCell(p);
		cell.setBorderColor(Color.white);
		cell.setHorizontalAlignment(p.getAlignment());
		cell.setBorder(0);
		return cell;
	}
	
	public PdfPCell getGreyCell(Paragraph p) {
		PdfPCell cell = new PdfPCell(p);
		cell.setBorderColor(Color.white);
		cell.setHorizontalAlignment(p.getAlignment());
		cell.setBackgroundColor(GREY);
		return cell;
	}
	
	/**
	 * Only the 0.5-wide bottom line shows, because the other sides are white. The text uses
	 * TEXT[0] in whatever colour was last set on it.
	 */
	public PdfPCell getBottomBorderCell(String text) {
		PdfPCell cell = new PdfPCell(getText(text));
		cell.setBorderColorTop(Color.white);
		cell.setBorderColorLeft(Color.white);
		cell.setBorderColorRight(Color.white);
		cell.setHorizontalAlignment(Element.ALIGN_LEFT);
		cell.setBorderWidthBottom(0.5f);
		return cell;
	}
	
	public PdfPCell getBottomBorderCell(String text, int size, int alignment) {
		// Forces black, which also resets the shared TEXT[size] font to black for later calls.
		PdfPCell cell = new PdfPCell(getText(text, size, alignment, Color.black));
		cell.setBorderColorTop(Color.white);
		cell.setBorderColorLeft(Color.white);
		cell.setBorderColorRight(Color.white);
		cell.setHorizontalAlignment(alignment);
		cell.setBorderWidthBottom(0.5f);
		return cell;
	}
	public PdfPCell getBottomBorderCellRed(String text, int size, int alignment) {
		// Leaves TEXT[size] red, so later calls to getText(text, size) that pass no colour also
		// come out red until a colour-setting overload changes it.
		PdfPCell cell = new PdfPCell(getText(text, size, alignment, Color.red));
		cell.setBorderColorTop(Color.white);
		cell.setBorderColorLeft(Color.white);
		cell.setBorderColorRight(Color.white);
		cell.setHorizontalAlignment(alignment);
		cell.setBorderWidthBottom(0.5f);
		return cell;
	}
	
	public PdfPCell getBottomBorderCell(String text, Font font, int alignment, Color color) {
		PdfPCell cell = new PdfPCell(getText(text, font, alignment, color));
		cell.setBorderColorTop(Color.white);
		cell.setBorderColorLeft(Color.white);
		cell.setBorderColorRight(Color.white);
		cell.setHorizontalAlignment(alignment);
		cell.setBorderWidthBottom(0.5f);
		return cell;
	}
}
