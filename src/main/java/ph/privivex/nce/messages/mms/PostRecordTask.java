/*
 * Ends the recording through the recorder's dialog, passing true, and, if that dialog is still
 * showing, shows the too-long message on its view.
 */
package ph.privivex.nce.messages.mms;

import ph.privivex.nce.R;
import ph.privivex.nce.managers.SnackBarManager;

class PostRecordTask implements Runnable {
    final NCEMediaRecorder recorder;
    PostRecordTask(NCEMediaRecorder rc) { recorder = rc; }
    public void run() {
        recorder.dialog.finishRecording(true);
        if (recorder.dialog.isShowing2()) {
            SnackBarManager.show(recorder.dialog.getView(), R.string.too_long);
        }
    }
}
