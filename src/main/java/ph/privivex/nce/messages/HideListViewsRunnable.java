/*
 * Runnable that sets the status text and the RecyclerView of the given messages fragment to GONE,
 * reading both fields only when it runs.
 */
package ph.privivex.nce.messages;

import android.view.View;

public class HideListViewsRunnable implements Runnable
{
    final MessagesThreadView view;

    public HideListViewsRunnable(final MessagesThreadView view)
    {
        this.view = view;
    }

    @Override
    public void run()
    {
        view.statusText.setVisibility(View.GONE);
        view.recyclerView.setVisibility(View.GONE);
    }
}
