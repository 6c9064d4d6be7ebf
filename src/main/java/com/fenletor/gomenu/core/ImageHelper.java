/*
 * Loads an image URL into an ImageView through Universal Image Loader's shared ImageLoader. A
 * fallback bitmap shows while loading and when loading fails or is cancelled. The fallback is the
 * default icon file in the local project directory when it exists, otherwise a bundled drawable
 * chosen by product flavor. The helper is a singleton whose context is replaced on every
 * getInstance call.
 */
package com.fenletor.gomenu.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.fenletor.gomenu.BuildConfig;
import com.fenletor.gomenu.R;

import java.io.File;

public class ImageHelper {
	private static final String TAG = "ImageHelper";	
	
	private Context context;
	private static ImageHelper instance;
	private ImageLoader imageLoader;
	
	public static ImageHelper getInstance(Context context) {
		if (instance == null)
			instance = new ImageHelper();
		
		instance.imageLoader = ImageLoader.getInstance();
		instance.context = context;
		return instance;
	}
	
	public void loadImage(String url, final ImageView imageView) {
		// The fallback is decoded anew on each call, on the caller's thread, before loading
		// starts.
		File defaultIconFile = new File (GoMenuConfig.LOCAL_PROJECT_DIR + GoMenuConfig.DEFAULT_ICON_FILE_NAME);
		final Bitmap failedImage;
		if(defaultIconFile.exists()) {
			failedImage = BitmapFactory.decodeFile(defaultIconFile.getPath());
		} else {
			// matches compares the whole flavor name, so only that exact flavor gets the
			// transparent drawable.
			if(BuildConfig.FLAVOR_product.matches("_backupItacho")) {
				failedImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.transparent);
			} else {
				failedImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_empty);
			}
		}
		imageLoader.loadImage(url, new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				imageView.setImageBitmap(failedImage);
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				imageView.setImageBitmap(failedImage);
			}

			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {
				imageView.setImageBitmap(loadedImage);
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				imageView.setImageBitmap(failedImage);
			}
		});
	}
}
