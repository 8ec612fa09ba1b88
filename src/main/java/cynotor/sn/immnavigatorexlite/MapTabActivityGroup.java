/*
 * Starts a child activity through the group's local activity manager under the id "ReferenceName",
 * with CLEAR_TOP set, and uses that child's decor view as this screen's entire content.
 */
package cynotor.sn.immnavigatorexlite;

import android.app.ActivityGroup;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

public class MapTabActivityGroup extends ActivityGroup {

       @Override
       protected void onCreate(Bundle savedInstanceState) {
       	super.onCreate(savedInstanceState);
       	
          	Window w = MapTabActivityGroup.this.getLocalActivityManager().startActivity("ReferenceName", new Intent().addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
          	
          	View wd = w.getDecorView();

			setContentView(wd);
       }

}
