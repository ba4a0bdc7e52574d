package gr.norveto.totalschooldevelopmentdriver.utilities;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;
import android.view.ContextThemeWrapper;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import gr.norveto.totalschooldevelopmentdriver.R;
import gr.norveto.totalschooldevelopmentdriver.interfaces.RequestPermissionsCallback;

public class PermissionsHelper  {

	public static final int PERMISSION_ALL = 1;
	private static final String TAG = "PermissionsHelper";

	private boolean userSelectedDoNotAskAgain = false;
	private String messageTextToBeShown;
	private String userForbiddenPermissionRequest;
	private Activity activity;
	private String[] permissionsArray;

	public PermissionsHelper(Activity activity, String messageTextToBeShown, String userForbiddenPermissionRequest, String[] permissionsArray) {
		this.activity = activity;
		this.messageTextToBeShown = messageTextToBeShown;
		this.userForbiddenPermissionRequest = userForbiddenPermissionRequest;
		this.permissionsArray = permissionsArray;
	}

	public boolean requestPermissions() {
		Log.d(TAG, "(Step 1): About to ask permissions");
		boolean perm_missing = false;

		for(String perm:permissionsArray) {
			if (ActivityCompat.checkSelfPermission(activity, perm)
					!= PackageManager.PERMISSION_GRANTED) {
				Log.d(TAG, "(Step 2): Something with permissions failed");
				perm_missing = true;
			}
		}

		if (perm_missing) {
			Log.d(TAG, "(Step 3): Should we show an explanation?");

			boolean need_step4 = false;

			// Show an explanation to the user *asynchronously* -- don't block
			// this thread waiting for the user's response! After the user
			// sees the explanation, try again to request the permission.
			for(String perm:permissionsArray) {
				if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
						perm)) {
					Log.d(TAG, "(Step 4a):Yes, show one");
					need_step4 = true;
				}
			}

			if (need_step4) {
				Thread th = new Thread(new Runnable() {
					@Override
					public void run() {
						showRequestRationale();
					}
				});

				th.run();

			} else {
				Log.d(TAG, "(Step 4b): No need, just ask for permission");

    			if (userSelectedDoNotAskAgain){
    				// The user already have forbidden again the permissions.
    				// So no way asking again.
    				cannotAskForPermissionsAgain();
	    		} else {
	    			userSelectedDoNotAskAgain = true;
					// No explanation needed, we can request the permission.
					ActivityCompat.requestPermissions(activity, permissionsArray, PERMISSION_ALL);
	    		}
			}

		}

		return perm_missing;
	}

	private void showRequestRationale() {
		AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.LightDialogTheme)).create();
		alertDialog.setTitle("Permissions Request");
		alertDialog.setMessage(messageTextToBeShown);
		alertDialog.setCancelable(false);
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
	    		// User accepts the inform.
				// So try again to request permissions
				// If user again select that the button DO NOT ASK AGAIN
				// a.k.a permission forbiden, the system will not show a relative dialog again
    			ActivityCompat.requestPermissions(activity, permissionsArray, PERMISSION_ALL);
	    		dialog.dismiss();
	    	}
	    });
		alertDialog.show();
	}

	//
	// Public interface to call from Activity/Fragment onRequestPermissionsResult
	//
	public void requestPermissionsCallback(int requestCode, String[] permissions, int[] grantResults, RequestPermissionsCallback callback) {
		if (requestCode == PERMISSION_ALL) {
			Log.d(TAG, "(Step 5): Result of permission request");
        	// If request is cancelled, the result arrays are empty.
        	boolean allGranted = grantResults.length > 0;
        	for (int result : grantResults) {
        		allGranted &= result == PackageManager.PERMISSION_GRANTED;
        	}
        	if (allGranted) {
        		// Permission is granted. Continue the action or workflow in 
        		// the app.
        		Log.d(TAG, "(Step 6a): Result POSITIVE!");
        		callback.onSuccess();        		
        	}
        	else {
        		// Permission denied. 
        		Log.d(TAG, "(Step 6b): Result NEGATIVE! Returning with failure");
				callback.onFailure();
        	}
        }
	}

	private void cannotAskForPermissionsAgain() {
		AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.LightDialogTheme)).create();
		alertDialog.setTitle("Permissions Request");
		alertDialog.setCancelable(false);
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.setMessage(userForbiddenPermissionRequest);
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
	    	public void onClick(DialogInterface dialog, int which) {

				Intent intent = new Intent();
				intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
				intent.setData(uri);
				activity.startActivity(intent);
				activity.finish();

	    		dialog.dismiss();
	    	}
	    });
		alertDialog.show();
	}
}
