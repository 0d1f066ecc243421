/*
 * Downloads one image from a URL passed in the intent, shows it in a ZoomableImageView, and offers
 * a bottom panel with a close button and a save button. onStart fetches the bitmap through
 * HTTPLoader on a worker thread and posts it back through a Handler created on the UI thread.
 * Saving asks for a file name in a dialog, and ImageSaveListner writes a PNG with a numbered name
 * if that name is taken. It then broadcasts a media-mounted intent and reports the outcome in a
 * second dialog that finishes the activity only on success. When external storage is not writable,
 * the save button instead hands the image URL to an ACTION_VIEW intent.
 */
package com.norlenia.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieSyncManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norlenia.request.HTTPLoader;
import com.norlenia.utils.DeviceUtils;
import com.norlenia.utils.JarUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class ImageActivity extends Activity {
	
	private static final String TAG = "NORLENIA:ImageActivity";
	
	/**
	 * Id of the button panel; the image view's ABOVE rule refers to it.
	 */
	private static final int BUTTON_LAYOUT_ID = 23652;
	/**
	 * Extra key under which onStart reads the image URL.
	 */
	private static final String URL_BUNDLE = "url_to_load";
		
	private ZoomableImageView mImageView;
	
	private String mImageUrl;
	/**
	 * Written by the loader thread and read on the UI thread by showImage and the save dialog;
	 * stays null until a download succeeds.
	 */
	private Bitmap mBitmap;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CookieSyncManager.createInstance(this);
		CookieSyncManager.getInstance().startSync();
		
		// The panel is added first so that it carries the id the image view's ABOVE rule refers
		// to.
		RelativeLayout rootLayout = new RelativeLayout(this);
		rootLayout.addView(createButtonPanel());
		
		mImageView = createImageView();
		rootLayout.addView(mImageView);
		
		setContentView(rootLayout);

	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// This runs on every onStart, so returning to the activity starts a fresh download.
		Bundle extras = getIntent().getExtras();
		mImageUrl = extras.getString(URL_BUNDLE);

		// Leaves the view empty when the download produced no bitmap.
		final Runnable showImage = new Runnable() {
			public void run() {
				if (mBitmap != null) {
					mImageView.setImageBitmap(mBitmap);
				}
			}
		};
		
		Runnable loadImage = new Runnable() {
			// The Handler is built when this Runnable is constructed on the UI thread, so
			// showImage is posted to the UI looper even though run executes on the worker.
			final Handler mHandler = new Handler ();
			
			public void run() {
				HTTPLoader httpLoader = new HTTPLoader(ImageActivity.this, mImageUrl);
				mBitmap = httpLoader.executeGetImage();
				mHandler.post(showImage);
			}
		};
		
		new Thread(loadImage, "NORLENIA image load thread").start();
	}
	
	private ZoomableImageView createImageView() {
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		p.addRule(RelativeLayout.ABOVE, BUTTON_LAYOUT_ID);
		
		ZoomableImageView result = new ZoomableImageView(this);
		result.setLayoutParams(p);
		return result;
	}

	private static final int BUTTON_HEIGHT = 40;

	/**
	 * Create layout with two buttons
	 */
	private LinearLayout createButtonPanel() {
		// The 40-unit height is scaled by the density factor, so 40 × 1.5 gives 60 pixels.
		int buttonHeight = (int) (BUTTON_HEIGHT * DeviceUtils.getDeviceDensity(this));
		LinearLayout mainLayout = new LinearLayout(this);
		
		mainLayout.setOrientation(LinearLayout.HORIZONTAL);
		mainLayout.setBackgroundColor(Color.TRANSPARENT);
		mainLayout.setId(BUTTON_LAYOUT_ID);
		
		Bitmap background = JarUtils.extractBitmap(this, JarUtils.Image.BACKGROUND);
		mainLayout.setBackgroundDrawable(new BitmapDrawable(background));
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, buttonHeight);
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mainLayout.setLayoutParams(lp);
		
		//initialize buttons
		mainLayout.addView(createBackButton());
		mainLayout.addView(createSaveButton());
				
		return mainLayout;
	}
	
	private ImageButton createBackButton() {
		// Uses the close-view image; a click simply finishes the activity.
		ImageButton result = createButton(JarUtils.Image.CLOSE_VIEW);

		result.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		return result;
	}
	
	private ImageButton createSaveButton() {
		ImageButton result = createButton(JarUtils.Image.OK);
		
		result.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Needs both the write permission and mounted storage; otherwise the image URL is
				// handed to another app.
				if (isStorageAvailableToWrite()) {
					showSaveImageDialog();					
				} else {
					Intent intent = new Intent();
					  intent.setAction(Intent.ACTION_VIEW);
					  intent.setDataAndType(Uri.parse(mImageUrl), "text/html");
					  startActivity(intent);
				}
			}
		});
		
		return result;
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		CookieSyncManager.getInstance().stopSync();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		CookieSyncManager.getInstance().startSync();
	}
	
	public boolean isStorageAvailableToWrite () {
		// Returns false as soon as the permission check fails, before the storage state is read.
		if (!DeviceUtils.checkAccess(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			return false;
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}
	
	private ImageButton createButton(JarUtils.Image image) {
		ImageButton result = new ImageButton(this);
		result.setBackgroundColor(Color.TRANSPARENT);
		Bitmap bitmap = JarUtils.extractBitmap(this, image);
		result.setImageBitmap(bitmap);
		// Each button has weight 1, so the two buttons split the panel width equally.
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		p.weight = 1;
		result.setLayoutParams(p);
		
		return result;
	}
	
	private void showSaveImageDialog() {
		// Does nothing while the image has not loaded.
		if (mBitmap == null)
			return;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		EditText et = new EditText(this);
		et.setInputType(InputType.TYPE_CLASS_TEXT);
		et.setImeOptions(EditorInfo.IME_ACTION_DONE);
		
		// The Ok button and the keyboard Done action share one listener, so both save the bitmap
		// captured here.
		final ImageSaveListner saveImageListner = new ImageSaveListner (et, mBitmap);
		final AlertDialog saveImageDialog = builder
		.setTitle("Save image")
		.setMessage("Enter name of file")
		.setPositiveButton("Ok", saveImageListner)
		.setNegativeButton("Cancel", null).setView(et).create();
		
		// Pressing Done on the keyboard runs the same save path as the Ok button, and closes the
		// dialog as Ok does. The listener ignores the action id it receives as which.
		et.setOnEditorActionListener (new TextView.OnEditorActionListener() {
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		        if (actionId == EditorInfo.IME_ACTION_DONE) {
		        	saveImageDialog.dismiss();
		        	saveImageListner.onClick(saveImageDialog, actionId);
		        	return true;
		        }
		        return false;
		    }
		});
		
		saveImageDialog.show();
	}
	
	/**
	 * Saves the bitmap under the typed name when the dialog is confirmed, stores the outcome in
	 * mDialogResult, and then shows a result dialog.
	 */
	private class ImageSaveListner implements DialogInterface.OnClickListener {
		public static final int DIALOG_UNKNOWN = -1;
		public static final int DIALOG_SUCCEED = 0;
		public static final int DIALOG_CANCELED = 1;
		public static final int DIALOG_ERROR = 2;
		
		private int mDialogResult = DIALOG_UNKNOWN;
		
		private final EditText mTextImageName;
		private final Bitmap mImage;
		
		public ImageSaveListner (EditText textBox, Bitmap bitmap) {
			mTextImageName = textBox;
			mImage = bitmap;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The typed text is used as the base file name, with ".png" appended.
			saveImageToPublicStorage(mTextImageName.getText().toString());

			// Tell the media scanner about the new file so that it is
			// immediately available to the user.
			try {
				File directory = Environment.getExternalStorageDirectory();
				//if SD card does not exist scanning will fail
				Intent intent = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://"+ directory));
				ImageActivity.this.sendBroadcast(intent);
			} catch ( Exception exception ) { }
			
			// close reads the mDialogResult set by the save above, so it must run after it.
			close();
		}
		
		@TargetApi(Build.VERSION_CODES.FROYO)
		private void saveImageToPublicStorage(String fileName) {
			File path = null;
			
			// On FROYO and later the shared Pictures directory is used; older devices use a folder
			// named after the application label in the storage root.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
				path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			} else {
				File directory = Environment.getExternalStorageDirectory();
				
				directory.mkdir();

				File dir = new File(directory, "Pictures/");
				dir.mkdir();
				
				path = new File (directory, getCompatAppName() + "/");
				path.mkdir();
			}
			
			// The file name is built before the writability check, and nothing is created if that
			// check fails.
			File file = new File(path, fileName + ".png");

			try {
				if (!isStorageAvailableToWrite()) {
					mDialogResult = DIALOG_ERROR;
					return;
				}

				path.mkdirs();
				if ( file.exists() ) {
					// Tries "name (1).png", "name (2).png" and so on until a free name is found;
					// with name.png and name (1).png present, the file becomes name (2).png.
					for (int i = 1; file.exists(); ++i) {
						String suffix = " ("+i+ ")";
						file = new File(path, fileName + suffix +".png");
					}
				}
				
				// If createNewFile returns false, the result is set to DIALOG_ERROR.
				if (file.exists() || file.createNewFile()) {
				    FileOutputStream out = new FileOutputStream(file);
				    // PNG is lossless, so the quality value of 90 is ignored; success depends on
				    // the boolean that compress returns.
				    boolean written = mImage.compress(Bitmap.CompressFormat.PNG, 90, out);
				    out.close();
				    mDialogResult = written ? DIALOG_SUCCEED : DIALOG_ERROR;
				} else {
					mDialogResult = DIALOG_ERROR;
				}
			} catch (IOException e) {
				// Failures from createNewFile and from the stream all end up as DIALOG_ERROR.
				mDialogResult = DIALOG_ERROR;
			}
		}
		
		private void close () {
			String message = "Failed to save file...";
			
			// Any result other than success, including the initial unknown value, shows the
			// failure message.
			if (mDialogResult == DIALOG_SUCCEED) {
				message = "File sucessfully stored!";
			}
			
			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Dismissing the dialog after a failure keeps the activity open so the user
					// can try again.
					if (mDialogResult == DIALOG_SUCCEED) {
						ImageActivity.this.finish();
					}
				}
			};
			
			new AlertDialog.Builder(ImageActivity.this)
			.setMessage(message).setPositiveButton("Ok", listener).show();
		}
		
		private String getCompatAppName() {
			// Get the application name.
		    PackageManager packageManager = getApplicationContext().getPackageManager();
		    ApplicationInfo applicationInfo = null;
		    try {
		        applicationInfo = packageManager.getApplicationInfo(getPackageName(), 0);
		    } catch (final PackageManager.NameNotFoundException e) { }
		    // Falls back to "(unknown)" when the package info lookup fails.
		    return (String)
		            (applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : "(unknown)");
		}
	}
}
