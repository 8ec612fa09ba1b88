/*
 * Collects a Jabber ID and password and returns them to the calling activity. The login button
 * checks that both fields are filled and that the ID splits around "@" into an account and a
 * domain, then returns both strings under "JID" and "JPASSWORD" with RESULT_OK and hides the
 * keyboard before finishing. Back and up also finish with RESULT_OK but with no data, so only the
 * extras distinguish a completed login from leaving the screen. Three further buttons open account
 * sign-up pages in a browser through openUrl.
 */
package cynotor.sn.immnavigatorexlite;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.StringTokenizer;

public class JabberLoginActivity extends AppCompatActivity{

	EditText jidField;
	EditText passwordField;

    /**
     * Prefers the default browser, then any installed one, and pins the intent to it; if neither
     * is found the package stays unset and the system resolves the view intent.
     */
    private void openUrl(String url)
    {
        String browserPackage = BrowserHelper.findDefaultBrowser(this);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (browserPackage == null)
            browserPackage = BrowserHelper.findInstalledBrowser(this);
        if (browserPackage != null)
            intent.setPackage(browserPackage);
        Bundle bundle = new Bundle();
        if (browserPackage != null
                && browserPackage.equals("com.android.chrome")) {

            // For this one browser package, the extra key alone, even with a null session, asks it
            // to show the page as a Custom Tab.
            bundle.putParcelable("android.support.customtabs.extra.SESSION",
                    null);
        }
        intent.putExtras(bundle);
        // NO_HISTORY keeps the browser activity off the back stack once the user leaves it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        this.startActivity(intent);

    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onBackPressed() {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);

            // If no view has focus, getCurrentFocus returns null, the call throws and the
            // exception is ignored, so closing still goes ahead.
            inputMethodManager.hideSoftInputFromWindow(this.getCurrentFocus().getApplicationWindowToken(), 0);
        }
        catch(Exception e)
        {}

        setResult(RESULT_OK);
        finish();
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		this.setContentView(R.layout.jabber_login);

        ActionBar actionBar = getSupportActionBar();

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);


        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.title_layout2));
        actionBar.setHomeButtonEnabled(true);
	
		
		jidField = (EditText)this.findViewById(R.id.JID);

		passwordField = (EditText)this.findViewById(R.id.JPassword);

		Button connect = (Button)this.findViewById(R.id.LoginBtn);
		connect.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v){
				Bundle data = new Bundle();
				String jid = jidField.getText().toString();
				String password = passwordField.getText().toString();
				
				// Either field empty returns quietly, with no alert and without closing.
				if(jid.length() < 1 || password.length() < 1)
				{
					return;
				}
				
				// StringTokenizer skips empty tokens, so "user@host" yields two tokens, while
				// "@host" or "user@" yields one and triggers the alert. With "a@b@c" the check
				// passes and the whole string is still returned as typed.
				StringTokenizer tokenizer = new StringTokenizer(jid, "@");
				
				if(tokenizer.countTokens() < 2)
				{
			        AppUtils.showAlert(JabberLoginActivity.this, 
			        		getResources().getString(R.string.ALERT_ALERT), 
			        		getResources().getString(R.string.ALERT_JIDERROR));

					return;
				}
				
				try {
					String account = tokenizer.nextToken();
					String domainname = tokenizer.nextToken();

					if(account.length()<1 || domainname.length() <1 )
					{
				        AppUtils.showAlert(JabberLoginActivity.this, 
				        		getResources().getString(R.string.ALERT_ALERT), 
				        		getResources().getString(R.string.ALERT_JIDERROR));
						return;
					}

				}
				catch(Exception e)
				{
			        AppUtils.showAlert(JabberLoginActivity.this,
			        		getResources().getString(R.string.ALERT_ALERT), 
			        		getResources().getString(R.string.ALERT_JIDERROR));
					return;
				}
				
				data.putString("JID", jid);
				data.putString("JPASSWORD", password);
				Intent intent = new Intent();
				intent.putExtras(data);
				JabberLoginActivity.this.setResult(RESULT_OK,intent);

                try {
                    InputMethodManager inputMethodManager = (InputMethodManager)JabberLoginActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);

                    inputMethodManager.hideSoftInputFromWindow(JabberLoginActivity.this.getCurrentFocus().getApplicationWindowToken(), 0);
                }
                catch(Exception e)
                {}

                // The result was set before finishing, so the caller sees it in its activity
                // result callback.
                JabberLoginActivity.this.finish();
			}
		});

        Button creatAccountBtn = (Button)this.findViewById(R.id.creatAccountBtn1);
        creatAccountBtn.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v){

                openUrl("https://jabber.hot-chilli.net/forms/create");

            }

        });

        creatAccountBtn = (Button)this.findViewById(R.id.creatAccountBtn2);
        creatAccountBtn.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v){

                openUrl("https://www.xmpp.jp/signup");

            }

        });


        creatAccountBtn = (Button)this.findViewById(R.id.creatAccountBtn3);
        creatAccountBtn.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v){

                openUrl("https://blog.example/p/xmppjabber-server.html");

            }

        });
	}

}
