/*
 * Shows a full-screen dialog that cannot be cancelled. It lists telephone, contacts and storage
 * permissions as groups that stay expanded, each with one explanatory message. onCreateView builds
 * the headers list from the current grant state and keys each message list by header title in
 * childrenMap. It then hands both objects to PermissionAdapter, which reads them in place. Grant
 * changes arrive as WelcomePermissionEvent on the default EventBus: onEvent replaces headers by
 * position, refreshes the adapter and enables Continue once every header is granted. Registration
 * happens in onCreateView and unregistration in onDestroy.
 */
package ph.privivex.nce.signup.permission_dialog;

import android.Manifest;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ExpandableListView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import ph.privivex.nce.R;
import ph.privivex.nce.customviews.OptimizedDialogFragment;
import ph.privivex.nce.events.WelcomePermissionEvent;
import ph.privivex.nce.signup.SignUpActivity;
import ph.privivex.nce.utils.PermissionUtils;

public class CustomPermissionDialog extends OptimizedDialogFragment {

    public static final String TAG = CustomPermissionDialog.class.getSimpleName();

    @BindView(R.id.expListView)
    ExpandableListView expListView;
    PermissionAdapter adapter;
    /**
     * The adapter finds a group's children by looking up the current header title here, so every
     * header's title has to stay a key of this map.
     */
    HashMap<String, List<String>> childrenMap;
    /**
     * The same list object is shared with the adapter; positions 0, 1 and 2 hold telephone,
     * contacts and storage, and onEvent writes into them by index.
     */
    public List<PermissionHeader> headers;

    @BindView(R.id.continueBtn)
    Button continueBtn;

    EventBus eventBus;

    private Unbinder unbinder;

    public CustomPermissionDialog() { }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // DialogFragment applies the style when it creates the dialog, so it has to be set here,
        // before onCreateDialog runs.
        setStyle(STYLE_NO_TITLE, 2131689882);
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog() is null when the fragment is not shown as a dialog, so the window changes
        // are guarded.
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.getWindow().setLayout(
                    WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            // Neither back nor an outside touch closes the dialog; it closes only through the
            // Continue button or an event with code 99.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(2131427428, container, false);

        // EventBus throws if the same subscriber registers twice, and onCreateView can run again
        // for this instance, hence the isRegistered check.
        eventBus = EventBus.getDefault();
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }
        // Binding has to happen before continueBtn or expListView is touched below.
        unbinder = ButterKnife.bind(this, view);

        headers = new ArrayList<>();
        childrenMap = new HashMap<>();

        // Each granted flag is read from the live permission state, so reopening the dialog after
        // a grant shows that switch already on.
        headers.add(0, new PermissionHeader("TELEPHONE",
                PermissionUtils.hasPermissions(SignUpActivity.getInstance(), Manifest.permission.READ_PHONE_STATE)));

        headers.add(1, new PermissionHeader("CONTACTS",
                PermissionUtils.hasPermissions(SignUpActivity.getInstance(), Manifest.permission.READ_CONTACTS)));

        // The storage row goes to position 2 on both sides of the API 27 check, and only when the
        // device runs API 16 or later.
        if (isApiAbove27()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                headers.add(2, new PermissionHeader("STORAGE",
                        PermissionUtils.hasPermissions(SignUpActivity.getInstance(), Manifest.permission.WRITE_EXTERNAL_STORAGE)));
            }
        }
        else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                headers.add(2, new PermissionHeader("STORAGE",
                        PermissionUtils.hasPermissions(SignUpActivity.getInstance(), Manifest.permission.WRITE_EXTERNAL_STORAGE)));
            }
        }

        // Each group gets exactly one child message.
        List<String> phoneMessages = new ArrayList<>();
        phoneMessages.add(getString(2131625544));

        List<String> contactsMessages = new ArrayList<>();
        contactsMessages.add(getString(2131625536));

        List<String> storageMessages = new ArrayList<>();
        storageMessages.add(getString(2131625541));

        // The map keys are the titles just set, TELEPHONE, CONTACTS and STORAGE.
        childrenMap.put(headers.get(0).title, phoneMessages);
        childrenMap.put(headers.get(1).title, contactsMessages);
        if (isApiAbove27()) {
            childrenMap.put(headers.get(2).title, storageMessages);
        }
        else {
            childrenMap.put(headers.get(2).title, storageMessages);
        }
        // Continue starts disabled and greyed out unless all three permissions are already
        // granted.
        if (allPermissionsGranted(headers))
            enableContinueButton();
        else {
            continueBtn.setClickable(false);
            continueBtn.setEnabled(false);
            continueBtn.setTextColor(getResources().getColor(2131099876));
        }

        // Continue only dismisses the dialog; no result is passed back.
        continueBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        /*  Passing the data to the adapter */
        adapter = new PermissionAdapter(getContext(), headers, childrenMap);
        // With a 1080 px wide screen at density 3, dpToPx(100)=300 and dpToPx(10)=30, so the group
        // indicator is drawn between x=780 and x=1050, near the right edge.
        DisplayMetrics dm = new DisplayMetrics();
        SignUpActivity.getInstance().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;

        expListView.setIndicatorBounds(width - dpToPx(100), width - dpToPx(10));
        expListView.setAdapter(adapter);
        // Expanding has to follow setAdapter, since the groups only exist once the adapter is
        // attached.
        expandAllGroups();

        return view;
    }

    private void enableContinueButton() {
        continueBtn.setClickable(true);
        continueBtn.setEnabled(true);
        continueBtn.setTextColor(getResources().getColor(2131099877));
    }

    /**
     * Every group is expanded, and the click listener returns true to consume group taps, so
     * groups can never be collapsed.
     */
    private void expandAllGroups() {
        for (int i = 0; i < headers.size(); i++)
            expListView.expandGroup(i);
        expListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                /*  Disable fold/expand */
                return true;
            }
        });
    }

    /**
     *  dp to pixel converter
     * */
    private static int dpToPx(float dp) {
        DisplayMetrics displayMetrics = SignUpActivity.getInstance().getResources().getDisplayMetrics();
        // Adding 0.5 rounds to nearest: 100 dp at density 2.625 gives 262.5 + 0.5 = 263.0, cast to
        // 263.
        return (int) (displayMetrics.density * dp + 0.5f);
    }


    /**
     * Stops at the first header that is not granted; an empty list yields true.
     */
    static boolean allPermissionsGranted(List<PermissionHeader> headers) {
        boolean granted = true;
        for (PermissionHeader header : headers) {
            if (!header.granted) {
                granted = false;
                break;
            }
        }
        return granted;
    }

    /**
     * True only on API 28 and later.
     */
    private static boolean isApiAbove27() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1;
    }


    /**
     * With EventBus's default posting mode this runs on the poster's thread, and it changes views,
     * so events must be posted from the main thread.
     */
    @Subscribe
    public void onEvent(WelcomePermissionEvent permission) {
        new StringBuilder("onEvent: here >>>> ").append(permission.name);
        // Code 99 closes the dialog at once, skipping the refresh below.
        if (permission.code == 99) {
            dismiss();
            return;
        } else if (permission.code == 0) {
            // Codes 0, 1 and 2 mark telephone, contacts or storage granted, taking the event's
            // name as the new header title.
            headers.set(0, new PermissionHeader(permission.name, true));
        } else if (permission.code == 1) {
            headers.set(1, new PermissionHeader(permission.name, true));
        } else if (permission.code == 2) {
            headers.set(2, new PermissionHeader(permission.name, true));
        } else if (permission.code == 3) {
            headers.set(isApiAbove27() ? 4 : 3, new PermissionHeader(permission.name, true));

        } else if (permission.code == 4) {
            headers.set(3, new PermissionHeader(permission.name, true));
        } else if (permission.code == 23 || permission.code == -1) {
            headers.set(0, new PermissionHeader("TELEPHONE",
                    PermissionUtils.hasPermissions(SignUpActivity.getInstance(), Manifest.permission.READ_PHONE_STATE)));

            headers.set(1, new PermissionHeader("CONTACTS",
                    PermissionUtils.hasPermissions(SignUpActivity.getInstance(), Manifest.permission.READ_CONTACTS)));

            if (isApiAbove27()) {
                headers.set(2, new PermissionHeader("STORAGE",
                        PermissionUtils.hasPermissions(SignUpActivity.getInstance(), Manifest.permission.WRITE_EXTERNAL_STORAGE)));
            }
            else {

                headers.set(2, new PermissionHeader("STORAGE",
                        PermissionUtils.hasPermissions(SignUpActivity.getInstance(), Manifest.permission.WRITE_EXTERNAL_STORAGE)));
            }
        }

        // The adapter is created after registration in onCreateView, so an event can find it still
        // null.
        if (adapter !=  null)
            adapter.notifyDataSetChanged();

        // Continue is only enabled here; a later event never disables it again.
        if (allPermissionsGranted(headers))
            enableContinueButton();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Matches the registration done in onCreateView.
        eventBus.unregister(this);
    }
}
