package de.valmevel.kabc2.gui.administration;

import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.valmevel.kabc2.computation.DataStore;
import de.valmevel.kabc2.computation.DatabaseConnector;
import de.valmevel.kabc2.data.PersonLabel;
import de.valmevel.kabc2.data.TestSession;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.TitledBorder;

/**
 * The panel copies persons with all their test sessions between the local
 * database and the active server store.
 */
public class DataTransfer
{
	private final DataStore local = DatabaseConnector.getConnector().getLocalStore();
	private final DataStore server = DatabaseConnector.getInstance();
	
	/** The persons of the local store (left) and of the server store (right) */
	private final JList localList = new JList(), serverList = new JList();
	private ArrayList<PersonLabel> localLabels, serverLabels;
	private final JPanel panel;
	
	public DataTransfer()
	{
		JButton toServer = new JButton("Auf den Server kopieren >>");
		toServer.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				copy(local, server, localList, localLabels, serverLabels);
			}
		});
		JButton toLocal = new JButton("<< In die lokale Datenbank kopieren");
		toLocal.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				copy(server, local, serverList, serverLabels, localLabels);
			}
		});
		
		CellConstraints cc = new CellConstraints();
		PanelBuilder builder = new PanelBuilder(new FormLayout(
			"fill:pref:grow, 6dlu, fill:pref:grow", "pref, 3dlu, fill:200dlu:grow, 3dlu, pref"));
		builder.addLabel("Lokale Datenbank", cc.xy(1, 1));
		builder.addLabel("Server", cc.xy(3, 1));
		builder.add(new JScrollPane(localList), cc.xy(1, 3));
		builder.add(new JScrollPane(serverList), cc.xy(3, 3));
		builder.add(toServer, cc.xy(1, 5));
		builder.add(toLocal, cc.xy(3, 5));
		
		panel = builder.getPanel();
		panel.setBorder(BorderFactory.createTitledBorder(new TitledBorder(""), "Datentransfer",
			TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, 14)));
		updateLists();
	}
	
	public JPanel getPanel()
	{
		return panel;
	}
	
	/**
	 * Copies the persons chosen in the list with all their test sessions from one store to the
	 * other; a person already present in the target is asked about, as the import does.
	 */
	private void copy(DataStore from, DataStore to, JList list, ArrayList<PersonLabel> fromLabels, ArrayList<PersonLabel> toLabels)
	{
		if(list.getSelectedIndices().length == 0) {
			JOptionPane.showMessageDialog(panel, "Es wurde keine Person ausgewählt. Es wurden keine Daten kopiert.",
				"Datentransfer", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		String[] names = labels(fromLabels);
		List<String> present = Arrays.asList(labels(toLabels));
		for(int i : list.getSelectedIndices()) {
			if(present.contains(names[i])) {
				int r = JOptionPane.showConfirmDialog(
					panel, "In der Zieldatenbank befindet sich bereits ein Fall "
					+ names[i] + ".\nSoll der Eintrag dennoch kopiert werden?",
					"Fall kopieren?", JOptionPane.YES_NO_OPTION
				);
				if(r == JOptionPane.NO_OPTION) continue;
			}
			long id = to.insertPerson(from.getPerson(fromLabels.get(i).getId()));
			for(TestSession session : from.getTestSessions(fromLabels.get(i).getId()))
				to.insertTestSession(id, session);
		}
		updateLists();
	}
	
	/** Reloads the persons of both stores into the lists. */
	private void updateLists()
	{
		localLabels = local.getPersonLabels();
		serverLabels = server.getPersonLabels();
		localList.setListData(labels(localLabels));
		serverList.setListData(labels(serverLabels));
	}
	
	/** The labels "first last (geboren am d.m.y)" that the import compares. */
	private static String[] labels(ArrayList<PersonLabel> pl)
	{
		String[] labels = new String[pl.size()];
		for(int i = 0; i < labels.length; i++)
			labels[i] = pl.get(i).getLabel() + " (geboren am " + pl.get(i).getBirthday() + ")";
		return labels;
	}
}
