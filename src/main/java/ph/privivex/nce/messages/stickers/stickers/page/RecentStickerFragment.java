/*
 * Shows recently used stickers in a three-column grid inside StickerDialog and sends a sticker on
 * tap. loadStickers queries the recent stickers table on the io scheduler, maps it with
 * RecentStickersCursorFunction and hands the result to the presenter's consumers, while this
 * fragment observes getRecentLiveData and puts each list into the adapter. Sending goes through
 * presenter.startSending, and the presenter's sender template answers isSending and sendSticker.
 */
package ph.privivex.nce.messages.stickers.stickers.page;

import android.arch.lifecycle.Observer;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.view.View;

import butterknife.BindView;

import com.aipaygo.gba.base.presentation.BaseLifeCycleFragment;

import ehorizon.ph.base.presentation.BasePresenterFactory;
import ehorizon.ph.base.presentation.BaseRouter;
import ehorizon.ph.base.utils.SpaceItemsDecoration;
import ehorizon.ph.base.widget.GridRecyclerView;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.Callable;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.client.model.Room;
import ph.privivex.nce.database.RecentEmoticonsTable;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.messages.stickers.stickers.StickerDialog;
import ph.privivex.nce.messages.stickers.stickers.StickerPresenter;
import ph.privivex.nce.messages.stickers.stickers.RecentStickersConsumer;
import ph.privivex.nce.messages.stickers.stickers.RecentStickersErrorConsumer;
import ph.privivex.nce.messages.stickers.stickers.RecentStickersCursorFunction;
import ph.privivex.nce.messages.stickers.stickers.StickerPresenterFactory;
import ph.privivex.nce.messages.stickers.stickers.StickerRouter;
import ph.privivex.nce.messages.stickers.stickers.StickerView;
import ph.privivex.nce.messages.stickers.stickers.adapter.StickerRecentRecyclerViewAdapter;
import ph.privivex.nce.messages.stickers.stickers.listener.OnItemClickListener;
import ph.privivex.nce.messages.stickers.stickers.widget.EmptyView;
import ph.privivex.nce.moods.view.activity.MoodsPostActivity;

public class RecentStickerFragment extends BaseLifeCycleFragment<StickerPresenter> implements StickerView, OnItemClickListener<Object> {
    @BindView(R.id.rvStickers)
    public GridRecyclerView rvStickers;
    @BindView(R.id.empty_view)
    public EmptyView mEmptyView;
    /**
     * Created in onViewCreated; the observer skips updates while it is null.
     */
    private StickerRecentRecyclerViewAdapter adapter;

    @Override
    public void onResume() {
        super.onResume();
        // Pages that are not visible load through onPageVisible instead.
        if (isPageVisible()) {
            loadStickers();
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setRetainInstance(true);
        // Unlike the saved-sticker page, nothing here makes the empty view visible again.
        mEmptyView.setVisibility(View.GONE);

        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 3);
        rvStickers.addItemDecoration(new SpaceItemsDecoration());
        rvStickers.setLayoutManager(gridLayoutManager);
        // Only a click listener is passed, so this page has no long-press selection.
        adapter = new StickerRecentRecyclerViewAdapter(this);
        rvStickers.setAdapter(adapter);
    }

    @Override
    protected void onPageVisible() {
        loadStickers();
    }

    @Override
    protected BasePresenterFactory<StickerPresenter> createPresenterFactory() {
        return new StickerPresenterFactory(getContext());
    }

    @Override
    public void closeDialog() {
        ((StickerDialog) getParentFragment()).dismiss();
    }

    @Override
    public void showMessage(int id) {
        // The snackbar parent is the mood post screen's parent inside MoodsPostActivity, and the
        // main activity's content frame otherwise.
        SnackBarManager.show(getContext() instanceof MoodsPostActivity ? MoodsPostActivity.getInstance().parent
                : HalfPriceAndroidClientActivity.getInstance().contentFrame, id);
    }

    /**
     * A tap sends at once with the id as received; unlike the saved-sticker page, it does not
     * record the sticker as recent here.
     */
    @Override
    public void onItemClick(Object id) {
        //it mean someone selected sticker
        presenter.startSending(getContext(), id);
    }

    @NonNull
    @Override
    protected BaseRouter createRouter() {
        return new StickerRouter.StickerRouterImpl();
    }

    public void loadStickers() {
        StickerPresenter stickerPresenter = presenter;
        // The query and mapping run on the io scheduler and results arrive on the main thread; the
        // disposable joins the presenter's list.
        stickerPresenter.disposables.add(Flowable.fromCallable(new Callable() {
                    @Override
                    public Object call() throws Exception {
                        return RecentEmoticonsTable.getRecentStickers();
                    }
                }).map(new RecentStickersCursorFunction(stickerPresenter))
                .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .subscribe(new RecentStickersConsumer(stickerPresenter), new RecentStickersErrorConsumer(stickerPresenter)));

        // Each call replaces the previous observer. The list is handed to the adapter as-is, and
        // the empty view stays hidden even for an empty list.
        presenter.getRecentLiveData().removeObservers(this);
        presenter.getRecentLiveData().observe(this, new Observer() {
            @Override
            public void onChanged(@Nullable Object o) {
                List stickers = (List) o;
                if (adapter == null) return;
                // The new list replaces the adapter's items, and the whole grid is redrawn.
                adapter.items = stickers;
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Passes an existing room to the shared sender template, with no forced error.
     */
    public void sendSticker(Room room, String groupThreadId, String address) {
        presenter.getSenderTemplate().sendSticker(room, groupThreadId, false, address);
    }

    /**
     * True while the template has a room request pending.
     */
    public boolean isSending() {
        return presenter.getSenderTemplate().sending;
    }
}
