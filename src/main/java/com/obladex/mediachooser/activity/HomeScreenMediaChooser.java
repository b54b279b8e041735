/*
 * Hosts a tabbed ViewPager of photo and video fragments, with the mode chosen in onCreate from
 * intent extras. In bucket-list mode it shows bucket tabs and can reopen a remembered bucket as a
 * child instance for request 1000 or 2000, forwarding the child's "list" extra as its own result.
 * In bucket-contents mode it shows a single ImageFragment or VideoFragment for the named bucket
 * and records that bucket in the static selectedBucket. In the default mode it adds video and
 * photo tabs according to MediaChooserConstants. Results for requests 100 and 200 request a media
 * scan, show a loading dialog, and five seconds later pass the file path to the photo or video
 * fragment.
 */
package com.obladex.mediachooser.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.R;
import com.obladex.mediachooser.Utilities.MediaChooserConstants;
import com.obladex.mediachooser.adapter.ViewPagerAdapter;
import com.obladex.mediachooser.fragment.BucketImageFragment;
import com.obladex.mediachooser.fragment.BucketVideoFragment;
import com.obladex.mediachooser.fragment.ImageFragment;
import com.obladex.mediachooser.fragment.VideoFragment;

import java.util.ArrayList;

import ph.privivex.nce.NCEBaseActivity;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.sync.contacts.ContactManager;
import ph.privivex.nce.utils.StringUtils;
import ph.privivex.nce.utils.ThemeUtils;

public class HomeScreenMediaChooser extends NCEBaseActivity implements
        ImageFragment.OnImageSelectedListener, VideoFragment.OnVideoSelectedListener {

	/**
	 * Static, so every instance shares them: isActive is true from onCreate/onStart until onStop
	 * or onDestroy, and isAlive is true from onCreate until onDestroy.
	 */
	public static boolean isActive = false;
	public static boolean isAlive = false;

	/**
	 * Stored as bucket name, a NUL character, then a tab title, for example "Camera\0Photo";
	 * bucket-list mode reads it to reopen that bucket.
	 */
	public static String selectedBucket;

	/**
	 * The singular titles label bucket-contents and default tabs and are compared against the
	 * suffix of selectedBucket; the plural ones label bucket-list tabs.
	 */
	public final String photoTabTitle = "Photo";
	public final String videoTabTitle = "Video";

	public final String photosTabTitle = "Photos";
	public final String videosTabTitle = "Videos";

	public TabLayout tabLayout;
	public ViewPager viewPager;

	private TextView titleView;
	private ImageView backButton;
	private ViewPagerAdapter pagerAdapter;

	/**
	 * The request 100 and 200 branches dereference this, so it must hold the captured file's Uri
	 * before either result arrives.
	 */
	private static Uri capturedUri;

	/**
	 * Carries the delayed camera-result tasks so onDestroy can cancel them together.
	 */
	private final Handler handler = new Handler();

	/**
	 * Remembers the latest loading dialog so onDestroy can dismiss it if it is still showing.
	 */
	private AlertDialog loadingDialog;

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		isActive = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A null token matches every pending callback and message, so any five-second task still
		// waiting is dropped and cannot touch this destroyed activity's fragments or dialog.
		handler.removeCallbacksAndMessages(null);
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		isAlive = false;
		isActive = false;

		SipManager.getInstance().getHalfPriceService().refresh();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		isActive = false;
	}

	public boolean isBucket;
	public boolean loadAll;
	public CharSequence title = "";
	View.OnClickListener backClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			if (v == backButton) {
				// Leaving the bucket list forgets the remembered bucket, so the next list launch
				// does not reopen it; leaving a bucket's contents keeps it.
				if (isBucket) {
					selectedBucket = null;
				}
				finish();
			}
		}
	};

	@Override
	public void onBackPressed() {
		if (isBucket) {
			selectedBucket = null;
		}
		super.onBackPressed();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// Applied before super.onCreate and setContentView so the views inflated below use the
		// theme.
		ThemeUtils.applyTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(2131427356);

		isActive = true;
		isAlive = true;

		getWindow().setBackgroundDrawable(null);

		tabLayout = (TabLayout) findViewById(2131298108);
		viewPager = (ViewPager) findViewById(2131298499);

		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		titleView = (TextView) toolbar.findViewById(2131298310);
		backButton = (ImageView) toolbar.findViewById(2131296424);
		setSupportActionBar(toolbar);

		backButton.setOnClickListener(backClickListener);

		pagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(final int state) {
			}

			@Override
			public void onPageScrolled(final int position, final float positionOffset,
					final int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(final int position) {
				final Fragment frag = pagerAdapter.getItem(position);
			}

		});

		// loadAll defaults to true, so the video bucket tab appears unless the caller passes
		// false; title may be null, which TextUtils.isEmpty treats as empty.
		isBucket = getIntent().getBooleanExtra("isBucket", false);
		loadAll = getIntent().getBooleanExtra("loadAll", true);
		title = getIntent().getCharSequenceExtra("title");
		final boolean isGroup = getIntent().getBooleanExtra("isGroup", false);

		if (isBucket) {

			final CharSequence allTitleView = loadAll ? StringUtils
					.getString(2131624144)
					: StringUtils
					.getString(2131624143);

			// With no title the generic header is used; otherwise a string resource, a space and
			// the title are joined, and in the group case the result also goes through
			// ContactManager.formatText with the view's text size.
			titleView.setText(TextUtils.isEmpty(title) ? allTitleView
					: isGroup ? ContactManager.getInstance()
							.formatText(StringUtils
									.getString(2131625393)
									+ " "
									+ title, titleView.getTextSize())
									: StringUtils
									.getString(2131625393)
									+ " "
									+ title);

			pagerAdapter.addFragment(new BucketImageFragment(), photosTabTitle);

			if (loadAll) {
				pagerAdapter.addFragment(new BucketVideoFragment(), videosTabTitle);
			}

			// Index 0 is the bucket name and index 1 the tab title; for "Camera\0Video" the second
			// branch runs and sends no "image" extra, so the child's default of false makes it
			// show videos.
			if (selectedBucket != null) {
				final String bucketName = selectedBucket.split("\0")[0];
				if (selectedBucket.split("\0")[1].equals(photoTabTitle)) {
					final Intent intent = new Intent(this,
							HomeScreenMediaChooser.class);
					intent.putExtra("name", bucketName);
					intent.putExtra("image", true);
					intent.putExtra("isFromBucket", true);
					startActivityForResult(intent, 1000);
				} else {
					final Intent intent = new Intent(this,
							HomeScreenMediaChooser.class);
					intent.putExtra("name", bucketName);
					intent.putExtra("isFromBucket", true);
					startActivityForResult(intent, 2000);
				}
			}
		} else {
			if (getIntent() != null
					&& getIntent().getBooleanExtra("isFromBucket", false)) {

				final boolean isImage = getIntent()
						.getBooleanExtra("image", false);
				// A missing "image" extra means false, so the video branch is the default.
				if (isImage) {
					titleView.setText(getIntent().getStringExtra("name"));
					selectedBucket = getIntent().getStringExtra("name") + "\0"
							+ photoTabTitle;

					// The fragment receives the bucket name under the "name" argument.
					final Bundle args = new Bundle();
					args.putString("name", getIntent().getStringExtra("name"));
					final ImageFragment fragment = new ImageFragment();
					fragment.setArguments(args);
					pagerAdapter.addFragment(fragment, photoTabTitle);

				} else {
					titleView.setText(getIntent().getStringExtra("name"));
					selectedBucket = getIntent().getStringExtra("name") + "\0"
							+ videoTabTitle;

					final Bundle args = new Bundle();
					args.putString("name", getIntent().getStringExtra("name"));
					final VideoFragment fragment = new VideoFragment();
					fragment.setArguments(args);
					pagerAdapter.addFragment(fragment, videoTabTitle);
				}
			} else {

				// Video is added first, so when both are shown video is tab 0 and photo tab 1,
				// matching the tab indexes used by the count callbacks.
				if (MediaChooserConstants.showVideo) {
					pagerAdapter.addFragment(new VideoFragment(), videoTabTitle);
				}
				if (MediaChooserConstants.showPhoto) {
					pagerAdapter.addFragment(new ImageFragment(), photoTabTitle);
				}
			}
		}
		// Adding Adapter to ViewPager

		viewPager.setAdapter(pagerAdapter);

		// Posting defers tab setup until onCreate has returned and the adapter is attached, so the
		// tabs are built from the adapter's titles.
		tabLayout.post(new Runnable() {

			@Override
			public void run() {
				tabLayout.setupWithViewPager(viewPager);
			}
		});

		SipManager.getInstance().getHalfPriceService().refresh();
	}

	public HomeScreenMediaChooser() {
	}

	@Override
	public final void onImageCountChanged(final int total) {
		// Only runs with exactly two tabs, where photo is tab 1; a total of 3 gives one resource
		// text, two spaces and "3", while 0 shows a different resource text.
		if (tabLayout.getTabCount() == 2) {
			if (tabLayout.getTabAt(1) != null) {
				if (total != 0) {
					tabLayout.getTabAt(1).setText(
							StringUtils.getString(2131624497) + "  " + String.valueOf(total));
				} else {
					tabLayout.getTabAt(1).setText(StringUtils.getString(2131624495));
				}
			}
		}
	}

	@Override
	public final void onVideoCountChanged(final int total) {
		// Writes tab 0, which is the video tab in the default mode whenever video is shown.
		if (total != 0) {
			tabLayout.getTabAt(0).setText(
					StringUtils.getString(2131625515)
					+ "  " + String.valueOf(total));
		} else {
			tabLayout.getTabAt(0).setText(
					StringUtils.getString(2131625511));
		}
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results other than RESULT_OK are ignored and this activity stays open.
		if (resultCode == Activity.RESULT_OK) {
			// Results from a child bucket-contents instance must carry a "list" extra; it is
			// parsed as a Uri, returned with an image or video MIME type, and this instance
			// finishes so the result passes on to its own caller.
			if (requestCode == 1000) {
				final Intent intent = new Intent();
				intent.setDataAndType(Uri.parse(data.getStringExtra("list")),
						"image/*");
				setResult(Activity.RESULT_OK, intent);
				finish();
			} else if (requestCode == 2000) {
				final Intent intent = new Intent();
				intent.setDataAndType(Uri.parse(data.getStringExtra("list")),
						"video/*");
				setResult(Activity.RESULT_OK, intent);
				finish();
			} else if (requestCode == 100) {
				sendBroadcast(new Intent(
						Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, capturedUri));
				final AlertDialog dialog = MediaChooserConstants.createLoadingDialog(activityContext).create();
				loadingDialog = dialog;
				dialog.show();
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						final String uri = capturedUri.toString()
								.replaceFirst("file:///", "/").trim();
						// The photo fragment can be page 0 or page 1 depending on the mode; the
						// else branch casts page 1 directly, so page 1 must then be an
						// ImageFragment.
						final Fragment frag = pagerAdapter.getItem(0);
						if (frag instanceof ImageFragment) {
							final ImageFragment imgfrag = (ImageFragment) frag;
							if (imgfrag != null) {
								imgfrag.addMedia(uri);
							}
						} else {
							final ImageFragment imgfrag = (ImageFragment) pagerAdapter
									.getItem(1);
							if (imgfrag != null) {
								imgfrag.addMedia(uri);
							}
						}

						dialog.dismiss();
					}
				}, 5000);
			} else if (requestCode == 200) {
				// Mirrors the request 100 branch for a recorded video, looking for a VideoFragment
				// on page 0 and otherwise casting page 1.
				sendBroadcast(new Intent(
						Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, capturedUri));
				final AlertDialog dialog = MediaChooserConstants.createLoadingDialog(activityContext).create();
				loadingDialog = dialog;
				dialog.show();
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						final String uri = capturedUri.toString()
								.replaceFirst("file:///", "/").trim();
						final Fragment frag = pagerAdapter.getItem(0);
						if (frag instanceof VideoFragment) {
							final VideoFragment imgfrag = (VideoFragment) frag;
							if (imgfrag != null) {
								imgfrag.addMedia(uri);
							}
						} else {
							final VideoFragment imgfrag = (VideoFragment) pagerAdapter
									.getItem(1);
							if (imgfrag != null) {
								imgfrag.addMedia(uri);
							}
						}

						dialog.dismiss();
					}
				}, 5000);

			}
		}
	}

	private ArrayList<String> selectedPhotos = new ArrayList<String>();
	private ArrayList<String> selectedVideos = new ArrayList<String>();

	/**
	 * The field initializer runs at construction, so this always refers to this activity and is
	 * used as the context for the loading dialog.
	 */
	private Context activityContext = this;

}
