package ph.privivex.nce.moods.service;

import android.content.Context;

import ph.privivex.nce.moods.model.MoodsFileToUploadModel;
import ph.privivex.nce.moods.model.MoodsUploadResultModel;
import ph.privivex.nce.moods.presenter.MoodsUploadResultCallback;

import rx.Observable;
import rx.functions.Func1;

class MoodsFileUploadServiceImpl$1 implements Func1 {

        final Context context;
        final MoodsFileUploadServiceImpl this$0;
        final long val$mmsId;
        final String val$serverUrl;
        final MoodsUploadResultCallback val$callback;

        MoodsFileUploadServiceImpl$1(MoodsFileUploadServiceImpl moodsFileUploadServiceImpl,
                final String serverUrl, final Context context, final long mmsId,
                final MoodsUploadResultCallback callback) {

            this.this$0 = moodsFileUploadServiceImpl;
            this.val$serverUrl = serverUrl;
            this.context = context;
            this.val$mmsId = mmsId;
            this.val$callback = callback;
        }

        @Override
        public Object call(Object moodsFileToUploadModel) {
            return uploadModel((MoodsFileToUploadModel) moodsFileToUploadModel);
        }

        private Observable<MoodsUploadResultModel> uploadModel(MoodsFileToUploadModel moodsFileToUploadModel) {
        	try {

        		String mimeType = moodsFileToUploadModel.getMimeType();
        		String path = moodsFileToUploadModel.getPath();

        		boolean hasThumbnail;

        		if (mimeType != null && mimeType.contains("video")) {
        			hasThumbnail = true;
        		} else {
        			hasThumbnail = false;
        		}

        		int parts;
        		Observable observable;

        		parts = ((hasThumbnail) ? 2 : 1);

        		new StringBuilder("MoodsFileToUploadModel :: ").append(path).append(" hasThumbNail :: ").append(hasThumbnail);
        		if (parts == 1) {
        			observable = Observable.zip(this$0.requestFileAssignment(val$serverUrl, moodsFileToUploadModel),
        					MoodsFileUploadServiceImpl.buildScalingResult(context, moodsFileToUploadModel, val$mmsId),
        					new MoodsFileUploadServiceImpl$1$3(this));
        		} else {
        			observable = Observable.zip(this$0.requestFileAssignment(val$serverUrl, moodsFileToUploadModel),
        					MoodsFileUploadServiceImpl.buildScalingResult(context, moodsFileToUploadModel, val$mmsId),
        					MoodsFileUploadServiceImpl.buildThumbnailResult(context, moodsFileToUploadModel, val$mmsId),
        					new MoodsFileUploadServiceImpl$1$4(this));
        		}

        		observable = observable.flatMap(new MoodsFileUploadServiceImpl$1$2(this));
        		observable = observable.flatMap(new MoodsFileUploadServiceImpl$1$1(this, moodsFileToUploadModel));
        		return observable;

        	} catch (Throwable error) {
        		Observable observable = Observable.error(error);
        		return observable;
        	}
        }

}
