package ph.privivex.nce.moods.service;

import ph.privivex.nce.moods.contract.MoodsGroupInfoContract;
import ph.privivex.nce.moods.model.MoodsUpdateGroupResponse;

import rx.Observer;

/**
 * Answer to changing a group.
 */
public class MoodsServiceImpl$26 implements Observer<MoodsUpdateGroupResponse> {

    final MoodsServiceImpl this$0;
    final MoodsGroupInfoContract.Action val$presenter;

    public MoodsServiceImpl$26(MoodsServiceImpl service, MoodsGroupInfoContract.Action presenter) {
        this.this$0 = service;
        this.val$presenter = presenter;
    }

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable e) {
        val$presenter.showErrorMessage("Error");
    }

    @Override
    public void onNext(MoodsUpdateGroupResponse response) {
        if (response.getStatus() == 200) {
            val$presenter.handleUpdateGroupResponse(response);
        } else {
            val$presenter.showErrorMessage("Error");
        }
    }
}
