package de.valmevel.kabc2.gui.report;

import com.sun.pdfview.PDFFile;
import com.sun.pdfview.PDFPage;

import de.valmevel.icons.IconManager;
import de.valmevel.kabc2.computation.DatabaseConnector;
import de.valmevel.kabc2.computation.NormCalculator;
import de.valmevel.kabc2.data.TestLabel;
import de.valmevel.kabc2.data.TestSession;
import de.valmevel.kabc2.interfaces.MainCallback;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToolBar;

/**
 * Interne Anzeige des Protokolls: die Seiten des PDF-Protokolls werden gerendert und im
 * {@link ImageComponent} angezeigt. Die Randstreifen und die Werkzeugleiste blättern um.
 */
public class ReportViewer
{
	/** Breite einer gerenderten Seite in Pixeln */
	private static final int WIDTH = 800;
	
	private final MainCallback callback;
	private final long personId;
	private final PDFFile pdf;
	private final ImageComponent image = new ImageComponent();
	private final JToolBar toolBar = new JToolBar();
	private final JButton previous = new JButton(IconManager.getImageIcon(IconManager.BACK_BIG));
	private final JButton next = new JButton(IconManager.getImageIcon(IconManager.NEXT_BIG));
	
	/** Die angezeigte Seite, beginnend mit 1 */
	private int page = 0;
	
	/**
	 * Wertet die Testsitzung aus, schreibt das Protokoll in eine temporäre Datei und zeigt
	 * dessen erste Seite.
	 */
	public ReportViewer(long sessionid, MainCallback callback) throws IOException
	{
		this.callback = callback;
		
		TestSession session = NormCalculator.normalize(sessionid);
		personId = session.getPersonID();
		
		File file = File.createTempFile(TestLabel.TEST_NAME + "_Protokoll", ".pdf");
		file.deleteOnExit();
		new ReportGenerator(DatabaseConnector.getInstance().getPerson(personId), session, file);
		pdf = new PDFFile(ByteBuffer.wrap(Files.readAllBytes(file.toPath())));
		
		JButton back = new JButton(IconManager.getImageIcon(IconManager.LEAVE_BIG));
		back.setToolTipText("Zurück zur Personenverwaltung");
		back.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				ReportViewer.this.callback.administratePerson(personId);
			}
		});
		previous.setToolTipText("Vorherige Seite");
		previous.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				showPage(page-1);
			}
		});
		next.setToolTipText("Nächste Seite");
		next.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				showPage(page+1);
			}
		});
		
		toolBar.add(back);
		toolBar.add(new JToolBar.Separator());
		toolBar.add(previous);
		toolBar.add(next);
		
		// Über einem Randstreifen erscheint der Pfeil, sofern in diese Richtung eine Seite folgt;
		// ein Klick darauf blättert um.
		MouseAdapter mouse = new MouseAdapter()
		{
			@Override
			public void mouseMoved(MouseEvent e)
			{
				image.setLeft(getDirection(e.getX()) < 0);
				image.setRight(getDirection(e.getX()) > 0);
			}
			
			@Override
			public void mouseExited(MouseEvent e)
			{
				image.setLeft(false);
				image.setRight(false);
			}
			
			@Override
			public void mousePressed(MouseEvent e)
			{
				image.setHighlight(true);
			}
			
			@Override
			public void mouseReleased(MouseEvent e)
			{
				image.setHighlight(false);
			}
			
			@Override
			public void mouseClicked(MouseEvent e)
			{
				if( getDirection(e.getX()) != 0 )
				{
					showPage(page+getDirection(e.getX()));
					mouseMoved(e);
				}
			}
		};
		image.addMouseListener(mouse);
		image.addMouseMotionListener(mouse);
		
		showPage(1);
	}
	
	/**
	 * -1 über dem linken Randstreifen, wenn es eine vorherige Seite gibt, 1 über dem rechten,
	 * wenn es eine nächste gibt, sonst 0.
	 */
	private int getDirection(int x)
	{
		if( page > 1 && x >= image.getLeft(0) && x < image.getLeft(1) )
			return -1;
		if( page < pdf.getNumPages() && x > image.getRight(0) && x <= image.getRight(1) )
			return 1;
		return 0;
	}
	
	private void showPage(int number)
	{
		page = number;
		PDFPage p = pdf.getPage(page);
		int height = (int)(WIDTH*p.getHeight()/p.getWidth());
		image.setImage(p.getImage(WIDTH, height, null, null, true, true));
		
		previous.setEnabled(page > 1);
		next.setEnabled(page < pdf.getNumPages());
	}
	
	public JPanel getPanel()
	{
		return image;
	}
	
	public JToolBar getToolBar()
	{
		return toolBar;
	}
}
