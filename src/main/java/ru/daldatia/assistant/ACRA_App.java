/*
 * Application subclass that turns on ACRA crash reporting when the process starts. The annotation
 * sets silent mode and the report endpoint, and ACRA.init in onCreate applies that setup.
 */
package ru.daldatia.assistant;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(
        mode = ReportingInteractionMode.SILENT,
        formUri = "http://api.crashreports.example/crash_rep/report.php",
        forceCloseDialogAfterToast = false,
        resToastText = R.string.crash_toast_text)

            public class ACRA_App extends android.app.Application {
             @Override
             public void onCreate() {
             super.onCreate();

             // The following line triggers the initialization of ACRA
             ACRA.init(this);
             }
             }
