/*
 * Builds a bottom sheet for a dial-pad number and handles the chosen menu item through a static
 * listener class. Each listener is created with a type code and the number. Types 0 to 2, type 3
 * and type 4 each accept their own set of menu item ids; any other id, or any other type, does
 * nothing. Actions reach the app through the static activity field that the constructor sets,
 * through Common's shared singleton and through the messages manager's state, so a sheet must have
 * been constructed before any listener fires. The static shown flag is raised by showSheet and
 * lowered by clearShown or by item 2131296836.
 */
package ph.privivex.nce.call;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.MenuItem;

import com.cocosw.bottomsheet.BottomSheet;

import java.util.ArrayList;

import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.client.service.impl.NCECallServiceImpl;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.messages.MessagesManager;
import ph.privivex.nce.messages.SMSDetailsView;
import ph.privivex.nce.utils.Common;

/**
 * Adds a shown flag and an activity reference to BottomSheet.Builder. Both are static, so every
 * instance and every listener share the same values.
 */
public class DialPadAddContactMaterialBottomSheet extends BottomSheet.Builder {

    /**
     * Shared by all instances. In this class it is raised only in showSheet and lowered only in
     * clearShown and in the 2131296836 branches of the listener.
     */
    public static boolean shown = false;
    /**
     * Each constructor call overwrites this, so every listener uses the activity of the most
     * recently constructed sheet. Listeners read it without a null check.
     */
    public static HalfPriceAndroidClientActivity activity;

    private ArrayList<String> items = new ArrayList<>();

    public static void clearShown() {
        shown = false;
    }

    /**
     * The cast requires the context to be a HalfPriceAndroidClientActivity. Any other Activity
     * throws ClassCastException, after super has already run.
     */
    public DialPadAddContactMaterialBottomSheet(@NonNull Activity context) {
        super(context);
        activity = (HalfPriceAndroidClientActivity) context;
    }

    private Integer positiveButtonText = android.R.string.ok;
    private Integer negativeButtonText = android.R.string.cancel;

    /**
     * The flag is raised before show() is called, so isShown already reports true while show() runs.
     */
    public final void showSheet() {
        shown = true;
        show();
    }

    /**
     * Static, so the answer is not tied to any instance. It reports whichever showSheet or clear
     * happened last.
     */
    public static boolean isShown() {
        return shown;
    }

    /**
     * Dispatches first on the type given at construction and then on the menu item id. Every path
     * returns false.
     */
    public static class dialpadMaterialSheetListener implements MenuItem.OnMenuItemClickListener {
        private int type;
        private String number;

        /**
         * type chooses which menu ids are handled. number is passed unchanged to every action,
         * including insertContact, pickContact, openThread, makeCall and addNumber.
         */
        public dialpadMaterialSheetListener(int type, String number) {
            this.type = type;
            this.number = number;

        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            new StringBuilder("type :: ").append(type);
            // Types 0, 1 and 2 handle only ids 2131296832, 2131296836 and 2131296837.
            if (type == 0 || type == 1 || type == 2) {
                switch (item.getItemId()) {
                    case 2131296832: {
                        // Types 0 and 1 take this short path: they switch to the dial pad page,
                        // set exiting, mark Common's current page as 2 and insert the contact,
                        // without touching the messages state. Type 2 skips this block.
                        if (type != 2 && type != 3) {
                            activity.showDialPadPage();
                            HalfPriceAndroidClientActivity.exiting = true;
                            Common.getInstance().setCurrentPage(2);
                            activity.insertContact(number);
                            break;
                        }
                        activity.insertContact(number);
                        try {
                            // Blocks the calling thread for one second between insertContact and
                            // reading the messages state. An interrupt only prints the stack
                            // trace, and the state update below still runs.
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        final MessagesManager messagesManager = activity.messagesManager;
                        // Type 2 example: state 10 is set to 10 again, and state 3 becomes 2.
                        if (type != 3 && messagesManager.state != 10) {
                            // states 4, 6, 7, 13 and 14 keep their current screen
                            if (type != 3 && (messagesManager.state != 4 && messagesManager.state != 7
                                    && messagesManager.state != 6 && messagesManager.state != 13
                                    && messagesManager.state != 14)) {
                                messagesManager.setState(2);
                            }
                            break;
                        }
                        messagesManager.setState(10);
                        break;
                    }
                    // Only lowers the shared shown flag; no other action is taken for this id.
                    case 2131296836:
                        shown = false;
                        break;
                    case 2131296837: {
                        // Same flow as the 2131296832 case, with pickContact in place of
                        // insertContact.
                        if (type != 2 && type != 3) {
                            activity.showDialPadPage();
                            HalfPriceAndroidClientActivity.exiting = true;
                            Common.getInstance().setCurrentPage(2);
                            activity.pickContact(number);
                            break;
                        }
                        activity.pickContact(number);
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        final MessagesManager messagesManager = activity.messagesManager;
                        if (type != 3 && messagesManager.state != 10) {
                            // states 4, 6, 7, 13 and 14 keep their current screen
                            if (type != 3 && (messagesManager.state != 4 && messagesManager.state != 7
                                    && messagesManager.state != 6 && messagesManager.state != 13
                                    && messagesManager.state != 14)) {
                                messagesManager.setState(2);
                            }
                            break;
                        }
                        messagesManager.setState(10);
                        break;
                    }
                    default:
                        break;
                }

            } else if (type == 3) {
                switch (item.getItemId()) {
                    case 2131296832: {
                        // With type 3 this test is false, so control always continues below:
                        // insertContact, then a one-second pause, then the state update.
                        if (type != 2 && type != 3) {
                            activity.showDialPadPage();
                            HalfPriceAndroidClientActivity.exiting = true;
                            Common.getInstance().setCurrentPage(2);
                            activity.insertContact(number);
                            break;
                        }
                        activity.insertContact(number);
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        final MessagesManager messagesManager = activity.messagesManager;
                        // In this branch type is 3, so type != 4 holds and only the state decides
                        // the outcome. For example, state 10 stays 10 and state 3 becomes 2.
                        if (type != 4 && messagesManager.state != 10) {
                            // states 4, 6, 7, 13 and 14 keep their current screen
                            if (type != 4 && (messagesManager.state != 4 && messagesManager.state != 7
                                    && messagesManager.state != 6 && messagesManager.state != 13
                                    && messagesManager.state != 14)) {
                                messagesManager.setState(2);
                            }
                            break;
                        }
                        messagesManager.setState(10);
                        break;
                    }
                    case 2131296833: {
                        // The dial pad text is cleared before the empty check, so it is cleared
                        // even when the snackbar path is taken.
                        Common.getInstance().setDialPadText("");
                        // An empty number shows a snackbar and no thread is opened.
                        if (TextUtils.isEmpty(number)) {
                            SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame, 2131624118);
                            break;
                        }

                        try {
                            // Waits 400 ms before the pending speed-chat flag and pending message
                            // are reset. An interrupt only prints the trace and the steps below
                            // still run.
                            Thread.sleep(400);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        SMSDetailsView.isSpeedChatPending = false;//reset
                        Common.getInstance().setPendingMessage("");
                        // Here the manager is read through getInstance(), not through the static
                        // activity field that the insert and pick cases use.
                        MessagesManager messagesManager = HalfPriceAndroidClientActivity.getInstance().messagesManager;
                        // openThread runs first. Then state is assigned as a field directly, not
                        // through setState as in the other cases.
                        messagesManager.openThread(number, true);
                        messagesManager.state = 2;
                        HalfPriceAndroidClientActivity.getInstance().resetSession();
                        // The last dialed number is cleared only after the thread has opened and
                        // the session has been reset.
                        Common.getInstance().setLastDialedNumber("");
                        break;
                    }
                    case 2131296835:
                        Common.getInstance().setDialPadText("");
                        // TextUtils.isEmpty is true for null as well as "", so both show the
                        // snackbar instead of placing a call. The call passes an empty string as
                        // its second argument.
                        if (!TextUtils.isEmpty(number)) {
                            NCECallServiceImpl.getInstance().makeCall(number, "");
                        } else {
                            SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame, 2131624867);
                        }
                        break;
                    case 2131296836:
                        shown = false;
                        break;
                    case 2131296837: {
                        // False for type 3, so the pickContact path below always runs.
                        if (type != 2 && type != 3) {
                            activity.showDialPadPage();
                            HalfPriceAndroidClientActivity.exiting = true;
                            Common.getInstance().setCurrentPage(2);
                            activity.pickContact(number);
                            break;
                        }
                        activity.pickContact(number);
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        final MessagesManager messagesManager = activity.messagesManager;
                        // As in the 2131296832 case for type 3, the result depends only on the
                        // state: 10 stays 10, and 3 becomes 2.
                        if (type != 4 && messagesManager.state != 10) {
                            // states 4, 6, 7, 13 and 14 keep their current screen
                            if (type != 4 && (messagesManager.state != 4 && messagesManager.state != 7
                                    && messagesManager.state != 6 && messagesManager.state != 13
                                    && messagesManager.state != 14)) {
                                messagesManager.setState(2);
                            }
                            break;
                        }
                        messagesManager.setState(10);
                        break;
                    }
                    default:
                        break;
                }
            } else if (type == 4) {
                switch (item.getItemId()) {
                    case 2131296832: {
                        // The test also excludes 4, so this block is skipped for type 4 and the
                        // insertContact path below runs.
                        if (type != 2 && type != 3 && type != 4) {
                            activity.showDialPadPage();
                            HalfPriceAndroidClientActivity.exiting = true;
                            Common.getInstance().setCurrentPage(2);
                            activity.insertContact(number);
                            break;
                        }
                        activity.insertContact(number);
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        final MessagesManager messagesManager = activity.messagesManager;
                        // With type 4 this test is false, so the state is always set to 10 here,
                        // whatever it was before.
                        if (type != 4 && messagesManager.state != 10) {
                            // states 4, 6, 7, 13 and 14 keep their current screen
                            if (type != 4 && (messagesManager.state != 4 && messagesManager.state != 7
                                    && messagesManager.state != 6 && messagesManager.state != 13
                                    && messagesManager.state != 14)) {
                                messagesManager.setState(2);
                            }
                            break;
                        }
                        messagesManager.setState(10);
                        break;
                    }
                    case 2131296833: {
                        Common.getInstance().setDialPadText("");
                        // Same empty-number handling as for type 3: the text is already cleared, a
                        // snackbar shows, and no thread opens.
                        if (TextUtils.isEmpty(number)) {
                            SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame, 2131624118);
                            break;
                        }

                        try {
                            Thread.sleep(400);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        SMSDetailsView.isSpeedChatPending = false;//reset
                        Common.getInstance().setPendingMessage("");
                        MessagesManager messagesManager = HalfPriceAndroidClientActivity.getInstance().messagesManager;
                        messagesManager.openThread(number, true);
                        messagesManager.state = 2;
                        HalfPriceAndroidClientActivity.getInstance().resetSession();
                        Common.getInstance().setLastDialedNumber("");
                        break;
                    }
                    case 2131296834:
                        // The number is added only when both the messages manager and its
                        // newGroupView exist. Otherwise the click has no effect.
                        if (HalfPriceAndroidClientActivity.getInstance().messagesManager != null
                                && HalfPriceAndroidClientActivity.getInstance().messagesManager.newGroupView != null) {
                            HalfPriceAndroidClientActivity.getInstance().messagesManager.newGroupView.addNumber(number);
                        }
                        break;
                    case 2131296835:
                        Common.getInstance().setDialPadText("");
                        if (!TextUtils.isEmpty(number)) {
                            // Same call path as for type 3, with the dial pad text cleared before
                            // the empty check.
                            NCECallServiceImpl.getInstance().makeCall(number, "");
                        } else {
                            SnackBarManager.show(HalfPriceAndroidClientActivity.getInstance().contentFrame, 2131624867);
                        }
                        break;
                    case 2131296836:
                        shown = false;
                        break;
                    case 2131296837: {
                        if (type != 2 && type != 3 && type != 4) {
                            activity.showDialPadPage();
                            HalfPriceAndroidClientActivity.exiting = true;
                            Common.getInstance().setCurrentPage(2);
                            activity.pickContact(number);
                            break;
                        }
                        activity.pickContact(number);
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        final MessagesManager messagesManager = activity.messagesManager;
                        // As in the 2131296832 case for type 4, this always ends with state set to
                        // 10.
                        if (type != 4 && messagesManager.state != 10) {
                            // states 4, 6, 7, 13 and 14 keep their current screen
                            if (type != 4 && (messagesManager.state != 4 && messagesManager.state != 7
                                    && messagesManager.state != 6 && messagesManager.state != 13
                                    && messagesManager.state != 14)) {
                                messagesManager.setState(2);
                            }
                            break;
                        }
                        messagesManager.setState(10);
                        break;
                    }
                    default:
                        break;
                }
            }
            // Returned for every type and id, including ids that no case handles.
            return false;
        }
    }
}
