package ph.privivex.nce.moods.service;

import ph.privivex.nce.moods.contract.MoodsGroupInfoContract;
import ph.privivex.nce.moods.model.MoodsCreateGroupResponse;

import rx.Observer;

/**
 * Answer to creating a group.
 */
public class MoodsServiceImpl$25 implements Observer<MoodsCreateGroupResponse> {

    final MoodsServiceImpl this$0;
    final MoodsGroupInfoContract.Action val$presenter;
    final String val$name;
    final String val$description;
    final String val$logo;

    public MoodsServiceImpl$25(MoodsServiceImpl service, MoodsGroupInfoContract.Action presenter, String name,
                               String description, String logo) {
        this.this$0 = service;
        this.val$presenter = presenter;
        this.val$name = name;
        this.val$description = description;
        this.val$logo = logo;
    }

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable e) {
        val$presenter.showErrorMessage("Error");
    }

    @Override
    public void onNext(MoodsCreateGroupResponse response) {
        if (response.getStatus() == 200) {
            val$presenter.handleCreateGroupResponse(response, val$name, val$description, val$logo);
        } else {
            val$presenter.showErrorMessage("Error");
        }
    }
}
