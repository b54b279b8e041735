/*
 * Handles a click on one contact bubble by reading the address and name stored in the bubble's tag
 * array and asking the activity to scroll to that contact.
 */
package ph.privivex.nce.contacts;

import android.view.View;

import ph.privivex.nce.utils.StringUtils;

class ContactBubbleClickListener implements View.OnClickListener {
    final MessageRecipientSelectionActivity activity;
    final View contactBubble;

    ContactBubbleClickListener(MessageRecipientSelectionActivity activity, View contactBubble) {
        this.activity = activity;
        this.contactBubble = contactBubble;
    }

    @Override
    public void onClick(View view) {
        String name;
        new StringBuilder("((Object[]) contactBubble.getTag()).length > 3").append(String.valueOf(((Object[]) contactBubble.getTag()).length > 3)).append(" ").append(String.valueOf(((Object[]) contactBubble.getTag()).length));
        // The tag must be an Object[]. With four or more entries, index 2 is read as the address
        // and index 1 as the name, and a shorter array does nothing. A null entry becomes the text
        // "null".
        if (((Object[]) contactBubble.getTag()).length > 3) {
            new StringBuilder("((Object[]) contactBubble.getTag()).length > 3").append(String.valueOf(((Object[]) contactBubble.getTag()).length > 3));
            String address = String.valueOf(((Object[]) contactBubble.getTag())[2]);
            String name2 = String.valueOf(((Object[]) contactBubble.getTag())[1]);
            // The name is normalized and turned into display text only in selection mode 2.
            if (MessageRecipientSelectionActivity.selectionMode == 2) {
                name = StringUtils.toDisplayText(StringUtils.normalize(name2));
            } else {
                name = name2;
            }
            activity.scrollToContact(address, name);
        }
    }
}
