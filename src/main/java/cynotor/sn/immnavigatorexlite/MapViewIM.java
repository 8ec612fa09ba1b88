/*
 * Shows one chat peer's location and the device's own location as markers on a map, next to a
 * small chat input. onCreate builds both marker icons, wires the buttons and starts loading the
 * map; onMapReady then registers a broadcast receiver and the session's location handler, which
 * both feed messageHandler, and starts a thread that polls the session for the peer's location.
 * messageHandler moves the markers and camera, shows chat toasts and stores places sent by
 * contacts. The lifecycle methods forward to the MapView, detach it on pause and reattach it on
 * resume, and stop and restart the receiver and polling thread.
 */
package cynotor.sn.immnavigatorexlite;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.TabActivity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.Toast;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * State is split between UI fields set in onCreate and map objects that exist only after
 * onMapReady; handler cases 1 and 2 and onPause check googleMap for null before using it.
 */
public class MapViewIM extends Activity implements OnMapReadyCallback
{
		
	EditText messageInput;
	Button talkButton;
	Button  sendButton;
	
	/**
	 * Shown and hidden by the talk button, tracked by messageBoxVisible.
	 */
	LinearLayout messageBox;
	
	AdView adView;

	/**
	 * Set to (0,0) in onCreate, and (0,0) is read everywhere as no peer fix yet: the switch button
	 * then shows the world view, and the first real fix in case 2 zooms to 17.
	 */
	LatLng remoteLocation=null;
	/**
	 * Null until a fix arrives, either from getBestLocation in onCreate or from handler case 1.
	 */
	LatLng myLocation=null;
	/**
	 * Taken from the intent's data string; it is the key into actv5.contacts and the id polled for
	 * location.
	 */
	String peerId=null;
	
	/**
	 * Registered in onMapReady and on later resumes, unregistered in onPause and onStop.
	 */
	messageEventReceiver locationReceiver;
	/**
	 * Polling thread; it is interrupted and dropped on pause or stop, and a new one is made on
	 * resume.
	 */
	Thread refreshThread=null;

	boolean messageBoxVisible=false;
	/**
	 * Zoom saved before jumping to the world view at zoom 2, so it can be restored when leaving
	 * it.
	 */
	float zoomLevel=13; 
	
	Button switchButton;
	/**
	 * When true, own-location updates move the camera; when false, peer updates do.
	 */
	boolean followMyLocation=false;

	private GoogleMap googleMap=null;

	
	 /**
	  * Created on the first own fix, either in case 1 or on a switch press, and moved after that.
	  */
	 private Marker myMarker=null;
	 Bitmap myIcon=null;

	 /**
	  * Created on the first peer fix, either in case 2 or on a switch press, and moved after that.
	  */
	 private Marker remoteMarker=null;
	 Bitmap remoteIcon=null;
	 
	 /**
	  * Lets onResume skip its first call, because onMapReady already registers the receiver and
	  * starts polling.
	  */
	 boolean firstResume=true;

		private MapView mapView=null;
		
	/**
	 * Builds the peer marker as a horizontally centred stack. From the top: the contact name
	 * label, a 3 dp gap, then either the avatar above the 32 dp people icon or the people icon
	 * alone. Each canvas is as wide as its widest part, and narrower parts are centred. An
	 * exception during drawing is printed and null is returned, and onCreate then falls back to a
	 * plain icon.
	 */
	private  Bitmap buildLabeledIcon()
	{		
		Contact contact=actv5.contacts.get(peerId);
		String thumb=contact.getAvatar();
		float density=this.getResources().getDisplayMetrics().density;
		
		try
		{

				Bitmap thumbBmp; 
				if(thumb!=null)
				{
					Matrix matrix = new Matrix(); 
					Bitmap srcBmp=BitmapFactory.decodeResource(getResources(), R.drawable.people);
					// Scales the people icon to a height of 32 dp; for example at density 2 with a
					// 128 px source, roundScale gives 64 and the factor is 0.5.
					float scaleFactor= (float)AppUtils.roundScale(32,density)/(float)srcBmp.getHeight();
					matrix.postScale(scaleFactor, scaleFactor);   
				
					// srcBmp is replaced by its scaled copy, and the filter flag smooths the
					// resampling.
					srcBmp=Bitmap.createBitmap(srcBmp,0, 0, srcBmp.getWidth(),srcBmp.getHeight(), matrix ,true);
				
				
			          // The avatar is stored as Base64 text. If the decoded bytes are not an
			          // image, decodeByteArray yields null and the following getWidth throws into
			          // the catch.
			          byte[] decodedString = Base64Codec.decode(thumb.toCharArray());  
			          
			          thumbBmp= BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
			          
			          matrix = new Matrix();
			          
			          // Fits the avatar inside a 32 dp square by scaling on its longer side. At
			          // density 2, a 200x100 avatar scales by 64/200 to 64x32, and a 100x200 one
			          // scales by 64/200 to 32x64.
			          scaleFactor= (float)AppUtils.roundScale(32,density)/(float)thumbBmp.getWidth();
					  
							  if(thumbBmp.getHeight()>thumbBmp.getWidth())
				          			 scaleFactor=(float)AppUtils.roundScale(32,density)/(float)thumbBmp.getHeight();
							  
					  matrix.postScale(scaleFactor, scaleFactor);                  
			          thumbBmp=Bitmap.createBitmap(thumbBmp,0, 0, thumbBmp.getWidth(),thumbBmp.getHeight(), matrix ,true);
				        
			          // Icon height is thumbnail plus people icon plus a 3 dp gap; width is the
			          // wider of the two, and the narrower one is centred.
			          Bitmap mapIcon=Bitmap.createBitmap(Math.max(thumbBmp.getWidth(), srcBmp.getWidth()), thumbBmp.getHeight()+srcBmp.getHeight()+AppUtils.roundScale(3, density), Bitmap.Config.ARGB_8888);
				        Canvas canvas = new Canvas(mapIcon);
				        
				        // The people icon goes below the avatar and the 3 dp gap.
				        int left=(mapIcon.getWidth()-srcBmp.getWidth())/2;
				        int top=thumbBmp.getHeight()+AppUtils.roundScale(3, density);
				    	Rect imagerect= new Rect(left, top, (left+srcBmp.getWidth()), (top+srcBmp.getHeight()));
				    	canvas.drawBitmap(srcBmp, null,imagerect , null);
				    	
				    	
				    	// The avatar is drawn at the top, centred.
				    	left=(mapIcon.getWidth()-thumbBmp.getWidth())/2;
				    	imagerect= new Rect(left, 0, (left+thumbBmp.getWidth()), (0+thumbBmp.getHeight()));
				    	canvas.drawBitmap(thumbBmp, null,imagerect , null);
				    	
						canvas.save();
				        canvas.restore();   
				        
				 	Paint textPaint = new Paint();
					textPaint.setColor(Color.WHITE);
					textPaint.setAntiAlias(true);
					textPaint.setTypeface(Typeface.DEFAULT_BOLD);
					
					 // The label is drawn bold and antialiased at 14 dp.
					 textPaint.setColor(0xff237fb3);
				     textPaint.setTextSize(AppUtils.roundScale(14, density));
				     textPaint.setAntiAlias(true);
				     textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		            
				     String label=contact.getName();
					 // Sums the glyph widths, each rounded up, so the bitmap is never narrower
					 // than the text. An empty name gives width 0, createBitmap then throws, and
					 // the method returns null.
					 float textWidth[] = new float[label.length()];
				        textPaint.getTextWidths(label, textWidth);
				        int width=0;
				        for(int k=0; k < textWidth.length; k++)
				        {
				          width+=Math.ceil((double)textWidth[k]);
				        }
				        
				    
				        // The label bitmap is 16 dp tall, and drawText puts the baseline at 14 dp,
				        // leaving 2 dp below it.
				        Bitmap labelBmp=Bitmap.createBitmap(width, AppUtils.roundScale(16, density), Bitmap.Config.ARGB_8888);
			    		Canvas c=new Canvas( labelBmp);
			    		
			    		c.drawText(label, 0, AppUtils.roundScale(14, density), textPaint);
			    		c.save();
				        c.restore(); 
				    		
				    		// The final width is the wider of the label and the avatar-and-icon
				    		// stack.
				    		int mapIconWidth=labelBmp.getWidth();
				    		if(mapIconWidth<mapIcon.getWidth())
				    			mapIconWidth=mapIcon.getWidth();
				    		// The height is label plus 3 dp gap plus the stack, and the stack sits
				    		// below the label.
				    		Bitmap labeledIcon=Bitmap.createBitmap(mapIconWidth, labelBmp.getHeight()+mapIcon.getHeight()+AppUtils.roundScale(3, density), Bitmap.Config.ARGB_8888);
		            		Canvas canvas2 = new Canvas(labeledIcon);
		            		
		            		// If the stack is narrower, it is centred under a label that starts at
		            		// x 0 and spans the full width. For example, a 100 px label over a 64
		            		// px stack puts the stack at left 18. Otherwise the stack starts at x
		            		// 0 and the label is centred above it.
		            		if(mapIcon.getWidth()<mapIconWidth)
				            {
				            	  left=(mapIconWidth-mapIcon.getWidth())/2;
				            	  top=labelBmp.getHeight()+AppUtils.roundScale(3, density);
				            	  
								  imagerect= new Rect(left, top, (left+mapIcon.getWidth()), (top+mapIcon.getHeight()));               	  
				               	  canvas2.drawBitmap(mapIcon, null,imagerect , null);
				               	  imagerect= new Rect(0, 0, (0+labelBmp.getWidth()), (0+labelBmp.getHeight()));
				               	  canvas2.drawBitmap(labelBmp, null,imagerect , null);
				               	  
				               	  c.save();
			            		  c.restore(); 
			            		  
					              return labeledIcon;
				            }
				            else
				            {
				            	 int tLeft=0;
				            	 int tTop=labelBmp.getHeight()+AppUtils.roundScale(3, density);  
				            	 
					              imagerect= new Rect(tLeft,tTop, (tLeft+mapIcon.getWidth()), (tTop+mapIcon.getHeight()));
					              canvas2.drawBitmap(mapIcon, null,imagerect , null);
					              
					              tLeft=(mapIconWidth-labelBmp.getWidth())/2;
					              tTop=0;
					              imagerect= new Rect(tLeft,0, (tLeft+labelBmp.getWidth()), (tTop+labelBmp.getHeight()));
					              
				               	  canvas2.drawBitmap(labelBmp, null,imagerect , null);
				               	  
				               	  c.save();
		             		      c.restore(); 
		             		      
					            	return labeledIcon; 
				            }
				  
				}
				else
				{							
					
					// With no avatar, the same label-over-icon layout is built around the scaled
					// people icon alone.
					Matrix matrix = new Matrix(); 
					Bitmap srcBmp=BitmapFactory.decodeResource(getResources(), R.drawable.people);
					float scaleFactor= (float)AppUtils.roundScale(32,density)/(float)srcBmp.getHeight();
					matrix.postScale(scaleFactor, scaleFactor);   
				
					srcBmp=Bitmap.createBitmap(srcBmp,0, 0, srcBmp.getWidth(),srcBmp.getHeight(), matrix ,true);
					
						 Paint textPaint = new Paint();
						 textPaint.setColor(Color.WHITE);
						 textPaint.setAntiAlias(true);
						 textPaint.setTypeface(Typeface.DEFAULT_BOLD);
						 
				          textPaint.setColor(0xff237fb3);
				          textPaint.setTextSize(AppUtils.roundScale(14, density));
				          textPaint.setAntiAlias(true);
				          textPaint.setTypeface(Typeface.DEFAULT_BOLD);
				          
				          String label=contact.getName();
				          float textWidth[] = new float[label.length()];
				          textPaint.getTextWidths(label, textWidth);
				          int width=0;
				          for(int k=0; k < textWidth.length; k++)
				          {
				            width+=Math.ceil((double)textWidth[k]);
				          }
				          
				          Bitmap labelBmp=Bitmap.createBitmap(width, AppUtils.roundScale(16, density), Bitmap.Config.ARGB_8888);
			    		Canvas c=new Canvas( labelBmp);
			    		
			    		c.drawText(label, 0, AppUtils.roundScale(14, density), textPaint);
			    		c.save();
				        c.restore(); 
				    		
			    		int mapIconWidth=labelBmp.getWidth();
			    		if(mapIconWidth<srcBmp.getWidth())
			    			mapIconWidth=srcBmp.getWidth();
			    		Bitmap mapIcon=Bitmap.createBitmap(mapIconWidth, labelBmp.getHeight()+srcBmp.getHeight()+AppUtils.roundScale(3, density), Bitmap.Config.ARGB_8888);
			    		Canvas canvas2 = new Canvas(mapIcon);
			    		
			    		// Same centring rule as the avatar branch, applied to the single icon.
			    		if(srcBmp.getWidth()<mapIconWidth)
			              {
			                 int left=(mapIconWidth-srcBmp.getWidth())/2;
			                 int top=labelBmp.getHeight()+AppUtils.roundScale(3, density);
			                 
			    			 Rect imagerect= new Rect(left, top, (left+srcBmp.getWidth()), (top+srcBmp.getHeight()));
			               	  canvas2.drawBitmap(srcBmp, null,imagerect , null);
			               	  imagerect= new Rect(0, 0, (0+labelBmp.getWidth()), (0+labelBmp.getHeight()));
			               	  canvas2.drawBitmap(labelBmp, null,imagerect , null);
			               	  
			               	  c.save();
		            		  c.restore(); 
		            		  
				              return mapIcon;
			              }
			              else
			            	  {
			            		 int left=0;
			            		 int top=labelBmp.getHeight()+AppUtils.roundScale(3, density);  
			            		 
					              Rect imagerect= new Rect(left,top, (left+srcBmp.getWidth()), (top+srcBmp.getHeight()));
					              canvas2.drawBitmap(srcBmp, null,imagerect , null);
					              
					              left=(mapIconWidth-labelBmp.getWidth())/2;
					              top=0;
					              imagerect= new Rect(left,0, (left+labelBmp.getWidth()), (top+labelBmp.getHeight()));
					              
				               	  canvas2.drawBitmap(labelBmp, null,imagerect , null);
				               	  
				               	  c.save();
		             		      c.restore(); 
		             		      
				            	return mapIcon;
			            	  }
			
				}
			
			}	
			catch(Exception e)
			{
			e.printStackTrace();	
			}	
			
			// Reached only when the try block threw.
			return null;	
	}
	 
	/**
	 * One listener serves the switch, talk and send buttons, and tells them apart by view id.
	 */
	private OnClickListener clickListener=new OnClickListener() 
	{      
        public void onClick(View v) 
        {
        	// Each press toggles between following the device and following the peer, and swaps
        	// the button image to match.
        	if(v.getId()==switchButton.getId())
            {
        		if(!followMyLocation)
        		{
        			switchButton.setBackgroundResource(R.drawable.switch72p);
               	 	try
               	 	{
               	 		// The request is not waited for; this press uses whatever myLocation is
               	 		// already held.
               	 		actv5.imSession.requestMyLocation();
               	 	}catch(Exception e){e.printStackTrace();}
               	 	
               	 	if(myLocation==null)
               	 	{
               	 		Toast.makeText(MapViewIM.this, getResources().getString(R.string.ALERT_MYLOCNOTFOUND),Toast.LENGTH_SHORT ).show();
                		// The current zoom is saved before switching to the world view at zoom 2,
                		// so a later press can restore it; the world view's own 2 is not saved.
                		if(googleMap.getCameraPosition().zoom!=2)
                			zoomLevel=googleMap.getCameraPosition().zoom;
                		googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0),2));
               	 	}
               	 	else
                	{
               	 		// Leaving the world view restores the saved zoom before centring on the
               	 		// fix.
               	 		if(googleMap.getCameraPosition().zoom==2)
               	 			googleMap.moveCamera(CameraUpdateFactory.zoomTo(zoomLevel));
               	 		
                		if(myMarker==null)
                		{
                			// The anchor (0.5, 1) puts the bottom centre of the icon on the
                			// position.
                			myMarker=googleMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(myIcon))
                            .anchor(0.5f,1)
                            .position(new LatLng(myLocation.latitude, myLocation.longitude)));
                		}
                		else
                			myMarker.setPosition(new LatLng(myLocation.latitude, myLocation.longitude));
                		
                		googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(myLocation.latitude, myLocation.longitude)));
                	}
               	 	
               	 // Set even when no fix exists, so the next own fix in case 1 moves the camera.
               	 followMyLocation=true;
        		}
        		else
        		{
        			// The else branch switches to following the peer.
        			switchButton.setBackgroundResource(R.drawable.switch72n);
                	 						
					// (0,0) means no peer fix yet; the toast names the contact from
					// actv5.contacts.
					if(remoteLocation.latitude==0 && remoteLocation.longitude==0)
						{						
						Contact contact=actv5.contacts.get(peerId);
							Toast.makeText(MapViewIM.this, getResources().getString(R.string.ALERT_LOCNOTFOUND1)+" "+ contact.getName()+getResources().getString(R.string.ALERT_LOCNOTFOUND2),Toast.LENGTH_SHORT ).show();
		            		if(googleMap.getCameraPosition().zoom!=2)
		            			zoomLevel=googleMap.getCameraPosition().zoom;
		            		googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0),2));
						}
						else
						{
						
							if(remoteMarker==null)
		                		{
		            				remoteMarker=googleMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(remoteIcon))
		                            .anchor(0.5f,1)
		                            .position(new LatLng(remoteLocation.latitude, remoteLocation.longitude)));
		                		}
		                		else
		                			remoteMarker.setPosition(new LatLng(remoteLocation.latitude, remoteLocation.longitude));
		                		
		                		if(googleMap.getCameraPosition().zoom==2)
		                			googleMap.moveCamera(CameraUpdateFactory.zoomTo(zoomLevel));
		                
		                		googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(remoteLocation.latitude, remoteLocation.longitude)));                        	                        		                        	
						}
	                        		                        	
               	 	
					// Cleared in both cases, so the next peer fix in case 2 animates the camera.
					followMyLocation=false;
					
        		}
            }
        	else
            if(v.getId()==talkButton.getId())
            {
            	 
            	// Toggles the message box, and the button image shows its state.
            	if(!messageBoxVisible)
            	{
            		talkButton.setBackgroundResource(R.drawable.talkbtn3);
            		
            		messageBox.setVisibility(View.VISIBLE);
            		messageInput.requestFocus();
            		messageBoxVisible=true;
            	}
            	else
            	{
            		talkButton.setBackgroundResource(R.drawable.talkbtn2);
            		
            		messageBox.setVisibility(View.GONE);
            		messageBoxVisible=false;
            		
            		 // Hides the soft keyboard using the tab host's window token; any failure,
            		 // such as a parent that is not a TabActivity, is ignored.
            		 try
            		    {
            		    InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            		    TabHost th = ((TabActivity) getParent()).getTabHost();
            		    IBinder binder = th.getApplicationWindowToken();

            		    inputManager.hideSoftInputFromWindow(binder, 0);
            		    }catch(Exception e){}	
            	}
            }
            else
            if(v.getId()==sendButton.getId())
            {
            	// Empty input is ignored.
            	if(messageInput.getText().toString().length()<=0)
        			return;
        		
        		// The message is saved locally once it is sent; if sending throws, it is neither
        		// saved nor cleared, and the user is told.
        		 try{
        			 	actv5.imSession.sendMessage(messageInput.getText().toString(),getIntent().getDataString());
	        			}catch(Exception e){Toast.makeText(MapViewIM.this, getResources().getString(R.string.PROMPT_NETWORKERROR),Toast.LENGTH_SHORT ).show(); return;}
        		AppUtils.storeChatMessage(MapViewIM.this, messageInput.getText().toString(), peerId,null, true);
		         
	        	// The box is cleared only after the text has been read for sending and storing.
	        	messageInput.setText("");            	
       	    
       	     // The keyboard is hidden after sending, and failures are ignored as in the talk
       	     // branch.
       	     try
    		    {
    			 	InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
           		    TabHost th = ((TabActivity) getParent()).getTabHost();
           		    IBinder binder = th.getApplicationWindowToken();

           		    inputManager.hideSoftInputFromWindow(binder, 0);
    		    }catch(Exception e){}
            }
        }
    };
	
	
	/**
	 * The order matters. The handler is given to the session first, the layout is inflated before
	 * any findViewById, peerId is read before buildLabeledIcon needs it, and mapView.onCreate
	 * comes before getMapAsync.
	 */
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		try
		 {
			 	actv5.imSession.setHandler(messageHandler);
		 }catch(Exception e){e.printStackTrace();}
		 
		setContentView(R.layout.trackview);
		
		 // The peer starts at the (0,0) no-fix marker, and zoomLevel starts at the world view's 2.
		 remoteLocation=new LatLng(0, 0);
		 zoomLevel=2;
		 
		 peerId=getIntent().getDataString(); 
			
		 float density=this.getResources().getDisplayMetrics().density;
       
                 // The own icon is the people_me drawable scaled to 32 dp tall.
                 Bitmap srcBmp=BitmapFactory.decodeResource(getResources(), R.drawable.people_me);
	        		Matrix matrix = new Matrix(); 
	        		float scaleFactor=(float)AppUtils.roundScale(32,density)/(float)srcBmp.getHeight();
	              
	        		matrix.postScale(scaleFactor, scaleFactor);
	        		
	        		myIcon=Bitmap.createBitmap(srcBmp,0, 0, srcBmp.getWidth(),srcBmp.getHeight(), matrix ,true);
	        		       		
	        remoteIcon=buildLabeledIcon();
	        
	        // The fallback applies the people drawable with the matrix computed for people_me, so
	        // it is 32 dp tall only when both drawables have the same height.
	        if(remoteIcon ==null)
	        {
	        	srcBmp=BitmapFactory.decodeResource(getResources(), R.drawable.people);	
             	remoteIcon=Bitmap.createBitmap(srcBmp,0, 0, srcBmp.getWidth(),srcBmp.getHeight(), matrix ,true);
	        }	
	        
		    talkButton =(Button) findViewById(R.id.talkbtn);
		    talkButton.setOnClickListener(clickListener);
	 
		    messageInput=(EditText) findViewById(R.id.editmsg);
		    sendButton=(Button)findViewById(R.id.sendbtn);
		    sendButton.setOnClickListener(clickListener);
		    
		    messageBox=(LinearLayout)findViewById(R.id.msgbox);
		    	    
			switchButton =(Button) findViewById(R.id.switchbtn);
			switchButton.setOnClickListener(clickListener);
		
		    	 // An initial own position is looked up only when AppConfig.locationMode is below
		    	 // 2; otherwise myLocation stays null until case 1 delivers a fix.
		    	 LocationManager locManager=(LocationManager) getSystemService(Context.LOCATION_SERVICE);
		         Location myloc=null;
		        
		         if(locManager!=null)
		         {	        	 	        	
		             if(AppConfig.locationMode<2)
		            	myloc=AppUtils.getBestLocation(this);
		           
		             if(myloc!=null)
		             {
		            	 myLocation=new LatLng(myloc.getLatitude(),  myloc.getLongitude()); 
		             }
		          
		         }
		
			////////////////////////   ADMOB //////////////////////////////////////////    			
			try
			{
			  // The ad view starts hidden, and AdLoadListener is given this activity; any ad setup
			  // failure is ignored.
			  adView=(AdView)findViewById(R.id.adView);
			  adView.setVisibility(View.GONE);
			  adView.setAdListener(new AdLoadListener(MapViewIM.this));

			  // When the stored consent flag isNPA is true, the request carries the npa extra set
			  // to 1 for the AdMob adapter, asking for non-personalised ads.
			  boolean isNPA =  getSharedPreferences("myads_consent",MODE_PRIVATE).getBoolean("isNPA", false);
			  
			  if( isNPA)
			  {
				Bundle extras = new Bundle();
				extras.putString("npa", "1");
				
		       AdRequest adRequest=new AdRequest.Builder()
				 		.addNetworkExtrasBundle(AdMobAdapter.class, extras)
				 		.build();
		       
			  adView.loadAd(adRequest);
			 }
			  else
				  adView.loadAd(new AdRequest.Builder().build());
			}catch(Exception e){}
				
			
	    // Gets the MapView from the XML layout and creates it
	    mapView = (MapView) findViewById(R.id.map);
	    // Forwards the saved state so the map can restore its own state.
	    mapView.onCreate(savedInstanceState);

	    // Gets to GoogleMap from the MapView and does initialization stuff
	   
	    mapView.getMapAsync(this);
	}

	/**
	 * Runs once the map is available. Only from here on are location updates acted on, because the
	 * receiver, the session's location handler and the polling thread are all set up here.
	 */
	@Override
	public void onMapReady(GoogleMap map)
	{
		googleMap=map;
		// Hides the map toolbar that otherwise appears when a marker is tapped.
		googleMap.getUiSettings().setMapToolbarEnabled(false);
		
		IntentFilter mainFilter = new IntentFilter(messageEventReceiver.messageEvent);
		locationReceiver =new messageEventReceiver(messageHandler) ;	        	
	    registerReceiver(locationReceiver,mainFilter);
	        
	    	 actv5.imSession.setLocationHandler(messageHandler);

	    	 // Asks for the peer's location, then sleeps getUpdateInterval milliseconds, and
	    	 // repeats. Interrupting the thread in onPause or onStop makes sleep throw, and the
	    	 // empty catch turns that into a normal exit. An exception from requestLocation also
	    	 // ends polling.
	    	 refreshThread=new Thread(new Runnable() 
				{		
				public void run() 
				{
					try 
					{
						while(true)
						{
							actv5.imSession.requestLocation(peerId);
							Thread.sleep(actv5.accountInfo.getUpdateInterval());
						}
					} 
					catch (Exception e) 
					{ 
					}
				
				}
			});
	        	 
	        	refreshThread.start();
	}
	
	/**
	 * Created by the no-argument constructor while the activity is built, so it runs on the main
	 * looper and may touch the views and the map directly.
	 */
	public Handler messageHandler=new Handler()
	{
        @SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg)
         {
         	
         	// Case 2 handles contact info, 1 own location, 5 a chat message, 8 a location request
         	// and 20 a received place.
         	switch(msg.what)
         	{
         		case 2:
         		// Updates that arrive before onMapReady are dropped.
         		if (googleMap == null) break;
                 
     		   ContactInfo ri= (ContactInfo) msg.obj;
         		
               // Only updates for this screen's peer are used. Coordinates arrive as strings, and
               // a malformed one makes parseDouble throw out of handleMessage.
               if(peerId.equals(ri.getName()))
               {
            	  double lat=Double.parseDouble(ri.getLatitude());
            	  double lng=Double.parseDouble(ri.getLongitude());
            	  
  	        	  LatLng rLatLng=new LatLng(lat, lng);
  	        		
  	              // The first real fix zooms to 17, because (0,0) still marks no previous fix.
  	              if(remoteLocation.latitude==0 && remoteLocation.longitude==0)
  	        	  {
  	            	  googleMap.moveCamera(CameraUpdateFactory.zoomTo(17));
  	        	  }
  	        		
            	  remoteLocation=rLatLng;
            		
            	  if(remoteMarker==null)
            	  {
            				remoteMarker=googleMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(remoteIcon))
                    		                            .anchor(0.5f,1)
                    		                            .position(new LatLng(remoteLocation.latitude, remoteLocation.longitude)));
            	  }
                  else  
                	  remoteMarker.setPosition(new LatLng(remoteLocation.latitude, remoteLocation.longitude));
            	  
            	
            	  // The camera follows the peer only in peer mode.
            	  if(!followMyLocation)
                  {
            		  googleMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(remoteLocation.latitude, remoteLocation.longitude)));
                  }
            	  
               }        	
     		  
         	break;
        
             case 1:
             if (googleMap == null) break;
     			
            	Location loc=(Location) msg.obj;
            	
            	if(loc==null)
            	   break;
            	
        		// A network-provider fix is dropped when myservice.lastSyncTime is within the last
        		// 60000 ms. For example, a fix 30000 ms after it is ignored, while one at 61000 ms
        		// is used. This path returns without calling super.handleMessage.
        		if(loc.getProvider()!=null)
        			{
        			if(loc.getProvider().equals(LocationManager.NETWORK_PROVIDER)
        			  && ((System.currentTimeMillis()-myservice.lastSyncTime)<=60000))
        				 return;
        			}
        		
            	 myLocation=new LatLng(loc.getLatitude(), loc.getLongitude());
              	
        		if(myMarker==null)
        			myMarker= googleMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(myIcon))
                            .anchor(0.5f,1)
                            .position(new LatLng(myLocation.latitude, myLocation.longitude)));
	            	  else  
	            		  myMarker.setPosition(new LatLng(myLocation.latitude, myLocation.longitude));
        		
        		// The camera follows only in own-location mode, and the marker moves either way.
        		if(followMyLocation)
        		{
        			googleMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(myLocation.latitude, myLocation.longitude)));
               	 	
        		}
        			
         	break;
         	
         	case 5:
	         			 // params[0] is the sender id looked up in actv5.contacts, and params[2]
	         			 // is the message text; an unknown sender makes contact null and getAvatar
	         			 // throw.
	         			 String[] params=(String[]) msg.obj;
	         			 
	         			 Contact contact=actv5.contacts.get(params[0]);
	     				 String photo=contact.getAvatar();
	     				 String nickname=contact.getName();
	         			 String messageText=params[2]; 
	         			 
	         		AppUtils.showMessageToast(MapViewIM.this,nickname,photo , messageText);

	         	 break;	
	         	
           case 8:
        	 
        	 // The requester id is handed to the grant prompt, and any Throwable is only printed.
        	 String jid=(String) msg.obj;
        	
	    	    try
	    	    {
	    	    	AppUtils.showGrantPrompt(jid, MapViewIM.this);
	    	    }
	    	    catch(Throwable th)
	    	    {
	    	    	th.printStackTrace();
	    	    }

           break;
         
           case 20:
     	
     	    // msg.obj is an Object array: index 0 is the sender id and index 1 is the PlaceInfo.
     	    final PlaceInfo place= (PlaceInfo) ((Object[]) msg.obj)[1];
     
     	    final String from=(String)((Object[]) msg.obj)[0];
     	        	 	
	     		    SQLiteDatabase mydb= new UserDbHelper(MapViewIM.this).getWritableDatabase();
		  	 		// Places are deduplicated by title. A place whose name already exists in
		  	 		// MyPlace is dropped with no notification, and the handler returns before
		  	 		// super.handleMessage.
		  	 		Cursor cursor=mydb.query("MyPlace", new String[] { "name" },"name=?", new String[] { String.valueOf(place.getTitle()) },null,null , null);
		  	 		if(cursor.getCount()<=0)
		  	 		{
		  	 			ContentValues cv= new ContentValues();
		  	 			cv.put("name",place.getTitle());
		  	 			cv.put("longitude",place.getLongitude());
		  	 			cv.put("latitude",place.getLatitude());
		  	 			cv.put("address",place.getAddress());
		  	 			cv.put("phone",place.getPhone());
		  	 		
		  	 			 // A photo that fails to decode only leaves out the photo column; the row
		  	 			 // is still inserted.
		  	 			 if(place.getPhoto()!=null)
		               	 {
	               		 	try
	               		 	{
				  	 			byte[] photoBytes = Base64Codec.decode(place.getPhoto().toCharArray()); 		
					        	cv.put("photo",photoBytes);
	               		 	}catch(Exception e){e.printStackTrace();}
	               	 	}	
		  	 			
		  	 			// insert returns the new row id, or -1 on failure, and that value is used
		  	 			// as the notification id and in the intent action.
		  	 			final long pId = mydb.insert("MyPlace",null,cv);		
		  			
		  		        cursor.close();
		  				mydb.close(); 
		  			 				

		  				Map<String,Object> item = new HashMap<String,Object>();
		  	          	
		  	 			item.put("icon", place.getPhoto()!=null ? place.getPhoto():R.drawable.pnglogo);
		  				item.put("name",place.getTitle());
		  				item.put("pid",pId);
		  				item.put("longitude",place.getLongitude());
		  				item.put("latitude",place.getLatitude());
		  				item.put("address",place.getAddress());
		  				item.put("phone",place.getPhone());
		  				
		  				Intent intent = new Intent();
		     			intent.setClassName("cynotor.sn.immnavigatorexlite",PlaceMap.class.getName());
		    			intent.putExtra("place" ,place);
		    			
		    			// Making the action from the current time and the row id keeps each
		    			// notification's PendingIntent distinct. Intents that differ only in
		    			// extras would match, so with request code 0 they would share one
		    			// PendingIntent.
		    			String intentAction="from"+System.currentTimeMillis();
				    	intent.setAction(intentAction+pId);
				    	
						int notificationFlags=0;
						// From API 26 the PendingIntent is made immutable; below that the flags
						// stay 0.
						if(Build.VERSION.SDK_INT>=26)
						{
							notificationFlags|=  PendingIntent.FLAG_IMMUTABLE;
						}
						
		    			PendingIntent contentIntent= PendingIntent.getActivity(MapViewIM.this, 0, intent, notificationFlags );
		  				
		    			Contact sender=actv5.contacts.get(from);
      		            String senderName=sender.getName();
      		            
		  				String verb="";
      		            String channelId="message";
      		            
      		            // In a Portuguese locale the sender line is prefixed with "O ".
      		            if(Locale.getDefault().getLanguage().equals("pt"))
      		            	verb="O ";
      		            
      		          // Posted with tag "PLACE" on the "message" channel, with the row id as the
      		          // notification id, so each stored place gets its own notification.
      		          AppUtils.showNotification(
      		        		MapViewIM.this, 
      		        		"PLACE", 
      		        		(int)pId, 
      		        		channelId, 
      		        		getResources().getString(R.string.NOTIFICATION_PLACERECEIVE)+"-"+place.getTitle(), 
      		        		getResources().getString(R.string.NOTIFICATION_PLACERECEIVE), 
      		        		verb+senderName+" "+ getResources().getString(R.string.NOTIFICATION_SENDPROMPT), 
      		        		contentIntent
      		        		);

	  	 		}
	  	 		else
	  	 		{
	  	 		 cursor.close();
	  	 		 mydb.close();
	  	 		 return;
	  	 		}
	  	 	
	        	 
       break; 
         	}
         		
            super.handleMessage(msg);
         }
		
	};
	
	/**
	 * The ad is destroyed first, ignoring failures, and the map view is destroyed after
	 * super.onDestroy.
	 */
	@Override
	protected void onDestroy() 
	{
		 try 
   	  {
		 adView.destroy();
   	  } 
   	  catch (Exception e) {
   	}
		
		 super.onDestroy();
		 
		
	        mapView.onDestroy();
		
	}
	
	 /**
	  * A first back press finishes this screen, opens MainTabActv with IMMShowInterstitial set to
	  * true, and consumes the key. Repeats from a held key fall through to the default handling.
	  */
	 @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) 
	    {
	        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0)
	        {
	        	finish();
    			Intent intent2 = new Intent();
    			intent2.setClassName("cynotor.sn.immnavigatorexlite",MainTabActv.class.getName());
    			intent2.putExtra("IMMShowInterstitial", true);
    			startActivity(intent2);
    			
    			return true;
	        }
	        
	        return super.onKeyDown(keyCode, event);
	    }
	 
	/**
	 * Forwards the low-memory signal so the map can release caches.
	 */
	@Override
	public void onLowMemory() 
	{
		super.onLowMemory();
		mapView.onLowMemory();
	}

	
	 /**
	  * Besides forwarding the pause, this detaches mapView from containerview, which tells
	  * onResume to reattach it. It also unregisters the receiver, interrupts polling and saves a
	  * non-world zoom.
	  */
	 @Override
	    protected void onPause() 
	    {
		 super.onPause();
	            mapView.onPause();
			//remove map from container view
		    	  ((RelativeLayout) findViewById(R.id.containerview)).removeView(mapView);

	           //unregister from local event
	           	try
	           	{
	           		if(locationReceiver!=null)
	           		{
	           			unregisterReceiver(locationReceiver);
	           			// Nulling the field stops onStop from unregistering the receiver a second
	           			// time.
	           			locationReceiver =null;
	           		}
	           	}catch(Exception e){}
	           	
	           // stop sync thread   	
		        if(refreshThread!=null)
		     	{
            		try
            		{
	           			refreshThread.interrupt();
	           			refreshThread=null;
            		}
	           		catch(Exception e){}
		     	}
	           
            	// Saves the zoom so switching back from the world view can restore it; the world
            	// view's own 2 is not saved.
            	if(googleMap!=null && googleMap.getCameraPosition().zoom!=2)
               		zoomLevel=googleMap.getCameraPosition().zoom;   	
		 
	    }
	 
	 /**
	  * mapView.onResume runs once at the start and again after re-adding the view when it had been
	  * detached.
	  */
	 @Override
	 public void onResume()
	 {
		super.onResume();
		
		mapView.onResume();
		
		RelativeLayout containerview=(RelativeLayout) findViewById(R.id.containerview);
    	// The map is missing from the container only after onPause removed it; the tool views are
    	// then brought in front of the re-added map.
    	if(containerview.findViewById(R.id.map)==null)
        {			
    		containerview.addView(mapView);
    		
    		//put buttons to front
    		((LinearLayout)findViewById(R.id.toolview1)).bringToFront();
    		 ((LinearLayout)findViewById(R.id.toolview2)).bringToFront();
    		mapView.onResume();
        }
		 
		// Without a session, the app restarts at actv5 with a cleared task and this screen
		// finishes, before any receiver or thread is set up.
		if(actv5.imSession==null)
         {
				Intent intent=new Intent();
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
             	intent.setClassName("cynotor.sn.immnavigatorexlite",actv5.class.getName());
             	startActivity(intent);
        		finish();
             	return;
         }
		
		 //register for local event
     	 if(firstResume)
     	 {
       	 	firstResume=false;
       	 	return;
     	 }
		 if(googleMap!=null)
		 {
			IntentFilter mainFilter = new IntentFilter(messageEventReceiver.messageEvent);
    	    locationReceiver =new messageEventReceiver(messageHandler) ;	        	
    	    registerReceiver(locationReceiver,mainFilter);
		 }
		 
    	    //start sync thread
		 		refreshThread=new Thread(new Runnable() 
			    {		
						public void run() 
						{
							try 
							{
									while(true)
									{
										actv5.imSession.requestLocation(peerId);
										Thread.sleep(actv5.accountInfo.getUpdateInterval());
									}
							} 
							catch (Exception e) 
							{ 
							}
						
						}
					});
			        	 
					refreshThread.start();    	
	 }
	 
	
		/**
		 * Forwards saved state to the map so onCreate can restore it.
		 */
		@Override
		protected void onSaveInstanceState(Bundle outState) 
		{
		    super.onSaveInstanceState(outState);
		    mapView.onSaveInstanceState(outState);
		}

		/**
		 * The map view must see onStart so it can start rendering.
		 */
		@Override
		public void onStart() 
		{
		    super.onStart();
		    mapView.onStart();
		}

		/**
		 * Stops the receiver and polling as onPause does, ignoring any failure.
		 */
		@Override
		public void onStop() 
		{
		    super.onStop();
		    mapView.onStop();
		  
		    try
			   {
			   	 if(locationReceiver!=null)
			   		unregisterReceiver(locationReceiver);
			   }catch(Exception e){}
			   
			   	if(refreshThread!=null)
			   	{	 
			   		try
			   		{
			   			refreshThread.interrupt();
			   			refreshThread=null;
			   		}
			   		catch(Exception e){}
			   	}
		     
		}
	 
	 
}
