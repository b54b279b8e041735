package ph.privivex.nce.contacts.adapters;

import android.view.MotionEvent;
import android.view.View;

/**
 * Shows the favourite's cell pressed while the finger is on its photo; the tap itself goes on to
 * the click listener.
 */
class MyPeopleAdapter$1 implements View.OnTouchListener {
	final MyPeopleAdapter adapter;
	final MyPeopleAdapter.MyViewHolder holder;
	final String contactURI;
	final String contactId;

	MyPeopleAdapter$1(MyPeopleAdapter adapter, MyPeopleAdapter.MyViewHolder holder, String contactURI, String contactId) {
		this.adapter = adapter;
		this.holder = holder;
		this.contactURI = contactURI;
		this.contactId = contactId;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				holder.listSelector.setPressed(true);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				holder.listSelector.setPressed(false);
				break;
			default:
				break;
		}
		return false;
	}
}
