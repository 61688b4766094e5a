package com.bradanor.mobilemet.dialogs;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.bradanor.mobilemet.Util;
import com.bradanor.mobilemet.activities.UserContentSubmissionActivity;
import com.bradanor.mobilemet.application.SybeMexApplication;
import com.bradanor.mobilemet.utils.config.SybeMexConfig;
import com.tennesseevalleynow.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Lets the user take a photo or pick one from the gallery, then hands the image to
 * UserContentSubmissionActivity. It finishes either way.
 */
@SuppressLint({ "DefaultLocale", "SimpleDateFormat" })
public class SubmitContentPopup extends Activity {

	private static final String TAG = "BaronWx:UGC";

	private static final int CAMERA_REQUEST = 101;
	private static final int SELECT_PHOTO = 102;

	private final SimpleDateFormat imageTimestampFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);

	// Kept across recreation by onSaveInstanceState, because this activity may be destroyed while
	// the camera app runs. handleCameraResult still needs the path afterwards.
	private File currentPhotoPath = null;

	private SybeMexApplication app;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		app = SybeMexApplication.getInstance();
		
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ugc_options);

        // On API 23 and above permission is asked for on open. takePicture asks again if it is
        // still missing.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !checkPermission()){
            requestPermission();
        }

		if( savedInstanceState != null ) {
			currentPhotoPath = ( File ) savedInstanceState.getSerializable( "currentPhotoPath" );
		}
		
		final TextView infoText = (TextView) findViewById(R.id.infoText);
		SybeMexConfig.UGCPage ugcPage = (SybeMexConfig.UGCPage) SybeMexApplication.getInstance().config.getPageByType(SybeMexApplication.TabType.STD_UGC);
		// The info text is hidden when the page is missing or its info is null or empty.
		if (ugcPage != null && ugcPage.info != null && !ugcPage.info.isEmpty()) {
			infoText.setText(ugcPage.info);
		}
		else {
			infoText.setVisibility(View.GONE);
		}

		findViewById(R.id.takePicture).setOnClickListener(new View.OnClickListener(){
	   		@Override
	   		public void onClick(View v) {
   		 		takePicture();
	   		}
		});
		findViewById(R.id.sendPicture).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendPicture();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		Util.logPageView(getApplicationContext(), this);	
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Returns the current directory that shared images are stored in. If the
	 * directory doesn't exist, it is created.
	 * 
	 * @return a {@link File} instance representing the image directory
	 */
	private File getAlbumDir() {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		File retVal = new File(dir, "Weather Images");
		// mkdir creates only the last level, under the public Pictures directory.
		if (!retVal.isDirectory())
			retVal.mkdir(); // The directory doesn't exist so we need to create
							// it
		return retVal;
	}

	/**
	 * Creates a temporary file for the camera to store the captured image in.
	 * 
	 * @return a {@link File} for the camera to use
	 * @throws IOException thrown if this method is unable to create a temporary
	 *             file
	 */
	private File createImageFile() throws IOException {
		String timeStamp = imageTimestampFormat.format(new Date());
		String imageFileName = "mobilemet" + timeStamp + "_";
		// createTempFile inserts a unique part between the prefix and ".jpeg", so two shots in the
		// same second still get separate files.
		currentPhotoPath = File.createTempFile(imageFileName, ".jpeg", getAlbumDir());
		return currentPhotoPath;
	}

	/**
	 * Takes the user to the device's camera to take a picture.
	 */
	private void takePicture() {

		if (checkPermission()) {
			try {

				Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

				// Create the File where the photo should go
				File file = createImageFile();

				Uri pictureUri;
				// API 20 and above use a content URI from FileProvider, and the authority must
				// match a provider declared for the app. API 19 and below pass a plain file URI.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT)
					pictureUri = FileProvider.getUriForFile(getApplicationContext(), "com.tennesseevalleynow.provider", file);
				else
					pictureUri = Uri.fromFile(file);

				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, pictureUri);

				startActivityForResult(cameraIntent, CAMERA_REQUEST);
			} catch (IOException e) {
				Log.e(TAG, "Failed to start camera app", e);
				Toast.makeText(this, "Failed to start camera app!", Toast.LENGTH_LONG).show();
			}
		} else {
			requestPermission();
		}
	}

	/**
	 * Allows the user to select a picture from the photo gallery.
	 */
	private void sendPicture() {
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
		photoPickerIntent.setType("image/*");
		startActivityForResult(photoPickerIntent, SELECT_PHOTO);
	}

	/**
	 * Adds the given image file to the gallery.
	 * 
	 * @param file the {@link File} to add to the gallery
	 */
	private void galleryAddPic(File file) {
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		Uri contentUri = Uri.fromFile(file);
		mediaScanIntent.setData(contentUri);
		this.sendBroadcast(mediaScanIntent);
	}

	/**
	 * Handles the response from opening the camera. Sends data to the submission activity
	 * with the image just taken by the user.
	 *
	 * @param resultCode the result code from the camera activity
	 * @param data the intent from the camera app
	 */
	private void handleCameraResult(int resultCode, Intent data) {

		if (resultCode == RESULT_OK) {
			// The media scan makes the new photo appear in the gallery. The submission activity
			// gets a file URI to the same path.
			galleryAddPic(currentPhotoPath);
			Intent intent = new Intent(SubmitContentPopup.this, UserContentSubmissionActivity.class);
			intent.setAction(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(currentPhotoPath));
			startActivity(intent);
		}
		// Finishes whether the capture succeeded or was cancelled.
		finish();
	}
	
	private void handleGalleryResult(int resultCode, Intent data) {

		if (resultCode == RESULT_OK) {
			Uri imageUri = data.getData();
			Intent intent = new Intent(SubmitContentPopup.this, UserContentSubmissionActivity.class);
			intent.setAction(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_STREAM, imageUri);
			startActivity(intent);
		}
		finish();
	}

    private boolean checkPermission() {

        int result = ContextCompat.checkSelfPermission(getApplicationContext(), WRITE_EXTERNAL_STORAGE);

        if (result == PackageManager.PERMISSION_GRANTED) {

            return true;

        } else {

            return false;

        }

    }
    private void requestPermission() {

        if (ActivityCompat.shouldShowRequestPermissionRationale(this, WRITE_EXTERNAL_STORAGE)) {
            Toast.makeText(this, "Write External Storage permission allows this app to store images so they may be submitted. Please allow this permission in App Settings.", Toast.LENGTH_LONG).show();
        }
        // CAMERA_REQUEST doubles as the permission request code; onRequestPermissionsResult
        // matches on it.
        ActivityCompat.requestPermissions(this, new String[] {WRITE_EXTERNAL_STORAGE}, CAMERA_REQUEST);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case CAMERA_REQUEST:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.e("value", "Permission Granted, Now you can use local drive .");
                } else {
                    // Any denial closes the popup, including one from the request made in
                    // onCreate.
                    finish();
                    Log.e("value", "Permission Denied, You cannot use local drive .");
                }
                break;
        }
    }

    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch (requestCode) {
		case CAMERA_REQUEST:
			handleCameraResult(resultCode, data);
			break;
		case SELECT_PHOTO:
			handleGalleryResult(resultCode, data);
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored as null when no photo was started, and read back as null.
		outState.putSerializable( "currentPhotoPath", currentPhotoPath );
	}

}
