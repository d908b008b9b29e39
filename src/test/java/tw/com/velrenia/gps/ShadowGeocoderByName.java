package tw.com.velrenia.gps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import android.location.Address;
import android.location.Geocoder;

/**
 * The phone's geocoder for a place name. Robolectric's own Geocoder shadow answers the name
 * lookup only through its listener form; the program asks the blocking form, which on SDK 33 and
 * later goes to the geocoding service through another overload and would wait for it in vain.
 * This shadow answers the blocking form with the addresses a test gives, as many as are asked for.
 */
@Implements(Geocoder.class)
public class ShadowGeocoderByName {
	private static List<Address> addresses = new ArrayList<Address>();
	/** The names looked up, in order. */
	public static final List<String> asked = new ArrayList<String>();

	public static void answer(Address... found) {
		addresses = new ArrayList<Address>(Arrays.asList(found));
	}

	@Resetter
	public static void reset() {
		addresses = new ArrayList<Address>();
		asked.clear();
	}

	@Implementation
	protected static boolean isPresent() {
		return true;
	}

	@Implementation
	protected List<Address> getFromLocationName(String locationName, int maxResults, double lowerLeftLatitude,
			double lowerLeftLongitude, double upperRightLatitude, double upperRightLongitude) {
		asked.add(locationName);
		return new ArrayList<Address>(addresses.subList(0, Math.min(maxResults, addresses.size())));
	}
}
