package de.valmevel.tools.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileUtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void zipRoundTripKeepsFilesAndLeavesOutExcludedName() throws Exception {
		File dir = tmp.newFolder("user");
		FileUtil.saveText(new File(dir, "a.txt"), "eins\r\nzwei");
		new File(dir, "sub").mkdir();
		FileUtil.saveText(new File(dir, "sub/b.txt"), "drei");
		FileUtil.saveText(new File(dir, "error.log"), "log");
		File zip = new File(tmp.getRoot(), "backup.db");

		FileUtil.zipDirectory(dir.getPath(), zip.getPath(), "error.log");
		File target = tmp.newFolder("restore");
		assertTrue(FileUtil.decompressZip(zip.getPath(), target.getPath()));

		assertEquals("eins\r\nzwei", FileUtil.readText(new File(target, "a.txt")));
		assertEquals("drei", FileUtil.readText(new File(target, "sub/b.txt")));
		assertFalse(new File(target, "error.log").exists());
	}

	@Test(expected = IllegalArgumentException.class)
	public void zipOfNoDirectoryIsRefused() throws Exception {
		FileUtil.zipDirectory(new File(tmp.getRoot(), "none").getPath(), new File(tmp.getRoot(), "x.db").getPath(), "error.log");
	}
}
