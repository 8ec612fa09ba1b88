/*
 * Lets the user browse the app's private files directory, pick an image and return it to the
 * caller as JPEG bytes. The entries list is shared by the initial listing in onCreate and the
 * item-click handler, which clears and refills it in place before notifying the SimpleAdapter
 * built on that same list. Picking a file decodes it, keeps a copy scaled to 640 pixels high in
 * photoBitmap and shows a 128-pixel-high preview; the set button then compresses photoBitmap into
 * the "photo" extra and finishes.
 */
package cynotor.sn.immnavigatorexlite;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageSelectExplorer extends Activity {

	/**
	 * Each map holds "icon", "name", "type" (1 for a directory, 2 for a file) and "file".
	 */
	List<Map<String, ?>> entries;
	SimpleAdapter adapter;
	/**
	 * Top of the browsable tree; no ".." entry is offered here, so navigation never goes above it.
	 */
	File rootDir;

	Bitmap photoBitmap = null;

	ListView listView;

	Button setButton;
	LinearLayout rootLayout;
	ImageView preview;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		rootLayout = new LinearLayout(this);

		rootLayout.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT));

		rootLayout.setOrientation(LinearLayout.VERTICAL);

		this.setContentView(rootLayout);

		preview = new ImageView(this);
		
		preview.setMaxHeight(64);
		preview.setMaxWidth(64);
		preview.setImageResource(R.drawable.photoframe);
		
		rootLayout.addView(preview);
		
		setButton = new Button(this);

		setButton.setText(getResources().getString(R.string.CONFIG_SET));

		rootLayout.addView(setButton);

		OnClickListener setClickListener = new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Pressed before any image is chosen, photoBitmap is null and the exception is swallowed,
				// so the screen stays open.
				try {
					
					ByteArrayOutputStream jpegStream = new ByteArrayOutputStream();
					//大きめでJPEG
					photoBitmap.compress(Bitmap.CompressFormat.JPEG, 70, jpegStream);
					
					
					byte photoBytes[] = jpegStream.toByteArray();
					
					Intent resultIntent = new Intent();

					// The caller receives the JPEG bytes under "photo" with result code 0.
					resultIntent.putExtra("photo", photoBytes);
					
					ImageSelectExplorer.this.setResult(0,
							resultIntent);
					
					ImageSelectExplorer.this.finish();
				} catch (Exception e) {
					
				}
				
				return;
			}
		};
			
		setButton.setOnClickListener(setClickListener);
		
		
		listView = new ListView(this);

		listView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT));

		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			@SuppressWarnings("unchecked")
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					Map<String, Object> item = (Map<String, Object>) parent
							.getItemAtPosition(position);
					// The type picks the branch: 1 lists a directory, and any other value is
					// decoded as an image.
					int type = (Integer) item.get("type");

					FileInputStream fis = null;

					if (type == 1) {
						File tappedDir = (File) item.get("file");
						File parentDir = tappedDir.getParentFile();
						// Cleared and refilled rather than replaced, because the adapter keeps a
						// reference to this list object.
						entries.clear();

						// compareTo compares path names; every directory other than the root gets
						// a ".." row whose file is its parent, so tapping that row lists the
						// parent the same way.
						if (tappedDir.compareTo(rootDir) != 0) {
							Map<String, Object> parentEntry = new HashMap<String, Object>();
							parentEntry.put("icon", R.drawable.folder);
							parentEntry.put("name", "..");
							parentEntry.put("type", new Integer(1));
							parentEntry.put("file", parentDir);
							entries.add(parentEntry);
						}

						// Only names accepted by FileListFilter are shown; if listFiles returns
						// null, the loop throws and the outer catch shows the exception message as
						// a toast.
						File[] files = tappedDir
								.listFiles(new FileListFilter());

						for (int i = 0; i < files.length; i++) {
							Map<String, Object> fileEntry = new HashMap<String, Object>();
							int drawableId;

							if (files[i].isDirectory())
								drawableId = R.drawable.folder;
							else
								drawableId = R.drawable.pnglogo;

							fileEntry.put("icon", drawableId);
							fileEntry.put("name", files[i].getName());
							if (files[i].isDirectory())
								fileEntry.put("type", new Integer(1));
							else
								fileEntry.put("type", new Integer(2));
							fileEntry.put("file", files[i]);

							entries.add(fileEntry);
						}

						adapter.notifyDataSetChanged();

					}

					else {


						try {
							File file = (File) item.get("file");

							Bitmap bmp = null;

							try {

								fis = new FileInputStream(file);

								bmp = BitmapFactory.decodeStream(fis);

								fis.close();

							} catch (OutOfMemoryError e) {

								// retry with a reduced sample size
								fis.close();
								// The first decode consumed the stream, so it is reopened for the
								// bounds-only pass, which reads the size into outHeight without
								// allocating pixels.
								fis = new FileInputStream(file);

								BitmapFactory.Options opts = new BitmapFactory.Options();

								opts.inJustDecodeBounds = true;

								BitmapFactory.decodeStream(fis, null, opts);

								fis.close();

								// Sampling aims at roughly 480 pixels of height: a 2000-pixel-high
								// image gives 2000 / 480 = 4 and decodes at 500 high, while
								// anything under 480 high gives 0, which is raised to 1.
								opts.inSampleSize = opts.outHeight / 480;

								if (opts.inSampleSize <= 0)
									opts.inSampleSize = 1;

								opts.inJustDecodeBounds = false;

								fis = new FileInputStream(file);

								bmp = BitmapFactory
										.decodeStream(fis, null, opts);

								fis.close();

							}

							float photoScale;
							Matrix matrix;

							// Both scales come from the height alone, so the width follows the
							// aspect ratio: for a 500-pixel-high bitmap photoScale is 1.28 (640
							// high) and previewScale is 0.256 (128 high).
							photoScale = ((float) 640) / bmp.getHeight();

							float previewScale = ((float) 128) / bmp.getHeight();

							matrix = new Matrix();

							matrix.postScale(photoScale, photoScale);

							photoBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(),
									matrix, true);

							matrix = new Matrix();

							matrix.postScale(previewScale, previewScale);

							Bitmap previewBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(),
									matrix, true);


							// The source is recycled only when neither copy is the source itself,
							// which createBitmap hands back for an identity matrix.
							if(photoBitmap != bmp && previewBitmap != bmp)
                                bmp.recycle();


							preview.setImageBitmap(previewBitmap);


						} catch (Throwable e) {

                            e.printStackTrace();

						}
						finally {

                            if(fis != null)
                            {
                                fis.close();
                            }


                        }

					}
	        } catch (Exception e) {
	        	Toast.makeText(ImageSelectExplorer.this,
	        			e.getMessage(), 
	          			   Toast.LENGTH_LONG).show();
			}
			}
		});

		rootLayout.addView(listView);

			entries = new ArrayList<Map<String, ?>>();
			rootDir = this.getFilesDir();

			File[] files = rootDir.listFiles(new FileListFilter());

			for (int i = 0; i < files.length; i++) {
				Map<String, Object> item = new HashMap<String, Object>();
				int drawableId;

				if (files[i].isDirectory())
					drawableId = R.drawable.folder;
				else
					drawableId = R.drawable.pnglogo;

				item.put("icon", drawableId);
				item.put("name", files[i].getName());
				if (files[i].isDirectory())
					item.put("type", new Integer(1));
				else
					item.put("type", new Integer(2));
				item.put("file", files[i]);

				entries.add(item);
			}

			// Only "icon" and "name" are bound, to R.id.FileImage and R.id.FileName01 in
			// R.layout.filelist; "type" and "file" stay in the map for the click handler.
			adapter = new SimpleAdapter(this, entries, R.layout.filelist,
					new String[] { "icon", "name" }, new int[] {
							R.id.FileImage, R.id.FileName01 });

			listView.setAdapter(adapter);

	}

    @Override
    public void onResume(){
        super.onResume();
        myservice.updateBackgroundCount(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        myservice.updateBackgroundCount(true);
    }

}
