package com.pelnevan.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mapDownloadResumesAfterAPartialFile() throws Exception {
		byte[] map = new byte[50000];
		for (int i = 0; i < map.length; i++)
			map[i] = (byte) (i * 31);
		String[] range = new String[1];
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/maps/", exchange -> {
			range[0] = exchange.getRequestHeaders().getFirst("Range");
			int from = range[0] == null ? 0 : Integer.parseInt(range[0].replaceAll("\\D", ""));
			exchange.sendResponseHeaders(from == 0 ? 200 : 206, map.length - from);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(map, from, map.length - from);
			}
		});
		server.start();
		try {
			File dir = tmp.newFolder("MapUpdate");
			try (FileOutputStream partial = new FileOutputStream(new File(dir, "map.zip"))) {
				partial.write(map, 0, 20000);
			}
			CountDownLatch done = new CountDownLatch(1);
			int[] progress = {0};
			boolean[] ok = {false};
			FileDownloader.getInstance().download("http://localhost:" + server.getAddress().getPort() + "/maps/map.zip",
					dir.getPath(), new FileDownloader.DownloadListener() {
						public void onSuccess() { ok[0] = true; done.countDown(); }
						public void onProgress(int p) { progress[0] = p; }
						public void onFailure() { done.countDown(); }
					});
			assertTrue(done.await(20, TimeUnit.SECONDS));
			assertTrue(ok[0]);
			assertEquals("bytes=20000-", range[0]);
			assertEquals(100, progress[0]);
			assertArrayEquals(map, Files.readAllBytes(new File(dir, "map.zip").toPath()));
		} finally {
			server.stop(0);
		}
	}
}
