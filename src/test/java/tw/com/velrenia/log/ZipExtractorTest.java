package tw.com.velrenia.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipExtractorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void extractsTheMapArchiveUnderItsRootFolder() throws Exception {
		File zip = tmp.newFile("map.zip");
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
			zos.putNextEntry(new ZipEntry("MapData/"));
			zos.putNextEntry(new ZipEntry("MapData/roads/"));
			zos.putNextEntry(new ZipEntry("MapData/roads/tw.dat"));
			zos.write(new byte[20000]);
			zos.putNextEntry(new ZipEntry("MapData/version.txt"));
			zos.write("2024.06".getBytes("UTF-8"));
		}
		File out = tmp.newFolder("out");
		ZipExtractor extractor = new ZipExtractor(zip.getPath(), out.getPath());
		extractor.setNotifyInterval(8192);
		int[] notified = {0};
		extractor.addObserver((o, arg) -> notified[0]++);

		assertEquals("MapData/", extractor.extract());
		assertTrue(extractor.isFinished());
		assertEquals(20007, extractor.getBytesWritten());
		assertEquals(20000, new File(out, "MapData/roads/tw.dat").length());
		assertEquals("2024.06", new String(Files.readAllBytes(new File(out, "MapData/version.txt").toPath()), "UTF-8"));
		assertEquals(3, notified[0]);
	}
}
