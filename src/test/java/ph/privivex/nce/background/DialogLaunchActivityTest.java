/*
 * Starts DialogLaunchActivity directly with the "user-state" extra, on a 360x640 dp screen so its
 * buttons get a size UserTap accepts. The tests check the message it shows, what each of its two
 * buttons starts and that it finishes. Each test builds its own activity, and nothing is shared
 * between them.
 */
package ph.privivex.nce.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ph.privivex.nce.DialogLaunchActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.UserTap;
import ph.privivex.nce.signup.SignUpActivity;
import ph.privivex.nce.utils.StringUtils;

/**
 * The dialog BootCompleteReceiver starts: after a SIM change it warns and its positive
 * button opens sign-up; with the SIM it knows it closes without showing anything.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class DialogLaunchActivityTest {

    /**
     * setup() takes the activity through create, start and resume, so its layout is in place
     * before any lookup or tap.
     */
    private DialogLaunchActivity launch(int userState) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, DialogLaunchActivity.class).putExtra("user-state", userState);
        return Robolectric.buildActivity(DialogLaunchActivity.class, intent).setup().get();
    }

    @Test
    public void aChangedSimIsWarnedOfAndLeadsToSignUp() {
        // User state 3 is the value these tests pair with the SIM-change warning text.
        DialogLaunchActivity activity = launch(3);
        assertEquals(StringUtils.getString(R.string.change_sim_card_warning),
                ((TextView) activity.findViewById(R.id.textViewMessage)).getText().toString());

        // button1 is the positive button; UserTap fails the test if it can't be reached.
        UserTap.tap(activity.findViewById(R.id.button1));

        // Returns the first activity start recorded since the test began.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(SignUpActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancellingTheWarningOpensNothing() {
        DialogLaunchActivity activity = launch(3);

        // button2 cancels the warning.
        UserTap.tap(activity.findViewById(R.id.button2));

        // Null means no activity start was recorded at all.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theKnownSimShowsNothing() {
        // With user state 2 the activity is already finishing once setup returns, with no tap.
        assertTrue(launch(2).isFinishing());
    }
}
