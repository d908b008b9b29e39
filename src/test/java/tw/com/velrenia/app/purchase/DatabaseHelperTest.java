package tw.com.velrenia.app.purchase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpServer;

import tw.com.velrenia.ipoi.ipoiDatabaseHelper;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
	private static final String KEY = "https://shop.example/sales";

	private static SaleItemListData saleList(String... titles) {
		SaleItemListData list = new SaleItemListData();
		list.saleItems = new SaleItemData[titles.length];
		for (int i = 0; i < titles.length; i++) {
			SaleItemData item = new SaleItemData();
			item.id = i + 1;
			item.title = titles[i];
			item.price = 99.5;
			list.saleItems[i] = item;
		}
		return list;
	}

	@Test
	public void keepsTheSaleListUntilDeleted() {
		DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
		assertNull(db.getObj(KEY));

		db.insertObj(saleList("Map 2024", "Speed cameras"), KEY);
		db.insertObj(saleList("Map 2025"), KEY);	// a fresh list replaces the old one

		SaleItemListData back = db.getObj(KEY);
		assertEquals(1, back.saleItems.length);
		assertEquals("Map 2025", back.saleItems[0].title);
		assertEquals(99.5, back.saleItems[0].price, 0);
		// the comparison the sale-update check makes
		assertArrayEquals(ipoiDatabaseHelper.serializeObject(saleList("Map 2025")), ipoiDatabaseHelper.serializeObject(back));

		db.DeleteObj();
		assertNull(db.getObj(KEY));
	}

	@Test
	public void imagesAreKeptUntilAllDataIsCleaned() {
		DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
		Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
		db.insertImage(new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), bitmap), "https://shop.example/a.png");
		db.insertObj(saleList("Map"), KEY);

		assertNotNull(db.getImage("https://shop.example/a.png"));

		db.cleanAllData();
		assertNull(db.getImage("https://shop.example/a.png"));
		assertNull(db.getObj(KEY));
	}

	private static void waitForImage(ImageView view) throws InterruptedException {
		for (int i = 0; i < 200 && view.getDrawable() == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void imageLoaderServesRepeatsFromItsCaches() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		AtomicInteger hits = new AtomicInteger();
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/img/", exchange -> {
			hits.incrementAndGet();
			exchange.sendResponseHeaders(200, png.size());
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(png.toByteArray());
			}
		});
		server.start();
		try {
			String url = "http://localhost:" + server.getAddress().getPort() + "/img/sale1.png";
			MyImageLoader loader = new MyImageLoader(RuntimeEnvironment.getApplication());
			loader.clearCache();
			ImageView first = new ImageView(RuntimeEnvironment.getApplication());
			loader.DisplayImage(url, first);
			waitForImage(first);
			assertNotNull(first.getDrawable());

			ImageView again = new ImageView(RuntimeEnvironment.getApplication());
			new MyImageLoader(RuntimeEnvironment.getApplication()).DisplayImage(url, again);
			assertNotNull(again.getDrawable());
			assertEquals(1, hits.get());

			loader.clearCache();
			ImageView afterClear = new ImageView(RuntimeEnvironment.getApplication());
			loader.DisplayImage(url, afterClear);
			waitForImage(afterClear);
			assertTrue(afterClear.getDrawable() != null);
			assertEquals(2, hits.get());
		} finally {
			server.stop(0);
		}
	}
}
