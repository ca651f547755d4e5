package de.valmevel.tools.file;

import java.awt.Desktop;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Reading, writing, copying and zipping of files.
 *
 */
public class FileUtil {

	/**
	 * Reads a UTF-8 text file as it is, line endings included.
	 * @return the text, or an empty string if the file can't be read
	 */
	public static String readText(File file) {
		try {
			return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		} catch(IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Writes the text as UTF-8 into the file.
	 * @return true on success
	 */
	public static boolean saveText(File file, String text) {
		try {
			Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
			return true;
		} catch(IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Tests whether a file can be created, written and read at the given path. The file is
	 * removed afterwards.
	 */
	public static boolean testRandomAccessFile(String path) {
		File file = new File(path);
		try {
			RandomAccessFile raf = new RandomAccessFile(file, "rw");
			raf.writeInt(1);
			raf.seek(0);
			boolean ok = raf.readInt() == 1;
			raf.close();
			return ok;
		} catch(IOException e) {
			return false;
		} finally {
			file.delete();
		}
	}

	public static void copyFile(File source, File target) throws IOException {
		Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Opens the directory in the system's file manager.
	 */
	public static void openDirectory(String dir) {
		try {
			Desktop.getDesktop().open(new File(dir));
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Packs all files below dir into zipFile, leaving out those with the given name.
	 * @throws IllegalArgumentException if dir is no directory
	 */
	public static void zipDirectory(String dir, String zipFile, String excludedName) throws IOException {
		File root = new File(dir);
		if(!root.isDirectory()) throw new IllegalArgumentException(dir + " ist kein Verzeichnis.");
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile));
		try {
			zip(root, "", out, excludedName);
		} finally {
			out.close();
		}
	}

	private static void zip(File dir, String prefix, ZipOutputStream out, String excludedName) throws IOException {
		for(File f : dir.listFiles()) {
			if(f.getName().equals(excludedName)) continue;
			if(f.isDirectory()) {
				zip(f, prefix + f.getName() + "/", out, excludedName);
			} else {
				out.putNextEntry(new ZipEntry(prefix + f.getName()));
				Files.copy(f.toPath(), out);
				out.closeEntry();
			}
		}
	}

	/**
	 * Unpacks the zip file into dir, replacing files of the same name.
	 * @return true on success, false also when the file holds no zip entry
	 */
	public static boolean decompressZip(String zipFile, String dir) {
		try {
			File root = new File(dir);
			ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile));
			try {
				ZipEntry entry;
				boolean found = false;
				while((entry = in.getNextEntry()) != null) {
					found = true;
					File f = new File(root, entry.getName());
					if(entry.isDirectory()) {
						f.mkdirs();
						continue;
					}
					f.getParentFile().mkdirs();
					Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				return found;
			} finally {
				in.close();
			}
		} catch(IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
