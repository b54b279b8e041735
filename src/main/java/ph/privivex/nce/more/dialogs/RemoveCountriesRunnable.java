/*
 * Pushes the countries chosen in a RemoveCountriesDialog to HalfPriceService as abroad-exception
 * settings, running off the UI thread. It joins the dialog's selectedCountryIsos into one
 * comma-separated string and sets the minimize manager's loader state on the UI thread. It then
 * applies six enabled settings objects carrying that string, in this order: incoming call, SMS and
 * MMS, then outgoing call, SMS and MMS. It sleeps 500 ms between settings calls. With no selected
 * ISO codes it does nothing at all.
 */
package ph.privivex.nce.more.dialogs;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.background.HalfPriceService;
import ph.privivex.nce.more.minimize.IncomingCallAbroadException;
import ph.privivex.nce.more.minimize.IncomingMMSAbroadException;
import ph.privivex.nce.more.minimize.IncomingSMSAbroadException;
import ph.privivex.nce.sip.SipManager;

class RemoveCountriesRunnable implements Runnable {
    /**
     * Held only to read selectedCountryIsos and moreManager; the list is read from this worker
     * thread.
     */
    final RemoveCountriesDialog dialog;

    RemoveCountriesRunnable(RemoveCountriesDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void run() {
        SipManager.getInstance().getHalfPriceService();
        IncomingCallAbroadException incomingCallAbroadException = new IncomingCallAbroadException();
        IncomingSMSAbroadException incomingSMSAbroadException = new IncomingSMSAbroadException();
        IncomingMMSAbroadException incomingMMSAbroadException = new IncomingMMSAbroadException();

        // This second set of objects is passed to the outgoing setters below, even though its
        // types carry Incoming names.
        IncomingCallAbroadException incomingCallAbroadException2 = new IncomingCallAbroadException();
        IncomingSMSAbroadException incomingSMSAbroadException2 = new IncomingSMSAbroadException();
        IncomingMMSAbroadException incomingMMSAbroadException2 = new IncomingMMSAbroadException();

        StringBuffer buffer = new StringBuffer();
        // The size is read once. With 0, no string is built, which also avoids substring(0, -1) on
        // an empty buffer. For ["PH","JP"] the buffer becomes "PH,JP," and countries becomes
        // "PH,JP".
        int size = dialog.selectedCountryIsos.size();
        if (size > 0) {

            for (int x = 0; x < size; x++) {
                buffer.append(dialog.selectedCountryIsos.get(x));
                buffer.append(",");
            }

            // drop the trailing separator
            String countries = buffer.substring(0, buffer.length() - 1);

            // The loader state is changed through runOnUiThread because this code runs on a worker
            // thread.
            HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dialog.moreManager.minimizeManager.loader.setState(2);
                }
            });

            incomingCallAbroadException.enabled = true;
            incomingCallAbroadException.countries = countries;
            HalfPriceService.setInCallAbExSettings(incomingCallAbroadException);

            // Each 500 ms pause separates two settings calls, so the whole sequence takes about
            // 2.5 s. An interrupt is only printed, and the next call still runs.
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            incomingSMSAbroadException.enabled = true;
            incomingSMSAbroadException.countries = countries;
            HalfPriceService.setInSmsAbExSettings(incomingSMSAbroadException);

            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            incomingMMSAbroadException.enabled = true;
            incomingMMSAbroadException.countries = countries;
            HalfPriceService.setInMmsAbExSettings(incomingMMSAbroadException);

            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            incomingCallAbroadException2.enabled = true;
            incomingCallAbroadException2.countries = countries;
            HalfPriceService.setOutCallAbExSettings(incomingCallAbroadException2);

            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            incomingSMSAbroadException2.enabled = true;
            incomingSMSAbroadException2.countries = countries;
            HalfPriceService.setOutSmsAbExSettings(incomingSMSAbroadException2);

            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            incomingMMSAbroadException2.enabled = true;
            incomingMMSAbroadException2.countries = countries;
            HalfPriceService.setOutMmsAbExSettings(incomingMMSAbroadException2);
        }
    }
}
