/*
 * Shows a help web page in a themed, full-screen activity whose toolbar back arrow calls
 * onBackPressed. The page depends on db.get_lang(): true loads the ru address and false loads the
 * en one.
 */
package ru.daldatia.assistant;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import ru.daldatia.assistant.globals.Constants_app;

public class help extends AppCompatActivity {
    DB db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        db = new DB(this);

        // Only "light" gets the light theme; every other value, "black" included, gets grey. The
        // theme is set before super.onCreate and before any layout is inflated.
        if(Constants_app.theme.equals("light"))
                setTheme(R.style.AppThemeDrawer);
            else
                setTheme(R.style.AppThemeDrawerGrey);

        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or the framework throws.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.web);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_arrow_back_white);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

         WebView webView = findViewById(R.id.WebView);
         // JavaScript is enabled so the loaded page's scripts run inside the WebView.
         webView.getSettings().setJavaScriptEnabled(true);
         webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

         if(db.get_lang())
             webView.loadUrl("https://docs.example/ru/description.php#push_problem");
         else
             webView.loadUrl("https://docs.example/en/description.php");
    }
}
