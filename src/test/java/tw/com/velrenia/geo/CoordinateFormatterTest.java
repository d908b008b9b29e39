package tw.com.velrenia.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.net.Uri;

/** Places read from shared text and from geo: URIs (clipboard and geo-intent jobs). */
@RunWith(RobolectricTestRunner.class)
public class CoordinateFormatterTest {

	@Test
	public void textWithTwoPlacesGivesBoth() {
		ArrayList<PoiLocation> places = CoordinateFormatter.parse(
				"Meet at Harbour Gate : 25.033964, 121.564472 (open in a map)\n"
				+ "then geo:22.627278,120.301435?q=22.627278,120.301435(Night+Market)");
		assertEquals(2, places.size());
		assertEquals("Meet at Harbour Gate", places.get(0).name);
		assertEquals(25033964, places.get(0).position.y);
		assertEquals(121564472, places.get(0).position.x);
		assertEquals("Night Market", places.get(1).name);
		assertEquals(120301435, places.get(1).position.x);
	}

	@Test
	public void geoUriWithAnAddressAndTheFormatterRoundTrip() {
		PoiLocation byAddress = CoordinateFormatter.fromUri(Uri.parse("geo:0,0?q=1+Main+Rd%2C+Taipei")).toPoiLocation();
		assertEquals("1 Main Rd, Taipei", byAddress.address);
		assertEquals(0, byAddress.position.x);

		CoordinateFormatter f = CoordinateFormatter.fromUri(Uri.parse("geo:24.137,120.686;u=35"));
		assertEquals("24.137000,120.686000", f.toString());
		PoiLocation again = CoordinateFormatter.parse("Station : " + f.toString()).get(0);
		assertEquals("Station", again.name);
		assertEquals(120686000, again.position.x);
	}

	@Test
	public void textWithoutCoordinatesGivesNothing() {
		assertNull(CoordinateFormatter.parse("call me at 5550100 tomorrow"));
		try {
			CoordinateFormatter.fromUri(Uri.parse("http://example.com/25.0,121.5"));
			throw new AssertionError("not a geo URI");
		} catch (IllegalArgumentException expected) {
		}
	}
}
