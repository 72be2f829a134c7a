/*
 * Shows the subscription information screen. The theme comes from Constants_app.theme, which the
 * startup activity sets, and the orientation lock follows the same phone/tablet rule as at
 * startup. The OK button closes the screen the same way Back does.
 */
package ru.daldatia.assistant;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import ru.daldatia.assistant.globals.Constants_app;

public class SubscribeActivity extends Activity {

    DB db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Created before set_orientation(), which needs db.isTablet.
        db = new DB(this);

        String theme_ = Constants_app.theme;
        // setTheme runs before super.onCreate and setContentView, so both the window and the
        // layout use the chosen theme.
        switch (theme_){          //смотрим, какая тема
            case "dark":            //Тема "Тёмная"
                setTheme(R.style.AppThemeDrawerGrey);
                break;
            case "black":           //Тема "Черная"
                setTheme(R.style.AppThemeDrawerBlack);
                break;
            case "light":           //Тема "Светлая"
                setTheme(R.style.AppThemeDrawer);
                break;
            default:
                setTheme(R.style.AppThemeDrawerGrey);
                break;
        }
        set_orientation();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.subscribe);

        Intent intent = getIntent();

        String Action = intent.getStringExtra("tarif");

        TextView tV = findViewById(R.id.subscribe_content);
    }

    @Override
    public void onBackPressed() {
        // Если нажата кнопка "назад"
        super.onBackPressed();
    }

    /**
     * Click handler receiving the tapped view. Only btnSubscribeOK is handled, and it closes the
     * screen through onBackPressed.
     */
    public void onClickSubscribe(View v) {
        switch (v.getId()){
            case R.id.btnSubscribeOK:
                onBackPressed();
                break;
        }//switch
    }//click

    /**
     * Same rule as at startup: phones are locked to portrait, tablets keep their current
     * orientation, and other configuration values request nothing.
     */
    private void set_orientation(){         //для смартфонов - всегда портретная, для планшетов - в зависимости от текущей ориентации
        if (!db.isTablet(SubscribeActivity.this)) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else {                              //для планшетов фиксируется текущая ориентация
            switch (getResources().getConfiguration().orientation) {
                case Configuration.ORIENTATION_PORTRAIT: //портретная
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                case Configuration.ORIENTATION_LANDSCAPE: //альбомная
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
            }
        }
    }
}
