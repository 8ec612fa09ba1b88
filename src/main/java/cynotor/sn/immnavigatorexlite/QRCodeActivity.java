/*
 * Encodes the id in actv5.loginJid as a 250 by 250 QR bitmap and shows it. After the first layout
 * pass it resizes the image and writes the bitmap to IMM/qrcode.jpg under the app's private files
 * directory. The share and download menu items both read that file: share hands it out through a
 * FileProvider URI, and download copies it into the MediaStore, asking for write permission first
 * when needed. A broadcast receiver is registered in onCreate and removed in onDestroy; it is
 * given the handler, which turns invitation and location messages into dialogs.
 */
package cynotor.sn.immnavigatorexlite;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.journeyapps.barcodescanner.BarcodeEncoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

/**
 * Shows the signed-in account id as a QR code and lets the user share it or save it to the
 * gallery. While open, it also answers broadcast join invitations and location requests.
 */
public class QRCodeActivity extends AppCompatActivity {
	
	/**
	 * Set once in onCreate and read by the posted file write. If encoding throws, it stays null,
	 * compress then throws inside that write's try, and no file is created.
	 */
	Bitmap qrBitmap = null;
	
    /**
     * Created and registered in onCreate with the handler below; onDestroy unregisters it only
     * when it is non-null.
     */
    private messageEventReceiver messageReceiver = null;

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
        finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qrcode);

		Toolbar toolbar = (Toolbar) this.findViewById(R.id.my_toolbar);
		setSupportActionBar(toolbar);
		// The toolbar shows neither a title nor an up arrow, so the done button and back are the
		// ways out.
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.title_layout2));
		
		final LinearLayout rootLayout = (LinearLayout) this.findViewById(R.id.containerview);
		final ImageView imageView = (ImageView) this.findViewById(R.id.imageview);
		BarcodeEncoder writer = new BarcodeEncoder();
		try {
        // Medium error correction and a one-module quiet zone. The bitmap stays 250 by 250 pixels,
        // and only the image view's layout width changes later.
        Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
        hints.put(EncodeHintType.MARGIN, new Integer(1));
        qrBitmap = writer.encodeBitmap(actv5.loginJid, BarcodeFormat.QR_CODE, 250, 250, hints);
		imageView.setImageBitmap(qrBitmap);
		}
		catch(Exception e)
		{
			// On failure the image view stays empty and qrBitmap stays null.
			e.printStackTrace();
		}
		
        Button button=(Button) this.findViewById(R.id.donebtn);

        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) 
            {
            	finish();
            }
            
        });
        
        // resize the image once the layout knows its width
		rootLayout.post(
            new Runnable() {
                @Override
                public void run() {
                	LinearLayout.LayoutParams para = (LinearLayout.LayoutParams)imageView.getLayoutParams();
                	// The target is 60% of the container width, with a floor of 250 that never
                	// exceeds the container. For a 1080 px container: 648. For 300: 180 is below
                	// 250 and 250 fits, so 250. For 200: 120 is below 250 but 250 exceeds 200, so
                	// 200.
                	int width = (int)((double)rootLayout.getWidth()*0.6);
                	if(width < 250) {
                		width = (250 > rootLayout.getWidth())?rootLayout.getWidth():250;
                	}
                	para.width = width;
                	imageView.setLayoutParams(para);
                	
                	// save the qr code picture to file to share
                	FileOutputStream fos = null;
                	try
                	{
                		// Writes IMM/qrcode.jpg at JPEG quality 100 and replaces any earlier copy.
                		// saveQrCodeToGallery and the share item read this same path, so all three
                		// must agree on the directory and file name.
                		File dir = getFilesDir();
                		File imFilesDirectory = new File(dir, "IMM");
                		if(!imFilesDirectory.exists())
                			imFilesDirectory.mkdir();
                		File outputFile = new File(imFilesDirectory,"qrcode.jpg");
                		fos = new FileOutputStream(outputFile);
                		qrBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                		fos.close();
                	}
                	catch(Exception e)
                	{
                		// Any write error is swallowed after the stream is closed, so a missing
                		// file shows up only later, when sharing or saving.
                		try { if (fos != null) fos.close(); } catch(Exception e2) {}
                	}
                }
                }        
         );
		
        // Only broadcasts with the receiver's inviteEvent action reach it. The receiver holds the
        // handler, which handles codes 7 and 8.
        IntentFilter intentFilter = new IntentFilter(messageEventReceiver.inviteEvent);
        messageReceiver = new messageEventReceiver(handler);
        registerReceiver(messageReceiver, intentFilter);       
		
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.sharemenu, menu);
		
		return true;
	}	
	
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	
    	try
    	{
    		// Throwable is caught, so a failed unregister during teardown is only logged.
    		if(messageReceiver!=null)
    		unregisterReceiver(messageReceiver);      	
    	}
    	catch(Throwable e)
    	{
    		e.printStackTrace();
    	}
    }
    
    /**
     * Copies the saved QR file into a new MediaStore image row, then asks the media scanner to
     * index its path. It needs the file written by onCreate's posted runnable; if that file is
     * absent, FileInputStream throws and the failure branch runs.
     */
    public void saveQrCodeToGallery()
    {
        ContentValues values = new ContentValues(1);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Uri uri = null;
        											
        try
        {
        	// The row is inserted first so the content resolver can hand back an output stream for
        	// it.
        	uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	
	        File dir = getFilesDir();
	        File imFilesDirectory = new File(dir, "IMM");
	        File file = new File(imFilesDirectory,"qrcode.jpg");

	        FileInputStream fis = new FileInputStream(file);
	        OutputStream os = getContentResolver().openOutputStream(uri);
	
	        // Copies in chunks of up to 4000 bytes until as many bytes as available() reported at
	        // open have been written. For a 9000-byte file that is reads of 4000, 4000 and 1000.
	        int read = 0;
	        int len = fis.available();
	        byte[] bytes = new byte[4000];
	        while(read<len)
	        {
	        	int n = fis.read(bytes);
	            if (n <= 0)
	            {
	                continue;
	            }
	            os.write(bytes,0,n);
	            read+=n;
	        }
	
	        os.close();
	        fis.close();
	        
	        // Reads the row's file path back from the DATA column to build the file URI for the
	        // scan broadcast.
	        String[] proj = { MediaStore.Images.Media.DATA };
	        Cursor cursor = getContentResolver().query(uri,  proj, null, null, null);
	        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	        String mImagePath = cursor.moveToFirst() ? cursor.getString(column_index) : null;
	        cursor.close();
	        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + mImagePath)));
	        Toast.makeText(this, getResources().getString(R.string.PHOTO_SAVESUCCESS), Toast.LENGTH_SHORT).show();
        }
        catch(Exception e)
        {
        	e.printStackTrace();
        	// Deletes the inserted row so a failed copy leaves no empty gallery entry.
        	if (uri != null) getContentResolver().delete(uri, null, null);
			Toast.makeText(this, getResources().getString(R.string.PHOTO_SAVEFAIL), Toast.LENGTH_SHORT).show();
        }
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		int id = item.getItemId();	
		if(id == R.id.share)
		{
			try
			{
				File dir = getFilesDir();
				File imFilesDirectory = new File(dir, "IMM");
				File qrcodeFile = new File(imFilesDirectory,"qrcode.jpg");

				// The authority is the package name plus .provider and must match the app's
				// declared FileProvider. getUriForFile throws if the file lies outside that
				// provider's paths, and the catch only logs it.
				Uri shareUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", qrcodeFile);
				Intent shareIntent = new Intent();
				shareIntent.setAction(Intent.ACTION_SEND);
				shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				shareIntent.setType("image/jpeg");
				shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
				startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.SHARE_TITLE)));
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
		}
		else if(id == R.id.download)
		{
			// Request code 0 ties this request to onRequestPermissionsResult. When permission is
			// already granted, the save runs at once.
			int writePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (writePermission != PackageManager.PERMISSION_GRANTED)
			{
				String[] array = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
				// request write permission first
				ActivityCompat.requestPermissions(this, array, 0);
			}
			else
			{
				saveQrCodeToGallery();
			}
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        // Only request code 0, issued by the download item, is handled. An empty grantResults
        // counts as a refusal and shows the save failure toast.
        if (requestCode == 0) 
        {

            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            	try
            	{
            		saveQrCodeToGallery();
            	}
            	catch(Exception e)
            	{
            		e.printStackTrace();
            	}
            }
            else
            {
            	try
            	{
					Toast.makeText(this, getResources().getString(R.string.PHOTO_SAVEFAIL), Toast.LENGTH_SHORT).show();
            	}
            	catch(Exception e)
            	{
            	}
            }

        }

    }
    
    /**
     * Runs on the main thread. what 7 carries the inviter's id in obj and opens a join dialog.
     * what 8 carries a contact's location request and shows the grant prompt. Other codes do nothing.
     */
    public Handler handler = new Handler()
    {   
        public void handleMessage(Message msg) 
	    {
        	try
        	{
        	    switch (msg.what)
        	    {
	                // join invitation
	                case 7:
	                {
	                	String joint = (String)msg.obj;
	                	// joint is the inviter's id from msg.obj. Both buttons also use it as the
	                	// tag of the notification they cancel.
	                	AlertDialog.Builder builder = new AlertDialog.Builder(AppUtils.withThemeContext(QRCodeActivity.this));
	                	builder.setTitle(getResources().getString(R.string.ALERT_JOINT_TITLE));
	                	String prompt = "";
	                	// For Portuguese the prompt gets an "O " prefix before the id; every other
	                	// language starts with the id.
	                	if(Locale.getDefault().getLanguage().equals("pt"))
	                		prompt = "O "+joint+" "+getResources().getString(R.string.ALERT_JOINT_PROMPT);
	                	else
	                		prompt = joint+" "+getResources().getString(R.string.ALERT_JOINT_PROMPT);
	                	builder.setMessage(prompt);
	                	
	            	    // The dialog cannot be cancelled, so the user must choose. Accept cancels
	            	    // the notification with tag joint and id 888, approves the inviter's
	            	    // subscription, requests one back and adds the inviter to the roster. If
	            	    // any of these throws, the rest are skipped, but the jump to MainTabActv
	            	    // still happens.
	            	    builder.setCancelable(false).setPositiveButton(getResources().getString(R.string.ALERT_ACCEPT), new DialogInterface.OnClickListener() {
	            	        public void onClick(DialogInterface dialog, int id) 
	            	        {
	            	        	try
	            	        	{
	            	        		((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).cancel(joint, 888);
	            	                actv5.imSession.approveSubscription(joint);
	            	                actv5.imSession.requestSubscription(joint);
	            	            	actv5.imSession.addToRoster(joint);
	            	        	}
	            	        	catch(Exception e)
	            	        	{
	            	        		e.printStackTrace();
	            	        	}
	                    		Intent intent = new Intent();
	                    		// These flags clear the current task and start MainTabActv as the
	                    		// root of a new one, which closes this screen too.
	                    		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_CLEAR_TASK);
	                    		intent.setClassName("cynotor.sn.immnavigatorexlite", cynotor.sn.immnavigatorexlite.MainTabActv.class.getName());
	                    		startActivity(intent);
	            	        }
	            	    }).setNegativeButton(getResources().getString(R.string.ALERT_CANCEL), new DialogInterface.OnClickListener()
	            	    {
	            	        public void onClick(DialogInterface dialog, int id) 
	            	        {
	            	        	try
	            	        	{
	            	        		((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).cancel(joint, 888);
	            	                // Reject declines the subscription. Like accept, it then opens
	            	                // MainTabActv in a fresh task.
	            	                actv5.imSession.rejectSubscription(joint);
	            	        		dialog.cancel();
	            	        	}
	            	        	catch(Exception e)
	            	        	{
	            	        		e.printStackTrace();
	            	        	}
	                    		Intent intent = new Intent();
	                    		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_CLEAR_TASK);
	                    		intent.setClassName("cynotor.sn.immnavigatorexlite", cynotor.sn.immnavigatorexlite.MainTabActv.class.getName());
	                    		startActivity(intent);
	            	        }
	            	    });
	            	    
	             	    AlertDialog alert = builder.create();
	             	    try
	             	    {
	             	         alert.show();
	             	         // BUTTON1 and BUTTON2 are the positive and negative buttons. They
	             	         // exist only after show, so the styling follows it.
	             	         Button acceptBtn = alert.getButton(DialogInterface.BUTTON1);
	             	         if (acceptBtn != null)
	             	        	acceptBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.color_button));
	             	         
	             	         Button cancelBtn = alert.getButton(DialogInterface.BUTTON2);
	             	         if (cancelBtn != null)
	             	        	cancelBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.color_button2));	             	         
	             	    }
	             	    catch(Exception e)
	             	    {         	    	
	             	    }
	            	}
	                break;
	                // location request from the contact
	                case 8:
	                {
	                	String requesterJid = (String)msg.obj;
	                	try
	                	{
	                		// requesterJid is the contact id from msg.obj; the prompt is shown
	                		// over this activity.
	                		AppUtils.showGrantPrompt(requesterJid, QRCodeActivity.this);
	                	}
	                	catch(Throwable e)
	                	{
	                		e.printStackTrace();
	                	}
	                }
	                break;
                }
                // Runs after either case and for unknown codes. Any Throwable from the dialogs is
                // only logged.
                super.handleMessage(msg);
        	}
        	catch(Throwable e)
        	{
        		e.printStackTrace();
        	}
          }
    };    
}
