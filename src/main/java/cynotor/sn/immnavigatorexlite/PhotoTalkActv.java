/*
 * Composes a chat message to the contact named by the Intent's data string, optionally with a
 * photo taken by the camera or picked from the gallery. Camera capture (request 1234567) first
 * inserts an empty MediaStore row and passes its Uri as the output target; gallery picking uses
 * request 7654321; missing permissions are requested with codes 2 and 1, and
 * onRequestPermissionsResult resumes the matching launch. onActivityResult turns either result
 * into a scaled, rotated JPEG in photoBytes and a small preview thumbnail. Send either posts text
 * directly or runs SendTask, which shows a progress dialog, sends and stores the photo message off
 * the UI thread, then finishes. The photo state lives in static fields, so it outlives any one
 * instance within the process; back key and the Back menu item clear it.
 */
package cynotor.sn.immnavigatorexlite;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;

public class PhotoTalkActv extends Activity {
	EditText messageInput;
	ImageView previewView;
	/**
	 * Holds the capture target before the camera launches or the picked image's Uri afterwards;
	 * onActivityResult reads it, and for camera results deletes that row once the image is read.
	 */
	static Uri photoUri;
	/**
	 * Taken from getDataString in onCreate and used as the recipient for every send and stored
	 * message.
	 */
	String contactJid=null;
	/**
	 * Compressed JPEG from the last capture or pick; a non-null value makes Send take the photo
	 * path.
	 */
	static byte[] photoBytes;
	/**
	 * Set together with photoBitmap when a thumbnail is ready; onResume needs both to restore the
	 * preview.
	 */
	static boolean hasPhoto;
	static Bitmap photoBitmap;
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.phototalk);
        ((Button)this.findViewById(R.id.Send)).setOnClickListener(this.clickListener);
        ((Button)this.findViewById(R.id.Camera)).setOnClickListener(this.clickListener);
        ((Button)this.findViewById(R.id.Photo)).setOnClickListener(this.clickListener);
        this.messageInput=(EditText)this.findViewById(R.id.Message);
        this.previewView=(ImageView)this.findViewById(R.id.PhotoPreview);
        this.contactJid=this.getIntent().getDataString();
        
    }
    @Override
    public boolean onKeyDown(int keyCode,KeyEvent ev){
    	// Only the first back event clears the static photo state, so the next opening starts with
    	// no photo.
    	if (keyCode==KeyEvent.KEYCODE_BACK && ev.getRepeatCount()==0) {
    		PhotoTalkActv.hasPhoto=false;
    		PhotoTalkActv.photoBitmap=null;
    		PhotoTalkActv.photoBytes=null;
    		PhotoTalkActv.this.finish();
    		return true;
    	}
        return super.onKeyDown(keyCode, ev);
    }
    private View.OnClickListener clickListener=new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.Camera:
				// The capture writes into the external MediaStore collection, so it is refused
				// with an alert when storage is not mounted.
				if(!android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
					AppUtils.showAlert(PhotoTalkActv.this, getResources().getString(R.string.ALERT_ALERT),getResources().getString(R.string.ALERT_SDCARD));
					return;
				}
				if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
					if(PhotoTalkActv.this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED
							|| PhotoTalkActv.this.checkSelfPermission(Manifest.permission.CAMERA)!=PackageManager.PERMISSION_GRANTED){
						// Request code 2 is handled in onRequestPermissionsResult, which restarts
						// the capture. Both permissions are needed, and both results are checked
						// there.
						PhotoTalkActv.this.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 2);
						return;
					}
					Intent intent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					ContentValues values=new ContentValues();
					// An empty row reserves the Uri the camera app writes the full image into via
					// EXTRA_OUTPUT.
					PhotoTalkActv.this.photoUri=PhotoTalkActv.this.getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI, values);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, PhotoTalkActv.this.photoUri);
					try{
						PhotoTalkActv.this.startActivityForResult(intent, 1234567);
					}catch(Exception e){
						// No app could handle the capture, so the empty row inserted above is
						// removed.
						if(PhotoTalkActv.this.photoUri!=null) PhotoTalkActv.this.getContentResolver().delete(PhotoTalkActv.this.photoUri,null,null);
						return;
					}	
					// Notified only once the camera has been started.
					if (actv5.imSession!=null) actv5.imSession.onCameraLaunched();
				} else {
					Intent intent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					ContentValues values=new ContentValues();
					PhotoTalkActv.this.photoUri=PhotoTalkActv.this.getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI, values);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, PhotoTalkActv.this.photoUri);
					try{
						PhotoTalkActv.this.startActivityForResult(intent, 1234567);
					}catch(Exception e){
						if(PhotoTalkActv.this.photoUri!=null) PhotoTalkActv.this.getContentResolver().delete(PhotoTalkActv.this.photoUri,null,null);
						return;
					}	
					if (actv5.imSession!=null) actv5.imSession.onCameraLaunched();
				}
				break;
			case R.id.Photo:
				Intent photointent;
				if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
					if(PhotoTalkActv.this.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED){
						// Code 1 makes onRequestPermissionsResult open the picker once read access
						// is granted.
						PhotoTalkActv.this.requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
						return;
					}
					photointent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			    } else {
			    	photointent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			    }
			    try{
			    	PhotoTalkActv.this.startActivityForResult(photointent, 7654321);
				}catch(Exception e){
				}
				break;
			case R.id.Send:
				// The preview state is cleared before validation, so an empty message still drops
				// the thumbnail, while photoBytes stays set.
				PhotoTalkActv.hasPhoto=false;
				PhotoTalkActv.photoBitmap=null;
				if(PhotoTalkActv.this.messageInput.getText().toString()==null) return;
				// Empty text stops the send even when a photo is attached.
				if(PhotoTalkActv.this.messageInput.getText().toString().length()<=0) return;
				if (PhotoTalkActv.photoBytes!=null) {
					String photoBase64=new String(Base64Codec.encode(photoBytes));
					// SendTask carries its own base64 copy, so photoBytes can be cleared right
					// after execute.
					PhotoTalkActv.this.new SendTask(PhotoTalkActv.this,PhotoTalkActv.this.messageInput.getText().toString(),PhotoTalkActv.this.contactJid,photoBase64).execute();
					PhotoTalkActv.photoBytes=null;
				} else {
					if (actv5.imSession!=null) actv5.imSession.sendMessage(PhotoTalkActv.this.messageInput.getText().toString(),PhotoTalkActv.this.contactJid);
					// Text-only path runs on the UI thread: send if a session exists, store the
					// message locally either way, then close.
					AppUtils.storeChatMessage(PhotoTalkActv.this, PhotoTalkActv.this.messageInput.getText().toString(),PhotoTalkActv.this.contactJid,null,true);
					finish();
				}	
				break;
			}	
		}
    };
    /**
     * Progress dialog opens in onPreExecute on the UI thread, sending and storing run in
     * doInBackground, and onPostExecute dismisses the dialog and finishes the activity. The result
     * is always null and is not read.
     */
    class SendTask extends AsyncTask<Void,Void,Object[]>{
		String text;
		String target;
		String photoData;
		ProgressDialog progressDialog;
		Context context;
		public SendTask(Context context, String text, String target, String photoData){
			this.text=text;
			this.target=target;
			this.photoData=photoData;
			this.context=context;
		}
		@Override
		protected void onPostExecute(Object[] result){
			try{
				// Dismiss can throw if the dialog's window is gone; it is caught so finish still
				// runs.
				this.progressDialog.dismiss();
			}catch(Exception e){
				e.printStackTrace();
			}
			PhotoTalkActv.this.finish();
		}
		@Override
		protected Object[] doInBackground(Void... params) {
			// Runs on a worker thread. sendPhoto and storeChatMessage must tolerate being called off
			// the UI thread.
			if (actv5.imSession!=null) actv5.imSession.sendPhoto(this.text,this.target,this.photoData);
			AppUtils.storeChatMessage(PhotoTalkActv.this, this.text,this.target,this.photoData,true);
			return null;
		}
		@Override
	    protected void onPreExecute() {
	        this.progressDialog = ProgressDialog.show(AppUtils.withThemeContext(this.context), null,this.context.getResources().getString(R.string.PGOGRESS_SENDING), true);
		}
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	if(requestCode==1234567 || requestCode==7654321) {
    		FileInputStream fi=null;
    		try{
    			// Runs before the result code is checked, so cancelled results also trigger the
    			// reconnect.
    			if(myservice.gpsAlwaysOn && actv5.imSession != null) actv5.imSession.ensureConnected();
    			if(resultCode!=RESULT_OK) {
    				// A cancelled capture leaves the empty row inserted before launch, so it is
    				// deleted; a cancelled pick has nothing to clean up.
    				if(requestCode==1234567) PhotoTalkActv.this.getContentResolver().delete(PhotoTalkActv.this.photoUri,null,null);
    				return;
    			}
    			String[] proj = { MediaStore.Images.Media.DATA };
    			// The picker returns the chosen image's Uri, whereas a capture reuses the Uri
    			// inserted before launch.
    			if (requestCode==7654321) PhotoTalkActv.this.photoUri=data.getData();
    			Cursor cursor =PhotoTalkActv.this.managedQuery(PhotoTalkActv.this.photoUri,proj,null,null,null);
    			int column_index=cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
    			String path=null;
    			if(cursor.moveToFirst()){
    				path=cursor.getString(column_index);
    			}
    			int rotate=ExifInterface.ORIENTATION_NORMAL;
    			try{
    				// A null path or unreadable EXIF leaves the orientation as normal.
    				rotate=new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
    			}catch(Exception e){
    			}
    			fi=new FileInputStream(path);
    			fi.available();
    			Bitmap bmpsrc=null;
    			// On OutOfMemoryError the file is reopened twice: first to read only the bounds,
    			// then to decode with inSampleSize = outHeight/480, at least 1; e.g. a
    			// 4000-pixel-high image gives 8.
    			try{
    				bmpsrc=BitmapFactory.decodeStream(fi);
    			}catch(OutOfMemoryError e){
    				fi.close();
    				fi=new FileInputStream(path);
    				BitmapFactory.Options options=new BitmapFactory.Options();
    				options.inJustDecodeBounds=true;
    				BitmapFactory.decodeStream(fi, null, options);
    				fi.close();
    				int scale=options.outHeight/480;
    				options.inSampleSize=(scale<=0?1:scale);
    				options.inJustDecodeBounds=false;
    				fi=new FileInputStream(path);
    				bmpsrc=BitmapFactory.decodeStream(fi, null, options);
    			}
    			float heightScale;
    			float widthScale;
    			// Fits the photo into 480x640 (portrait) or 640x480 (landscape). Example: a 3000w
    			// x 4000h photo gives heightScale = widthScale = 0.16, so it scales to 480x640. A 4000w x 3000h
    			// photo gives heightScale ≈ 0.213 > widthScale = 0.12, so the scale becomes 480/3000 = 0.16 and the
    			// result is 640x480.
    			heightScale=640.0f/bmpsrc.getHeight();
    			widthScale=480.0f/bmpsrc.getWidth();
    			Matrix matrix=new Matrix();
    			if(heightScale>widthScale){
    				heightScale=480.0f/bmpsrc.getHeight();
    				matrix.postScale(heightScale,heightScale);
    			}else{
    				matrix.postScale(widthScale,widthScale);
    			}
    			// Rotation is applied after the scale; orientations other than these four, such as
    			// mirrored ones, get none.
    			switch(rotate) {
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
    			int outwidth;
    			int outheight;
    			// Crop bounds are in source pixels. heightScale may have been replaced above, so
    			// this test reduces to width > height. A 5000x3000 image gives heightScale 0.16
    			// and widthScale 0.096, so outwidth = 640/0.16 = 4000 and the rightmost 1000
    			// columns are dropped. A 3000x3000 image takes the else branch: 640/0.16 = 4000 is
    			// capped at 3000, so the whole image is kept and scales to 480x480.
    			if(heightScale>widthScale){
    				outwidth=(int)(640.0f/heightScale);
    				outwidth=(outwidth>bmpsrc.getWidth())? bmpsrc.getWidth():outwidth;
    				outheight=bmpsrc.getHeight();
    			}else{
    				outheight=(int)(640.0f/widthScale);
    				outheight=(outheight>bmpsrc.getHeight())? bmpsrc.getHeight():outheight;
    				outwidth=bmpsrc.getWidth();
    			}
    			// createBitmap can return its source object, so the equals check keeps the result
    			// from being recycled.
    			Bitmap bmpjpeg=Bitmap.createBitmap(bmpsrc, 0, 0, outwidth, outheight, matrix,true);
    			fi.close();
    			if(!bmpsrc.equals(bmpjpeg)) bmpsrc.recycle();
    			// The captured file is deleted once decoded; only the in-memory JPEG is kept.
    			if (requestCode==1234567) PhotoTalkActv.this.getContentResolver().delete(PhotoTalkActv.this.photoUri,null,null);
    			ByteArrayOutputStream bos=new ByteArrayOutputStream();
    			// JPEG at quality 70; these bytes are what Send encodes to base64.
    			bmpjpeg.compress(Bitmap.CompressFormat.JPEG, 70, bos);
    			byte buf[]=bos.toByteArray();
    			File folder=new File(getFilesDir(),"IMM");
				if(!folder.exists()){
					folder.mkdir();
				}
    			photoBytes=buf;
    	
    			// Thumbnail for the preview
    			heightScale=128.0f/bmpjpeg.getHeight();
    			widthScale=96.0f/bmpjpeg.getWidth();
    			matrix=new Matrix();
    			if(heightScale>widthScale){
    				heightScale=96.0f/bmpjpeg.getHeight();
    				matrix.postScale(heightScale,heightScale);
    			}else{
    				matrix.postScale(widthScale,widthScale);
    			}
    			if(heightScale>widthScale){
    				outwidth=(int)(128.0f/heightScale);
    				outwidth=(outwidth>bmpjpeg.getWidth())? bmpjpeg.getWidth():outwidth;
    				outheight=bmpjpeg.getHeight();
    			}else{
    				outheight=(int)(128.0f/widthScale);
    				outheight=(outheight>bmpjpeg.getHeight())? bmpjpeg.getHeight():outheight;
    				outwidth=bmpjpeg.getWidth();
    			}
    			PhotoTalkActv.photoBitmap=Bitmap.createBitmap(bmpjpeg, 0, 0, outwidth, outheight, matrix,true);
    			PhotoTalkActv.hasPhoto=true;
    			this.previewView.setImageBitmap(PhotoTalkActv.photoBitmap);
    			// Frees the scaled image after the thumbnail is made, unless createBitmap returned
    			// it as the thumbnail.
    			if(!bmpjpeg.equals(PhotoTalkActv.photoBitmap)) bmpjpeg.recycle();
    		}catch(Exception e){
    			e.printStackTrace();
    			try{ if(fi!=null) fi.close(); }catch(Exception e2){}
    		}
    	}
    }
    @Override
    public void onResume(){
    	super.onResume();
    	try{
	    	// Restores the thumbnail from the static fields when the activity is shown again, e.g.
	    	// after being recreated.
	    	if(PhotoTalkActv.hasPhoto && PhotoTalkActv.photoBitmap!=null){
	    		this.previewView.setImageBitmap(PhotoTalkActv.photoBitmap);
	    	}
    	}catch(Exception e){
    		e.printStackTrace();
    	}
    }
    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu){
          android.view.MenuInflater inflater=this.getMenuInflater();
          inflater.inflate(R.menu.backmenu, menu);
          return true;
    }
    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item){
          switch (item.getItemId()) {
          case R.id.menuBack:
        	  // Same clearing as the back key, so both exits drop the pending photo.
        	  PhotoTalkActv.hasPhoto=false;
      		  PhotoTalkActv.photoBitmap=null;
      		  PhotoTalkActv.photoBytes=null;
        	  PhotoTalkActv.this.finish();
              break;
          }
          return true;
    }
    @Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	// Only the first result is checked here; case 2 also checks the second, since the camera
    	// path asks for two permissions.
    	if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
	        switch (requestCode) {
	            case 1:  
	            	try{
		            	 Intent photointent=new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					     PhotoTalkActv.this.startActivityForResult(photointent, 7654321);
	            	}catch (Exception e) {
	            	}
					break;
				case 2:
					if(grantResults.length<2 || grantResults[1]!=PackageManager.PERMISSION_GRANTED) break;
					try {
						Intent intent=new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						ContentValues values=new ContentValues();
						PhotoTalkActv.this.photoUri=PhotoTalkActv.this.getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI, values);
						intent.putExtra(MediaStore.EXTRA_OUTPUT, PhotoTalkActv.this.photoUri);
						try{
							PhotoTalkActv.this.startActivityForResult(intent, 1234567);
						}catch(Exception e){
							// As in the click handler, the empty row is removed if no camera app
							// could be started.
							if(PhotoTalkActv.this.photoUri!=null) PhotoTalkActv.this.getContentResolver().delete(PhotoTalkActv.this.photoUri,null,null);
							return;
						}	
						if (actv5.imSession!=null) actv5.imSession.onCameraLaunched();
					} catch (SecurityException e) {
						e.printStackTrace();
					}
					break;
	        }
    	}
    }
}
