/*
 * Base dialog that creates its presenter and attaches itself in onCreate, before any view exists.
 * It then inflates the layout and binds the views, flags the view as ready, and calls
 * observeStickers once the activity is created. Views are unbound in onDestroyView, and the
 * presenter is detached in onDestroy, so the presenter outlives each view.
 */
package ehorizon.ph.base.presentation;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.Unbinder;

/**
 * A dialog screen with a presenter. Its layout is the layout named after the class in snake case
 * (StickerDialog: sticker_dialog); its views are bound with ButterKnife. observeStickers runs once
 * the views and the presenter are ready.
 */
public abstract class BaseFragmentDialog extends DialogFragment {

    /**
     * Public, and set in onCreate; it is null before that.
     */
    public BasePresenter presenter;
    private Unbinder unbinder;
    /**
     * True from onViewCreated until onDestroyView.
     */
    private boolean viewReady;

    /**
     * Called once, in onCreate, to build the presenter.
     */
    @NonNull
    protected abstract BasePresenterFactory<? extends BasePresenter> createPresenterFactory();

    /**
     * Called once, in onCreate, and handed to the presenter along with this dialog.
     */
    @NonNull
    protected abstract BaseRouter createRouter();

    /** Starts loading what the dialog shows. */
    protected void observeStickers() {
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created on every onCreate, so a recreated dialog gets a new presenter.
        presenter = createPresenterFactory().createPresenter();
        presenter.attachView(this, createRouter());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout resource comes from BaseLifeCycleLayouts.layoutOf(this).
        View view = inflater.inflate(BaseLifeCycleLayouts.layoutOf(this), container, false);
        // The Unbinder is kept so the bound view references can be released in onDestroyView.
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewReady = true;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onViewCreated, so subclasses can use bound views and the presenter here.
        observeStickers();
    }

    public boolean isViewReady() {
        // Also checks getView, since the flag alone could be true while the view is gone.
        return viewReady && getView() != null;
    }

    @Override
    public void onDestroyView() {
        // Cleared before the views are unbound, so isViewReady reports false from here on.
        viewReady = false;
        if (unbinder != null) {
            unbinder.unbind();
            unbinder = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Detached only when the fragment itself is destroyed, not when its view is.
        if (presenter != null) {
            presenter.detachView();
        }
        super.onDestroy();
    }
}
