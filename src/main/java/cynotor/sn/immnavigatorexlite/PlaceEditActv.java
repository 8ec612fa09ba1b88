/*
 * Lets the user edit a stored place's name, address, phone and photo, and writes the result back
 * to the MyPlace table. The camera and gallery buttons start an external activity, and
 * onActivityResult turns the returned picture into an upright, cropped JPEG held in the static
 * photoBytes. The Save button later reads that field. Runtime permission requests that are granted
 * resume the same launches from onRequestPermissionsResult. Saving and backing out both clear
 * photoBytes and photoUri, so the next edit screen starts without a leftover photo.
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
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;

public class PlaceEditActv extends AppCompatActivity {
	EditText nameEdit;
	EditText addressEdit;
	EditText phoneEdit;
	ImageView photoView = null;
	/**
	 * Static, so the chosen JPEG bytes outlive a recreated activity instance; onCreate shows them
	 * in preference to the stored photo, and Save writes them to the database.
	 */
	static byte[] photoBytes;
	/**
	 * MediaStore row the camera writes into; it is also the lookup URI for the picked gallery
	 * image, and onActivityResult deletes it again for camera captures.
	 */
	static Uri photoUri;
	PlaceInfo placeInfo;

	/**
	 * One listener serves the camera, gallery and save buttons, dispatching on the clicked view's
	 * id.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View v) {
			int id = v.getId();
			
			switch (id) {
				case R.id.CameraButton:
					// Without mounted external storage the camera cannot write its output, so the
					// user gets an alert and nothing is launched.
					if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
					{
						AppUtils.showAlert(PlaceEditActv.this,getResources().getString(R.string.ALERT_ALERT),
								getResources().getString(R.string.ALERT_SDCARD));
						return;
					}
					
					// From API 23 both permissions must be granted at run time; if either is
					// missing, request code 2 is asked and onRequestPermissionsResult repeats this
					// launch once both are granted.
					if (Build.VERSION.SDK_INT >= 23) {
						if(checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
								|| checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
						{
							requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 2);
							return;
						}
						
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						ContentValues values = new ContentValues();
						values.put(Media.TITLE, "capature.jpg");
						values.put(Media.DESCRIPTION,"Image capture by camera");
						// The inserted empty image row gives the camera a content URI to write the
						// full-size picture into through EXTRA_OUTPUT.
						photoUri = getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, values);
						File root = new File(getFilesDir(),"IMM");
						if (!root.exists())
							root.mkdir();
						
						intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

						try
						{
							// Request code 34567 marks a camera capture in onActivityResult.
							PlaceEditActv.this.startActivityForResult(intent,34567);
							
							// After a successful launch the session on actv5 is notified;
							// onActivityResult calls ensureConnected on it when the result comes
							// back and myservice.gpsAlwaysOn is set.
							actv5.imSession.onCameraLaunched();
						}
						catch (Exception e)
						{
						}
					}
					else {
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						ContentValues values = new ContentValues();
						values.put(Media.TITLE, "capature.jpg");
						values.put(Media.DESCRIPTION,"Image capture by camera");
						photoUri = getContentResolver().insert(Media.EXTERNAL_CONTENT_URI, values);
						File root = new File(getFilesDir(),"IMM");
						if (root.exists()==false)
							root.mkdir();
						
						intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

						try
						{
							PlaceEditActv.this.startActivityForResult(intent,34567);

							actv5.imSession.onCameraLaunched();
						}
						catch (Exception e)
						{
						}
					}
					break;
					
				case R.id.explorer:
					Intent intent;

					// Gallery access needs only READ_EXTERNAL_STORAGE, asked under request code 1.
					if (Build.VERSION.SDK_INT >= 23) {
						if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
							requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
							return;
						}
						intent = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					}
					else {
						intent = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					}
					try
					{
						// Request code 54321 marks a gallery pick in onActivityResult.
						PlaceEditActv.this.startActivityForResult(intent,54321);
					}
					catch (Exception e)
					{
					}
					break;
					
				case R.id.Save:
					// A blank or whitespace-only name saves nothing and shows no message.
					if (nameEdit.getText().toString().trim().length() == 0)
						return;

					UserDbHelper helper = new UserDbHelper(PlaceEditActv.this);
					SQLiteDatabase db = helper.getWritableDatabase();
					Cursor c = null;
					// The duplicate check runs only when the name differs from the place's current
					// title, so saving under an unchanged name does not match the place's own row.
					if (!nameEdit.getText().toString().equals(placeInfo.getTitle()))
					{
						String replaceName = 
							nameEdit.getText().toString().replaceAll("'", "''");
						c = db.query("MyPlace",new String[]{"name"},
								"name='" + replaceName + "'",null,null,null,null);
						if (c.getCount() > 0)
						{
							AppUtils.showAlert(PlaceEditActv.this, 
									getResources().getString(R.string.ALERT_ALERT),
									getResources().getString(R.string.MYPLACE_DUPLICATE));
							c.close();
							db.close();
							return;
						}
					}
					
					ContentValues values = new ContentValues();
					values.put("name",nameEdit.getText().toString());
					values.put("longitude",placeInfo.getLongitude());
					values.put("latitude",placeInfo.getLatitude());
					values.put("address",addressEdit.getText().toString());
					values.put("phone",phoneEdit.getText().toString());
					
					// The photo column is written only when a new or kept photo is in photoBytes;
					// otherwise the stored photo column is left unchanged.
					if (photoBytes != null)
					{
						values.put("photo", photoBytes);
						File root = new File(getFilesDir(),"IMM");
						if (root.exists()==false)
							root.mkdir();
					}
					
					// The row is matched by the place's pid; name, address, phone and the
					// unchanged coordinates overwrite it.
					long updatedRows = db.update("MyPlace",values,"pid=" + placeInfo.getPid(),null);
					if (c!=null)
					{
						c.close();
					}
					db.close();

					Map<String,Object> map = new HashMap<String,Object>();
					// The icon entry holds the photo as Base64 text, or the photoframe drawable id
					// when there is no photo.
					if (photoBytes != null)
						map.put("icon", new String(Base64Codec.encode(photoBytes)));
					else
						map.put("icon",R.drawable.photoframe);
					map.put("name",nameEdit.getText().toString());
					map.put("pid",updatedRows);
					map.put("longitude", placeInfo.getLongitude());
					map.put("latitude", placeInfo.getLatitude());
					map.put("address",addressEdit.getText().toString());
					map.put("phone",phoneEdit.getText().toString());
					int index = PlaceEditActv.this.getIntent().getIntExtra("index",-1);

					// Cleared before finishing so the static photo does not appear on the next
					// place opened for editing.
					photoBytes = null;
					photoUri = null;
					
					PlaceEditActv.this.finish();
					break;
			}	
		}
	};
	
	@Override
	public boolean onSupportNavigateUp() {
	    // The toolbar up arrow goes through onBackPressed so the static photo state is cleared as
	    // well.
	    onBackPressed();
	    return true;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Both camera and gallery results take the same decode, scale and rotate path. A cancelled
		// pick or capture returns early, deleting the empty MediaStore row of a capture.
		if ((requestCode == 34567 || requestCode == 54321))
		{
			FileInputStream fis = null;
			try
			{
				if (myservice.gpsAlwaysOn && actv5.imSession != null)
				{
					actv5.imSession.ensureConnected();
				}
				if (resultCode != RESULT_OK)
				{
					// A cancelled capture leaves an empty MediaStore row from the launch, which is
					// deleted here.
					if (requestCode == 34567)
						getContentResolver().delete(photoUri, null, null);
					return;
				}
				
				String[] proj = {MediaStore.Images.Media.DATA};
				if (requestCode == 54321)
				{
					// A gallery pick supplies its own URI; a capture reuses the URI set when the
					// camera was launched.
					photoUri = data.getData();
				}
				// The DATA column gives the file path needed for ExifInterface and
				// FileInputStream.
				Cursor cursor = managedQuery(photoUri, proj, null, null, null);

				int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				String path = null;
				if (cursor.moveToFirst())
					path = cursor.getString(column_index);

                int orientation = ExifInterface.ORIENTATION_NORMAL;
                
                try
                {
    				// A failure to read EXIF leaves orientation normal, so the image is used without
    				// rotation.
    				ExifInterface exif = new ExifInterface(path);
    				orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);
                }
                catch (Exception e)
                {}

				fis = new FileInputStream(path);

				fis.available();
				Bitmap bitmap = null;
				try
				{
					// A full decode is tried first; on OutOfMemoryError the file is reopened, its
					// bounds read, and it is decoded again subsampled.
					bitmap = BitmapFactory.decodeStream(fis);
				}
				catch (OutOfMemoryError err)
				{
					fis.close();
					fis = new FileInputStream(path);
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeStream(fis, null, options);
					fis.close();
					int imageheight = options.outHeight;
					// For a 4000-pixel-high image, 4000 / 480 = 8, so roughly every eighth pixel
					// is kept; images under 480 high give 0, which is raised to 1.
					int scale = imageheight / 480;
					options.inSampleSize = scale > 0 ? scale : 1;
					options.inJustDecodeBounds = false;
					fis = new FileInputStream(path);
					bitmap = BitmapFactory.decodeStream(fis, null, options);
				}

				// Scale and crop the picture to 640x480 (or 480x640) and turn it upright
				float targetheight = 640;
				float targetwidth = 480;

				// Portrait 3000x4000: both rates are 0.16, so the else branch scales by 0.16,
				// giving 480x640. Landscape 4000x3000: 0.213 > 0.12, so the scale becomes 480 /
				// 3000 = 0.16, giving 640x480.
				float rateheight = targetheight / bitmap.getHeight();
				float ratewidth = targetwidth / bitmap.getWidth();
				Matrix matrix = new Matrix();
				if (rateheight > ratewidth)
				{
					rateheight = (float)targetwidth / bitmap.getHeight();
					matrix.postScale(rateheight,rateheight);
				}
				else
					matrix.postScale(ratewidth,ratewidth);

				// Rotation is appended after scaling so createBitmap produces an upright image;
				// flipped or transposed EXIF values get no rotation.
				switch (orientation)
				{
					case ExifInterface.ORIENTATION_UNDEFINED:
						break;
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

				Bitmap resized;
				// The crop limits the long side to 640 after scaling and is clamped to the bitmap
				// so createBitmap never reads past its edge.
				if (rateheight > ratewidth)
				{
					int width = (int)(targetheight / rateheight);
					if (width > bitmap.getWidth()) width = bitmap.getWidth();
					resized = Bitmap.createBitmap(bitmap,0,0,
							width,bitmap.getHeight(),matrix,true);
				}
				else
				{
					int height = (int)(targetheight / ratewidth);
					if (height > bitmap.getHeight()) height = bitmap.getHeight();
					resized = Bitmap.createBitmap(bitmap,0,0,
							bitmap.getWidth(),height,matrix,true);
				}
				fis.close();

				// createBitmap can hand back the source itself when nothing changes, so the source
				// is recycled only when a new bitmap was produced.
				if (!bitmap.equals(resized))
					bitmap.recycle();

				// Once decoded, the captured file's MediaStore row is no longer needed; only the
				// in-memory JPEG is kept.
				if (requestCode == 34567)
					getContentResolver().delete(photoUri, null, null);

				ByteArrayOutputStream byteARR = new ByteArrayOutputStream();
				// JPEG at quality 70 keeps the stored photo small; these bytes are what Save
				// writes to the photo column.
				resized.compress(Bitmap.CompressFormat.JPEG, 70,byteARR);
				byte[] buffer = byteARR.toByteArray();

				File root = new File(getFilesDir(),"IMM");
				if (root.exists()==false)
					root.mkdir();
				
				photoBytes = buffer;
				photoView.setBackgroundColor(Color.BLACK);
				photoView.setImageBitmap(resized);
			}
			catch (Exception e)
			{
				// Any failure leaves photoBytes and the preview as they were before this pick.
				e.printStackTrace();
				try { if (fis != null) fis.close(); } catch (Exception ex) {}
			}
		}
		else
		{
			// Request code 0 carries a finished JPEG in the photo extra, which replaces photoBytes
			// directly without scaling.
			if (requestCode == 0 && photoView!=null && (data==null ? 0:1)>0)
			{
				photoBytes = data.getByteArrayExtra("photo");
				Bitmap bitmap = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length);
				photoView.setBackgroundColor(Color.BLACK);
				photoView.setImageBitmap(bitmap);
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		// Backing out discards any picked photo so it is not shown on the next place opened for
		// editing.
		photoBytes = null;
		photoUri = null;

		PlaceEditActv.this.finish();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Tells the service this screen is in the foreground; onPause reverses it.
		myservice.updateBackgroundCount(false);
	};
	
	@Override
	public void onPause()
	{
		super.onPause();
		myservice.updateBackgroundCount(true);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Window window = this.getWindow();
		// Keeps the display on while this screen is showing.
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.placeedit);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        Drawable backDrawable = this.getResources().getDrawable(R.drawable.title_layout2);
        actionBar.setBackgroundDrawable(backDrawable);
        actionBar.setHomeButtonEnabled(true);
	
		Button CameraButton = (Button) findViewById(R.id.CameraButton);
		Button ExplorerButton = (Button) findViewById(R.id.explorer);
		Button SaveButton = (Button) findViewById(R.id.Save);
		nameEdit = (EditText) findViewById(R.id.NameEdit);
		addressEdit = (EditText) findViewById(R.id.AddressEdit);
		phoneEdit = (EditText) findViewById(R.id.PhoneEdit);

		CameraButton.setOnClickListener(clickListener);
		ExplorerButton.setOnClickListener(clickListener);
		SaveButton.setOnClickListener(clickListener);

		photoView = (ImageView) findViewById(R.id.CameraImage);
	
		// Without a placeinfo extra the form fields stay empty.
		placeInfo = (PlaceInfo) this.getIntent().getSerializableExtra("placeinfo");
		
		if (placeInfo != null)
		{
			String photo = placeInfo.getPhoto();
			try
			{
				if (photo != null)
				{
					// A photoBytes value already held, e.g. from a pick before re-creation, is
					// kept instead of the stored Base64 photo.
					if (photoBytes == null)
						photoBytes = Base64Codec.decode(placeInfo.getPhoto().toCharArray());
					Bitmap bitmap = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length);
					photoView.setImageBitmap(bitmap);
				}
				else
				{
					// A place with no stored photo still shows a photo picked earlier in this
					// edit.
					if (photoBytes != null)
					{
						Bitmap bitmap = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length);
						photoView.setImageBitmap(bitmap);
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			nameEdit.setText(placeInfo.getTitle());
			addressEdit.setText(placeInfo.getAddress());
			phoneEdit.setText(placeInfo.getPhone());
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		Intent intent;
		// Code 2 asks for WRITE_EXTERNAL_STORAGE and CAMERA; the camera starts only when both are granted.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			switch (requestCode) {
				case 1:
					try {
						intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					} catch (SecurityException ex) {
						ex.printStackTrace();
						break;
					}
					try {
						startActivityForResult(intent, 54321);
					} catch (Exception ex) {
					}
					break;

				case 2:
					// The camera path needs the second result too, otherwise nothing is launched.
					if (grantResults.length < 2 || grantResults[1] != PackageManager.PERMISSION_GRANTED)
						break;
					try {
						intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						ContentValues values = new ContentValues();
						values.put(MediaStore.Images.Media.TITLE, "capature.jpg");
						values.put(MediaStore.Images.Media.DESCRIPTION, "Image capture by camera");
						photoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
						File root = new File(getFilesDir(), "IMM");
						if (!root.exists())
							root.mkdir();

						intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
					} catch (SecurityException ex) {
						ex.printStackTrace();
						break;
					}
					try {
						startActivityForResult(intent, 34567);

						actv5.imSession.onCameraLaunched();
					} catch (Exception ex) {
					}
					break;
			}
		}
	}

}
