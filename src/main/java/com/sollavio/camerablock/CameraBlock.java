/*
 * Runs one screen that turns the device cameras off and on through the device policy service,
 * shows ads, lists apps that ask for camera access and offers removal of the app. The lock state
 * is kept in the lock field and in the "lock" entry of the "camerablock" preferences. The "admin"
 * entry of "CameraPref" stays true until an admin activation request comes back OK, and while it
 * is true every toggle change shows a disclosure and starts that request instead of locking.
 * onCreate restores the lock state into the views and then wires the toggle and buttons, and
 * onActivityResult completes a first activation by locking at once. Locking and unlocking call the
 * policy first and change the flag, preferences and images only if that call returns.
 */
package com.sollavio.camerablock;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CameraBlock extends Activity {
private static final int NOTIFICATION_EX = 1;
private Camera mCamera;
private InterstitialAd mInterstitialAd;

private AdView mAdView_footer; 
/**
 * Null until onCreate reads the stored value. After that it follows the "lock" preference, and the
 * delayed hide tasks read it again so they skip hiding the camera image if an unlock ran in
 * between.
 */
Boolean lock= null;
private Camera.Parameters mParams;

       
/**
 * Back does nothing on this screen, so the activity stays open; the close button is the in-app way
 * to end it.
 */
@Override
public void onBackPressed() { }
    @Override
    protected void onPause() {
    super.onPause();
    // The banner is paused, resumed and destroyed together with the activity so it does not keep
    // working while the screen is hidden or gone.
    if (mAdView_footer != null) mAdView_footer.pause();
		    if(isFinishing()){
		           }       
    }
    @Override
    public void onResume() {
        super.onResume();
        if (mAdView_footer!= null) mAdView_footer.resume();
    }
    @Override
public void onDestroy() {
	    super.onDestroy();
	    if (mAdView_footer != null) mAdView_footer.destroy();
	}
	@Override
	public void onStop() {
	    super.onStop();
	}
	
public void onStart(){
 super.onStart();
	}

public void onSaveInstanceState(Bundle savedInstanceState) {
 super.onSaveInstanceState(savedInstanceState);
 // lock is unboxed here. onCreate always assigns it a primitive from preferences before the
 // activity can be saved, so it is not null at this point.
 savedInstanceState.putBoolean("lock",lock);
}
public void onRestoreInstanceState(Bundle savedInstanceState) {
 super.onRestoreInstanceState(savedInstanceState);
 savedInstanceState.getBoolean("lock");
}
		
 /**
  * onActivityResult acts only on a result that carries this code together with RESULT_OK.
  */
 static final int ACTIVATION_REQUEST = 47;// identifies our request id
    ToggleButton toggleButton;
    static final String TAG="DevicePolicyDemoActivity";
    DevicePolicyManager devicePolicyManager;
	ComponentName demoDeviceAdmin;
	private static int sCameraId;
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.main);
        
        /** Banner ads */
          mAdView_footer = findViewById(R.id.adView_footer);
          AdRequest adRequest_footer = new AdRequest.Builder().build();
          mAdView_footer.loadAd(adRequest_footer);
        /** Interstitial ads */
          mInterstitialAd = new InterstitialAd(this);
		  // The interstitial is loaded once here. The toggle and the list button show it only when
		  // isLoaded reports it ready, so a slow or failed load just skips the ad.
		  mInterstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id)); 
		  AdRequest adRequest = new AdRequest.Builder().build();
		  mInterstitialAd.loadAd(adRequest);

		   devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
	       // The activation request, both setCameraDisabled paths and removeActiveAdmin all use
	       // this one component, so they must keep naming the same receiver.
	       demoDeviceAdmin = new ComponentName(CameraBlock.this, DemoDeviceAdminReceiver.class);
	       ToggleButton toggle = findViewById(R.id.ToggleButton01);    
		        /** Retrieve data from shared prefernces */
		        SharedPreferences prefs = getSharedPreferences("camerablock", Context.MODE_PRIVATE);
		        // Defaults to false, so a first start with nothing stored shows the unlocked
		        // state.
		        lock = prefs.getBoolean("lock", false);
				
		        if (lock)
		        {	
		        	// The checked-change listener is attached only further down, so this click
		        	// flips the toggle's checked state without running any lock or unlock code.
		        	toggle.performClick();
					
				    if (lock)
				    {
				    	ImageView cam = findViewById(R.id.camera);
				    	cam.setVisibility(View.INVISIBLE);
				    }
				    ImageView sec = findViewById(R.id.secure);
				    sec.setVisibility(View.VISIBLE);
			    	// A 1 ms duration puts the secure image at once in the raised position (-100
			    	// px) that the lock animation ends in, so a restored lock looks the same as a
			    	// fresh one.
			    	sec.animate().translationX(0).translationY(-100).setDuration(1).start();
		        }
			    	/** preferences holding the admin request flag */
			        SharedPreferences pref = getApplicationContext().getSharedPreferences("CameraPref", Context.MODE_PRIVATE);
			        
		    toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
	        {
	            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	            {
	            	// The default true means a fresh install always takes this branch. Only an OK
	            	// activation result sets the flag to false, and the uninstall path sets it
	            	// back to true.
	            	if (pref.getBoolean("admin", true))
			        {
	            		
		                AlertDialog.Builder builder = null;
		                // The Material alert theme constant exists only from Lollipop on; older
		                // devices get the default dialog style.
		                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		                    builder = new AlertDialog.Builder(CameraBlock.this, android.R.style.Theme_Material_Dialog_Alert);
		                } else {
		                    builder = new AlertDialog.Builder(CameraBlock.this);
		                }
		                builder.setTitle("Disclosure")
		                        .setMessage("Camera Block needs admin privileges to disable your build-in camera."+
		                        		"We will request the policy:\n"+
		                        		"* Disable cameras: "+
		                        		"Prevent use of all device cameras\n\n"+
		                        		"At any time you can remove the admin privileges inside"+
		                        		" the settings.\n"+
		                        		"Also: They have to be removed again if you"+
		                        		" want to uninstall camera bock. This can be done inside"+
		                        		" the settings at any time. For quick uninstallation"+
		                        		" please use \"Uninstall\" button ")
		                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		                            public void onClick(DialogInterface dialog, int which) {
		                            	// Opens the system screen where the user grants device
		                            	// admin to the receiver; the answer comes back to
		                            	// onActivityResult under ACTIVATION_REQUEST.
		                            	Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
		                        		intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, demoDeviceAdmin);
		                        		intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "Camera Block needs admin privileges to disable your build-in camera."+
		                                		"We will request the policy:");
		                        		startActivityForResult(intent, ACTIVATION_REQUEST);			                            	
										}
		                        })
		                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
		                            public void onClick(DialogInterface dialog, int which) {
		                                }
		                        })
		                        .setIcon(android.R.drawable.ic_dialog_alert)
		                        .show();
			        }
	            	else
	            	{
							// The ad is shown before the lock or unlock runs, and it is shown even
							// if the device turns out to have no camera.
							if (mInterstitialAd.isLoaded()) {
							    mInterstitialAd.show();
								}
	    	 
					
							
							// Without a camera the toast is the only effect: no policy call, and
							// the flag, preferences and images stay unchanged.
							if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)){
								Toast.makeText(CameraBlock.this, "No camera on this device", Toast.LENGTH_LONG).show();
							}
							
							else
							{			
							// an unchecked toggle means the camera gets locked
							if (!buttonView.isChecked())
		    		        {
		    		        	//Here we need a try/catch as the lock can get security exception
		    					try
		    		            {		    		           	
		    						// The policy call comes first, so if it throws (for example a
		    						// SecurityException when the receiver is not an active admin)
		    						// the flag, preferences and images keep their old values.
		    						devicePolicyManager.setCameraDisabled(demoDeviceAdmin,true);
		    						lock = true;
		    						
		    						/** persist data to shared prefernces */
		    				        SharedPreferences.Editor lockEditor = getSharedPreferences("camerablock", Context.MODE_PRIVATE).edit();
		    						lockEditor.putBoolean("lock", lock);
		    				    	// commit writes synchronously, so the new value is on disk
		    				    	// before the view changes start.
		    				    	lockEditor.commit();
		    						// The Handler is created here on the UI thread, where this
		    						// listener runs. The Timer calls its task on its own
		    						// background thread, which must not touch views, so it hands
		    						// the view change back through the handler.
		    						final Handler handler = new Handler();
		    						final Timer t = new Timer();
		    				        // The camera image is hidden 300 ms after the lock, while the
		    				        // 800 ms rise of the secure image is still running.
		    				        t.schedule(new TimerTask() {
		    				            public void run() {
		    				                handler.post(new Runnable() {
		    				                    public void run() {
		    				                    	// Checked again when the task runs: if an unlock set
		    				                    	// lock to false within the 300 ms, the camera image,
		    				                    	// which the unlock already made visible, stays
		    				                    	// visible.
		    				                    	if (lock)
		    				   				    {
		    				                    	ImageView cam = findViewById(R.id.camera);
		    				    		        	cam.setVisibility(View.INVISIBLE);
		    				    		        	
		    				   				    }
		    				                    }
		    				                });
		    				                t.cancel(); // the task runs once, so its timer thread ends here
		    				            }
		    				        }, 300);
			    		        /** animate the secure layer up by 100 px in 800 mSec */
		    			        ImageView sec = findViewById(R.id.secure);
		    			        sec.setVisibility(View.VISIBLE);
		    			    	// A negative translationY moves the image up, so it rises 100 px
		    			    	// from its layout position over 800 ms.
		    			    	sec.animate()
		    					.translationX(0)
		    					.translationY(-100)
		    					.setDuration(800)
		    					.start();
		    				}	catch(Exception e)
		    					{
		    					// The failure is only logged; nothing is shown to the user.
		    					Log.e(getString(R.string.app_name), "failed to lock Camera");
		    					e.printStackTrace();
		    	    		}
		    		        }
		    		       else 
		    				{
		    		    	   try{
		    			         	// Mirrors the lock path: the policy call comes first, so a
		    			         	// throw leaves the state as it was.
		    			         	devicePolicyManager.setCameraDisabled(demoDeviceAdmin,false);
		    			         	lock = false;
		    			        	/** persist data to shared prefernces */
		    			        	SharedPreferences.Editor lockEditor = getSharedPreferences("camerablock", Context.MODE_PRIVATE).edit();
		    			        	lockEditor.putBoolean("lock", lock);
		    			        	lockEditor.commit();
		    			        	ImageView cam = findViewById(R.id.camera);
		    				    	// Unlike the lock path, the camera image is shown at once with
		    				    	// no delay, and the secure image drops back to its layout
		    				    	// position over 1000 ms.
		    				    	cam.setVisibility(View.VISIBLE);
		    			        	/** animate the secure layer down by 100 px in 1000 mSec */
		    				    	ImageView sec = findViewById(R.id.secure);
		    				        sec.setVisibility(View.VISIBLE);
		    				    	sec.animate()
		    						.translationX(0)
		    						.translationY(0)
		    						.setDuration(1000)
		    						.start();
		    		          }	catch(Exception e)
			    					{
			    					Log.e(getString(R.string.app_name), "failed to unlock Camera");
			    					e.printStackTrace();
			    	    		}
		    				} 
					    
						}
	            	}
	            }
	        });
	        
	        Button buttonClose = findViewById(R.id.close);
        	buttonClose.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					 finish();
					 // finish closes the activity and System.exit then ends the whole process at
					 // once.
					 System.exit(0);			 
				}});
          Button maintain = findViewById(R.id.maintain);
          maintain.setOnClickListener(new View.OnClickListener() {
          	 			public void onClick(View view) {         		
								if (mInterstitialAd.isLoaded()) {
								    mInterstitialAd.show();
									}
	          	 			PackageManager pm = getPackageManager();
							List<ApplicationInfo> lstAppInfo = 
									pm.getInstalledApplications(PackageManager.GET_META_DATA);
						    List<String> apps_list = new ArrayList<String>();
						    for (ApplicationInfo ai : lstAppInfo) 
						    {
						    	try {
						    		// A second lookup per package fetches its requested
						    		// permissions.
						    		PackageInfo packageInfo = pm.getPackageInfo(ai.packageName,	PackageManager.GET_PERMISSIONS);
						            	  String[] requestedPermissions = packageInfo.requestedPermissions;
						            	  if(requestedPermissions != null) {
						            	    for (int i = 0; i < requestedPermissions.length; i++) {
							            	     // Case-insensitive substring match:
							            	     // "android.permission.CAMERA" matches itself, and so
							            	     // does any permission name that contains that text.
							            	     if (requestedPermissions[i].toLowerCase().contains(android.Manifest.permission.CAMERA.toLowerCase()))   
								                    {
								                      // An app is added once per matching entry, so an app
								                      // listing two such entries appears twice.
								                      apps_list.add(ai.loadLabel(pm).toString());
								                    }
						            	    }
						            	  }
						            	} catch (PackageManager.NameNotFoundException e) {
						            	  // A package removed between the listing and this lookup
						            	  // throws here and is skipped, and the loop goes on.
						            	  e.printStackTrace();
						            	}
						            }
					       String[] apps_arr = new String[apps_list.size()];
					       // The presized array receives the labels in the same order as the
					       // installed-app list.
					       apps_arr = apps_list.toArray(apps_arr);
					       
					      		// The list is for display only, since a tap on an item does
					      		// nothing more. With no matches the dialog shows just its title.
					      		new AlertDialog.Builder(CameraBlock.this)
					              .setTitle("Apps with camera access:")
					              .setItems(apps_arr, new DialogInterface.OnClickListener() {
					                  @Override  
					                  public void onClick(DialogInterface dialog, int which) {
					                            }})
					               .show();
	          	 			}});
			Button buttonInfo = findViewById(R.id.info);
		        buttonInfo.setOnClickListener(new View.OnClickListener() {
		        	// Shows the same disclosure text as the first toggle, but Yes here only closes
		        	// it and starts no admin request.
		        	public void onClick(View v) {  	
		                AlertDialog.Builder builder = null;
		                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		                    builder = new AlertDialog.Builder(CameraBlock.this, android.R.style.Theme_Material_Dialog_Alert);
		                } else {
		                    builder = new AlertDialog.Builder(CameraBlock.this);
		                }
		                builder.setTitle("Disclosure")
		                        .setMessage("Camera Block needs admin privileges to disable your build-in camera."+
		                        		"We will request the policy:\n"+
		                        		"* Disable cameras: "+
		                        		"Prevent use of all device cameras\n\n"+
		                        		"At any time you can remove the admin privileges inside"+
		                        		" the settings.\n"+
		                        		"Also: They have to be removed again if you"+
		                        		" want to uninstall camera bock. This can be done inside"+
		                        		" the settings at any time. For quick uninstallation"+
		                        		" please use \"Uninstall\" button ")
		                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		                            public void onClick(DialogInterface dialog, int which) {			                            	
										}
		                        })
		                        .setIcon(android.R.drawable.ic_dialog_alert)
		                        .show();
		        	}});
			Button buttonUninstall = findViewById(R.id.uninstall);
			 buttonUninstall.setOnClickListener(new View.OnClickListener() {
		        	public void onClick(View v) {  	
		                AlertDialog.Builder builder = null;
		                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		                    builder = new AlertDialog.Builder(CameraBlock.this, android.R.style.Theme_Material_Dialog_Alert);
		                } else {
		                    builder = new AlertDialog.Builder(CameraBlock.this);
		                }
		                builder.setTitle("Uninstall")
		                        .setMessage("Are you sure you want to uninstall Camera Block? "+
		                        		"This action cannot be undone. ")
		                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		                            public void onClick(DialogInterface dialog, int which) {
		                            	// The app's admin is dropped first, since Android does not
		                            	// let an active device admin app be uninstalled.
		                            	devicePolicyManager.removeActiveAdmin(demoDeviceAdmin);
		                            	// That also lifts its camera policy, so if the uninstall is cancelled the stored
		                            	// flags are back at their defaults and the next toggle asks for admin again.
		                            	lock = false;
		                            	prefs.edit().putBoolean("lock", lock).commit();
		                            	pref.edit().putBoolean("admin", true).commit();
				                        Intent intent = new Intent(Intent.ACTION_DELETE);
				                        // The package name is written out here, so it must match
				                        // the app's package or the system offers to remove a
				                        // different app or none.
				                        intent.setData(Uri.parse("package:com.sollavio.camerablock"));
				                        // Starts the system uninstall screen; the user can still
				                        // cancel there.
				                        startActivity(intent);		                        
										}
		                        })
		                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
		                            public void onClick(DialogInterface dialog, int which) {
		                                }
		                        })
		                        .setIcon(android.R.drawable.ic_dialog_alert)
		                        .show();
		        	}});
}
    @SuppressLint("NewApi")
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			// A refused or cancelled activation changes nothing, so "admin" stays true and the
			// next toggle change shows the disclosure again.
			if (requestCode == ACTIVATION_REQUEST && resultCode == Activity.RESULT_OK) {
				/** persist data to shared prefernces */
		        SharedPreferences pref = getApplicationContext().getSharedPreferences("CameraPref", Context.MODE_PRIVATE);			    
		        SharedPreferences.Editor editor = pref.edit();
	        	// From now on toggle changes lock and unlock directly instead of asking for admin.
	        	editor.putBoolean("admin", false);
	        	editor.commit();
	        	//admin permission granted, so disable the camera right away
			
			if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)){
				Toast.makeText(CameraBlock.this, "No camera on this device", Toast.LENGTH_LONG).show();
			}
			
			else
			{			

		    		    	//Here we need a try/catch as the lock can get security exception
		    					try
		    		            {		    		           	
		    						// Having just been granted admin, the camera is locked right
		    						// away whatever the toggle currently shows, using the same
		    						// steps as the toggle's lock branch.
		    						devicePolicyManager.setCameraDisabled(demoDeviceAdmin,true);
		    						lock = true;
		    						
		    						/** persist data to shared prefernces */
		    				        SharedPreferences.Editor lockEditor = getSharedPreferences("camerablock", Context.MODE_PRIVATE).edit();
		    						lockEditor.putBoolean("lock", lock);
		    				    	lockEditor.commit();
		    						final Handler handler = new Handler();
		    						final Timer t = new Timer();
		    				        t.schedule(new TimerTask() {
		    				            public void run() {
		    				                handler.post(new Runnable() {
		    				                    public void run() {
		    				                    	if (lock)
		    				   				    {
		    				                    	ImageView cam = findViewById(R.id.camera);
		    				    		        	cam.setVisibility(View.INVISIBLE);
		    				    		        	
		    				   				    }
		    				                    }
		    				                });
		    				                t.cancel(); // the task runs once, so its timer thread ends here
		    				            }
		    				        }, 300);
			    		        /** animate the secure layer up by 100 px in 800 mSec */
		    			        ImageView sec = findViewById(R.id.secure);
		    			        sec.setVisibility(View.VISIBLE);
		    			    	sec.animate()
		    					.translationX(0)
		    					.translationY(-100)
		    					.setDuration(800)
		    					.start();
		    				}	catch(Exception e)
		    					{
		    					Log.e(getString(R.string.app_name), "failed to lock Camera");
		    					e.printStackTrace();
		    	    		}
		    		 
		    		       
		    				   
					    }
			
		}
}
}
