/*
 * Gives the scanner the qrscanner_layout, which adds a toolbar menu and a back button around the
 * barcode view. Choosing pick image or show QR code broadcasts the matching ContactSelectActv
 * action and closes the scanner, so the follow-up happens in whatever receives that broadcast.
 */
package cynotor.sn.immnavigatorexlite;

import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;

import com.journeyapps.barcodescanner.CaptureActivity;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

public class QRScannerOrientationCaptureActivity extends CaptureActivity {
	
	@Override
	protected DecoratedBarcodeView initializeContent()
	{       
		 setContentView(R.layout.qrscanner_layout);
		
        Toolbar toolBar = (Toolbar)findViewById(R.id.my_toolbar);
        toolBar.inflateMenu(R.menu.qrscanner_menu);
        
        toolBar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() 
        {
            @Override
            public boolean onMenuItemClick(MenuItem item) 
            {
                if(item.getItemId() == R.id.pickimage)
                {                	
                    sendBroadcast(new Intent(ContactSelectActv.pickQrAction));
                    finish();
                }
                else if(item.getItemId() == R.id.showqrcode)
                {              	
            	    sendBroadcast(new Intent(ContactSelectActv.showQrAction));
                    finish();
                }
                
                // Every item counts as handled, including ones with other ids.
                return true;
            }
        });
        
        ImageButton button = (ImageButton)findViewById(R.id.backbtn);
        button.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View arg0) {
				finish();
			}        	
        });
        
        // CaptureActivity scans through the view returned here, so the layout must contain
        // zxing_barcode_scanner.
        return (DecoratedBarcodeView)findViewById(R.id.zxing_barcode_scanner);
	}

}
