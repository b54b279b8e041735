package ph.privivex.nce.moods.service;

import ph.privivex.nce.moods.model.MoodsFileToUploadModel;
import ph.privivex.nce.moods.model.MoodsScalingResultModel;
import ph.privivex.nce.moods.model.MoodsUploadResultModel;
import ph.privivex.nce.moods.model.MoodsUploadedFileModel;

import rx.Observable;
import rx.functions.Func1;

/**
 * Stores one prepared file and tells what was stored; a file that could not be prepared ends the
 * upload as failed.
 */
class MoodsFileUploadServiceImpl$1$1 implements Func1<MoodsScalingResultModel, Observable<MoodsUploadResultModel>> {

    final MoodsFileUploadServiceImpl$1 this$1;
    final MoodsFileToUploadModel val$moodsFileToUploadModel;

    MoodsFileUploadServiceImpl$1$1(MoodsFileUploadServiceImpl$1 this$1, MoodsFileToUploadModel moodsFileToUploadModel) {
        this.this$1 = this$1;
        this.val$moodsFileToUploadModel = moodsFileToUploadModel;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Observable<MoodsUploadResultModel> call(final MoodsScalingResultModel scalingResult) {
        Observable<MoodsUploadedFileModel> upload = MoodsFileUploadServiceImpl.uploadScaledFile(this$1.this$0,
                scalingResult, val$moodsFileToUploadModel, this$1.val$callback);
        if (upload == null) {
            return Observable.error(new Throwable("Upload failed!"));
        }
        return upload.map(new Func1<MoodsUploadedFileModel, MoodsUploadResultModel>() {
            @Override
            public MoodsUploadResultModel call(MoodsUploadedFileModel uploadedFileModel) {
                return MoodsFileUploadServiceImpl.buildUploadResult(uploadedFileModel, scalingResult,
                        val$moodsFileToUploadModel, this$1.val$callback);
            }
        });
    }
}
