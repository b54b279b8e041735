/*
 * Account authenticator for the "ph.privivex.nce.sync" account type, answering the system's
 * account requests. addAccount and getAuthToken give the system an intent for
 * AuthenticatorActivity when the user must sign in. getAuthToken answers directly with the account
 * name and type once both the stored account password and the password held by Common are present.
 * getAccountRemovalAllowed clears the in-memory message caches, presence state and contact cache
 * before removal, except on the first call made to this instance.
 */
package ph.privivex.nce.sync.authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import ph.privivex.nce.Utils;
import ph.privivex.nce.client.service.impl.NCEContactsServiceImpl;
import ph.privivex.nce.client.service.impl.NCEPresenceServiceImpl;
import ph.privivex.nce.messages.MessagesCache;
import ph.privivex.nce.utils.Common;

class Authenticator extends AbstractAccountAuthenticator {

    private final Context context;
    /**
     * Held per instance and not persisted: true until the first removal check on this object.
     */
    private boolean firstRemoval = true;

    public Authenticator(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response,
                             String accountType, String authTokenType, String[] requiredFeatures,
                             Bundle options) {
        // The token type is stored under the "ph.privivex.nce.sync" key, and the response travels
        // with the intent so the activity can report back to the waiting caller.
        final Intent intent = new Intent(context, AuthenticatorActivity.class);
        intent.putExtra("ph.privivex.nce.sync", authTokenType);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);

        final Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response,
                                     Account account, Bundle options) {
        return null;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
                               String authTokenType, Bundle loginOptions) throws NetworkErrorException {
        // Validate parameters
        Bundle result;
        // Only the single token type used throughout this class is served; anything else gets an
        // error bundle with no intent.
        if (!authTokenType.equals("ph.privivex.nce.sync")) {
            result = new Bundle();
            result.putString(AccountManager.KEY_ERROR_MESSAGE, "invalid authTokenType");
        } else {
            AccountManager am = AccountManager.get(context);
            String token = am.getPassword(account);
            // Both a stored account password and a non-empty session password from Common are
            // needed; the returned bundle carries the name and type but no KEY_AUTHTOKEN entry.
            if (token != null && !TextUtils.isEmpty(Common.getInstance().getPassword())) {
                final Bundle bundle = new Bundle();
                bundle.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, "ph.privivex.nce.sync");
                return bundle;
            }
            // Otherwise the sign-in activity is returned for the system to launch, with the
            // account name and with the token type under "auth.token", the key
            // AuthenticatorActivity reads.
            final Intent intent = new Intent(context, AuthenticatorActivity.class);
            intent.putExtra("username", account.name);
            intent.putExtra("auth.token", authTokenType);
            intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
            final Bundle bundle = new Bundle();
            bundle.putParcelable(AccountManager.KEY_INTENT, intent);
            return bundle;
        }
        return result;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response,
                              Account account, String[] features) {
        final Bundle result = new Bundle();
        // No feature is reported as supported, whatever is asked.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response,
                                    Account account, String authTokenType, Bundle loginOptions) {
        return null;
    }

    @Override
    public Bundle getAccountRemovalAllowed(AccountAuthenticatorResponse response,
                                           Account account) throws NetworkErrorException {

        // The first call on this instance only clears the flag, so cleanup runs from the second
        // call onward, and then only while Utils.isLoggedIn() holds.
        if (firstRemoval) {
            firstRemoval = false;
        } else if (Utils.isLoggedIn()) {
            MessagesCache.getInstance().conversationCache.evictAll();
            MessagesCache.getInstance().messageCache.evictAll();
            MessagesCache.getInstance().threadCache.evictAll();
            MessagesCache.getInstance().participantCache.evictAll();
            MessagesCache.getInstance().attachmentCache.evictAll();
            NCEPresenceServiceImpl.getInstance();
            NCEPresenceServiceImpl.reset();
            NCEContactsServiceImpl.getInstance().clearCache();
            NCEContactsServiceImpl.getInstance().setUser(null, null);
        }
        // Whether or not cleanup ran, the answer comes from the base class.
        return super.getAccountRemovalAllowed(response, account);
    }
}
