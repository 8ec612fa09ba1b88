/*
 * Shows the user's own location and settings pages in a swipeable pager with a title indicator,
 * under an action bar that shows only an up arrow on a custom background. onCreate builds this
 * only while actv5.imSession is set. onResume checks the session again and, when it is gone,
 * returns to actv5 and finishes, which also covers a screen created without a layout. onResume and
 * onPause report foreground and background to myservice.
 */
package cynotor.sn.immnavigatorexlite;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.TitlePageIndicator;

/**
 * The user's own settings in two pages: location (LocationInfoFragment) and settings
 * (ConfigFragment). Up is handled by the fragments, which call onBackPressed.
 */
public class MyInfoActivity extends AppCompatActivity {

    MyInfoPagerAdapter pagerAdapter;
    ViewPager pager;
    PageIndicator titleIndicator;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a live session the layout is never set; onResume sends the user back to actv5.
        if (actv5.imSession == null)
            return;

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.themed_titles);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.title_layout2));
        actionBar.setHomeButtonEnabled(true);

        // The first title labels the location page at position 0 and the second the settings page;
        // MyInfoPagerAdapter shows two pages whatever this array holds.
        String titleStrings[] = {getResources().getString(R.string.AM_MAP),
                getResources().getString(R.string.INDICATOR_SETTING)};
        pagerAdapter = new MyInfoPagerAdapter(getSupportFragmentManager(), titleStrings);

        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);

        titleIndicator = (TitlePageIndicator) findViewById(R.id.indicator);
        titleIndicator.setViewPager(pager);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with updateBackgroundCount(true) in onPause.
        myservice.updateBackgroundCount(false);

        if (actv5.imSession == null) {
            Intent intent = new Intent();
            // CLEAR_TOP with SINGLE_TOP reuses a running actv5 and removes the activities above
            // it, instead of adding a second launcher on top of this screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.setClassName("cynotor.sn.immnavigatorexlite", actv5.class.getName());
            startActivity(intent);

            finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        myservice.updateBackgroundCount(true);
    }
}
