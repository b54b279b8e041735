/*
 * Shows a list of help topics; tapping a topic hides the list and shows a scrolling details pane
 * filled with that topic's title, subtitle, body and toolbar title. The back button returns from
 * details to the list when the more manager is in the details state, and otherwise asks the
 * manager to go back. The first visible list row is kept in a static field, so a re-created view
 * scrolls back to it until resetScrollPosition sets it to zero.
 */
package ph.privivex.nce.more;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.customviews.OptimizedFragment;
import ph.privivex.nce.managers.ToolbarManager;
import ph.privivex.nce.more.adapters.HelpAndTutorialsAdapter;

/**
 * Help And Tutorials fragment class.
 *
 */
public class HelpAndTutorialsView extends OptimizedFragment implements View.OnClickListener, AdapterView.OnItemClickListener{

	public ListView listView;
	public ScrollView scrollView;
	private TextView title, subtitle, body;
	private Button back;
	private LinearLayout detailsLayout;

	/**
	 * Static, so the saved row outlives this fragment instance; onPause writes it and onCreateView
	 * reads it.
	 */
	private static int scrollPosition = 0;
	private HelpAndTutorialsAdapter adapter;
	private ToolbarManager toolbarManager;
	String logTag = HelpAndTutorialsView.class.getSimpleName();

	/**
	 * Inflates the help list and the details view.
	 * 
	 * @param inflater LayoutInflater - the layout inflater.
	 * @param container ViewGroup - the container enclosing the fragment.
	 * @param savedInstanceState Bundle - this fragment's saved state.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View v = inflater.inflate(R.layout.fragment_help, container, false);

		listView = (ListView) v.findViewById(R.id.helpTutorialsListView);
		listView.setOnItemClickListener(this);

		scrollView = (ScrollView)v.findViewById(R.id.helpScrollView);
		detailsLayout = (LinearLayout)v.findViewById(R.id.helpDetailsLayout);

		title = (TextView) v.findViewById(R.id.help_view_title);
		subtitle = (TextView) v.findViewById(R.id.help_view_subtitle);
		body = (TextView) v.findViewById(R.id.help_view_body_content);
		
		back = (Button) v.findViewById(R.id.help_back_button); 
		back.setOnClickListener(this);

		adapter = new HelpAndTutorialsAdapter(getActivity());

		listView.setDivider(null);
		listView.setAdapter(adapter);
		// Reopens the list at the row saved by the last onPause, or at the top after a reset.
		listView.setSelection(scrollPosition);

		toolbarManager = new ToolbarManager();
		
		return v;
	}
	
	public static void resetScrollPosition(){
		// The next onCreateView starts the list at the first row.
		scrollPosition = 0;
	}

	@Override
	public void onPause(){
		super.onPause();
		scrollPosition = listView.getFirstVisiblePosition();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id){
		listView.setVisibility(View.GONE);
		// Posted so the scroll runs from the message queue after the visibility change, and each
		// topic opens at the top rather than where the previous one was left.
		scrollView.post(new Runnable(){
			@Override 
			public void run(){
				scrollView.scrollTo(0, 0);
			}});
		scrollView.setVisibility(View.VISIBLE);
		HalfPriceAndroidClientActivity.getInstance().moreManager.showHelpDetails();
		
		// Positions 0 to 4 map to fixed topics, and their toolbar indexes are not in list order (0
		// uses 25, 1 uses 27, 2 uses 26). Only the about topic gets body text. Any other position
		// switches to details but leaves the previous topic's texts.
		switch(position){
		case 0:
			toolbarManager.setTitleByIndex(25);
			title.setText(R.string.menu_help_about);
			subtitle.setText(R.string.help_about_subtitle);
			body.setText(R.string.help_about_content);
			break;
		case 1:
			toolbarManager.setTitleByIndex(27);
			title.setText(R.string.menu_help_contact_info);
			subtitle.setText(R.string.help_contact_info_subtitle);
			body.setText("");
			break;
		case 2:
			toolbarManager.setTitleByIndex(26);
			title.setText(R.string.menu_help_faqs);
			subtitle.setText(R.string.help_faq_subtitle);
			body.setText("");
			break;
		case 3:
			toolbarManager.setTitleByIndex(28);
			title.setText(R.string.menu_help_ratings_feedback);
			subtitle.setText(R.string.help_ratings_feedback_subtitle);
			body.setText("");
			break;
		case 4:
			toolbarManager.setTitleByIndex(29);
			title.setText(R.string.menu_help_terms_of_service);
			subtitle.setText(R.string.help_terms_of_service_subtitle);
			body.setText("");
			break;
		default:

			break;
		}
	}
	
	@Override
	public void onClick(View v){
		//17 is the help details view
		if (HalfPriceAndroidClientActivity.getInstance().moreManager.state == 17) {
			HalfPriceAndroidClientActivity.getInstance().moreManager.hideHelpDetails();
			listView.setVisibility(View.VISIBLE);
			scrollView.setVisibility(View.GONE);

		} else {
			// Outside the details state, back is handed to the more manager.
			HalfPriceAndroidClientActivity.getInstance().moreManager.goBack();
		}
	}
}
