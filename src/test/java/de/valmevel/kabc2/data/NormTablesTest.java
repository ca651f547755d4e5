/*
 * Runs the main methods of SubtestTable and CompetenceScaleTable in fresh headless JVMs and checks
 * that each writes a .ser file identical, byte for byte, to the norm table found next to KABC2 on
 * the class path.
 */
package de.valmevel.kabc2.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import de.valmevel.kabc2.KABC2;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Test;

/**
 * The generators rebuild the shipped norm tables. Each runs in its own working directory (they
 * write "de/valmevel/kabc2/norms/*.ser" relative to it).
 */
public class NormTablesTest {

	@Test
	public void subtestTableMainRebuildsSubtestsSer() throws Exception {
		assertRebuilds(SubtestTable.class, "subtests.ser");
	}

	@Test
	public void competenceScaleTableMainRebuildsCompetenceSerFromTheTextTables() throws Exception {
		assertRebuilds(CompetenceScaleTable.class, "competence.ser");
	}

	/**
	 * Builds a temporary working directory with the output directory and a symbolic link to the
	 * resources/norms directory under the tests' own working directory, so creating the link must
	 * be possible on this file system.
	 */
	private static void assertRebuilds(Class<?> generator, String name) throws Exception {
		Path dir = Files.createTempDirectory("norms");
		Files.createDirectories(dir.resolve("de/valmevel/kabc2/norms"));
		Files.createDirectories(dir.resolve("resources"));
		// the text tables are read from resources/norms below the working directory
		Files.createSymbolicLink(dir.resolve("resources/norms"), Paths.get("resources/norms").toAbsolutePath());
		// The child JVM gets the same class path and the same prefs root as the tests, with the
		// temporary directory as its working directory.
		Process process = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator
				+ "java", "-Djava.awt.headless=true", "-Djava.util.prefs.userRoot=" + System.getProperty(
				"java.util.prefs.userRoot"), "-cp", System.getProperty("java.class.path"), generator.getName())
				.directory(dir.toFile()).inheritIO().start();
		// A generator that fails must end with a nonzero exit code, which fails this check before
		// any bytes are compared.
		assertEquals(0, process.waitFor());
		InputStream shipped = KABC2.class.getResourceAsStream("norms/" + name);
		assertArrayEquals(shipped.readAllBytes(), Files.readAllBytes(dir.resolve("de/valmevel/kabc2/norms/" + name)));
		shipped.close();
	}
}
