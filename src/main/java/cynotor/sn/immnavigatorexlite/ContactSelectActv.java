/*
 * Lets the user pick one contact e-mail address and returns it to the caller as the "Email" extra
 * with RESULT_OK. The address can come from a tap on a row of the contacts list built by
 * loadContacts, from a QR code scanned with the camera (request 666, started from the menu), or
 * from a QR code decoded in a picked image (request 777, started when ActionReceiver gets
 * pickQrAction). onActivityResult accepts scanned or decoded text only when it matches
 * Patterns.EMAIL_ADDRESS, and otherwise shows an error dialog. The receiver is registered in
 * onCreate for both actions and unregistered in onDestroy. The showQrAction broadcast opens
 * QRCodeActivity.
 */
package cynotor.sn.immnavigatorexlite;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.InputStream;

/**
 * Activity to pick one contact e-mail address, from the contact list or from a QR code
 */
public class ContactSelectActv extends AppCompatActivity {
	/**
	 * Action strings are prefixed with this package's name, giving
	 * "cynotor.sn.immnavigatorexlite.PICK_QRCODE". ActionReceiver compares incoming actions against
	 * these strings.
	 */
	static public String pickQrAction = ContactSelectActv.class.getPackage().getName() + ".PICK_QRCODE";
	/**
	 * The same receiver handles this second action, which opens QRCodeActivity.
	 */
	static public String showQrAction = ContactSelectActv.class.getPackage().getName() + ".SHOW_QRCODE";
	ContactCursorAdapter cursorAdapter;
	ListView listView;
	LinearLayout container;
	/**
	 * Stays null until onCreate registers it, and onDestroy checks it before unregistering.
	 */
	ActionReceiver actionReceiver = null;
	
	private void loadContacts() {
		String[] PROJECTION = new String[] { ContactsContract.Contacts._ID,
				ContactsContract.Data.RAW_CONTACT_ID,
				ContactsContract.CommonDataKinds.Email.ADDRESS };
	
		// The first pass keeps super-primary e-mail rows whose address ends in gmail.com or
		// googlemail.com; the "%" in LIKE matches any prefix.
		String EMAILFILTER_PRIMARY = ContactsContract.CommonDataKinds.Email.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + 
			"' AND " + ContactsContract.CommonDataKinds.Email.IS_SUPER_PRIMARY + "=1 AND " + ContactsContract.CommonDataKinds.Email.ADDRESS + " IS NOT NULL" +
			" AND (" + ContactsContract.CommonDataKinds.Email.ADDRESS + " like '%gmail.com' OR " +
			ContactsContract.CommonDataKinds.Email.ADDRESS + " like '%googlemail.com')";
		// The fallback applies the same domain endings but drops the super-primary condition.
		String EMAILFILTER_OTHER = ContactsContract.CommonDataKinds.Email.MIMETYPE + "='" + ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE + 
			"' AND " + ContactsContract.CommonDataKinds.Email.ADDRESS + " IS NOT NULL" +
			" AND (" + ContactsContract.CommonDataKinds.Email.ADDRESS + " like '%gmail.com' OR " +
			ContactsContract.CommonDataKinds.Email.ADDRESS + " like '%googlemail.com')";
		Uri uri = ContactsContract.Data.CONTENT_URI;
		
		Cursor cursor = getContentResolver().query(uri, PROJECTION, EMAILFILTER_PRIMARY, null, null);
		
		// A zero count from the first pass closes that cursor and switches to the broader query.
		int size = cursor.getCount();
		if (size == 0) {
			cursor.close();
			cursor = getContentResolver().query(uri, PROJECTION, EMAILFILTER_OTHER, null, null);
			size = cursor.getCount();
		}
		for (int counter=0;counter<size;counter++)
			cursor.moveToNext();
		cursor.moveToFirst();		
		cursorAdapter = new ContactCursorAdapter(this, R.layout.phonebookselectlist, cursor);
	
		listView.setAdapter(cursorAdapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter item is the cursor moved to the tapped row; column 2 is
				// Email.ADDRESS, following the PROJECTION order.
				Cursor cursor = (Cursor)parent.getItemAtPosition(position);
				
				Intent returnIntent = new Intent();
		    	returnIntent.putExtra("Email", cursor.getString(2));
				setResult(RESULT_OK, returnIntent);
				finish();
			}
		});
		
		container.addView(listView);
	}

	private void showErrorDialog() {
		// The dialog's only button dismisses it, so the activity stays open for another attempt.
		AlertDialog.Builder builder = new AlertDialog.Builder(AppUtils.withThemeContext(ContactSelectActv.this));

		builder.setTitle(getResources().getString(
				R.string.PROMPT_PROMPTTITLE)).setMessage(
				getResources().getString(R.string.PROMPT_ERROR)).setPositiveButton(getResources().getString(
				R.string.ALERT_CLOSE), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	@Override
	public boolean onSupportNavigateUp() {
		onBackPressed();
		return true;
	}

	/**
	 * Only RESULT_OK results are handled. Each path that finds a valid address returns it as
	 * "Email" and finishes. A non-address text or a caught exception shows the error dialog. A null
	 * text or an unknown request code returns silently.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (resultCode == RESULT_OK) {
			String content = null;

			// 666 is the request code set on the integrator in onOptionsItemSelected. A null
			// content, meaning no scanned text, returns without a dialog.
			if (requestCode == 666) {
				content = com.google.zxing.integration.android.IntentIntegrator.parseActivityResult(resultCode, data).getContents();
				if (content != null) {
					// The whole scanned text must be an address; any other text falls through to
					// the error dialog at the end.
					if (Patterns.EMAIL_ADDRESS.matcher(content).matches()) {
						Intent returnIntent = new Intent();
				    	returnIntent.putExtra("Email", content);
						setResult(RESULT_OK, returnIntent);
						finish();
						return;
					}
				}
				else
					return;
			}
			else if (requestCode == 777)
			{
				InputStream inputstream;
				Uri uri = data.getData();
				try {
					inputstream = getContentResolver().openInputStream(uri);
					
						BitmapFactory.Options op=new BitmapFactory.Options();
						// This first decode only fills op.outWidth and op.outHeight and allocates
						// no pixels, so bmp is null here. The consumed stream is closed and
						// reopened for the real decode.
						op.inJustDecodeBounds=true;
						Bitmap bmp= BitmapFactory.decodeStream(inputstream, null, op);
						inputstream.close();
						// The zoom scales the larger side down to 640 without enlarging. A
						// 3200x2400 image gets 640/3200 = 0.2 and becomes 640x480, while a 500x300
						// image gets 1.28, which is capped to 1.
						int maxsize = 640;
						float thumbnailZoom;
						if (op.outWidth > op.outHeight) {
							thumbnailZoom = ((float)maxsize / ((float)op.outWidth));
							if (thumbnailZoom > 1)
								thumbnailZoom = 1;
						}
						else {
							thumbnailZoom = ((float)maxsize / ((float)op.outHeight));
							if (thumbnailZoom > 1)
								thumbnailZoom = 1;
						}
						try {
							op.inJustDecodeBounds=false;
							inputstream = getContentResolver().openInputStream(uri);
							bmp= BitmapFactory.decodeStream(inputstream, null, op);
							inputstream.close();
							Matrix matrix = new Matrix(); 
							matrix.postScale(thumbnailZoom, thumbnailZoom); 
							bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, false);
							// ZXing's RGBLuminanceSource takes the pixels as packed ints, row by
							// row; the stride equals the width.
							int[] imagePixels = new int[bmp.getWidth() * bmp.getHeight()];
							bmp.getPixels(imagePixels, 0, bmp.getWidth(), 0, 0,
								      bmp.getWidth(), bmp.getHeight());
							com.google.zxing.RGBLuminanceSource luminanceSource = new com.google.zxing.RGBLuminanceSource(
							        bmp.getWidth(), bmp.getHeight(), imagePixels);
							com.google.zxing.BinaryBitmap binaryBitmap = new com.google.zxing.BinaryBitmap(new com.google.zxing.common.HybridBinarizer(luminanceSource));
							com.google.zxing.MultiFormatReader reader = new com.google.zxing.MultiFormatReader();
						    // decode throws NotFoundException when the image holds no readable
						    // code, and the outer handler then leads to the error dialog.
						    com.google.zxing.Result result = reader.decode(binaryBitmap);
						    if (result.getText() != null) {
						    	if (Patterns.EMAIL_ADDRESS.matcher(result.getText()).matches()) {
									Intent returnIntent = new Intent();
							    	returnIntent.putExtra("Email", result.getText());
									setResult(RESULT_OK, returnIntent);
									finish();
									return;
								}
						    	// A decoded text that is not an address shows the dialog here. The
						    	// return that follows keeps it from showing a second time at the
						    	// end of the method.
						    	showErrorDialog();
						    }
							return;
							
						} catch (OutOfMemoryError e) {
							// Try with inSampleSize
							inputstream.close();
					        op.inJustDecodeBounds = false;
					        // inSampleSize doubles from 2 until the larger side divided by it is
					        // at most 640. For a 4000-pixel side, 2 gives 2000, 4 gives 1000 and 8
					        // gives 500, which stops the loop.
					        int bigSide = op.outWidth < op.outHeight ? op.outHeight : op.outWidth;
					        int inSampleSize = 2;
					        while (bigSide / inSampleSize > maxsize)
					            inSampleSize *= 2;
							op.inSampleSize = inSampleSize;
					        
							inputstream = getContentResolver().openInputStream(uri);
							bmp= BitmapFactory.decodeStream(inputstream, null, op);
							inputstream.close();
							
							Matrix matrix = new Matrix();
					        // Resize Bitmap
					        float zoom = maxsize / (float) (bmp.getWidth() > bmp.getHeight() ? bmp.getWidth() : bmp.getHeight());
					        matrix.postScale(zoom, zoom);
					        bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, false);
							
							int[] imagePixels = new int[bmp.getWidth() * bmp.getHeight()];
							bmp.getPixels(imagePixels, 0, bmp.getWidth(), 0, 0,
								      bmp.getWidth(), bmp.getHeight());
							com.google.zxing.RGBLuminanceSource luminanceSource = new com.google.zxing.RGBLuminanceSource(
							        bmp.getWidth(), bmp.getHeight(), imagePixels);
							com.google.zxing.BinaryBitmap binaryBitmap = new com.google.zxing.BinaryBitmap(new com.google.zxing.common.HybridBinarizer(luminanceSource));
							com.google.zxing.MultiFormatReader reader = new com.google.zxing.MultiFormatReader();
						    com.google.zxing.Result result = reader.decode(binaryBitmap);
						    if (result.getText() != null) {
						    	if (Patterns.EMAIL_ADDRESS.matcher(result.getText()).matches()) {
									Intent returnIntent = new Intent();
							    	returnIntent.putExtra("Email", result.getText());
									setResult(RESULT_OK, returnIntent);
									finish();
									return;
								}
						    	showErrorDialog();
						    }
							return;
						}
						
				} catch (com.google.zxing.NotFoundException e) {
					// NotFoundException is logged and falls through to the error dialog, as does any
					// other exception, such as a picture that cannot be opened or decoded.
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			else
				return;
			
			// Reached only for a 666 text that is not an address, or after an exception was caught.
			showErrorDialog();
		}
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the screen on while this activity is in front.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.title_layout2));
		actionBar.setHomeButtonEnabled(true);
		
		container = new LinearLayout(this);
		container.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 
				LinearLayout.LayoutParams.MATCH_PARENT));
		container.setOrientation(LinearLayout.VERTICAL);
		setContentView(container);
		
		TextView listtext = new TextView(this);
		listtext.setText(getResources().getString(R.string.SELECT_CONTACTS));
		listtext.setTextSize(16);
		listtext.setTypeface(null, Typeface.BOLD);
		container.addView(listtext);
		
		listView = new ListView(AppUtils.withThemeContext(this));
		listView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 
				LinearLayout.LayoutParams.MATCH_PARENT));
		
		listView.setSelector(R.drawable.select_style2);
		
		// Before Android M, contacts load at once. From M on, a missing READ_CONTACTS grant defers
		// loading to onRequestPermissionsResult.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (checkSelfPermission(Manifest.permission.READ_CONTACTS)
					== PackageManager.PERMISSION_GRANTED) {
				loadContacts();		
			} else {
				requestPermissions(new String[] { Manifest.permission.READ_CONTACTS },1);
			}
		}
		else {
			loadContacts();		
		}
		
		// One receiver instance is registered under two filters, and onReceive tells the actions
		// apart; onDestroy must unregister it.
		IntentFilter pickQrFilter = new IntentFilter(pickQrAction);
        IntentFilter showQrFilter = new IntentFilter(showQrAction);
		actionReceiver = new ActionReceiver();
        
        registerReceiver(actionReceiver,pickQrFilter);
        registerReceiver(actionReceiver,showQrFilter);
	}

	
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadContacts();
        }
    }

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.contactselect_menu, menu);
		return true;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Any exception from unregisterReceiver is discarded, so destruction goes on even when
		// unregistering fails.
		try {
			if (actionReceiver != null)
		        unregisterReceiver(actionReceiver);
	    }
	    catch (Exception ex) {}
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.scanqrcode) {
			// Starts a scan limited to QR codes on camera id 0, with no beep, an unlocked
			// orientation through AnyOrientationCaptureActivity, and request code 666, which
			// onActivityResult checks.
			com.google.zxing.integration.android.IntentIntegrator integrator = new com.google.zxing.integration.android.IntentIntegrator(this);
        	integrator.setCaptureActivity(AnyOrientationCaptureActivity.class);
        	integrator.setDesiredBarcodeFormats(com.google.zxing.integration.android.IntentIntegrator.QR_CODE);
        	integrator.setPrompt("");
        	integrator.setCameraId(0);
        	integrator.setBeepEnabled(false);
        	integrator.setBarcodeImageEnabled(true);
        	integrator.setOrientationLocked(false);
        	integrator.setRequestCode(666);
        	integrator.initiateScan();
		}
		// The superclass result is returned for every item, the scan item included.
		return super.onOptionsItemSelected(item);
	}

	
	/**
	 * Paired with onPause: false when the activity resumes, true once it pauses.
	 */
	@Override
	public void onResume() {
		super.onResume();
		myservice.updateBackgroundCount(false);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		myservice.updateBackgroundCount(true);
	}

	class ActionReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// pickQrAction opens a picker limited to images, and the chosen image comes back to
			// onActivityResult under code 777.
			if (intent.getAction().equals(pickQrAction)) {
	    		Intent pickIntent = new Intent(Intent.ACTION_PICK);
	    		pickIntent.setType("image/*"); 

	            ContactSelectActv.this.startActivityForResult(pickIntent,777);
	    	}
			else if (intent.getAction().equals(showQrAction)) {
				// Targets QRCodeActivity explicitly by its package name and class name.
				Intent qrIntent = new Intent();
				qrIntent.setClassName(QRCodeActivity.class.getPackage().getName(), 
						QRCodeActivity.class.getName());
				ContactSelectActv.this.startActivity(qrIntent);
			}
		}
		
	}
}
