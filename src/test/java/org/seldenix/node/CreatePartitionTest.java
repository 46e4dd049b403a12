/*
 * Runs CreatePartition.main on a directory that does not exist yet and checks three things: it
 * writes a partition.properties there holding a UUID and the given description; a second run on
 * that directory leaves the file unchanged; a plain file as the target makes it throw IOException.
 */
package org.seldenix.node;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CreatePartitionTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static Properties read(File dir) throws IOException {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(new File(dir, "partition.properties"))) {
			p.load(in);
		}
		return p;
	}

	@Test
	public void makesAPartitionOnceAndKeepsIt() throws IOException {
		File dir = new File(tmp.getRoot(), "disk/p0");
		CreatePartition.main(new String[] { dir.getPath(), "first partition" });
		Properties made = read(dir);
		// UUID.fromString throws unless swap.uuid parses as a UUID, so this line needs no
		// assertion of its own.
		UUID.fromString(made.getProperty("swap.uuid"));
		assertEquals("first partition", made.getProperty("swap.description"));

		CreatePartition.main(new String[] { dir.getPath(), "other" });
		assertEquals(made, read(dir));

		File notADirectory = tmp.newFile("plain");
		assertThrows(IOException.class, () -> CreatePartition.main(new String[] { notADirectory.getPath(), "x" }));
	}
}
