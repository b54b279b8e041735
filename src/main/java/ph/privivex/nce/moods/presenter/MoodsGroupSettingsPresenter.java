package ph.privivex.nce.moods.presenter;

import ph.privivex.nce.moods.contract.MoodsGroupSettingsContract;

/**
 * The settings screen only edits its model; the group screen sends it.
 */
public class MoodsGroupSettingsPresenter {

    final MoodsGroupSettingsContract.View view;

    public MoodsGroupSettingsPresenter(MoodsGroupSettingsContract.View view) {
        this.view = view;
    }
}
