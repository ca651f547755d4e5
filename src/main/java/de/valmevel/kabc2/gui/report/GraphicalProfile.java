/*
 * Renders a normal-curve score profile into an RGB image, all within the constructor: a shaded
 * area under the curve up to the first sub-index, an axis marked in SD steps and score points, and
 * one row per sub-index with its confidence band, marker and values to the right. Scores are
 * mapped to z = (score - 100) / 15, and getX and getY turn z into pixels through m, sd and height,
 * which the constructor sets before any path is built. Afterwards the image can be returned or
 * written as PNG; flush releases it, so those calls must come first.
 */
package de.valmevel.kabc2.gui.report;

import de.valmevel.kabc2.data.IndexValue;
import de.valmevel.tools.misc.CDF;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class GraphicalProfile
{
	private BufferedImage image;
	
	/**
	 * Pixel x of z = 0, the middle of the plot span.
	 */
	private float m;
	/**
	 * Pixels per standard deviation: one eighth of the plot width, so z from -4 to +4 fills it.
	 */
	private float sd;
	/**
	 * Plot width and baseline y, scaled from the image size; inside the constructor the parameters
	 * of the same names still mean the full image size.
	 */
	private int width;
	private int height;
	/**
	 * Left margin in pixels, where z = -4 falls.
	 */
	private int x0;
	
	private final Formats formats = new Formats();
	
	/**
	 * subIndex_values must hold at least one element, because element 0 drives the shaded area and
	 * the heading positions. A row is drawn in full only when its index is above 0 and it is not a
	 * failure; otherwise only its name appears. conf_90 is passed to the confidence getters and
	 * picks the 90% or 95% heading.
	 */
	public GraphicalProfile(int width, int height, IndexValue[] subIndex_values, boolean conf_90)
	{
		// Integer division runs first, so width 2000 gives 1500 and 4000 gives 3000, while any
		// width below 2000 gives 0; height 1150 likewise gives 450.
		this.width = width/2000*1500;
		this.height = height/1150*450;
		
		x0 = width/2000*150;
		
		// Stroke widths scale with the image width: at 2000 px the curve is 5 px and the others
		// are 4, 2.5 and about 1.5 px.
		BasicStroke stroke = new BasicStroke(((float)width)/400f);
		BasicStroke[] stroke2 = { new BasicStroke(((float)width)/500f), new BasicStroke(((float)width)/800f), new BasicStroke(((float)width)/1300f ) };
		float dash[] = {10.0f};
		BasicStroke dashed = new BasicStroke(stroke2[2].getLineWidth(), BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, dash, 0.0f);
		
		// The image has the full parameter size; the plot fills only part of it, and the rest
		// holds labels and rows.
		image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g2 = image.createGraphics();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);

		g2.setColor(Color.white);
		g2.fillRect(0, 0, width, height);
		
		// Worked example: width 2000 gives this.width 1500, x0 150, m 900 and sd 187.5, so
		// getX(-4) = 150 and getX(4) = 1650, the ends of the axis.
		m = (float)this.width/2f + (float)x0;
		sd = (float)this.width/8f;
		
		// Erstmal Fläche unter dem Graph zeichnen (wenn entsprechender Index berechnet wurde)
		if( subIndex_values[0].getIndex() > 0 && subIndex_values[0].isFailure() == false )
		{
			// Anfang im linken unteren Eck
			GeneralPath fillPath = new GeneralPath();

			fillPath.moveTo(x0, getY(-4f));
			g2.setColor(subIndex_values[0].getColor().brighter());
			// Index 115 gives z = 1, so the area is filled from -4 SD to +1 SD.
			float z = (subIndex_values[0].getIndex() - 100f)/15f;
	
			// Float steps of 0.1 drift and may stop short of z, so the next line adds the exact
			// endpoint; if z is below -4, the loop adds nothing.
			for( float f = -4f; f <= z; f+=0.1f )
				fillPath.lineTo( getX(f), getY(f) );
	
			fillPath.lineTo(getX(z), getY(z));
			// Drops to the level of the curve's left end and returns to the left corner so the
			// region closes.
			fillPath.lineTo(getX(z), getY(-4f));
			fillPath.lineTo(x0, getY(-4f));
			fillPath.closePath();
			g2.fill(fillPath);
		}
		
	// Dichtefunktion zeichnen
		GeneralPath path = new GeneralPath();
		path.moveTo(x0, getY(-4f));
		g2.setStroke(stroke);
		g2.setColor(formats.GREEN);
		
		for( float f = -4f; f <= 4f; f+=0.1f )
			path.lineTo( getX(f), getY(f) );
		
		g2.draw(path);
		
	// Abs-Achse
		g2.setStroke(stroke2[1]);
		g2.setColor(Color.BLACK);
		// The axis runs from x0 to x0 + width, exactly z -4 to +4, on the plot baseline.
		g2.drawLine(x0, this.height, x0+this.width, this.height);

	// Abstände auf Abszisse -------------------------------------
		Font f1 = new Font("Dialog",Font.PLAIN, height/70);
		g2.setFont(f1);
		FontMetrics fm = g2.getFontMetrics();
		int stringheight = fm.getHeight();
		
		// y-Positionen der Achsenbeschriftung
		int y1 = (int)((float)height*0.97f);
		int y2 = stringheight + y1;
		int y3 = (int)((float)height*0.9f);
		int y4 = y3 + stringheight;
		int y5 = this.height + stringheight;		
		int y6 = y5 + stringheight; 
		
		// At i = 0 the label stays empty; the others read like "-2SD" or "+3SD", centred under
		// each SD position.
		for( int i=-4; i<=4; i++ )
		{
			int tmp = (int) getX(i);
			String s = "";
			if( i < 0 ) s = i+"SD";
			else if( i > 0 ) s = "+"+i+"SD";
			g2.drawString(s, tmp-fm.stringWidth(s)/2, y2);
		}
		
	// Linien für jeden Index -------------------------------------
		Font f2 = new Font("Dialog",Font.PLAIN, height/50);
		Font f3 = new Font("Dialog",Font.BOLD, height/50);
		g2.setFont(f2);
		fm = g2.getFontMetrics();
		
		// Recomputed with f2's metrics because the rows and labels below use that larger font; y1
		// and y3 depend only on the image height and stay the same.
		stringheight = fm.getHeight();
		
		// y-Positionen der Achsenbeschriftung
		y1 = (int)((float)height*0.97f);
		y2 = stringheight + y1;
		y3 = (int)((float)height*0.9f);
		y4 = y3 + stringheight;
		y5 = this.height + stringheight;		
		y6 = y5 + stringheight; 
		
		g2.setStroke(stroke2[2]);
		int[] line_y = new int[subIndex_values.length];
		
		// The space from y6 to y4 is shared among the rows; a single row gets one fifth of it
		// instead of all of it.
		float abst = (y4-y6)/(float)line_y.length;
		if( subIndex_values.length == 1 ) abst = (y4-y6)/5f;
		
		for( int i=0; i<line_y.length; i++ )
		{
			// Row i is centred at y6 + 3 line heights + (i - 0.5) * abst, with the two products
			// truncated separately.
			line_y[i] = y6+3*stringheight+(int)(i*abst)-(int)(abst*0.5f);
			if( subIndex_values[i].getIndex() > 0 && subIndex_values[i].isFailure() == false )
			{
				g2.setColor(subIndex_values[i].getColor().brighter());
				
				// x1 is the band start relative to the field x0, and x2 is the band width. The
				// local x0 declared next shadows the field and holds the index marker's x, so
				// this.x0 is used for the margin from here to the end of the loop.
				int x1 = (int)getX((subIndex_values[i].getConfidenceMin(conf_90)-100f)/15f) - x0;
				int x2 = (int)getX((subIndex_values[i].getConfidenceMax(conf_90)-100f)/15f) - x1 - x0;
				int x0 = (int)getX((subIndex_values[i].getIndex()-100f)/15f);
			
				g2.fillRect(x1+this.x0, line_y[i]-8, x2, 16);
				g2.setStroke(stroke2[0]);

				g2.setColor(subIndex_values[i].getColor());
				g2.drawLine(x0, line_y[i]-20, x0, line_y[i]+20);
				
				g2.setStroke(stroke2[2]);
				g2.setColor(Color.BLACK);
				
				// Value columns sit at fixed offsets right of the plot: the index at +70, the
				// lower bound at +172 and the upper bound at +287. A bound of 0 or less is not
				// printed.
				g2.drawString(subIndex_values[i].getIndex()+"", this.x0+this.width+70-fm.stringWidth(subIndex_values[i].getIndex()+"")/2, line_y[i]+stringheight/4);
				
				if( subIndex_values[i].getConfidenceMin(conf_90) > 0 )
					g2.drawString(subIndex_values[i].getConfidenceMin(conf_90)+"", this.x0+this.width+172 - fm.stringWidth(subIndex_values[i].getConfidenceMin(conf_90)+"")/2, line_y[i]+stringheight/4);
				if( subIndex_values[i].getConfidenceMax(conf_90) > 0 )
					g2.drawString(subIndex_values[i].getConfidenceMax(conf_90)+"", this.x0+this.width+287 - fm.stringWidth(subIndex_values[i].getConfidenceMax(conf_90)+"")/2, line_y[i]+stringheight/4);
			}
			// Indexbezeichnung
			if( i > 0 )
			{
				// This name is replaced by a shorter label; every name is right-aligned 10 px left
				// of the plot.
				if( subIndex_values[i].getName().equals("Sequentiell/Gsm") )
					g2.drawString("Sequ./Gsm", this.x0-fm.stringWidth("Sequ./Gsm")-10, line_y[i]+stringheight/4);
				else
					g2.drawString(subIndex_values[i].getName(), this.x0-fm.stringWidth(subIndex_values[i].getName())-10, line_y[i]+stringheight/4);	
			}
			else
			{
				// Row 0's name is bold. Metrics are fetched again after each font change so widths
				// match, and f2 is restored for the later rows.
				g2.setFont(f3);
				fm = g2.getFontMetrics();
				g2.drawString(subIndex_values[i].getName(), this.x0-fm.stringWidth(subIndex_values[i].getName())-10, line_y[i]+stringheight/4);
				g2.setFont(f2);
				fm = g2.getFontMetrics();
			}
			// Indexlinie, Wertekasten und Linien für das Konfidenzintervall
			if( subIndex_values[i].getIndex() > 0 && subIndex_values[i].isFailure() == false )
			{
				// Draws the row line, a box around the index value (100 px wide and 80% of the row
				// spacing tall), underlines for both bounds and a dash between them.
				g2.drawLine(this.x0-5, line_y[i], this.x0+this.width+10, line_y[i]);
				g2.drawRect(this.x0+this.width+20, line_y[i]-(int)(abst*0.4f), 100, (int)(abst*0.8f));
				
				g2.drawLine(this.x0+this.width+135, line_y[i]+(int)(abst*0.4f), this.x0+this.width+210, line_y[i]+(int)(abst*0.4f));
				g2.drawLine(this.x0+this.width+250, line_y[i]+(int)(abst*0.4f), this.x0+this.width+325, line_y[i]+(int)(abst*0.4f));
				g2.drawLine(this.x0+this.width+220, line_y[i], this.x0+this.width+240, line_y[i]);
			}
		}
		
	// Grenzen bei jeder Standardabweichung (15 Punkte) zeichnen
		Font f = new Font("Dialog",Font.PLAIN, height/60);
		g2.setFont(f);

		String s;
		
		g2.setStroke(dashed);
		g2.setColor(formats.GREEN);
		for( int i=-4; i<=4; i++ )
		{
			int tmp = (int) getX(i);
			// Lines at -3, 0 and +3 SD stop at y3; the others reach y1.
			if( i==-3 || i==0 || i == 3)
			{
				g2.drawLine(tmp, 0, tmp, y3);
			}
			else
				g2.drawLine(tmp, 0, tmp, y1);
			// Scores 55, 85, 115 and 145 (±1 and ±3 SD) are labelled here in green over a white
			// patch that hides the dashed line; 40, 70, 100, 130 and 160 come from the 10-point
			// loop below, in black.
			if( i==-3 || i==-1 || i == 1 || i==3 )
			{
				s = (15*i+100)+"";
				int w = fm.stringWidth(s);
				g2.setColor(Color.WHITE);
				g2.fillRect(tmp-w/2, y3, w, (int)(stringheight*1.5)-4);
				g2.fillRect(tmp-w/2, y5,  w, (int)(stringheight*1.5));
				g2.setColor(formats.GREEN);
				g2.drawString((15*i+100)+"",  tmp-fm.stringWidth((15*i+100)+"")/2, y4-4);
				g2.drawString((15*i+100)+"",  tmp-fm.stringWidth((15*i+100)+"")/2, y6 );
			}
		}
		g2.setStroke(stroke2[1]);
		// Striche alle 10 Punkte
		for( int i=40; i<=160; i+=10 )
		{
			// For example, 130 gives z = 2, the same x as the +2 SD line.
			int tmp = (int) getX((i-100f)/15f);
			s = i+"";
			int w = fm.stringWidth(s);
			g2.setColor(Color.WHITE);
			g2.fillRect(tmp-w/2, y3, w, (int)(stringheight*1.5));
			g2.fillRect(tmp-w/2, y5,  w, (int)(stringheight*1.5));
			g2.setColor(formats.BLACK);
			g2.drawString(s,  tmp-fm.stringWidth(s)/2, y4 );
			g2.drawString(s,  tmp-fm.stringWidth(s)/2, y6 );
			// Ticks reach ±10 px on each fully drawn row; the 2-point loop below adds ±5 px ticks.
			for( int j=0; j<line_y.length; j++ )
				if( j<subIndex_values.length && subIndex_values[j].getIndex() > 0 && subIndex_values[j].isFailure() == false )
					g2.drawLine(tmp, line_y[j]-10, tmp, line_y[j]+10);
		}
		g2.setStroke(stroke2[2]);
		// Striche alle 2 Punkte
		for( int i=40; i<=160; i+=2 )
		{
			// Ticks that coincide with the 10-point positions are drawn again, hidden under the
			// longer ones.
			int tmp = (int) getX((i-100f)/15f);
			for( int j=0; j<line_y.length; j++ )
				if( j<subIndex_values.length && subIndex_values[j].getIndex() > 0 && subIndex_values[j].isFailure() == false )
					g2.drawLine(tmp, line_y[j]-5, tmp, line_y[j]+5);		
		}
		
	// Skalenindex und Konfidenzintervall
		g2.setFont(f2);
		fm = g2.getFontMetrics();
		
		// The headings sit three to four line heights above row 0, centred on the value columns.
		g2.drawString("Skalen-", this.x0+this.width+70-fm.stringWidth("Skalen-")/2, line_y[0]-fm.getHeight()*4 );
		g2.drawString("indices", this.x0+this.width+70-fm.stringWidth("indices")/2, line_y[0]-fm.getHeight()*3 );
		
		g2.drawString("Konfidenz-", this.x0+this.width+230-fm.stringWidth("Konfidenz-")/2, line_y[0]-fm.getHeight()*4 );
		g2.drawString("intervall", this.x0+this.width+230-fm.stringWidth("intervall")/2, line_y[0]-fm.getHeight()*3 );
		if( conf_90 )
			g2.drawString("90%", this.x0+this.width+230-fm.stringWidth("90%")/2, line_y[0]-fm.getHeight()*2 );
		else
			g2.drawString("95%", this.x0+this.width+230-fm.stringWidth("95%")/2, line_y[0]-fm.getHeight()*2 );
		
	// Beschriftung der Leistungsbereiche
		g2.setFont(f);
		fm = g2.getFontMetrics();
		
		g2.drawString("(Standardwert)", this.x0+this.width+70-fm.stringWidth("(Standardwert)")/2, line_y[0]-fm.getHeight()*8/3 );
		
		// Band names and score ranges are centred at z -3, -1.5, 0, 1.5 and 3, just below y4.
		g2.drawString("weit unterdurchschnittlich", (int)getX(-3f)-fm.stringWidth("weit unterdurchschnittlich")/2, (int)(y4 + stringheight*0.8f) );
		g2.drawString("(\u2264 69)", (int)getX(-3f)-fm.stringWidth("(\u2264 69)")/2, y4 + stringheight+stringheight/2 );
		
		g2.drawString("unterdurchschnittlich", (int)getX(-1.5f)-fm.stringWidth("unterdurchschnittlich")/2, (int)(y4 + stringheight*0.8f) );
		g2.drawString("(70 - 84)", (int)getX(-1.5f)-fm.stringWidth("(70 - 84)")/2, y4 + stringheight+stringheight/2 );
		
		g2.drawString("durchschnittlich", (int)getX(0f)-fm.stringWidth("durchschnittlich")/2, (int)(y4 + stringheight*0.8f) );
		g2.drawString("(85 - 115)", (int)getX(0f)-fm.stringWidth("(85 - 115)")/2, y4 + stringheight+stringheight/2 );
		
		g2.drawString("überdurchschnittlich", (int)getX(1.5f)-fm.stringWidth("überdurchschnittlich")/2, (int)(y4 + stringheight*0.8f) );
		g2.drawString("(116 - 130)", (int)getX(1.5f)-fm.stringWidth("(116 - 130)")/2, y4 + stringheight+stringheight/2 );
		
		g2.drawString("weit überdurchschnittlich", (int)getX(3f)-fm.stringWidth("weit überdurchschnittlich")/2, (int)(y4 + stringheight*0.8f) );
		g2.drawString("(\u2265 131)", (int)getX(3f)-fm.stringWidth("(\u2265 131)")/2, y4 + stringheight+stringheight/2 );

		// Releases the graphics context only; the finished image stays in the field.
		g2.dispose();
	}
	
	private float getX(float zwert)
	{
		// For example, z = -4 gives x0 and z = 4 gives x0 + width.
		return (zwert*sd+m);
	}
	
	private float getY(float zwert)
	{
		// Larger density values lie higher: y rises from the plot baseline by twice the plot
		// height times CDF.getDensity(z). Here height is the field.
		return (float)this.height-2*(float)CDF.getDensity(zwert)*(float)height;
	}
	
	public void flush()
	{
		// After this, image is null: getImage returns null, and writeImageToPNG hands null to
		// ImageIO.write, which rejects it with IllegalArgumentException.
		image.flush();
		image = null;
	}
	
	public void writeImageToPNG(File f) throws IOException
	{
		// Any IOException from writing the file reaches the caller.
		ImageIO.write(this.image, "png", f);
	}
	
	public Image getImage()
	{
		return image;
	}
}
