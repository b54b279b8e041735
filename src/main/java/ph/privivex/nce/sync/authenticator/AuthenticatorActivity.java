/*
 * Completes sign-in requests: when Common already holds a non-empty account name, it creates the
 * account through AccountsUtils, returns that name with the token type as both account type and
 * token, and finishes.
 */
package ph.privivex.nce.sync.authenticator;

import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;

import ph.privivex.nce.utils.AccountsUtils;
import ph.privivex.nce.utils.Common;

public class AuthenticatorActivity extends AccountAuthenticatorActivity {
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        final Intent intent = getIntent();
        String authTokenType = intent.getStringExtra("auth.token");
        // Falls back to the sync type when "auth.token" is absent, as on the addAccount path,
        // which stores the type under a different key.
        if (authTokenType == null) {
            authTokenType = "ph.privivex.nce.sync";
        }
        // With an empty account name nothing is returned and the activity stays open.
        if (!"".equals(Common.getInstance().getAccountName())) {
            AccountsUtils.createAccount();
            Intent retVal = new Intent();
            retVal.putExtra(AccountManager.KEY_ACCOUNT_NAME, Common.getInstance().getAccountName());
            retVal.putExtra(AccountManager.KEY_ACCOUNT_TYPE, authTokenType);
            retVal.putExtra(AccountManager.KEY_AUTHTOKEN, authTokenType);
            setAccountAuthenticatorResult(retVal.getExtras());
            setResult(RESULT_OK, retVal);
            finish();
        }
    }
}
