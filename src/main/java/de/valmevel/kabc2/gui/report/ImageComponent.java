package de.valmevel.kabc2.gui.report;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.GeneralPath;

import javax.swing.JPanel;

/**
 * Shows an image centred horizontally, 10 px below the top edge. It can shade the left or right
 * margin strip and draw an arrow in it.
 */
public class ImageComponent extends JPanel
{
	private static final long serialVersionUID = -2077784274430624977L;
	
	private Image image = null;
	private boolean rightRect = false;
	private boolean leftRect = false;
	private final int[] left = new int[2];
	private final int[] right = new int[2];
	private boolean highlight = false;

	public ImageComponent(Image image)
	{
		this.image = image;
	}
	
	public ImageComponent()
	{
		
	}
	
	public void setImage(Image image)
	{
		// The previous image is flushed on replacement, so callers should not keep using it. The
		// new image must be non-null, since its size is read below.
		if( this.image != null )
			this.image.flush();
		
		this.image = image;
		
		// The extra 20 px leaves 10 px above and below the image.
		this.setPreferredSize(new Dimension(image.getWidth(null), image.getHeight(null)+20));
		
		repaint();
	}
	
	@Override
	public void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D)g;
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		
		if( image != null )
		{
			// The margin strip is a twentieth of the image width, for example 40 px for an 800 px
			// image.
			int margin = image.getWidth(null)/20;
			// This is the left offset that centres the image. It goes negative when the panel is
			// narrower than the image.
			int x0 = (getWidth()-image.getWidth(null))/2;
			
			// The margin bounds are refreshed only while painting, so getLeft and getRight return
			// 0 until the first paint with an image.
			left[0] = x0;
			left[1] = x0+margin;
			right[1] = left[0]+image.getWidth(null);
			right[0] = right[1]-margin;
			
			g2.drawImage(image, x0, 10, image.getWidth(null), image.getHeight(null), null);
			g2.setColor(Color.gray);
			g2.drawLine(x0, 10, x0+image.getWidth(null), 10);
			g2.drawLine(x0, image.getHeight(null)+10, x0+image.getWidth(null), image.getHeight(null)+10);
			g2.drawLine(x0, 10, x0, image.getHeight(null)+10);
			g2.drawLine(image.getWidth(null)+x0, 10, image.getWidth(null)+x0, image.getHeight(null)+10);

			if( this.rightRect || this.leftRect )
			{
				// The composite also applies to the arrow drawn after it.
				if( highlight )
					g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f));
				else
					g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.1f));
				
				g2.setColor(Color.gray);
				// When both flags are set, only the left strip is drawn.
				if( leftRect )
					g2.fillRect(x0, 10, margin, image.getHeight(null));
				else if( rightRect )
					g2.fillRect(x0+image.getWidth(null)-margin, 10, margin, image.getHeight(null));
				
				g2.setColor(Color.black);
				g2.fill(this.getShape());
			}
		}
		super.paintBorder(g2);
		g2.dispose();
	}
	
	public void setRight(boolean right)
	{
		// Repaints only on a change. setHighlight always repaints.
		if( right != rightRect )
		{
			rightRect = right;
			repaint();
		}
	}
	
	public void setLeft(boolean left)
	{
		if( left != leftRect )
		{
			leftRect = left;
			repaint();
		}
	}
	
	/**
	 * Returns the start or end x-position of the left margin area
	 * of the image, as computed during the last paint.
	 * 
	 * @param i 0 or 1 - determines whether the start or end x-position should
	 *        be returned
	 * @return the x-position relative to this components coordinate system.
	 */
	public int getLeft(int i)
	{
		return left[i];
	}
	
	/**
	 * Returns the start or end x-position of the right margin area
	 * of the image, as computed during the last paint.
	 * 
	 * @param i 0 or 1 - determines whether the start or end x-position should
	 *        be returned
	 * @return the x-position relative to this components coordinate system.
	 */
	public int getRight(int i)
	{
		return right[i];
	}

	public void setHighlight(boolean h)
	{
		highlight = h;
		repaint();
	}
	
	/**
	 * The arrow's size is the margin minus 10 px, for example 30 for a 40 px margin. It points
	 * left in the left strip and right in the right strip. It runs from the vertical middle
	 * downward rather than being centred on it.
	 */
	private Shape getShape()
	{
		GeneralPath path = new GeneralPath();
		
		int middle = image.getHeight(null)/2+10;
		int length = left[1]-left[0]-10;
		
		if( leftRect )
		{
			path.moveTo(left[0]+5, middle+length/2);
			path.lineTo(left[0]+length+5, middle);
			path.lineTo(left[0]+length+5, middle+length);
			path.lineTo(left[0]+5, middle+length/2);
		}
		else
		{
			path.moveTo(right[0]+5, middle);
			path.lineTo(right[0]+length+5, middle+length/2);
			path.lineTo(right[0]+5, middle+length);
			path.lineTo(right[0]+5, middle);
		}
		
		path.closePath();
		return path;
	}
}
