package cmw.android.formgenerator;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.eldador.collect.android.application.Collect;
import com.eldador.tracker.util.BitmapUtil;
import com.eldador.tracker.util.CommonUtil;
import com.eldador.tracker.util.TaskFormGenerator;

import java.io.File;

/**
 * Launches the camera to write into photoPath, then resizes and stamps the image and shows it in
 * the shared photo widget before finishing.
 */
public class PhotoCapture extends Activity
{
    protected Activity activity;
    protected String photoPath;
    protected boolean photoTaken;
	
	   
    protected void startCameraActivity() 
	{
		CommonUtil.logDebug("PhotoCapture","startCameraActivity()");
		if (CommonUtil.hasStoragePermission(activity, true))
		{
			File file = new File(photoPath);
			Collect.getInstance();
			// getUriForFile throws IllegalArgumentException if the file is outside the paths
			// configured for this provider authority.
			Uri uri = FileProvider.getUriForFile(this, "com.halooway.tracker" + ".provider", file);
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			CommonUtil.grantUriToApps(this, intent, uri);
			// The camera app needs write access to the content URI to store the image at
			// EXTRA_OUTPUT.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			startActivityForResult(intent, 0);
		}
	}
    
    protected void handlePhotoTaken() 
	{
		CommonUtil.logDebug("PhotoCapture","onPhotoTaken");
		photoTaken = true;
		if (CommonUtil.hasStoragePermission(activity, true))
		{
			CommonUtil.logDebug("PhotoCapture","Permisson cleared");
			// A fixed name means each capture overwrites the previous photo.
			String filename = "test.png";
			String photoName = CommonUtil.getPhotoDirectory(activity, true)
					+ File.separator + filename;
			
			// Source and destination are the same path, so the capture is resized in place.
			String filepath = BitmapUtil.resizeAndSaveImage(photoPath, photoPath);
			CommonUtil.stampPhoto(activity, filepath, null);
			
			File initialFile = new File(photoPath);
			File filenew = new File(photoName);
			initialFile.renameTo(filenew);
			CommonUtil.logDebug("PhotoCapture","Permisson cleared1: "+photoPath);
			BitmapFactory.Options options = new BitmapFactory.Options();
	
			CommonUtil.logDebug("PhotoCapture","Permisson cleared2");
			options.inSampleSize = 1;
			Bitmap bitmap = BitmapFactory.decodeFile(photoName, options);
		        
			CommonUtil.removeWebViews();
			CommonUtil.logDebug("PhotoCapture","Permisson cleared3");
			ImageView imageView = TaskFormGenerator.photoWidget.getImageView();
			imageView.setImageBitmap(bitmap);
			CommonUtil.logDebug("PhotoCapture","Permisson cleared4");
			imageView.setVisibility(View.VISIBLE);
			CommonUtil.logDebug("PhotoCapture","Permisson cleared5");
			(TaskFormGenerator.photoWidget.getContainer()).addView(imageView);
			CommonUtil.logDebug("PhotoCapture","Permisson cleared6");
			// Finishes only after the bitmap is attached to the widget container.
			this.finish();
		}
		
	}
    
    @Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	CommonUtil.logDebug("PhotoCapture","resultCode: " + resultCode);
    	// Every result code other than RESULT_CANCELED is handled as a taken photo, whatever
    	// the request code.
    	if (resultCode == Activity.RESULT_CANCELED) {  
    	   CommonUtil.logDebug("PhotoCapture","User cancelled");
    	   this.finish();
            
        } else {  
                handlePhotoTaken();  
        }  
    }
    

    @Override  
    public void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);
        activity = this;
        photoPath = CommonUtil.getPhotoDirectory(activity, true);
        // An empty directory string means no photo directory. The camera is then never started and
        // the activity stays open. A recreated activity waits for the camera it already started.
        if(!"".equals(photoPath))
        {
        	photoPath = photoPath + File.separator + "test.jpg";
        	CommonUtil.logDebug("PhotoCapture","**************Path for external storage is**************** "+ photoPath);
        	if (savedInstanceState == null)
        		startCameraActivity();
        }
    }  
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.i("makemachine", "onRestoreInstanceState()");
        // After recreation, a photo already taken is processed again from the same file.
        if (savedInstanceState.getBoolean("photo_taken")) {
            handlePhotoTaken();
        }
    }  
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The key must match the one read in onRestoreInstanceState.
        outState.putBoolean("photo_taken", photoTaken);
    }  
}
