/*
 * Runs each incoming intent on the IntentService worker thread, passing its "item" and "disable"
 * string extras to DB.update_pl_disable and keeping the returned flag in loginOK.
 */
package ru.daldatia.assistant.service;

import android.app.IntentService;
import android.content.Intent;

import java.util.concurrent.TimeUnit;

import ru.daldatia.assistant.DB;
import ru.daldatia.assistant.utils.LOG;

public class AST_Int_ServicePL extends IntentService {

    DB db;

    final String LOG_TAG = "myLogs";
    
    String item, disable;
    boolean loginOK;

    public AST_Int_ServicePL() {
        super("myname");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Opened once per service instance before any intent is handled, so every onHandleIntent
        // call of this instance reuses this one DB handle.
        db = new DB(this);
        db.open();

        LOG.d(LOG_TAG, "onCreate");
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        
        item = intent.getStringExtra("item");
        disable = intent.getStringExtra("disable");
        try {
            loginOK = db.update_pl_disable(item, disable);

            TimeUnit.SECONDS.sleep(0);

        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LOG.d(LOG_TAG, "onDestroy");
    }
}
