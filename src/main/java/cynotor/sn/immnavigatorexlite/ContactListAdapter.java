/*
 * Binds contact and message rows. Image views with the MessagePhoto id load a file from the IMM
 * folder under app storage and show it as a 48x64 thumbnail. The file name is kept in the view's
 * tag so that a tap can reload the full file and start PhotoPreviewActv with its bytes. Any other
 * image view gets a Base64 icon, and every failure shows the default avatar.
 */
package cynotor.sn.immnavigatorexlite;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.Map;

public class ContactListAdapter extends SimpleAdapter {

	Context context;
	static String photoTag = "msgimg";
	/**
	 * Shared by all photo views; it learns which file to open only from the tag that setViewImage
	 * sets.
	 */
	private View.OnClickListener photoClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.MessagePhoto) {
				try {
					String name = (String) v.getTag();
					// A null tag means the row had no photo or the file was missing when it was
					// bound.
					if (name == null) {
						return;
					}
					File imgfile = new File(context.getFilesDir(), "IMM/" + name);
					if (!imgfile.exists()) {
						return;
					}
					FileInputStream fi = new FileInputStream(imgfile);
					// Reads the whole file into memory, sized by available().
					byte[] imageBuffer = new byte[fi.available()];
					fi.read(imageBuffer);
					fi.close();

					// start preview activity
					Intent i = new Intent();
					// Starts PhotoPreviewActv by explicit class name and passes the full image
					// bytes as the "imagebuffer" extra.
					i.setClassName("cynotor.sn.immnavigatorexlite", PhotoPreviewActv.class.getName());
					i.putExtra("imagebuffer", imageBuffer);
					context.startActivity(i);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	};

	public ContactListAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
		this.context = context;
	}

	@Override
	public void setViewImage(ImageView v, String value) {
		try {
			if (v.getId() == R.id.MessagePhoto) {
				// A recycled view keeps the tag of the photo it showed before.
				v.setTag(null);
				if (value != null && value.length() > 0) {
					// put file name in the value
					File imgfile = new File(context.getFilesDir(), "IMM/" + value);
					// A missing file clears the image and leaves the tag null, so taps do nothing.
					if (!imgfile.exists()) {
						v.setImageBitmap(null);
					} else {
						FileInputStream fi = new FileInputStream(imgfile);
						byte[] imageBuffer = new byte[fi.available()];
						fi.read(imageBuffer);
						fi.close();
						Bitmap bmp = BitmapFactory.decodeByteArray(imageBuffer, 0, imageBuffer.length);

						// scale factors to fit a 48x64 thumbnail
						float scaleFactorH = 64.0f / (float) bmp.getHeight();
						float scaleFactorW = 48.0f / (float) bmp.getWidth();
						Matrix matrix = new Matrix();
						// Scales by the larger factor so the thumbnail fills the 48x64 box. For a
						// 96x256 image, W=0.5 beats H=0.25, so 128 source rows are kept (64/0.5)
						// and scaled by 0.5 to give 48x64. A wide image scales by H and keeps all
						// its source rows.
						if (scaleFactorH > scaleFactorW) {
							matrix.postScale(scaleFactorH, scaleFactorH);
						} else {
							matrix.postScale(scaleFactorW, scaleFactorW);
						}
						int displayedHeight = 0;
						int displayedWidth = 0;
						if (scaleFactorH > scaleFactorW) {
							displayedHeight = bmp.getHeight();
							displayedWidth = bmp.getWidth();
						} else {
							displayedHeight = (int) (64.0f / scaleFactorW);
							if (displayedHeight > bmp.getHeight()) {
								displayedHeight = bmp.getHeight();
							}
							displayedWidth = bmp.getWidth();
						}
						// The crop starts at the top-left corner, so only the top part of a tall
						// image shows.
						Bitmap resizedbmp = Bitmap.createBitmap(bmp, 0, 0, displayedWidth, displayedHeight, matrix, true);
						// release bitmap memory
						if (!bmp.equals(resizedbmp)) {
							// createBitmap can return the source itself, and recycling that would
							// break the bitmap about to be shown.
							bmp.recycle();
						}
						// set preview event
						v.setOnClickListener(photoClickListener);
						v.setImageBitmap(resizedbmp);
						// The tag is set only after the image succeeds, so the click listener
						// never opens a file that failed to load.
						v.setTag(value);
					}
				} else {
					v.setImageBitmap(null);
				}
			} else {
				// icon
				// open base64 encoded image and decode it
				// A null value throws here and is caught, showing the avatar.
				char[] base64Chars = value.toCharArray();
				byte[] imageBuffer = Base64Codec.decode(base64Chars);
				// convert from buffer to BitmapFactory
				Bitmap bmp = BitmapFactory.decodeByteArray(imageBuffer, 0, imageBuffer.length);
				// Bytes that are not an image give null here, so the default avatar is shown.
				if (bmp == null) {
					v.setImageResource(R.drawable.avatar);
				} else {
					v.setImageBitmap(bmp);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			v.setImageResource(R.drawable.avatar);
		}
	}
}
