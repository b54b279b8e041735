/*
 * Shows the user's saved stickers in a three-column grid inside StickerDialog, and sends or
 * selects them on tap. The presenter comes from StickerPresenterFactory. loadStickers reads the
 * stickers table off the main thread and passes the mapped result to the presenter's consumers,
 * and this fragment's observer on getMyStickersLiveData fills the adapter or shows the empty view.
 * While the dialog title is visible a tap sends the sticker; otherwise, and on long press, it
 * toggles selection in the adapter and updates the dialog's selection title.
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
import ph.privivex.nce.database.MyStickerTable;
import ph.privivex.nce.database.RecentEmoticonsTable;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.messages.stickers.stickers.StickerDialog;
import ph.privivex.nce.messages.stickers.stickers.StickerPresenter;
import ph.privivex.nce.messages.stickers.stickers.MyStickersCursorFunction;
import ph.privivex.nce.messages.stickers.stickers.MyStickersConsumer;
import ph.privivex.nce.messages.stickers.stickers.MyStickersErrorConsumer;
import ph.privivex.nce.messages.stickers.stickers.StickerPresenterFactory;
import ph.privivex.nce.messages.stickers.stickers.StickerRouter;
import ph.privivex.nce.messages.stickers.stickers.StickerView;
import ph.privivex.nce.messages.stickers.stickers.adapter.MyStickerRecyclerViewAdapter;
import ph.privivex.nce.messages.stickers.stickers.listener.OnItemClickListener;
import ph.privivex.nce.messages.stickers.stickers.listener.OnLongPressedItemClickListener;
import ph.privivex.nce.messages.stickers.stickers.widget.EmptyView;
import ph.privivex.nce.moods.view.activity.MoodsPostActivity;

public class MyStickerFragment extends BaseLifeCycleFragment<StickerPresenter> implements StickerView, OnItemClickListener, OnLongPressedItemClickListener {
    @BindView(R.id.rvStickers)
    public GridRecyclerView rvStickers;
    @BindView(R.id.empty_view)
    public EmptyView mEmptyView;
    /**
     * Null until onViewCreated; the live-data observer checks for that.
     */
    public MyStickerRecyclerViewAdapter adapter;

    @NonNull
    @Override
    protected BasePresenterFactory<StickerPresenter> createPresenterFactory() {
        return new StickerPresenterFactory(getContext());
    }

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
        // The empty view starts hidden, and only the observer shows it, for an empty list.
        mEmptyView.setVisibility(View.GONE);

        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 3);
        rvStickers.addItemDecoration(new SpaceItemsDecoration());
        rvStickers.setLayoutManager(gridLayoutManager);
        adapter = new MyStickerRecyclerViewAdapter(this, this);
        rvStickers.setAdapter(adapter);
    }

    @Override
    protected void onPageVisible() {
        loadStickers();
    }

    @Override
    public void onItemClick(Object id) {
        // While the dialog title is visible, a tap records the id among the recent stickers and
        // then starts sending it; when the title is hidden, the tap only toggles selection.
        if (((StickerDialog) getParentFragment()).title.getVisibility() == View.VISIBLE) {
            RecentEmoticonsTable.addRecentStickerId((String) id);
            presenter.startSending(getContext(), (String) id);
        } else {
            //it mean someone selected sticker
            adapter.toggleSelection((String) id);
            ((StickerDialog) getParentFragment()).updateSelectionTitle();
        }
    }

    /**
     * A long press toggles the selection and switches the dialog into title mode.
     */
    @Override
    public void onItemLongPressed(Object id) {
        //it mean someone selected sticker
        adapter.toggleSelection((String) id);
        ((StickerDialog) getParentFragment()).setTitleMode(true);
        ((StickerDialog) getParentFragment()).updateSelectionTitle();
    }

    @Override
    public void showMessage(int id) {
        // Snackbars attach to the mood post screen's parent when shown from MoodsPostActivity, and
        // to the main activity's content frame otherwise.
        SnackBarManager.show(getContext() instanceof MoodsPostActivity ? MoodsPostActivity.getInstance().parent
                : HalfPriceAndroidClientActivity.getInstance().contentFrame, id);
    }

    @Override
    public void closeDialog() {
        ((StickerDialog) getParentFragment()).dismiss();
    }

    /**
     * Hands an existing room straight to the shared sender template, with no forced error.
     */
    public void sendSticker(Room room, String groupThreadId, String address) {
        presenter.getSenderTemplate().sendSticker(room, groupThreadId, false, address);
    }

    /**
     * Reflects the template's sending flag, which is true while a room request is pending.
     */
    public boolean isSending() {
        return presenter.getSenderTemplate().sending;
    }

    @NonNull
    @Override
    protected BaseRouter createRouter() {
        return new StickerRouter.StickerRouterImpl();
    }

    public void loadStickers() {
        StickerPresenter stickerPresenter = presenter;
        // subscribeOn puts the table query and mapping on the io scheduler wherever it sits in the
        // chain, and observeOn delivers to the consumers on the main thread; the disposable joins
        // the presenter's list.
        stickerPresenter.disposables.add(Flowable.fromCallable(new Callable() {
                    @Override
                    public Object call() throws Exception {
                        return MyStickerTable.getMyStickers();
                    }
                }).map(new MyStickersCursorFunction(stickerPresenter))
                .observeOn(AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io())
                .subscribe(new MyStickersConsumer(stickerPresenter), new MyStickersErrorConsumer(stickerPresenter)));

        // Each call replaces the observer registered with this fragment as its lifecycle owner.
        // Both onResume and onPageVisible call this method.
        presenter.getMyStickersLiveData().removeObservers(this);
        presenter.getMyStickersLiveData().observe(this, new Observer() {
            @Override
            public void onChanged(@Nullable Object o) {
                List stickers = (List) o;
                new StringBuilder("onChanged: ").append(stickers.toString());
                // Ignores updates that arrive before the adapter exists.
                if (adapter == null) return;
                // An empty list clears the adapter's own list and shows the no-stickers image and
                // message; a non-empty list replaces the adapter's list and hides the empty view.
                if (stickers.isEmpty()) {
                    mEmptyView.setImage(R.drawable.no_stickers);
                    mEmptyView.setMessage(R.string.no_stickers_available);
                    mEmptyView.setVisibility(View.VISIBLE);
                    adapter.stickers.clear();
                    adapter.notifyDataSetChanged();
                } else {
                    adapter.stickers = stickers;
                    adapter.notifyDataSetChanged();
                    mEmptyView.setVisibility(View.GONE);
                }
            }
        });
    }
}
