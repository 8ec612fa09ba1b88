/*
 * Shows the activity's adView once an ad loads; until then the view keeps whatever visibility its
 * layout gives it.
 */
package cynotor.sn.immnavigatorexlite;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;

public class AdLoadListener extends AdListener {
	private Context context;

	public AdLoadListener(Context context) {
		this.context = context;
	}

	@Override
	public void onAdLoaded() {
		// A context that is not an Activity, or a layout with no adView, fails inside this block
		// and is ignored.
		try {
			Activity actv = (Activity) context;
			AdView adView = (AdView) actv.findViewById(R.id.adView);
			adView.setVisibility(View.VISIBLE);
		} catch (Exception e) {
		}
	}

}
