/*
 * Lists the people who reacted to a mood post, with their avatar, a display name and an icon for
 * the emote they chose. For each row, `onBindViewHolder` works out a contact id, a photo source
 * and a name from the contact caches or the item itself, then sets the emote icon. The row, the
 * photo and the name each get the same click handler. That handler opens the user's wall, either
 * as a new activity when no fragment was given or through the moods manager with a bundle. The
 * context, fragment and activity model from the constructor are shared by every row and captured
 * by those handlers.
 */
package ph.privivex.nce.moods.adapter;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.pkmmte.circularimageview.CircularImageView;

import java.util.List;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.managers.AvatarManager;
import ph.privivex.nce.managers.ContactDetailsManager;
import ph.privivex.nce.moods.model.MoodsActivityModel;
import ph.privivex.nce.moods.model.MoodsViewEmoteList;
import ph.privivex.nce.moods.view.activity.MoodsUserWallActivity;
import ph.privivex.nce.moods.view.custom.ClickGuard;
import ph.privivex.nce.sync.contacts.ContactManager;
import ph.privivex.nce.utils.Common;
import ph.privivex.nce.utils.StringUtils;
import ph.privivex.nce.webservice.MyInfo;

public class MoodsExpressionsAdapter extends RecyclerView.Adapter {

    private final static String logTag = MoodsExpressionsAdapter.class.getSimpleName();
    Context context;
    /**
     * When this is null, clicks start the wall activity from `context`; otherwise they go through
     * `openUserWall` on the main activity's moods manager.
     */
    Fragment fragment;
    /**
     * Passed on to the user wall as its `toString()` text, and only when it is non-null.
     */
    MoodsActivityModel activityModel;
    private LayoutInflater inflater;

    //VARIABLES TO BE FILLED BY THE CONSTRUCTOR
    private List<MoodsViewEmoteList> emotes;

    public MoodsExpressionsAdapter(Context context, Fragment fragment, MoodsActivityModel activityModel, List<MoodsViewEmoteList> emotes) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.fragment = fragment;
        this.activityModel = activityModel;
        this.emotes = emotes;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent for its layout params but not attached, since the
        // RecyclerView adds the row itself.
        View view = inflater.inflate(2131427549, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        //Defining item and views
        final ViewHolder vh = (ViewHolder) holder;
        final MoodsViewEmoteList model = emotes.get(position);
        final String user = model.getUser();

        // Stays "-1" when the user is not a known contact with a display name, or when any lookup
        // throws, because the exception is ignored.
        String contactID = "-1";
        String photoUrl = "";

        try {
            if (ContactDetailsManager.hasContacts() && ContactDetailsManager.hasContact(user) && ContactDetailsManager.hasDisplayName(user)) {
                contactID = ContactDetailsManager.getContactId2(user);
            }
        } catch (Exception ignored) {
        }

        if (!TextUtils.isEmpty(model.getPhotoUrl())) {
            photoUrl = model.getPhotoUrl();
        } else {
            // With no photo URL on the item, the avatar comes from the contacts URI for
            // `contactID`; with the default "-1", the path simply ends in /-1.
            Uri personUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.valueOf(contactID));
            photoUrl = personUri.toString();
        }

        String userName = null;
        String myPhotoUrl = null;
        try {
            // The current user's own row takes its name from `MyInfo` rather than from the
            // reacting user's data.
            if (StringUtils.normalizeUser(user).equals(StringUtils.normalizeUser(Common.getInstance().getCurrentUser()))) {
                MyInfo myInfo = Common.getInstance().getMyInfo();
                String firstname = "";
                String lastname = "";
                // The literal strings "null" and "(null)" count as absent, just like a real null.
                if (myInfo != null && myInfo.getmFname() != null && !myInfo.getmFname().equals("null") && !myInfo.getmFname().equals("(null)")) {
                    firstname = myInfo.getmFname();
                }
                // The first name has no fallback, but the last name falls back to the contact
                // display name and then to the raw user. For example, fname "Ana" with lname
                // "(null)" and no contact gives "Ana " plus the user string.
                if (myInfo != null && myInfo.getmLname() != null && !myInfo.getmLname().equals("null") && !myInfo.getmLname().equals("(null)")) {
                    lastname = myInfo.getmLname();
                } else {
                    if (ContactManager.getInstance().contactMap != null && ContactManager.getInstance().contactMap.get(StringUtils.normalizeUser(user)) != null && ContactManager.getInstance().contactMap.get(StringUtils.normalizeUser(user)).getDisplayName() != null) {
                        lastname = ContactManager.getInstance().contactMap.get(StringUtils.normalizeUser(user)).getDisplayName().toString();
                    } else {
                        lastname = user;
                    }
                }
                // If both parts are empty this yields " ", which the blank check when the text is
                // set turns back into the raw user.
                userName = new StringBuilder()
                        .append(firstname)  //first name
                        .append(" ")    //space
                        .append(lastname)   //last name
                        .toString();

                // Only set for the current user; when it is empty, the avatar uses `photoUrl`
                // instead.
                myPhotoUrl = Common.getInstance().getMyPhotoUrl();
            } else {
                // Other users prefer the contact display name and fall back to the item's first
                // and last name.
                if (ContactManager.getInstance().contactMap != null && ContactManager.getInstance().contactMap.get(StringUtils.normalizeUser(user)) != null && ContactManager.getInstance().contactMap.get(StringUtils.normalizeUser(user)).getDisplayName() != null) {
                    userName = ContactManager.getInstance().contactMap.get(StringUtils.normalizeUser(user)).getDisplayName().toString();
                } else {
                    String firstname = "";
                    String lastname = "";
                    if (model.getFirstName() != null && !model.getFirstName().equals("null") && !model.getFirstName().equals("(null)")) {
                        firstname = model.getFirstName();
                    }
                    if (model.getLastName() != null && !model.getLastName().equals("null") && !model.getLastName().equals("(null)")) {
                        lastname = model.getLastName();
                    }
                    userName = new StringBuilder()
                            .append(firstname)  //first name
                            .append(" ")    //space
                            .append(lastname)   //last name
                            .toString();
                }
            }

            // A null or empty name shows `user`. A name of only spaces, such as " ", trims to
            // empty and also shows `user`. Any other name is shown as it is.
            vh.expressionUserName.setText(!TextUtils.isEmpty(userName) ? (userName != null && TextUtils.isEmpty(userName.trim()) ? user : userName) : user);

        } catch (Exception e) {
            // Any exception in the name logic above leaves the row showing the raw user value.
            vh.expressionUserName.setText(user);
        }

        final String id = model.getId();
        final String emoteType = model.getEmoteType();

        // Only the values "1" to "5" set an icon; any other value leaves the image view unchanged.
        if (emoteType.equals("1")) {
            vh.expressionEmoteType.setImageResource(2131232674);
        } else if (emoteType.equals("2")) {
            vh.expressionEmoteType.setImageResource(2131232670);
        } else if (emoteType.equals("3")) {
            vh.expressionEmoteType.setImageResource(2131232672);
        } else if (emoteType.equals("4")) {
            vh.expressionEmoteType.setImageResource(2131232676);
        } else if (emoteType.equals("5")) {
            vh.expressionEmoteType.setImageResource(2131232678);
        }

        // A final copy so the anonymous click handlers below can read the name chosen here.
        final String userNameFinal = userName;
        AvatarManager.setAvatar(vh.expressionUserPhoto, TextUtils.isEmpty(myPhotoUrl) ? photoUrl : myPhotoUrl, contactID);

        // The wall gets the same name fallback as the label, and the item's own photo URL rather
        // than the resolved `photoUrl`. The two branches send the same keys, as intent extras or
        // as bundle arguments.
        vh.expressionUserPhoto.setOnClickListener(new ClickGuard.GuardedOnClickListener() {
            @Override
            public boolean onGuardedClick(View view) {
                if (fragment == null) {
                    Intent goUserWall = new Intent(context, MoodsUserWallActivity.class);
                    goUserWall.putExtra("userFollowee", user);
                    goUserWall.putExtra("userName", !TextUtils.isEmpty(userNameFinal) ? (userNameFinal != null && TextUtils.isEmpty(userNameFinal.trim()) ? user : userNameFinal) : user);
                    goUserWall.putExtra("userPhoto", model.getPhotoUrl());
                    if (activityModel != null)
                        goUserWall.putExtra("oldMoodsActivityModel", activityModel.toString());
                    context.startActivity(goUserWall);
                } else {
                    Bundle args = new Bundle();
                    args.putString("userFollowee", user);
                    args.putString("userName", !TextUtils.isEmpty(userNameFinal) ? (userNameFinal != null && TextUtils.isEmpty(userNameFinal.trim()) ? user : userNameFinal) : user);
                    args.putString("userPhoto", model.getPhotoUrl());
                    if (activityModel != null)
                        args.putString("oldMoodsActivityModel", activityModel.toString());

                    HalfPriceAndroidClientActivity.getInstance().moodsManager.openUserWall(args, true);
                }

                return false;
            }
        });

        // Same behaviour as the photo click, so tapping the name opens the same wall.
        vh.expressionUserName.setOnClickListener(new ClickGuard.GuardedOnClickListener() {
            @Override
            public boolean onGuardedClick(View view) {
                if (fragment == null) {
                    Intent goUserWall = new Intent(context, MoodsUserWallActivity.class);
                    goUserWall.putExtra("userFollowee", user);
                    goUserWall.putExtra("userName", !TextUtils.isEmpty(userNameFinal) ? (userNameFinal != null && TextUtils.isEmpty(userNameFinal.trim()) ? user : userNameFinal) : user);
                    goUserWall.putExtra("userPhoto", model.getPhotoUrl());
                    if (activityModel != null)
                        goUserWall.putExtra("oldMoodsActivityModel", activityModel.toString());
                    context.startActivity(goUserWall);
                } else {
                    Bundle args = new Bundle();
                    args.putString("userFollowee", user);
                    args.putString("userName", !TextUtils.isEmpty(userNameFinal) ? (userNameFinal != null && TextUtils.isEmpty(userNameFinal.trim()) ? user : userNameFinal) : user);
                    args.putString("userPhoto", model.getPhotoUrl());
                    if (activityModel != null)
                        args.putString("oldMoodsActivityModel", activityModel.toString());

                    HalfPriceAndroidClientActivity.getInstance().moodsManager.openUserWall(args, true);
                }

                return false;
            }
        });

        // The whole row opens the same wall as the photo and the name.
        vh.expressionLl.setOnClickListener(new ClickGuard.GuardedOnClickListener() {
            @Override
            public boolean onGuardedClick(View view) {
                if (fragment == null) {
                    Intent goUserWall = new Intent(context, MoodsUserWallActivity.class);
                    goUserWall.putExtra("userFollowee", user);
                    goUserWall.putExtra("userName", !TextUtils.isEmpty(userNameFinal) ? (userNameFinal != null && TextUtils.isEmpty(userNameFinal.trim()) ? user : userNameFinal) : user);
                    goUserWall.putExtra("userPhoto", model.getPhotoUrl());
                    if (activityModel != null)
                        goUserWall.putExtra("oldMoodsActivityModel", activityModel.toString());
                    context.startActivity(goUserWall);
                } else {
                    Bundle args = new Bundle();
                    args.putString("userFollowee", user);
                    args.putString("userName", !TextUtils.isEmpty(userNameFinal) ? (userNameFinal != null && TextUtils.isEmpty(userNameFinal.trim()) ? user : userNameFinal) : user);
                    args.putString("userPhoto", model.getPhotoUrl());
                    if (activityModel != null)
                        args.putString("oldMoodsActivityModel", activityModel.toString());

                    HalfPriceAndroidClientActivity.getInstance().moodsManager.openUserWall(args, true);
                }

                return false;
            }
        });

    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        ViewHolder viewHolder = (ViewHolder) holder;
        super.onViewRecycled(viewHolder);

        // Clears the avatar so a reused holder does not show the previous person's photo before
        // `setAvatar` runs again.
        viewHolder.expressionUserPhoto.setImageResource(0);
    }

    @Override
    public int getItemCount() {
        return (null == emotes ? 0 : emotes.size());
    }

    /**
     * Its four fields are filled by the generated ButterKnife binding during construction.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.expressionLl)
        LinearLayout expressionLl;
        @BindView(R.id.expressionUserPhoto)
        CircularImageView expressionUserPhoto;
        @BindView(R.id.expressionUserName)
        TextView expressionUserName;
        @BindView(R.id.expressionEmoteType)
        ImageView expressionEmoteType;

        public ViewHolder(View view) {
            super(view);
            // Binding must happen here, before `onBindViewHolder` reads any of the fields.
            ButterKnife.bind(this, view);
        }

    }
}
