package ph.privivex.nce.moods.service;

import ph.privivex.nce.moods.model.MoodsAssignmentModel;
import ph.privivex.nce.moods.model.MoodsScalingResultModel;

import rx.functions.Func2;

/**
 * Joins the file id the store assigned with the prepared file.
 */
class MoodsFileUploadServiceImpl$1$3 implements Func2<MoodsAssignmentModel, MoodsScalingResultModel, MoodsScalingResultModel> {

    final MoodsFileUploadServiceImpl$1 this$1;

    MoodsFileUploadServiceImpl$1$3(MoodsFileUploadServiceImpl$1 this$1) {
        this.this$1 = this$1;
    }

    @Override
    public MoodsScalingResultModel call(MoodsAssignmentModel assignment, MoodsScalingResultModel scalingResult) {
        if (scalingResult != null) {
            scalingResult.setAssignment(assignment);
        }
        return scalingResult;
    }
}
