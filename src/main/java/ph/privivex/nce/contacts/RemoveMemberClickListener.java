/*
 * Click handler for a remove-member dialog. It applies the same edit as the Remove button in
 * NewGroupFragment.showRemoveDialog to that class's static state, using the fragment's
 * selectedMember, and then redraws only the rows. Only the view with id 2131296590 acts, and any
 * click dismisses the dialog.
 */
package ph.privivex.nce.contacts;

import android.app.Dialog;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;

public class RemoveMemberClickListener implements View.OnClickListener {
    final NewGroupFragment fragment;
    final Dialog dialog;

    public RemoveMemberClickListener(NewGroupFragment fragment, Dialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case 2131296590:
                // removingNumberList, groupAddress and groupMembers must be non-null here; a
                // member that is already marked is skipped.
                if (!NewGroupFragment.removingNumberList.contains(fragment.selectedMember)) {
                    if (NewGroupFragment.groupAddress.contains(fragment.selectedMember))
                        NewGroupFragment.removingNumberList.add(fragment.selectedMember);

                    if (NewGroupFragment.addedMembers != null && NewGroupFragment.addedMembers.contains(fragment.selectedMember))
                        NewGroupFragment.addedMembers.remove(fragment.selectedMember);

                    NewGroupFragment.removedMembers = NewGroupFragment.removingNumberList.toString().replaceAll("\\[|\\]|\\+", "").replace(", ", "_");
                    NewGroupFragment.tempMembers = new ArrayList<>(Arrays.asList(NewGroupFragment.groupMembers));
                    NewGroupFragment.tempMembers.remove(fragment.selectedMember);
                    fragment.updateMemberViews(true);
                }
                break;
            default:
                break;
        }
        dialog.dismiss();
    }
}
