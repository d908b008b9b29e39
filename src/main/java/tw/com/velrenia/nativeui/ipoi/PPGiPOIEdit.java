/*
 * Provides an Android screen for editing one saved POI record. The record arrives as a serialized
 * intent extra, and its name, address, phone, comment, category and visibility fill the form.
 * Photos are tracked as bare file names in three lists: the names shown, the names marked deleted,
 * and the names added this session. The flipper is rebuilt from those lists by reloadPhotos.
 * Nothing is written until the save dialog is confirmed; it then removes deleted photo files and
 * rows, updates the record locally and in the native layer, and registers the new photos with the
 * GoLife POI content provider. A shared modified flag decides whether Back asks to save.
 */
package tw.com.velrenia.nativeui.ipoi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.pelnevan.PapagoJNI;
import com.ixretix.M11General.R;
import com.ixretix.Papago;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import tw.com.velrenia.storage.PathConstants;
import tw.com.velrenia.storage.FileUtil;
import tw.com.velrenia.storage.StorageHelper;
import tw.com.velrenia.ipoi.LocalProfilePoiGpsDataData;
import tw.com.velrenia.ipoi.ipoiController;
import tw.com.velrenia.ipoi.ipoiDBInfo;
import tw.com.velrenia.log.HelperUtil;
import tw.com.velrenia.nativeui.PPGBaseActionBarActivity;
import tw.com.velrenia.nativeui.Utility;
import tw.com.velrenia.nativeui.ppgclass.javaSIPOIInfo;
import tw.com.velrenia.ultima.model.Label;

public class PPGiPOIEdit extends PPGBaseActionBarActivity {

	/**
	 * Form fields bound in onCreate; their text is copied back into poiRecord only when the save
	 * dialog is confirmed.
	 */
	EditText nameEdit, addressEdit, telEdit, typeEdit, commentEdit;
	ImageView categoryIcon;
	EditText visibilityEdit;
	ViewFlipper photoFlipper;
	/**
	 * Not read or written by any code in this class.
	 */
	int pendingAction = 0;
	/**
	 * Filled from the intent by loadPoiFields, and edited in place by the visibility and category
	 * pickers and by the save path.
	 */
	LocalProfilePoiGpsDataData poiRecord = null;
	private GestureDetector gestureDetector = null;
	/**
	 * File names, not full paths, in flipper order, so index i here is flipper child i; a full
	 * path is resolved through FileUtil.findCachedFile each time it is needed.
	 */
	ArrayList<String> photoPaths = new ArrayList<>();
	/**
	 * File names marked for removal; they are hidden from the flipper at once, but files and
	 * provider rows are removed only when the save is confirmed.
	 */
	ArrayList<String> deletedPhotos = new ArrayList<>();
	/**
	 * File names of photos taken or picked this session, already resized into photoDir/LocalID/;
	 * they are registered with the provider only on save.
	 */
	ArrayList<String> newPhotos = new ArrayList<>();
	int screenWidth = 0;

	/**
	 * Set by the text watcher, photo changes and category changes; reset after the form is first
	 * filled. While true, Back opens the save dialog instead of closing.
	 */
	boolean modified = false;
	/**
	 * Lets DeleteShowPhoto skip indexing into an empty photoPaths.
	 */
	boolean noPhotos = false; // true when no photo is shown

	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog.
	 */
	private final int deleteDialogId = 1001;
	private final int saveDialogId = 1002;

	String tempPhotoDir = null; // temp photo save here.
	String photoDir = null;	// copy files to here
	String servicePhotoDir = null;	// photo folder reported by the GoLife POI provider

	/**
	 * The only permission request code used, so onRequestPermissionsResult does not check it.
	 */
	private final int permissionRequestCode = 1;
	private final int takePhotoRequestCode = 7878;
	private final int layerRequestCode = 7879;
	private final int pickPhotoRequestCode = 7810; 

	/**
	 * Set when a photo is taken or picked and read back in onActivityResult, which must see the
	 * same name to find the resized file.
	 */
	private String currentPhotoName = "";
	private ProgressDialog progressDialog = null;

	/**
	 * On the provider's OK broadcast the photo list is rebuilt, so rows written by a sync show up
	 * in the flipper; the Start broadcast is ignored.
	 */
	private BroadcastReceiver syncReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The action is compared without regard to case; any other action falls through with
			// no effect.
			if(intent.getAction().equalsIgnoreCase("com.goyourlife.syncpoi.GoLifePoiProvider_Start_"))
			{
				// nothing to do when the sync starts
			}
			else if(intent.getAction().equalsIgnoreCase("com.goyourlife.syncpoi.GoLifePoiProvider_OK_"))
			{
				try {
					reloadPhotos();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.s1_ipoiedit);

		// Both folders are under storage path 1L; tmp receives raw camera output,
		// GoLifePhoto/<LocalID>/ receives the resized copies.
		tempPhotoDir = StorageHelper.getStoragePath(1L, PPGiPOIEdit.this) + PathConstants.SEPARATOR + "tmp" + PathConstants.SEPARATOR;
		photoDir = StorageHelper.getStoragePath(1L, PPGiPOIEdit.this) + PathConstants.SEPARATOR + "GoLifePhoto" + PathConstants.SEPARATOR;

		// If the provider returns no row, servicePhotoDir stays null and is passed to FileUtil.findCachedFile
		// as null.
		Cursor cursor = PPGiPOIEdit.this.getContentResolver().query(Uri.parse("content://com.goyourlife.syncpoi.GoLifePoiProvider/QUERY_SAVE_FOLDER"), null, null, null, null);
		// Queried once here, so a folder the provider reports later is not seen until the screen
		// is recreated.
		servicePhotoDir = null;
		if(cursor != null) {
			if(cursor.moveToFirst()) {
				servicePhotoDir = cursor.getString(0);
			}
			cursor.close();
		}

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;

		nameEdit = (EditText) findViewById(R.id.ipoieditname);
		addressEdit = (EditText) findViewById(R.id.ipoieditaddr);
		telEdit = (EditText) findViewById(R.id.ipoiedittel);
		typeEdit = (EditText) findViewById(R.id.ipoiedittype);
		commentEdit = (EditText) findViewById(R.id.ipoieditcomm);
		categoryIcon = (ImageView) findViewById(R.id.mypoiicontel);
		visibilityEdit = (EditText) findViewById(R.id.ipoiVisibility);

		// Watchers are attached before loadPoiFields, so the setText calls made while filling the
		// form also set modified; loadPoiFields clears it again at the end.
		nameEdit.addTextChangedListener(changeWatcher);
		addressEdit.addTextChangedListener(changeWatcher);
		telEdit.addTextChangedListener(changeWatcher);
		addressEdit.addTextChangedListener(changeWatcher);
		commentEdit.addTextChangedListener(changeWatcher);
		visibilityEdit.addTextChangedListener(changeWatcher);

		photoFlipper = (ViewFlipper) findViewById(R.id.viewFlipper_Photo);
		// Starts each screen with no added photos.
		newPhotos.clear();

		try {
			// Must follow the findViewById calls, because it writes into the edit fields and the
			// flipper.
			loadPoiFields();
		} catch (IOException e) {
			e.printStackTrace();
		}

		getSupportActionBar().setTitle(R.string.ids_ipoi_title);
	}

	/**
	 * Offers three visibility levels; choice 0, 1 and 2 store 0, 100 and 200 into the record and
	 * show the matching label. The stored value reaches the database only through the save dialog.
	 */
	public void ChangeVisibility(View v) {
		ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.Theme_PapagoPOIEDIT);
		CharSequence[] list = { 	getResources().getString(R.string.ids_ipoi_VisPublic),
				getResources().getString(R.string.ids_ipoi_VisFriend),
				getResources().getString(R.string.ids_ipoi_VisJustMe)
		};
		ArrayAdapter adapter = new ArrayAdapter(ctw, android.R.layout.simple_list_item_1, list);
		AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
		builder.setTitle(getResources().getString(R.string.ids_ipoi_VisibilitySet));
		builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				switch(which)
				{
					case 0:
					{
						// Changing visibility does not set modified itself; the setText below
						// fires the text watcher, which does.
						poiRecord.PoiData.visibility = 0;
						visibilityEdit.setText(getResources().getString(R.string.ids_ipoi_VisPublic));
						break;
					}
					case 1:
					{
						poiRecord.PoiData.visibility = 100;
						visibilityEdit.setText(getResources().getString(R.string.ids_ipoi_VisFriend));
						break;
					}
					case 2:
					{
						poiRecord.PoiData.visibility = 200;
						visibilityEdit.setText(getResources().getString(R.string.ids_ipoi_VisJustMe));
						break;
					}
				}
			}
		});
		builder.setNegativeButton(getResources().getString(R.string.alert_dialog_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Lets the user pick camera or album. Camera needs the CAMERA permission first; album opens
	 * the system picker. Both paths end in onActivityResult, which resizes the chosen image into
	 * this POI's photo folder.
	 */
	public void doPickPhotoAction(View v) {
		ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.Theme_PapagoPOIEDIT);
		CharSequence[] list = {getResources().getString(R.string.ids_ipoi_Photo_Camera), getResources().getString(R.string.ids_ipoi_Photo_Album)};
		ArrayAdapter adapter = new ArrayAdapter(ctw, android.R.layout.simple_list_item_1, list);
		AlertDialog.Builder builder = new AlertDialog.Builder(ctw);

		HelperUtil.logDebug("PPGiPOIEdit","PhotoTempPath:" + tempPhotoDir);
		HelperUtil.logDebug("PPGiPOIEdit","PhotoSavePath:" + photoDir);
		HelperUtil.logDebug("PPGiPOIEdit","PhotoServicePackPath:" + servicePhotoDir);

		HelperUtil.logDebug("PPGiPOIEdit","getPackageName:" + getPackageName());
		HelperUtil.logDebug("PPGiPOIEdit","FEATURE_CAMERA:" + this.getPackageManager().hasSystemFeature("android.hardware.camera"));

		builder.setTitle(getResources().getString(R.string.ids_ipoi_Photo_Which));

		builder.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				switch(which) {
					case 0: {
						// Take photo
						if (checkCameraPermission() == PackageManager.PERMISSION_GRANTED) {
							Label label;
							label = new Label();
							label.first = "function";
							label.second = "mypoi_detailinfo_edit_addphoto_takephoto";
							PapagoJNI.Ultima_OOM_API.addBreadCrumb(label);

							takePhoto();
						} else {
							HelperUtil.logDebug("PPGiPOIEdit", "permissionCheck_CAMERA: -2");
						}
						break;
					}
					case 1: {
						// pick from album
						Label label;
						label = new Label();
						label.first = "function";
						label.second = "mypoi_detailinfo_edit_addphoto_album";
						PapagoJNI.Ultima_OOM_API.addBreadCrumb(label);

						// The name is fixed now, before the picker returns, because
						// onActivityResult writes the resized copy under currentPhotoName; for
						// example a pick at time 1700000000000 ms is saved as 1700000000000.jpg.
						currentPhotoName = System.currentTimeMillis() + ".jpg";
						Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
						startActivityForResult(pickIntent, pickPhotoRequestCode);
						break;
					}
				}
			}
		});

		builder.setNegativeButton(getResources().getString(R.string.alert_dialog_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Starts the camera app with the output set to tmp/<millis>.jpg. If the temp folder still does
	 * not exist after mkdirs, no camera intent is sent and nothing else happens.
	 */
	public void takePhoto() {
		File folder = new File(tempPhotoDir);
		if (!folder.exists()) {
			folder.mkdirs();
		}

		// save in temp folder before resize and copy.
		currentPhotoName = System.currentTimeMillis() + ".jpg";
		if (folder.exists()) {
			File file = new File(tempPhotoDir, currentPhotoName);
			Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

			Uri fileUri;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				// The authority is the package name plus ".fileprovider"; it must match the
				// provider declared for this package.
				fileUri = FileProvider.getUriForFile(PPGiPOIEdit.this, PPGiPOIEdit.this.getPackageName() + ".fileprovider", file);
				i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			}else{
				fileUri = Uri.fromFile(file);
			}

			// 設定intent的put extra output
			i.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);

			startActivityForResult(i, takePhotoRequestCode);
		}
	}

	/**
	 * Adds one row to the provider's photo table, keyed by this POI's LocalID and id, with just
	 * the file name as its path. Any failure is logged and swallowed, so the save goes on.
	 */
	void insertPhotoRecord(LocalProfilePoiGpsDataData tempPoiRecord, String fileName) {
		try {
			ContentValues value = new ContentValues();
			value.put("PHOTO_LID", tempPoiRecord.LocalID);
			value.put("PHOTO_PID", tempPoiRecord.PoiData.id);
			value.put("PHOTO_PATH", fileName);
			PPGiPOIEdit.this.getContentResolver().insert(Uri.parse("content://com.goyourlife.syncpoi.GoLifePoiProvider/PHOTO_INSERT_A_PHOTO"), value);
		} catch (Exception e) {
			Log.e("iPOI Sync", "AddPhoto:" + e.toString());
		}
	}

	/**
	 * Returns 0 when granted and -1 after asking for the permission; the caller compares the
	 * result with PERMISSION_GRANTED, which is 0.
	 */
	private int checkCameraPermission() {
		HelperUtil.logDebug("PPGiPOIEdit","permissionCheck_CAMERA");
		int permissionCheck_CAMERA = ContextCompat.checkSelfPermission(this, "android.permission.CAMERA");
		HelperUtil.logDebug("PPGiPOIEdit","permissionCheck_CAMERA:" + permissionCheck_CAMERA);

		if (permissionCheck_CAMERA != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.CAMERA"}, permissionRequestCode);
			return -1;
		} else {
			return 0;
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		HelperUtil.logDebug("startup", "onRequestPermissionsResult:" + grantResults.length + " Code:" + requestCode);
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			takePhoto();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		//判斷是否成功
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case takePhotoRequestCode:
					// The capture in tmp/ is scaled to at most 800 by 800 into
					// photoDir/<LocalID>/<name>. On failure the name is not added and modified
					// stays as it was.
					boolean resizeResult = Utility.resizeBitmapFile(PPGiPOIEdit.this, tempPhotoDir + currentPhotoName, photoDir + poiRecord.LocalID + PathConstants.SEPARATOR + currentPhotoName, 800, 800);
					if (!resizeResult) {
						Toast.makeText(PPGiPOIEdit.this, getString(R.string.ids_ipoi_TakePhothFailed), Toast.LENGTH_LONG).show();
						return;
					}
					// Only the file name is kept; reloadPhotos finds the file again through
					// FileUtil.findCachedFile.
					newPhotos.add(currentPhotoName);
					modified = true;
					try {
						reloadPhotos();
					} catch (IOException e) {
						e.printStackTrace();
					}
					break;

				case layerRequestCode:
					// The layer list returns the chosen category id in the poilayer extra.
					int lid = data.getExtras().getInt("poilayer");
					// modified is set only when the id differs, so choosing the current category
					// again does not prompt on Back.
					if (poiRecord.PoiData.category.id != lid) {
						modified = true;
					}

					poiRecord.PoiData.category.id = lid;
					// The icon is looked up by name from the id, padded to four digits; category 7
					// gives drawable ipoi_0007.
					categoryIcon.setBackgroundResource(getResources().getIdentifier(String.format("ipoi_%04d", poiRecord.PoiData.category.id), "drawable", getPackageName()));
					// The id is used as an index into CategoryStr, so it must be within that
					// array's bounds.
					typeEdit.setText(ipoiDBInfo.CategoryStr[poiRecord.PoiData.category.id]);
					break;

				case pickPhotoRequestCode:
					Uri originalUri = data.getData();
					// Get image info
					String[] filePathColumn = {MediaStore.Images.Media.DATA};
					// The picked content URI is resolved to a file path through the MediaStore
					// DATA column; the cursor is closed whether or not a row came back.
					Cursor cursor = getContentResolver().query(originalUri, filePathColumn, null, null, null);
					String pickPhotoPath = null;
					if (cursor != null) {
						if (cursor.moveToFirst() && cursor.getColumnIndex(filePathColumn[0]) >= 0)
							pickPhotoPath = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
						cursor.close();
					}

					// A missing or null DATA path shows an alert, and no photo is added.
					if (pickPhotoPath == null) {
						AlertDialog adlg = Papago.buildAlertDialog(PPGiPOIEdit.this, null, getString(R.string.ids_ipoi_ImagePathNull));
						adlg.show();
						return;
					}

					// The picked file is resized into the same folder and under the same naming
					// scheme as a camera photo, using the name chosen when the picker was opened.
					resizeResult = Utility.resizeBitmapFile(PPGiPOIEdit.this, pickPhotoPath, photoDir + poiRecord.LocalID + PathConstants.SEPARATOR + currentPhotoName, 800, 800);
					if (!resizeResult) {
						AlertDialog adlg = Papago.buildAlertDialog(PPGiPOIEdit.this, null, getString(R.string.ids_ipoi_SelectPhothFailed));
						adlg.show();
						return;
					}

					newPhotos.add(currentPhotoName);
					modified = true;
					try {
						reloadPhotos();
					} catch (IOException e) {
						e.printStackTrace();
					}
					break;
			}
		}
	}

	/**
	 * Matches without regard to case, the same way the save path matches deleted names.
	 */
	boolean isDeletedPhoto(String filename) {
		for (int i = 0; i < deletedPhotos.size(); i++) {
			if (filename.equalsIgnoreCase(deletedPhotos.get(i))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Rebuilds photoPaths and the flipper in a fixed order: the record's own photos, then
	 * upload-list rows for this LocalID, then newPhotos. A photo is listed only if FileUtil.findCachedFile
	 * finds its file and it is not marked deleted. Index i in photoPaths matches flipper child i,
	 * and DeleteShowPhoto depends on that.
	 */
	void reloadPhotos() throws IOException {
		// The flipper is emptied as well, so its children and photoPaths are rebuilt together and
		// keep the same order.
		photoPaths.clear();

		noPhotos = false;
		photoFlipper.removeAllViews();

		// load default photo
		for (int i = 0; i < poiRecord.PoiData.mapPointUnitArray.size(); i++) {
			String iPOIPhoto = poiRecord.PoiData.mapPointUnitArray.get(i).mediaUrl;
			// Keeps only the text after the last slash; a mediaUrl of a/b/123.jpg gives 123.jpg,
			// and one with no slash is used whole.
			String photoFileName = iPOIPhoto.substring(iPOIPhoto.lastIndexOf("/") + 1, iPOIPhoto.length());

			// A photo whose file cannot be found in the POI folder or the service folder is left
			// out of the list.
			String defaultPhotoPath = FileUtil.findCachedFile(photoFileName, "GoLifePhoto" + PathConstants.SEPARATOR + poiRecord.LocalID, servicePhotoDir, PPGiPOIEdit.this);
			if (defaultPhotoPath != null) {
				if (!isDeletedPhoto(photoFileName)) {
					photoPaths.add(photoFileName);
				}
			}
		}

		// The upload list holds rows for every POI, so each row is filtered by its PHOTO_LID.
		Cursor photolist = ipoiController.QueryUpPhotoList(PPGiPOIEdit.this);
		if (photolist != null) {
			photolist.moveToFirst();

			for (int i = 0; i < photolist.getCount(); i++) {
				// The integer id is turned into text to compare with the string LocalID; PHOTO_LID
				// 42 matches LocalID "42".
				if (String.valueOf(photolist.getInt(photolist.getColumnIndex("PHOTO_LID"))).equalsIgnoreCase(poiRecord.LocalID)) {
					String addPhoto = photolist.getString(photolist.getColumnIndex("PHOTO_PATH"));
					String addUpPhotoPath = FileUtil.findCachedFile(addPhoto, "GoLifePhoto" + PathConstants.SEPARATOR + poiRecord.LocalID, servicePhotoDir, PPGiPOIEdit.this);
					if (addUpPhotoPath != null) {
						if (!isDeletedPhoto(addPhoto)) {
							photoPaths.add(addPhoto);
						}
					}
					// The cursor moves to the next row on both branches, so each of the getCount
					// rows is read once.
					photolist.moveToNext();
					continue;
				}
				photolist.moveToNext();
			}
			photolist.close();
		}

		// add new photos
		for (int i = 0; i < newPhotos.size(); i++) {
			// New photos come last, after the record's own photos and the upload-list rows.
			String newPhotoPath = FileUtil.findCachedFile(newPhotos.get(i), "GoLifePhoto" + PathConstants.SEPARATOR + poiRecord.LocalID, servicePhotoDir, PPGiPOIEdit.this);
			if (newPhotoPath != null) {
				if (!isDeletedPhoto(newPhotos.get(i))) {
					photoPaths.add(newPhotos.get(i));
				}
			}
		}

		// add an image view per photo
		try {
			for (int i = 0; i < photoPaths.size(); i++) {
				ImageView imageView = new ImageView(this);
				// Each thumbnail is read scaled to 240 by 240 from the path resolved again here,
				// so photoPaths alone decides which files are shown.
				imageView.setImageBitmap(Utility.readBmpResized(PPGiPOIEdit.this, FileUtil.findCachedFile(photoPaths.get(i), "GoLifePhoto" + PathConstants.SEPARATOR + poiRecord.LocalID, servicePhotoDir, PPGiPOIEdit.this), 240, 240));
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);

				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
				this.photoFlipper.addView(imageView, lp);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		if(photoPaths.size()>0) {
			findViewById(R.id.ll_content_photo_info).setVisibility(View.VISIBLE);

			// A touch opens the displayed photo in an external viewer. Returning false leaves the event
			// unconsumed.
			this.photoFlipper.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					Intent intent = new Intent();
					intent.setAction(android.content.Intent.ACTION_VIEW);
					// The displayed child index is used as an index into photoPaths, which relies
					// on the two being built in the same order.
					File file = new File(FileUtil.findCachedFile(photoPaths.get(photoFlipper.getDisplayedChild()), "GoLifePhoto" + PathConstants.SEPARATOR + poiRecord.LocalID, servicePhotoDir, PPGiPOIEdit.this));
					intent.setDataAndType(Uri.fromFile(file), "image/jpg");
					startActivity(intent);
					return false;
				}
			});
		}
		else{
			noPhotos = true;
			findViewById(R.id.ll_content_photo_info).setVisibility(View.GONE);

			// With no photos the touch listener is removed, so photoPaths is never read on an
			// empty list.
			this.photoFlipper.setOnTouchListener(null);
		}
	}

	/**
	 * Marks the shown photo as deleted and rebuilds the flipper without it; the file and any
	 * provider row are removed only if the save is then confirmed.
	 */
	public void DeleteShowPhoto(View v) throws IOException {
		if (noPhotos) {
			Toast.makeText(this, getString(R.string.ids_ipoi_NoPhoto), Toast.LENGTH_LONG).show();
		} else
		{
			// The displayed child index picks the entry from photoPaths, using the same index
			// match the touch listener relies on.
			deletedPhotos.add(photoPaths.get(this.photoFlipper.getDisplayedChild()));
			modified = true;
			reloadPhotos();
		}
	}

	/**
	 * Slides to the next photo; ViewFlipper wraps from the last child to the first.
	 */
	public void ShowNextPhoto(View v) {
		Animation in = AnimationUtils.loadAnimation(this, R.anim.push_left_in);
		Animation out = AnimationUtils.loadAnimation(this, R.anim.push_left_out);

		photoFlipper.setInAnimation(in);
		photoFlipper.setOutAnimation(out);
		photoFlipper.showNext();
	}

	/**
	 * Slides to the previous photo; ViewFlipper wraps from the first child to the last.
	 */
	public void ShowPreviousPhoto(View v) {
		Animation in = AnimationUtils.loadAnimation(this, R.anim.push_right_in);
		Animation out = AnimationUtils.loadAnimation(this, R.anim.push_right_out);

		photoFlipper.setInAnimation(in);
		photoFlipper.setOutAnimation(out);
		photoFlipper.showPrevious();
	}

	/**
	 * Refreshes the native layer list before opening the layer picker with the current category;
	 * the pick comes back through onActivityResult under layerRequestCode.
	 */
	public void ChangeType(View v) {
		PapagoJNI.MyPOILayerItems.clear();
		PapagoJNI.Jni_GetMyPOILayerResutlList();
		Intent i = new Intent();
		i.setClass(this, PPGiPOILayerList.class);
		i.putExtra("layer", poiRecord.PoiData.category.id);
		i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(i, layerRequestCode);
	}

	public void DeletePoi(View view) {
		showDialog(deleteDialogId);
	}

	/**
	 * Fills the form from the intent's LocalProfilePoiGpsDataData extra; the extra must be
	 * present, since every line below reads poiRecord. Visibility 200 and 100 map to their labels,
	 * and any other value shows as public.
	 */
	void loadPoiFields() throws IOException {
		poiRecord = (LocalProfilePoiGpsDataData) this.getIntent().getSerializableExtra("LocalProfilePoiGpsDataData");

		nameEdit.setText(poiRecord.PoiData.name);
		addressEdit.setText(poiRecord.PoiData.address);
		telEdit.setText(poiRecord.PoiData.tel);
		commentEdit.setText(poiRecord.PoiData.description);
		typeEdit.setText(ipoiDBInfo.CategoryStr[poiRecord.PoiData.category.id]);
		categoryIcon.setBackgroundResource(getResources().getIdentifier(String.format("ipoi_%04d", poiRecord.PoiData.category.id), "drawable", getPackageName()));

		if (poiRecord.PoiData.visibility == 200) {
			visibilityEdit.setText(getResources().getString(R.string.ids_ipoi_VisJustMe));
		} else if (poiRecord.PoiData.visibility == 100) {
			visibilityEdit.setText(getResources().getString(R.string.ids_ipoi_VisFriend));
		} else {
			visibilityEdit.setText(getResources().getString(R.string.ids_ipoi_VisPublic));
		}

		// Must run after poiRecord is set, since the photo lookups use its LocalID and photo list.
		reloadPhotos();

		// Clears the flag the text watcher set while the fields above were filled, so an untouched
		// form closes without asking.
		modified = false;

		// mkdir makes one level only, so the GoLifePhoto folder is made before the per-POI folder
		// inside it that the resize calls write into.
		File f = new File(photoDir);
		if (!f.exists()) {
			f.mkdir();
		}
		f = new File(photoDir + poiRecord.LocalID);
		if (!f.exists()) {
			f.mkdir();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (modified) {
				showDialog(saveDialogId);
				return true;
			} else {
				finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Takes this screen out of the app's shared activity list when it is destroyed.
		Papago.activities.remove(this);
		System.gc();
	}

	@Override
	public void onResume() {
		super.onResume();
		System.gc();
	}

	@Override
	public void onPause() {
		super.onPause();
		System.gc();
	}

	@Override
	public void onStop() {

		super.onStop();
		System.gc();
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		// The configuration change is handled here, so the activity is not recreated and the form
		// keeps its state.
		super.onConfigurationChanged(null);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case deleteDialogId: {
				dialog =
						new AlertDialog.Builder(this)
								.setIcon(R.drawable.icon_logo)
								.setTitle(R.string.app_name)
								.setMessage(getResources().getString(R.string.alert_dialog_deletepoi))
								.setPositiveButton(R.string.alert_dialog_ok,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface dialog, int which) {
												// Confirming delete records a breadcrumb, marks the
												// POI deleted in the local store, updates the native
												// side with layer 0 and the flag true, then closes
												// with result code 123.
												Label label;
												label = new Label();
												label.first = "function";
												label.second = "navi_mypoi_detailinfo_edit_delete";
												PapagoJNI.Ultima_OOM_API.addBreadCrumb(label);
												// status 2: delete
												ipoiController.UpdatePOIStatus(2, null, poiRecord.LocalID, PPGiPOIEdit.this);

												javaSIPOIInfo sipoi = new javaSIPOIInfo();
												sipoi.LocalID = Integer.valueOf(poiRecord.LocalID);
												sipoi.nLayerIndex = 0;

												PapagoJNI.Jni_UpdatePoiByData(sipoi, true);
												dialog.dismiss();

												setResult(123);
												finish();
											}
										}).setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								}).create();
			}
			break;
			case saveDialogId:
				dialog =
						new AlertDialog.Builder(this)
								.setIcon(R.drawable.icon_logo)
								.setTitle(R.string.ids_native_mypoiedit_alert_title)
								.setMessage(getResources().getString(R.string.ids_native_mypoiedit_alert))
								.setPositiveButton(R.string.alert_dialog_ok,
										new DialogInterface.OnClickListener() {
											// Save runs in this order: category remap, copy form
											// text into the record, remove deleted photos, local
											// update, native update, then register new photos. Any
											// exception shows the save error text in a toast and
											// skips the rest, so the screen stays open.
											public void onClick(DialogInterface dialog, int which) {
												try {
													// update category group: category 9 is moved to 6 and category 10 to 8 in all POIs.
													if (PPGiPOIEdit.this.poiRecord.PoiData.category.id == 9) {
														List<LocalProfilePoiGpsDataData> poiList = new ArrayList<LocalProfilePoiGpsDataData>();
														poiList = ipoiController.GetAllPoiList(false, true, 0, PPGiPOIEdit.this);
														for (int i = 0; i < poiList.size(); i++) {
															ipoiController.ChangePoiCategoryIdToOther(poiList, 9, 6, PPGiPOIEdit.this);
														}
													}

													if (poiRecord.PoiData.category.id == 10) {
														List<LocalProfilePoiGpsDataData> poiList = new ArrayList<LocalProfilePoiGpsDataData>();
														poiList = ipoiController.GetAllPoiList(false, true, 0, PPGiPOIEdit.this);
														for (int i = 0; i < poiList.size(); i++) {
															ipoiController.ChangePoiCategoryIdToOther(poiList, 10, 8, PPGiPOIEdit.this);
														}
													}

													// Only these four texts are copied here; visibility
													// and category were written into the record when
													// they were chosen.
													poiRecord.PoiData.name = nameEdit.getText().toString();
													poiRecord.PoiData.address = addressEdit.getText().toString();

													poiRecord.PoiData.tel = telEdit.getText().toString();
													poiRecord.PoiData.description = commentEdit.getText().toString();

													// delete photos
													for (int i = poiRecord.PoiData.mapPointUnitArray.size() - 1; i >= 0; i--) {
														// check if default photo in delete list
														String iPOIPhoto = poiRecord.PoiData.mapPointUnitArray.get(i).mediaUrl;
														String photoFileName = iPOIPhoto.substring(iPOIPhoto.lastIndexOf("/") + 1, iPOIPhoto.length());
														for (int j = 0; j < deletedPhotos.size(); j++) {
															if (photoFileName.equalsIgnoreCase(deletedPhotos.get(j))) {
																poiRecord.PoiData.mapPointUnitArray.remove(i);

																// The file is removed from photoDir/<LocalID>/ by
																// name; the service folder is not touched here.
																File photoFile = new File(photoDir + poiRecord.LocalID
																		+ PathConstants.SEPARATOR + photoFileName);
																photoFile.delete();
															}
														}
													}

													Cursor photolist = ipoiController.QueryUpPhotoList(PPGiPOIEdit.this);
													if(photolist != null){
														photolist.moveToFirst();

														for(int i=0;i<photolist.getCount();i++)
														{
															// As in reloadPhotos, rows for other POIs are
															// skipped, and the cursor moves on in both branches.
															if(String.valueOf(photolist.getInt(photolist.getColumnIndex("PHOTO_LID"))).equalsIgnoreCase(poiRecord.LocalID))
															{
																String addPhoto = photolist.getString(photolist.getColumnIndex("PHOTO_PATH"));
																for (int i2 = 0; i2 < deletedPhotos.size(); i2++) {
																	if (addPhoto.equalsIgnoreCase(deletedPhotos.get(i2))) {
																		// Removes the provider row by file name alone, then
																		// the matching file in this POI's folder.
																		ipoiController.DeletePhotoListByFileName(addPhoto, PPGiPOIEdit.this);

																		File photoFile = new File(photoDir + poiRecord.LocalID
																				+ PathConstants.SEPARATOR + addPhoto);
																		photoFile.delete();
																	}
																}
																photolist.moveToNext();
															}
															else{
																photolist.moveToNext();
															}
														}
														photolist.close();
													}

													// drop deleted ones from the new photos
													for (int i = newPhotos.size() - 1; i >= 0; i--) {
														for (int j = 0; j < deletedPhotos.size(); j++) {
															if (newPhotos.get(i).equalsIgnoreCase(deletedPhotos.get(j))) {
																// delete photofile
																File photoFile = new File(photoDir + poiRecord.LocalID
																		+ PathConstants.SEPARATOR + newPhotos.get(i));
																photoFile.delete();
																newPhotos.remove(i);
																break;
															}
														}
													}

													// 1. update locally first (status 3: update)
													ipoiController.UpdatePOIByLocalProfilePoiGpsDataData(poiRecord, 3, PPGiPOIEdit.this);

													// 2. update in kernel
													javaSIPOIInfo sipoi = new javaSIPOIInfo();
													sipoi.LocalID = Integer.valueOf(poiRecord.LocalID);
													// The category id is narrowed to a byte for the
													// native call; ids above 127 would wrap.
													sipoi.nLayerIndex = (byte) poiRecord.PoiData.category.id.intValue();

													PapagoJNI.Jni_UpdatePoiByData(sipoi, false);

													// add photos
													for (int i = 0; i < newPhotos.size(); i++) {
														// Only new photos whose resized file still exists
														// get a provider row, so a failed or removed copy is
														// skipped.
														File photoFile = new File(photoDir + poiRecord.LocalID + PathConstants.SEPARATOR + newPhotos.get(i));
														if (photoFile.exists()) {
															insertPhotoRecord(poiRecord, newPhotos.get(i));
														}
													}

													dialog.dismiss();
													// The same result code 123 is used after a delete
													// and after a save.
													setResult(123);
													finish();
												} catch (Exception err) {
													Toast.makeText(PPGiPOIEdit.this, getString(R.string.ids_ipoi_SaveError) + err.toString(), Toast.LENGTH_LONG).show();
													err.printStackTrace();
												}
											}
										})
								.setNegativeButton(R.string.alert_dialog_cancel,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface dialog, int which) {
												// Cancel discards all edits and closes the screen;
												// photos already resized into the POI folder stay on
												// disk.
												dialog.dismiss();
												finish();
											}
										}).create();
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add("DeletePOI")
				.setIcon(R.drawable.voicecommand_stop)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		menu.add("SavePOI")
				.setIcon(R.drawable.save)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		menu.add("AddPhoto")
				.setIcon(R.drawable.takepicture)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		String sTag = item.getTitle().toString();

		if (sTag.equalsIgnoreCase("AddPhoto")) {
			doPickPhotoAction(null);
		} else if (sTag.equalsIgnoreCase("SavePOI")) {
			showDialog(saveDialogId);
		} else {
			// Delete POI
			DeletePoi(null);
		}

		return false;
	}

	/**
	 * Every edit to a watched field sets modified, so Back prompts even if the text is typed back
	 * to its old value.
	 */
	TextWatcher changeWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			modified = true;
		}
	};
}
