/*
 * Lets the user replace the avatar by camera capture (request 34567) or gallery pick (request
 * 54321). The result is shrunk to a small image, given its EXIF rotation and shown as a preview.
 * The JPEG waits in the static avatarBytes, with the preview bitmap in pendingBitmap, until Set
 * does four things: it writes the JPEG to the Account table, stores it on actv5.accountInfo, sends
 * it through actv5.imSession and broadcasts a roster event. Back, the back key and Set all clear
 * the pending state. On API 23 and above, missing permissions are requested first, and
 * onRequestPermissionsResult restarts the matching launch.
 */
package cynotor.sn.immnavigatorexlite;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.security.MessageDigest;

public class AvatarActv extends AppCompatActivity
{
	ImageView previewView = null;
	/**
	 * Holds either the MediaStore row inserted as the camera's output target or the URI returned
	 * by a gallery pick. Being static, it outlives this activity instance within the same process,
	 * so onActivityResult can still reach it after the camera returns.
	 */
	static Uri photoUri;
	/**
	 * Compressed JPEG of the latest processed image; null means Set has nothing to save and just
	 * closes the screen.
	 */
	static byte[] avatarBytes = null;
    /**
     * onResume re-shows pendingBitmap while hasPendingPhoto is true; Set, onBackPressed and the
     * back key reset both.
     */
    static Bitmap pendingBitmap = null;
    static boolean hasPendingPhoto = false;

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true; 
    }
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent)
	{
	    super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
	    
	    // Results for any other request code are ignored.
	    if(requestCode != 34567 && requestCode != 54321)
	        return;

	    Bitmap bitmap = null;
	    FileInputStream fileInputStream = null;
		try
		{
		    // This runs before resultCode is checked, so it happens even when the capture or pick
		    // was cancelled.
		    if( myservice.gpsAlwaysOn && actv5.imSession != null )
		    	actv5.imSession.ensureConnected();
		    if( resultCode != RESULT_OK )
		    {
		    	// A cancelled capture leaves behind the empty MediaStore row created before
		    	// launch, so it is removed here; a cancelled pick has nothing to delete.
		    	if( requestCode == 34567 )
		    		getContentResolver().delete(photoUri, null, null);
		    	return;
		    }
		    
		    String fileName = null;
		    
		    String[] projection = { MediaStore.Images.Media.DATA };
	    	// For a pick the image URI comes back in the result intent; for a capture, photoUri
	    	// was already set when the camera was started.
	    	if(requestCode == 54321)
	    		photoUri = imageReturnedIntent.getData();
		    
		    // Resolves the content URI to a file path through the DATA column. If the cursor has
		    // no row, fileName stays null: the EXIF read falls back to normal orientation and
		    // opening the file throws into the outer catch.
		    Cursor cursor = managedQuery(photoUri, projection, null, null, null);
		    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		    if(cursor.moveToFirst()) 
		    	fileName = cursor.getString(column_index);
		    
		    final int TARGET_W = 48;
		    final int TARGET_H = 64;
		    
	        ExifInterface exif;
		    int orientation;
	  		
	  		try 
	  		{
				// Any EXIF failure is treated as normal orientation, so decoding still goes ahead.
				exif = new ExifInterface(fileName);
				orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);
	  		} catch (Exception e)
	  		{
				orientation = ExifInterface.ORIENTATION_NORMAL;
			}		    
		    
		    fileInputStream = new FileInputStream(fileName);
		    fileInputStream.available();
		    
		    try
		    {
			    // A full-size decode is tried first; only an OutOfMemoryError switches to the
			    // bounds-first, subsampled decode below.
			    bitmap = BitmapFactory.decodeStream(fileInputStream);
		    }
		    catch(OutOfMemoryError oom)
		    {
			    // Read only the bounds first, then decode a subsampled image
			    FileInputStream boundsStream = new FileInputStream(fileName);
			    BitmapFactory.Options options = new BitmapFactory.Options();
			    options.inJustDecodeBounds = true;
			    BitmapFactory.decodeStream(boundsStream, null, options);
			    boundsStream.close();			

			    // Aims for a height near 480 px. A 3000 px tall image gives 3000/480 = 6, while
			    // anything under 480 px gives 0, which is clamped to 1 (no subsampling). The
			    // decoder may round the sample size down to a power of two.
			    int inSampleSize = options.outHeight/480;
			    options.inSampleSize = (inSampleSize <= 0) ? 1 : inSampleSize;
			    options.inJustDecodeBounds = false;
                // The failed decode partly consumed the first stream, so a fresh stream is opened
                // for the second pass.
                fileInputStream.close();
                fileInputStream = new FileInputStream(fileName);
			    bitmap = BitmapFactory.decodeStream(fileInputStream, null, options);
		    }    
		    
		    // The factors that would bring the height to 64 and the width to 48.
		    float ratio_Y = (float)TARGET_H / (float)bitmap.getHeight();
	        float ratio_X = (float)TARGET_W / (float)bitmap.getWidth();

	        float ratio = 1.0F;
	        Matrix matrix = new Matrix();
	        
	        // A larger ratio_Y means a relatively wide image. A 640x480 (width x height) bitmap
	        // gives 64/480 = 0.133 against 48/640 = 0.075, so ratio becomes 48/480 = 0.1. A
	        // 480x960 bitmap gives 0.067 against 0.1 and takes the else branch with ratio 0.1.
	        if (ratio_Y > ratio_X) 
	        {
	           ratio_Y = TARGET_W / (float)bitmap.getHeight();
	           ratio = ratio_Y;
	           matrix.postScale(ratio_Y, ratio_Y);
	        }
	        else 
	        {
	            ratio = ratio_X;
	            matrix.postScale(ratio_X, ratio_X);
	        }    	        
	        
	        // The rotation is appended after the scale in the same matrix; EXIF values other than
	        // these four, such as mirrored ones, leave the image unrotated.
	        switch (orientation) 
	        {
	            case ExifInterface.ORIENTATION_NORMAL:
	                break;
	            case ExifInterface.ORIENTATION_ROTATE_90:
	                matrix.postRotate(90);
	                break;
	            case ExifInterface.ORIENTATION_ROTATE_180:
	                matrix.postRotate(180);
	                break;
	            case ExifInterface.ORIENTATION_ROTATE_270:
	                matrix.postRotate(270);
	                break;
	        }
	    	
	        int cropWidth;
	        int cropHeight;
	        // ratio_Y was reassigned above, so this test can disagree with the first one. A
	        // 480x480 bitmap takes the first branch there (0.133 > 0.1) but this else branch (0.1
	        // > 0.1 is false); it crops 480 by 480 (640 capped) and scales to 48x48. A 640x480
	        // bitmap crops 640 by 480 and scales to 64x48. A 480x960 bitmap crops 480 by 640 and
	        // scales to 48x64.
	        if(ratio_Y > ratio_X)
	        {
	        	cropWidth = (int)(TARGET_H/ratio);
	        	if(cropWidth > bitmap.getWidth())
	        		cropWidth = bitmap.getWidth();
	        	
	        	cropHeight = bitmap.getHeight();
	        }
	        else
	        {
	        	cropHeight = (int)(TARGET_H/ratio);
	        	if(cropHeight > bitmap.getHeight())
	        		cropHeight = bitmap.getHeight();
	        	
	        	cropWidth = bitmap.getWidth();
	        }
	        
	    	// Takes the crop from the top-left corner and applies the matrix's scale and rotation
	    	// with filtering on.
	    	Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, cropWidth , cropHeight , matrix, true);
	    	fileInputStream.close();
	    	
	    	// createBitmap may return the source itself when nothing changes, so the source is
	    	// recycled only when a new bitmap was made.
	    	if(bitmap.equals(rotatedBitmap) == false)
	    		bitmap.recycle();

	    	
	    	// The camera's target row is no longer needed once its pixels are decoded.
	    	if(requestCode == 34567)
	    		getContentResolver().delete(photoUri, null, null);

	    	ByteArrayOutputStream avatarStream = new ByteArrayOutputStream();
	        rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, avatarStream);
	    	
	        avatarBytes = avatarStream.toByteArray();

            // Kept so that onResume can put this image back over the stored avatar that onCreate
            // loads.
            hasPendingPhoto = true;
            pendingBitmap = rotatedBitmap;

	    	previewView.setImageBitmap(rotatedBitmap);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			// Closes the stream left open when processing fails part way.
			try { if( fileInputStream != null ) fileInputStream.close(); } catch(Exception e2) {}
		}
	    
	}		
	
	@Override
	public void onBackPressed()
	{
        // Leaving discards the unsaved image, so the next visit starts from the stored avatar.
        hasPendingPhoto = false;
        pendingBitmap = null;
	    avatarBytes = null;
		finish();
	}

	private android.view.View.OnClickListener clickListener = new android.view.View.OnClickListener()
	{
	    @Override
	    public void onClick(View v) 
	    {
	    	int viewId = v.getId();
		    Intent intent = null;

			switch ( viewId )
			{
			    case R.id.Camera:
			    	// The capture target is external media, so the camera is refused with an alert
			    	// when storage is not mounted.
			    	if( Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) == false)
				    {
			    		AppUtils.showAlert(AvatarActv.this,getResources().getString(R.string.ALERT_ALERT),getResources().getString(R.string.ALERT_SDCARD));						
				    	return;
				    }

				    // Below API 23 the camera starts at once; the else branch first checks the
				    // runtime grants.
				    if( Build.VERSION.SDK_INT < 23)
					{
						intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);      
					    ContentValues values = new ContentValues();
					    // An empty MediaStore row is inserted as the capture target. It is deleted
					    // if launching fails, if the capture is cancelled, and after processing.
					    photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
					    intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
					    try
					    {
					        startActivityForResult(intent, 34567);
					        if (actv5.imSession != null) actv5.imSession.onCameraLaunched();
					    }
					    catch(Exception ex)
					    {
					    	if( photoUri != null ) getContentResolver().delete(photoUri, null, null);
					    }
					}
                    else
                    {
                        if (checkSelfPermission( Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED ||
                                checkSelfPermission( Manifest.permission.CAMERA ) != PackageManager.PERMISSION_GRANTED )
                        {

                            // Request code 2 makes onRequestPermissionsResult start the capture
                            // once both grants arrive; the click ends here.
                            requestPermissions(new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA }, 2);
                            return;
                        }

                        intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        ContentValues values = new ContentValues();
                        photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                        try
                        {
                            startActivityForResult(intent, 34567);
                            if (actv5.imSession != null) actv5.imSession.onCameraLaunched();
                        }
                        catch(Exception ex)
                        {
                            ex.printStackTrace();
                            if( photoUri != null ) getContentResolver().delete(photoUri, null, null);
                        }
                    }
				break;

			    case R.id.Photo:
                    if(Build.VERSION.SDK_INT >= 23)
                    {
                        if(checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                        {

                            // Request code 1 makes onRequestPermissionsResult start the pick once
                            // read access is granted.
                            requestPermissions( new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                            return;
                        }
                    }

			    	intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			    	try
			    	{
	                    startActivityForResult(intent, 54321);
			    	}
			    	catch(Exception ex)
			    	{
			    	}
				break;

			    case R.id.Set:
                    try
                    {
                        hasPendingPhoto = false;
                        pendingBitmap = null;

                        // Without a processed image, Set only closes the screen.
                        if(avatarBytes == null)
                        {
                            avatarBytes = null;
                            finish();
                        }
                        else
                        {
                            /// Update Avatar in Local DB
                            SQLiteDatabase db = new UserDbHelper(AvatarActv.this).getWritableDatabase();
                            ContentValues values = new ContentValues();
                            values.put("avatar", avatarBytes);
                            // Only the Account row whose userid matches the current account is
                            // changed.
                            db.update("Account",values,"userid=?",new String[]{ String.valueOf(actv5.accountInfo.getUserId()) });
                            db.close();
                            actv5.accountInfo.setAvatar( avatarBytes );

                            // The same JPEG bytes are sent Base64-encoded, together with their
                            // SHA-1 digest as turned into text by AppConfig.digestToString.
                            String avatarBase64 = new String(Base64Codec.encode(avatarBytes));

                            // Now refresh the imSession avatar
                            MessageDigest md = MessageDigest.getInstance("SHA-1");
                            byte[] sha1hash = md.digest(avatarBytes);
                            String avatarHash = AppConfig.digestToString(sha1hash);

                            // Sent only when a session object exists; the database and the account
                            // copy are updated either way.
                            if (actv5.imSession != null) actv5.imSession.sendAvatar(avatarBase64,avatarHash);

                            // Message code 62 travels as the MessageEvent extra on a rosterEvent
                            // broadcast, for receivers of that action.
                            Message avatarSet = new Message();
                            avatarSet.what = 62;
                            Intent eventIntent = new Intent(messageEventReceiver.rosterEvent);
                            eventIntent.putExtra("MessageEvent",avatarSet);
                            sendBroadcast(eventIntent);

                            avatarBytes = null;
                            finish();
                        }
                    }
                    catch(Exception ex)
                    {
                        // A failure while saving is only printed; the screen stays open, and
                        // avatarBytes keeps its value unless the failure came after it was
                        // cleared.
                        ex.printStackTrace();
                    }
				    break;
			}
	    }
	};		    
	    
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Code 2 also needs the second grant, the camera's.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
		{
			Intent intent = null;

			switch (requestCode)
			{
				case 1:
					try
					{
						intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					}
					catch (SecurityException e1)
					{
						e1.printStackTrace();
						break;
					}
					try
					{
						startActivityForResult(intent, 54321);
					}
					catch(Exception ex)
					{
					}
					break;

				case 2:
					if (grantResults.length < 2 || grantResults[1] != PackageManager.PERMISSION_GRANTED)
						break;
					try
					{
						// With both grants present, this repeats the Camera button's setup,
						// including the MediaStore target row.
						intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						ContentValues values = new ContentValues();
						photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
						intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
					}
					catch (SecurityException e1)
					{
						e1.printStackTrace();
						break;
					}
					try
					{
						startActivityForResult(intent, 34567);
						if (actv5.imSession != null) actv5.imSession.onCameraLaunched();
					}
					catch (Exception e)
					{
						if( photoUri != null ) getContentResolver().delete(photoUri, null, null);
					}
					break;
			}

		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

	    setContentView(R.layout.setavatar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        Drawable drawable = getResources().getDrawable(R.drawable.title_layout2);

        actionBar.setBackgroundDrawable(drawable);
        actionBar.setHomeButtonEnabled(true);

	    Button setBtn = (Button) findViewById(R.id.Set);		        
	    setBtn.setOnClickListener( clickListener );
	    
	    Button CameraBtn = (Button) findViewById(R.id.Camera);		        
	    CameraBtn.setOnClickListener( clickListener );
	    
	    Button PhotoBtn = (Button) findViewById(R.id.Photo);		        
	    PhotoBtn.setOnClickListener( clickListener );
	    
	    previewView = (ImageView) findViewById(R.id.PhotoPreview);
	    try 
	    {
			 if( actv5.accountInfo != null && actv5.accountInfo.getAvatar()!= null )		// If the account has an avatar
			 {
				 Bitmap bitmap = BitmapFactory.decodeByteArray(actv5.accountInfo.getAvatar(), 0, actv5.accountInfo.getAvatar().length);			        
				 previewView.setImageBitmap(bitmap);
			 }
			 else
			 {
				// Without a stored avatar, a placeholder frame is shown, limited to 64 px each
				// way.
				previewView.setMaxHeight(64);
				previewView.setMaxWidth(64);
				previewView.setImageResource(R.drawable.photoframe);
			 }		        
		} catch (Exception e) 
		{
		}
	    
	}

	@Override
	public boolean onKeyDown(final int keycode, final KeyEvent event)
	{
    	switch (keycode)
        {
        	case KeyEvent.KEYCODE_BACK:
        		// Only the first press is handled, so a held key does not repeat. Returning true
        		// stops the default back handling, and the pending image is discarded as in
        		// onBackPressed.
        		if (event.getRepeatCount() == 0)
        		{
                    hasPendingPhoto = false;
                    pendingBitmap = null;
                    avatarBytes = null;
	        		finish();
	        		return true;
        		}
        }
        
        return super.onKeyDown(keycode, event);
	}

	@Override
	public void onResume()
	{
		super.onResume();

        try
        {
            // onCreate shows the stored avatar, so an image that is still pending is put back
            // here.
            if( hasPendingPhoto && pendingBitmap != null )
                previewView.setImageBitmap( pendingBitmap );
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
	}
}
