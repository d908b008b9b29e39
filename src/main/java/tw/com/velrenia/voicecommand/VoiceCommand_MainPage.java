/*
 * Runs a voice-driven place search. Creating the activity at once launches the system speech
 * recognizer for Traditional Chinese, and its best candidate is either matched as a command or
 * used as an address query. The query is geocoded on a worker thread. The results are then
 * published on the UI thread into two parallel fields, addresses and addressLines, so a list row's
 * position indexes its Address. Tapping a row turns that Address into a PlaceLocation and hands
 * its coordinates to the map screen.
 */
package tw.com.velrenia.voicecommand;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Geocoder;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.pelnevan.PapagoJNI;
import com.ixretix.M11General.R;
import com.ixretix.Papago;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import tw.com.velrenia.nativeui.HomeKeyWatch;
import tw.com.velrenia.nativeui.PPGBaseActionBarActivity;
import tw.com.velrenia.nativeui.ppgclass.javaSCoordinateTran;
import tw.com.velrenia.nativeui.ppgclass.javaSGisObjects;

public class VoiceCommand_MainPage extends PPGBaseActionBarActivity {

    private Activity activity;

    private String logTag = "PAPAGO_VoiceCommand"; //log tag

    /**
     * Passed to startActivityForResult and checked again in onActivityResult, so only the reply to
     * this request is handled.
     */
    private final int requestCode = 101;

    private ListView resultList = null;

    private Menu menu = null;

    private HomeKeyWatch homeKeyWatch = null;

    private TextView descView;

    /**
     * Display strings for the list, one per entry of addresses and in the same order; cleared and
     * refilled on each search.
     */
    ArrayList<String> addressLines = new ArrayList<String>();
    /**
     * Latest geocoder result; the click listener reads it by list position, so it must always be
     * replaced together with addressLines.
     */
    List<Address> addresses;

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {


        // Keeps the first menu it is given and clears it on every later call, so the action bar
        // ends up with no items.
        if (this.menu != null)
            this.menu.clear();
        else
            this.menu = menu;

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = this;

        setContentView(R.layout.voicecommand_mainpage);

        descView = (TextView)findViewById(R.id.VoiceCommand_Desc);
        resultList = (ListView) findViewById(R.id.VoiceCommand_ResultList);

        resultList.setOnItemClickListener(itemClickListener);
        // Recognition starts as soon as the layout and the list listener are in place, with no
        // user action needed.
        startVoiceRecognition();
    }


    @Override
    public void onDetachedFromWindow() {

        super.onDetachedFromWindow();

        // The null check and reset let both this and onPause stop the watcher without stopping it
        // twice.
        if (homeKeyWatch != null) {
            homeKeyWatch.stopWatch();
            homeKeyWatch = null;
        }
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPause() {

        super.onPause();

        if (homeKeyWatch != null) {
            homeKeyWatch.stopWatch();
            homeKeyWatch = null;
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back closes the screen. The volume keys change the media stream with on-screen UI and a
        // sound, and return true so the base class does not also act on them.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            am.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_RAISE,
                    AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            am.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_LOWER,
                    AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed recognition, or a reply to another request, goes straight to the
        // base class without a search.
        if (requestCode == this.requestCode && resultCode == RESULT_OK) {
            ArrayList<String> thingsYouSaid = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            String resultString = "";
            // The recognizer lists its candidates best first; only the first is taken.
            if (!thingsYouSaid.isEmpty()) {
                resultString = thingsYouSaid.get(0);
            }
            // An empty candidate list yields an empty string, which searchAddress answers with its
            // fixed no-result text.
            handleRecognizedText(resultString);
            Log.i(logTag, "resultString: " + resultString);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void searchAddress(String address) {

        // Empty text skips geocoding and shows a fixed message instead; otherwise the query itself
        // is echoed into the description view.
        if (address.length() > 0) {

            descView.setText(address);

            // If no geocoder backend is available, nothing is searched and the list keeps its
            // previous rows.
            if (Geocoder.isPresent()) {

                // The lookups run off the UI thread; the rows are shown back on it.
                new Thread(() -> {
                // Allows up to 10 extra lookups after the first, so at most 11 calls, each asking
                // for at most 5 matches.
                int retry =10;

                try {

                    Geocoder gc = new Geocoder(this);
                    List<Address> found = gc.getFromLocationName(address,
                            5);

                    // the geocoder may return nothing on the first tries
                    while (found.size()==0&&retry>0) {
                        found = gc.getFromLocationName(address,
                                5);
                        retry--;
                    }

                    // Copied into an effectively final local so the UI-thread lambda can capture
                    // it.
                    final List<Address> matches = found;
                    runOnUiThread(() -> {
                    addresses = matches;
                    if(addressLines.size()>0){
                        addressLines.clear();
                    }

                    for(Address addr : addresses) {
                        String addressString = addr.getAddressLine(0);
                        addressLines.add(addressString);
                    }

                    ArrayAdapter<String> aAdapter = new ArrayAdapter<String>(
                            activity, android.R.layout.simple_list_item_1,
                            addressLines);

                    resultList.setAdapter(aAdapter);
                    });

                } catch (Exception e) {

                    // A lookup failure is only logged, and the list and addresses stay as they
                    // were.
                    Log.e(logTag, "searchAddressList: " + e);
                }
                }).start();
            }
        } else {

            descView.setText("查無結果");
        }
    }

    private void showOnMap(PlaceLocation place) {

        javaSCoordinateTran sCoordTran = new javaSCoordinateTran();
        sCoordTran.initValues();
        // Both degree values are scaled by one million before conversion; for example, longitude
        // 121.5 becomes 121500000.0.
        sCoordTran.m_fTm2X = place.longitude * 1000000;
        sCoordTran.m_fTm2Y = place.latitude * 1000000;
        // The map opens only when GetLoLa returns true; the same two fields are then read back and
        // truncated to whole numbers.
        if (sCoordTran.GetLoLa()) {
            long longitude = new Double(sCoordTran.m_fTm2X).longValue();
            long latitude = new Double(sCoordTran.m_fTm2Y).longValue();
            // The converted pair goes to the native side and also, cast to int, into the gis
            // object carried by the intent.
            PapagoJNI.Jni_CoordinateFinishtoBrowserMap(longitude, latitude);
            Intent intent = new Intent();
            intent.setClass(this, Papago.getMapViewClass());
            // SINGLE_TOP lets a map screen already at the top receive this intent instead of a new
            // one being stacked.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            javaSGisObjects obj = new javaSGisObjects();
            obj.pntPnt_X = (int)longitude;
            obj.pntPnt_Y = (int)latitude;
            obj.wcsName = place.addressLine;
            intent.putExtra("gisobj", obj);
            startActivity(intent);
        }
    }

    private void handleRecognizedText(String recognizedText) {
        // Compares the whole recognized string exactly; any other text, including an empty string,
        // becomes an address search.
        switch (recognizedText) {
            // the favourites command is recognized but not handled here
            case "我的最愛":
                break;

            default:
                searchAddress(recognizedText);
                break;
        }
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> adapter, View v, int postion,
                                long id) {
            Log.i(logTag, "onItemClick postion: " + postion);

            // Positions map one-to-one onto addresses because the adapter was built from
            // addressLines in the same loop.
            Address address = addresses.get(postion);


            PlaceLocation place = new PlaceLocation();
            place.longitude = address.getLongitude();
            place.latitude = address.getLatitude();
            place.addressLine = address.getAddressLine(0);
            showOnMap(place);

        }
    };

    private void startVoiceRecognition() {
        // Uses the free-form model with Traditional Chinese as the language tag; the result comes
        // back to onActivityResult under requestCode.
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

        // 能辨識的語系
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.TRADITIONAL_CHINESE.toLanguageTag());

        startActivityForResult(intent, requestCode);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Returning false leaves every menu selection unhandled here.
        return false;
    }

}
