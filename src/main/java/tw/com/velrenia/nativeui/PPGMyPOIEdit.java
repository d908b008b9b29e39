/*
 * Shows an edit form for one saved point of interest, received as the serialized "mypoiobj" extra,
 * and writes edits back through the PapagoJNI save and update calls. showData fills the form.
 * Tapping the icon or the type opens PPGMyPOILayerList, and onActivityResult applies the chosen
 * layer, icon and type name; layers 4 and 5 mark the point as home or office. When another entry
 * already holds that role, ShowConfirmDialog clears it across PapagoJNI.MyPOIDataItems before
 * saveHomeOffice assigns it here. Layer edits and text comparisons both set the shared isChange
 * flag, and closethis hands it back to the caller.
 */
package tw.com.velrenia.nativeui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnevan.PapagoJNI;
import com.ixretix.M11General.R;
import com.ixretix.Papago;

import tw.com.velrenia.nativeui.ppgclass.javaSMyPOIInfo;

public class PPGMyPOIEdit extends PPGBaseActivity {

    int n_oldLayer = 0;
    /**
     * Point being edited, deserialized from the launching intent in showData; every text save and
     * layer change writes into this object.
     */
    javaSMyPOIInfo objs;
    /**
     * Becomes true once any edit is detected or applied and is only reset in onCreate, so a layer
     * change alone keeps it true.
     */
    boolean isChange;

    /**
     * Reuses the intent that started this screen as the result, so the caller gets its own extras
     * back plus the isChange flag, always with RESULT_OK.
     */
    private void closethis() {
        getIntent().putExtra("isChange", isChange);
        this.setResult(RESULT_OK, getIntent());
        this.finish();
    }

    /**
     * nChangeType 0 means home and 1 means office; any other value leaves the dialog without a
     * message.
     */
    private void ShowConfirmDialog(final int nChangeType, final javaSMyPOIInfo objs)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch (nChangeType) {
            case 0: {
                // ishome
                builder.setMessage(R.string.ids_native_mypoi_ishome_alert);
            } break;
            case 1: {
                // isoffice
                builder.setMessage(R.string.ids_native_mypoi_isoffice_alert);
            } break;
            default:
                break;
        }

        builder.setTitle(R.string.ids_native_mypoiedit_alert_title);
        builder.setPositiveButton(R.string.ids_native_mypoiedit_alert_continue, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // clear the previous home / office entry before assigning it to this POI
                for (int i = 0; i < PapagoJNI.MyPOIDataItems.size(); i++) {
                    javaSMyPOIInfo poi_obj = PapagoJNI.MyPOIDataItems.get(i);
                    if (nChangeType == 0) {
                        if (poi_obj.nIsHome == 1) {
                            // The demoted entry falls back to layer 0 and takes that layer's icon
                            // and name; it is both updated and saved so the old role is not kept
                            // in storage.
                            poi_obj.nIsHome = 0;
                            poi_obj.nLayerIndex = 0;
                            poi_obj.nIconIndex = PapagoJNI.Jni_GetMyPOIIconIndex(poi_obj.nLayerIndex);
                            poi_obj.wszTypeName = PapagoJNI.Jni_GetMyPOILayerName(poi_obj.nLayerIndex);
                            PapagoJNI.Jni_UpdateMyPOI(poi_obj.nRecIndex, poi_obj);
                            PapagoJNI.Jni_SaveMyPOI(poi_obj);
                        }
                    } else if (nChangeType == 1) {
                        if (poi_obj.nIsOffice == 1) {
                            poi_obj.nIsOffice = 0;
                            poi_obj.nLayerIndex = 0;
                            poi_obj.nIconIndex = PapagoJNI.Jni_GetMyPOIIconIndex(poi_obj.nLayerIndex);
                            poi_obj.wszTypeName = PapagoJNI.Jni_GetMyPOILayerName(poi_obj.nLayerIndex);
                            PapagoJNI.Jni_UpdateMyPOI(poi_obj.nRecIndex, poi_obj);
                            PapagoJNI.Jni_SaveMyPOI(poi_obj);
                        }
                    }
                }
                // Runs after the loop, so entries that held the role are cleared before this point
                // takes it; saveHomeOffice also saves the typed text fields.
                saveHomeOffice(nChangeType);
                closethis();
            }
        });
        // Cancel closes without applying the new layer and without saving typed text, but isChange
        // may already be true and is still reported.
        builder.setNegativeButton(R.string.ids_native_mypoiedit_alert_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                closethis();
            }
        });
        builder.create().show();
    }

    /**
     * Sets the home or office flag and its fixed layer (4 or 5), derives icon and type name from
     * that layer, then saves everything, including the text fields, through saveData.
     */
    void saveHomeOffice(int changeType)
    {
        isChange = true;
        if (changeType == 0) {
            // home
            objs.nIsHome = 1;
            objs.nLayerIndex = 4;   // home index
        }
        else if (changeType == 1) {
            // office
            objs.nIsOffice = 1;
            objs.nLayerIndex = 5;   // office index
        }

        // Icon and name come from the native side for the new layer, so the stored record matches
        // its category.
        objs.nIconIndex = PapagoJNI.Jni_GetMyPOIIconIndex(objs.nLayerIndex);
        objs.wszTypeName = PapagoJNI.Jni_GetMyPOILayerName(objs.nLayerIndex);
        saveData();
    }

    /**
     * Unsaved-changes prompt raised by the back key; both buttons close the screen, but only the
     * save button writes the form first.
     */
    private void ShowDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.ids_native_mypoiedit_alert);
        builder.setTitle(R.string.ids_native_mypoiedit_alert_title);
        builder.setPositiveButton(R.string.ids_native_mypoiedit_alert_save, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                saveData();
                closethis();
            }
        });
        builder.setNegativeButton(R.string.ids_native_mypoiedit_alert_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                closethis();
            }
        });
        builder.create().show();
    }

    /**
     * Compares each of the four text fields with the values last stored in objs. It only ever sets
     * isChange to true, so an earlier layer change still counts. A null field in objs counts as
     * changed even when the box is empty, because equals(null) is false.
     */
    boolean isDataChange() {
        String str_temp = "";

        str_temp = ((EditText) findViewById(R.id.mypoieditname)).getText().toString();
        // The comparison is case-sensitive, so an edit that only changes letter case is detected
        // and saved.
        if (!str_temp.equals(objs.wszName)) {
            isChange = true;
        }

        str_temp = ((EditText) findViewById(R.id.mypoiedittel)).getText().toString();
        if (!str_temp.equals(objs.wszTel)) {
            isChange = true;
        }

        str_temp = ((EditText) findViewById(R.id.mypoieditaddr)).getText().toString();
        if (!str_temp.equals(objs.wszAddr)) {
            isChange = true;
        }

        str_temp = ((EditText) findViewById(R.id.mypoieditcomm)).getText().toString();
        if (!str_temp.equals(objs.wszNote)) {
            isChange = true;
        }

        return isChange;
    }

    /**
     * Copies all four fields, not just the changed ones. It then calls save and then update, keyed
     * by nRecIndex.
     */
    void saveData() {
        String str_temp = "";
        str_temp = ((EditText) findViewById(R.id.mypoieditname)).getText().toString();
        objs.wszName = str_temp;
        str_temp = ((EditText) findViewById(R.id.mypoiedittel)).getText().toString();
        objs.wszTel = str_temp;
        str_temp = ((EditText) findViewById(R.id.mypoieditaddr)).getText().toString();
        objs.wszAddr = str_temp;
        str_temp = ((EditText) findViewById(R.id.mypoieditcomm)).getText().toString();
        objs.wszNote = str_temp;

        PapagoJNI.Jni_SaveMyPOI(objs);
        PapagoJNI.Jni_UpdateMyPOI(objs.nRecIndex, objs);

    }

    /**
     * Clears the shared layer list and asks the native side to rebuild it before the picker reads
     * it in its getdata.
     */
    void openEditview() {
        PapagoJNI.MyPOILayerItems.clear();
        PapagoJNI.Jni_GetMyPOILayerResutlList();
        Intent mIntent = new Intent();
        mIntent.setClass(this, PPGMyPOILayerList.class);
        mIntent.putExtra("layer", objs.nLayerIndex);
        mIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // onActivityResult reads "poilayer" without checking this request code.
        startActivityForResult(mIntent, 4);
    }

    /**
     * Needs setContentView to have run, since every view is looked up by id.
     */
    void showData() {
        ((TextView) findViewById(R.id.mypoitxtname)).setText(getResources().getString(R.string.ids_native_mypoiedit_name));
        ((TextView) findViewById(R.id.mypoitxttype)).setText(getResources().getString(R.string.ids_native_mypoiedit_layer));
        ((TextView) findViewById(R.id.mypoitxttel)).setText(getResources().getString(R.string.ids_native_mypoiedit_tel));
        ((TextView) findViewById(R.id.mypoitxtaddr)).setText(getResources().getString(R.string.ids_native_mypoiedit_addr));
        ((TextView) findViewById(R.id.mypoitxtcomm)).setText(getResources().getString(R.string.ids_native_mypoiedit_note));

        // Everything below dereferences objs, so the launching intent must carry "mypoiobj".
        objs = (javaSMyPOIInfo)getIntent().getSerializableExtra("mypoiobj");

        ((EditText) findViewById(R.id.mypoieditname)).setText(objs.wszName);
        ImageView imageView = (ImageView) findViewById(R.id.mypoiicontel);
        // For example, icon index 12 becomes "mypoiicon_0012", which is looked up by name as a
        // drawable in the app package.
        String resource_name = String.format("mypoiicon_%04d", objs.nIconIndex);
        imageView.setImageResource(Papago.getAppContext().getResources().getIdentifier(resource_name, "drawable", Papago.getAppContext().getPackageName()));
        // The icon and the type text both open the same layer picker.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                openEditview();//from image->openeditview()
            }
        });

        TextView textView = (TextView) findViewById(R.id.mypoiedittype);
        textView.setText(objs.wszTypeName);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                openEditview();
            }
        });

        ((EditText) findViewById(R.id.mypoiedittel)).setText(objs.wszTel);
        ((EditText) findViewById(R.id.mypoieditaddr)).setText(objs.wszAddr);
        ((EditText) findViewById(R.id.mypoieditcomm)).setText(objs.wszNote);
    }

    /**
     * Back is consumed (returns true): if changes are detected the save prompt decides, otherwise
     * the screen closes at once.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean bret = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (isDataChange()) {
                    ShowDialog();
                } else {
                    closethis();
                }
                break;
            default:
                bret = super.onKeyDown(keyCode, event);
                break;
        }
        return bret;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Papago.activities.remove(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the removal in onDestroy, so the shared activity list holds this screen only
        // while it exists.
        Papago.activities.add(this);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.mypoi_edit);

        ((EditText) findViewById(R.id.mypoieditname)).setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
        ((EditText) findViewById(R.id.mypoiedittel)).setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
        ((EditText) findViewById(R.id.mypoieditaddr)).setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
        ((EditText) findViewById(R.id.mypoieditcomm)).setFilters(new InputFilter[]{new InputFilter.LengthFilter(64)});

        ((Button) findViewById(R.id.SavePoiBtn)).setText(R.string.ids_native_mypoiedit_alert_save);
        ((Button) findViewById(R.id.SavePoiBtn)).setOnClickListener(new OnSaveClickListener());

        showData();
        // The screen starts with no pending change, whatever showData did.
        isChange = false;
    }

    /**
     * Saves only when isDataChange reports a change, which also covers a pending layer change, and
     * closes in either case.
     */
    class OnSaveClickListener implements View.OnClickListener {
        @Override
        public void onClick(View arg0) {
            if (isDataChange()) {
                saveData();
            }
            closethis();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The picker returns its own intent with "poilayer"; picking the current layer again
        // changes nothing.
        Bundle bundle = data.getExtras();
        int layer = bundle.getInt("poilayer");
        if (objs.nLayerIndex == layer) {
            // no change
        }
        else {
            if (layer == 4 || layer == 5) { // detect if already exist.
                if (layer == 4) {
                    // When Jni_IsHome reports 1, the confirm dialog takes over and this method
                    // returns. The icon, label and isChange are then updated only if the user
                    // confirms, through saveHomeOffice.
                    int nHomePosition = PapagoJNI.Jni_IsHome();
                    if (nHomePosition == 1) {
                        ShowConfirmDialog(0, objs);
                        return;
                    }
                    objs.nIsHome = 1;
                }
                else if (layer == 5) {
                    int nOfficePosition = PapagoJNI.Jni_IsOffice();
                    if (nOfficePosition == 1) {
                        ShowConfirmDialog(1, objs);
                        return;
                    }
                    objs.nIsOffice = 1;
                }
            } else {
                // Any other layer clears both flags, so a former home or office becomes an
                // ordinary entry.
                objs.nIsHome = 0;
                objs.nIsOffice = 0;
            }

            isChange = true;
            // The cast to byte keeps the picker's values; the largest the picker returns, 63,
            // fits.
            objs.nLayerIndex = (byte)layer;
            objs.nIconIndex = PapagoJNI.Jni_GetMyPOIIconIndex(objs.nLayerIndex);
            objs.wszTypeName = PapagoJNI.Jni_GetMyPOILayerName(objs.nLayerIndex);
            // The icon and label are refreshed here, but nothing is stored until the save button
            // or the back prompt's save.
            ImageView img = ((ImageView) findViewById(R.id.mypoiicontel));
            String resource_name = String.format("mypoiicon_%04d", objs.nIconIndex);
            img.setImageResource(Papago.getAppContext().getResources().getIdentifier(resource_name, "drawable", Papago.getAppContext().getPackageName()));
            ((TextView) findViewById(R.id.mypoiedittype)).setText(objs.wszTypeName);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(null);
    }
}
