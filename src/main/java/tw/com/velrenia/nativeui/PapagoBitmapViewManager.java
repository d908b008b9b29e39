/*
 * Hosts the native navigation display in an Activity. On creation it passes display size and a
 * layout update to PapagoJNI, inflates the mapview layout, adds a BitmapView that fills the frame,
 * sizes that view to PapagoJNI.width and PapagoJNI.height, and starts navigation. The view and its
 * frame are held in static fields, so every instance shares them. Key presses are remapped: the
 * volume keys change the music volume, and back and menu call into PapagoJNI.
 */
package tw.com.velrenia.nativeui;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.pelnevan.BitmapView;
import com.pelnevan.PapagoJNI;
import com.ixretix.M11General.R;
import com.ixretix.Papago;

public class PapagoBitmapViewManager extends Activity {

    Button btn1;
    Button btn2;
    /**
     * Static and public, so other classes can reach it; each new instance replaces it in onCreate.
     */
    public static BitmapView BmpNaviScene;
    /**
     * Static, so a newer instance overwrites it, which is why onDestroy compares it with this
     * instance's own layout before detaching the view.
     */
    private static FrameLayout naviscene;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in Papago.activities; onDestroy removes this instance again.
        Papago.activities.add(this);

        // Runs before setContentView and before the resize below, which reads PapagoJNI.width and
        // PapagoJNI.height.
        PapagoJNI.GetDisplayPixels(PapagoJNI.mActivity.computeDisplaySize());
        PapagoJNI.jniUpdateLayout();
        setContentView(R.layout.mapview);

        naviscene = (FrameLayout)findViewById(R.id.framelayout_mapview);

        BmpNaviScene = new BitmapView(this);

        //set to layout
        naviscene.addView(BmpNaviScene,
                new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.FILL_PARENT,
                        ViewGroup.LayoutParams.FILL_PARENT));

        // The view is sized from PapagoJNI's dimensions rather than from the layout, then resumed
        // before navigation starts.
        BmpNaviScene.resize(PapagoJNI.width,PapagoJNI.height);
        BmpNaviScene.resume();
        PapagoJNI.Jni_StartNavigation();

    }


    @Override
    public void onDestroy(){

        super.onDestroy();

        Papago.activities.remove(this);

        // Removes the static view only while the static container still belongs to this instance.
        if (naviscene == findViewById(R.id.framelayout_mapview)) {
            naviscene.removeView(BmpNaviScene);
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Both volume keys adjust the music stream, show the system volume UI and play a sound;
        // returning true consumes the key.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP){
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN){
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK){
            // Back is consumed and sent to the native side, so it does not take the default
            // Activity back behaviour.
            PapagoJNI.Jni_GoGPSStatus();
            return true;
        }else if (keyCode == KeyEvent.KEYCODE_MENU){
            // Menu repeats the navigation start made at the end of onCreate.
            PapagoJNI.Jni_StartNavigation();
            return true;
        }

        // Any other key keeps the default Activity handling.
        return super.onKeyDown(keyCode, event);

    }


}
