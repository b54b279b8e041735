package ph.privivex.nce.messages;

/**
 * Redraws the messages page from the conversations it holds, without querying them again; without
 * the contacts permission that shows the permission screen.
 */
public class ReloadThreadListRunnable implements Runnable {
    final MessagesThreadView threadView;

    public ReloadThreadListRunnable(MessagesThreadView threadView) {
        this.threadView = threadView;
    }

    @Override
    public void run() {
        if (this.threadView != null) {
            this.threadView.reloadThreadList();
        }
    }
}
