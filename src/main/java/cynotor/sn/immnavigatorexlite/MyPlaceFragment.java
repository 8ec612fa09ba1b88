/*
 * Lists the places stored in the MyPlace SQLite table, offers map, edit, share and delete actions
 * for each row, and adds new places from a name, the current location and an optional photo.
 * onCreate opens one database handle and one cursor that the list adapter, the handler, the
 * dialogs and onResume all requery. onDestroy closes them, so every requery must happen between
 * those two calls. A photo is taken with the camera or picked from the gallery through
 * startActivityForResult. onActivityResult scales, rotates and crops it, then stores it as JPEG
 * bytes in the static photoBytes, which the add dialog's Add button inserts. When the result
 * arrives before the dialog's image view exists, static pending fields hold the bitmap and the
 * typed name, and onResume rebuilds the dialog from them.
 */
package cynotor.sn.immnavigatorexlite;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The fields below mix per-instance view and database references with static photo state. The
 * static fields are shared by every instance of this fragment and outlive a recreated one.
 */
public class MyPlaceFragment extends Fragment {
	PlaceListAdapter placeAdapter = null;
	ImageView cameraImage = null;
	EditText placeNameEdit = null;
	ListView placeList = null;
	CameraReceiver cameraReceiver;
	/**
	 * Action string that CameraReceiver filters on. It is the Package object's string form joined
	 * to a fixed suffix, and the broadcast's int extra "type" chooses a gallery pick or a camera
	 * capture.
	 */
	static String photoServiceEventAction = MyPlaceFragment.class.getPackage() + "-" + "PHOTOSERVICE_EVENT";
	messageEventReceiver messageReceiver = null;
	SQLiteDatabase database = null;
	Cursor placeCursor = null;
	/**
	 * JPEG bytes of the photo chosen for the place being added. onActivityResult sets it, the Add
	 * button writes it to the "photo" column, and a successful add or Cancel sets it back to null.
	 */
	static byte[] photoBytes = null;
	/**
	 * MediaStore row inserted before the camera is launched, so the camera writes its image there.
	 * For a gallery pick, onActivityResult overwrites it with the picked uri so both cases share
	 * one query path.
	 */
	static Uri captureUri = null;
	/**
	 * The next three fields hold a photo result and the typed name when no add dialog was open to
	 * receive them. A later reopen with a null view restores them.
	 */
	static boolean hasPendingPhoto = false;
	static Bitmap pendingBitmap = null;
	static String pendingName = "";

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			if (cameraReceiver != null) {
				// The camera receiver registered in onCreate is removed here, and the shared cursor and
				// database are closed. Any later requery on them would fail.
				getActivity().unregisterReceiver(cameraReceiver);
			}
		} catch (Exception ex) {

		}
		// The cursor is closed before the database that owns it.
		if (placeCursor != null) {
			placeCursor.close();
		}
		if (database != null) {
			database.close();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			if (messageReceiver != null) {
				// unregisterReceiver throws if the receiver is not registered. The empty catch
				// swallows that case.
				getActivity().unregisterReceiver(messageReceiver);
				messageReceiver = null;
			}
		} catch (Exception ex) {

		}
	}

	@Override
	public void onResume() {
		super.onResume();
		try {

			// The message receiver is registered here and unregistered in onPause and in onStop. onPause also nulls
			// it, so it is registered once per cycle.
			IntentFilter placeFilter = new IntentFilter(messageEventReceiver.placeEvent);

			messageReceiver = new messageEventReceiver(handler);

			getActivity().registerReceiver(messageReceiver, placeFilter);
			// Requerying picks up rows changed while the fragment was paused, for example by the
			// edit screen, and the adapter is told to redraw.
			placeCursor.requery();
			placeAdapter.notifyDataSetChanged();
			// Session events are routed to this fragment's handler from now on.
			actv5.imSession.setHandler(handler);

			// A parked photo with no open dialog makes the fragment rebuild the add dialog.
			// Passing a null view is the signal that makes the listener restore pendingBitmap and
			// pendingName.
			if (hasPendingPhoto && cameraImage == null) {
				addPlaceClickListener.onClick(null);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		try {

			if (messageReceiver != null) {
				getActivity().unregisterReceiver(messageReceiver);
			}
		} catch (Exception ex) {

		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		placeList = new ListView(getActivity());
		placeList.setId(R.id.fileList);
		placeList.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));

		// onCreate has already run, so placeCursor is open here. The adapter reads rows from it
		// through PlaceDataSource.
		placeAdapter = new PlaceListAdapter(getActivity(), new PlaceDataSource(placeCursor));

		placeList.setAdapter(placeAdapter);

		placeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Each row is a Map. The casts below require "pid" to be a Long and the
				// coordinates to be Doubles. "icon" is copied only when it is a String.
				final Map place = (Map) parent.getItemAtPosition(position);
				AlertDialog.Builder builder = new AlertDialog.Builder(AppUtils.withThemeContext(getActivity()));
				builder.setTitle(getResources().getString(R.string.MYPLACE_PLACE));

				// The order of the four cells fixes the clickindex values used in the switch
				// below: 0 map, 1 edit, 2 share, 3 delete.
				List placeItems = new ArrayList();

				HashMap displayMessageCell = new HashMap<String, Object>();
				displayMessageCell.put("statusimage", R.drawable.menu_map);
				displayMessageCell.put("statusmessage", getResources().getString(R.string.MYPLACE_DISPLAY));
				placeItems.add(displayMessageCell);

				HashMap editCell = new HashMap<String, Object>();
				editCell.put("statusimage", R.drawable.menu_compose);
				editCell.put("statusmessage", getResources().getString(R.string.MYPLACE_Edit));
				placeItems.add(editCell);

				HashMap shareCell = new HashMap<String, Object>();
				shareCell.put("statusimage", R.drawable.menu_cards);
				shareCell.put("statusmessage", getResources().getString(R.string.PROMPT_SHARE_PLACE));
				placeItems.add(shareCell);

				HashMap deleteCell = new HashMap<String, Object>();
				deleteCell.put("statusimage", R.drawable.menu_trash);
				deleteCell.put("statusmessage", getResources().getString(R.string.MYPLACE_DELETE));
				placeItems.add(deleteCell);

				SimpleAdapter adapter = new SimpleAdapter(getActivity(), placeItems, R.layout.placemenuitem,
						new String[] { "statusimage", "statusmessage" }, new int[] { R.id.statusimage,
								R.id.statusText });
				builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int clickindex) {
						Intent placeIntent = null;
						switch (clickindex) {
						case 0:
							// Opens the map screen with every field of the row copied into a
							// PlaceInfo.
							final PlaceInfo placeInfo = new PlaceInfo();
							placeInfo.setPid((Long) place.get("pid"));
							placeInfo.setTitle((String) place.get("name"));
							placeInfo.setAddress((String) place.get("address"));
							placeInfo.setPhone((String) place.get("phone"));
							placeInfo.setLongitude((Double) place.get("longitude"));
							placeInfo.setLatitude((Double) place.get("latitude"));
							if (place.get("icon") instanceof String) {
								placeInfo.setPhoto((String) place.get("icon"));
							}
							placeIntent = new Intent();
							placeIntent.putExtra("place", placeInfo);
							placeIntent.setClassName("cynotor.sn.immnavigatorexlite", PlaceMap.class.getName());
							break;
						case 1:
							final PlaceInfo pi = new PlaceInfo();
							pi.setPid((Long) place.get("pid"));
							pi.setTitle((String) place.get("name"));
							pi.setAddress((String) place.get("address"));
							pi.setPhone((String) place.get("phone"));
							pi.setLongitude((Double) place.get("longitude"));
							pi.setLatitude((Double) place.get("latitude"));
							if (place.get("icon") instanceof String) {
								pi.setPhoto((String) place.get("icon"));
							}

							placeIntent = new Intent();
							// The edit screen's static photo fields are cleared first so an
							// earlier edit's photo is not shown for this place. The list position
							// is passed along as "index".
							PlaceEditActv.photoBytes = null;
							PlaceEditActv.photoUri = null;
							placeIntent.setClassName("cynotor.sn.immnavigatorexlite", PlaceEditActv.class.getName());
							placeIntent.putExtra("placeinfo", pi);
							placeIntent.putExtra("index", position);
							break;
						case 2:
							// Shares plain text: the subject is the place name and the body is a
							// map-query link.
							Intent intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_SUBJECT, (String) place.get("name"));
							PlaceInfo sharedPlace = new PlaceInfo();
							sharedPlace.setTitle((String) place.get("name"));
							sharedPlace.setAddress((String) place.get("address"));
							sharedPlace.setPhone((String) place.get("phone"));
							sharedPlace.setLongitude((Double) place.get("longitude"));
							sharedPlace.setLatitude((Double) place.get("latitude"));
							if (place.get("icon") instanceof String) {
								sharedPlace.setPhoto((String) place.get("icon"));
							}
							intent.putExtra("placeinfo", sharedPlace);
							// Locale.US forces a dot as the decimal separator, and %.6f pads or
							// rounds to six places. For example, latitude 35.5 and longitude
							// 139.25 give q=35.500000,139.250000.
							String url = String.format(java.util.Locale.US, "http://maps.google.com/maps?q=%.6f,%.6f",
									place.get("latitude"), place.get("longitude"));

							intent.putExtra(Intent.EXTRA_TEXT, url);

							placeIntent = Intent.createChooser(intent,
									getResources().getString(R.string.PROMPT_SHARE_PLACE));
							break;
						case 3:
							// Delete asks for confirmation first. Only the positive button removes
							// the row, matching on pid converted to a string, and then the list is
							// requeried.
							AlertDialog.Builder adbuilder = new AlertDialog.Builder(AppUtils.withThemeContext(getActivity()));
							adbuilder.setTitle(getResources().getString(R.string.ALERT_ALERT));
							adbuilder.setMessage(getResources().getString(R.string.MYPLACE_DELETEALERT));
							// ボタンの設定
							adbuilder.setCancelable(true)
									.setNegativeButton(getResources().getString(R.string.ALERT_CANCEL),
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialogInterface, int i) {
													// ダイアログが閉じるだけ
													dialogInterface.cancel();
												}
											}).setPositiveButton(getResources().getString(R.string.MYPLACE_DELETE),
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialogInterface, int i) {
													database.delete("MyPlace", "pid=?",
															new String[] { ((Long) place.get("pid")) + "" });

													placeCursor.requery();
													placeAdapter.notifyDataSetChanged();

												}
											});
							AlertDialog alertDialog = adbuilder.create();
							alertDialog.show();
							break;
						default:
							break;
						}
						// Only cases 0 to 2 set an intent. Delete opens its own dialog instead.
						if (placeIntent != null) {
							startActivity(placeIntent);
						}
						return;
					}
				});

				final AlertDialog alert = builder.create();
				alert.show();
				try {
					// The menu list is styled after show(). Any failure while styling is ignored
					// and leaves the default look.
					ListView menuList = alert.getListView();
					// コードで区切り線を設定します。
					menuList.setDivider(new ColorDrawable(0xFFDDDDDD));
					menuList.setDividerHeight(1);
					menuList.setCacheColorHint(0);
					menuList.setSelector(R.drawable.select_style2);
				} catch (Exception ex) {

				}

			}
		});

		LinearLayout mfinfoLayout = new LinearLayout(getActivity());
		mfinfoLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		mfinfoLayout.setOrientation(LinearLayout.VERTICAL);
		mfinfoLayout.addView(placeList);
		try {

			// A null divider together with a divider height of 0 draws the list without
			// separators.
			placeList.setDivider(null);
		} catch (Exception ex) {

		}
		placeList.setDividerHeight(0);
		placeList.setCacheColorHint(0);
		placeList.setSelector(R.drawable.select_style);
		mfinfoLayout.setBackgroundColor(Color.WHITE);
		return mfinfoLayout;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		boolean result = false;

		// 34567 is the request code for camera captures and 54321 for gallery picks, as launched
		// by photoButtonClickListener and CameraReceiver. 0 is a result that carries ready-made
		// bytes in the "photo" extra.
		if (requestCode == 34567 || requestCode == 54321) {
			String photoPath = null;
			InputStream inputStream = null;
			try {
				actv5.imSession.ensureConnected();
				// When a capture is cancelled, its placeholder MediaStore row is deleted. A
				// cancelled pick leaves nothing behind.
				if (resultCode != android.app.Activity.RESULT_OK) {
					if (requestCode == 34567) {
						getActivity().getContentResolver().delete(captureUri, null, null);
					}
					return;
				}
				Uri uri;
				Cursor cursor;
				uri = null;
				int column_index;

				String[] projection = { MediaStore.Images.Media.DATA };
				if (requestCode == 54321) {
					uri = data.getData();
					captureUri = uri;
				}

				// The file path is read from the DATA column. If the cursor is empty, photoPath
				// stays null. The EXIF read then fails quietly, the stream constructor throws, and
				// the outer catch logs the error without changing photoBytes.
				cursor = getActivity().managedQuery(captureUri, projection, null, null, null);
				column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				if (cursor.moveToFirst()) {
					photoPath = cursor.getString(column_index);
				}

				ExifInterface exif = null;
				// ORIENTATION_NORMAL is the fallback when the EXIF data cannot be read.
				int orientation = ExifInterface.ORIENTATION_NORMAL;

				/** <exifの取得> **/
				try {
					exif = new ExifInterface(photoPath);
					orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				} catch (Exception e1) {

				}
				/** </exifの取得> **/

				inputStream = new FileInputStream(photoPath);
				int intPresize = inputStream.available();

				/** <Bitmapの取り出し> **/
				Bitmap bmp = null;

				try {
					// The first attempt decodes at full size. On OutOfMemoryError the file is read
					// for its bounds only, then decoded again with a sample size equal to height
					// divided by 480. For example, a height of 3000 gives 6, and a height of 400
					// gives 0, which is raised to 1.
					bmp = BitmapFactory.decodeStream(inputStream);
				} catch (OutOfMemoryError ofme) {
					inputStream.close();
					inputStream = new FileInputStream(photoPath);
					BitmapFactory.Options imgopt = new BitmapFactory.Options();
					imgopt.inJustDecodeBounds = true;

					BitmapFactory.decodeStream(inputStream, null, imgopt);
					inputStream.close();
					int scale = imgopt.outHeight / 480;
					if (scale <= 0) {
						scale = 1;
					}
					imgopt.inSampleSize = scale;
					imgopt.inJustDecodeBounds = false;
					inputStream = new FileInputStream(photoPath);
					bmp = BitmapFactory.decodeStream(inputStream, null, imgopt);

				}

				/** </Bitmapの取り出し> **/

				/** <幅にあわせて拡大・縮小> **/

				float fh = (float) (640.0 / (float) bmp.getHeight());
				float fw = (float) (480.0 / (float) bmp.getWidth());
				Matrix matrix = new Matrix();

				if (fh > fw) {
					fh = (float) (480.0 / (float) bmp.getHeight());
					matrix.postScale(fh, fh);
				} else {
					matrix.postScale(fw, fw);
				}
				/** </幅にあわせて拡大・縮小> **/

				/** <回転させる> **/
				switch (orientation) {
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

				/** </回転させる> **/

				int cropWidth, cropHeight;
				// This reads fh after the recomputation above. Landscape example: cropWidth =
				// 640/0.25 = 2560, capped to width 2560, and cropHeight = 1920, so the whole source
				// is used. Portrait example: cropHeight = 640/0.25 = 2560, capped to height 2560,
				// and cropWidth = 1920. The caps keep the source region inside the bitmap.
				if (fh > fw) {
					cropWidth = (int) ((float) 640.0 / fh);
					if (cropWidth > bmp.getWidth()) {
						cropWidth = bmp.getWidth();
					}
					cropHeight = bmp.getHeight();
				} else {
					cropHeight = (int) ((float) 640.0 / fw);
					if (cropHeight > bmp.getHeight()) {
						cropHeight = bmp.getHeight();
					}
					cropWidth = bmp.getWidth();
				}

				// The crop starts at the top-left corner of the source. The matrix scales and
				// rotates the cropped region, and filtering smooths the result.
				Bitmap resizeBitmap = Bitmap.createBitmap(bmp, 0, 0, cropWidth, cropHeight, matrix, true);
				inputStream.close();

				// createBitmap can return the source itself when nothing changes. The source is
				// recycled only when a new bitmap was made, so the bitmap shown next is never
				// freed.
				if (!bmp.equals(resizeBitmap)) {
					bmp.recycle();
				}
				bmp = resizeBitmap;

				if (requestCode == 34567) {
					// The capture's MediaStore row is removed once it has been read. From here on
					// the photo exists only in memory.
					getActivity().getContentResolver().delete(captureUri, null, null);
				}

				ByteArrayOutputStream bao = new ByteArrayOutputStream();

				// The image is compressed as JPEG at quality 70. These bytes are what gets stored
				// in the "photo" column.
				bmp.compress(Bitmap.CompressFormat.JPEG, 70, bao);

				byte[] ba = bao.toByteArray();

				File file = new File(getActivity().getFilesDir(), "IMM");
				if (!file.exists()) {
					file.mkdir();
				}

				photoBytes = ba;

				// If the add dialog's image view is not there yet, the result is parked in the
				// static pending fields. onResume then reopens the dialog and shows it.
				if (cameraImage != null) {
					cameraImage.setBackgroundColor(Color.BLACK);
					cameraImage.setImageBitmap(bmp);
				} else {
					hasPendingPhoto = true;
					pendingBitmap = bmp;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				try { if (inputStream != null) inputStream.close(); } catch (Exception e) {}
			}

		}

		else if (requestCode == 0) {

			// For request code 0, the bytes are used only when data is present and the add
			// dialog's image view exists. Otherwise this result is dropped.
			result = data == null ? false : true;

			if (result && cameraImage != null) {

				photoBytes = data.getByteArrayExtra("photo");
				Bitmap bitmap = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length);

				cameraImage.setBackgroundColor(Color.BLACK);
				cameraImage.setImageBitmap(bitmap);
			}

		}

	}

	/**
	 * Builds and shows the add-place dialog. Its Add and Cancel logic is the same as in
	 * onOptionsItemSelected. It differs in two ways: it uses the plain activity context, and it
	 * restores pending state when called with a null view.
	 */
	private View.OnClickListener addPlaceClickListener = new View.OnClickListener() {

		public void onClick(View view) {

			try {
				actv5.imSession.ensureConnected();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			// Location is prepared before the dialog opens so that a fix may be ready when Add is
			// pressed.
			AppUtils.prepareLocation(getActivity());

			LayoutInflater factory = LayoutInflater.from(getActivity());
			View layout = factory.inflate(R.layout.addplace, null);

			final EditText nameedit = (EditText) layout.findViewById(R.id.PlaceNameEdit);
			Button cameraButton = (Button) layout.findViewById(R.id.CameraButton);
			Button explorerButton = (Button) layout.findViewById(R.id.explorer);
			Button addButton = (Button) layout.findViewById(R.id.add);
			Button cancelButton = (Button) layout.findViewById(R.id.cancel);
			final TextView checkprompt = (TextView) layout.findViewById(R.id.checkprompt);
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(getResources().getString(R.string.MYPLACE_ADD));
			builder.setView(layout);
			builder.setCancelable(false);
			final AlertDialog dialog = builder.create();
			cameraButton.setOnClickListener(photoButtonClickListener);
			explorerButton.setOnClickListener(photoButtonClickListener);

			View.OnClickListener onClickListener = new View.OnClickListener() {
				public void onClick(View view) {

					switch (view.getId()) {

					case R.id.add:
						// Pending state is cleared on every Add press, even when the press is then
						// rejected.
						hasPendingPhoto = false;
						pendingBitmap = null;

						Location currentLocation = null;
						// A location is looked up only when locationMode is below 2. Otherwise
						// currentLocation stays null and the location error prompt appears.
						if (AppConfig.locationMode < 2) {
							currentLocation = AppUtils.getBestLocation(getActivity());
						}
						// An empty name does nothing: the dialog stays open and no message is
						// shown.
						if (nameedit.getText().toString() == null || nameedit.getText().toString().length() == 0) {

						} else if (currentLocation == null) {
							checkprompt.setText(getResources().getString(R.string.PROMPT_LOCERROR_YOU));
							return;
						} else if (currentLocation != null && nameedit.getText().toString() != null) {
							// The name is checked against existing rows first. Single quotes are
							// doubled to form an SQL literal, so Cafe's becomes 'Cafe''s'. A match
							// shows the duplicate prompt and keeps the dialog open.
							Cursor cursor = database.query("MyPlace", new String[] { "name" },
									"name='" + nameedit.getText().toString().replaceAll("'", "''") + "'", null,
									null, null, null);

							if (cursor.getCount() > 0) {
								checkprompt.setText(getResources().getString(R.string.MYPLACE_DUPLICATE));
								cursor.close();
								return;
							}

							else {

								ContentValues values = new ContentValues();

								values.put("name", nameedit.getText().toString());
								values.put("longitude", currentLocation.getLongitude());
								values.put("latitude", currentLocation.getLatitude());

								// The photo column is set only when a photo was chosen. Otherwise
								// it is left out of the insert.
								if (photoBytes != null) {
									values.put("photo", photoBytes);
								}

								long pid = database.insert("MyPlace", null, values);
								cursor.close();
								Map dPlace = new HashMap<String, Object>();

								if (photoBytes != null) {

									dPlace.put("icon", new String(Base64Codec.encode(photoBytes)));
								} else {

									dPlace.put("icon", R.drawable.pnglogo);
								}
								dPlace.put("name", nameedit.getText().toString());
								dPlace.put("pid", pid);
								dPlace.put("longitude", currentLocation.getLongitude());
								dPlace.put("latitude", currentLocation.getLatitude());
								// The list refreshes by requerying the shared cursor, not by
								// adding a row to the adapter.
								placeCursor.requery();
								placeAdapter.notifyDataSetChanged();
								dialog.cancel();
								// photoBytes is cleared after a successful insert so the next
								// place starts without a photo.
								photoBytes = null;
							}
						}
						break;
					case R.id.cancel:
						hasPendingPhoto = false;
						pendingBitmap = null;
						photoBytes = null;
						dialog.cancel();
						break;
					}
				}
			};
			addButton.setOnClickListener(onClickListener);
			cancelButton.setOnClickListener(onClickListener);
			// These fields point at the most recently built dialog, so camera results and the
			// camera button always act on it.
			placeNameEdit = nameedit;
			cameraImage = (ImageView) layout.findViewById(R.id.CameraImage);

			// A null view means onResume is rebuilding the dialog after a photo result. It
			// restores the parked bitmap and the typed name.
			if (view == null) {
				cameraImage.setImageBitmap(pendingBitmap);
				nameedit.setText(pendingName);
			}

			dialog.show();
		}
	};

	private View.OnClickListener photoButtonClickListener = new View.OnClickListener() {
		public void onClick(View view) {
			int btnid = view.getId();
			switch (btnid) {
			case R.id.CameraButton:

				if (placeNameEdit != null) {
					// The typed name is saved before the camera opens so it can be restored if the
					// dialog has to be rebuilt when the camera returns.
					pendingName = placeNameEdit.getText().toString();
				}

				// Capture requires mounted external storage, because the photo is written into the
				// external MediaStore.
				if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

					AppUtils.showAlert(getActivity(), getResources().getString(R.string.ALERT_ALERT),
							getResources().getString(R.string.ALERT_SDCARD));
					return;
				}

				Intent intent = null;
				if (Build.VERSION.SDK_INT >= 23) {
					// マシュ
					int permissionCheck = getActivity().checkSelfPermission(WRITE_EXTERNAL_STORAGE);
					int permissionCheck2 = getActivity().checkSelfPermission(CAMERA);
					// On API 23 and above, missing write or camera permission triggers a request
					// with code 2 and an early return. The camera starts only on a later tap, once
					// both permissions are granted.
					if (permissionCheck != PackageManager.PERMISSION_GRANTED
							|| permissionCheck2 != PackageManager.PERMISSION_GRANTED) {
						getActivity().requestPermissions(new String[] {

								WRITE_EXTERNAL_STORAGE, CAMERA }, 2);
						return;
					}
					intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					ContentValues values = new ContentValues();
					values.put(MediaStore.Images.Media.TITLE, "capature.jpg");
					values.put(MediaStore.Images.Media.DESCRIPTION, "Image capture by camera");
					// This inserts an empty image row and hands its uri to the camera as the
					// output target. onActivityResult reads the image back from it and deletes it.
					captureUri = getActivity().getContentResolver()
							.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

					intent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);

					try {
						startActivityForResult(intent, 34567);
					} catch (Exception ex) {

					}
				} else {
					intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					ContentValues values = new ContentValues();
					values.put(MediaStore.Images.Media.TITLE, "capature.jpg");
					values.put(MediaStore.Images.Media.DESCRIPTION, "Image capture by camera");
					captureUri = getActivity().getContentResolver()
							.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

					intent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);

					try {
						startActivityForResult(intent, 34567);
					} catch (Exception ex) {

					}
				}

				// The session is notified after the launch attempt, even when
				// startActivityForResult threw.
				actv5.imSession.onCameraLaunched();

				break;
			case R.id.explorer:

				Intent pickIntent = null;
				if (Build.VERSION.SDK_INT >= 23) {
					// マシュ
					int permissionCheck3 = getActivity().checkSelfPermission(READ_EXTERNAL_STORAGE);
					// Picking from the gallery needs read permission on API 23 and above. It is
					// requested with code 1, and the method returns without launching.
					if (permissionCheck3 != PackageManager.PERMISSION_GRANTED) {
						getActivity().requestPermissions(new String[] { READ_EXTERNAL_STORAGE },
								1);
						return;
					}

					pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					try {
						startActivityForResult(pickIntent, 54321);
					} catch (Exception ex) {

					}
				} else {
					pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					try {
						startActivityForResult(pickIntent, 54321);
					} catch (Exception ex) {

					}
				}
				break;
			default:
				break;
			}

		}
	};

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		MenuItem placeaddItem = menu.add(0, R.id.action_placeadd, 0, getResources().getString(R.string.AM_PLACEADD));
		placeaddItem.setIcon(R.drawable.action_plus);

		if (Build.VERSION.SDK_INT >= 11) {
			// The add action is pinned to the action bar on API 11 and above. Its id is what
			// onOptionsItemSelected checks.
			placeaddItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// Builds the same add dialog as addPlaceClickListener, but with a themed context and
		// without restoring pending state. This method returns true for every item.
		if (id == R.id.action_placeadd) {

			try {
				actv5.imSession.ensureConnected();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			AppUtils.prepareLocation(getActivity());

			LayoutInflater factory = LayoutInflater.from(getActivity());
			View layout = factory.inflate(R.layout.addplace, null);

			final EditText nameedit = (EditText) layout.findViewById(R.id.PlaceNameEdit);
			Button cameraButton = (Button) layout.findViewById(R.id.CameraButton);
			Button explorerButton = (Button) layout.findViewById(R.id.explorer);
			Button addButton = (Button) layout.findViewById(R.id.add);
			Button cancelButton = (Button) layout.findViewById(R.id.cancel);
			final TextView checkprompt = (TextView) layout.findViewById(R.id.checkprompt);
			AlertDialog.Builder builder = new AlertDialog.Builder(AppUtils.withThemeContext(getActivity()));
			builder.setTitle(getResources().getString(R.string.MYPLACE_ADD));
			builder.setView(layout);
			builder.setCancelable(false);
			final AlertDialog dialog = builder.create();
			cameraButton.setOnClickListener(photoButtonClickListener);
			explorerButton.setOnClickListener(photoButtonClickListener);

			View.OnClickListener onClickListener = new View.OnClickListener() {
				public void onClick(View view) {

					switch (view.getId()) {

					case R.id.add:
						hasPendingPhoto = false;
						pendingBitmap = null;

						Location currentLocation = null;
						if (AppConfig.locationMode < 2) {
							currentLocation = AppUtils.getBestLocation(getActivity());
						}
						if (nameedit.getText().toString() == null || nameedit.getText().toString().length() == 0) {

						} else if (currentLocation == null) {
							checkprompt.setText(getResources().getString(R.string.PROMPT_LOCERROR_YOU));
							return;
						} else if (currentLocation != null && nameedit.getText().toString() != null) {
							Cursor cursor = database.query("MyPlace", new String[] { "name" },
									"name='" + nameedit.getText().toString().replaceAll("'", "''") + "'", null,
									null, null, null);

							if (cursor.getCount() > 0) {
								checkprompt.setText(getResources().getString(R.string.MYPLACE_DUPLICATE));
								cursor.close();
								return;
							}

							else {

								ContentValues values = new ContentValues();

								values.put("name", nameedit.getText().toString());
								values.put("longitude", currentLocation.getLongitude());
								values.put("latitude", currentLocation.getLatitude());

								if (photoBytes != null) {
									values.put("photo", photoBytes);
								}

								long pid = database.insert("MyPlace", null, values);
								cursor.close();
								Map dPlace = new HashMap<String, Object>();

								if (photoBytes != null) {

									dPlace.put("icon", new String(Base64Codec.encode(photoBytes)));
								} else {

									dPlace.put("icon", R.drawable.pnglogo);
								}
								dPlace.put("name", nameedit.getText().toString());
								dPlace.put("pid", pid);
								dPlace.put("longitude", currentLocation.getLongitude());
								dPlace.put("latitude", currentLocation.getLatitude());
								placeCursor.requery();
								placeAdapter.notifyDataSetChanged();
								dialog.cancel();
								photoBytes = null;
							}
						}
						break;
					case R.id.cancel:
						hasPendingPhoto = false;
						pendingBitmap = null;
						photoBytes = null;
						dialog.cancel();
						break;
					}
				}
			};
			addButton.setOnClickListener(onClickListener);
			cancelButton.setOnClickListener(onClickListener);
			placeNameEdit = nameedit;
			cameraImage = (ImageView) layout.findViewById(R.id.CameraImage);

			dialog.show();

		}
		return true;
	}

	/**
	 * onResume installs this handler into the session, so session events reach this fragment's
	 * list refresh and the prompts below.
	 */
	public Handler handler = new Handler() {
		public void handleMessage(Message msg) {

			// 20 refreshes the list. 5 expects a String[] with the contact key at [0] and the
			// message text at [2]. 8 expects the sender's jid as a String.
			switch (msg.what) {
			case 20:
				placeCursor.requery();
				placeAdapter.notifyDataSetChanged();
				break;
			case 5:
				String[] values = (String[]) msg.obj;
				String key = values[0];
				// Case 5 looks up the contact key in the contacts map and uses that contact's
				// avatar and name for the toast.
				Contact contact = actv5.contacts.get(key);
				String photo = contact.getAvatar();
				String nickname = contact.getName();
				String messageText = values[2];
				AppUtils.showMessageToast(getActivity(), nickname, photo, messageText);
				break;
			case 8:
				String jid = (String) msg.obj;

				try {
					AppUtils.showGrantPrompt(jid, getActivity());
				} catch (Throwable t) {
					t.printStackTrace();
				}

				break;
			}
		}
	};

	/**
	 * Lets a broadcast start a photo action. type 1 opens the gallery and type 2 opens the camera,
	 * each with the same request code as the buttons, so onActivityResult treats them the same
	 * way. Any other type does nothing.
	 */
	class CameraReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			int methodType = intent.getIntExtra("type", 0);
			Intent photoIntent = null;
			switch (methodType) {
			case 1:
				photoIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				try {
					startActivityForResult(photoIntent, 54321);
				} catch (Exception ex) {

				}
				break;
			case 2:

				photoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				ContentValues values = new ContentValues();
				values.put(MediaStore.Images.Media.TITLE, "capature.jpg");
				values.put(MediaStore.Images.Media.DESCRIPTION, "Image capture by camera");
				// As with the button path, an empty MediaStore row becomes the camera's output
				// target. Unlike that path, there is no permission or storage check here.
				captureUri = getActivity().getContentResolver()
						.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

				photoIntent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);

				try {
					startActivityForResult(photoIntent, 34567);
				} catch (Exception ex) {

				}

				actv5.imSession.onCameraLaunched();
				break;
			}

		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
		UserDbHelper dbOpenHelper = new UserDbHelper(getActivity());
		// All inserts and deletes in this fragment go through this handle. getReadableDatabase
		// normally returns a writable database.
		database = dbOpenHelper.getReadableDatabase();
		// This single cursor is kept for the fragment's whole life and refreshed with requery,
		// never replaced. The adapter built in onCreateView depends on it.
		placeCursor = database.query("MyPlace", new String[] { "pid", "name", "photo", "longitude", "latitude",
				"address", "phone" }, null, null, null, null, null);

		IntentFilter photoFilter = new IntentFilter(photoServiceEventAction);
		cameraReceiver = new CameraReceiver();
		// Unlike messageReceiver, this receiver stays registered from onCreate to onDestroy, so
		// broadcasts are handled even while the fragment is paused.
		getActivity().registerReceiver(cameraReceiver, photoFilter);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Marks the fragment's menu items as visible, together with setHasOptionsMenu in onCreate.
		setMenuVisibility(true);
	}

}
