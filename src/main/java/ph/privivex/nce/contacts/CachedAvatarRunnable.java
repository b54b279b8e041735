/*
 * Shows the avatar URL that the contact manager holds for the hash of the card's opened number,
 * and is posted to the UI thread by the contact card's photo lookup.
 */
package ph.privivex.nce.contacts;

import android.text.TextUtils;

import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.sync.contacts.ContactManager;
import ph.privivex.nce.utils.StringUtils;

class CachedAvatarRunnable implements Runnable
{
    final ContactsProfileView profileView;

    CachedAvatarRunnable(ContactsProfileView view)
    {
        profileView = view;
    }

    @Override
    public void run()
    {
        String hashNumber = StringUtils.hash(profileView.phoneNumber);
        // A null hash, a missing URL and an empty URL all skip the fetch, so the image view keeps
        // whatever it already shows.
        if (hashNumber != null && ContactManager.getInstance().avatarUrls.get(hashNumber) != null
                && !TextUtils.isEmpty(ContactManager.getInstance().avatarUrls.get(hashNumber)))
        {
            VoopeeApplication.avatarFetcher.setFadeIn(false);
            VoopeeApplication.avatarFetcher.displayImage(ContactManager.getInstance().avatarUrls.get(hashNumber),
                    profileView.avatarImage, true);
        }
    }
}
