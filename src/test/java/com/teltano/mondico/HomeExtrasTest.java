/*
 * Robolectric tests that drive the running MainActivity, launched through AppHost at a landscape
 * tablet size, through the home screen, the info dialog, the mood dialogs and the parameters
 * screen. Every interaction goes through tap(), which clicks and then lets the host settle pending
 * work, so each assertion sees what the click led to. Dialogs are read back with ShadowDialog's
 * latest dialog, and intents the app starts are collected in host.opened. A fixed ANDROID_ID is
 * written before each launch, and the static current person is cleared after each test.
 */
package com.teltano.mondico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.test.core.app.ApplicationProvider;
import androidx.drawerlayout.widget.DrawerLayout;

import com.teltano.mondico.model.Card;
import com.teltano.mondico.model.Category;
import com.teltano.stimart.common.models.Person;
import com.teltano.stimart.utils.InfoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/** Home screen and drawer extras: home states, the info dialog, mood, parameters. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h600dp-land-mdpi")
public class HomeExtrasTest {

    /**
     * The order only has to cover every mood icon: assertMoodImages derives each expected
     * background from the icon's entry name, e.g. good_icon with status "man" gives mood_good_man.
     */
    private static final int[] MOODS = {R.id.awesome_icon, R.id.good_icon, R.id.ok_icon,
            R.id.bored_icon, R.id.bad_icon, R.id.terrible_icon};

    /**
     * The host launches the activity, records the intents it starts in opened, and settle() runs
     * the work those steps leave pending.
     */
    private final AppHost host = new AppHost();
    private MainActivity a;

    @Before
    public void launch() throws Exception {
        // Written before launch so the info dialog's serial row and the contact mail body can be
        // checked against this exact value.
        Settings.Secure.putString(ApplicationProvider.getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID, "a1b2c3");
        a = host.launch();
    }

    @After
    public void restore() {
        // currentPerson is static and outlives the activity, so clearing it keeps one test's
        // profile from carrying into the next.
        Person.currentPerson = null;
    }

    /**
     * The xhdpi qualifier overrides the class's mdpi one, so the text-size check runs at a density
     * where dp and px differ.
     */
    @Test
    @Config(qualifiers = "w960dp-h600dp-land-xhdpi")
    public void theHomeScreenFollowsThePersonAndHidesTheBarsWhileShown() throws Exception {
        assertEquals(a.getString(R.string.change_profil), text(R.id.button_connection));
        // getDimension and getTextSize both give pixels, so the 0.5 tolerance only absorbs
        // rounding of the scaled size.
        assertEquals(a.getResources().getDimension(R.dimen.dp20), ((TextView) a.findViewById(R.id.button_connection)).getTextSize(), 0.5f);
        assertEquals(a.getString(R.string.home_text_second), text(R.id.presentation));
        // On the home screen the toolbar is gone and the start drawer is locked closed; opening
        // the parameters shows and unlocks them, and quitting hides and locks them again.
        assertBars(View.GONE, DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        tap(R.id.button_parameter);
        assertBars(View.VISIBLE, DrawerLayout.LOCK_MODE_UNLOCKED);
        tap(R.id.button_quit);
        assertBars(View.GONE, DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        // Without a person ("connect", home_text_first): ProfilesTest.disconnectingAsksThenSavesTheSession.
    }

    @Test
    public void theInfoDialogShowsItsRowsForTheVisit() throws Exception {
        Dialog info = openInfo();
        List<InfoView> rows = new ArrayList<>();
        // collect walks the dialog depth-first, so row i lines up with entry i of both resource
        // arrays read below.
        collect(info.getWindow().getDecorView(), rows);
        String[] labels = a.getResources().getStringArray(R.array.infoLabels);
        String[] images = a.getResources().getStringArray(R.array.startImagesId);
        // All 34 rows are counted, hidden or not; only visible ones are compared, since index i
        // still has to address the arrays.
        assertEquals(34, rows.size());
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).getVisibility() == View.VISIBLE) {
                assertEquals(labels[i], cell(rows.get(i), 1));
                // The drawable's source resource id is turned into its entry name to match the
                // image names held in the string array.
                assertEquals(images[i], a.getResources().getResourceEntryName(
                        res(((ImageView) rows.get(i).getChildAt(0)).getDrawable())));
            }
        }
        // With no account stored the launch connects the guest in visit mode, which fills these
        // rows.
        assertEquals(a.getString(R.string.guest), value(info, R.id.textViewPseudo));
        assertEquals(a.getString(R.string.visit_txt), value(info, R.id.textViewBeginSub));
        assertEquals("a1b2c3", value(info, R.id.textViewSerialNumber));
        assertEquals("1.0 (1)", value(info, R.id.textViewAppVersion));
        assertEquals(Build.VERSION.RELEASE, value(info, R.id.textViewOSVersion));
        // No email, no generated serial, no synchronization, no first launch date: hidden.
        for (int id : new int[]{R.id.textViewEmail, R.id.textViewOldSerialNumber, R.id.textViewSynchroData, R.id.textViewAppUpdate}) {
            assertEquals(View.GONE, info.findViewById(id).getVisibility());
        }
        // The confirm button is the dialog's only way out checked here; after it the dialog must
        // no longer be showing.
        tap(info.findViewById(R.id.button_confirm));
        assertFalse(info.isShowing());
    }

    @Test
    public void theInfoRowsFollowTheAccount() throws Exception {
        // commit writes synchronously, so the values are in the preferences before the dialog
        // reads them on opening.
        PreferenceManager.getDefaultSharedPreferences(a).edit().putString("mode", "subscription")
                .putString("email", "marie@example.org").putString("synchroDate", "2024-03-05 14:30:00").commit();
        Dialog info = openInfo();
        assertEquals(a.getString(R.string.illimited), value(info, R.id.textViewBeginSub));
        // The stored year-month-day time with seconds is shown as day/month/year with hours and
        // minutes, seconds dropped.
        assertEquals("05/03/2024 14:30", value(info, R.id.textViewSynchroData));
        // A stored email alone is not enough: without a user id the row stays hidden.
        assertEquals("email without an account", View.GONE, info.findViewById(R.id.textViewEmail).getVisibility());
        info.dismiss();

        // A fresh dialog is opened because rows are filled when the dialog opens; with a user id
        // stored the email row shows.
        PreferenceManager.getDefaultSharedPreferences(a).edit().putInt("userId", 12).commit();
        assertEquals("marie@example.org", value(openInfo(), R.id.textViewEmail));
    }

    @Test
    public void eachInfoLinkStartsWhatItNames() throws Exception {
        Dialog info = openInfo();
        // Pairs of a link row and the string its intent's data must equal; the loop below steps by
        // two to read each pair.
        int[] links = {R.id.textViewTutoHide, R.string.tuto_hide_pdf, R.id.textViewDiscoverApp1, R.string.discover_link_1,
                R.id.textViewDiscoverApp2, R.string.discover_link_2, R.id.textViewDiscoverApp3, R.string.discover_link_3,
                R.id.textViewDiscoverApp4, R.string.discover_link_4, R.id.textViewDiscoverApp5, R.string.discover_link_5,
                R.id.share_facebook, R.string.facebook_link, R.id.share_instagram, R.string.instagram_link,
                R.id.textViewCGU, R.string.cgu_link, R.id.textViewPolConf, R.string.privacy_policy_link};
        for (int i = 0; i < links.length; i += 2) {
            assertEquals(a.getString(links[i + 1]), open(info, links[i]).getDataString());
        }
        // With activity checks off any intent is accepted, so the first attempt, the market:
        // scheme, is what gets recorded.
        assertEquals("market://details?id=com.teltano.mondico", open(info, R.id.rate).getDataString());
        // Without an app-store client, the store page opens in the browser.
        shadowOf(a.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(browser, web);
        assertEquals("https://play.google.com/store/apps/details?id=com.teltano.mondico", open(info, R.id.rate).getDataString());
        // Turned off again so the share and mail intents below are recorded without registering
        // handlers for them.
        shadowOf(a.getApplication()).checkActivities(false);
        Intent share = open(info, R.id.share);
        // The chooser carries the actual send intent in EXTRA_INTENT; type and text are checked on
        // that inner intent.
        Intent shared = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals("text/plain", shared.getType());
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).startsWith(a.getString(R.string.share_app_label)));
        Intent mail = open(info, R.id.textViewContactUs);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(a.getString(R.string.mail_subject_contact), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The contact mail body includes the device identifier written in launch().
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("a1b2c3"));
        mail = open(info, R.id.textViewRemoveData);
        assertEquals("mailto:" + a.getString(R.string.support_email), mail.getDataString());
        assertEquals(a.getString(R.string.mail_subject_remove), mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // Pairs of a row and the title of the AlertDialog it opens; each tap makes a new latest
        // dialog whose title is read from its shadow.
        int[] dialogs = {R.id.textViewCoordonnees, R.string.coordonnee_title, R.id.textViewMentLeg, R.string.legal_notice_title,
                R.id.textViewPropIntel, R.string.intellectual_property_title};
        for (int i = 0; i < dialogs.length; i += 2) {
            tap(info.findViewById(dialogs[i]));
            assertTrue(latest().isShowing());
            assertEquals(a.getString(dialogs[i + 1]), shadowOf((AlertDialog) latest()).getTitle().toString());
        }
    }

    @Test
    public void aMoodShowsItselfAndItsImagesFollowTheTag() throws Exception {
        // Under the default launch the picker's images use the "man" variant; after the kids tag
        // they use "boy".
        Dialog moods = openMoods();
        assertMoodImages(moods, "man");
        tap(moods.findViewById(R.id.good_icon));
        // Choosing a mood closes the picker and opens a second dialog, which becomes the latest
        // one.
        Dialog chosen = latest();
        assertFalse(moods.isShowing());
        assertTrue(chosen.isShowing());
        assertEquals(a.getString(R.string.mood_1), ((TextView) chosen.findViewById(R.id.mood_chosen_text)).getText().toString());
        assertEquals(R.drawable.mood_good_man, res(((ImageView) chosen.findViewById(R.id.mood_chosen_image)).getDrawable()));
        // The chosen dialog's background is a GradientDrawable tinted with the mood's own color.
        assertEquals(a.getColor(R.color.mood_color2), ((GradientDrawable)
                chosen.findViewById(R.id.dialog_chosen_mood).getBackground()).getColor().getDefaultColor());
        chosen.dismiss();

        chooseTag(R.id.radiobutton_kid);
        assertMoodImages(openMoods(), "boy");
    }

    @Test
    public void theParametersShowTheTagAndTheListsFollowTheChoice() throws Exception {
        // cards keeps only the two given mnemonics, sorted: the default tag lists only elephant,
        // kids only vache, and "all" both.
        assertEquals("[elephant]", cards("elephant", "vache").toString());
        tap(R.id.button_parameter);
        // Before any choice the senior button is the checked one, and the drawer's quit button
        // shows the home icon.
        assertTrue(((RadioButton) a.findViewById(R.id.radiobutton_senior)).isChecked());
        assertEquals(R.drawable.icon_home, res(((ImageView) a.findViewById(R.id.button_quit)).getDrawable()));
        tap(R.id.radiobutton_kid);
        // Checking a radio button stores nothing; the tag is written only when the parameters are
        // left.
        assertEquals(null, storedTag());
        tap(R.id.button_quit);
        assertEquals("kids", storedTag());
        assertEquals("[vache]", cards("elephant", "vache").toString());

        tap(R.id.button_parameter);
        assertTrue(((RadioButton) a.findViewById(R.id.radiobutton_kid)).isChecked());
        tap(R.id.radiobutton_default);
        tap(R.id.button_quit);
        assertEquals("all", storedTag());
        assertEquals("[elephant, vache]", cards("elephant", "vache").toString());
    }

    // --- helpers

    private String storedTag() {
        // Reads the stored tag directly; null means no tag has been written yet.
        return PreferenceManager.getDefaultSharedPreferences(a).getString("DEFAULTTAG", null);
    }

    private void tap(View view) throws Exception {
        // Unlike performClick's result in other tests, whether a listener handled the click is not
        // asserted here.
        view.performClick();
        host.settle();
    }

    private void tap(int id) throws Exception {
        tap(a.findViewById(id));
    }

    private static Dialog latest() {
        // Whichever dialog was shown most recently in the process, of any kind.
        return ShadowDialog.getLatestDialog();
    }

    private static int res(Drawable drawable) {
        // The resource id the drawable was inflated from, as recorded by its shadow.
        return shadowOf(drawable).getCreatedFromResId();
    }

    private String text(int id) {
        return AppHost.textOf(a.findViewById(id));
    }

    private void assertBars(int toolbar, int lock) {
        assertEquals(toolbar, a.findViewById(R.id.toolbar).getVisibility());
        assertEquals(lock, ((DrawerLayout) a.findViewById(R.id.drawer_layout)).getDrawerLockMode(GravityCompat.START));
    }

    private Dialog openInfo() throws Exception {
        tap(R.id.fab_info);
        return latest();
    }

    /** The InfoView rows in layout order. */
    private static void collect(View view, List<InfoView> rows) {
        if (view instanceof InfoView) {
            rows.add((InfoView) view);
        }
        // The instanceof check in the loop condition stops recursion at leaf views; rows nested in
        // rows would also be collected.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), rows);
        }
    }

    /** A row's label (1) or value (2). */
    private static String cell(View row, int index) {
        // Relies on each row's children being ordered image (0), label (1), value (2).
        return ((TextView) ((ViewGroup) row).getChildAt(index)).getText().toString();
    }

    private static String value(Dialog info, int row) {
        // Asserting visibility first makes a hidden row fail instead of returning whatever text it
        // still holds.
        assertEquals(View.VISIBLE, info.findViewById(row).getVisibility());
        return cell(info.findViewById(row), 2);
    }

    /** Taps a link row and returns what it started. */
    private Intent open(Dialog info, int row) throws Exception {
        // Exactly one new intent must be recorded by the tap; the one at the old size index is
        // returned.
        int before = host.opened.size();
        tap(info.findViewById(row));
        assertEquals(before + 1, host.opened.size());
        return host.opened.get(before);
    }

    private Dialog openMoods() throws Exception {
        tap(R.id.button_mood);
        return latest();
    }

    private void assertMoodImages(Dialog moods, String status) {
        for (int mood : MOODS) {
            String name = a.getResources().getResourceEntryName(mood).replace("icon", status);
            // Each mood icon's background must come from the drawable named after it.
            assertEquals("mood_" + name, a.getResources().getResourceEntryName(res(moods.findViewById(mood).getBackground())));
        }
    }

    /** Opens the parameters from the drawer, chooses a tag and goes back home. */
    private void chooseTag(int radio) throws Exception {
        tap(R.id.button_parameter);
        // The chosen tag takes effect only once button_quit leaves the parameters.
        tap(a.findViewById(radio));
        tap(R.id.button_quit);
    }

    /** Which of these default cards the category lists hold. */
    private Set<String> cards(String... mnemonics) {
        // A TreeSet sorts and drops duplicates, so toString gives a stable order such as
        // "[elephant, vache]".
        Set<String> all = new TreeSet<>();
        for (Category category : a.getListCategory()) {
            for (Card card : category.getAllCard()) {
                all.add(card.getMnemonic());
            }
        }
        // Keeps only the asked mnemonics, so other cards in the lists do not affect the result.
        all.retainAll(java.util.Arrays.asList(mnemonics));
        return all;
    }
}
