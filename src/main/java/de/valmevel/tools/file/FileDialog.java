package de.valmevel.tools.file;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Dialogs for choosing a file to open or to save.
 *
 */
public class FileDialog {

	/**
	 * @param file suggested path of the file
	 * @return the chosen path, or an empty string if the dialog was cancelled
	 */
	public static String showFileSaveDialog(Component parent, String file, FileNameExtensionFilter filter) {
		JFileChooser chooser = new JFileChooser();
		chooser.setFileFilter(filter);
		chooser.setSelectedFile(new File(file));
		if(chooser.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION) return "";
		return chooser.getSelectedFile().getPath();
	}

	/**
	 * @param directory directory the dialog starts in
	 * @return the chosen path, or an empty string if the dialog was cancelled
	 */
	public static String showFileOpenDialog(Component parent, String directory, FileNameExtensionFilter filter) {
		JFileChooser chooser = new JFileChooser(directory);
		chooser.setFileFilter(filter);
		if(chooser.showOpenDialog(parent) != JFileChooser.APPROVE_OPTION) return "";
		return chooser.getSelectedFile().getPath();
	}
}
