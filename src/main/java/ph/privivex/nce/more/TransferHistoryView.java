/*
 * Lists transfer history: when its view is created it reads all rows of the history table into
 * five parallel lists (id, amount, date, type, unread) and hands them to the adapter. After
 * loading rows it marks them all read and clears the badge, so the next unread count is 0. An
 * empty table shows the empty text instead of the list. Back returns to the top-up main screen
 * through the top-up fragment MoreManager holds, and tapping the header opens the read-more page
 * titled "Transfer History".
 */
package ph.privivex.nce.more;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.customviews.OptimizedFragment;
import ph.privivex.nce.database.TransferHistoryTable;
import ph.privivex.nce.more.adapters.TransferHistoryAdapter;
import ph.privivex.nce.utils.Common;

public class TransferHistoryView extends OptimizedFragment implements View.OnClickListener {
    private Button backButton;
    private TopUpManagerFragment topUpFragment;
    private ListView historyList;
    private LinearLayout historyLayout;
    private LinearLayout contentLayout;
    private TextView emptyText;
    private TextView countText;
    private TransferHistoryAdapter historyAdapter;

    private ArrayList<String> ids;
    private ArrayList<String> amounts;
    private ArrayList<String> dates;
    private ArrayList<String> types;
    private ArrayList<String> unreadFlags;

    public TransferHistoryView() {
        // Taken from MoreManager at construction; the back button later uses it to show the top-up
        // main screen.
        topUpFragment = HalfPriceAndroidClientActivity.getInstance().moreManager.topUpManager;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.history_layout, container, false);

        backButton = (Button) rootView.findViewById(R.id.backButton);
        historyList = (ListView) rootView.findViewById(R.id.history_list);
        historyLayout = (LinearLayout) rootView.findViewById(R.id.history_layout);
        contentLayout = (LinearLayout) rootView.findViewById(R.id.contentLayout);
        emptyText = (TextView) rootView.findViewById(R.id.emptyText);
        countText = (TextView) rootView.findViewById(R.id.tv_count);

        backButton.setOnClickListener(this);
        historyLayout.setOnClickListener(this);
        countText.setTextColor(ContextCompat.getColor(getContext(),Common.getThemeColorRes()));

        Cursor cursor = TransferHistoryTable.getAllHistory();
        // message is built but never emitted
        new StringBuilder("history :: ").append(cursor.getCount());

        // With no rows the content is hidden and the empty text shown, and the history is not
        // marked read.
        if(cursor == null || cursor.getCount() == 0) {
            if(cursor!=null) cursor.close();
            contentLayout.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
        }
        else {
            contentLayout.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
            ids = new ArrayList<String>();
            amounts = new ArrayList<String>();
            dates = new ArrayList<String>();
            types = new ArrayList<String>();
            unreadFlags = new ArrayList<String>();

            // Rows are read in cursor order and the five lists share one index, e.g. the first row
            // fills index 0 of each; the cursor is closed after the loop.
            if(cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    new StringBuilder("historyNumber :: ").append(cursor.getString(cursor.getColumnIndex("_id")));
                    ids.add(cursor.getString(cursor.getColumnIndex("_id")));
                    amounts.add(cursor.getString(cursor.getColumnIndex("amount")));
                    dates.add(cursor.getString(cursor.getColumnIndex("date")));
                    types.add(cursor.getString(cursor.getColumnIndex("type")));
                    unreadFlags.add(cursor.getString(cursor.getColumnIndex("unread")));
                    cursor.moveToNext();
                }
                cursor.close();
            }

            historyAdapter = new TransferHistoryAdapter(getActivity(), ids, amounts, dates, types, unreadFlags);
            historyList.setAdapter(historyAdapter);

            // Marked read only after the lists are built, so the adapter still gets each row's
            // unread flag as it was.
            TransferHistoryTable.markAllRead();
            MoreManager.clearBadge();
        }

        return rootView;
    }

    @Override
    public void onClick(View arg0) {
        // Back shows the top-up main screen; the header opens the read-more page titled "Transfer
        // History".
        if(arg0 == backButton) topUpFragment.showMain();
        else if(arg0 == historyLayout) {
            HalfPriceAndroidClientActivity activity = HalfPriceAndroidClientActivity.getInstance();
            activity.moreManager.setReadMoreTitle("Transfer History");
        }
    }
}
