/*
 * Holds a fixed label and drawable for one quick-setting entry; toString yields the label.
 */
package tw.com.velrenia.nativeui;

import android.graphics.drawable.Drawable;

public class NaviQuickSettingItem {
    public final String text;
    public final Drawable icon;

    public NaviQuickSettingItem(String text, Drawable icon) {
        this.text = text;
        this.icon = icon;
    }

    /**
     * Detaches the drawable's callback; throws NullPointerException if built with a null icon.
     */
    public void CleanDrawable() {
        icon.setCallback(null);
    }

    @Override
    public String toString() {
        return text;
    }
}
