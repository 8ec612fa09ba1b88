/*
 * Barcode capture screen that installs its own layout with a toolbar menu and a back button, then
 * returns the scanner view to the base capture activity. Each of the two menu items broadcasts its
 * own ContactSelectActv action and closes the screen; the back button only closes it.
 */
package cynotor.sn.immnavigatorexlite;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;

import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

public class AnyOrientationCaptureActivity extends CaptureActivity {
    @Override
    protected DecoratedBarcodeView initializeContent() {
        setContentView(R.layout.qrscanner_layout);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.my_toolbar);
        myToolbar.inflateMenu(R.menu.qrscanner_menu);
        myToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
           @Override
           public boolean onMenuItemClick(MenuItem item) {
               if(item.getItemId() == R.id.pickimage) {
                   sendBroadcast(new Intent(ContactSelectActv.pickQrAction));
                   finish();
               } else if(item.getItemId() ==  R.id.showqrcode) {
                   sendBroadcast(new Intent(ContactSelectActv.showQrAction));
                   finish();
               }

               // Returns true for every item, including an id matched by neither branch.
               return true;
           }
        });

        ImageButton backbtn = (ImageButton) findViewById(R.id.backbtn);
        backbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The layout must contain this id, because the base capture activity scans through the
        // returned view.
        return (DecoratedBarcodeView) findViewById(R.id.zxing_barcode_scanner);
    } 
}
