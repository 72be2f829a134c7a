/*
 * Plugs into Android's AccountManager as the account authenticator. Adding an account, and any
 * token request that cannot be satisfied, return an intent for AuthenticatorActivity, which the
 * AccountManager launches to collect credentials. getAuthToken first uses a cached token, then
 * tries signing in again with the stored password and a hash derived from DB, and prompts only
 * when both give no token. Only the "Read only" and "Full access" token types are accepted; the
 * other operations return null or a fixed false.
 */
package ru.daldatia.assistant.authentication;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import ru.daldatia.assistant.DB;
import ru.daldatia.assistant.utils.LOG;

public class Authenticator extends AbstractAccountAuthenticator {

    // Authentication Service context
    private final Context mContext;

    //Tag for general debugging
    private String TAG = "DaldatiaAuthenticator";

    /**
     * Used in getAuthToken to compute the device hash sent with the sign-in request.
     */
    DB db;

    public Authenticator(Context context) {
        super(context);
        mContext = context;
        db = new DB(context);
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
        String authTokenType, String[] requiredFeatures, Bundle options)
        throws NetworkErrorException {
        LOG.d("daldatia", TAG + "> addAccount");

        // No account is created here. The returned KEY_INTENT bundle makes AccountManager start
        // AuthenticatorActivity, and the extras pass it the account type, the requested token
        // type, the fact that a new account is being added, and the response to reply to.
        final Intent intent = new Intent(mContext, AuthenticatorActivity.class);
        intent.putExtra("ACCOUNT_TYPE", accountType);
        intent.putExtra("AUTH_TYPE",
            authTokenType);
        intent.putExtra("IS_ADDING_ACCOUNT", true);
        intent.putExtra("accountAuthenticatorResponse",
            response);

        final  Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response,
        Account account, Bundle options) throws NetworkErrorException {
       return null;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {

        // Any type other than the two known ones gets a generic label made of the type name
        // followed by " (Label)"; for example "Trade" gives "Trade (Label)".
        if ("Full access".equals(authTokenType))
            return "Full access to an Example account";
        else if ("Read only".equals(authTokenType))
            return "Read only access to an Example account";
        else
            return authTokenType + " (Label)";

    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response,
        Account account, String authTokenType, Bundle options)
        throws NetworkErrorException {
        LOG.d("daldatia", TAG + "> getAuthToken");

        // If the caller requested an authToken type we don't support, then
        // return an error
        if (!authTokenType.equals("Read only") &&
            !authTokenType.equals("Full access")){
            final  Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ERROR_MESSAGE, "invalid authTokenType");
            return result;
        }

        // Extract the username and password from the Account Manager, and ask
        // the server for an appropriate AuthToken.
        final AccountManager am = AccountManager.get(mContext);
        // peekAuthToken only reads the AccountManager cache and does no network work. An empty or
        // null result means the token must be obtained again.
        String existingAccessToken = am.peekAuthToken(account, authTokenType);
        LOG.d("daldatia", TAG + "> peekAuthToken returned a token - " + !TextUtils.isEmpty(existingAccessToken));

        if (TextUtils.isEmpty(existingAccessToken))
        {
            String existingPassword = am.getPassword(account);

            //Получение хэша мак-адреса
            String uniqueDeviceHash = db.md5(db.wifiMac());

            // Without a stored password there is no way to sign in silently, so the code falls
            // through to the prompt below.
            if (existingPassword != null)
            {
                try {
                    LOG.d("daldatia", TAG + "> re-authenticating with the existing password");

                    existingAccessToken = AccountGeneral.sServerAuthenticate
                        .userSignInUniq(account.name, existingPassword,
                            uniqueDeviceHash, authTokenType);

                } catch (Exception e) {
                    // A failed sign-in leaves existingAccessToken empty, which also ends in the
                    // credential prompt rather than an error result.
                    e.printStackTrace();
                }
            }
        }

        // If we get an authToken - we return it
        if (!TextUtils.isEmpty(existingAccessToken)) {
            // Account name and type are returned along with the token, since these are the keys
            // AccountManager expects in a successful getAuthToken result.
            final Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            result.putString(AccountManager.KEY_AUTHTOKEN, existingAccessToken);

            return result;
        }

        // If we get here, then we couldn't access the user's password - so we
        // need to re-prompt them for their credentials. We do that by creating
        // an intent to display our AuthenticatorActivity panel.
        final Intent intent = new Intent(mContext, AuthenticatorActivity.class);
        // ACCOUNT_NAME is added here, unlike in addAccount, so the activity can act on the
        // existing account; IS_ADDING_ACCOUNT is absent.
        intent.putExtra("accountAuthenticatorResponse",
            response);
        intent.putExtra("ACCOUNT_TYPE", account.type);
        intent.putExtra("AUTH_TYPE", authTokenType);
        intent.putExtra("ACCOUNT_NAME", account.name);

        final Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response,
                                 String accountType) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response,
                              Account account, String[] features) throws NetworkErrorException {
        // This call is used to query whether the Authenticator supports
        // specific features. We always return false (no) for any queries.
        final Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response,
                                    Account account, String authTokenType, Bundle options)
        throws NetworkErrorException {
        return null;
    }
}
