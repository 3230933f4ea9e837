/*
 * Shows one image, given by a URI argument, scaled to fit inside an ImageView, and supplies the
 * intent that opens it full screen through FullscreenFragmentContainerActivity.
 */
package com.quavaren.wallaby;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.radio.station.WAVA.FM.R;

public class ImageViewerFragment extends Fragment {

	/**
	 * The Bundle is sized for its single entry, and the extra keys are the ones
	 * FullscreenFragmentContainerActivity reads.
	 */
	public static Intent createFullscreenIntent(Context context, Uri imageUri) {
		Bundle args = new Bundle(1);
		args.putParcelable("com.quavaren.wallaby.imageUri", imageUri);
		Intent intent = new Intent(context, FullscreenFragmentContainerActivity.class);
		intent.putExtra("com.quavaren.wallaby.fragmentClass", ImageViewerFragment.class.getName());
		intent.putExtra("com.quavaren.wallaby.fragmentArgs", args);
		return intent;
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_image_viewer, container, false);
		Uri imageUri = getArguments() != null
				? getArguments().getParcelable("com.quavaren.wallaby.imageUri") : null;
		// Opening the fragment without the URI argument, for example not through
		// createFullscreenIntent, throws instead of showing an empty viewer.
		if (imageUri == null) {
			throw new RuntimeException("Missing data");
		}
		ImageView imageView = view.findViewById(R.id.imageViewerLocalImage);

		// Glide loads the URI asynchronously, and centerInside shrinks a larger image to fit whole
		// without cropping or enlarging it.
		Glide.with(this)
				.load(imageUri)
				.centerInside()
				.into(imageView);

		return view;
	}
}
