/*
 * Shows the emotes on one post in tabs by type, with one tab for all emotes and one per non-empty
 * category. onCreateView binds views, shows the progress bar and injects the presenter with this
 * fragment as the View. onActivityCreated reads the post id and an optional Gson-encoded activity
 * model from the arguments and asks the presenter to load emotes. The presenter answers through
 * showEmoteLists or showError. showEmoteLists builds the tabs, maps each tab index to its list for
 * ExpressionPagerAdapter, and links tab selection to the pager page and the indicator colour.
 */
package ph.privivex.nce.moods.view.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.gson.Gson;

import java.util.List;

import javax.inject.Inject;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.managers.AvatarManager;
import ph.privivex.nce.managers.FabButtonManager;
import ph.privivex.nce.managers.ToolbarManager;
import ph.privivex.nce.moods.adapter.ExpressionPagerAdapter;
import ph.privivex.nce.moods.component.DaggerMoodsViewEmoteComponent;
import ph.privivex.nce.moods.contract.MoodsViewEmoteContract;
import ph.privivex.nce.moods.model.MoodsActivityModel;
import ph.privivex.nce.moods.model.MoodsViewEmoteList;
import ph.privivex.nce.moods.module.MoodsViewEmoteModule;
import ph.privivex.nce.moods.presenter.MoodsViewEmotePresenter;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.moods.view.MoodsManager;

/**
 * The tab and pager structure is rebuilt each time showEmoteLists runs; before that, only the
 * progress bar is visible.
 */
public class ExpressionViewPagerFragment extends Fragment implements MoodsViewEmoteContract.View {
    @BindView(R.id.tab_layout)
    public TabLayout tabLayout;
    String tag = ExpressionViewPagerFragment.class.getSimpleName();
    @BindView(R.id.view_pager)
    ViewPager viewPager;
    @BindView(R.id.progressbar_moods)
    RelativeLayout progressBar;
    @BindView(R.id.error_layout)
    LinearLayout errorLayout;
    @Inject
    public MoodsViewEmotePresenter presenter;
    /**
     * Replaced by a new adapter on every showEmoteLists call.
     */
    public ExpressionPagerAdapter pagerAdapter;
    public String postId;
    /**
     * Null unless the arguments carry a serialized model; it is passed to the pager adapter as is.
     */
    public MoodsActivityModel oldActivityModel;
    private ToolbarManager toolbarManager;
    private FabButtonManager fabButtonManager;
    private AvatarManager avatarManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_expression_view_pager, null, false);
        ButterKnife.bind(this, view);
        // Loading state until the presenter calls showEmoteLists or showError.
        progressBar.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
        setHasOptionsMenu(true);
        fabButtonManager = new FabButtonManager();
        toolbarManager = new ToolbarManager();
        avatarManager = new AvatarManager();

        // dagger boilerplate
        // The module receives this fragment as the contract's View. Injection happens here, before
        // onActivityCreated uses the presenter.
        DaggerMoodsViewEmoteComponent.builder()
                .moodsViewEmoteModule(new MoodsViewEmoteModule(this))
                .build()
                .inject(this);

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without arguments, no load is started and the progress bar stays visible.
        if (getArguments() != null) {
            postId = getArguments().getString("postId");
            presenter.loadEmotes(postId);
            if (getArguments().getString("oldMoodsActivityModel") != null) {
                // The argument holds MoodsActivityModel as JSON, turned back into an object with
                // Gson.
                oldActivityModel = new Gson().fromJson(getArguments().getString("oldMoodsActivityModel"), MoodsActivityModel.class);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses avatar loading; onResume resumes it only under its page and state check, so in
        // other cases it stays paused.
        VoopeeApplication.avatarFetcher.setPauseWork(true);
    }

    /**
     * Static, so it works without a fragment instance; it has the same effect on the avatar
     * fetcher as onPause.
     */
    public static void setScreenLocked() {
        VoopeeApplication.avatarFetcher.setPauseWork(true);
    }

    public static void reset() {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the host activity's toolbar, FAB and pending bar only when currentPage is 4 and
        // the moods manager is in the expressions state.
        if (HalfPriceAndroidClientActivity.getInstance().currentPage == 4) {
            if (HalfPriceAndroidClientActivity.getInstance().moodsManager.state == MoodsManager.STATE_EXPRESSIONS) {
                HalfPriceAndroidClientActivity.getInstance().moodsManager.state = MoodsManager.STATE_EXPRESSIONS;
                Common.getInstance().setupActivity(HalfPriceAndroidClientActivity.getInstance());
                HalfPriceAndroidClientActivity.getInstance().setToolbarTitle(" ");
                HalfPriceAndroidClientActivity.getInstance().setHomeUpMode(true);
                // Keeps the toolbar fixed while the tabbed lists are shown.
                HalfPriceAndroidClientActivity.getInstance().disableToolbarScrolling();
                fabButtonManager.updateFabForState();
                HalfPriceAndroidClientActivity.getInstance().pendingBar.setVisibility(View.GONE);
                VoopeeApplication.avatarFetcher.setPauseWork(false);
            }
        }
    }

    @Override
    public final void showEmoteLists(List<MoodsViewEmoteList> allEmotes, List<MoodsViewEmoteList> heartOnlyList, List<MoodsViewEmoteList> smileOnlyList,
                                     List<MoodsViewEmoteList> laughOnlyList, List<MoodsViewEmoteList> sadOnlyList, List<MoodsViewEmoteList> wowOnlyList) {
        // Clears loading and error views and removes old tabs so a repeated result does not
        // duplicate them.
        progressBar.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
        tabLayout.removeAllTabs();
        // Key is the tab index and value is that tab's list; skipped categories leave no gaps. For
        // example, with no "all" tab, heart 2 and laugh 5 give tabs 0 and 1, mapped to heart and
        // laugh.
        SparseArray<List<MoodsViewEmoteList>> tabList = new SparseArray<>();

        // Only the "all" list is null-checked; the category lists must be non-null.
        if (allEmotes != null && allEmotes.size() > 0) {
            tabLayout.addTab(tabLayout.newTab().setCustomView(R.layout.moods_tab_item).setTag("all"));
            // The tab just added is always the last one, so getTabCount() - 1 is its index.
            TextView tabTitle = (TextView) tabLayout.getTabAt(tabLayout.getTabCount() - 1).getCustomView().findViewById(R.id.tab_title);
            // Shows "All" followed by the count, such as "All 7".
            tabTitle.setText("All" + ((allEmotes.size() > 0) ? " " + allEmotes.size() : ""));
            tabList.put(tabLayout.getTabCount() - 1, allEmotes);
        }

        // Each category tab shows its highlighted icon and only the count, and is tagged so the
        // selection listener can pick a colour.
        if (heartOnlyList.size() > 0) {
            tabLayout.addTab(tabLayout.newTab().setCustomView(R.layout.moods_tab_item).setTag("heart"));
            View customImageView = tabLayout.getTabAt(tabLayout.getTabCount() - 1).getCustomView();
            ((ImageView) customImageView.findViewById(R.id.tab_image)).setImageResource(R.drawable.view_emote_heart_highlighted);
            TextView tabTitle = (TextView) customImageView.findViewById(R.id.tab_title);
            tabTitle.setText((heartOnlyList.size() > 0) ? heartOnlyList.size() + "" : "");
            tabList.put(tabLayout.getTabCount() - 1, heartOnlyList);
        }
        if (smileOnlyList.size() > 0) {
            tabLayout.addTab(tabLayout.newTab().setCustomView(R.layout.moods_tab_item).setTag("smile"));
            View customImageView = tabLayout.getTabAt(tabLayout.getTabCount() - 1).getCustomView();
            ((ImageView) customImageView.findViewById(R.id.tab_image)).setImageResource(R.drawable.view_emote_smile_highlighted);
            TextView tabTitle = (TextView) customImageView.findViewById(R.id.tab_title);
            tabTitle.setText((smileOnlyList.size() > 0) ? smileOnlyList.size() + "" : "");
            tabList.put(tabLayout.getTabCount() - 1, smileOnlyList);
        }
        if (laughOnlyList.size() > 0) {
            tabLayout.addTab(tabLayout.newTab().setCustomView(R.layout.moods_tab_item).setTag("laugh"));
            View customImageView = tabLayout.getTabAt(tabLayout.getTabCount() - 1).getCustomView();
            ((ImageView) customImageView.findViewById(R.id.tab_image)).setImageResource(R.drawable.view_emote_laugh_highlighted);
            TextView tabTitle = (TextView) customImageView.findViewById(R.id.tab_title);
            tabTitle.setText((laughOnlyList.size() > 0) ? laughOnlyList.size() + "" : "");
            tabList.put(tabLayout.getTabCount() - 1, laughOnlyList);
        }
        if (sadOnlyList.size() > 0) {
            tabLayout.addTab(tabLayout.newTab().setCustomView(R.layout.moods_tab_item).setTag("sad"));
            View customImageView = tabLayout.getTabAt(tabLayout.getTabCount() - 1).getCustomView();
            ((ImageView) customImageView.findViewById(R.id.tab_image)).setImageResource(R.drawable.view_emote_sad_highlighted);
            TextView tabTitle = (TextView) customImageView.findViewById(R.id.tab_title);
            tabTitle.setText((sadOnlyList.size() > 0) ? sadOnlyList.size() + "" : "");
            tabList.put(tabLayout.getTabCount() - 1, sadOnlyList);
        }
        if (wowOnlyList.size() > 0) {
            tabLayout.addTab(tabLayout.newTab().setCustomView(R.layout.moods_tab_item).setTag("wow"));
            View customImageView = tabLayout.getTabAt(tabLayout.getTabCount() - 1).getCustomView();
            ((ImageView) customImageView.findViewById(R.id.tab_image)).setImageResource(R.drawable.view_emote_wow_highlighted);
            TextView tabTitle = (TextView) customImageView.findViewById(R.id.tab_title);
            tabTitle.setText((wowOnlyList.size() > 0) ? wowOnlyList.size() + "" : "");
            tabList.put(tabLayout.getTabCount() - 1, wowOnlyList);
        }

        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        // Scrollable mode lets up to six tabs fit without squeezing.
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
        // Every call rebuilds the tabs and registers both listeners again, without clearing earlier
        // listeners.
        pagerAdapter = new ExpressionPagerAdapter(HalfPriceAndroidClientActivity.getInstance(), this, tabList, oldActivityModel);
        if (viewPager.getAdapter() == null) {
            viewPager.setAdapter(pagerAdapter);
        } else {
            viewPager.setAdapter(pagerAdapter);
        }

        // Swiping the pager updates the selected tab; the tab listener below moves the pager the
        // other way.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
                // The tag set when the tab was added selects the indicator colour; the "all" tab
                // uses the theme colour.
                String category = (String) tab.getTag();
                if (category != null && category.equals("all")) {
                    tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(getContext(), Common.getThemeColorRes()));
                }
                if (category != null && category.equals("heart")) {
                    tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(getContext(), R.color.heart));
                }
                if (category != null && category.equals("smile")) {
                    tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(getContext(), R.color.smile));
                }
                if (category != null && category.equals("laugh")) {
                    tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(getContext(), R.color.laugh));
                }
                if (category != null && category.equals("sad")) {
                    tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(getContext(), R.color.sad));
                }
                if (category != null && category.equals("wow")) {
                    tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(getContext(), R.color.wow));
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    @Override
    public final void showError() {
        progressBar.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
    }
}
