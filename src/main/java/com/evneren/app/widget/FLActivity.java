package com.evneren.app.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evneren.app.R;
import com.evneren.app.main.MainApplication;
import com.evneren.app.util.ImageLoaderUtil;
import com.mslibs.api.CallBack;
import com.mslibs.utils.MsStringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base of every screen. onCreate of a screen: navSetContentView (page under a title bar) or setContentView,
 * then linkUiVar(), bindListener(), ensureUi(). Offers a toast, a loading layer and a two-button dialog layer
 * over the screen, and picking a picture (camera or gallery) into a JPEG file.
 */
public class FLActivity extends Activity {

	/**
	 * onActivityResult handles only these two codes. Any other result only reaches super.
	 */
	private static final int REQUEST_CAMERA = 0x4601;

	private static final int REQUEST_GALLERY = 0x4602;

	/**
	 * The longest side, in pixels, of a picture returned by decodeScaled.
	 */
	private static final int MAX_IMAGE_SIDE = 1280;

	/**
	 * Null when the application is not MainApplication, yet screens such as SignInActivity use it
	 * without a check.
	 */
	public MainApplication mApp;

	public Context mContext;

	public Activity mActivity;

	public String TAG = "FLActivity";

	private TextView navTitle;

	private Button navRight;

	private ImageButton navRightPic;

	private View loadingLayer;

	private TextView loadingText;

	private View dialogLayer;

	private TextView dialogTitle;

	private TextView dialogText;

	private Button dialogCancel;

	private Button dialogSure;

	private CallBack imageCallBack;

	private Uri cameraUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getApplication() instanceof MainApplication) {
			mApp = (MainApplication) getApplication();
		}
		mContext = this;
		mActivity = this;
		// Becomes the subclass's simple name, for example "SignInActivity", so log lines show the
		// screen.
		TAG = getClass().getSimpleName();
	}

	/** Looks up the views of the page. */
	public void linkUiVar() {
	}

	/** Binds the listeners of the page. */
	public void bindListener() {
	}

	/** Fills the page. */
	public void ensureUi() {
	}

	/** Shows the layout under the title bar (back button, title, right text button and right picture button). */
	public void navSetContentView(int layoutResID) {
		// The page is inflated into fl_content of the title bar layout. After a plain
		// setContentView the nav fields stay null, so the title and right-button helpers do
		// nothing and getRight returns null.
		super.setContentView(R.layout.fl_navbar);
		FrameLayout content = (FrameLayout) findViewById(R.id.fl_content);
		LayoutInflater.from(this).inflate(layoutResID, content, true);
		navTitle = (TextView) findViewById(R.id.fl_textTitle);
		navRight = (Button) findViewById(R.id.fl_btnRight);
		navRightPic = (ImageButton) findViewById(R.id.fl_btnRightPic);
		// The back button finishes the screen, like the system back key.
		findViewById(R.id.fl_btnBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	public void setNavbarTitleText(String title) {
		if (navTitle != null) {
			navTitle.setText(title);
		}
	}

	/** Hides (true) or shows (false) the right text button of the title bar. */
	public void hideRight(boolean hide) {
		if (navRight != null) {
			navRight.setVisibility(hide ? View.GONE : View.VISIBLE);
		}
	}

	public Button getRight() {
		return navRight;
	}

	/** Hides (true) or shows (false) the right picture button of the title bar. */
	public void hideRightPic(boolean hide) {
		if (navRightPic != null) {
			navRightPic.setVisibility(hide ? View.GONE : View.VISIBLE);
		}
	}

	public ImageButton getRightPic() {
		return navRightPic;
	}

	public void showMessage(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	/** A layer over the screen with a spinner and the text; it takes the touches until dismissed. */
	public void showLoadingLayout(String text) {
		// A new layer is made when there is none or when setContentView removed the old one from
		// the content. Otherwise it is reused, so repeated calls add only one layer.
		if (loadingLayer == null || loadingLayer.getParent() == null) {
			loadingLayer = addLayer(R.layout.fl_loading);
			loadingText = (TextView) loadingLayer.findViewById(R.id.fl_textLoading);
		}
		loadingText.setText(text);
		// Brought to the front so it also covers layers added after it, such as the dialog layer.
		loadingLayer.bringToFront();
		loadingLayer.setVisibility(View.VISIBLE);
	}

	/**
	 * Hides the layer but keeps it for reuse. Does nothing when no layer was ever shown.
	 */
	public void dismissLoadingLayout() {
		if (loadingLayer != null) {
			loadingLayer.setVisibility(View.GONE);
		}
	}

	/** Sends a broadcast of the action within this app. */
	public void sendBroadcast(String action) {
		Intent intent = new Intent(action);
		intent.setPackage(getPackageName());
		// Receivers need no permission here, unlike the permission-limited broadcasts sent with
		// Manifest.permission.BROADCAST.
		sendBroadcast(intent);
	}

	/** Shows the two-button dialog layer; the cancel button hides it, getSure() is the other. */
	public void showDialog(String title, String text, String cancelText, String sureText) {
		// Only the cancel button hides the layer. The caller's listener on getSure() must hide it
		// itself.
		ensureDialogLayer();
		dialogTitle.setText(title);
		dialogText.setText(text);
		dialogCancel.setText(cancelText);
		dialogSure.setText(sureText);
		dialogLayer.bringToFront();
		dialogLayer.setVisibility(View.VISIBLE);
	}

	/** The dialog layer (hide it with setVisibility(View.GONE)). */
	public View getDialog() {
		ensureDialogLayer();
		return dialogLayer;
	}

	/** The sure button of the dialog layer. */
	public Button getSure() {
		ensureDialogLayer();
		return dialogSure;
	}

	private void ensureDialogLayer() {
		// Same reuse rule as the loading layer: rebuilt only when missing or detached.
		if (dialogLayer != null && dialogLayer.getParent() != null) {
			return;
		}
		dialogLayer = addLayer(R.layout.fl_dialog);
		dialogTitle = (TextView) dialogLayer.findViewById(R.id.fl_textDialogTitle);
		dialogText = (TextView) dialogLayer.findViewById(R.id.fl_textDialogText);
		dialogCancel = (Button) dialogLayer.findViewById(R.id.fl_btnDialogCancel);
		dialogSure = (Button) dialogLayer.findViewById(R.id.fl_btnDialogSure);
		dialogCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogLayer.setVisibility(View.GONE);
			}
		});
	}

	/** Adds the layout (hidden) over everything in the window's content. */
	private View addLayer(int layoutResID) {
		// Inflated without a parent, so the MATCH_PARENT params below decide its size.
		View layer = LayoutInflater.from(this).inflate(layoutResID, null);
		layer.setVisibility(View.GONE);
		// Added after the existing content, so the layer lies on top of the page when visible.
		addContentView(layer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		return layer;
	}

	/** Shows the url's picture in the view (placeholder while loading and on failure). */
	public void setImage(ImageView imageView, String url, int defaultResId) {
		ImageLoaderUtil.setImage(imageView, url, defaultResId);
	}

	public void hideSoftInput(View view) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null && view != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public float getMetricsDensity() {
		return getResources().getDisplayMetrics().density;
	}

	/** The versionName of this package, "" when unknown. */
	public String getVersion() {
		try {
			String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			return version == null ? "" : version;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/** Compares two versions such as 1.10.0 and 1.9.0 part by part as numbers: above 0 when a is the newer. */
	public static int compareVersion(String a, String b) {
		// Missing parts count as 0, so "1.2" equals "1.2.0". For 1.10.0 against 1.9.0, 10 - 9
		// gives 1. The result is the difference of the first unequal parts, not only -1, 0 or 1.
		// Neither argument may be null.
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = MsStringUtils.str2int(i < x.length ? x[i] : "0") - MsStringUtils.str2int(i < y.length ? y[i] : "0");
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}

	/**
	 * Offers 拍照 / 从相册选择; the picture taken or chosen is saved as a JPEG file, then
	 * callBack.setExtra(bitmap) and callBack.onSuccess(file path).
	 */
	public void BuildImageDialog(Context context, final CallBack callBack) {
		// Only one request is pending at a time. A second call replaces the callback of the first.
		imageCallBack = callBack;
		final String[] items = { "拍照", "从相册选择" };
		new AlertDialog.Builder(context).setTitle("选择图片").setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Item 0 is the camera, item 1 the gallery.
				if (which == 0) {
					startCamera();
				} else {
					startGallery();
				}
			}
		}).setNegativeButton("取消", null).show();
	}

	private void startCamera() {
		// the camera writes into a new MediaStore picture; without one it hands back a thumbnail ("data")
		cameraUri = null;
		try {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DISPLAY_NAME, "evneren_" + System.currentTimeMillis() + ".jpg");
			values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
			cameraUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		} catch (RuntimeException e) {
			Log.e(TAG, "no MediaStore entry for the camera", e);
		}
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if (cameraUri != null) {
			intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
		}
		try {
			startActivityForResult(intent, REQUEST_CAMERA);
		} catch (ActivityNotFoundException e) {
			// The empty MediaStore entry is removed when no app can take the picture.
			deleteCameraEntry();
			showMessage("没有可用的相机");
		}
	}

	private void deleteCameraEntry() {
		if (cameraUri != null) {
			try {
				getContentResolver().delete(cameraUri, null, null);
			} catch (RuntimeException e) {
				Log.e(TAG, "camera entry not deleted", e);
			}
			// Cleared so each entry is deleted at most once.
			cameraUri = null;
		}
	}

	private void startGallery() {
		Intent intent = new Intent(Intent.ACTION_PICK);
		// ACTION_PICK is tried first, and ACTION_GET_CONTENT only when no app handles it.
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		try {
			startActivityForResult(intent, REQUEST_GALLERY);
		} catch (ActivityNotFoundException e) {
			Intent content = new Intent(Intent.ACTION_GET_CONTENT);
			content.setType("image/*");
			try {
				startActivityForResult(content, REQUEST_GALLERY);
			} catch (ActivityNotFoundException e2) {
				showMessage("没有可用的相册");
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_CAMERA && requestCode != REQUEST_GALLERY) {
			return;
		}
		// The callback is taken and cleared first, so it is used at most once, even on cancel or
		// failure.
		CallBack callBack = imageCallBack;
		imageCallBack = null;
		try {
			if (resultCode != RESULT_OK || callBack == null) {
				return;
			}
			// A camera result is read from cameraUri, because with EXTRA_OUTPUT the returned data
			// may be null. A gallery result comes from data.getData().
			Uri source = requestCode == REQUEST_CAMERA ? cameraUri : null;
			if (source == null && data != null) {
				source = data.getData();
			}
			Bitmap bitmap = null;
			if (source != null) {
				bitmap = decodeUri(source);
			}
			// Falls back to the thumbnail in the "data" extra when there is no Uri or it could not
			// be read.
			if (bitmap == null && data != null) {
				Object thumbnail = data.getParcelableExtra("data");
				if (thumbnail instanceof Bitmap) {
					bitmap = (Bitmap) thumbnail;
				}
			}
			if (bitmap == null) {
				showMessage("图片读取失败");
				return;
			}
			// A new cache file for each picture, named by time. This class never deletes it; the
			// callback gets its path.
			File out = new File(getCacheDir(), "fl_image_" + System.currentTimeMillis() + ".jpg");
			try {
				OutputStream os = new FileOutputStream(out);
				try {
					bitmap.compress(Bitmap.CompressFormat.JPEG, 85, os);
				} finally {
					os.close();
				}
			} catch (IOException e) {
				Log.e(TAG, "picture not saved", e);
				showMessage("图片保存失败");
				return;
			}
			// The bitmap is set before onSuccess so onSuccess can read it.
			callBack.setExtra(bitmap);
			callBack.onSuccess(out.getAbsolutePath());
		} finally {
			// Runs on every outcome, cancel included, so the camera's MediaStore entry never
			// outlives the request. The picture has already been copied to the cache by then.
			if (requestCode == REQUEST_CAMERA) {
				deleteCameraEntry();
			}
		}
	}

	/** The picture behind the Uri (copied to a scratch file first), null when it cannot be read. */
	private Bitmap decodeUri(Uri uri) {
		// Copied to a file because the picture is read twice, first for its bounds and then for
		// its pixels, and a content stream can be read only once.
		File scratch = new File(getCacheDir(), "fl_pick_" + System.currentTimeMillis());
		try {
			copy(getContentResolver().openInputStream(uri), scratch);
			return decodeScaled(scratch);
		} catch (IOException | RuntimeException e) {
			Log.e(TAG, "picture not read: " + uri, e);
			return null;
		} finally {
			// The scratch file is removed whether decoding succeeded or not.
			scratch.delete();
		}
	}

	/**
	 * A null stream, which openInputStream can return, becomes an IOException. Both streams are
	 * closed after copying.
	 */
	private static void copy(InputStream in, File file) throws IOException {
		if (in == null) {
			throw new IOException("no stream");
		}
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
		} finally {
			out.close();
			in.close();
		}
	}

	/** Decodes the file, its longer side brought down to about MAX_IMAGE_SIDE. */
	private static Bitmap decodeScaled(File file) {
		if (!file.exists()) {
			return null;
		}
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
		// The bounds pass allocates no pixels. For data that is not a picture, the sides are -1,
		// sample stays 1 and the decode below returns null.
		int side = Math.max(bounds.outWidth, bounds.outHeight);
		int sample = 1;
		// Picks the largest power of two that keeps the longer side at or above MAX_IMAGE_SIDE.
		// For 4000 x 3000, sample is 2, giving 2000 x 1500, and the rescale below then gives 1280
		// x 960.
		while (side / (sample * 2) >= MAX_IMAGE_SIDE) {
			sample *= 2;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		if (bitmap == null) {
			return null;
		}
		int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (longer > MAX_IMAGE_SIDE) {
			float scale = (float) MAX_IMAGE_SIDE / longer;
			// Math.max(1, ...) keeps a very thin picture at least one pixel on its short side.
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
					Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
			// createScaledBitmap can return the same bitmap, and recycling it would ruin the
			// result. Only a replaced original is recycled.
			if (scaled != bitmap) {
				bitmap.recycle();
			}
			bitmap = scaled;
		}
		return bitmap;
	}
}
