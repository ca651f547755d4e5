/*
 * Loads image files bundled next to this class as Swing icons or AWT images, using the file-name
 * constants below as keys. Every loader resolves the name with Class.getResource, so a name
 * without a leading slash is looked up in this class's own package. getImageIcon and getImage
 * build a fresh object on each call. getBigLogo instead keeps the one image it reads in a static
 * field and hands that same instance back on later calls.
 */
package de.valmevel.icons;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

public class IconManager
{
    /**
     * File names of the bundled resources, for passing to the loaders below. Most come in
     * _SMALL/_BIG pairs; the logo entries stand alone, and one of them is a JPEG rather than a
     * PNG.
     */
    public static final String ACCEPT_SMALL = "accept_small.png";
    public static final String ACCEPT_BIG = "accept_big.png";
    public static final String DELETE_SMALL = "delete_small.png";
    public static final String DELETE_BIG = "delete_big.png";
    public static final String HELP_BIG = "help_big.png";
    public static final String HELP_SMALL = "help_small.png";
    public static final String PRINT_BIG = "print_big.png";
    public static final String PRINT_SMALL = "print_small.png";
    public static final String PDF_SMALL = "pdf_small.png";
    public static final String PDF_BIG = "pdf_big.png";
    public static final String COPY_BIG = "copy_big.png";
    public static final String COPY_SMALL = "copy_small.png";
    public static final String CALCULATOR_BIG = "calculator_big.png";
    public static final String CALCULATOR_SMALL = "calculator_small.png";
    public static final String SAVE_BIG = "save_big.png";
    public static final String SAVE_SMALL = "save_small.png";
    public static final String OPEN_BIG = "open_big.png";
    public static final String OPEN_SMALL = "open_small.png";
    public static final String PROFILE_SMALL = "profile_small.png";
    public static final String PROFILE_BIG = "profile_big.png";
    public static final String NEW_SMALL = "new_small.png";
    public static final String NEW_BIG = "new_big.png";
    public static final String DISPLAY_SMALL = "display_small.png";
    public static final String DISPLAY_BIG = "display_big.png";
    public static final String UPDATE_SMALL = "update_small.png";
    public static final String UPDATE_BIG = "update_big.png";
    public static final String LEAVE_SMALL = "leave_small.png";
    public static final String LEAVE_BIG = "leave_big.png";
    public static final String SETTINGS_SMALL = "settings_small.png";
    public static final String SETTINGS_BIG = "settings_big.png";
    public static final String DOCUMENT_SMALL = "document_small.png";
    public static final String DOCUMENT_BIG = "document_big.png";
    public static final String LOGO = "logo.png";
    public static final String CUSTOMER_LOGO = "customer_logo.png";
    public static final String VALMEVEL_LOGO = "valmevel.jpg";
    public static final String EDIT_BIG = "edit_big.png";
    public static final String EDIT_SMALL = "edit_small.png";
    public static final String NEXT_BIG = "next_big.png";
    public static final String NEXT_SMALL = "next_small.png";
    public static final String BACK_BIG = "back_big.png";
    public static final String BACK_SMALL = "back_small.png";
    public static final String BEGIN_BIG = "begin_big.png";
    public static final String BEGIN_SMALL = "begin_small.png";
    public static final String END_BIG = "end_big.png";
    public static final String END_SMALL = "end_small.png";
    public static final String ZOOM_IN_BIG = "zoomin_big.png";
    public static final String ZOOM_IN_SMALL = "zoomin_small.png";
    public static final String ZOOM_OUT_BIG = "zoomout_big.png";
    public static final String ZOOM_OUT_SMALL = "zoomout_small.png";
    public static final String BACKUP_SMALL = "backup_small.png";
    public static final String BACKUP_BIG = "backup_big.png";
    public static final String RESTORE_SMALL = "restore_small.png";
    public static final String RESTORE_BIG = "restore_big.png";
    public static final String STATISTICS_SMALL = "statistics_small.png";
    public static final String STATISTICS_BIG = "statistics_big.png";
    /**
     * Cache for getBigLogo. It stays null until a read succeeds, and after that it is never
     * cleared.
     */
    private static BufferedImage LOGO_BIG = null;

    public static ImageIcon getImageIcon(String image)
    {
        // An unknown name makes getResource return null, so the icon is built from a null URL.
        return new ImageIcon(IconManager.class.getResource(image));
    }

    public static Image getImage(String image)
    {
        try
        {
            // ImageIO.read throws IllegalArgumentException for a null URL, so a missing resource
            // escapes this method. Only read errors reach the catch below.
            return ImageIO.read(IconManager.class.getResource(image));
        }
        catch (IOException e)
        {
            // Read failures are reported as a null image, not as an exception, so callers must
            // check the result.
            return null;
        }
    }
    
    public static Image getBigLogo()
    {
        // Lazy load: the file is read only on the first call, or on a later call after an earlier
        // read failed.
        if(LOGO_BIG==null)
        {
            try
            {
                LOGO_BIG = ImageIO.read(IconManager.class.getResource("logo_big.png"));
            }
            catch (IOException e)
            {
                // A failed read returns null without storing anything, so the next call tries the
                // file again.
                return null;
            }
        }
        return LOGO_BIG;
    }
}
