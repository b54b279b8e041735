/*
 * Toggles the main activity's contact sheet, waits a quarter second, then shows a string-resource
 * message in a snack bar on the activity's content frame.
 */
package ph.privivex.nce.contacts;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.utils.StringUtils;

public class ContactSheetToggleRunnable implements Runnable
{
    final ContactsProfileView profileView;

    public ContactSheetToggleRunnable(ContactsProfileView view)
    {
        super();
        profileView = view;
    }

    @Override
    public void run()
    {
        HalfPriceAndroidClientActivity.getInstance().toggleContactSheet();

        try
        {
            // The 250 ms sleep blocks the thread that runs this. An interrupt is only printed, and
            // the snack bar still shows.
            Thread.sleep(250L);
        }
        catch(InterruptedException interruptedexception)
        {
            interruptedexception.printStackTrace();
        }
        SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame, StringUtils.getString(2131624278));
    }
}
