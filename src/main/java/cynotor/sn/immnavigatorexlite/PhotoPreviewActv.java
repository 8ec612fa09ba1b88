/*
 * Displays an image whose bytes arrive in the launching Intent under "imagebuffer", and lets the
 * user save or share those bytes or tap the image to close. Saving creates a new MediaStore image
 * row typed image/jpeg, streams the bytes into it in 4000-byte chunks, looks up the row's file
 * path and broadcasts a media-scan request for it, then shows a success or failure toast. On API
 * 23 and later, saving first needs WRITE_EXTERNAL_STORAGE; if it is missing, the click only
 * requests it with code 2, and onRequestPermissionsResult runs the same save once it is granted.
 * Sharing copies the bytes to a private file and hands a FileProvider Uri to a chooser.
 */
package cynotor.sn.immnavigatorexlite;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class PhotoPreviewActv extends Activity {
	/**
	 * Set once in onCreate and read by every save and share path. If the extra is absent it stays
	 * null, and each later path throws inside its try block, so save shows the failure toast and
	 * share only prints the trace.
	 */
	byte[] imageBytes=null;
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Window features must be requested before the content view is set, so this runs ahead of
    	// setContentView.
    	getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photoview);
        ImageView imageView=(ImageView)(this.findViewById(R.id.PhotoView));
        imageView.setOnClickListener(this.clickListener);
        ((ImageButton)this.findViewById(R.id.prevsharebtn)).setOnClickListener(this.clickListener);
        ((ImageButton)this.findViewById(R.id.prevsavebtn)).setOnClickListener(this.clickListener);
        // A missing extra or undecodable bytes leave the ImageView empty; the exception is
        // dropped.
        try{
        	this.imageBytes=this.getIntent().getByteArrayExtra("imagebuffer");
            imageView.setImageBitmap(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length));
        }catch(Exception e){
        }
    }
    
    /**
     * One listener serves the image and both buttons, and onClick branches on the clicked view's
     * id.
     */
    private View.OnClickListener clickListener=new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			switch(v.getId()){
			
			case R.id.prevsavebtn:
				// Runtime permissions exist only from API 23, so the else branch repeats the same
				// save with no permission check.
				if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
					if(PhotoPreviewActv.this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED){
						// This click saves nothing; the save happens in onRequestPermissionsResult
						// under case 2 if the user grants.
						PhotoPreviewActv.this.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
						return;
					}
					ContentValues cv=new ContentValues(1);
					cv.put(Images.Media.MIME_TYPE, "image/jpeg");
					// The insert sits outside the try, so a failure here propagates out of onClick
					// with no toast.
					Uri uri=getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI, cv);
					OutputStream os=null;
					 try{
				    	 os=getContentResolver().openOutputStream(uri);
				    	 int len=imageBytes.length;
				    	 // Chunked copy, e.g. 9000 bytes: writes 4000 at 0, 4000 at 4000, then len
				    	 // is 1000 so writes 1000 at 8000 and pos reaches 9000. An empty array
				    	 // skips the loop.
				    	 int pos=0;
				     	 while(pos<imageBytes.length){
				     		 if(len>4000){
				     			 os.write(imageBytes, pos, 4000);
				     			 pos+=4000;
				     			 len-=4000;
				     		 }else{
				     			 os.write(imageBytes, pos, len);
				     			 pos+=len;;
				     		 }
				     	 }
				     	os.close();
				     	String[] proj = { MediaStore.Images.Media.DATA };
				     	Cursor cursor =managedQuery(uri,proj,null,null,null);
				     	int column_index=cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				     	String path=null;
				     	if(cursor.moveToFirst()){
				     		path=cursor.getString(column_index);
				     	}
				     	sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" +path)));		     	
				     	Toast toast = Toast.makeText(AppUtils.withThemeContext(getApplicationContext()), getResources().getString(R.string.PHOTO_SAVESUCCESS), Toast.LENGTH_SHORT);
				     	toast.show();
				    }catch(Exception e){
				    	e.printStackTrace();
				    	// Closes the stream if it was opened before the failure; errors from close
				    	// are ignored.
				    	try{ if(os!=null) os.close(); }catch(Exception e2){}
				    	Toast toast = Toast.makeText(AppUtils.withThemeContext(getApplicationContext()),getResources().getString(R.string.PHOTO_SAVEFAIL), Toast.LENGTH_SHORT);
						 toast.show();
				    }       	
				}else{
					ContentValues cv=new ContentValues(1);
					cv.put(Images.Media.MIME_TYPE, "image/jpeg");
					Uri uri=getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI, cv);
					OutputStream os=null;
					 try{
				    	 os=getContentResolver().openOutputStream(uri);
				    	 int len=imageBytes.length;
				    	 int pos=0;
				     	 while(pos<imageBytes.length){
				     		 if(len>4000){
				     			 os.write(imageBytes, pos, 4000);
				     			 pos+=4000;
				     			 len-=4000;
				     		 }else{
				     			 os.write(imageBytes, pos, len);
				     			 pos+=len;;
				     		 }
				     	 }
				     	os.close();
				     	String[] proj = { MediaStore.Images.Media.DATA };
				     	Cursor cursor =managedQuery(uri,proj,null,null,null);
				     	int column_index=cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				     	String path=null;
				     	if(cursor.moveToFirst()){
				     		path=cursor.getString(column_index);
				     	}
				     	sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" +path)));		     	
				     	Toast toast = Toast.makeText(AppUtils.withThemeContext(getApplicationContext()), getResources().getString(R.string.PHOTO_SAVESUCCESS), Toast.LENGTH_SHORT);
				     	toast.show();
				    }catch(Exception e){
				    	e.printStackTrace();
				    	try{ if(os!=null) os.close(); }catch(Exception e2){}
				    	Toast toast = Toast.makeText(AppUtils.withThemeContext(getApplicationContext()),getResources().getString(R.string.PHOTO_SAVEFAIL), Toast.LENGTH_SHORT);
						 toast.show();
				    }   
				}
				
				break;
			case R.id.prevsharebtn:
				FileOutputStream fo=null;
				try{
					// The name is fixed, so each share overwrites the previous file under
					// files/IMM.
					File folder=new File(getFilesDir(),"IMM");
					if(!folder.exists()){
						folder.mkdir();
					}
					File file=new File(folder,"sharephoto.png");
					String path=file.getPath();
					fo=new FileOutputStream(path);
			    	 int len=imageBytes.length;
			    	 int pos=0;
			     	 while(pos<imageBytes.length){
			     		 if(len>4000){
			     			 fo.write(imageBytes, pos, 4000);
			     			 pos+=4000;
			     			 len-=4000;
			     		 }else{
			     			 fo.write(imageBytes, pos, len);
			     			 pos+=len;;
			     		 }
			     	 }
			     	fo.close();		
			     	Intent intent = new Intent(Intent.ACTION_SEND);  
					intent.setType("image/png");
					// getUriForFile throws if no provider with this authority covers the path, and
					// the catch below then only prints the trace, so no chooser appears.
					Uri uri= FileProvider.getUriForFile(PhotoPreviewActv.this,PhotoPreviewActv.this.getApplicationContext().getPackageName()+".provider",new File(path));
					intent.putExtra(Intent.EXTRA_STREAM, uri);  
					startActivity(Intent.createChooser(intent,getResources().getString(R.string.CHOOSER_SHAREPHOTO)));
				}catch(Exception e){
					e.printStackTrace();
					try{ if(fo!=null) fo.close(); }catch(Exception e2){}
				} 
				break;
			// Tapping the image itself closes the preview.
			case R.id.PhotoView:
				PhotoPreviewActv.this.finish();
				break;
			}	
		}
    };
    @Override
    public void onPause(){
    	super.onPause();
    }
    @Override
    public void onResume(){
    	super.onResume();
    }
    @Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    	// Only the first result is checked because code 2 asks for a single permission; a denial
    	// does nothing.
    	if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
	        switch (requestCode) {
	            case 2:
	            {
	            	try{
	            		ContentValues cv=new ContentValues(1);
	            		cv.put(Images.Media.MIME_TYPE, "image/jpeg");
	            		// The insert is outside the inner try, so a SecurityException from it
	            		// reaches the outer catch and no toast is shown.
	            		Uri uri=getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI, cv);
	            		OutputStream os=null;
	            	 try{
	            		 os=getContentResolver().openOutputStream(uri);
	            		 int len=imageBytes.length;
	            		 int pos=0;
	            		 while(pos<imageBytes.length){
	            			 if(len>4000){
	            				 os.write(imageBytes, pos, 4000);
	            				 pos+=4000;
	            				 len-=4000;
	            			 }else{
	            				 os.write(imageBytes, pos, len);
	            				 pos+=len;;
	            			 }
	            		 }
	            		 os.close();
	            		 String[] proj = { MediaStore.Images.Media.DATA };
	            		 Cursor cursor =managedQuery(uri,proj,null,null,null);
	            		 int column_index=cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	            		 String path=null;
	            		 if(cursor.moveToFirst()){
	            			 path=cursor.getString(column_index);
	            		 }
	            		 sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" +path)));		     	
	            		 Toast toast = Toast.makeText(AppUtils.withThemeContext(getApplicationContext()), getResources().getString(R.string.PHOTO_SAVESUCCESS), Toast.LENGTH_SHORT);
	            		 toast.show();
	            	 }catch(Exception e){
	            		 e.printStackTrace();
	            		 try{ if(os!=null) os.close(); }catch(Exception e2){}
	            		 Toast toast = Toast.makeText(AppUtils.withThemeContext(getApplicationContext()),getResources().getString(R.string.PHOTO_SAVEFAIL), Toast.LENGTH_SHORT);
	            		 toast.show();
	            	 } 
	            	}catch(SecurityException e){
	            		e.printStackTrace();
	            	}
	            }
	            break;
	        }
    	}
	}
}
