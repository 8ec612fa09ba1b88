/*
 * Lets the user browse image files under the app's private files directory and save one as the
 * account avatar. onCreate builds the screen in code: a 64-pixel preview, a save button, then a
 * list that a SimpleAdapter fills from fileEntries. Tapping a folder rebuilds fileEntries for that
 * folder, and tapping a file decodes it, scales it to 64 pixels high and keeps it in
 * selectedBitmap. Saving needs a file tap first: it stores the PNG bytes in the Account table and
 * accountInfo, sends them through imSession, broadcasts a roster event and closes the activity.
 */
package cynotor.sn.immnavigatorexlite;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileExplorerList extends Activity {
	
	LinearLayout rootLayout;
	ListView fileList;
	File rootDir;
	/**
	 * Each entry maps icon, name, type (1 for a folder, 2 for a file) and file; the adapter is
	 * built on this same list object.
	 */
	List<Map<String,?>> fileEntries;
	SimpleAdapter fileAdapter;
	ImageView previewImage;
	Button saveButton;
	/**
	 * Holds the last decoded preview, already scaled to 64 pixels high, which is what gets saved.
	 */
	Bitmap selectedBitmap = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rootLayout = new LinearLayout(this);
		rootLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,	LinearLayout.LayoutParams.FILL_PARENT));
		rootLayout.setOrientation(LinearLayout.VERTICAL);
		setContentView(rootLayout);
		
		previewImage = new ImageView(this);
		previewImage.setMaxHeight(64);
		previewImage.setMaxWidth(64);
		previewImage.setImageResource(R.drawable.photoframe);
		rootLayout.addView(previewImage);
		
		saveButton = new Button(this);
		saveButton.setText(getResources().getString(R.string.CONFIG_SET));
		rootLayout.addView(saveButton);
		
		View.OnClickListener saveClickListener = new View.OnClickListener(){

			@Override
			public void onClick(View v) 
			{
				try
				{
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// selectedBitmap stays null until an image has been picked. A click before
					// that throws, so nothing is saved and the catch shows the save-failed toast.
					selectedBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
					byte[] pngData = baos.toByteArray();
					
					UserDbHelper dbHelper = new UserDbHelper(FileExplorerList.this);
					SQLiteDatabase db = dbHelper.getWritableDatabase();
					ContentValues values = new ContentValues();
					values.put("avatar", pngData);
					// Writes only to rows whose userid matches the current account; if none match,
					// nothing is stored but the remaining steps still run.
					db.update("Account", values, "userid=?", new String[] {String.valueOf(actv5.accountInfo.getUserId())});
					db.close();
					
					// Steps that ran before a failure stay done, so a later exception can leave
					// the database updated while the catch still reports failure.
					actv5.accountInfo.setAvatar(pngData);
					
					String sPngData = new String(Base64Codec.encode(pngData));
					String sHash = AppConfig.digestToString(MessageDigest.getInstance("SHA-1").digest(pngData));
					actv5.imSession.sendAvatar(sPngData, sHash);
					
					// Code 62 on rosterEvent refreshes the own row of the contacts page.
					Message avatarSet = new Message();
					avatarSet.what = 62;
					Intent intent = new Intent(messageEventReceiver.rosterEvent);
					intent.putExtra("MessageEvent", avatarSet);
					sendBroadcast(intent);
					finish();
				}
				catch(Exception e)
				{
					Toast.makeText(FileExplorerList.this, getResources().getString(R.string.PHOTO_SAVEFAIL), Toast.LENGTH_LONG).show();
				}
				
			}
			
		};
		
		saveButton.setOnClickListener(saveClickListener);
		
		fileList = new ListView(this);
		fileList.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,	LinearLayout.LayoutParams.FILL_PARENT));
		
		AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener (){
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				try
				{
					Map<String,?> selectedItem = (Map<String,?>)parent.getItemAtPosition(position);
					int type = (Integer)selectedItem.get("type");
					if (type == 1) 
					{
						File tappedDir = (File)selectedItem.get("file");
						File parentDir = tappedDir.getParentFile();
						// The list is cleared in place rather than replaced because the adapter
						// keeps this reference, so notifyDataSetChanged sees the new contents.
						fileEntries.clear();
						// File.compareTo compares abstract paths, so the ".." entry is left out
						// only in rootDir itself, and "..", being type 1, browses up when tapped.
						if (tappedDir.compareTo(rootDir) != 0)
						{
							Map<String,Object> parentEntry = new HashMap<String,Object>();
							parentEntry.put("icon", R.drawable.folder);
							parentEntry.put("name", "..");
							parentEntry.put("type", new Integer(1));
							parentEntry.put("file", parentDir);
							fileEntries.add(parentEntry);							
						}
						File[] subFiles = tappedDir.listFiles(new FileListFilter());
						for (int i=0;i<subFiles.length;i++)
						{
							Map<String,Object> fileData = new HashMap<String,Object>();
							fileData.put("icon", subFiles[i].isDirectory() ? R.drawable.folder : R.drawable.pnglogo);
							fileData.put("name", subFiles[i].getName());
							fileData.put("type", subFiles[i].isDirectory() ? new Integer(1) : new Integer(2));
							fileData.put("file", subFiles[i]);
							fileEntries.add(fileData);
						}
						fileAdapter.notifyDataSetChanged();
					}
					else
					{
						File file = (File)selectedItem.get("file");
						Bitmap bitmap = null;
						FileInputStream fis = null;
						
						try
						{
							fis = new FileInputStream(file);
							bitmap = BitmapFactory.decodeStream(fis);
							fis.close();
						}
						catch (OutOfMemoryError e)
						{
							// Full decode ran out of memory: read the bounds first and downsample
							fis.close();
							fis = new FileInputStream(file);
							
							BitmapFactory.Options o = new BitmapFactory.Options();
							o.inJustDecodeBounds = true;
							
							BitmapFactory.decodeStream(fis, null, o);
							fis.close();
							
							// Example: a 2000-pixel-high image gives scale 4, so roughly every
							// fourth row is read; a 300-pixel-high image gives 0, which becomes 1.
							int scale = o.outHeight / 480;
							
							o.inSampleSize = (scale > 0) ? scale : 1;
							o.inJustDecodeBounds = false;
							
							fis = new FileInputStream(file);
							
							bitmap = BitmapFactory.decodeStream(fis, null, o);
							
							fis.close();
							
							
						}
						
						// Example: a 500-pixel-high bitmap gives zoom 0.128; both axes use it, so
						// the aspect ratio is kept.
						float zoom = 64f / (float)bitmap.getHeight();
						Matrix matrix = new Matrix();
						matrix.postScale(zoom, zoom);
											
						Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);	
												
						// With zoom exactly 1 the matrix is identity and createBitmap can hand
						// back the source itself, so recycling it would break the preview.
						if (zoom != 1f)
							bitmap.recycle();
						
						selectedBitmap = scaledBitmap;
						previewImage.setImageBitmap(scaledBitmap);						
					}
				}
				catch (Exception e)
				{
					// A failed decode leaves bitmap null, so getHeight throws and its message is
					// shown here.
					Toast.makeText(FileExplorerList.this, e.getMessage(), Toast.LENGTH_LONG).show();
				}
				
			}			
		};
		
		fileList.setOnItemClickListener(itemClickListener);
		
		rootLayout.addView(fileList);
		
			// Builds the first listing the same way as a folder tap, but without a ".." entry,
			// since this is the root.
			fileEntries = new ArrayList<Map<String, ?>>();
			// Browsing starts at the app's private files directory.
			rootDir = getFilesDir();
			File[] subFiles = rootDir.listFiles(new FileListFilter());
			for (int i=0;i<subFiles.length;i++)
			{
				Map<String,Object> fileData = new HashMap<String,Object>();
				fileData.put("icon", subFiles[i].isDirectory() ? R.drawable.folder : R.drawable.pnglogo);
				fileData.put("name", subFiles[i].getName());
				if (subFiles[i].isDirectory())
				{
					fileData.put("type", new Integer(1));
				}
				else
				{
					fileData.put("type", new Integer(2));
				}
				fileData.put("file", subFiles[i]);
				fileEntries.add(fileData);
			}
			// Only icon and name are bound to row views; type and file stay in the map for the
			// click handler.
			fileAdapter = new SimpleAdapter(this, fileEntries, R.layout.filelist, new String[] {"icon", "name"}, new int[] {R.id.FileImage, R.id.FileName01});
			fileList.setAdapter(fileAdapter);
	}

}
