/*
 * Robolectric tests that use the dictionary the way a guest would, through an AppHost that
 * launches the app and runs the activities it starts. Each test calls launch(), then taps views
 * and calls settle() so the app reaches rest before asserting. Assertions read what the screen
 * shows: visibilities, the grid's card texts, toasts, dialogs and opened intents. They also read
 * the sessionCard rows that the app writes to extractor.sqlite. The helpers all read the fields
 * host and a, so launch() must run before any of them; the only test that skips it is the pure
 * model test.
 */
package com.teltano.mondico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.teltano.mondico.dialog.DialogHelpCategory;
import com.teltano.mondico.fragment.FragmentBigView;
import com.teltano.mondico.fragment.FragmentBigViewBrowser;
import com.teltano.mondico.fragment.FragmentCategory;
import com.teltano.mondico.model.Card;
import com.teltano.mondico.model.Category;
import com.teltano.stimart.common.models.Person;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The dictionary, used as a guest does it from the first start: drawer, categories, big view. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h600dp-land-mdpi")
public class DictionaryTest {

    /**
     * Replaced by each launch(). It is null until the first launch, and host.opened only holds the
     * intents recorded since the latest launch.
     */
    private AppHost host;
    private MainActivity a;

    @Test
    public void drawerOpensFoldsAndHelps() throws Exception {
        // The dictionary button is a toggle. The first tap unfolds the category list and swaps the
        // big favourite button for the small one, hiding the add-form button. The second tap folds
        // the list and brings the big favourite button back.
        launch();
        View home = a.findViewById(R.id.drawer_home);
        View list = home.findViewById(R.id.recycler_drawer);
        home.findViewById(R.id.button_dictionary).performClick();
        settle();
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.small_button_favorite).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.button_favorite).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.button_add_form).getVisibility());
        home.findViewById(R.id.button_dictionary).performClick();
        settle();
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.button_favorite).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.small_button_add_form).getVisibility());

        // The help dialog is found by its fragment tag "help_category". Tapping its quit button
        // must remove the fragment, not just hide the dialog.
        home.findViewById(R.id.help_category_button).performClick();
        settle();
        DialogFragment help = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("help_category");
        assertTrue(help instanceof DialogHelpCategory && help.getDialog().isShowing());
        help.getDialog().findViewById(R.id.quit_button).performClick();
        settle();
        assertNull(a.getSupportFragmentManager().findFragmentByTag("help_category"));

        // Once a category is open the home drawer is gone, so the toolbar button opens and closes
        // the navigation drawer instead.
        openCategory(0);
        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        View nav = a.findViewById(R.id.nav_view);
        a.findViewById(R.id.button_toolbar).performClick();
        settle();
        assertTrue(drawer.isDrawerOpen(nav));
        a.findViewById(R.id.button_toolbar).performClick();
        settle();
        assertFalse(drawer.isDrawerOpen(nav));

        // Saving the profile from the drawer's name leaves nobody connected: the menu only tells so.
        a.findViewById(R.id.button_toolbar).performClick();
        settle();
        nav.findViewById(R.id.name_drawer).performClick();
        settle();
        DialogFragment profile = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("manage_profile");
        profile.getDialog().findViewById(R.id.button_confirm).performClick();
        settle();
        assertNull(Person.currentPerson);
        // With nobody connected, the toolbar button no longer opens the drawer and a no_person
        // toast shows instead.
        a.findViewById(R.id.button_toolbar).performClick();
        settle();
        assertFalse(drawer.isDrawerVisible(nav));
        assertEquals(a.getString(R.string.no_person), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void categoriesShowTheirTabsAndCards() throws Exception {
        launch();
        openCategory(0);
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.fragment_main) instanceof FragmentCategory);
        // The toolbar text has two lines and the category name is the second one. split("\n")[1]
        // would throw if the title had only one line.
        assertEquals("Animaux", ((TextView) a.findViewById(R.id.toolbar_text)).getText().toString().split("\n")[1]);
        // Tab i and the grid shown under it must both use colours[i] from array_subcategories. For
        // example, the "Ferme" tab at index 2 and its grid are both painted colours[2].
        int[] colours = a.getResources().getIntArray(R.array.array_subcategories);
        String[] names = {"Tous", "Perso", "Ferme", "Sauvages"};
        // Expected grid texts per tab, in display order. "Tous" holds every card, "Perso" none,
        // and each later tab only its own subcategory.
        String[] cards = {"Lion / Poule / Éléphant", "", "Poule", "Lion / Éléphant"};
        assertEquals(4, tabs().getTabCount());
        for (int i = 0; i < 4; i++) {
            assertEquals(names[i], tabs().getTabAt(i).getText().toString());
            assertEquals(colours[i], ((ShapeDrawable) tabs().getTabAt(i).view.getBackground()).getPaint().getColor());
            tab(i);
            assertEquals(cards[i], grid());
            assertEquals(colours[i], ((ColorDrawable) a.findViewById(R.id.recycler_view).getBackground()).getColor());
        }
        // Cards stored since the connection (here those of the downloaded pack) show when opened.
        home();
        // Category index 2 has just two tabs. Tab 1 filters the four cards down to "Tapis".
        openCategory(2);
        assertEquals(2, tabs().getTabCount());
        assertEquals("Lampe / Lit / Table / Tapis", grid());
        tab(1);
        assertEquals("Tapis", grid());
        assertEquals(View.GONE, a.findViewById(R.id.no_card_text).getVisibility());
        cell("Tapis").performClick();
        settle();
        // The big view must have decoded a real bitmap for the card's picture, not just an empty
        // drawable.
        assertNotNull(((BitmapDrawable) ((ImageView) page().findViewById(R.id.big_image)).getDrawable()).getBitmap());
        a.onBackPressed();
        settle();

        // The default cards follow the tag chosen in the settings; untagged cards are always there.
        home();
        // The kid radio button changes which default cards a category gets. Animaux then shows
        // four cards without Éléphant, and going back to default shows all five.
        a.findViewById(R.id.drawer_home).findViewById(R.id.button_parameter).performClick();
        settle();
        a.findViewById(R.id.radiobutton_kid).performClick();
        a.onBackPressed();
        settle();
        openCategory(0);
        assertEquals("Cochon / Lion / Poule / Vache", grid());
        home();
        a.findViewById(R.id.drawer_home).findViewById(R.id.button_parameter).performClick();
        settle();
        a.findViewById(R.id.radiobutton_default).performClick();
        a.onBackPressed();
        settle();
        openCategory(0);
        assertEquals("Cochon / Lion / Poule / Vache / Éléphant", grid());

        // No shipped category is empty: empty one in the store, then connect again.
        SQLiteDatabase store = SQLiteDatabase.openDatabase(a.getDatabasePath("cards.sqlite").getPath(), null, 0);
        store.delete("cards", "category = ?", new String[]{"emotions"});
        store.close();
        reconnect();
        openCategory(5);
        assertEquals("", grid());
        assertEquals(View.VISIBLE, a.findViewById(R.id.no_card_text).getVisibility());
    }

    @Test
    public void bigViewBrowsesSpeaksAndRecordsTheVisit() throws Exception {
        // Tapping "Lit", the second card of "Lampe / Lit / Table / Tapis", must open the browser
        // at pager item 1. The pager order therefore follows the grid order.
        launch();
        openCategory(2);
        cell("Lit").performClick();
        settle();
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.fragment_main) instanceof FragmentBigViewBrowser);
        ViewPager2 pager = a.findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
        View page = page();
        assertEquals("Lit", AppHost.textOf(page.findViewById(R.id.fragment_main_text)));
        assertNotNull(((ImageView) page.findViewById(R.id.big_image)).getDrawable());
        assertNotNull(((ImageView) page.findViewById(R.id.icon_category_big_view)).getDrawable());
        // The speaker button speaks the card's text right away, with no settle needed. The
        // TextToSpeech shadow keeps the last spoken text.
        page.findViewById(R.id.icon_speaker).performClick();
        assertEquals("Lit", shadowOf(tts()).getLastSpokenText());

        // A fake drag of 60% of the pager's width to the left passes the snap point, so the pager
        // moves from item 1 to item 2 ("Table").
        pager.beginFakeDrag();
        pager.fakeDragBy(-pager.getWidth() * 0.6f);
        pager.endFakeDrag();
        settle();
        assertEquals(2, pager.getCurrentItem());
        assertEquals("Table", AppHost.textOf(page().findViewById(R.id.fragment_main_text)));

        // The TextToSpeech is fetched before quitting because pageFragment() has no page to read
        // once the browser has left. Quitting must shut the engine down.
        TextToSpeech speech = tts();
        page().findViewById(R.id.button_quit_big_view).performClick();
        settle();
        assertTrue(shadowOf(speech).isShutdown());
        assertEquals("Lampe / Lit / Table / Tapis", grid());
        // Each card shown in the big view leaves a session row. These rows have no like, caption
        // or hide, and their timer is a non-negative duration.
        assertEquals("0|null|null|true", row(10));
        assertEquals("0|null|null|true", row(12));
    }

    @Test
    public void likesMakeTheFavourites() throws Exception {
        // With no liked card, the favourites screen shows a hint text that embeds one ImageSpan
        // icon, and an empty grid.
        launch();
        a.findViewById(R.id.drawer_home).findViewById(R.id.button_favorite).performClick();
        settle();
        TextView none = a.findViewById(R.id.no_liked_card_text);
        assertEquals(View.VISIBLE, none.getVisibility());
        assertEquals(1, ((Spanned) none.getText()).getSpans(0, none.length(), ImageSpan.class).length);
        assertEquals("", grid());
        a.findViewById(R.id.quit_button).performClick();
        settle();

        openCategory(2);
        cell("Lampe").performClick();
        settle();
        // The heart swaps to icone_like_on on the click itself, before any settle.
        ImageView heart = page().findViewById(R.id.button_like);
        heart.performClick();
        assertEquals(R.drawable.icone_like_on, shadowOf(heart.getDrawable()).getCreatedFromResId());
        a.onBackPressed();
        settle();
        assertTrue(marked("Lampe", R.id.image_like));
        assertFalse(marked("Lit", R.id.image_like));
        // The latest row for card 13 now has like = 1, with caption and hide still null.
        assertEquals("1|null|null|true", row(13));
        cell("Lit").performClick();
        settle();
        // Two taps like and then unlike, so the grid shows no like mark on returning.
        page().findViewById(R.id.button_like).performClick();
        page().findViewById(R.id.button_like).performClick();
        a.onBackPressed();
        settle();
        assertFalse(marked("Lit", R.id.image_like));

        // Favourites opened from the navigation drawer show the category_like name as the
        // toolbar's second line. They list only the liked card.
        a.findViewById(R.id.button_toolbar).performClick();
        settle();
        a.findViewById(R.id.nav_view).findViewById(R.id.button_favorite).performClick();
        settle();
        assertEquals(a.getString(R.string.category_like), ((TextView) a.findViewById(R.id.toolbar_text)).getText().toString().split("\n")[1]);
        assertEquals("Lampe", grid());
        assertEquals(View.GONE, a.findViewById(R.id.no_liked_card_text).getVisibility());

        // The like is kept across a new connection of the same guest.
        reconnect();
        openCategory(2);
        assertTrue(marked("Lampe", R.id.image_like));

        // Unliked from the favourites, it is unliked in its category too, even once viewed there.
        a.findViewById(R.id.button_toolbar).performClick();
        settle();
        a.findViewById(R.id.nav_view).findViewById(R.id.button_favorite).performClick();
        settle();
        cell("Lampe").performClick();
        settle();
        page().findViewById(R.id.button_like).performClick();
        a.onBackPressed();
        settle();
        // Unliking from the favourites removes the card from that grid at once.
        assertEquals("", grid());
        openCategory(2);
        assertFalse(marked("Lampe", R.id.image_like));
        // Viewing the card again in its category adds a newer row. row() reads the highest id, so
        // it must now report like = 0.
        cell("Lampe").performClick();
        settle();
        a.onBackPressed();
        settle();
        assertEquals("0|null|null|true", row(13));
    }

    @Test
    public void captionsAreWrittenEditedAndDeleted() throws Exception {
        launch();
        openCategory(2);
        // caption() returns the edit button's text before, during and after editing. A first
        // caption goes Écrire, Enregistrer, Modifier. A second one starts at Modifier because a
        // caption already exists.
        assertEquals("Écrire|Enregistrer|Modifier", caption("Lit", "Un lit"));
        assertTrue(marked("Lit", R.id.image_caption));
        assertFalse(marked("Table", R.id.image_caption));
        assertEquals("0|Un lit|null|true", row(10));
        assertEquals("Modifier|Enregistrer|Modifier", caption("Lit", "Un grand lit"));
        assertEquals("0|Un grand lit|null|true", row(10));

        cell("Lit").performClick();
        settle();
        page().findViewById(R.id.button_legend).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Un grand lit", ((TextView) dialog.findViewById(R.id.caption_edit_text)).getText().toString());
        // Delete clears the field and resets the button to Écrire. After leaving, the card loses
        // its caption mark and its latest row has a null caption.
        dialog.findViewById(R.id.caption_button_delete).performClick();
        assertEquals("", ((TextView) dialog.findViewById(R.id.caption_edit_text)).getText().toString());
        assertEquals("Écrire", ((TextView) dialog.findViewById(R.id.caption_button_edit)).getText().toString());
        dialog.findViewById(R.id.caption_button_quit).performClick();
        a.onBackPressed();
        settle();
        assertFalse(marked("Lit", R.id.image_caption));
        assertEquals("0|null|null|true", row(10));
    }

    @Test
    public void hideModeHidesCardsUntilShownAgain() throws Exception {
        launch();
        openCategory(2);
        cell("Lampe").performClick();
        settle();
        page().findViewById(R.id.button_like).performClick();
        a.onBackPressed();
        settle();

        // A long click starts hide mode. Taps then toggle a card's hide mark instead of opening
        // it.
        assertTrue(cell("Lampe").performLongClick());
        settle();
        assertEquals(a.getString(R.string.hideModeOn), ShadowToast.getTextOfLatestToast());
        View exit = a.findViewById(R.id.exitHideMode);
        assertEquals(View.VISIBLE, exit.getVisibility());
        // Lampe and Lit are marked, then Lit is tapped again and unmarked, so only Lampe stays
        // hidden.
        cell("Lampe").performClick();
        cell("Lit").performClick();
        assertTrue(marked("Lit", R.id.hide_layout));
        cell("Lit").performClick();
        assertTrue(marked("Lampe", R.id.hide_layout));
        assertFalse(marked("Lit", R.id.hide_layout));
        exit.performClick();
        settle();
        assertEquals(a.getString(R.string.hideModeOff), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, exit.getVisibility());
        assertEquals("Lit / Table / Tapis", grid());
        // Lampe's row keeps like = 1 from earlier and now has hide = 1.
        assertTrue(row(13).startsWith("1|null|1|"));

        // A card both liked and hidden stays so after a new connection.
        reconnect();
        openCategory(2);
        assertEquals("Lit / Table / Tapis", grid());
        // Entering hide mode again lists hidden cards too. Lampe shows both its hide and its like
        // marks.
        cell("Lit").performLongClick();
        settle();
        assertEquals("Lampe / Lit / Table / Tapis", grid());
        assertTrue(marked("Lampe", R.id.hide_layout));
        assertTrue(marked("Lampe", R.id.image_like));
        // Hiding the other three leaves every card hidden. The grid is then empty, and the
        // all-hidden text shows on each tab.
        cell("Lit").performClick();
        cell("Table").performClick();
        cell("Tapis").performClick();
        a.findViewById(R.id.exitHideMode).performClick();
        settle();
        assertEquals("", grid());
        TextView allHidden = a.findViewById(R.id.all_hidden_text);
        assertEquals(View.VISIBLE, allHidden.getVisibility());
        tab(1);
        assertEquals(View.VISIBLE, allHidden.getVisibility());
        // Tapping the all-hidden text re-enters hide mode on the current tab. Only that tab's
        // hidden card, Tapis, is listed.
        allHidden.performClick();
        settle();
        assertEquals(View.GONE, allHidden.getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.exitHideMode).getVisibility());
        assertEquals("Tapis", grid());
        assertTrue(marked("Tapis", R.id.hide_layout));
        // Back out of hide mode on the second tab, a card opens in that tab's colour.
        cell("Tapis").performClick();
        a.findViewById(R.id.exitHideMode).performClick();
        settle();
        cell("Tapis").performClick();
        settle();
        assertEquals(a.getResources().getIntArray(R.array.array_subcategories)[1],
                ((ColorDrawable) page().findViewById(R.id.fragment_big_view).getBackground()).getColor());
    }

    @Test
    public void aCardWithoutPictureStaysInItsCategoryOfThreeTabs() throws Exception {
        // A pure model check with no launch. A card whose JSON has no picture field reports a null
        // uri and still ends up in the category's list of all cards.
        Category essai = new Category("Essai", "essai");
        Card apple = new Card(new JSONObject("{\"id\":5, \"text\":\"Pomme\", \"category\":\"essai\", \"subcategory\":\"fruits\"}"));
        assertTrue(apple.uriIsNull());
        essai.setSubCategory(Arrays.asList("all", "perso", "fruits"), new ArrayList<>(Arrays.asList(apple)));
        assertEquals(Arrays.asList(apple), essai.getAllCard());
    }

    @Test
    public void tutorialLinkHidesAfterItsThirdTap() throws Exception {
        launch();
        openCategory(0);
        TextView link = a.findViewById(R.id.tuto_hide);
        for (int tap = 1; tap <= 3; tap++) {
            assertEquals(View.VISIBLE, link.getVisibility());
            link.performClick();
            settle();
            Intent opened = host.opened.get(host.opened.size() - 1);
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(a.getString(R.string.tuto_hide_pdf), opened.getDataString());
        }
        assertEquals(3, host.opened.size());
        assertEquals(View.GONE, link.getVisibility());
        home();
        openCategory(1);
        assertEquals(View.GONE, link.getVisibility());

        // Started again, the same person's link stays hidden, also outside a category.
        launch();
        reconnect();
        a.findViewById(R.id.drawer_home).findViewById(R.id.button_parameter).performClick();
        settle();
        link = a.findViewById(R.id.tuto_hide);
        assertEquals(View.GONE, link.getVisibility());

        // Another person still sees it.
        home();
        // With no active network, the connection button opens the profile chooser. "Nouveau
        // profil" there opens the creation form.
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        a.findViewById(R.id.button_connection).performClick();
        settle();
        click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Nouveau profil");
        settle();
        Dialog create = ShadowDialog.getLatestDialog();
        ((TextView) create.findViewById(R.id.name)).setText("Martin");
        ((TextView) create.findViewById(R.id.firstname)).setText("Léa");
        create.findViewById(R.id.female).performClick();
        create.findViewById(R.id.picker_birthdate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at 0, so this sets 1 January 2015.
        picker.updateDate(2015, 0, 1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        create.findViewById(R.id.button_confirm).performClick();
        settle();
        assertEquals("Léa", Person.currentPerson.getFirstName());
        openCategory(0);
        assertEquals(View.VISIBLE, link.getVisibility());
        // A child gets the kids' default cards.
        assertEquals("Cochon / Lion / Poule / Vache", grid());
    }

    // ---- helpers ----

    private void launch() throws Exception {
        // A fresh host each time, so the opened list and the activity controller never carry over
        // from an earlier launch.
        host = new AppHost();
        a = host.launch();
    }

    /** Lets the app run to rest, with time for its animations and frames drawn as a screen does. */
    private void settle() throws Exception {
        // Three rounds are needed. host.settle runs the looper and any started activities, and
        // idleFor moves the clock 400 ms so animations finish. Drawing the decor view forces
        // layout and draw, so lists get their child views. The last host.settle runs work posted
        // by that final draw.
        for (int i = 0; i < 3; i++) {
            host.settle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
            View root = a.getWindow().getDecorView();
            root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
        }
        host.settle();
    }

    /** Taps a category of the drawer of the home screen, or of the open drawer. */
    private void openCategory(int index) throws Exception {
        // drawer_home exists only on the home screen. Elsewhere the categories are in the
        // navigation drawer.
        View drawer = a.findViewById(R.id.drawer_home);
        if (drawer == null) {
            drawer = a.findViewById(R.id.nav_view);
        }
        RecyclerView list = drawer.findViewById(R.id.recycler_drawer);
        if (list.getVisibility() != View.VISIBLE) {
            drawer.findViewById(R.id.button_dictionary).performClick();
            settle();
        }
        // getChildAt counts only attached rows. An index beyond the laid-out categories gives null
        // and the click throws.
        list.getChildAt(index).performClick();
        settle();
    }

    /** Back to the home screen with the toolbar's home button. */
    private void home() throws Exception {
        // Nothing is done if already on the home screen, which the presence of drawer_home shows.
        if (a.findViewById(R.id.drawer_home) == null) {
            a.findViewById(R.id.button_quit).performClick();
            settle();
        }
    }

    /** Offline, the home screen's profile button opens the chooser: the guest is chosen again. */
    private void reconnect() throws Exception {
        home();
        // Dropping the network makes the connection button open the chooser dialog. The assert
        // fails if no clickable entry contains the guest's text.
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        a.findViewById(R.id.button_connection).performClick();
        settle();
        assertTrue(click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Invité Mondico"));
        settle();
        assertEquals("Invité", Person.currentPerson.getFirstName());
    }

    /**
     * Depth-first search. A view with a click listener whose joined text contains the text wins
     * before its children are looked at. Returns false when no such view exists.
     */
    private static boolean click(View view, String text) {
        if (view.hasOnClickListeners() && AppHost.textOf(view).contains(text)) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (click(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The texts of the grid's cards. */
    private String grid() {
        // Reads only attached rows, so cards scrolled off screen are missing. An empty grid gives
        // "".
        RecyclerView grid = a.findViewById(R.id.recycler_view);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            texts.add(AppHost.textOf(grid.getChildAt(i).findViewById(R.id.text_recycler)));
        }
        return String.join(" / ", texts);
    }

    /** The picture of the grid's card with this text. */
    private View cell(String text) {
        // Matches the card text exactly. It returns the picture view, which receives the taps, and
        // fails with the grid's texts when no card matches.
        RecyclerView grid = a.findViewById(R.id.recycler_view);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (AppHost.textOf(grid.getChildAt(i).findViewById(R.id.text_recycler)).equals(text)) {
                return grid.getChildAt(i).findViewById(R.id.fragment_image);
            }
        }
        throw new AssertionError(text + " not in " + grid());
    }

    /**
     * Marks are siblings of the picture in the cell. A mark counts only when it is VISIBLE.
     */
    private boolean marked(String text, int mark) {
        return ((View) cell(text).getParent()).findViewById(mark).getVisibility() == View.VISIBLE;
    }

    /** Writes (or rewrites) the caption of a card; gives the edit button's three texts. */
    private String caption(String card, String text) throws Exception {
        cell(card).performClick();
        settle();
        page().findViewById(R.id.button_legend).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView button = dialog.findViewById(R.id.caption_button_edit);
        String texts = button.getText().toString();
        button.performClick();
        texts += "|" + button.getText();
        ((TextView) dialog.findViewById(R.id.caption_edit_text)).setText(text);
        button.performClick();
        texts += "|" + button.getText();
        dialog.findViewById(R.id.caption_button_quit).performClick();
        assertFalse(dialog.isShowing());
        a.onBackPressed();
        settle();
        return texts;
    }

    private TabLayout tabs() {
        return a.findViewById(R.id.tab_layout);
    }

    private void tab(int index) throws Exception {
        tabs().getTabAt(index).view.performClick();
        settle();
    }

    /** The big view's page on screen. */
    private FragmentBigView pageFragment() {
        // ViewPager2 keeps neighbouring pages alive but only the page shown is RESUMED. The first
        // resumed child of the browser is therefore the one on screen.
        Fragment browser = a.getSupportFragmentManager().findFragmentById(R.id.fragment_main);
        for (Fragment page : browser.getChildFragmentManager().getFragments()) {
            if (page.getLifecycle().getCurrentState() == Lifecycle.State.RESUMED) {
                return (FragmentBigView) page;
            }
        }
        throw new AssertionError("no page shown");
    }

    private View page() {
        return pageFragment().getView();
    }

    private TextToSpeech tts() throws Exception {
        // The engine is read from FragmentBigView's private field textToSpeech by reflection.
        Field field = FragmentBigView.class.getDeclaredField("textToSpeech");
        field.setAccessible(true);
        return (TextToSpeech) field.get(pageFragment());
    }

    /** like|caption|hide of the card's last session-card row, and whether its timer is a duration. */
    private String row(int defaultCardId) {
        // Rows are read from the newest id down and only the first is used. A null like reads as
        // 0, null caption or hide prints as "null", and any timer ≥ 0 prints true. For example, a
        // liked, hidden card with no caption gives "1|null|1|true".
        SQLiteDatabase db = SQLiteDatabase.openDatabase(a.getDatabasePath("extractor.sqlite").getPath(), null, 0);
        try (Cursor c = db.rawQuery("SELECT like, caption, hide, timer FROM sessionCard WHERE cardId = ? ORDER BY id DESC",
                new String[]{String.valueOf(defaultCardId)})) {
            assertTrue("no row for card " + defaultCardId, c.moveToFirst());
            return (c.isNull(0) ? 0 : c.getInt(0)) + "|" + c.getString(1) + "|" + c.getString(2) + "|" + (c.getInt(3) >= 0);
        } finally {
            db.close();
        }
    }
}
