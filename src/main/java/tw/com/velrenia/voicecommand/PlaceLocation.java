/*
 * Plain holder for one geocoded place: its first address line and its coordinates.
 */
package tw.com.velrenia.voicecommand;

public class PlaceLocation {

    String addressLine;
    Double latitude;
    Double longitude;
}
