/*
 * View callbacks for composing a post: submitting a MoodsContentModel, removing media by position,
 * success or failure, and opening the sticker gallery.
 */
package ph.privivex.nce.moods.contract;

import ph.privivex.nce.moods.model.MoodsContentModel;

public interface MoodsPostContract {

    interface View {

        void submitPost(MoodsContentModel data);

        void onMediaRemoved(int position);

        void showSuccessCreatePost();

        void showFailedCreatePost();

        void openStickerGallery();
    }
}
