/*
 * Full-screen translucent dialog that shows an HTML tip from raw resources in a WebView, with a
 * close button on top. onCreate must build the root layout and the close button before
 * setupWebView, which adds both and sizes its padding from the button's image. The tip file is
 * picked by the TIP_FILENAME string resource, falling back to English. Any http or https link
 * started in the page opens in an external app, and the dialog closes.
 */
package cynotor.sn.immnavigatorexlite;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.InputStream;
import java.util.HashMap;

public class TipDialog extends Dialog {
	private ImageView closeButton;
	private WebView webView;
	private FrameLayout rootLayout;
	/**
	 * Shared by the placeholder frame and the WebView, so both fill their parent.
	 */
	static final FrameLayout.LayoutParams FULL_SCREEN_PARAMS = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.FILL_PARENT,
			ViewGroup.LayoutParams.FILL_PARENT);
	/**
	 * Maps the values TIP_FILENAME may take to raw resource ids; a value not listed here falls
	 * back to English.
	 */
	private HashMap<String, Integer> tipFileByLocale = new HashMap<String, Integer>();

	public TipDialog(Context context) {
		// The translucent, title-less theme lets the activity show through around the tip.
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		tipFileByLocale.put("t2_en", R.raw.t2_en);
		tipFileByLocale.put("t2_de", R.raw.t2_de);
		tipFileByLocale.put("t2_fr", R.raw.t2_fr);
		tipFileByLocale.put("t2_it", R.raw.t2_it);
		tipFileByLocale.put("t2_pt", R.raw.t2_pt);
		tipFileByLocale.put("t2_es", R.raw.t2_es);
		tipFileByLocale.put("t2_ru", R.raw.t2_ru);
		tipFileByLocale.put("t2_ja", R.raw.t2_ja);
		tipFileByLocale.put("t2_ko", R.raw.t2_ko);
		tipFileByLocale.put("t2_tw", R.raw.t2_tw);
		tipFileByLocale.put("t2_cn", R.raw.t2_cn);
	}

	private void setupCloseButton() {
		this.closeButton = new ImageView(getContext());
		this.closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TipDialog.this.dismiss();
			}
		});
		Drawable closeButtonImage = getContext().getResources()
				.getDrawable(R.drawable.closex);
		this.closeButton.setImageDrawable(closeButtonImage);
		// Hidden until setupWebView has placed it in the layout.
		this.closeButton.setVisibility(View.INVISIBLE);
	}

	private void setupWebView(int margin) {
		LinearLayout webViewContainer = new LinearLayout(getContext());
		FrameLayout webViewPlaceholder = new FrameLayout(getContext());

		this.webView = new WebView(getContext());

		this.webView.setVerticalScrollBarEnabled(false);
		this.webView.setHorizontalScrollBarEnabled(false);
		// JavaScript is on so the local tip pages can run scripts.
		this.webView.getSettings().setJavaScriptEnabled(true);
		this.webView.setWebViewClient(new WebViewClient() {
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
			}

			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (url.startsWith("http")) {
					view.stopLoading();
					// open external browser
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					getContext().startActivity(intent);
					TipDialog.this.dismiss();
				}
			}

			public void onPageFinished(WebView view, String url) {
			}
		});
		webViewPlaceholder.setLayoutParams(FULL_SCREEN_PARAMS);
		webViewPlaceholder.setBackgroundResource(R.drawable.tipframe_layout);
		webViewPlaceholder.setVisibility(View.VISIBLE);
		this.webView.setLayoutParams(FULL_SCREEN_PARAMS);
		this.webView.setVisibility(View.VISIBLE);
		this.webView.setWebChromeClient(new WebChromeClient() {
			public void onProgressChanged(WebView view, int newProgress) {
			}
		});

		// The padding equals half the close button width, leaving room around the framed content
		// for the button.
		webViewContainer.setPadding(margin, margin, margin, margin);
		webViewPlaceholder.addView(webView);
		// Added after the WebView, so the button draws above the page.
		webViewPlaceholder.addView(closeButton, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		webViewContainer.addView(webViewPlaceholder);
		rootLayout.addView(webViewContainer);

		// translucent
		rootLayout.setBackgroundColor(0x8c000000);
		this.closeButton.setVisibility(View.VISIBLE);

		int fileId = R.raw.t2_en;
		// reselect html file by locale
		try {
			String filename = getContext().getResources().getString(
					R.string.TIP_FILENAME);
			// A missing string resource throws and is caught, leaving English selected.
			Integer tempFileId = tipFileByLocale.get(filename);
			if (tempFileId != null) {
				fileId = tempFileId;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		InputStream inputStream = getContext().getResources().openRawResource(
				fileId);
		try {
			// Reads the whole raw file into memory, sized by available(), and decodes it as UTF-8.
			byte[] byteArray = new byte[inputStream.available()];
			inputStream.read(byteArray);
			inputStream.close();
			String text = new String(byteArray, "UTF-8");
			this.webView.loadDataWithBaseURL("file://./", text, "text/html",
					"utf-8", null);
		} catch (Exception ex) {

		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.rootLayout = new FrameLayout(getContext());

		setupCloseButton();
		// setupCloseButton must run first, because this argument and setupWebView both use
		// closeButton.
		setupWebView(this.closeButton.getDrawable().getIntrinsicWidth() / 2);

		addContentView(this.rootLayout, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}
}
