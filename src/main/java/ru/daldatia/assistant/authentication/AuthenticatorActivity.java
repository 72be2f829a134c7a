package ru.daldatia.assistant.authentication;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import ru.daldatia.assistant.DB;
import ru.daldatia.assistant.R;

/**
 * Sign-in form started by Authenticator. The name and password are checked with the server; then
 * the account is added (or its password replaced) with the token, and the result goes back
 * through the AccountAuthenticatorResponse.
 */
public class AuthenticatorActivity extends AccountAuthenticatorActivity {

    EditText editName, editPassword;
    String accountType, authTokenType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_login);

        accountType = getIntent().getStringExtra("ACCOUNT_TYPE");
        authTokenType = getIntent().getStringExtra("AUTH_TYPE");

        editName = findViewById(R.id.editName);
        editPassword = findViewById(R.id.editPassword);
        editName.setText(getIntent().getStringExtra("ACCOUNT_NAME"));

        findViewById(R.id.btnSignIn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = editName.getText().toString().trim();
                String password = editPassword.getText().toString();
                if (name.isEmpty() || password.isEmpty()) {
                    Toast.makeText(AuthenticatorActivity.this, getResources().getString(R.string.form_empty_login), Toast.LENGTH_SHORT).show();
                    return;
                }
                new SignInTask().execute(name, password);
            }
        });
    }

    //вход на сервере
    public class SignInTask extends AsyncTask<String, Void, String> {
        String name, password;

        @Override
        protected String doInBackground(String... credentials) {
            name = credentials[0];
            password = credentials[1];
            DB db = new DB(AuthenticatorActivity.this);
            try {
                return AccountGeneral.sServerAuthenticate.userSignInUniq(name, password, db.md5(db.wifiMac()), authTokenType);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String token) {
            if (TextUtils.isEmpty(token)) {
                Toast.makeText(AuthenticatorActivity.this, getResources().getString(R.string.server_NotConnect), Toast.LENGTH_SHORT).show();
                return;
            }
            AccountManager am = AccountManager.get(AuthenticatorActivity.this);
            Account account = new Account(name, accountType);
            if (getIntent().getBooleanExtra("IS_ADDING_ACCOUNT", false))
                am.addAccountExplicitly(account, password, null);
            else
                am.setPassword(account, password);
            am.setAuthToken(account, authTokenType, token);

            Bundle result = new Bundle();
            result.putString(AccountManager.KEY_ACCOUNT_NAME, name);
            result.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
            result.putString(AccountManager.KEY_AUTHTOKEN, token);
            setAccountAuthenticatorResult(result);
            setResult(RESULT_OK, new Intent().putExtras(result));
            finish();
        }
    }
}
