/*
 * A single View callback that receives the media choices as an ArrayList of
 * MoodsMediaChooserModel.
 */
package ph.privivex.nce.moods.contract;

import java.util.ArrayList;

import ph.privivex.nce.moods.model.MoodsMediaChooserModel;

public interface MoodsMediaChooserContract {

    interface View {

        void showMediaList(ArrayList<MoodsMediaChooserModel> list);
    }
}
