package ph.privivex.nce.contacts;

/**
 * Opens the contact profile for the query through the fragment's people manager.
 */
public class MultiContactView_$5 implements Runnable {

	 final MultiContactView_ fragment;
	
	 final String query;
	
	public MultiContactView_$5(MultiContactView_ fragment, final String query) {
		this.fragment = fragment;
		this.query = query;
	}

	@Override
    public void run() {
    	fragment.peopleManager.showContactProfile(query);
    }
	
}
