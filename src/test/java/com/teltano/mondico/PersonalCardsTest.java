/*
 * Robolectric tests of personal cards driven through the running MainActivity: each opens the add
 * form from the drawer, feeds gallery, camera and crop answers back as activity results, saves,
 * and checks the toast, the rows in the app's extractor.sqlite and the tiles of a category grid.
 * Pictures are real bitmaps written to files, so saving copies an actual image. For the guest, the
 * form and the modify button first show a visit warning that must be confirmed. Helpers share the
 * activity and host.opened, and click() fails if no listener handled the tap, then settles pending
 * work.
 */
package com.teltano.mondico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.dynseolibrary.account.Account;
import com.google.android.material.tabs.TabLayout;
import com.teltano.mondico.fragment.FragmentAddForm;
import com.teltano.mondico.fragment.FragmentCategory;
import com.teltano.mondico.fragment.FragmentHome;
import com.teltano.mondico.model.Category;
import com.teltano.stimart.common.models.Person;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Date;

/**
 * Personal cards added from the gallery or the camera, for a patient or for all, then
 * modified and deleted from the big view, all from the running app's views.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h600dp-land-mdpi")
public class PersonalCardsTest {

    /**
     * Granted to the app where a test needs pictures; also the exact list the form must request
     * when they are missing.
     */
    private static final String[] PICTURE_PERMISSIONS = {Manifest.permission.CAMERA, "android.permission.READ_MEDIA_IMAGES"};
    /**
     * ANIMAUX and MAISON are adapter positions in the drawer's category list (MAISON also serves
     * as a spinner index below); the TAB values are tab indexes on a category page.
     */
    private static final int ANIMAUX = 0, MAISON = 2, TAB_ALL = 0, TAB_PERSO = 1;

    private final AppHost host = new AppHost();
    private MainActivity activity;
    private Application app;

    @Before
    public void launch() throws Exception {
        activity = host.launch();
        app = ApplicationProvider.getApplicationContext();
    }

    @After
    public void restore() {
        Person.currentPerson = null;
    }

    @Test
    public void guestAddsACardFromTheGallery() throws Exception {
        shadowOf(app).grantPermissions(PICTURE_PERMISSIONS);
        View form = openForm(true);
        pickFromGallery(form);
        assertEquals(View.VISIBLE, form.findViewById(R.id.image_chose).getVisibility());

        // card_inserted takes the person's first and last names, the card title and its category;
        // here the guest's names.
        assertEquals(activity.getString(R.string.card_inserted, "Invité", "Mondico", "Abeille", "Animaux"), save(form, "Abeille"));
        // After a successful save the form clears its text and hides the picture, ready for
        // another card.
        assertEquals("", text(form, R.id.edit_text));
        assertEquals(View.GONE, form.findViewById(R.id.image_chose).getVisibility());
        String[] stored = row("SELECT uri, personId FROM cardsperso WHERE text = ?", "Abeille");
        assertTrue(stored[0], stored[0].startsWith("file://"));
        assertTrue(new File(Uri.parse(stored[0]).getPath()).isFile());
        assertEquals(String.valueOf(Person.currentPerson.getId()), stored[1]);

        // The personal tab holds only the new card; the all tab lists it before the built-in
        // cards.
        assertEquals("Abeille*", tiles(openCategory(ANIMAUX, TAB_PERSO)));
        assertTrue(tiles(openCategory(ANIMAUX, TAB_ALL)).startsWith("Abeille*, Lion*"));
    }

    @Test
    public void cameraPictureCanBeCroppedAndTheFormChecksItsFields() throws Exception {
        shadowOf(app).grantPermissions(PICTURE_PERMISSIONS);
        View form = openForm(true);
        // Saving with a title but no picture is refused with this toast.
        assertEquals(activity.getString(R.string.please_choose_image), save(form, "Vélo"));

        click(form.findViewById(R.id.add_from_camera));
        // The camera is given an output uri from the app's file provider; the test writes a JPEG
        // there as a camera would, then answers RESULT_OK.
        Intent camera = lastOpened(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.teltano.mondico.provider", output.getAuthority());
        try (OutputStream out = app.getContentResolver().openOutputStream(output)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // receiveResult delivers the result to the activity as the answer to that intent.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        host.settle();
        assertEquals(View.VISIBLE, form.findViewById(R.id.image_chose).getVisibility());

        click(form.findViewById(R.id.crop_icon));
        Intent crop = lastOpened("com.android.camera.action.CROP");
        assertEquals(output, crop.getData());
        // A cancelled crop keeps the camera's picture.
        Drawable camerasPicture = ((ImageView) form.findViewById(R.id.image_chose)).getDrawable();
        // A cancelled crop must leave the very same drawable in place.
        shadowOf(activity).receiveResult(crop, Activity.RESULT_CANCELED, new Intent());
        host.settle();
        assertEquals(camerasPicture, ((ImageView) form.findViewById(R.id.image_chose)).getDrawable());
        click(form.findViewById(R.id.crop_icon));
        crop = lastOpened("com.android.camera.action.CROP");
        // A successful crop answers with the cropped bitmap in the "data" extra.
        shadowOf(activity).receiveResult(crop, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888)));
        host.settle();
        // An empty title is refused even though a picture is chosen.
        assertEquals(activity.getString(R.string.please_text), save(form, ""));
        assertTrue(save(form, "Vélo").startsWith("L'image « Vélo »"));
        String uri = row("SELECT uri FROM cardsperso WHERE text = ?", "Vélo")[0];
        File saved = new File(Uri.parse(uri).getPath());
        assertTrue(saved.isFile());
        // The saved file is a new one holding the cropped bitmap, not the file the camera wrote.
        assertFalse("the cropped picture, not the camera's", saved.getName().equals(output.getLastPathSegment()));

        pickFromGallery(form);
        // A title already used is refused; the form keeps both the text and the picture.
        assertEquals(activity.getString(R.string.text_exist), save(form, "Vélo"));
        assertEquals("Vélo", text(form, R.id.edit_text));
        assertEquals(View.VISIBLE, form.findViewById(R.id.image_chose).getVisibility());
        // A crop given up with "change image" is not saved.
        click(form.findViewById(R.id.crop_icon));
        shadowOf(activity).receiveResult(lastOpened("com.android.camera.action.CROP"), Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888)));
        host.settle();
        // Changing the image drops the pending crop too, so the next save asks for a picture
        // again.
        click(form.findViewById(R.id.change_image));
        assertEquals(View.GONE, form.findViewById(R.id.image_chose).getVisibility());
        assertEquals(activity.getString(R.string.please_choose_image), save(form, "Vélo 2"));
    }

    @Test
    public void visitWarningCancelLeavesAndPicturesAskForPermissions() throws Exception {
        openForm(false);
        // Cancelling the warning leaves the form and returns to the home screen.
        click(warning().getDialog().findViewById(R.id.button_cancel));
        assertTrue(current() instanceof FragmentHome);

        View form = openForm(true);
        // The request made, if any, when the form opened; each button below must issue a new
        // request for both permissions.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        for (int button : new int[]{R.id.add_from_camera, R.id.add_from_gallery}) {
            click(form.findViewById(button));
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertNotSame(asked, request);
            assertEquals(Arrays.asList(PICTURE_PERMISSIONS), Arrays.asList(request.requestedPermissions));
            asked = request;
        }
        // Refused, as the system answers the activity, the form says why.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.results_file_no_rights), ShadowToast.getTextOfLatestToast());
        for (Intent opened : host.opened) {
            // Only permission-request intents were started: a refusal must not open the camera or
            // the gallery.
            assertTrue(opened.toString(), opened.getComponent() == null && opened.getAction().endsWith("REQUEST_PERMISSIONS"));
        }
    }

    @Test
    public void animatorAddsForOnePatientOrForAll() throws Exception {
        shadowOf(app).grantPermissions(PICTURE_PERMISSIONS);
        Person anna = store(new Person("Anna", "Martin", new Date(80, 1, 1), Person.sexf));
        Person paul = store(new Person("Paul", "Durand", new Date(80, 1, 1), Person.sexm));
        // The platform's stand-in gives no animator account: the test makes one.
        Person animator = store(new Person("Alex", "Animateur", new Date(80, 1, 1), Person.sexm) {
            @Override
            public boolean isAnimator() {
                return true;
            }
        });
        connect(animator);
        View form = openForm(true);
        Spinner patients = form.findViewById(R.id.choose_patient_spinner);
        assertEquals(View.VISIBLE, form.findViewById(R.id.spinner_patient_layout).getVisibility());
        // The spinner lists "Tous" first, then the guest and the stored profiles, and preselects
        // the connected profile.
        assertEquals("[Tous, Invité Mondico, Anna Martin, Paul Durand, Alex Animateur]", rows(patients));
        assertEquals("Alex Animateur", patients.getSelectedItem());

        pickFromGallery(form);
        // Index 2 is the first stored patient; index 0, "Tous", saves the card for all.
        patients.setSelection(2);
        assertEquals(activity.getString(R.string.card_inserted, "Anna", "Martin", "Chat d'Anna", "Animaux"), save(form, "Chat d'Anna"));
        pickFromGallery(form);
        patients.setSelection(0);
        assertEquals(activity.getString(R.string.card_inserted_for_all), save(form, "Chat de tous"));
        // A card made for one patient stores that patient's id.
        assertEquals(String.valueOf(anna.getId()), row("SELECT personId FROM cardsperso WHERE text = ?", "Chat d'Anna")[0]);

        connect(anna);
        // The first patient sees their own card and the shared one; the second sees the shared one
        // without modify or delete, which only the animator gets.
        assertEquals("Chat d'Anna*, Chat de tous*", tiles(openCategory(ANIMAUX, TAB_PERSO)));
        connect(paul);
        View shared = openTile(openCategory(ANIMAUX, TAB_PERSO), "Chat de tous");
        assertEquals(View.GONE, shared.findViewById(R.id.button_modify_card).getVisibility());
        assertEquals(View.GONE, shared.findViewById(R.id.button_delete_card).getVisibility());
        connect(animator);
        shared = openTile(openCategory(ANIMAUX, TAB_PERSO), "Chat de tous");
        assertEquals(View.VISIBLE, shared.findViewById(R.id.button_modify_card).getVisibility());
        assertEquals(View.VISIBLE, shared.findViewById(R.id.button_delete_card).getVisibility());
        click(shared.findViewById(R.id.button_modify_card));
        // Modifying a card made for all preselects "Tous" in the form.
        assertEquals("Tous", ((Spinner) current().getView().findViewById(R.id.choose_patient_spinner)).getSelectedItem());
        activity.onBackPressed();
        host.settle();
        // Built-in cards get neither modify nor delete, even for the animator.
        View byDefault = openTile(openCategory(ANIMAUX, TAB_ALL), "Lion");
        assertEquals(View.GONE, byDefault.findViewById(R.id.button_modify_card).getVisibility());
        assertEquals(View.GONE, byDefault.findViewById(R.id.button_delete_card).getVisibility());
    }

    @Test
    public void modifyFillsTheFormAndMovesTheCard() throws Exception {
        shadowOf(app).grantPermissions(PICTURE_PERMISSIONS);
        View form = openForm(true);
        pickFromGallery(form);
        save(form, "Chat");
        // Kept to check that moving the card to another category keeps its picture.
        String uri = row("SELECT uri FROM cardsperso WHERE text = ?", "Chat")[0];

        click(openTile(openCategory(ANIMAUX, TAB_PERSO), "Chat").findViewById(R.id.button_modify_card));
        // For the guest, modifying shows the visit warning again before the form.
        confirmWarning();
        form = current().getView();
        assertEquals(activity.getString(R.string.modify_form), text(form, R.id.field));
        assertEquals("Chat", text(form, R.id.edit_text));
        Spinner categories = form.findViewById(R.id.choose_category_spinner);
        assertEquals("Animaux", categories.getSelectedItem());
        assertNotNull(((ImageView) form.findViewById(R.id.image_chose)).getDrawable());

        // Assumes the category spinner lists categories in the drawer's order, so index 2 is the
        // house category.
        categories.setSelection(MAISON);
        assertEquals(activity.getString(R.string.card_edited, "Invité", "Mondico", "Chat gris"), save(form, "Chat gris"));
        // The row moves to "maison" with its uri unchanged.
        assertEquals("maison|" + uri, String.join("|", row("SELECT category, uri FROM cardsperso WHERE text = ?", "Chat gris")));
        // Saved again, the card is still in the bank once.
        save(form, "Chat gris");
        // Saving the same edit again must not add a second copy to the in-memory category list.
        assertEquals(1, Category.getCategory("maison").getListCardPerso().stream().filter(c -> c.getText().equals("Chat gris")).count());
        assertEquals("", tiles(openCategory(ANIMAUX, TAB_PERSO)));
        // The moved card leaves the animals page and appears first on the house page's personal
        // tab.
        assertEquals("Chat gris*, Tapis*", tiles(openCategory(MAISON, TAB_PERSO)));
    }

    @Test
    public void deleteAsksThenRemovesTheCardAndItsViews() throws Exception {
        shadowOf(app).grantPermissions(PICTURE_PERMISSIONS);
        View form = openForm(true);
        pickFromGallery(form);
        save(form, "Chat");
        // The cursor returns every column as a string, so the id is compared as text below.
        String id = row("SELECT id FROM cardsperso WHERE text = ?", "Chat")[0];
        // Leaving the big view records the view in sessionCard.
        click(openTile(openCategory(ANIMAUX, TAB_PERSO), "Chat").findViewById(R.id.button_quit_big_view));
        // One sessionCard row refers to the card after one visit of its big view.
        assertEquals("1", row("SELECT count(*) FROM sessionCard WHERE cardPersoId = ?", id)[0]);

        View big = openTile(openCategory(ANIMAUX, TAB_PERSO), "Chat");
        click(big.findViewById(R.id.button_delete_card));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button is labelled "no": pressing it keeps the card.
        assertEquals(activity.getString(R.string.no), confirm.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        click(confirm.getButton(DialogInterface.BUTTON_POSITIVE));
        assertNotNull(row("SELECT id FROM cardsperso WHERE id = ?", id));

        click(big.findViewById(R.id.button_delete_card));
        confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button is labelled "yes": pressing it deletes the card and returns to the
        // category page.
        assertEquals(activity.getString(R.string.yes), confirm.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        click(confirm.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertTrue(current() instanceof FragmentCategory);
        assertNull(row("SELECT id FROM cardsperso WHERE id = ?", id));
        // Deletion also removes the card's sessionCard rows, and the all tab is back to the
        // built-in cards.
        assertEquals("0", row("SELECT count(*) FROM sessionCard WHERE cardPersoId = ?", id)[0]);
        assertEquals("Lion*, Poule*, Éléphant*", tiles(openCategory(ANIMAUX, TAB_ALL)));
    }

    @Test
    public void theFormGivesWayWhenTheSystemRestoresItWithNobodyConnected() throws Exception {
        openForm(true);
        // The process was ended while the form showed: nobody is connected any more.
        Person.currentPerson = null;
        // Recreating with no one connected stands for the system restoring the form after the
        // process ended; the form must hand over to the home screen.
        activity = host.recreate();
        assertTrue(current() instanceof FragmentHome);
    }

    @Test
    public void addOutsideVisitModeNeedsAnAccount() throws Exception {
        // With the mode cleared the app is outside visit mode, so adding first shows the platform
        // "Connexion" dialog fragment instead of the form.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(Account.KEY_MODE, "").commit();
        click(addButton());
        assertTrue(activity.getFragmentManager().findFragmentByTag("Connexion").isAdded());
        assertTrue(current() instanceof FragmentHome);

        // An account, as a sign-in would store it, opens the form.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt(Account.KEY_USER_ID, 7).commit();
        // With a user id stored, the dialog's positive button closes it and the next tap on add
        // opens the form.
        click(((android.app.AlertDialog) ((android.app.DialogFragment) activity.getFragmentManager()
                .findFragmentByTag("Connexion")).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        click(addButton());
        assertTrue(current() instanceof FragmentAddForm);
    }

    // ---- helpers ----

    private View addButton() {
        return activity.findViewById(R.id.nav_view).findViewById(R.id.button_add_form);
    }

    /** Taps the drawer's add button; for the guest, confirms (or leaves open) the visit warning. */
    private View openForm(boolean confirm) throws Exception {
        click(addButton());
        // The form fragment is already current while the warning shows over it.
        assertTrue(current() instanceof FragmentAddForm);
        if (confirm) {
            confirmWarning();
        }
        return current().getView();
    }

    private void confirmWarning() throws Exception {
        // The warning appears only for the guest, recognised by a first name equal to the guest
        // string.
        if (Person.currentPerson.getFirstName().equals(activity.getString(R.string.guest))) {
            click(warning().getDialog().findViewById(R.id.button_confirm));
            // Confirming removes the warning fragment and leaves the form current.
            assertNull(warning());
            assertTrue(current() instanceof FragmentAddForm);
        }
    }

    private DialogFragment warning() {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("warning");
    }

    private Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_main);
    }

    private void click(View view) throws Exception {
        // Fails the test if the view has no click listener, then runs what the click left pending.
        assertTrue(view.performClick());
        host.settle();
    }

    private Intent lastOpened(String action) {
        // The most recent intent in host.opened must carry the given action.
        Intent last = host.opened.get(host.opened.size() - 1);
        assertEquals(action, last.getAction());
        return last;
    }

    /** The gallery button, then the gallery's answer: a picture the user picked. */
    private void pickFromGallery(View form) throws Exception {
        click(form.findViewById(R.id.add_from_gallery));
        Intent pick = lastOpened(Intent.ACTION_PICK);
        // A real PNG is written to the cache so the app has a file to copy; its file uri is the
        // gallery's answer.
        File picture = new File(app.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        host.settle();
    }

    /** Types the title, taps save and returns the toast shown. */
    private String save(View form, String title) throws Exception {
        // Cleared first so the toast read afterwards belongs to this save; null if the save showed
        // none.
        ShadowToast.reset();
        ((EditText) form.findViewById(R.id.edit_text)).setText(title);
        click(form.findViewById(R.id.layout_save_form));
        return ShadowToast.getTextOfLatestToast();
    }

    private static String text(View parent, int id) {
        return AppHost.textOf(parent.findViewById(id));
    }

    /** Opens a category from the drawer's dictionary list, on one of its tabs; returns its grid. */
    private RecyclerView openCategory(int category, int tab) throws Exception {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        View nav = activity.findViewById(R.id.nav_view);
        RecyclerView list = nav.findViewById(R.id.recycler_drawer);
        // The drawer is opened only if closed and the dictionary list only if hidden, because
        // tapping those buttons again could close them.
        if (!drawer.isDrawerOpen(GravityCompat.START)) {
            click(activity.findViewById(R.id.button_toolbar));
        }
        if (list.getVisibility() != View.VISIBLE) {
            click(nav.findViewById(R.id.button_dictionary));
        }
        // Needs the category's item to be laid out; findViewHolderForAdapterPosition returns null
        // otherwise.
        click(list.findViewHolderForAdapterPosition(category).itemView);
        View page = current().getView();
        ((TabLayout) page.findViewById(R.id.tab_layout)).getTabAt(tab).select();
        host.settle();
        return page.findViewById(R.id.recycler_view);
    }

    /** The grid's titles in order, each with a * once its picture shows (Glide loads it off the main thread). */
    private String tiles(RecyclerView grid) throws Exception {
        String tiles = "";
        // Settles up to 300 times until every tile shows a picture; if some never load, the last
        // text is returned so the missing stars show in the failure.
        for (int round = 0; round < 300; round++) {
            StringBuilder text = new StringBuilder();
            boolean all = true;
            for (int i = 0; i < grid.getChildCount(); i++) {
                View tile = grid.getChildAt(i);
                boolean shown = ((ImageView) tile.findViewById(R.id.fragment_image)).getDrawable() != null;
                all &= shown;
                text.append(i > 0 ? ", " : "").append(text(tile, R.id.text_recycler)).append(shown ? "*" : "");
            }
            tiles = text.toString();
            if (all) {
                break;
            }
            host.settle();
        }
        return tiles;
    }

    /** Taps the grid's tile with this title; returns the big view it opens. */
    private View openTile(RecyclerView grid, String title) throws Exception {
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (text(grid.getChildAt(i), R.id.text_recycler).equals(title)) {
                click(grid.getChildAt(i).findViewById(R.id.fragment_image));
                // The big view is the child fragment tagged "f" plus the tile's child index, so
                // this expects child index and item position to match.
                return current().getChildFragmentManager().findFragmentByTag("f" + i).getView();
            }
        }
        // The message lists the grid's titles to show what was there instead.
        throw new AssertionError(title + " not in " + tiles(grid));
    }

    private static String rows(Spinner spinner) {
        String[] rows = new String[spinner.getCount()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = String.valueOf(spinner.getItemAtPosition(i));
        }
        return Arrays.toString(rows);
    }

    /** Stores a profile in the persons store, as the profile creation dialog does. */
    private static Person store(Person person) {
        // The store is static on MainActivity and must be opened around the insert; the returned
        // row id becomes the profile's id.
        MainActivity.extractor.open();
        person.setId((int) MainActivity.extractor.insertPerson(person));
        MainActivity.extractor.close();
        return person;
    }

    /** What the profile chooser does when a profile is tapped. */
    private void connect(Person person) throws Exception {
        Person.currentPerson = person;
        // The static person must be set before connectToProfile, which reads it.
        activity.connectToProfile();
        host.settle();
    }

    /** The first row of a query on the app's card store, or null. */
    private String[] row(String sql, String... args) {
        // A separate read-only connection; each cell is read as a string, so counts come back as
        // text such as "1".
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(activity.getDatabasePath("extractor.sqlite").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery(sql, args)) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            String[] row = new String[cursor.getColumnCount()];
            for (int i = 0; i < row.length; i++) {
                row[i] = cursor.getString(i);
            }
            return row;
        }
    }
}
