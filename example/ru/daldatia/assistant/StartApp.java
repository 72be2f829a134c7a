package ru.daldatia.assistant;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The host's part of a start: the replacement server on 127.0.0.1, the app pointed at it, the launcher
 * activity started and the activity it opens followed; each screen reached is written to target/screens.
 * -Dstart.qualifiers=sw720dp-land takes the tablet path.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Set before AppStart.start so the activities it opens are created with this
        // configuration; the empty default keeps Robolectric's own device setup.
        RuntimeEnvironment.setQualifiers(System.getProperty("start.qualifiers", ""));
        File dir = new File("target/screens");
        dir.mkdirs();
        AppStart.start(activity -> {
            // The decor view is measured and laid out at the display size before drawing, so the
            // bitmap holds the whole screen. Drawing alone would use whatever size the view last
            // had.
            View decor = activity.getWindow().getDecorView();
            DisplayMetrics dm = activity.getResources().getDisplayMetrics();
            decor.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, dm.widthPixels, dm.heightPixels);
            Bitmap bitmap = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
            decor.draw(new android.graphics.Canvas(bitmap));
            // There is one file per activity class, so a second screen of the same class
            // overwrites the first.
            File png = new File(dir, activity.getClass().getSimpleName() + ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (Exception e) {
                // Rethrown unchecked so that a failed write fails the test.
                throw new RuntimeException(e);
            }
            System.out.println("screen: " + png.getAbsolutePath());
        });
    }
}
