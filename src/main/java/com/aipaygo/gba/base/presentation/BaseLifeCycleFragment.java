/*
 * Creates a presenter once and attaches it with a fresh router on every onCreate, then detaches it
 * in onDestroy. It inflates the layout chosen by BaseLifeCycleLayouts and binds views through
 * ButterKnife. Two flags track state: viewReady holds between onViewCreated and onDestroyView, and
 * pageVisible mirrors the pager's user-visible hint. setUserVisibleHint calls onPageVisible only
 * when the hint turns true while the view exists.
 */
package com.aipaygo.gba.base.presentation;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.Unbinder;
import ehorizon.ph.base.presentation.BaseLifeCycleLayouts;
import ehorizon.ph.base.presentation.BasePresenter;
import ehorizon.ph.base.presentation.BasePresenterFactory;
import ehorizon.ph.base.presentation.BaseRouter;

/**
 * A page with a presenter made by createPresenterFactory. Its layout is the layout named after the
 * class in snake case; its views are bound with ButterKnife. As a page of a ViewPager it learns
 * when it is shown (onPageVisible).
 */
public abstract class BaseLifeCycleFragment<P extends BasePresenter> extends Fragment {

    public P presenter;
    private Unbinder unbinder;
    private boolean viewReady;
    private boolean pageVisible;

    @NonNull
    protected abstract BasePresenterFactory<P> createPresenterFactory();

    @NonNull
    protected abstract BaseRouter createRouter();

    /** Loads the page again. */
    public void reload() {
    }

    /** The page became the one shown. */
    protected void onPageVisible() {
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A presenter already set in this field when onCreate runs is kept, so the factory only
        // runs while the field is null.
        if (presenter == null) {
            presenter = createPresenterFactory().createPresenter();
        }
        // The router is created anew on each onCreate and passed along with the view; the matching
        // detachView is in onDestroy.
        presenter.attachView(this, createRouter());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(BaseLifeCycleLayouts.layoutOf(this), container, false);
        // The unbinder is kept so onDestroyView can release this view's bindings before another
        // view is made.
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewReady = true;
    }

    public boolean isViewReady() {
        // Both checks are needed: viewReady is cleared in onDestroyView, and getView() is null
        // before onCreateView returns and after the view is gone.
        return viewReady && getView() != null;
    }

    public boolean isPageVisible() {
        // A fragment with no parent fragment counts as visible whenever it is shown, even if no
        // pager ever set the hint; a nested page relies on the hint alone.
        return pageVisible || (getParentFragment() == null && isVisible());
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The flag is stored even when the view is not ready, so a hint that arrives before
        // onViewCreated sets pageVisible but triggers no onPageVisible.
        pageVisible = isVisibleToUser;
        if (isVisibleToUser && isViewReady()) {
            onPageVisible();
        }
    }

    @Override
    public void onDestroyView() {
        // Cleared first so isViewReady reports false while the bindings are torn down.
        viewReady = false;
        if (unbinder != null) {
            unbinder.unbind();
            unbinder = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Detaching happens here rather than in onDestroyView, so the presenter stays attached
        // while the view is recreated.
        if (presenter != null) {
            presenter.detachView();
        }
        super.onDestroy();
    }
}
