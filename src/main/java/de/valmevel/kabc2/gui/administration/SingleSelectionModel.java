package de.valmevel.kabc2.gui.administration;

import javax.swing.DefaultListSelectionModel;

/**
 * Selection model that allows one selected row at a time and reports every change of the
 * selection to {@link #updateSingleSelection(int, int)}.
 *
 */
public abstract class SingleSelectionModel extends DefaultListSelectionModel {

	private static final long serialVersionUID = -6143760212658744301L;

	public SingleSelectionModel() {
		setSelectionMode(SINGLE_SELECTION);
	}

	@Override
	public void setSelectionInterval(int index0, int index1) {
		int oldIndex = getMinSelectionIndex();
		super.setSelectionInterval(index0, index1);
		int newIndex = getMinSelectionIndex();
		if(newIndex != oldIndex) updateSingleSelection(oldIndex, newIndex);
	}

	/**
	 * Called after the selected row has changed.
	 * @param lastIndex previously selected row, -1 if none
	 * @param index newly selected row
	 */
	public abstract void updateSingleSelection(int lastIndex, int index);
}
