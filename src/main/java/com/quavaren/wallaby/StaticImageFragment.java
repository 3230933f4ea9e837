/*
 * Shows one image from a feature, sized and aligned by numeric codes and loaded through Volley's
 * image loader. Attach pulls the feature and a full-height value from the arguments, lets a parent
 * container override that height, and takes the event tracker, Volley provider and registration
 * client from the host. Tapping the image sends its link by type to an email composer, the dialer,
 * an in-app video player, an audio viewer, an in-app web page or an external viewer. When the
 * feature has no link, the tap opens the image full screen instead.
 */
package com.quavaren.wallaby;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.android.volley.toolbox.NetworkImageView;
import com.quavaren.registration.RegistrationClient;
import com.quavaren.volley.VolleyProvider;
import com.quavaren.wallaby.feature.Feature;
import com.quavaren.wallaby.feature.FeatureColors;
import com.quavaren.wallaby.feature.FeatureContainerFragment;
import com.quavaren.wallaby.feature.FeatureSupportInterface;
import com.quavaren.wallaby.feature.StaticImage;
import com.talvetix.activity.VideoPlayerActivity;
import com.talvetix.view.AlertDialogFragment;
import com.radio.station.WAVA.FM.R;

import java.util.Locale;

public class StaticImageFragment extends Fragment implements View.OnClickListener
{
	public EventTrackerInterface _eventTracker;
	public RegistrationClient registrationClient;
	public StaticImage _feature;
	public VolleyProvider _volleyProvider;
	/**
	 * Height in pixels used when the size code asks for full height.
	 */
	public int _fullHeight;

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		// The host context must implement VolleyProvider, EventTrackerInterface and
		// FeatureSupportInterface, or these casts throw.
		_volleyProvider = (VolleyProvider) context;
		_eventTracker = ((EventTrackerInterface) context);
		registrationClient = (((FeatureSupportInterface) context).getRegistrationClient());

		Bundle args = getArguments();
		_feature = args.getParcelable("com.quavaren.wallaby.FEATURE");
		_fullHeight = args.getInt("com.quavaren.wallaby.FULL_HEIGHT");

		Fragment parent = getParentFragment();
		if (parent instanceof FeatureContainerFragment)
		{
			// The container's content area height takes precedence over the bundle arg
			_fullHeight = ((FeatureContainerFragment) parent).getContentAreaHeight();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_static_image, container, false);
		// Consume touches so they don't reach views underneath
		view.setOnTouchListener((v, event) -> true);

		view.setBackgroundColor(_feature._colors._background.intValue());

		NetworkImageView imageView = view.findViewById(R.id.staticImageImage);

		FrameLayout.LayoutParams params= (FrameLayout.LayoutParams) imageView.getLayoutParams();
		// Size codes: 1 small, 2 medium, 4 the in-between dimension, 3 full height; any other
		// value keeps the height from the layout.
		switch (_feature._size)
		{
			case 1:
				params.height = getResources().getDimensionPixelSize(R.dimen.feature_static_image_size_small);
				break;

			case 2:
				params.height = getResources().getDimensionPixelSize(R.dimen.feature_static_image_size_medium);
				break;

			case 4:
				params.height = getResources().getDimensionPixelSize(R.dimen.feature_static_image_size_between);
				break;

			case 3:
				params.height = _fullHeight;
		}

		// Align codes: 1 top, 2 center, 3 bottom, each centered horizontally; any other value
		// keeps the layout's gravity.
		switch (_feature._align)
		{
			case 1:
				params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
				break;

			case 2:
				params.gravity = Gravity.CENTER;
				break;

			case 3:
				params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
		}

		imageView.setLayoutParams(params);
		// Fill mode crops the image to cover its bounds; otherwise it is scaled to fit whole
		// inside them.
		imageView.setScaleType(_feature._isScaleFill ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER);

		// The tap handler is attached only when an image URL exists; the fullscreen fallback in
		// onClick also parses that URL.
		if (!TextUtils.isEmpty(_feature._imageLink))
			imageView.setOnClickListener(this);

		imageView.setImageUrl(_feature._imageLink, _volleyProvider.getImageLoader());

		return view;
	}

	@Override
	public void onClick(View view)
	{
		final String link = _feature._link;
		if (!TextUtils.isEmpty(link))
		{
			_eventTracker.logEvent(EventTrackerInterface.EventType.IMAGE_CLICK, _feature._name);

			// Only a failed external view launch in the last branch sets this; the other branches
			// ignore a missing app.
			boolean showNotFoundError = false;

			// mailto links become an ACTION_SEND intent carrying the parsed recipient, cc, subject
			// and body.
			if (MailTo.isMailTo(link))
			{
				MailTo mailTo = MailTo.parse(link);

				Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);

				if (mailTo.getTo() != null)
				{
					sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{mailTo.getTo()});
				}
				sendIntent.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());
				sendIntent.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());

				if (mailTo.getCc() != null)
					sendIntent.putExtra(Intent.EXTRA_CC, new String[]{mailTo.getCc()});

				// This MIME type limits the chooser to apps that handle email messages.
				sendIntent.setType("message/rfc822");

				try
				{
					startActivity(sendIntent);
				}
				catch (ActivityNotFoundException e)
				{
					// no mail app available; nothing to do
				}
			}
			else if (link.startsWith("tel:"))
			{
				Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(link));
				try
				{
					startActivity(dialIntent);
				}
				catch (ActivityNotFoundException e)
				{
					// no dialer available; nothing to do
				}
			}
			else
			{
				// The type is guessed only from the URL's file extension, so a link ending in .mp4
				// yields a video type and one with no extension yields null.
				String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(link));

				if (mimeType != null && mimeType.startsWith("video/"))
				{
					Intent intent = new Intent(getActivity(), VideoPlayerActivity.class);
					intent.setData(Uri.parse(link));
					startActivity(intent);
				}
				else
				{
					// Audio links return in both outcomes, so they never reach the web-link
					// handling below.
					if (mimeType != null && mimeType.startsWith("audio/"))
					{
						Intent intent = new Intent(Intent.ACTION_VIEW);
						mimeType = Intent.normalizeMimeType(mimeType);
						intent.setDataAndType(Uri.parse(link), mimeType);
						try
						{
							startActivity(intent);
							return;
						}
						catch (ActivityNotFoundException e)
						{
							// no audio player available; nothing to do
							return;
						}
					}
					String url = link;
					// The registration client may rewrite the URL before it is opened.
					if (registrationClient != null)
						url = registrationClient.processWebLink(url);

					// A link is shown in-app only when the feature is not marked external and the
					// URL begins with "http" in any letter case; links starting with "jav4-" also
					// go to the external viewer.
					if (_feature._contentDisplayType != Feature.DetailDisplayType.EXTERNAL &&
							!url.startsWith("jav4-") && url.toLowerCase(Locale.US).startsWith("http"))
					{
						// try to show in-app
						FeatureColors colors = _feature._colors;
						WebLinkFragment webLinkFragment = WebLinkFragment.newInstance(colors._background, colors._foreground, url);
						((FeatureSupportInterface) getActivity()).showFeatureContentFragment(this, _feature._contentDisplayType, webLinkFragment);
					}
					else
					{
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						try
						{
							startActivity(intent);
						}
						catch (ActivityNotFoundException e)
						{
							showNotFoundError = true;
						}
					}
				}
			}

			if (showNotFoundError)
			{
				AlertDialogFragment alertDialogFragment = AlertDialogFragment.newInstance(0, R.string.feature_banner_ad_no_activity, false);
				alertDialogFragment.show(getChildFragmentManager(), "alert");
			}
		}
		else
		{
			// Without a link, a tap opens the feature's image full screen.
			startActivity(ImageViewerFragment.createFullscreenIntent(getContext(), Uri.parse(_feature._imageLink)));
		}
	}
}
