/*
 * Static helpers for loading and releasing Android bitmaps. The readBmp overloads decode from a
 * raw resource, a file path or a stream, using purgeable, input-shareable options and a
 * caller-chosen sample size; the resource overloads log failures and return null. The resized
 * loaders and resizeBitmapFile decode twice, first for bounds only and then with an integer sample
 * size taken from those bounds, and finally scale the result to fit inside the destination box
 * with the aspect ratio kept. resizeBitmapFile also applies the EXIF rotation and writes a JPEG.
 * The release helpers detach and recycle the bitmap behind an ImageView drawable or a view
 * background.
 */
package tw.com.velrenia.nativeui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

import tw.com.velrenia.log.HelperUtil;
import tw.com.velrenia.storage.FileUtil;

public class Utility {

    /**
     * With inNativeAlloc true, any exception leads to exactly one recursive retry with the flag
     * false, so a failure can cost two decode attempts, and only the second attempt logs and
     * returns null.
     */
    public static Bitmap readBmp(Context context, int resourceId, Bitmap.Config preferredConfig, int inSampleSize, Boolean inNativeAlloc) {       
        try {  
        	BitmapFactory.Options opt = new BitmapFactory.Options();
        	if(inNativeAlloc) {
        		// any reflection failure falls through to the retry without native allocation
        		Field field = BitmapFactory.Options.class.getField("inNativeAlloc");
        		field.setBoolean(opt, true);
        	}
        	opt.inPreferredConfig = preferredConfig;       
            opt.inPurgeable = true;       
            opt.inInputShareable = true;       
            opt.inSampleSize = inSampleSize;
            
            InputStream stream = context.getResources().openRawResource(resourceId);       
            Bitmap pic = BitmapFactory.decodeStream(stream, null, opt);       
            
            FileUtil.closeQuietly(stream);
            return pic;       
        } catch (Exception e) {  
        	if(inNativeAlloc) {
        		return readBmp(context, resourceId, preferredConfig, inSampleSize, false);
        	}
        	HelperUtil.logError("Papago", "ImageUtility Load bmp error " + e.toString());
            return null;       
        }    
    }
    
    /**
     * The String is opened as a file path, not as a resource: a missing file throws
     * FileNotFoundException to the caller, while a file that does not decode yields null from
     * decodeStream. The output is always ARGB_8888.
     */
    public static Bitmap readBmp(Context context, String resourceId, int inSampleSize) throws FileNotFoundException {       
        BitmapFactory.Options opt = new BitmapFactory.Options();

        opt.inPreferredConfig = Bitmap.Config.ARGB_8888;       
        opt.inPurgeable = true;       
        opt.inInputShareable = true;       
        opt.inSampleSize = inSampleSize;
        
        InputStream stream = new FileInputStream(resourceId);
        Bitmap pic = BitmapFactory.decodeStream(stream, null, opt);       
        FileUtil.closeQuietly(stream);
        
        return pic;
    }
    
    /**
     * The stream is not closed here; the caller owns it. Any exception is printed and the method
     * returns null.
     */
    public static Bitmap readBmp(Context context, InputStream stream, Bitmap.Config preferredConfig, int inSampleSize) {
    	
    	try{
    	   BitmapFactory.Options opt = new BitmapFactory.Options();       
           opt.inPreferredConfig = preferredConfig;       
           opt.inPurgeable = true;       
           opt.inInputShareable = true;       
           opt.inSampleSize = inSampleSize;

           Bitmap pic = BitmapFactory.decodeStream(stream, null, opt);
           return pic;
       }catch(Exception e){
    	   e.printStackTrace();
       }
       return null;    
    }

    /**
     * Same decode as the first overload, but without the native-allocation attempt or the retry.
     */
    public static Bitmap readBmp(Context context, int resourceId, Bitmap.Config preferredConfig, int inSampleSize) {       
        try {    	
            BitmapFactory.Options opt = new BitmapFactory.Options();       
            opt.inPreferredConfig = preferredConfig;       
            opt.inPurgeable = true;       
            opt.inInputShareable = true;       
            opt.inSampleSize = inSampleSize;
            
            InputStream stream = context.getResources().openRawResource(resourceId);       
            Bitmap pic = BitmapFactory.decodeStream(stream, null, opt);       
            
            FileUtil.closeQuietly(stream);
            return pic;       
        } catch (Exception e) {  
        	HelperUtil.logError("Papago", "ImageUtility Load bmp error " + e.toString());
            return null;       
        }    
    }
    
    public static final Bitmap readBmpResized(Context context,String imagePath,  int destWidth, int destHeight) throws IOException{
    	InputStream is = new FileInputStream(imagePath);
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// The bounds-only pass fills outWidth and outHeight without allocating pixels.
		opt.inJustDecodeBounds = true;
		Bitmap bitmap = BitmapFactory.decodeStream(is, null, opt);
		is.close();
		
		int sourceWidth = opt.outWidth;
		int sourceHeight = opt.outHeight;
		
		is = new FileInputStream(imagePath);
		opt = new BitmapFactory.Options();
		// Integer division picks the coarser axis. For example, 4000x3000 into 800x800 gives
		// max(5, 3) = 5, and the decoder may round that down to 4, giving 1000x750. A destination
		// larger than the source gives 0, which decodes at full size, and a zero destination
		// dimension throws ArithmeticException.
		opt.inSampleSize = Math.max(sourceWidth / destWidth, sourceHeight/ destHeight);
		bitmap = BitmapFactory.decodeStream(is, null, opt);
		is.close();
		
		Matrix m = new Matrix();
		RectF src = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
		RectF dest = new RectF(0, 0, destWidth, destHeight);
		// A CENTER fit gives both axes the smaller of the two ratios. For example, 1000x750 into
		// 800x800 gives 0.8, so the result is 800x600.
		m.setRectToRect(src, dest, Matrix.ScaleToFit.CENTER);
		float[] v = new float[9];
		m.getValues(v);
		// Only the scale entries are used, so the centring translation is dropped, and the int
		// cast truncates each product.
		Bitmap resized = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth() * v[Matrix.MSCALE_X]), (int)(bitmap.getHeight() * v[Matrix.MSCALE_Y]), true);
    	return resized;
    }
    
    public static final Bitmap readBmpResizedFromInputStream(Context context, InputStream is,  int destWidth, int destHeight){
    	byte[] data;
    	try {
    		// The whole stream is buffered so that the bounds pass and the sampled decode can read
    		// the same bytes; the stream itself is left open.
    		data = readAllBytes(is);
    	} catch (IOException e) {
    		HelperUtil.logError("Papago", "ImageUtility Load bmp error " + e.toString());
    		return null;
    	}
    	BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opt);
		
		int sourceWidth = opt.outWidth;
		int sourceHeight = opt.outHeight;
		
		opt = new BitmapFactory.Options();
		// Same sampling rule as readBmpResized: the larger of the two integer
		// source-to-destination ratios.
		opt.inSampleSize = Math.max(sourceWidth / destWidth, sourceHeight/ destHeight);
		bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, opt);
		
		Matrix m = new Matrix();
		RectF src = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
		RectF dest = new RectF(0, 0, destWidth, destHeight);
		m.setRectToRect(src, dest, Matrix.ScaleToFit.CENTER);
		float[] v = new float[9];
		m.getValues(v);
		Bitmap resized = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth() * v[Matrix.MSCALE_X]), (int)(bitmap.getHeight() * v[Matrix.MSCALE_Y]), true);
    	return resized;
    }
    
    /**
     * Returns true once the JPEG is written. IOExceptions from EXIF or reading, a source that
     * doesn't decode as a picture, and any exception while writing, are logged and give false.
     */
    public static final boolean resizeBitmapFile(Context context,String sourceFile, String destFile, int destWidth, int destHeight) {
    	try {
    		File file = new File(sourceFile);
    		ExifInterface exif = new ExifInterface(file.getAbsolutePath());
    		int rotationAngle = 0;
    		// Only the three rotation orientations set an angle; any other value, flips included,
    		// leaves it at 0.
    		int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
    		if (orientation == ExifInterface.ORIENTATION_ROTATE_90)   rotationAngle = 90;
    		if (orientation == ExifInterface.ORIENTATION_ROTATE_180)  rotationAngle = 180;
    		if (orientation == ExifInterface.ORIENTATION_ROTATE_270)  rotationAngle = 270;
    		
    		InputStream is = new FileInputStream(sourceFile);
    		BitmapFactory.Options opt = new BitmapFactory.Options();
    		opt.inJustDecodeBounds = true;
    		Bitmap bitmap = BitmapFactory.decodeStream(is, null, opt);
    		is.close();
    		
    		int sourceWidth = opt.outWidth;
    		int sourceHeight = opt.outHeight;
    		
    		is = new FileInputStream(sourceFile);
    		opt = new BitmapFactory.Options();
    		// Same sampling rule as readBmpResized, so a zero destWidth or destHeight throws an
    		// ArithmeticException, which the IOException handler does not catch.
    		opt.inSampleSize = Math.max(sourceWidth / destWidth, sourceHeight/ destHeight);
    		bitmap = BitmapFactory.decodeStream(is, null, opt);
    		is.close();
    		// Checked only after the sampled decode, so an unreadable source becomes an
    		// IOException that the outer handler turns into false.
    		if (bitmap == null)
    			throw new IOException("not a picture: " + sourceFile);
    		
    		Matrix m = new Matrix();
    		RectF src = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
    		RectF dest = new RectF(0, 0, destWidth, destHeight);
    		m.setRectToRect(src, dest, Matrix.ScaleToFit.CENTER);
    		float[] v = new float[9];
    		m.getValues(v);
    		Bitmap resized = Bitmap.createScaledBitmap(bitmap, (int)(bitmap.getWidth() * v[Matrix.MSCALE_X]), (int)(bitmap.getHeight() * v[Matrix.MSCALE_Y]), true);
    		
    		
    		// Rotation comes after scaling, so destWidth and destHeight bound the unrotated image.
    		// A turn of 90 or 270 degrees swaps the output, for example 800x600 becomes 600x800.
    		if(rotationAngle != 0) {
    			Matrix mr = new Matrix();
    			mr.postRotate(rotationAngle);
    			Bitmap tapResizeBitmap =  Bitmap.createBitmap(resized,  0, 0, resized.getWidth(), resized.getHeight(), mr, true);
    			resized = tapResizeBitmap;
    		}
    		
            try {
                FileOutputStream out = new FileOutputStream(destFile);
                // Writes a JPEG at quality 80 to destFile; any exception here goes to the inner
                // handler, which returns false.
                resized.compress(Bitmap.CompressFormat.JPEG, 80, out);
                out.close();
                return true;
    		} catch (Exception e) {
                Log.e("Image", e.getMessage(), e);
    			return false;
    		} 
    	} catch (IOException e) {
            Log.e("Image", e.getMessage(), e);
    		return false;
    	}
    }
    
    /**
     * Copies in 4096-byte chunks until read returns -1, and does not close the stream.
     */
    private static byte[] readAllBytes(InputStream is) throws IOException {
    	ByteArrayOutputStream out = new ByteArrayOutputStream();
    	byte[] buffer = new byte[4096];
    	int count;
    	while ((count = is.read(buffer)) != -1) {
    		out.write(buffer, 0, count);
    	}
    	return out.toByteArray();
    }
    
    /**
     * Expects a BitmapDrawable, since any other Drawable type throws ClassCastException. The view
     * is cleared before recycling so it no longer draws the bitmap, and that bitmap must not still
     * be shown by another view.
     */
    public static final void releaseImageView(ImageView imageView) {
    	if(imageView.getDrawable() != null) {
        	BitmapDrawable drawable = (BitmapDrawable)imageView.getDrawable();
        	imageView.setImageResource(0);
        	if(drawable != null) {
        		drawable.setCallback(null);
                if(drawable.getBitmap() != null) {
                	drawable.getBitmap().recycle();
                }
        	}
        }
    }
    
    /**
     * Same sequence for a background: setBackgroundResource(0) detaches the background before its
     * bitmap is recycled, and a non-bitmap background throws ClassCastException.
     */
    public static final void releaseViewBackground(View view) {
    	if(view.getBackground() != null) {
        	BitmapDrawable background = (BitmapDrawable)view.getBackground();
        	view.setBackgroundResource(0);
        	if(background != null) {
        		background.setCallback(null);
                if(background.getBitmap() != null) {
                	background.getBitmap().recycle();
                }
        		
        	}
        		
        }
    }
    
}
