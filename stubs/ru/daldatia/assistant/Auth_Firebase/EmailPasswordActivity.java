// Stand-in for the Firebase Auth sample's e-mail/password sign-in screen that ChooserActivity lists: shows its name only.
package ru.daldatia.assistant.Auth_Firebase;

import android.os.Bundle;
import android.widget.TextView;

public class EmailPasswordActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText(getClass().getSimpleName());
        setContentView(text);
    }
}
