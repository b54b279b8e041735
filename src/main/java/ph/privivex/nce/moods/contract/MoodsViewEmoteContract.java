/*
 * View callbacks that deliver emote lists or report an error.
 */
package ph.privivex.nce.moods.contract;

import java.util.List;

import ph.privivex.nce.moods.model.MoodsViewEmoteList;

public interface MoodsViewEmoteContract {

    interface View {

        /**
         * The full list and five filtered lists all arrive in one call, each as a List of
         * MoodsViewEmoteList.
         */
        void showEmoteLists(List<MoodsViewEmoteList> allEmotes, List<MoodsViewEmoteList> heartOnly,
                            List<MoodsViewEmoteList> smileOnly, List<MoodsViewEmoteList> laughOnly,
                            List<MoodsViewEmoteList> sadOnly, List<MoodsViewEmoteList> wowOnly);

        void showError();
    }
}
