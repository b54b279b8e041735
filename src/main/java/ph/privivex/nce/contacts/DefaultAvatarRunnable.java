package ph.privivex.nce.contacts;

/**
 * Runs on the UI thread once the contact card's photo was looked up: a contact without a photo
 * shows the default picture.
 */
class DefaultAvatarRunnable implements Runnable
{
    final ContactsProfileView profileView;

    DefaultAvatarRunnable(ContactsProfileView view)
    {
        profileView = view;
    }

    @Override
    public void run()
    {
        if (profileView.avatarImage != null && profileView.avatarImage.getDrawable() == null)
        {
            profileView.avatarImage.setImageResource(2131232396);
        }
    }
}
