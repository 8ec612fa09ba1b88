/*
 * Shows one place's details and its location on a map. onCreate fills the text fields and decodes
 * the Base64 photo from the place extra. It then requests the map asynchronously, and onMapReady
 * adds one scaled marker at the stored coordinates. Tapping the photo opens PhotoPreviewActv with
 * the decoded bytes. A new intent rebuilds the screen so the same steps run for the new place.
 */
package cynotor.sn.immnavigatorexlite;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class PlaceMap extends AppCompatActivity implements OnMapReadyCallback
{
	Double latitude,longitude;
	/**
	 * Holds the decoded photo for the preview screen; it stays null when the place has no photo or
	 * decoding fails.
	 */
	private byte[] photoBytes = null;
	private GoogleMap googleMap = null;
	
	@Override
	public boolean onSupportNavigateUp() {
	    onBackPressed();
	    return true;
	}
	
	@Override
	public void onBackPressed()
	{
        finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Window window = this.getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


		// Coordinates default to 0,0 until the place extra supplies them; onMapReady uses these
		// fields for the marker.
		latitude = longitude = 0.0d;

		setContentView(R.layout.placemap);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        Drawable backDrawable = this.getResources().getDrawable(R.drawable.title_layout2);
        actionBar.setBackgroundDrawable(backDrawable);
        actionBar.setHomeButtonEnabled(true);

		EditText nameEdit = (EditText) findViewById(R.id.PlaceName);
		TextView longitudeValue = (TextView) findViewById(R.id.LongitudeValue);
		TextView latitudeValue = (TextView) findViewById(R.id.LatitudeValue);
		TextView phoneValue = (TextView) findViewById(R.id.PhoneValue);
		EditText addressValue = (EditText) findViewById(R.id.AddressValue);
		ImageView photoView = (ImageView) findViewById(R.id.Photo);
		
		PlaceInfo place = (PlaceInfo) this.getIntent().getSerializableExtra("place");
		photoView.setOnClickListener(photoClickListener);

		if (place != null)
		{
			if (place.getPhoto() != null)
			{
				try
				{
					// A photo that fails to decode is only logged, leaving the image view empty
					// and the photo not tappable.
					photoBytes = Base64Codec.decode(place.getPhoto().toCharArray());
					Bitmap bitmap = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length);
					photoView.setImageBitmap(bitmap);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			this.setTitle(place.getTitle());
			nameEdit.setText(place.getTitle());
			longitudeValue.setText(place.getLongitude()+"");
			latitude = place.getLatitude();
			longitude = place.getLongitude();
			latitudeValue.setText(place.getLatitude()+"");
			phoneValue.setText(place.getPhone());
			addressValue.setText(place.getAddress());
		}

		SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.map);
		// onMapReady is called once the map is available, after onCreate has set latitude and
		// longitude.
		mapFragment.getMapAsync(this);
	}

	private View.OnClickListener photoClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			int id = v.getId();
			// Only the photo view uses this listener; a place without photo bytes does nothing on
			// tap.
			if (id != R.id.Photo)
				return;
						
			if (photoBytes == null)
				return;
			
			Intent next = new Intent();
			// The explicit class name within this package opens the preview screen, which receives
			// the JPEG under imagebuffer.
			next.setClassName("cynotor.sn.immnavigatorexlite", PhotoPreviewActv.class.getName());
			next.putExtra("imagebuffer",photoBytes);
			PlaceMap.this.startActivity(next);
		}
	};
	
	/**
	 * Replacing the intent before recreate() makes onCreate and onMapReady read the new place
	 * extra.
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
		this.setIntent(intent);
		recreate();
	}

	@Override
	public void onPause()
	{
		// Paired with updateBackgroundCount(false) in onResume.
		myservice.updateBackgroundCount(true);
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		myservice.updateBackgroundCount(false);
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onMapReady(GoogleMap map)
	{
		googleMap = map;
		
		googleMap.getUiSettings().setMapToolbarEnabled(false);
		
		float density = this.getResources().getDisplayMetrics().density;
		Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(),
				 R.drawable.people_me);
		Matrix matrix = new Matrix();
		// The marker icon is scaled to the height AppUtils.roundScale gives for 32 at the screen
		// density, keeping its aspect ratio.
		int targetheight = AppUtils.roundScale(32, density);
		float rateheight = (float)targetheight / bitmap.getHeight();
		matrix.postScale(rateheight,rateheight);
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),matrix, true);
		PlaceInfo place = (PlaceInfo) this.getIntent().getSerializableExtra("place");
	
		// Without a place the map shows no marker and keeps its default camera.
		if (place == null)
			return;
		googleMap.addMarker(new MarkerOptions()
			.icon(BitmapDescriptorFactory.fromBitmap(bitmap))
			.anchor(0.5f, 1.0f)
			.position(new LatLng(latitude, longitude)));

		// Zoom level 13 centres the map on the place at roughly city-district scale.
		googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude,longitude), 13));
		return;
	}
}
