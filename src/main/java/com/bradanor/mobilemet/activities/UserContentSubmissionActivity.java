package com.bradanor.mobilemet.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.bradanor.mobilemet.Util;
import com.bradanor.mobilemet.application.SybeMexApplication;
import com.bradanor.mobilemet.dialogs.AcceptTermsPopupDialog;
import com.bradanor.mobilemet.services.ImageUploadService;
import com.bradanor.mobilemet.utils.Logger;
import com.bradanor.mobilemet.utils.config.SybeMexConfig;
import com.tennesseevalleynow.R;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The UI allowing the user to submit content.
 * @see android.app.Activity
 */
public class UserContentSubmissionActivity extends AppCompatActivity {
	private static final String TAG = "BaronWx:UGCForm";

	/** The chosen image URI. */
	private Uri imageUri;

	/** The thumbnail of the chosen image is lazy-loaded and displayed in here. */
	private ImageView thumbnailView;

	private EditText nameField;
	private EditText emailField;
	private View imageThumbnailContainer;
	private SharedPreferences sharedPrefs;

	/** The editable content description EditText component in the user interface */
	private EditText descriptionField;
	private SybeMexApplication app;

	/** Maintained because thumbnailLoading needs to be shown/hidden based on Activity lifecycle  */
	private boolean thumbnailLoading;
	private boolean closed = false;
	private Handler handler = new Handler();
	private boolean showedTermsPopup = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		app = SybeMexApplication.getInstance();

		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			showedTermsPopup = savedInstanceState.getBoolean("showedTermsPopup", false);
		}

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle("Submit Content");
		actionBar.setLogo(R.drawable.logo);
		actionBar.setDisplayUseLogoEnabled(true);
		actionBar.setIcon(R.drawable.logo);

		setContentView(R.layout.ugc_submission_form);
		thumbnailView = (ImageView)findViewById(R.id.imageThumbnail);
		nameField = (EditText) findViewById(R.id.name);
		emailField = (EditText) findViewById(R.id.email);
		descriptionField = (EditText) findViewById(R.id.description);
		imageThumbnailContainer = findViewById(R.id.imageThumbnailContainer);
		imageThumbnailContainer.setVisibility(View.INVISIBLE);

		//---INFO text---
		TextView infoTextView = (TextView) findViewById(R.id.infoText);
		final SybeMexConfig config = SybeMexApplication.getInstance().config;
		SybeMexConfig.UGCPage ugcPage = (SybeMexConfig.UGCPage) config.getPageByType(SybeMexApplication.TabType.STD_UGC);
		if (ugcPage != null && ugcPage.info != null && !ugcPage.info.isEmpty()) {
			infoTextView.setText(ugcPage.info);
		} else {
			infoTextView.setVisibility(View.GONE);
		}
		//---END INFO text---

		/* multi-line description without horizontal scrolling */
		descriptionField.setHorizontallyScrolling(false);
		// Fixed at 50 lines so long descriptions wrap vertically instead of scrolling sideways.
		descriptionField.setLines(50);

		/* The send action on the keyboard asks to confirm the submission */
		descriptionField.setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
										  KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEND) {
					confirmSend();
					return true;
				}
				return false;
			}
		});

		Intent intent = getIntent();
		Bundle intentExtras = intent.getExtras();

		// sharedPrefs is assigned only on this path. sendIt relies on it, which holds because the
		// other path finishes the activity.
		if ((Intent.ACTION_SEND.equals(intent.getAction())) && (intentExtras != null)) {
			imageUri = (Uri)intentExtras.get(Intent.EXTRA_STREAM);
			sharedPrefs = getSharedPreferences("UGC", Context.MODE_PRIVATE);
			String name = sharedPrefs.getString("name", "");
			String email = sharedPrefs.getString("email", "");
			nameField.setText(name);
			emailField.setText(email);
			loadThumbnail();
		} else {
			// Logs, shows a toast and finishes the activity. The throwable argument is not used.
			fail("Invalid request format", null);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		setProgressBarIndeterminateVisibility(thumbnailLoading);
		app.requestLocationUpdates(SybeMexApplication.UpdateRequestSource.UGC);

		// The flag survives recreation through onSaveInstanceState, so the terms popup is tried at
		// most once per form, not on every resume or rotation.
		if (!showedTermsPopup) {
			AcceptTermsPopupDialog.showIfNeeded(this, this.getSupportFragmentManager());
			showedTermsPopup = true;
		}

		Util.logPageView(getApplicationContext(), this);
	}

	@Override
	public void onPause(){
		super.onPause();
		// let it run for four seconds after pause
		handler.postDelayed(new Runnable(){
			@Override
			public void run(){
				app.cancelLocationUpdates(SybeMexApplication.UpdateRequestSource.UGC);
			}
		}, 4000);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("showedTermsPopup", showedTermsPopup);
	}

	/** Loads and shows the thumbnail version of the chosen image */
	private final void loadThumbnail() {
		thumbnailLoading = true;
		new ThumbnailTask().execute(imageUri);
	}

	private void fail(String message, Throwable t) {
		Logger.eLog(TAG, message);
		Toast.makeText(this, "Error: " + message, Toast.LENGTH_LONG).show();
		this.finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		closed = true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home asks to discard, send asks to submit.
		switch (item.getItemId()) {
			case android.R.id.home:
				confirmExit();
				break;
			case R.id.send:
				confirmSend();
				break;
			default:
				break;
		}
		// Every item is reported as handled, including ones that match no case.
		return true;
	}

	/** Helper to coerce a bitmap from a URI. */
	private static Bitmap decodeBitmapUri(ContentResolver cr, Uri uri, Options options) throws FileNotFoundException, IOException {
		// The descriptor is closed in the finally block even when decoding throws.
		AssetFileDescriptor afd = cr.openAssetFileDescriptor(uri, "r");
		try {
			return BitmapFactory.decodeFileDescriptor(afd.getFileDescriptor(), null, options);
		} finally {
			afd.close();
		}
	}

	/** Hides the on-screen keyboard. */
	private void dismissKeyboard() {
		InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		keyboard.hideSoftInputFromWindow(descriptionField.getWindowToken(), 0);
	}

	/** Submits the UGC object. */
	private void sendIt() {
		String name = nameField.getText().toString();
		String email = emailField.getText().toString();
		String description = descriptionField.getText().toString();

		Intent intent = new Intent(UserContentSubmissionActivity.this, ImageUploadService.class);
		intent.putExtra("uri", imageUri);
		intent.putExtra("name", name);
		intent.putExtra("email", email);
		intent.putExtra("desc", description);
		intent.putExtra("bucket", getString(R.string.ugcBucket));

		// The upload itself runs in ImageUploadService, so it continues after this activity
		// finishes.
		startService(intent);

		Toast.makeText(this, R.string.thankYouForYourSubmission, Toast.LENGTH_SHORT).show();
		// Name and email are stored under "UGC" so the next ACTION_SEND form is prefilled. commit
		// writes them synchronously before finish.
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putString("name", name);
		editor.putString("email", email);
		editor.commit();
		finish();
	}

	/** Background AsyncTask facilitating the lazy-loading of the user's selected thumbnail */
	private final class ThumbnailTask extends AsyncTask<Uri, Void, Bitmap> {
		ContentResolver cr;

		@Override
		protected final void onPreExecute() {
			super.onPreExecute();
			cr = getContentResolver();
		}

		@Override
		protected final Bitmap doInBackground(Uri... params) {
			return decodeThumbnail(params);
		}

		@Override
		protected final void onPostExecute(Bitmap thumb) {
			super.onPostExecute(thumb);
			// Cleared before the closed check, so the flag never stays true once the task has
			// ended.
			thumbnailLoading = false;

			// After onDestroy the views belong to a dead activity, so the result is dropped.
			if (closed) {
				return;
			}

			if (thumb == null) {
				Toast.makeText(UserContentSubmissionActivity.this, "Could not load thumbnail", Toast.LENGTH_LONG).show();
			} else {
				thumbnailView.setImageBitmap(thumb);
				imageThumbnailContainer.setVisibility(View.VISIBLE);
			}

			setProgressBarIndeterminateVisibility(false);
		}

		/** The essential task done here from a bitmaps management standpoint is the memory-efficient scale-to-fit routine.
		 *
		 * @param uris The single URI to be decoded is the only parameter.
		 * @return If successful, a decoded Bitmap is returned, otherwise null.
		 */
		private Bitmap decodeThumbnail(Uri... uris) {
			try {
				Uri thumbUri = uris[0];
				BitmapFactory.Options options = new BitmapFactory.Options();
				// This first pass reads only the image header: it returns no bitmap but fills
				// outHeight, which the scale below needs.
				options.inJustDecodeBounds = true;
				decodeBitmapUri(cr, thumbUri, options);

				int desiredHeight = getResources().getDimensionPixelSize(R.dimen.ugc_thumbnail_height);
				// Integer division by the target height: 2400 px / 300 px gives 8. Images shorter
				// than the target give 0, which BitmapFactory treats like 1 (full size).
				// BitmapFactory rounds other values down to a power of two, so 1800 / 300 = 6
				// decodes at 1/4.
				int scale = options.outHeight / desiredHeight; // factor to scale image down by to fit the preferred height in the image view
				options.inJustDecodeBounds = false;
				options.inSampleSize = scale;
				options.inPurgeable = true; // lets the system purge the decoded pixels under memory pressure

				// Second pass decodes the pixels. Returns null if the stream is not a decodable
				// image, which onPostExecute reports.
				return decodeBitmapUri(cr, thumbUri, options);
			} catch (IOException ex) {
				return null;
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.ugc_options, menu);
		return true;
	}

	private void confirmSend() {
		// The keyboard is hidden first so it does not cover the confirmation dialog.
		dismissKeyboard();
		ConfirmSendDialog dialog = new ConfirmSendDialog();
		dialog.show(getSupportFragmentManager(), "confirm_send");
	}

	private void confirmExit() {
		ConfirmExitDialog dialog = new ConfirmExitDialog();
		dialog.show(getSupportFragmentManager(), "confirm_exit");
	}

	@Override
	public void onBackPressed() {
		// Back does not close the form directly; the user must confirm the discard.
		confirmExit();
	}

	/** The activity uses this dialog to confirm the user's desire to discard the submission. */
	public static class ConfirmExitDialog extends DialogFragment {
		/** Creates the dialog based on a builder. */
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return new AlertDialog.Builder(getActivity())
					.setTitle(R.string.submitContent)
					.setMessage(R.string.confirmDiscard)
					.setPositiveButton(R.string.discard, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The dialog is static so the framework can recreate it. It reaches
							// the form through getActivity, so it must only be shown from this
							// activity.
							UserContentSubmissionActivity activity = ((UserContentSubmissionActivity)getActivity());
							activity.finish();
							ConfirmExitDialog.this.dismiss();
						}
					})
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ConfirmExitDialog.this.dismiss();
						}
					})
					.create();
		}
	}

	/** The activity uses this dialog to confirm the user's desire to send the submission. */
	public static class ConfirmSendDialog extends DialogFragment {
		/** Creates the dialog based on a builder. */
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return new AlertDialog.Builder(getActivity())
					.setTitle(R.string.submitContent)
					.setMessage(R.string.confirmSend)
					.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The cast requires this activity as host. sendIt finishes it after
							// starting the upload.
							UserContentSubmissionActivity activity = ((UserContentSubmissionActivity)getActivity());
							activity.sendIt();
							ConfirmSendDialog.this.dismiss();
						}
					})
					.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ConfirmSendDialog.this.dismiss();
						}
					})
					.create();
		}
	}
}
