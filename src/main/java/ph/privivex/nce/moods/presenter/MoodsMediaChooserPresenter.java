/*
 * Collects media-store items for the chooser view: image rows always and, when sortAll is set,
 * video rows as well, each collection ordered newest first. The work runs on the IO scheduler and
 * the finished list reaches showMediaList on the main thread. On failure the error is printed and
 * showMediaList gets an empty list instead.
 */
package ph.privivex.nce.moods.presenter;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;

import ph.privivex.nce.moods.contract.MoodsMediaChooserContract;
import ph.privivex.nce.moods.model.MoodsMediaChooserModel;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func0;
import rx.schedulers.Schedulers;

/**
 * Lists the phone's pictures, and its videos too with sortAll, for the media chooser.
 */
public class MoodsMediaChooserPresenter {

    final MoodsMediaChooserContract.View view;

    public MoodsMediaChooserPresenter(MoodsMediaChooserContract.View view) {
        this.view = view;
    }

    public final Subscription loadMedia(final Context context, final boolean sortAll) {
        // defer runs the content-resolver queries only at subscription, so they happen on the IO
        // thread set by subscribeOn, not on the caller's thread.
        return Observable.defer(new Func0<Observable<ArrayList<MoodsMediaChooserModel>>>() {
            @Override
            public Observable<ArrayList<MoodsMediaChooserModel>> call() {
                ArrayList<MoodsMediaChooserModel> list = new ArrayList<>();
                query(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, list);
                if (sortAll) {
                    // Videos go after all images rather than being interleaved by date, so the
                    // result is images newest first, then videos newest first.
                    query(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, list);
                }
                return Observable.just(list);
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ArrayList<MoodsMediaChooserModel>>() {
                    @Override
                    public void call(ArrayList<MoodsMediaChooserModel> list) {
                        view.showMediaList(list);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        throwable.printStackTrace();
                        view.showMediaList(new ArrayList<MoodsMediaChooserModel>());
                    }
                });
    }

    /**
     * Appends to the caller's list instead of returning a new one, which is how both collections
     * end up in a single list.
     */
    static void query(Context context, Uri collection, ArrayList<MoodsMediaChooserModel> list) {
        Cursor cursor = context.getContentResolver().query(collection,
                new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.MIME_TYPE}, null, null,
                MediaStore.MediaColumns.DATE_ADDED + " DESC");
        // The resolver may return null; that collection is then skipped and list keeps what it
        // already had.
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                MoodsMediaChooserModel model = new MoodsMediaChooserModel();
                // Each item's URI is the collection URI with its _ID appended: id 42 gives the
                // collection URI followed by /42.
                model.setUri(ContentUris.withAppendedId(collection, cursor.getLong(0)).toString());
                model.setMimeType(cursor.getString(1));
                list.add(model);
            }
        } finally {
            // Closing in finally releases the cursor even when reading a row throws.
            cursor.close();
        }
    }
}
