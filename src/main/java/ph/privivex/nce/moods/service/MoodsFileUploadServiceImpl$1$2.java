package ph.privivex.nce.moods.service;

import java.util.List;

import ph.privivex.nce.moods.model.MoodsScalingResultModel;

import rx.Observable;
import rx.functions.Func1;

/**
 * Turns the prepared part, or the parts of a video, into one stream of files to store.
 */
class MoodsFileUploadServiceImpl$1$2 implements Func1<Object, Observable<MoodsScalingResultModel>> {

    final MoodsFileUploadServiceImpl$1 this$1;

    MoodsFileUploadServiceImpl$1$2(MoodsFileUploadServiceImpl$1 this$1) {
        this.this$1 = this$1;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Observable<MoodsScalingResultModel> call(Object parts) {
        if (parts instanceof List) {
            return Observable.from((List<MoodsScalingResultModel>) parts);
        }
        return Observable.just((MoodsScalingResultModel) parts);
    }
}
