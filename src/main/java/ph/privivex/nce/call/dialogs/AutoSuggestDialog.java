/*
 * Shows the dial pad's current number suggestions in a list dialog and calls the number that is
 * tapped. When the fragment is created it takes the dial pad from the activity singleton. The view
 * code reads the dial pad's suggestion list and typed text and hands both to the adapter, and the
 * header shows the count and the typed text. A static field holds the latest instance from
 * newInstance until onDestroy. The dialog listens on the default EventBus from view creation until
 * dismissal and closes on a CLOSE_DIALOGS call event.
 */
package ph.privivex.nce.call.dialogs;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.R;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.Utils;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.call.DialPadView;
import ph.privivex.nce.call.adapters.ContactsSuggestAdapter;
import ph.privivex.nce.client.service.impl.NCECallServiceImpl;
import ph.privivex.nce.customviews.OptimizedDialogFragment;
import ph.privivex.nce.events.CallEvent;
import ph.privivex.nce.utils.PermissionUtils;
import ph.privivex.nce.utils.StringUtils;

public class AutoSuggestDialog extends OptimizedDialogFragment implements AdapterView.OnItemClickListener {


	/**
	 * Set by newInstance and cleared in onDestroy, so getInstance returns null before the first
	 * factory call and after the dialog is destroyed.
	 */
	private static AutoSuggestDialog instance;
	EventBus eventBus;
	Toolbar toolbar;
	ListView listView;
	List<String> numbers;
	String searchText;
	private DialPadView dialPadView;

	/**
	 * Singleton accessor.
	 *
	 * @return the instanced object
	 */
	public static AutoSuggestDialog getInstance() {
		return instance;
	}

	/**
	 * Factory.
	 *
	 * @return a new instance, which also becomes the current one
	 */
	public static AutoSuggestDialog newInstance() {
		instance = new AutoSuggestDialog();
		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The activity singleton and its dial pad must already exist when the fragment is created,
		// because onCreateView reads the suggestions and typed text from this reference.
		dialPadView=HalfPriceAndroidClientActivity.getInstance().dialPadView;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Dialog d = getDialog();
		if (d != null) {
			// The no-title feature has to be requested before the dialog's content is set, which
			// is why it is done here rather than in onStart.
			d.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		}
		View view = inflater.inflate(R.layout.auto_suggest_dialog, container, false);
		toolbar = (Toolbar) view.findViewById(R.id.toolbar);
		setHasOptionsMenu(true);
		eventBus = EventBus.getDefault();
		// Guarded because onCreateView can run again for the same fragment while it is still
		// registered, and EventBus throws when one subscriber is registered twice.
		if (!eventBus.isRegistered(this)) {
			eventBus.register(this);
		}
		// This keeps the dial pad's own list rather than a copy, so adapter positions and the
		// lookups in onItemClick index the same entries.
		numbers = dialPadView.suggestions;
		searchText = dialPadView.dialNumberField.getText().toString();

		headerText = (TextView) view.findViewById(R.id.topBorderText);

		listView = (ListView) view.findViewById(R.id.listView);

		ContactsSuggestAdapter adapter = new ContactsSuggestAdapter(HalfPriceAndroidClientActivity.getInstance(), numbers, searchText);

		// The header reads as count, label and the typed text in quotes; with three suggestions
		// for 0917 it starts with 3 and ends with "0917".
		if (((int) dialPadView.suggestions.size() > 1)) {
			headerText.setText(dialPadView.suggestions.size()+ " " + StringUtils.getString(R.string.str_suggestions) + " \"" + dialPadView.dialNumberField.getText().toString() + "\"");
		} else {
			headerText.setText(dialPadView.suggestions.size()+ " " + StringUtils.getString(R.string.str_suggestions) + " \"" + dialPadView.dialNumberField.getText().toString() + "\"");
		}

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {

			}

			// The header is rebuilt on every scroll callback. Once the first visible row is past
			// the first one and there is more than one row, the plural label is used; otherwise
			// the label follows the count, so a single suggestion gets the singular label.
			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				//update header text based on item visbility
				if(firstVisibleItem >= 1 && totalItemCount > 1) {
					//show header background and text
					headerText.setText(dialPadView.suggestions.size()+ " " + StringUtils.getString(R.string.str_suggestions) + " \"" + dialPadView.dialNumberField.getText().toString() + "\"");

				} else {
					//show text
					if (((int) dialPadView.suggestions.size() > 1)) {
						headerText.setText(dialPadView.suggestions.size() + " "+StringUtils.getString(R.string.str_suggestions)+ " \"" + dialPadView.dialNumberField.getText().toString() + "\"");
					} else {
						headerText.setText(dialPadView.suggestions.size() + " "+StringUtils.getString(R.string.str_suggestion)+ " \"" + dialPadView.dialNumberField.getText().toString() + "\"");
					}
				}
			}
		});
		return view;
	}

	@Override
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public void onStart() {
		super.onStart();
		Dialog d = getDialog();
		if (d != null) {
			// The window is full width and as tall as the screen height less Utils.dpToPx(72). The
			// background is dimmed to 0.3, and the keyboard pans the window instead of resizing
			// it.
			int height = VoopeeApplication.getAppContext().getResources().getDisplayMetrics().heightPixels;
			height -= Utils.dpToPx(72);
			d.getWindow().setDimAmount(0.3f);
			d.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, height);
			d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Both the fragment menu and the toolbar menu are emptied, so the dialog has no menu
		// items; only the navigation button is wired, and it closes the dialog.
		menu.clear();
		toolbar.getMenu().clear();
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AutoSuggestDialog.this.dismiss();
			}
		});
		super.onCreateOptionsMenu(menu, inflater);
	}

	private TextView headerText;

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(CallEvent event) {
		if (event.type == CallEvent.CLOSE_DIALOGS)
			dismiss();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		// Pairs with the registration in onCreateView and runs on every dismissal, including the
		// CLOSE_DIALOGS path.
		eventBus.unregister(this);
		DialPadView.clearDialogOpen();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Drops the static reference so getInstance returns null from here on.
		instance = null;
	}

	@Override
	public void onItemClick(final AdapterView<?> adapterView, View view, final int position, long l) {
		// Without RECORD_AUDIO no call is placed here; the tapped number goes to the permission
		// request together with VIEW_CALL_SCREEN and request code 806.
		if (PermissionUtils.hasPermissions(HalfPriceAndroidClientActivity.getInstance(), Manifest.permission.RECORD_AUDIO)) {
			NCECallServiceImpl.getInstance().makeCall(dialPadView.suggestions.get(position), "");
		} else {
			PermissionUtils.requestPermissionWithMessage(HalfPriceAndroidClientActivity.getInstance(), Manifest.permission.RECORD_AUDIO, getResources().getString(R.string.str_perm_record_audio), 806, PermissionUtils.VIEW_CALL_SCREEN, dialPadView.suggestions.get(position), "");
		}
		// The dialog closes after a tap whichever branch ran.
		dismiss();
	}

	@Override
	public void dismiss() {
		// Exceptions from the base dismiss, such as the IllegalStateException raised once fragment
		// state has been saved, are printed instead of thrown. This lets the event handler and the
		// click handler call dismiss at any point.
		try {
            super.dismiss();
        } catch(Exception e) {
            e.printStackTrace();
        }
	}

}
