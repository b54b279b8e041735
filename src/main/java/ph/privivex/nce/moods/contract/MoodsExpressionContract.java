/*
 * Paired callbacks for an emote: View and Action each have a success, a failure and a removal
 * method, and every one of them takes a position and the MoodsEmoteResponse.
 */
package ph.privivex.nce.moods.contract;

import ph.privivex.nce.moods.model.MoodsEmoteResponse;

public interface MoodsExpressionContract {

    interface View {

        /**
         * Only the success callbacks carry the emote id as well.
         */
        void onEmoteSuccess(int position, MoodsEmoteResponse emoteResponse, String emoteId);

        void onEmoteError(int position, MoodsEmoteResponse emoteResponse);

        void onEmoteRemoved(int position, MoodsEmoteResponse emoteResponse);
    }

    interface Action {

        void onEmoteSent(int position, MoodsEmoteResponse emoteResponse, String emoteId);

        void onEmoteFailed(int position, MoodsEmoteResponse emoteResponse);

        void onEmoteCleared(int position, MoodsEmoteResponse emoteResponse);
    }
}
