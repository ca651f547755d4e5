/*
 * Builds the main window: three menus and a toolbar whose entries each forward to one MainCallback
 * method, plus a content area that other code replaces through changePanel. Actions that leave the
 * current screen (person administration, protocol, charts, new person, quit) first call
 * acceptDataEntryChange. That method asks for confirmation only while a panel named "dataentry" is
 * shown. The window does not close on its own; processWindowEvent sends a close request through
 * the same check to callback.end. The menu bar and toolbar are static and shared by every
 * instance.
 */
package de.valmevel.kabc2.gui;

import de.valmevel.icons.IconManager;
import de.valmevel.kabc2.data.TestLabel;
import de.valmevel.kabc2.interfaces.MainCallback;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JToolBar;
import javax.swing.WindowConstants;

public class ApplicationFrame extends JFrame
{
	private static final long serialVersionUID = 1L;
	/**
	 * Static, so a second frame would add three more menus to this same bar.
	 */
	private static JMenuBar jMenuBar = new JMenuBar();
	MainCallback callback;
	/**
	 * Static and reused: each changePanel(JPanel) call moves this one toolbar into the new content
	 * panel.
	 */
	private static final JToolBar toolBar = new JToolBar();
	/**
	 * Five toolbar buttons; their order must match actionListenerTool in init.
	 */
	private final JButton[] tools = new JButton[5];
	
	/**
	 * Labels of the Daten menu. Each index pairs with the listener of the same index in init, and
	 * items 3, 4 and 5 are also reached by fixed index elsewhere.
	 */
	private final String[] LABEL_A = { "Datenverwaltung", "Lokale Datenbank sichern",
			"Lokale Datenbank einspielen", "Datentransfer", "Einstellungen", 
			"Beenden" };
	
	private final String[] LABEL_B = { "Protokoll direkt anwählen", "Profildiagramme" };
	private final String[] LABEL_C = { "Manual", "Normwertrechner", "Update-Informationen", 
			"Über das Programm ..." };
	
	private final JMenuItem[] menuItemA = new JMenuItem[LABEL_A.length];
	private final JMenuItem[] menuItemB = new JMenuItem[LABEL_B.length];
	private final JMenuItem[] menuItemC = new JMenuItem[LABEL_C.length];
	
	/**
	 * Set by changePanel from the panel's name, and read by acceptDataEntryChange to decide
	 * whether to ask before leaving.
	 */
	private boolean dataEntryDisplayed = false;
	/**
	 * Whether the Mac menu handler serves settings, quit and about, so the menus leave them out.
	 */
	private boolean macMenu = false;
	
	
	public ApplicationFrame(MainCallback callback)
	{
		this.callback = callback;
		// Any Error or Exception while setting up the Mac handler is printed, and the frame is
		// still built with all entries in its menus.
		try
		{
			if (TestLabel.MAC)
			{
				// If this constructor throws, macMenu stays false and every entry is placed in the
				// menus.
				new MacMenuHandler(callback);
				macMenu = true;
			}
		}
		
		catch (Error | Exception e)
		{
			e.printStackTrace();
		}
		
		try
		{
			// An exception from init is only printed; the frame then keeps whatever parts were
			// built before it.
			init();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	
	private void init()
	{
		setTitle(TestLabel.TITLE);		
		setIconImage(IconManager.getImage("logo.png"));
		
		// Closing is left to processWindowEvent, which asks before calling callback.end.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		
		// Each listener array is indexed like its item array, and the loops below attach listener
		// i to item i, so a new label needs a listener at the same index.
		ActionListener[] actionListenerA = new ActionListener[menuItemA.length];
		ActionListener[] actionListenerB = new ActionListener[menuItemB.length];
		ActionListener[] actionListenerC = new ActionListener[menuItemC.length];
		ActionListener[] actionListenerTool = new ActionListener[tools.length];

		
		actionListenerA[0] = new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				if (acceptDataEntryChange())
				{
					callback.personAdministration();
				}
			}
		};
		actionListenerA[1] = new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				callback.backup();
			}
		};
		
		actionListenerA[2] = new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				callback.restore();
			}
		};

		actionListenerA[3] = new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				callback.transfer();
			}
		};
		
		actionListenerA[4] = new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				callback.settings();
			}
		};
		
		actionListenerA[5] = new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				if (acceptDataEntryChange())
				{
					callback.end();
				}
			}
		};
		
		actionListenerB[0] = new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				if (acceptDataEntryChange())
				{
					callback.displayProtocol(-1L);
				}
			}
		};
		
		actionListenerB[1] = new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				if (acceptDataEntryChange())
				{
					callback.chart();
				}
			}
		};
		
		actionListenerC[0] = new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				callback.help();
			}
		};
		
		actionListenerC[1] = new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				callback.calculator();
			}
		};
		
		actionListenerC[2] = new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				callback.checkForUpdates();
			}
		};
		
		actionListenerC[3] = new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				callback.about();
			}
		};
		
		actionListenerTool[0] = new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				if (acceptDataEntryChange())
				{
					callback.newPerson();
				}
			}
		};
		
		actionListenerTool[1] = new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				if (acceptDataEntryChange())
				{
					callback.displayProtocol(-1L);
				}
			}
		};
		
		actionListenerTool[2] = new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				callback.calculator();
			}
		};
		
		actionListenerTool[3] = new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				if (acceptDataEntryChange())
				{
					callback.chart();
				}
			}
		};
		
		actionListenerTool[4] = new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				callback.help();
			}
		};
		
		tools[0] = new JButton(IconManager.getImageIcon("new_big.png"));		
		tools[0].setToolTipText("Neue Person anlegen");
		tools[1] = new JButton(IconManager.getImageIcon("display_big.png"));
		tools[1].setToolTipText("Protokoll direkt anwählen");
		tools[2] = new JButton(IconManager.getImageIcon("calculator_big.png"));
		tools[2].setToolTipText("Normwertrechner");
		tools[3] = new JButton(IconManager.getImageIcon("profile_big.png"));
		tools[3].setToolTipText("Diagramme");
		tools[4] = new JButton(IconManager.getImageIcon("help_big.png"));
		tools[4].setToolTipText("Manual");
		
		
		// Items get their labels and listeners here; icons follow by fixed index, and the about
		// item gets none.
		for (int i=0; i<menuItemA.length; i++)
		{
			menuItemA[i] = new JMenuItem(LABEL_A[i]);
			menuItemA[i].addActionListener(actionListenerA[i]);
		}
		
		menuItemA[0].setIcon(IconManager.getImageIcon("new_small.png"));
		menuItemA[1].setIcon(IconManager.getImageIcon("backup_small.png"));
		menuItemA[2].setIcon(IconManager.getImageIcon("restore_small.png"));
		menuItemA[3].setIcon(IconManager.getImageIcon("restore_small.png"));
		menuItemA[4].setIcon(IconManager.getImageIcon("settings_small.png"));
		menuItemA[5].setIcon(IconManager.getImageIcon("leave_small.png"));
		
		for (int i=0; i<menuItemB.length; i++)
		{
			menuItemB[i] = new JMenuItem(LABEL_B[i]);
			menuItemB[i].addActionListener(actionListenerB[i]);
		}
		
		menuItemB[0].setIcon(IconManager.getImageIcon("display_small.png"));
		menuItemB[1].setIcon(IconManager.getImageIcon("profile_small.png"));
		
		for (int i=0; i<menuItemC.length; i++)
		{
			menuItemC[i] = new JMenuItem(LABEL_C[i]);
			menuItemC[i].addActionListener(actionListenerC[i]);
		}
		
		menuItemC[0].setIcon(IconManager.getImageIcon("help_small.png"));
		menuItemC[1].setIcon(IconManager.getImageIcon("calculator_small.png"));
		menuItemC[2].setIcon(IconManager.getImageIcon("update_small.png"));
		
		// Both branches attach the same listeners; the Mac branch also sets the
		// "JButton.buttonType" client property on each button.
		if (TestLabel.MAC)
		{
			for (int i=0; i<tools.length; i++)
			{
				tools[i].addActionListener(actionListenerTool[i]);
				tools[i].putClientProperty( "JButton.buttonType", "");
			}
		}
		else
		{		
			for (int i=0; i<tools.length; i++)
			{
				tools[i].addActionListener(actionListenerTool[i]);
			}
		}
		
		// Separators split the buttons into groups: new person; protocol, calculator and charts;
		// manual.
		toolBar.add(tools[0]);
		toolBar.add(new JToolBar.Separator());
		toolBar.add(tools[1]);
		toolBar.add(tools[2]);
		toolBar.add(tools[3]);
		toolBar.add(new JToolBar.Separator());
		toolBar.add(tools[4]);
		toolBar.add(new JToolBar.Separator());
		toolBar.setOrientation(JToolBar.HORIZONTAL);
		toolBar.setFloatable(true);
		toolBar.setBorder(BorderFactory.createEtchedBorder());
		
		JMenu menuA = new JMenu("Daten");
		menuA.add(menuItemA[0]);
		menuA.add(new JSeparator());
		menuA.add(menuItemA[1]);
		menuA.add(menuItemA[2]);
		// With the Mac menu handler, transfer, settings, quit and about are created with listeners
		// but not placed in the menus. setDataTransferEnabled still works on the unattached item.
		if (!macMenu)
		{
			menuA.add(menuItemA[3]);
			menuA.add(menuItemA[4]);
			menuA.add(new JSeparator());
			menuA.add(menuItemA[5]);
		}
		
		JMenu menuB = new JMenu("Ergebnisse");
		menuB.add(menuItemB[0]);
		menuB.add(menuItemB[1]);
		
		JMenu menuC = new JMenu("Hilfe");
		menuC.add(menuItemC[0]);
		menuC.add(new JSeparator());
		menuC.add(menuItemC[1]);
		menuC.add(menuItemC[2]);
		if (!macMenu)
		{
			menuC.add(new JSeparator());
			menuC.add(menuItemC[3]);
		}
		
		jMenuBar.add(menuA);
		jMenuBar.add(menuB);
		jMenuBar.add(menuC);
		
		this.setJMenuBar(jMenuBar);
		
		this.pack();
	}
	
	
	public void changePanel(JPanel p)
	{
		try
		{
			// For a panel without a name, getName() returns null, and the resulting
			// NullPointerException lands in the catch, which treats the panel as not data entry.
			if (p.getName().equals("dataentry"))
			{
				dataEntryDisplayed = true;
			}
			else
			{
				dataEntryDisplayed = false;
			}
		}
		catch (Exception e)
		{
			dataEntryDisplayed = false;
		}
		
		// A new content panel is built on each call. Adding the static toolBar takes it out of the
		// previous panel, because a Swing component has only one parent.
		JPanel mainContentPanel = new JPanel();
		mainContentPanel.setLayout(new BorderLayout());
		mainContentPanel.add(toolBar, BorderLayout.NORTH);
		
		// Sets the panel's minimum size to 800 by 600 and scrolls 60 pixels per unit step.
		p.setMinimumSize(new Dimension(800, 600));
		JScrollPane scroll = new JScrollPane(p);
		scroll.getVerticalScrollBar().setUnitIncrement(60);
		
		mainContentPanel.add(scroll, BorderLayout.CENTER);
		this.setContentPane(mainContentPanel);		
		
		// validate lays out the replaced content pane so that it appears.
		this.validate();
	}
	
	
	/**
	 * Works like changePanel(JPanel) but shows the caller's toolbar in place of the shared one,
	 * which is not added here.
	 */
	public void changePanel(JPanel p, JToolBar newtoolbar)
	{
		try
		{
			if (p.getName().equals("dataentry"))
			{
				dataEntryDisplayed = true;
			}
			else
			{
				dataEntryDisplayed = false;
			}
		}
		catch (Exception e)
		{
			dataEntryDisplayed = false;
		}
		
		
		JPanel mainContentPanel = new JPanel();
		mainContentPanel.setLayout(new BorderLayout());
		mainContentPanel.add(newtoolbar, BorderLayout.NORTH);
		
		p.setMinimumSize(new Dimension(800, 600));
		JScrollPane scroll = new JScrollPane(p);
		scroll.getVerticalScrollBar().setUnitIncrement(60);
		
		mainContentPanel.add(scroll,BorderLayout.CENTER);
		this.setContentPane(mainContentPanel);		
		
		this.validate();
	}
	
	
	public JPanel getPane()
	{
		// The cast holds after changePanel, which always installs a JPanel.
		return (JPanel) this.getContentPane();	
	}
	
	
	@Override
	protected void processWindowEvent(WindowEvent e)
	{
		// super runs first so the usual window handling and listeners see the event. With
		// DO_NOTHING_ON_CLOSE, a refused confirmation leaves the window open.
		super.processWindowEvent(e);
		if (e.getID() == WindowEvent.WINDOW_CLOSING && acceptDataEntryChange())
		{
			callback.end();
		}
	}
	
	
	public boolean acceptDataEntryChange()
	{
		int r;
		
		// Outside data entry no dialog is shown and the method returns true.
		if (dataEntryDisplayed)
		{
			r = JOptionPane.showConfirmDialog(this.getContentPane(), 
					"Sie befinden sich im Moment in der Dateneingabe.\nDaten, die noch nicht gespeichert wurden, gehen verloren.\n"
							+ "Das Programm speichert Daten stets beim Druck auf 'Speichern' und 'Protokoll'.\n\n"
							+ "Möchten Sie weitermachen?", 
					"Weiter?", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);

			
			// Only Yes proceeds; No or closing the dialog returns false.
			if (r == JOptionPane.YES_OPTION)
			{
				return true;
			}
			else
			{
				return false;
			}
		}

		return true;
	}
	
	
	public void setDataTransferEnabled(boolean active)
	{
		// Item 3 is the Datentransfer entry.
		menuItemA[3].setEnabled(active);
	}
}
