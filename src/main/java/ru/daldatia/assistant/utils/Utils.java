/*
 * Builds the app's side navigation drawer with the MaterialDrawer library and handles taps on its
 * items. A screen first gets a header from getAccountHeader and passes it to one of the
 * createCommonDrawer variants. Each variant builds the drawer and then attaches the shared
 * listener from handlerOnClick. That listener turns each item's numeric identifier into an action:
 * replacing the fragment in R.id.frame_container, starting another activity, or stopping
 * ASTServiceGetSeccode. Some branches also write Constants_app.seccode_list_update, a static value
 * shared with the rest of the app, and opening any of these drawers hides the soft keyboard.
 */
package ru.daldatia.assistant.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.accountswitcher.AccountHeader;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import ru.daldatia.assistant.ActivityPayV4;
import ru.daldatia.assistant.PrefActivity;
import ru.daldatia.assistant.R;
import ru.daldatia.assistant.TabFavoritesStripFragment;
import ru.daldatia.assistant.TabPortfolioStripFragment;
import ru.daldatia.assistant.TabPriceLevelStripFragment;
import ru.daldatia.assistant.TabSeccodeStripFragment;
import ru.daldatia.assistant.TabSignalsStripFragment;
import ru.daldatia.assistant.globals.Constants_app;
import ru.daldatia.assistant.help;
import ru.daldatia.assistant.policy;
import ru.daldatia.assistant.service.ASTServiceGetSeccode;

/**
 * Holds only static members and keeps no state of its own; the drawer builders differ only in
 * which items they add.
 */
public class Utils {


    /**
     * Hides the keyboard for whichever view currently has focus. getCurrentFocus returns null when
     * no view has focus, and the NullPointerException that follows is caught and ignored like any
     * other failure here, so the call then does nothing.
     */
    public static void hideSoftKeyboard(Activity activity) {
        try{
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Flag 0 asks for the keyboard to be hidden with no extra conditions.
        inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }catch (Exception e){}
    }

    /**
     * Evaluates to 110; none of the drawer items built in this class carries that identifier.
     */
    public static final int ACCOUNTS_LOGOUT_ID = 100 + 10;

    /**
     * Returns one listener that chooses its action from drawerItem.getIdentifier(). The
     * identifiers it tests must match those set with withIdentifier in the builders below. An
     * identifier with no matching branch passes through every test and does nothing, and
     * identifier 10 throws a RuntimeException that nothing in this listener catches.
     */
    public static Drawer.OnDrawerItemClickListener handlerOnClick(final Drawer.Result drawer, final AppCompatActivity activity){
        return new Drawer.OnDrawerItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id, IDrawerItem drawerItem) {

                // A null item matches no branch, so the click is ignored.
                if (drawerItem != null) {

                    // Identifier 1 replaces the container's fragment with a new
                    // TabSignalsStripFragment under the tag "FSignals", so
                    // findFragmentByTag("FSignals") can find it afterwards.
                    if (drawerItem.getIdentifier() == 1) {
                                Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag("FSignals");
                                fragment =  new TabSignalsStripFragment();
                                FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                                transaction.replace(R.id.frame_container, fragment, "FSignals");
                                    // commit does not run the replacement at once but schedules it
                                    // on the main thread; it throws IllegalStateException if
                                    // called after the activity has saved its state.
                                    transaction.commit();


                    }  else if (drawerItem.getIdentifier() == 2) {
                        // Identifier 2 replaces the fragment without a tag, so this fragment
                        // cannot be looked up by tag later.
                        activity.getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, new TabPriceLevelStripFragment()).commit();

                    }  else if (drawerItem.getIdentifier() == 3) {
                        // Identifier 3 sets the shared update value to 10000 before scheduling the
                        // market fragment; branches 31 and 305 set 4000 instead.
                        Constants_app.seccode_list_update = 10000L;
                        activity.getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, new TabSeccodeStripFragment()).commit();


                    }  else if (drawerItem.getIdentifier() == 4) {
                        final Intent intent = new Intent(activity.getApplicationContext(), PrefActivity.class);
                        // The intent is started from the application context, which is not an
                        // activity, so FLAG_ACTIVITY_NEW_TASK is required; without it
                        // startActivity throws.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.getApplicationContext().startActivity(intent);

                    }  else if (drawerItem.getIdentifier() == 5) {
                        // Identifier 5 opens help with the same application-context and new-task
                        // pattern.
                        final Intent intent = new Intent(activity.getApplicationContext(), help.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.getApplicationContext().startActivity(intent);

                    } else if (drawerItem.getIdentifier() == 6) {
                        // Identifier 6 builds an ACTION_SENDTO intent with a mailto: URI and a
                        // subject taken from R.string.feedback_sabj; the two log lines mark entry
                        // to the branch and the start of the try.
                        LOG.i("Utils", "feedback 1");
                            try {
                                LOG.i("Utils", "feedback 2");
                                Intent send_mail = new Intent(Intent.ACTION_SENDTO);
                                send_mail.setData(Uri.parse("mailto:" + "feedback@mail.example"));
                                send_mail.putExtra(Intent.EXTRA_SUBJECT, activity.getResources().getString(R.string.feedback_sabj));
                                // Any exception while starting the mail intent, such as
                                // ActivityNotFoundException when no app handles mailto:, is caught
                                // and ignored, and the user stays on the current screen.
                                activity.getApplicationContext().startActivity(send_mail);

                            } catch (final Exception e) {
                            }


                    } else if (drawerItem.getIdentifier() == 7) {

                        try {
                            // Identifier 7 opens the store page for this app's own package through
                            // a market: URI. The stopService call that follows is in the same try,
                            // so if starting the store activity throws, the service keeps running;
                            // both kinds of failure are swallowed.
                            activity.getApplicationContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getApplicationContext().getPackageName())).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

                            // stopService on a service that is not running only returns false, so
                            // repeated taps are harmless.
                            activity.stopService(new Intent(activity, ASTServiceGetSeccode.class));

                        } catch (final Exception e) {
                        }

                    } else if (drawerItem.getIdentifier() == 8) {
                        // Identifier 8 opens ActivityPayV4 and then stops ASTServiceGetSeccode.
                        // There is no try here, unlike branch 7, so if startActivity throws the
                        // exception leaves onItemClick and the service is not stopped.
                        final Intent intent = new Intent(activity.getApplicationContext(), ActivityPayV4.class);

                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.getApplicationContext().startActivity(intent);


                        activity.stopService(new Intent(activity, ASTServiceGetSeccode.class));
                    } else if (drawerItem.getIdentifier() == 9) {
                        // Identifier 9 opens policy with the same new-task pattern.
                        final Intent intent = new Intent(activity.getApplicationContext(), policy.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        activity.getApplicationContext().startActivity(intent);
                    } else if (drawerItem.getIdentifier() == 10) {throw new RuntimeException("Test Crash");} else
                    if (drawerItem.getIdentifier() == 31) {
                         // Identifier 31 shows TabPortfolioStripFragment and sets the shared value
                         // to 4000. The assignment comes after commit, but commit only schedules
                         // the transaction, so the value is already set when the transaction runs
                         // on a later pass of the main thread.
                         activity.getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, new TabPortfolioStripFragment()).commit();
                            Constants_app.seccode_list_update = 4000L;
                    } else if (drawerItem.getIdentifier() == 305) {
                         // Identifier 305 works like 31, with TabFavoritesStripFragment, and also
                         // sets 4000.
                         activity.getSupportFragmentManager().beginTransaction().replace(R.id.frame_container, new TabFavoritesStripFragment()).commit();
                            Constants_app.seccode_list_update = 4000L;
                    }

                }
            }
        };
    }



    /**
     * Picks the header background from the theme. Any theme value other than "light" gets the gray
     * header. name and email go into the header's one profile item. Constants_app.theme must be
     * non-null, or equals throws.
     */
    public static AccountHeader.Result getAccountHeader(AppCompatActivity activity,Bundle savedInstanceState, String name, String email){

        // The email argument appears after a fixed label prefix in the profile's email line.
        ProfileDrawerItem profileDrawerItem = new ProfileDrawerItem().withName(name).withEmail("Подписка:"+email);
        if(!Constants_app.theme.equals("light")){
        return new AccountHeader()
                .withActivity(activity)
                .withHeaderBackground(R.drawable.header_gray)
                .withProfileImagesClickable(false)
                .withProfileImagesVisible(false)
                .addProfiles(profileDrawerItem)
                .withSavedInstance(savedInstanceState)
                .build();
        }else{
            // This builder differs from the one above only in its header background drawable.
            return new AccountHeader()
                    .withActivity(activity)
                    .withHeaderBackground(R.drawable.header)
                    .withProfileImagesClickable(false)
                    .withProfileImagesVisible(false)
                    .addProfiles(profileDrawerItem)
                    .withSavedInstance(savedInstanceState)
                    .build();

        }
    }

    /**
     * Adds five primary items (1, 2, 3, 305, 31), a divider, then secondary items 4, 5 and 9,
     * shown in the order listed. The listener dispatches on identifiers, not positions, so moving
     * an item does not change its action, while changing an identifier means changing the matching
     * branch in handlerOnClick.
     */
    public  static  Drawer.Result createCommonDrawer(final AppCompatActivity activity, Toolbar toolbar, AccountHeader.Result headerResult) {
        final Drawer.Result result = new Drawer()
                .withActivity(activity)
                .withHeader(R.layout.drawer_header)
                .withToolbar(toolbar)
                .withAccountHeader(headerResult)
                .addDrawerItems(
                        new PrimaryDrawerItem().withName(activity.getResources().getString(R.string.notifications)).withIcon(GoogleMaterial.Icon.gmd_announcement).withIdentifier(1),
                        new PrimaryDrawerItem().withName(activity.getResources().getString(R.string.target_price)).withIcon(GoogleMaterial.Icon.gmd_settings_input_antenna).withIdentifier(2),
                        new PrimaryDrawerItem().withName(activity.getResources().getString(R.string.market)).withIcon(GoogleMaterial.Icon.gmd_trending_up).withIdentifier(3),
                        new PrimaryDrawerItem().withName(activity.getResources().getString(R.string.menu_favorites)).withIcon(GoogleMaterial.Icon.gmd_star).withIdentifier(305),
                        new PrimaryDrawerItem().withName(activity.getResources().getString(R.string.menu_portfolio)).withIcon(GoogleMaterial.Icon.gmd_work).withIdentifier(31),
                        new DividerDrawerItem(),
                        new SecondaryDrawerItem().withName(activity.getResources().getString(R.string.title_settings)).withIcon(GoogleMaterial.Icon.gmd_settings).withIdentifier(4),
                        new SecondaryDrawerItem().withName(activity.getResources().getString(R.string.help)).withIcon(GoogleMaterial.Icon.gmd_help).withIdentifier(5),
                        new SecondaryDrawerItem().withName(activity.getResources().getString(R.string.privacy)).withIcon(GoogleMaterial.Icon.gmd_lock).withIdentifier(9)
                )
                .withOnDrawerListener(new Drawer.OnDrawerListener() {
                    @Override
                    public void onDrawerOpened(View drawerView) {
                        // Runs on every open, so any keyboard left up by the current screen is
                        // dismissed while the menu is showing.
                        Utils.hideSoftKeyboard(activity);
                    }

                    // Closing the drawer needs no action.
                    @Override
                    public void onDrawerClosed(View drawerView) {

                    }

                    // Delegates to Object.equals, so equality stays reference identity as if the
                    // method were not overridden.
                    @Override
                    public boolean equals(Object o) {
                        return super.equals(o);
                    }
                })
                .build();

        // The click listener is attached after build because handlerOnClick takes the built
        // Drawer.Result as its argument.
        result.setOnDrawerItemClickListener(handlerOnClick(result, activity));
        return result;
    }

    /**
     * Same items as createCommonDrawer plus a primary item with identifier 8, placed last before
     * the divider. Tapping it starts ActivityPayV4 and stops ASTServiceGetSeccode.
     */
    public  static  Drawer.Result createCommonDrawer_ads(final AppCompatActivity activity, Toolbar toolbar, AccountHeader.Result headerResult) {
        final Drawer.Result result = new Drawer()
                    .withActivity(activity)
                    .withHeader(R.layout.drawer_header)
                    .withToolbar(toolbar)
                    .withAccountHeader(headerResult)
                    .addDrawerItems(
                            new PrimaryDrawerItem().withName(activity.getResources().getString(R.string.notifications)).withIcon(GoogleMaterial.Icon.gmd_announcement).withIdentifier(1),
                            new PrimaryDrawerItem().withName(activity.getResources().getString(R.string.target_price)).withIcon(GoogleMaterial.Icon.gmd_settings_input_antenna).withIdentifier(2),
                            new PrimaryDrawerItem().withName(activity.getResources().getString(R.string.market)).withIcon(GoogleMaterial.Icon.gmd_trending_up).withIdentifier(3),
                            new PrimaryDrawerItem().withName(activity.getResources().getString(R.string.menu_favorites)).withIcon(GoogleMaterial.Icon.gmd_star).withIdentifier(305),
                            new PrimaryDrawerItem().withName(activity.getResources().getString(R.string.menu_portfolio)).withIcon(GoogleMaterial.Icon.gmd_work).withIdentifier(31),
                            new PrimaryDrawerItem().withName(activity.getResources().getString(R.string.pay)).withIcon(GoogleMaterial.Icon.gmd_payment).withIdentifier(8),
                            new DividerDrawerItem(),
                            new SecondaryDrawerItem().withName(activity.getResources().getString(R.string.title_settings)).withIcon(GoogleMaterial.Icon.gmd_settings).withIdentifier(4),
                            new SecondaryDrawerItem().withName(activity.getResources().getString(R.string.help)).withIcon(GoogleMaterial.Icon.gmd_help).withIdentifier(5),
                            new SecondaryDrawerItem().withName(activity.getResources().getString(R.string.privacy)).withIcon(GoogleMaterial.Icon.gmd_lock).withIdentifier(9)
                            )
                    .withOnDrawerListener(new Drawer.OnDrawerListener() {
                        @Override
                        public void onDrawerOpened(View drawerView) {
                            // Same keyboard hiding on open as in createCommonDrawer.
                            Utils.hideSoftKeyboard(activity);
                        }

                        @Override
                        public void onDrawerClosed(View drawerView) {

                        }

                        @Override
                        public boolean equals(Object o) {
                            return super.equals(o);
                        }
                    })
                    .build();

        // Attached after build for the same reason as in createCommonDrawer.
        result.setOnDrawerItemClickListener(handlerOnClick(result, activity));
        return result;
    }

    /**
     * Builds the same item list as createCommonDrawer. Labels still come from string resources, so
     * the language shown depends on the resource locale, not on which builder is called.
     */
    public  static  Drawer.Result createCommonDrawer_en(final AppCompatActivity activity, Toolbar toolbar, AccountHeader.Result headerResult) {
        final Drawer.Result result = new Drawer()
                .withActivity(activity)
                .withHeader(R.layout.drawer_header)
                .withToolbar(toolbar)
                .withAccountHeader(headerResult)
                .addDrawerItems(
                        new PrimaryDrawerItem().withName(activity.getResources().getString(R.string.notifications)).withIcon(GoogleMaterial.Icon.gmd_announcement).withIdentifier(1),
                        new PrimaryDrawerItem().withName(activity.getResources().getString(R.string.target_price)).withIcon(GoogleMaterial.Icon.gmd_settings_input_antenna).withIdentifier(2),
                        new PrimaryDrawerItem().withName(activity.getResources().getString(R.string.market)).withIcon(GoogleMaterial.Icon.gmd_trending_up).withIdentifier(3),
                        new PrimaryDrawerItem().withName(activity.getResources().getString(R.string.menu_favorites)).withIcon(GoogleMaterial.Icon.gmd_star).withIdentifier(305),
                        new PrimaryDrawerItem().withName(activity.getResources().getString(R.string.menu_portfolio)).withIcon(GoogleMaterial.Icon.gmd_work).withIdentifier(31),
                        new DividerDrawerItem(),
                        new SecondaryDrawerItem().withName(activity.getResources().getString(R.string.title_settings)).withIcon(GoogleMaterial.Icon.gmd_settings).withIdentifier(4),
                        new SecondaryDrawerItem().withName(activity.getResources().getString(R.string.help)).withIcon(GoogleMaterial.Icon.gmd_help).withIdentifier(5),
                        new SecondaryDrawerItem().withName(activity.getResources().getString(R.string.privacy)).withIcon(GoogleMaterial.Icon.gmd_lock).withIdentifier(9)
                )
                .withOnDrawerListener(new Drawer.OnDrawerListener() {
                    @Override
                    public void onDrawerOpened(View drawerView) {
                        Utils.hideSoftKeyboard(activity);
                    }

                    @Override
                    public void onDrawerClosed(View drawerView) {

                    }

                    @Override
                    public boolean equals(Object o) {
                        return super.equals(o);
                    }
                })
                .build();

        result.setOnDrawerItemClickListener(handlerOnClick(result, activity));
        return result;
    }

    /**
     * Builds the same item list as createCommonDrawer_ads, including the payment item with
     * identifier 8.
     */
    public  static  Drawer.Result createCommonDrawer_en_ads(final AppCompatActivity activity, Toolbar toolbar, AccountHeader.Result headerResult) {
        final Drawer.Result result = new Drawer()
                .withActivity(activity)
                .withHeader(R.layout.drawer_header)
                .withToolbar(toolbar)
                .withAccountHeader(headerResult)
                .addDrawerItems(
                        new PrimaryDrawerItem().withName(activity.getResources().getString(R.string.notifications)).withIcon(GoogleMaterial.Icon.gmd_announcement).withIdentifier(1),
                        new PrimaryDrawerItem().withName(activity.getResources().getString(R.string.target_price)).withIcon(GoogleMaterial.Icon.gmd_settings_input_antenna).withIdentifier(2),
                        new PrimaryDrawerItem().withName(activity.getResources().getString(R.string.market)).withIcon(GoogleMaterial.Icon.gmd_trending_up).withIdentifier(3),
                        new PrimaryDrawerItem().withName(activity.getResources().getString(R.string.menu_favorites)).withIcon(GoogleMaterial.Icon.gmd_star).withIdentifier(305),
                        new PrimaryDrawerItem().withName(activity.getResources().getString(R.string.menu_portfolio)).withIcon(GoogleMaterial.Icon.gmd_work).withIdentifier(31),
                        new PrimaryDrawerItem().withName(activity.getResources().getString(R.string.pay)).withIcon(GoogleMaterial.Icon.gmd_payment).withIdentifier(8),
                        new DividerDrawerItem(),
                        new SecondaryDrawerItem().withName(activity.getResources().getString(R.string.title_settings)).withIcon(GoogleMaterial.Icon.gmd_settings).withIdentifier(4),
                        new SecondaryDrawerItem().withName(activity.getResources().getString(R.string.help)).withIcon(GoogleMaterial.Icon.gmd_help).withIdentifier(5),
                        new SecondaryDrawerItem().withName(activity.getResources().getString(R.string.privacy)).withIcon(GoogleMaterial.Icon.gmd_lock).withIdentifier(9)
                )
                .withOnDrawerListener(new Drawer.OnDrawerListener() {
                    @Override
                    public void onDrawerOpened(View drawerView) {
                        Utils.hideSoftKeyboard(activity);
                    }

                    @Override
                    public void onDrawerClosed(View drawerView) {

                    }

                    @Override
                    public boolean equals(Object o) {
                        return super.equals(o);
                    }
                })
                .build();

        result.setOnDrawerItemClickListener(handlerOnClick(result, activity));
        return result;
    }

    /**
     * Same items as createCommonDrawer_ads plus a final secondary item with a hard-coded "Notify"
     * label and identifier 10. Tapping that item reaches the branch in handlerOnClick that throws
     * a RuntimeException, which is not caught there.
     */
    public  static  Drawer.Result createCommonDrawer_sem(final AppCompatActivity activity, Toolbar toolbar, AccountHeader.Result headerResult) {
        final Drawer.Result result = new Drawer()
                .withActivity(activity)
                .withHeader(R.layout.drawer_header)
                .withToolbar(toolbar)
                .withAccountHeader(headerResult)
                .addDrawerItems(
                        new PrimaryDrawerItem().withName(activity.getResources().getString(R.string.notifications)).withIcon(GoogleMaterial.Icon.gmd_announcement).withIdentifier(1),
                        new PrimaryDrawerItem().withName(activity.getResources().getString(R.string.target_price)).withIcon(GoogleMaterial.Icon.gmd_settings_input_antenna).withIdentifier(2),
                        new PrimaryDrawerItem().withName(activity.getResources().getString(R.string.market)).withIcon(GoogleMaterial.Icon.gmd_trending_up).withIdentifier(3),
                        new PrimaryDrawerItem().withName(activity.getResources().getString(R.string.menu_favorites)).withIcon(GoogleMaterial.Icon.gmd_star).withIdentifier(305),
                        new PrimaryDrawerItem().withName(activity.getResources().getString(R.string.menu_portfolio)).withIcon(GoogleMaterial.Icon.gmd_work).withIdentifier(31),
                        new PrimaryDrawerItem().withName(activity.getResources().getString(R.string.pay)).withIcon(GoogleMaterial.Icon.gmd_payment).withIdentifier(8),
                        new DividerDrawerItem(),
                        new SecondaryDrawerItem().withName(activity.getResources().getString(R.string.title_settings)).withIcon(GoogleMaterial.Icon.gmd_settings).withIdentifier(4),
                        new SecondaryDrawerItem().withName(activity.getResources().getString(R.string.help)).withIcon(GoogleMaterial.Icon.gmd_help).withIdentifier(5),
                        new SecondaryDrawerItem().withName(activity.getResources().getString(R.string.privacy)).withIcon(GoogleMaterial.Icon.gmd_lock).withIdentifier(9),
                        new SecondaryDrawerItem().withName("Notify").withIcon(GoogleMaterial.Icon.gmd_payment).withIdentifier(10)
                )
                .withOnDrawerListener(new Drawer.OnDrawerListener() {
                    @Override
                    public void onDrawerOpened(View drawerView) {
                        Utils.hideSoftKeyboard(activity);
                    }

                    @Override
                    public void onDrawerClosed(View drawerView) {

                    }

                    @Override
                    public boolean equals(Object o) {
                        return super.equals(o);
                    }
                })
                .build();

        // As in the other builders, the shared listener can only be attached once build has
        // returned the drawer.
        result.setOnDrawerItemClickListener(handlerOnClick(result, activity));
        return result;
    }
}
