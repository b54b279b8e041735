package ph.privivex.nce.moods.service;

import java.util.ArrayList;
import java.util.List;

import ph.privivex.nce.moods.model.MoodsAssignmentModel;
import ph.privivex.nce.moods.model.MoodsScalingResultModel;

import rx.functions.Func3;

/**
 * Joins the file id the store assigned with a video and its still: both are stored under that id,
 * the still first.
 */
class MoodsFileUploadServiceImpl$1$4 implements Func3<MoodsAssignmentModel, MoodsScalingResultModel, MoodsScalingResultModel,
        List<MoodsScalingResultModel>> {

    final MoodsFileUploadServiceImpl$1 this$1;

    MoodsFileUploadServiceImpl$1$4(MoodsFileUploadServiceImpl$1 this$1) {
        this.this$1 = this$1;
    }

    @Override
    public List<MoodsScalingResultModel> call(MoodsAssignmentModel assignment, MoodsScalingResultModel original,
                                              MoodsScalingResultModel thumbnail) {
        List<MoodsScalingResultModel> parts = new ArrayList<>();
        if (thumbnail != null) {
            thumbnail.setAssignment(assignment);
            parts.add(thumbnail);
        }
        if (original != null) {
            original.setAssignment(assignment);
            parts.add(original);
        }
        if (thumbnail == null || original == null) {
            parts.add(null);
        }
        return parts;
    }
}
