/*
 * Applies an avatar picture to an ImageView, choosing between fixed drawable resources and loads
 * through the shared VoopeeApplication.avatarFetcher. setAvatarImage first finds a live activity
 * singleton, checking the main client activity, then MessageAlertDialog, then CallScreenActivity,
 * and posts all view work to that activity's UI thread. If none of the three is alive, the call
 * does nothing. Inside the posted runnable, the view is resized, and the image id text, the
 * contact number and ContactManager's photoUris map decide the picture. The other public methods
 * only forward to setAvatarImage; setAvatar acts only while the main activity exists, using a
 * square size read from a dimension resource and compact set to true.
 */
package ph.privivex.nce.managers;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.Utils;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.background.MessageAlertDialog;
import ph.privivex.nce.call.CallScreenActivity;
import ph.privivex.nce.sync.contacts.ContactManager;
import ph.privivex.nce.utils.Common;

public class AvatarManager {

    /**
     * Log tag holding the simple class name.
     */
    public static String tag = AvatarManager.class.getSimpleName();

    /**
     * Parameters: imageId is matched as text in this order: holder markers, "voopee" (any case),
     * "http", the "-2" values, the empty or "-1"/"0"-style sentinels, then the phone photo URI for
     * contactNumber, and finally imageId itself. width and height are pixels. compact picks the
     * small drawable variant and turns off thumbnail loading.
     */
    public static void setAvatarImage(final ImageView imageView, final String imageId, final String contactNumber, final int width, final int height, final boolean compact)
    {
        // With no live activity there is no UI thread to post to, so the request is dropped
        // without any callback.
        if(HalfPriceAndroidClientActivity.getInstance() != null || CallScreenActivity.getInstance() != null || MessageAlertDialog.getInstance()!=null)
        {
            // Priority differs from the order of the check above: the main activity wins, then the
            // dialog, and the call screen is used only when both others are gone.
            Activity activity = null;
            if(HalfPriceAndroidClientActivity.getInstance()!=null)
                activity = HalfPriceAndroidClientActivity.getInstance();
            else if(MessageAlertDialog.getInstance() != null)
                activity = MessageAlertDialog.getInstance();
            else
                activity = CallScreenActivity.getInstance();
            if(activity!=null)
            {
                // Android runs the runnable at once when called on that activity's UI thread, and
                // otherwise queues it; any view update must happen inside it.
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {

                        // Never changes, so the thumbnail flag passed to loadImage is simply
                        // !compact: compact true gives false, compact false gives true.
                        boolean useThumbnail = true;
                        if(imageView != null)
                        {
                            imageView.setVisibility(View.VISIBLE);

                            // Writes straight into the existing layout params, so the view must
                            // already have params attached or this throws a NullPointerException.
                            imageView.getLayoutParams().width = width;
                            imageView.getLayoutParams().height = height;
                            Log.d(tag, "imageId:: "+imageId);
                            Log.d(tag, "height: "+height);
                            // Only an exact pixel match with 250dp or 160dp selects the large
                            // contact-details look and turns fade-in off. Any other height, even
                            // one pixel off, uses the list look.
                            boolean isContactDetails = (height == Utils.dpToPx(250) || height == Utils.dpToPx(160));
                            if(imageId != null)
                            {
                                // Substring tests: any id containing either marker goes to the
                                // holder branch below, whatever else it contains.
                                if(!imageId.contains("profile_holder") && !imageId.contains("temporary_holder"))
                                {
                                    // Case-insensitive substring test, made before the "http"
                                    // check, so a URL containing "voopee" gets the fixed drawable
                                    // and is never fetched. Here only compact chooses the drawable
                                    // and isContactDetails is ignored.
                                    if(imageId.toLowerCase().contains("voopee"))
                                    {
                                        Log.d(tag, "set voopee logo!!!");
                                        // Resource 0 removes any background left from an earlier
                                        // avatar before the image is set.
                                        imageView.setBackgroundResource(0);
                                        if(compact)
                                            imageView.setImageResource(2131232661);
                                        else
                                            imageView.setImageResource(2131232662);
                                    }
                                    else
                                    {
                                        // Any id containing "http" anywhere is handed to the
                                        // fetcher as is.
                                        if(imageId.contains("http"))
                                        {
                                            // Fade-in is switched off for the details size only
                                            // and back on for every other size.
                                            VoopeeApplication.avatarFetcher.setImageFadeIn(!isContactDetails);
                                            VoopeeApplication.avatarFetcher.loadImage(imageId, imageView, isContactDetails, compact ? false : useThumbnail);
                                        }
                                        else if(imageId.equals("-2L") || imageId.equals("-2"))
                                        {
                                            Log.d(tag, "set blocked numer logo!!!");
                                            // Three-way choice: the details size takes precedence,
                                            // then compact picks between the two list drawables.
                                            imageView.setBackgroundResource(0);
                                            if(isContactDetails)
                                                imageView.setImageResource(2131232638);
                                            else
                                            {
                                                if(compact)
                                                    imageView.setImageResource(2131232639);
                                                else
                                                    imageView.setImageResource(2131232642);
                                            }
                                        }
                                        else if(imageId.equals("null") || imageId.equals("-1L") || imageId.equals("-1") || imageId.equals("0") || imageId.equals("") || imageId.equals("content://com.android.contacts/contacts/-1") 
                                                || (contactNumber != null && (contactNumber.equals("-1L") || contactNumber.equals("-1") || contactNumber.equals("0"))))
                                        {
                                            imageView.setBackgroundResource(0);
                                            if(isContactDetails)
                                            {
                                                imageView.setImageResource(2131232396);
                                            }
                                            else
                                            {
                                                if(compact)
                                                    imageView.setImageResource(2131232397);
                                                else
                                                    imageView.setImageResource(2131232400);
                                            }
                                        }
                                        else if(ContactManager.getInstance().photoUris.get(contactNumber) != null && !TextUtils.isEmpty(ContactManager.getInstance().photoUris.get(contactNumber)))
                                        {
                                            VoopeeApplication.avatarFetcher.setImageFadeIn(!isContactDetails);
                                            VoopeeApplication.avatarFetcher.loadImage(ContactManager.getInstance().photoUris.get(contactNumber), imageView, isContactDetails, compact ? false : useThumbnail);
                                        }
                                        else
                                        {
                                            VoopeeApplication.avatarFetcher.setImageFadeIn(!isContactDetails);
                                            VoopeeApplication.avatarFetcher.loadImage(imageId, imageView, isContactDetails, compact ? false : useThumbnail);
                                        }
                                    }
                                }
                                else
                                {
                                    //is holder


                                    imageView.setBackgroundResource(0);
                                    // A setting in Common decides whether a holder id shows the
                                    // default drawable or is still passed to the fetcher.
                                    if(Common.getInstance().useDefaultAvatar())
                                    {
                                        if (isContactDetails)
                                        {
                                            imageView.setImageResource(2131232396);
                                        }
                                        else
                                        {
                                            if (compact)
                                                imageView.setImageResource(2131232397);
                                            else
                                                imageView.setImageResource(2131232400);
                                        }
                                    }
                                    else
                                    {
                                        VoopeeApplication.avatarFetcher.setImageFadeIn(!isContactDetails);
                                        VoopeeApplication.avatarFetcher.loadImage(imageId, imageView, isContactDetails, compact ? false : useThumbnail);
                                    }

                                }
                            } else {
                                //No photo id

                                if(ContactManager.getInstance().photoUris.get(contactNumber) != null && !TextUtils.isEmpty(ContactManager.getInstance().photoUris.get(contactNumber)))
                                {
                                    VoopeeApplication.avatarFetcher.setImageFadeIn(!isContactDetails);
                                    VoopeeApplication.avatarFetcher.loadImage(ContactManager.getInstance().photoUris.get(contactNumber), imageView, isContactDetails, compact ? false : useThumbnail);
                                }
                                else
                                {
                                    imageView.setBackgroundResource(0);
                                    if(isContactDetails) {
                                        imageView.setImageResource(2131232396);
                                    }
                                    else
                                    {
                                        if(compact)
                                            imageView.setImageResource(2131232397);
                                        else
                                            imageView.setImageResource(2131232400);
                                    }
                                }
                            }

                        }
                    }
                });
            }
        }


    }

    /**
     * Uses one dimension resource for both width and height, so the avatar is square. Unlike
     * setAvatarImage, it requires the main activity itself, not just any of the three.
     */
    public static void setAvatar(ImageView imageView, String photoId, String contactNumber)
    {
        if(HalfPriceAndroidClientActivity.getInstance() != null)
            setAvatarImage(imageView, photoId, contactNumber, (int)VoopeeApplication.getAppContext().getResources().getDimension(2131166056), (int)VoopeeApplication.getAppContext().getResources().getDimension(2131166056), true);
    }

    /**
     * Alias of setAvatar.
     */
    public static void loadAvatar(ImageView imageView, String photoId, String contactNumber)
    {
        setAvatar(imageView, photoId, contactNumber);
    }

    /**
     * Alias of setAvatarImage with explicit size and compact flag.
     */
    public static void loadAvatar(final ImageView imageView, final String imageId, final String contactNumber, final int width, final int height, final boolean compact)
    {
        setAvatarImage(imageView, imageId, contactNumber, width, height, compact);
    }

    /**
     * Same forwarding as loadAvatar with six arguments.
     */
    public static void displayAvatar(final ImageView imageView, final String imageId, final String contactNumber, final int width, final int height, final boolean compact)
    {
        setAvatarImage(imageView, imageId, contactNumber, width, height, compact);
    }
}
