package ph.privivex.nce.signup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import ph.privivex.nce.AppTestReset;
import ph.privivex.nce.DialogLaunchActivity;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.UserTap;
import ph.privivex.nce.background.HalfPriceService;
import ph.privivex.nce.contacts.ContactsTestSupport;
import ph.privivex.nce.myinfo.Prefs;
import ph.privivex.nce.messages.MessagesApp;
import ph.privivex.nce.messages.SMSDetailsView;
import ph.privivex.nce.sip.SettingsProvider;
import ph.privivex.nce.sip.SipManagerState;
import ph.privivex.nce.stubs.phone.PhoneProviders;
import ph.privivex.nce.stubs.signup.SignUpServiceStandIn;
import ph.privivex.nce.stubs.sip.SipTestUserAgent;
import ph.privivex.nce.utils.Common;

/**
 * A new user signs up from the start, as on the phone: the number, the code by SMS, a number of
 * their own, name and e-mail, the congratulations screen and the main screen, where a text is sent
 * from a contact's conversation, and Message on a contact's profile and Back leave the contacts list
 * with its bar. The welcome screen's terms,
 * privacy policy and Learn more.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class SignUpFlowTest extends SignUpTestBase {

    @Test
    public void newUserSignsUpAndARestartGoesStraightToTheMainScreen() throws Exception {
        PhoneProviders.addContact("Ann Reyes", "09175550101");
        PhoneProviders.addContact("Cora Diaz", "09175550103");
        startService();
        SignUpActivity activity = launch();
        assertEquals(0, screen());

        acceptTermsAndGoOn();
        assertEquals(11, screen());

        // a number that is not a phone number is refused by the screen
        EnterNumberFragment numberScreen = EnterNumberFragment.getInstance();
        type(numberScreen.etPhoneNumber, "12345");
        idle();
        assertFalse(next().isEnabled());
        tap(next());
        idle();
        assertEquals(11, screen());
        assertFalse(signUpService.getLog().contains("GetVerificationCode"));
        // the backspace key beside the field takes its last digit off
        tap(numberScreen.imgBackSpace);
        assertEquals("1234", numberScreen.etPhoneNumber.getText().toString());

        // the phone number is confirmed; the service sends a code by SMS
        enterNumberAndConfirm(NATIONAL_NUMBER);
        waitFor("the access code screen", new Condition() {
            @Override
            public boolean met() {
                return screen() == 12;
            }
        });
        final String code = signUpService.getIssuedCode(OWN_MSISDN);
        assertNotNull(code);
        List<SignUpServiceStandIn.Sms> sent = signUpService.getSentSms();
        SignUpServiceStandIn.Sms codeSms = sent.get(sent.size() - 1);

        // a wrong code is refused by the service, and the screen says so
        final EnterAccessCodeFragment codeScreen = EnterAccessCodeFragment.getInstance();
        type(codeScreen.txtPinEntry, code.equals("1111") ? "2222" : "1111");
        idle();
        assertTrue(next().isEnabled());
        tap(next());
        waitFor("the refusal", new Condition() {
            @Override
            public boolean met() {
                return shownDialogSaying("[Ref: 055]") != null;
            }
        });
        assertEquals(12, screen());
        shownDialogSaying("[Ref: 055]").dismiss();

        // the code arrives by SMS, fills the screen and goes to the service by itself
        phoneSms.deliver(codeSms.from, codeSms.to, codeSms.body);
        waitFor("the numbers to pick from", new Condition() {
            @Override
            public boolean met() {
                return screen() == 2 && NumberSelectionFragment.getInstance().numbers != null
                        && NumberSelectionFragment.getInstance().numbers.length == 5;
            }
        });
        assertEquals(code, codeScreen.txtPinEntry.getText().toString());

        // pick a number: the numbers offered show on the screen
        settle();
        assertTrue(ph.privivex.nce.UserTap.reachable(SignUpActivity.getInstance().findViewById(R.id.picker)));
        assertTrue(next().isEnabled());
        tap(next());
        waitFor("the name and e-mail screen", new Condition() {
            @Override
            public boolean met() {
                return screen() == 4;
            }
        });
        String number = Common.getInstance().getVoopeeNumber();
        SignUpServiceStandIn.Account account = signUpService.getAccountOf(OWN_MSISDN);
        assertNotNull(account);
        assertEquals(account.number, number);
        assertEquals(number, HalfPriceService.localProfile.getUserName());

        // with both names empty Next stays off
        MandatoryDataFragment dataScreen = MandatoryDataFragment.getInstance();
        assertFalse(next().isEnabled());
        tap(next());
        idle();
        assertEquals(4, screen());
        type(dataScreen.firstNameEdit, "Ana");
        idle();
        assertTrue(next().isEnabled());
        type(dataScreen.firstNameEdit, " ");
        idle();
        assertFalse(next().isEnabled());
        assertNull(sipServer.getSetting(number, "SET_MANDATORY_DATA"));

        // name and e-mail filled: the congratulations screen
        type(dataScreen.firstNameEdit, "Ana");
        type(dataScreen.lastNameEdit, "Cruz");
        type(dataScreen.emailEdit, "ana.cruz@example.com");
        idle();
        tap(next());
        waitFor("the congratulations screen", new Condition() {
            @Override
            public boolean met() {
                return screen() == 8;
            }
        });
        String mandatoryData = sipServer.getSetting(number, "SET_MANDATORY_DATA");
        assertNotNull(mandatoryData);
        assertTrue(mandatoryData, mandatoryData.contains("Ana") && mandatoryData.contains("Cruz")
                && mandatoryData.contains("ana.cruz@example.com"));
        // the first top-up step goes to the server, which finds it unpaid
        final String ownNumber = number;
        waitFor("the first top-up step", new Condition() {
            @Override
            public boolean met() {
                return "VOOPEE_REGISTER_FIRST_TOP_UP".equals(sipServer.getAccount(ownNumber).registerStep)
                        && HalfPriceService.getSipState() == SipManagerState.VOOPEE_REGISTER_FIRST_TOP_UP;
            }
        });

        // "Please wait…" stays while the balance is asked for, up to 15 s; unpaid, it ends in an error that a user cancels
        waitFor("the balance inquiry's error", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return shownDialogSaying(app.getString(R.string.error_balance_inquiry)) != null;
        });
        clickButton(shownDialogSaying(app.getString(R.string.error_balance_inquiry)), DialogInterface.BUTTON_NEGATIVE);

        // OK: the main screen, once the note that My info was saved, a snackbar over OK, has gone
        waitFor("OK uncovered", () -> {
            settle();
            return UserTap.reachable(next());
        });
        tap(next());
        idle();
        assertEquals(9, screen());
        assertTrue(activity.isFinishing());
        Intent main = startedActivity(HalfPriceAndroidClientActivity.class);
        assertNotNull(main);
        ActivityController<HalfPriceAndroidClientActivity> mainController =
                Robolectric.buildActivity(HalfPriceAndroidClientActivity.class, main).setup();
        idle();
        assertFalse(mainController.get().isFinishing());
        assertNull(startedActivity(SignUpActivity.class));
        // Ann's text, then Messages and her conversation: the compose row shows above the bar, Send sends
        final HalfPriceAndroidClientActivity home = mainController.get();
        phoneSms.deliver("09175550101", OWN_MSISDN, "welcome Ana");
        UserTap.tap(home.bottomBar.getTabWithId(2131296453));
        final View[] row = new View[1];
        ContactsTestSupport.await("Ann's text listed", () -> (row[0] = MessagesApp.row(home.messagesManager.threadView.getRecyclerView(),
                "welcome Ana")) != null);
        UserTap.tap(row[0]);
        final SMSDetailsView conversation = home.messagesManager.smsDetailsView;
        ContactsTestSupport.await("her conversation", () -> conversation.isAdded() && conversation.composeMessage.isShown());
        ContactsTestSupport.idle(500);
        UserTap.assertReachable(conversation.composeMessage);
        conversation.composeMessage.setText("hi Ann");
        UserTap.tap(conversation.sendButton);
        ContactsTestSupport.await("the SMS sent", () -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null);
        assertEquals("hi Ann", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        home.onBackPressed();
        ContactsTestSupport.await("the list with its bar", () -> home.messagesManager.state == 1 && home.bottomBar.isShown());
        UserTap.tap(home.bottomBar.getTabWithId(2131296450));
        // Message on Ann's profile, Back without sending (her profile), Back: the list with its bar
        ContactsTestSupport.await("the contacts page", () -> home.peopleManager != null
                && home.peopleManager.multiContactView != null && ContactsTestSupport.rows(home).size() == 2);
        ContactsTestSupport.messageFromTheProfile(home, "Ann Reyes");
        home.onBackPressed();
        ContactsTestSupport.await("Ann's profile", () -> home.peopleManager.contactsProfileView.isAdded());
        home.onBackPressed();
        ContactsTestSupport.idle(1000);
        ContactsTestSupport.contactsTabListsAndOpens(home, 2, "Cora Diaz");
        mainController.pause().stop().destroy();

        // the service holds the account, and a restart (settings read afresh) goes straight to the main screen
        assertEquals(1, signUpService.getAccounts().size());
        activityController.pause().stop().destroy();
        resetStatics();
        SignUpActivity restarted = launch();
        assertTrue(restarted.isFinishing());
        assertNotNull(startedActivity(HalfPriceAndroidClientActivity.class));
        assertEquals(9, screen());
        assertEquals(1, signUpService.getAccounts().size());

        // a later boot with the same SIM (a new process, only the settings kept): no change-SIM
        // warning; the boot starts the SIP service, which registers with the number chosen, says so
        // in its status, and a subscriber's call to that number rings
        AppTestReset.tearDown(serviceController);
        resetStatics();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertEquals(2, startedActivity(DialogLaunchActivity.class).getIntExtra("user-state", 0));
        Intent boot;
        do {
            boot = shadowOf(app).getNextStartedService();
        } while (boot != null && boot.getStringExtra("showNotification") == null);
        assertNotNull("the boot starts the SIP service", boot);
        serviceController = Robolectric.buildService(HalfPriceService.class, boot).create().startCommand(0, 1);
        waitFor("registered after the boot", new Condition() {
            @Override
            public boolean met() {
                return HalfPriceService.getSipState() == SipManagerState.READY;
            }
        });
        assertEquals("Connected", shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1000).extras.getString(Notification.EXTRA_TEXT));
        sipServer.addAccount("639175550102", "515020000000002");
        SipTestUserAgent other = new SipTestUserAgent("639175550102", SettingsProvider.sipDomain,
                SettingsProvider.sipDomain, SettingsProvider.sipPort);
        try {
            other.register(3600);
            other.call(number);
            waitFor("the call to the number chosen", new Condition() {
                @Override
                public boolean met() {
                    return HalfPriceService.getSipState() == SipManagerState.INCOMING;
                }
            });
        } finally {
            other.close();
        }
    }

    @Test
    public void blacklistedNumberIsToldItCannotSignUp() {
        signUpService.blacklist(OWN_MSISDN);
        startService();
        launch();
        acceptTermsAndGoOn();
        enterNumberAndConfirm(NATIONAL_NUMBER);
        waitFor("the refusal", new Condition() {
            @Override
            public boolean met() {
                return shownDialogSaying("[Ref: 045]") != null;
            }
        });
        assertEquals(11, screen());
        assertNull(signUpService.getIssuedCode(OWN_MSISDN));
    }

    @Test
    public void unreachableServiceIsReported() {
        signUpService.stop();
        startService();
        launch();
        acceptTermsAndGoOn();
        enterNumberAndConfirm(NATIONAL_NUMBER);
        waitFor("the error", new Condition() {
            @Override
            public boolean met() {
                return shownDialogSaying("[Ref: 048]") != null;
            }
        });
        assertEquals(11, screen());
    }

    @Test
    public void threeWrongCodesEndTheCode() {
        startService();
        launch();
        acceptTermsAndGoOn();
        enterNumberAndConfirm(NATIONAL_NUMBER);
        waitFor("the access code screen", new Condition() {
            @Override
            public boolean met() {
                return screen() == 12;
            }
        });
        String code = signUpService.getIssuedCode(OWN_MSISDN);
        String wrong = code.equals("1111") ? "2222" : "1111";
        EnterAccessCodeFragment codeScreen = EnterAccessCodeFragment.getInstance();
        for (int i = 0; i < 3; i++) {
            type(codeScreen.txtPinEntry, wrong);
            idle();
            tap(next());
            final String ref = i < 2 ? "[Ref: 055]" : "[Ref: 056]";
            waitFor(ref, new Condition() {
                @Override
                public boolean met() {
                    return shownDialogSaying(ref) != null;
                }
            });
            shownDialogSaying(ref).dismiss();
            idle();
        }
        assertEquals(12, screen());
        assertNull(signUpService.getIssuedCode(OWN_MSISDN));
        assertNull(signUpService.getAccountOf(OWN_MSISDN));
    }

    @Test
    public void welcomeScreenShowsTheTermsAndThePrivacyPolicyAndLearnMore() {
        startService();
        SignUpActivity activity = launch();

        // the terms, then the privacy policy: each page in the web dialog, closed by its cancel
        String[][] links = {{"2131298149", "http://company.example/terms-of-services/"},
                {"2131297785", "http://docs.company.example/LEGAL/PrivacyPolicy.html"}};
        for (String[] link : links) {
            tap(WelcomeScreenFragment.rootView.findViewById(Integer.parseInt(link[0])));
            settle();
            Dialog page = ShadowDialog.getLatestDialog();
            assertTrue(page.isShowing());
            assertEquals(link[1], shadowOf((WebView) page.findViewById(2131298541)).getLastLoadedUrl());
            tap(page.findViewById(2131296590));
            assertFalse(page.isShowing());
        }

        // Learn more: the welcome's text; Got it goes back to sign-up
        tap(activity.findViewById(R.id.btn_learn_more));
        ActivityController<SignUpGenericActivity> learnMore =
                Robolectric.buildActivity(SignUpGenericActivity.class, startedActivity(SignUpGenericActivity.class)).setup();
        SignUpGenericActivity generic = learnMore.get();
        assertEquals(app.getString(R.string.learn_more_title), ((TextView) generic.findViewById(R.id.TextView_title)).getText().toString());
        assertEquals(app.getString(R.string.webview_welcome_message), ((TextView) generic.findViewById(R.id.TextView_message)).getText().toString());
        tap(generic.findViewById(R.id.btn_gotit));
        assertTrue(generic.isFinishing());
        assertNotNull(startedActivity(SignUpActivity.class));
        assertEquals(0, screen());
    }

    @Test
    public void aRestartOnTheNameScreenKeepsTheSavedEmailAndCountry() {
        // left on the name and e-mail screen with an e-mail and a country saved
        Common.getInstance().setMsisdn(OWN_MSISDN);
        Common.getInstance().setSignUpStep(4);
        Prefs.putString2("EMAIL", "ana.cruz@example.com");
        Prefs.putString2("COUNTRY", "Philippines");
        startService();
        launch();
        assertEquals(4, screen());
        assertEquals("ana.cruz@example.com", MandatoryDataFragment.getInstance().emailEdit.getText().toString());
        assertEquals("Philippines", Prefs.getString2("COUNTRY", null));
    }

    @Test
    public void aRestartAfterTheCongratulationsScreenWasLeftComesBackToIt() throws Exception {
        // left on the congratulations screen: the app goes to the background and is ended
        Common.getInstance().setMsisdn(OWN_MSISDN);
        Common.getInstance().setSignUpStep(8);
        startService();
        launch();
        assertEquals(8, screen());
        activityController.pause().stop().destroy();
        resetStatics();
        launch();
        assertEquals(8, screen());
        assertEquals(app.getString(R.string.ok), next().getText().toString());
    }
}
