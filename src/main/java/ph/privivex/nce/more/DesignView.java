/*
 * Shows six colour themes in a ViewPager, marks the stored theme, and lets the user save a
 * different one or cancel. The theme index in Common is the only persisted state. The page models
 * sit in a static array that the adapter fills with each page's views, and the pager and inflater
 * are static so the static adapter and applySelectedTheme can reach them. Paging callbacks hide
 * the arrow at either end, show the marker only on the stored theme's page, and enable save only
 * while the visible page differs from the stored one. Save stores the page index and reapplies the
 * theme through ThemeUtils.
 */
package ph.privivex.nce.more;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.customviews.OptimizedDialog;
import ph.privivex.nce.customviews.OptimizedFragment;
import ph.privivex.nce.managers.ToolbarManager;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.ThemeUtils;

public class DesignView extends OptimizedFragment implements ViewPager.OnPageChangeListener, OnClickListener {

	/**
	 * Used in the log and passed to showReadMore from onClick.
	 */
	public String TAG = "DesignView";
	private View rootView;

	@BindView(R.id.previous_button_layout)
	LinearLayout previousLL;

	@BindView(R.id.next_button_layout)
	LinearLayout nextLL;

	@BindView(R.id.read_more)
	LinearLayout readMore;

	@BindView(R.id.bgSplash)
	public RelativeLayout bgSplash;

	@BindView(R.id.btn_save)
	Button save;


	@BindView(R.id.btn_cancel)
	Button cancel;

	/**
	 * These static fields are shared by every DesignView instance, and init overwrites them each
	 * time a view is created.
	 */
	private static LayoutInflater inflater = null;
	private static ViewPager pager;
	/**
	 * Holds whichever page's marker layout was inflated last; each model keeps its own reference.
	 */
	private static LinearLayout layout;
	/**
	 * Indexed both by pager position and by the stored theme index, so both must stay within 0 to
	 * 5.
	 */
	private static DesignPageModel[] pages = new DesignPageModel[6];
	private DesignPageAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(2131427586, container, false);
		// Binding must come before init, which uses the bound readMore, save and cancel.
		ButterKnife.bind(this, rootView);
		// Pages must exist before init, because showSelectedPage reads pages[themeIndex].
		initPages();
		init();
		return rootView;
	}

	private void init() {

		// Kept in a static field because the static adapter inflates pages through it.
		inflater = getActivity().getLayoutInflater();

		pager = rootView.findViewById(R.id.pager);

		adapter = new DesignPageAdapter();

		pager.setAdapter(adapter);

		readMore.setOnClickListener(this);

		save.setOnClickListener(this);
		cancel.setOnClickListener(this);

		pager.setOnPageChangeListener(this);

		// Moves the pager to the stored theme and sets the arrows; it runs after setAdapter so
		// setCurrentItem has pages to move to.
		showSelectedPage();

		// Replaces all six models with new ones, so view references on the previous models are
		// lost until instantiateItem sets them on the new ones.
		initPages();
		updateSaveButton();
	}

	@Override
	public void onClick(View view) {
		if (view == save) {
			// Stores and applies the visible theme only if it differs from the stored one, then
			// leaves the page.
			applySelectedTheme();
			HalfPriceAndroidClientActivity.getInstance().moreManager.goBack();
		} else if (view == cancel) {
			// Returns the pager to the stored theme before leaving, so the next visit starts
			// there.
			showSelectedPage();
			HalfPriceAndroidClientActivity.getInstance().moreManager.goBack();
		} else if (view.getId() == R.id.read_more) {
			HalfPriceAndroidClientActivity.getInstance().moreManager.showReadMore(TAG);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		// hide navigation if first or last
		switch (arg0) {
			case 0:
				previousLL.setVisibility(View.INVISIBLE);
				nextLL.setVisibility(View.VISIBLE);
				updateSaveButton();
				break;
			case 1:
				previousLL.setVisibility(View.VISIBLE);
				nextLL.setVisibility(View.VISIBLE);
				updateSaveButton();
				break;
			case 2:
				previousLL.setVisibility(View.VISIBLE);
				nextLL.setVisibility(View.VISIBLE);
				updateSaveButton();
				break;
			case 3:
				previousLL.setVisibility(View.VISIBLE);
				nextLL.setVisibility(View.VISIBLE);
				updateSaveButton();
				break;
			case 4:
				previousLL.setVisibility(View.VISIBLE);
				nextLL.setVisibility(View.VISIBLE);
				updateSaveButton();
				break;
			case 5:
				previousLL.setVisibility(View.VISIBLE);
				nextLL.setVisibility(View.INVISIBLE);
				updateSaveButton();
				break;
			default:
				break;
		}

	}

	/**
	 * Each position 0 to 5 matches its array index, and each model gets a drawable ID and a
	 * display name.
	 */
	private static void initPages() {
		pages[0] = new DesignPageModel(0, 2131232035, "Voopee Red");
		pages[1] = new DesignPageModel(1, 2131232032, "Charcoal");
		pages[2] = new DesignPageModel(2, 2131232033, "Bubblegum");
		pages[3] = new DesignPageModel(3, 2131232034, "Sky Blue");
		pages[4] = new DesignPageModel(4, 2131232036, "Galactic Purple");
		pages[5] = new DesignPageModel(5, 2131232037, "Green Tea");
	}

	/** The arrows beside the pager: the next or the previous theme, as a swipe shows it. */
	@OnClick(R.id.next_button_layout)
	void showNextPage() {
		// ViewPager clamps the index to its page range, so these do nothing past the first or last
		// page.
		pager.setCurrentItem(pager.getCurrentItem() + 1);
	}

	@OnClick(R.id.previous_button_layout)
	void showPreviousPage() {
		pager.setCurrentItem(pager.getCurrentItem() - 1);
	}

	/** Back from the page: the pager shows again the theme that is stored. */
	public final void reset() {
		showSelectedPage();
	}

	/**
	 * Reads the stored index twice: once to pick the model and once to choose the case.
	 */
	public final void showSelectedPage() {
		try {
			// An index outside 0 to 5 throws here, and the catch falls back to page 0.
			DesignPageModel page = pages[Common.getInstance().getThemeIndex()];

			switch (Common.getInstance().getThemeIndex()) {
				case 0:
					pager.setCurrentItem(0);

					// Null until the adapter has inflated that page.
					if (page.selectedLayout != null) {
						page.selectedLayout.setVisibility(View.VISIBLE);
					}
					previousLL.setVisibility(View.INVISIBLE);
					nextLL.setVisibility(View.VISIBLE);

					break;

				case 1:
					pager.setCurrentItem(1);

					if (page.selectedLayout != null) {
						page.selectedLayout.setVisibility(View.VISIBLE);
					}
					previousLL.setVisibility(View.VISIBLE);
					nextLL.setVisibility(View.VISIBLE);

					break;

				case 2:
					pager.setCurrentItem(2);

					if (page.selectedLayout != null) {
						page.selectedLayout.setVisibility(View.VISIBLE);
					}
					previousLL.setVisibility(View.VISIBLE);
					nextLL.setVisibility(View.VISIBLE);

					break;

				case 3:
					pager.setCurrentItem(3);

					if (page.selectedLayout != null) {
						page.selectedLayout.setVisibility(View.VISIBLE);
					}
					previousLL.setVisibility(View.VISIBLE);
					nextLL.setVisibility(View.VISIBLE);

					break;

				case 4:
					pager.setCurrentItem(4);

					if (page.selectedLayout != null) {
						page.selectedLayout.setVisibility(View.VISIBLE);
					}
					previousLL.setVisibility(View.VISIBLE);
					nextLL.setVisibility(View.VISIBLE);

					break;

				case 5:
					pager.setCurrentItem(5);

					if (page.selectedLayout != null) {
						page.selectedLayout.setVisibility(View.VISIBLE);
					}
					previousLL.setVisibility(View.VISIBLE);
					nextLL.setVisibility(View.INVISIBLE);

					break;
				default:
					break;
			}
		} catch (Exception e) {
			// For example, a stored index of 6 throws ArrayIndexOutOfBoundsException and ends with
			// page 0 shown and index 0 stored.
			pager.setCurrentItem(0);
			previousLL.setVisibility(View.INVISIBLE);
			nextLL.setVisibility(View.VISIBLE);
			Common.getInstance().setThemeIndex(0);
		}
	}

	private static boolean isSelectedTheme(int position) {
		// Compares against the stored index, not the visible page.
		return Common.getInstance().getThemeIndex() == position;
	}

	/**
	 * Method will not only check the clicked theme but also apply the
	 * background theme
	 */
	public static void applySelectedTheme() {
		Log.i("applySelectedTheme",
				"pager.getCurrentItem()::" + pager.getCurrentItem());
		int selectedTheme = Common.getInstance().getThemeIndex();
		// For example, stored 2 with the pager on 4 stores 4 and reapplies the theme, while the
		// pager on 2 changes nothing. The method is static so ApplyThemeRunnable can call it.
		switch (pager.getCurrentItem()) {
			case 0:
				if (selectedTheme != 0) {
					Common.getInstance().setThemeIndex(0);
					applyTheme();
				}
				break;

			case 1:
				if (selectedTheme != 1) {
					Common.getInstance().setThemeIndex(1);
					applyTheme();
				}
				break;

			case 2:
				if (selectedTheme != 2) {
					Common.getInstance().setThemeIndex(2);
					applyTheme();
				}
				break;

			case 3:
				if (selectedTheme != 3) {
					Common.getInstance().setThemeIndex(3);
					applyTheme();
				}
				break;

			case 4:
				if (selectedTheme != 4) {
					Common.getInstance().setThemeIndex(4);
					applyTheme();
				}
				break;
			case 5:
				if (selectedTheme != 5) {
					Common.getInstance().setThemeIndex(5);
					applyTheme();
				}
				break;
			default:
				break;
		}
	}


	private static void applyTheme() {
		ThemeUtils.applyTheme(HalfPriceAndroidClientActivity.getInstance());
		// Static flag on the activity, set after every applied theme.
		HalfPriceAndroidClientActivity.themeChanged = true;
	}

	static class DesignPageAdapter extends PagerAdapter {

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes ViewPager destroy and re-create every page on
			// notifyDataSetChanged.
			return POSITION_NONE;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Releases the view through OptimizedDialog before removing it from the pager.
			OptimizedDialog.releaseView((View) object);
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			// Always six, the size of pages.
			return pages.length;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the page view itself as the key object, so identity is
			// enough.
			return arg0 == arg1;
		}

		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			// Uses the static inflater set in init, so init must have run before the pager builds
			// pages.
			View view = inflater.inflate(2131427587, container, false);

			final DesignPageModel model = pages[position];

			layout = view.findViewById(R.id.selected_theme_ll);

			ImageView image = view.findViewById(R.id.theme_image);

			TextView topTitle = view.findViewById(R.id.top_theme_name);
			TextView bottomTitle = view.findViewById(R.id.bottom_theme_name);

			// Every page starts with its marker hidden; when the stored theme is also the pager's
			// current page, that theme's marker is shown, e.g. stored 3 with the pager on 3.
			layout.setVisibility(View.GONE);

			model.selectedLayout = layout;
			model.image = image;
			model.title = topTitle;
			int selectedThemeCurrent = Common.getInstance().getThemeIndex();
			if (selectedThemeCurrent == pager.getCurrentItem()) {
				pages[selectedThemeCurrent].selectedLayout.setVisibility(View.VISIBLE);
			}

			image.setImageResource(model.imageRes);
			topTitle.setText(model.name);
			bottomTitle.setText(model.name);

			container.addView(view, 0);

			return view;
		}
	}

	private void updateSaveButton() {
		// Save is enabled only while the visible page differs from the stored theme; the two text
		// colours are raw resource IDs.
		if (Common.getInstance().getThemeIndex() != pager.getCurrentItem()) {
			save.setEnabled(true);
			save.setTextColor(getResources().getColor(2131099674));
		} else {
			save.setEnabled(false);
			save.setTextColor(getResources().getColor(2131099835));
		}
	}

	@Override
	public void onPageSelected(int position) {
		// The new page's marker shows only when it is the stored theme, and the other pages'
		// markers are hidden; each is null-checked because pages not yet inflated have no layout.
		switch (position) {
			case 0:
				if (pages[0].selectedLayout != null) {
					if (isSelectedTheme(0)) {
						pages[0].selectedLayout.setVisibility(View.VISIBLE);
					} else {
						pages[0].selectedLayout.setVisibility(View.GONE);
					}
				}
				if (pages[1].selectedLayout != null) {
					pages[1].selectedLayout.setVisibility(View.GONE);
				}
				if (pages[2].selectedLayout != null) {
					pages[2].selectedLayout.setVisibility(View.GONE);
				}
				if (pages[3].selectedLayout != null) {
					pages[3].selectedLayout.setVisibility(View.GONE);
				}
				if (pages[4].selectedLayout != null) {
					pages[4].selectedLayout.setVisibility(View.GONE);
				}
				break;
			case 1:
				if (pages[1].selectedLayout != null) {
					if (isSelectedTheme(1)) {
						pages[1].selectedLayout.setVisibility(View.VISIBLE);
					} else {
						pages[1].selectedLayout.setVisibility(View.GONE);
					}
				}
				if (pages[0].selectedLayout != null) {
					pages[0].selectedLayout.setVisibility(View.GONE);
				}
				if (pages[2].selectedLayout != null) {
					pages[2].selectedLayout.setVisibility(View.GONE);
				}
				if (pages[3].selectedLayout != null) {
					pages[3].selectedLayout.setVisibility(View.GONE);
				}
				if (pages[4].selectedLayout != null) {
					pages[4].selectedLayout.setVisibility(View.GONE);
				}
				if (pages[5].selectedLayout != null) {
					pages[5].selectedLayout.setVisibility(View.GONE);
				}
				break;
			case 2:
				if (pages[2].selectedLayout != null) {
					if (isSelectedTheme(2)) {
						pages[2].selectedLayout.setVisibility(View.VISIBLE);
					} else {
						pages[2].selectedLayout.setVisibility(View.GONE);
					}
				}
				if (pages[0].selectedLayout != null) {
					pages[0].selectedLayout.setVisibility(View.GONE);
				}
				if (pages[1].selectedLayout != null) {
					pages[1].selectedLayout.setVisibility(View.GONE);
				}
				if (pages[3].selectedLayout != null) {
					pages[3].selectedLayout.setVisibility(View.GONE);
				}
				if (pages[4].selectedLayout != null) {
					pages[4].selectedLayout.setVisibility(View.GONE);
				}
				if (pages[5].selectedLayout != null) {
					pages[5].selectedLayout.setVisibility(View.GONE);
				}
				break;
			case 3:
				if (pages[3].selectedLayout != null) {
					if (isSelectedTheme(3)) {
						pages[3].selectedLayout.setVisibility(View.VISIBLE);
					} else {
						pages[3].selectedLayout.setVisibility(View.GONE);
					}
				}
				if (pages[0].selectedLayout != null) {
					pages[0].selectedLayout.setVisibility(View.GONE);
				}
				if (pages[1].selectedLayout != null) {
					pages[1].selectedLayout.setVisibility(View.GONE);
				}
				if (pages[2].selectedLayout != null) {
					pages[2].selectedLayout.setVisibility(View.GONE);
				}
				if (pages[4].selectedLayout != null) {
					pages[4].selectedLayout.setVisibility(View.GONE);
				}
				if (pages[5].selectedLayout != null) {
					pages[5].selectedLayout.setVisibility(View.GONE);
				}
				break;
			case 4:
				if (pages[4].selectedLayout != null) {
					if (isSelectedTheme(4)) {
						pages[4].selectedLayout.setVisibility(View.VISIBLE);
					} else {
						pages[4].selectedLayout.setVisibility(View.GONE);
					}
				}
				if (pages[0].selectedLayout != null) {
					pages[0].selectedLayout.setVisibility(View.GONE);
				}
				if (pages[1].selectedLayout != null) {
					pages[1].selectedLayout.setVisibility(View.GONE);
				}
				if (pages[2].selectedLayout != null) {
					pages[2].selectedLayout.setVisibility(View.GONE);
				}
				if (pages[3].selectedLayout != null) {
					pages[3].selectedLayout.setVisibility(View.GONE);
				}
				if (pages[5].selectedLayout != null) {
					pages[5].selectedLayout.setVisibility(View.GONE);
				}
				break;
			case 5:
				if (pages[5].selectedLayout != null) {
					if (isSelectedTheme(5)) {
						pages[5].selectedLayout.setVisibility(View.VISIBLE);
					} else {
						pages[5].selectedLayout.setVisibility(View.GONE);
					}
				}
				if (pages[0].selectedLayout != null) {
					pages[0].selectedLayout.setVisibility(View.GONE);
				}
				if (pages[1].selectedLayout != null) {
					pages[1].selectedLayout.setVisibility(View.GONE);
				}
				if (pages[2].selectedLayout != null) {
					pages[2].selectedLayout.setVisibility(View.GONE);
				}
				if (pages[3].selectedLayout != null) {
					pages[3].selectedLayout.setVisibility(View.GONE);
				}
				if (pages[4].selectedLayout != null) {
					pages[4].selectedLayout.setVisibility(View.GONE);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Holds a DesignView; run hides its bgSplash, applies the visible theme, then refreshes the
	 * activity's menu, views and toolbar.
	 */
	public static class ApplyThemeRunnable implements Runnable {

		final DesignView view;


		public ApplyThemeRunnable(DesignView designView) {
			super();
			view = designView;
		}

		@Override
		public void run() {
			// bgSplash is set by DesignView_ViewBinding, so the DesignView must have been bound
			// first.
			view.bgSplash.setVisibility(View.GONE);
			DesignView.applySelectedTheme();
			HalfPriceAndroidClientActivity activity = HalfPriceAndroidClientActivity.getInstance();
			// Without a contentFrame, the theme is still stored and applied, but the activity is
			// not refreshed.
			if(activity.contentFrame != null) {
				activity.supportInvalidateOptionsMenu();
				activity.moreManager.refreshViews();
				if(activity.overlayView != null) {
					activity.overlayView.setVisibility(View.GONE);
				}

				if(activity.toolbar == null) {
					activity.supportInvalidateOptionsMenu();
				}

				// The selected tab is set to 1 before the toolbar is reset, shown and refreshed.
				activity.selectedTab = 1;
				ToolbarManager toolbarManager = activity.toolbarManager;
				toolbarManager.reset();
				toolbarManager.toolbar.setVisibility(View.VISIBLE);
				activity.refreshToolbar();
				activity.applyThemeColors();
			}
		}

	}
}
