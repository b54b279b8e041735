/*
 * Connects MyInfoFragment to its inflated layout. The constructor looks up each view by id, casts
 * it to the field's declared type and stores it on the fragment. It also hooks the profile
 * picture, save and cancel views to the fragment's click methods. unbind reverses all of this
 * exactly once, nulling each field and detaching the three listeners. Those three views are kept
 * in this class's own fields because unbind still needs them, and the cancel view has no fragment
 * field at all.
 */
package ph.privivex.nce.more;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import ph.privivex.nce.R;
import ph.privivex.nce.customviews.RobotoLightTextView;
import ph.privivex.nce.customviews.RobotoMediumButton;

public class MyInfoFragment_ViewBinding implements Unbinder {
  /**
   * Becomes null after unbind; that null is how a second unbind call is detected.
   */
  private MyInfoFragment target;

  private View profilePicView;

  private View saveView;

  private View cancelView;

  @UiThread
  public MyInfoFragment_ViewBinding(final MyInfoFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws an exception naming the quoted field if the id is missing or
    // the view has another type. A layout mismatch therefore surfaces at binding time rather than
    // as a later null.
    target.textviewYourCurrentBal = Utils.findRequiredViewAsType(source, R.id.textview_yourCurrentBal, "field 'textviewYourCurrentBal'", RobotoLightTextView.class);
    target.readMore = Utils.findRequiredViewAsType(source, R.id.readMore, "field 'readMore'", LinearLayout.class);
    // A view with a click method is found once with findRequiredView and then cast. The same
    // object receives both the field and the listener.
    view = Utils.findRequiredView(source, R.id.profile_pic, "field 'profilePic' and method 'onClickProfilePic'");
    target.profilePic = Utils.castView(view, R.id.profile_pic, "field 'profilePic'", AppCompatImageView.class);
    profilePicView = view;
    // DebouncingOnClickListener ignores further clicks until the current one has been handled, so
    // a quick double tap does not run onClickProfilePic twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickProfilePic();
      }
    });
    target.text_add_photo = Utils.findRequiredViewAsType(source, R.id.text_add_photo, "field 'text_add_photo'", TextView.class);
    target.text_number = Utils.findRequiredViewAsType(source, R.id.text_number, "field 'text_number'", RobotoLightTextView.class);
    target.text_simNumber = Utils.findRequiredViewAsType(source, R.id.text_simNumber, "field 'text_simNumber'", RobotoLightTextView.class);
    target.firstNameLabel = Utils.findRequiredViewAsType(source, R.id.firstNameLabel, "field 'firstNameLabel'", RobotoLightTextView.class);
    target.text_fname = Utils.findRequiredViewAsType(source, R.id.text_fname, "field 'text_fname'", RobotoLightTextView.class);
    target.tapFName = Utils.findRequiredViewAsType(source, R.id.tapFName, "field 'tapFName'", LinearLayout.class);
    target.lastNameLabel = Utils.findRequiredViewAsType(source, R.id.lastNameLabel, "field 'lastNameLabel'", RobotoLightTextView.class);
    target.text_lname = Utils.findRequiredViewAsType(source, R.id.text_lname, "field 'text_lname'", RobotoLightTextView.class);
    target.tapLName = Utils.findRequiredViewAsType(source, R.id.tapLName, "field 'tapLName'", LinearLayout.class);
    target.emailLabel = Utils.findRequiredViewAsType(source, R.id.emailLabel, "field 'emailLabel'", RobotoLightTextView.class);
    target.text_email = Utils.findRequiredViewAsType(source, R.id.text_email, "field 'text_email'", RobotoLightTextView.class);
    target.tapEmail = Utils.findRequiredViewAsType(source, R.id.tapEmail, "field 'tapEmail'", LinearLayout.class);
    target.text_country = Utils.findRequiredViewAsType(source, R.id.text_country, "field 'text_country'", RobotoLightTextView.class);
    target.text_expiration = Utils.findRequiredViewAsType(source, R.id.text_expiration, "field 'text_expiration'", RobotoLightTextView.class);
    target.expirationLayout = Utils.findRequiredViewAsType(source, R.id.expirationLayout, "field 'expirationLayout'", LinearLayout.class);
    target.expiryInfoLayout = Utils.findRequiredViewAsType(source, R.id.expiryInfoLayout, "field 'expiryInfoLayout'", LinearLayout.class);
    // The save button, like the profile picture, is both stored on the fragment and given a
    // debounced click listener.
    view = Utils.findRequiredView(source, R.id.save, "field 'save' and method 'onClickSaveInfo'");
    target.save = Utils.castView(view, R.id.save, "field 'save'", RobotoMediumButton.class);
    saveView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickSaveInfo();
      }
    });
    // The cancel button is bound only for its click method; the fragment keeps no field for it.
    view = Utils.findRequiredView(source, R.id.cancelButton, "method 'onClickCancelInfo'");
    cancelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickCancelInfo();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    MyInfoFragment target = this.target;
    // A second unbind throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Every view field assigned in the constructor is cleared here, in no required order.
    target.textviewYourCurrentBal = null;
    target.readMore = null;
    target.profilePic = null;
    target.text_add_photo = null;
    target.text_number = null;
    target.text_simNumber = null;
    target.firstNameLabel = null;
    target.text_fname = null;
    target.tapFName = null;
    target.lastNameLabel = null;
    target.text_lname = null;
    target.tapLName = null;
    target.emailLabel = null;
    target.text_email = null;
    target.tapEmail = null;
    target.text_country = null;
    target.text_expiration = null;
    target.expirationLayout = null;
    target.expiryInfoLayout = null;
    target.save = null;

    // Each listener captures the fragment, so the listeners are removed to keep the views from
    // holding on to it.
    profilePicView.setOnClickListener(null);
    profilePicView = null;
    saveView.setOnClickListener(null);
    saveView = null;
    cancelView.setOnClickListener(null);
    cancelView = null;
  }
}
