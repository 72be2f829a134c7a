/*
 * Checks which screen the app opens first on a phone and on a large landscape tablet, and that
 * each drawer or titles entry shows its screen. On the phone, each drawer item is paired with the
 * fragment expected in frame_container or with the activity it must start. On the sw720dp
 * landscape configuration, the app must open TabletActivity, and its first five titles rows map in
 * order to the fragments in the cont container.
 */
package ru.daldatia.assistant;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.daldatia.assistant.Tablet.TitlesFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void stop() {
        AppStart.stop();
    }

    static Fragment shown(FragmentActivity a, int container) {
        // The fragment now in that container, or null if there is none.
        return a.getSupportFragmentManager().findFragmentById(container);
    }

    @Test
    public void phoneOpensSignalsAndEachDrawerItemItsScreen() throws Exception {
        Activity a = AppStart.start();
        assertTrue(a instanceof SlideActivityMaterial);
        assertTrue(shown((FragmentActivity) a, R.id.frame_container) instanceof TabSignalsStripFragment);
        assertEquals("Demo", a.getSharedPreferences("system", 0).getString("tarif", ""));
        Object[][] fragments = {{2, TabPriceLevelStripFragment.class}, {3, TabSeccodeStripFragment.class},
                {305, TabFavoritesStripFragment.class}, {31, TabPortfolioStripFragment.class}};
        for (Object[] item : fragments) {
            AppStart.drawer(a, (Integer) item[0]);
            assertEquals(item[1], shown((FragmentActivity) a, R.id.frame_container).getClass());
            // Exactly one top-level fragment after each switch means the previous screen was
            // replaced, not stacked.
            assertEquals(1, ((FragmentActivity) a).getSupportFragmentManager().getFragments().size()); // the pages are its own
        }
        Object[][] activities = {{4, PrefActivity.class}, {5, help.class}, {9, policy.class}};
        for (Object[] item : activities) {
            AppStart.drawer(a, (Integer) item[0]);
            // Each start is read off the shadow application's queue, in order.
            Intent started = shadowOf(a.getApplication()).getNextStartedActivity();
            assertEquals(((Class<?>) item[1]).getName(), started.getComponent().getClassName());
        }
    }

    @Test
    @Config(qualifiers = "sw720dp-land")
    public void tabletListsTitlesAndATapShowsTheScreen() throws Exception {
        Activity a = AppStart.start();
        assertTrue(a instanceof TabletActivity);
        TitlesFragment titles = (TitlesFragment) ((FragmentActivity) a).getSupportFragmentManager().findFragmentByTag("titles");
        ListView list = titles.getListView();
        // The titles list has ten rows; only the first five, the fragment screens, are tapped
        // below.
        assertEquals(10, list.getAdapter().getCount());
        Class<?>[] screens = {TabSignalsStripFragment.class, TabPriceLevelStripFragment.class, TabSeccodeStripFragment.class,
                TabFavoritesStripFragment.class, TabPortfolioStripFragment.class};
        for (int i = 0; i < screens.length; i++) {
            list.performItemClick(null, i, i);
            AppStart.idle();
            assertEquals(screens[i], shown((FragmentActivity) a, R.id.cont).getClass());
        }
    }

    @Test
    @Config(qualifiers = "sw720dp-land-xhdpi")
    public void tabletTitlesKeepTheirTextSizeOnADenseScreen() throws Exception {
        Activity a = AppStart.start();
        ListView list = ((TitlesFragment) ((FragmentActivity) a).getSupportFragmentManager().findFragmentByTag("titles")).getListView();
        TextView label = list.getAdapter().getView(0, null, list).findViewById(R.id.label);
        // getDimension already applies the density, so the label's size must equal it within 0.01
        // px on the xhdpi screen too.
        assertEquals(a.getResources().getDimension(R.dimen.text_very_little), label.getTextSize(), 0.01);
    }
}
