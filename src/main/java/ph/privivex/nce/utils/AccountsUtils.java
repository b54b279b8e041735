package ph.privivex.nce.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Patterns;

import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.more.settings.NceAppSettings;

/**
 * The app's own Android account (type "ph.privivex.nce.sync"), named after the signed-up number,
 * which the contacts sync adapter runs under; and the device owner's e-mail address.
 */
public class AccountsUtils {

	public static final String ACCOUNT_TYPE = "ph.privivex.nce.sync";
	private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

	private static AccountManager manager() {
		return AccountManager.get(VoopeeApplication.getAppContext());
	}

	public static Account getAccount() {
		Account[] accounts = manager().getAccountsByType(ACCOUNT_TYPE);
		return accounts.length > 0 ? accounts[0] : null;
	}

	/** Adds the account for the signed-up number and lets the contacts sync run under it. */
	public static void createAccount() {
		String name = Common.getInstance().getAccountName();
		if (TextUtils.isEmpty(name)) {
			return;
		}
		Account account = new Account(name, ACCOUNT_TYPE);
		if (manager().addAccountExplicitly(account, Common.getInstance().getPassword(), null)) {
			ContentResolver.setIsSyncable(account, ContactsContract.AUTHORITY, 1);
			ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY,
					NceAppSettings.Contacts.isSyncEnabled());
			if (NceAppSettings.Contacts.isSyncEnabled()) {
				ContentResolver.requestSync(account, ContactsContract.AUTHORITY, new Bundle());
			}
		}
	}

	/** Creates the account when a signed-up user has none; replaces one made for another number. */
	public static void checkAccount() {
		String name = Common.getInstance().getAccountName();
		if (TextUtils.isEmpty(name)) {
			return;
		}
		Account account = getAccount();
		if (account != null && !name.equals(account.name)) {
			removeAccounts();
			account = null;
		}
		if (account == null) {
			createAccount();
		}
	}

	@SuppressWarnings("deprecation")
	public static void removeAccounts() {
		for (Account account : manager().getAccountsByType(ACCOUNT_TYPE)) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
				manager().removeAccountExplicitly(account);
			} else {
				manager().removeAccount(account, null, null);
			}
		}
	}

	/** The e-mail of the device's Google account, or of any account named by an e-mail; "" if none. */
	public static String getAccountEmail() {
		Account[] google = manager().getAccountsByType(GOOGLE_ACCOUNT_TYPE);
		if (google.length > 0) {
			return google[0].name;
		}
		for (Account account : manager().getAccounts()) {
			if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
				return account.name;
			}
		}
		return "";
	}

	public static String getDefaultEmail() {
		return getAccountEmail();
	}
}
