/*
 * Robolectric tests drive profile handling as a user would. Each tap clicks a view and settles the
 * AppHost harness, so the dialogs, toasts and fragments it opens are in place before the next
 * assertion. Every test starts from a launched activity with the guest connected as person 1, and
 * the @After method clears the static current person so it does not carry into the next test.
 * State is checked where the app keeps it: persons read through MainActivity.extractor, the
 * session table queried with an ExtractorCard, the AVATAR entries of the activity's preferences,
 * and the toolbar, drawer and dialog views. Offline, the connection button opens the profile
 * chooser instead of the subscription offer, which is why most helpers cut the network first.
 */
package com.teltano.mondico;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;

import com.teltano.mondico.dao.ExtractorCard;
import com.teltano.mondico.fragment.FragmentCategory;
import com.teltano.mondico.fragment.FragmentHome;
import com.teltano.stimart.common.models.Person;
import com.teltano.stimart.utils.ProfileIcon;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.function.Predicate;

/** Profiles and the session: choose, create, edit, avatar, disconnect, quit. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h600dp-land-mdpi")
public class ProfilesTest {

    /**
     * JUnit builds a fresh instance for each test, so each test gets its own harness.
     */
    private final AppHost host = new AppHost();
    /**
     * Reassigned after host.recreate, because a recreation replaces the activity.
     */
    private MainActivity a;

    @Before
    public void launch() throws Exception {
        a = host.launch();
    }

    @After
    public void restore() {
        Person.currentPerson = null;
    }

    @Test
    public void choosingAProfileConnectsIt() throws Exception {
        disconnect();
        // Number of session rows for person 1 before reconnecting. Choosing the profile must add
        // exactly one.
        long sessions = session("COUNT(*)", 1);
        offline();
        tap(R.id.button_connection);
        Dialog chooser = latest();
        // row returns the parent of the label, which is the tappable entry of the chooser.
        tap(row(chooser, "Invité Mondico"));

        assertFalse(chooser.isShowing());
        assertEquals(a.getString(R.string.hello, "Invité"), toast());
        assertEquals(profile("Invité Mondico"), title());
        // Once connected, the drawer unlocks and shows the guest's full name and the headman
        // avatar.
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, lock());
        assertEquals("Invité Mondico", text(navDrawer().findViewById(R.id.name_drawer)));
        assertEquals(R.drawable.headman, shown(navDrawer().findViewById(R.id.avatar)));
        assertEquals(sessions + 1, session("COUNT(*)", 1));
    }

    @Test
    public void connectOpensTheChooserOfflineOrFromADrawerControl() throws Exception {
        disconnect();
        // Online, the visit's licence check answers first: the subscription offer, no chooser.
        tap(R.id.button_connection);
        assertTrue(text(latest().getWindow().getDecorView()).contains(a.getString(R.string.subscription)));
        assertNull(Person.currentPerson);
        // A drawer control tapped without a person asks for one, then does its work.
        offline();
        // The favorite button asks for a profile first. After the choice it opens the category
        // fragment with the liked-category title.
        tap(R.id.button_favorite);
        tap(row(latest(), "Invité Mondico"));
        assertEquals("Invité", Person.currentPerson.getFirstName());
        assertTrue(a.fragmentManager.findFragmentById(R.id.fragment_main) instanceof FragmentCategory);
        assertTrue(title().endsWith(a.getString(R.string.category_like)));
    }

    @Test
    public void theReadyStateConnectsTheOnlyProfile() throws Exception {
        disconnect();
        // A pause and resume with nobody connected and a single stored profile connects that
        // profile. Once a second profile exists, the resume leaves nobody connected.
        resume();
        assertEquals("Invité", Person.currentPerson.getFirstName());
        createProfile("Léa", "Martin", R.id.female, yearsAgo(30, 0));
        disconnect();
        resume();
        assertNull(Person.currentPerson);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real text widths
    public void aNewProfileKeepsItsPickedAvatarAndIsConnected() throws Exception {
        Dialog create = openCreateDialog();
        // Title, both sex choices and both buttons must each fit whole on one line inside their
        // parent.
        assertWhole(create, R.id.title_create_profile, R.id.male, R.id.female, R.id.button_cancel, R.id.button_confirm);
        fill(create, "Léa", "Martin", R.id.female, yearsAgo(9, 0), false);
        tap(create.findViewById(R.id.profile_icon_layout));
        pickIcon(R.drawable.headwoman);
        // Picking closes the avatar dialog, and the form's icon shows the picked drawable.
        assertNull(avatarDialog());
        assertEquals(R.drawable.headwoman, shown(create.findViewById(R.id.profile_icon_layout)));
        tap(create.findViewById(R.id.button_confirm));

        assertFalse(create.isShowing());
        // The new profile is stored after the guest, at index 1.
        Person stored = persons()[1];
        assertEquals("Léa Martin F", stored.getFirstName() + " " + stored.getName() + " " + stored.getSex());
        // Date.getYear counts from 1900, hence the subtraction: a birth year of 2015 reads back as
        // 115.
        assertEquals(yearsAgo(9, 0).get(Calendar.YEAR) - 1900, stored.getBirthdate().getYear());
        // A picked icon is stored by its drawable name under the new person's id.
        assertEquals("headwoman", avatar(stored.getId()));
        assertEquals(stored.getId(), Person.currentPerson.getId());
        assertEquals(profile("Léa Martin"), title());
    }

    @Test
    public void aNewProfileIsRefusedWithTheCheckMessage() throws Exception {
        Dialog create = openCreateDialog();
        // An empty form fails first on the sex. A blank name is refused with the wrong_firstname
        // message. Names that differ from the guest's only in case and a trailing space count as a
        // duplicate.
        tap(create.findViewById(R.id.button_confirm));
        assertEquals(a.getString(R.string.error_sex), toast());
        fill(create, "Léa", " ", R.id.female, null, true);
        assertEquals(a.getString(R.string.wrong_firstname), toast());
        fill(create, "invité", "Mondico ", R.id.male, null, true);
        assertEquals("Ce profil existe déjà.", toast());
        // After every refusal the form stays open, nothing is stored and the guest stays
        // connected.
        assertTrue(create.isShowing());
        assertEquals(1, persons().length);
        assertEquals("Invité", Person.currentPerson.getFirstName());
    }

    @Test
    public void theDefaultAvatarFollowsSexAndAge() throws Exception {
        // The guest's stored avatar is the adult male default.
        assertEquals("headman", avatar(1));
        createProfile("Tom", "Petit", R.id.male, yearsAgo(10, 0));
        // A ten-year-old boy gets the child avatar.
        assertEquals("headboy", avatar(Person.currentPerson.getId()));
        // Turns 18 in two days: still a child, whatever the leap days.
        createProfile("Zoé", "Presque", R.id.female, yearsAgo(18, 2));
        // Under 18 gives the child avatar and the kids tag. The next profile, 18 as of today, gets
        // the adult avatar and the senior tag.
        assertEquals("headgirl", avatar(Person.currentPerson.getId()));
        assertEquals("kids", a.getDefaultTag());
        createProfile("Ana", "Majeure", R.id.female, yearsAgo(18, 0));
        assertEquals("headwoman", avatar(Person.currentPerson.getId()));
        assertEquals("senior", a.getDefaultTag());
        // The pickers keep the time of day: born on this day at 23:59, 18 all day long.
        Calendar lateToday = yearsAgo(18, 0);
        lateToday.set(Calendar.HOUR_OF_DAY, 23);
        lateToday.set(Calendar.MINUTE, 59);
        // setDefaultTag is called directly with a Person built from the late time, so only the age
        // rule is exercised.
        a.setDefaultTag(new Person("Ana", "Tard", lateToday.getTime(), Person.sexf));
        assertEquals("senior", a.getDefaultTag());
    }

    @Test
    public void editingTheProfileUpdatesItAndDisconnects() throws Exception {
        DialogFragment edit = openEditDialog();
        assertEquals("Invité", text(edit.getDialog().findViewById(R.id.firstname)));
        ((TextView) edit.getDialog().findViewById(R.id.firstname)).setText("Zoé");
        ((TextView) edit.getDialog().findViewById(R.id.name)).setText("Dupont");
        // Confirming updates person 1 in place and disconnects. Nobody is left connected, the
        // fragment is removed, and the title falls back to the app name.
        tap(edit.getDialog().findViewById(R.id.button_confirm));

        assertNull(Person.currentPerson);
        assertFalse(edit.isAdded());
        assertEquals(MainActivity.appName, title());
        offline();
        tap(R.id.button_connection);
        // Reconnecting under the new names finds the same id 1, and no second person is stored.
        tap(row(latest(), "Zoé Dupont"));
        assertEquals(profile("Zoé Dupont"), title());
        assertEquals(1, Person.currentPerson.getId());
        assertEquals(1, persons().length);
    }

    @Test
    public void editingChecksEachFieldAndNeedsTheNetwork() throws Exception {
        DialogFragment edit = openEditDialog();
        Dialog d = edit.getDialog();
        TextView name = d.findViewById(R.id.name), first = d.findViewById(R.id.firstname),
                birth = d.findViewById(R.id.picker_birthdate);
        // Each field is broken, checked and then restored in turn, so each refusal comes from that
        // one field. A blank name and an empty first name give the same message.
        name.setText(" ");
        assertEditRefused(d, R.string.wrong_firstname);
        name.setText("Mondico");
        first.setText("");
        assertEditRefused(d, R.string.wrong_firstname);
        first.setText("Jean");
        ((RadioGroup) d.findViewById(R.id.radiogroup)).clearCheck();
        assertEditRefused(d, R.string.error_sex);
        tap(d.findViewById(R.id.male));
        // The shown date is kept so it can be put back after the empty-date check.
        String date = text(birth);
        birth.setText("");
        assertEditRefused(d, R.string.wrong_birthdate);
        birth.setText(date);
        // With every field valid, going offline is the last refusal. The update needs the network,
        // and the stored guest keeps its names.
        offline();
        assertEditRefused(d, R.string.update_person_internet);
        assertEquals("Invité Mondico", persons()[0].getFirstName() + " " + persons()[0].getName());
        // After a rotation, cancel closes the dialog on screen.
        a = host.recreate();
        // The dialog is found again by its fragment tag, since after recreation the fragment and
        // its dialog are new objects.
        tap(((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("manage_profile")).getDialog().findViewById(R.id.button_cancel));
        assertNull(a.getSupportFragmentManager().findFragmentByTag("manage_profile"));
    }

    @Test
    public void theDrawerAvatarTakesAnIconFromThePicker() throws Exception {
        // An avatar not stored yet is chosen for the dialog's icon too.
        a.getPreferences(Context.MODE_PRIVATE).edit().remove("AVATAR1").commit();
        // With AVATAR1 removed, the dialog still shows the default headman icon for the guest.
        tap(R.id.avatar);
        assertEquals(R.drawable.headman, shown(avatarDialog().getDialog().findViewById(R.id.profile_icon_layout)));
        pickIcon(R.drawable.headwoman);

        assertNull(avatarDialog());
        // The pick is saved to preferences and shown on the home screen's avatar at once.
        assertEquals("headwoman", avatar(1));
        assertEquals(R.drawable.headwoman, shown(a.findViewById(R.id.avatar)));
        // The activity's drawer follows once the home screen gives way.
        tap(R.id.button_parameter);
        // Opening the parameters screen replaces the home screen. The activity's drawer then shows
        // the new avatar.
        assertEquals(R.drawable.headwoman, shown(navDrawer().findViewById(R.id.avatar)));
        // The dialog outlives a rotation.
        tap(R.id.button_quit);
        // Back on the home screen, the avatar dialog is opened and the activity is recreated
        // before the pick. The restored dialog still saves to AVATAR1.
        tap(R.id.avatar);
        a = host.recreate();
        pickIcon(R.drawable.headman);
        assertEquals("headman", avatar(1));
        assertEquals(R.drawable.headman, shown(navDrawer().findViewById(R.id.avatar)));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // real text widths
    public void anAvatarPictureComesFromTheGalleryCroppedOrFromTheCamera() throws Exception {
        // Camera and media-read permissions are granted up front, so no permission request
        // interrupts the flow.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA, "android.permission.READ_MEDIA_IMAGES");
        tap(R.id.avatar);
        Dialog d = avatarDialog().getDialog();
        tap(d.findViewById(R.id.upload_picture));
        tap(d.findViewById(R.id.add_from_gallery));
        // The gallery answer points at a real PNG written into the cache, so there is a picture to
        // load.
        File picked = new File(a.getCacheDir(), "picked.png");
        write(Uri.fromFile(picked));
        answer(Intent.ACTION_PICK, new Intent().setData(Uri.fromFile(picked)));
        // The crop control appears once a picture is loaded.
        assertEquals(View.VISIBLE, d.findViewById(R.id.crop_icon).getVisibility());
        tap(d.findViewById(R.id.crop_icon));
        // A cancelled crop keeps the gallery's picture.
        shadowOf(a).receiveResult(host.opened.get(host.opened.size() - 1), Activity.RESULT_CANCELED, new Intent());
        // The last opened intent is the crop request. Answering it with RESULT_CANCELED leaves the
        // gallery bitmap as the camera background.
        host.settle();
        assertTrue(d.findViewById(R.id.camera_background).getBackground() instanceof BitmapDrawable);
        tap(d.findViewById(R.id.crop_icon));
        // The crop app's answer carries an 8×8 bitmap in the data extra.
        answer("com.android.camera.action.CROP",
                new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        assertWhole(d, R.id.button_avatar_cancel, R.id.button_avatar_change, R.id.button_avatar_save);
        tap(d.findViewById(R.id.button_avatar_save));

        // A picture avatar is stored as a file: URI to an existing file rather than as a drawable
        // name.
        String saved = avatar(1);
        assertTrue(saved, saved.startsWith("file:") && new File(Uri.parse(saved).getPath()).isFile());
        // The home screen's avatar now shows a bitmap instead of a resource drawable.
        assertTrue(((ImageView) ((ProfileIcon) a.findViewById(R.id.avatar)).getChildAt(0)).getDrawable() instanceof BitmapDrawable);

        // A new profile's camera picture is kept under its id.
        Dialog create = openCreateDialog();
        fill(create, "Léa", "Martin", R.id.female, null, false);
        tap(create.findViewById(R.id.profile_icon_layout));
        d = avatarDialog().getDialog();
        tap(d.findViewById(R.id.upload_picture));
        tap(d.findViewById(R.id.add_from_camera));
        // The camera intent carries its output URI in EXTRA_OUTPUT. The test writes the picture
        // there and answers with no data, as a camera that saves to that URI does.
        Intent camera = host.opened.get(host.opened.size() - 1);
        write((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        answer(MediaStore.ACTION_IMAGE_CAPTURE, null);
        tap(d.findViewById(R.id.button_avatar_save));
        tap(create.findViewById(R.id.button_confirm));
        // The photo taken while the form was open ends up stored under the new person's id.
        String photo = avatar(Person.currentPerson.getId());
        assertTrue(photo, photo.startsWith("file:") && new File(Uri.parse(photo).getPath()).isFile());
    }

    @Test
    public void disconnectingAsksThenSavesTheSession() throws Exception {
        // A positive answer to the disconnect question keeps the guest connected, whereas
        // disconnect() taps the negative button.
        tap(homeQuit());
        tap(asks(R.string.disconect_confirm).getButton(BUTTON_POSITIVE));
        assertEquals("Invité", Person.currentPerson.getFirstName());

        disconnect();
        // The largest timer for person 1 belongs to the session just closed. It must be positive
        // and under 600000.
        long timer = session("MAX(timer)", 1);
        assertTrue("elapsed " + timer, timer > 0 && timer < 600_000);
        assertNull(Person.currentPerson);
        assertEquals(MainActivity.appName, title());
        // Once disconnected, the drawer is locked closed, the button reads connect, the
        // first-start text returns and the drawer name is empty.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, lock());
        assertEquals(a.getString(R.string.connect), text(a.findViewById(R.id.button_connection)));
        assertEquals(a.getString(R.string.home_text_first), text(a.findViewById(R.id.presentation)));
        assertEquals("", text(a.findViewById(R.id.name_drawer)));
    }

    @Test
    public void quittingAsksThenFinishes() throws Exception {
        // A full back press, down then up, brings up the quit question.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        host.settle();
        AlertDialog ask = asks(R.string.quit_confirm);
        // The positive answer stays, so the activity is not finishing.
        tap(ask.getButton(BUTTON_POSITIVE));
        assertFalse(a.isFinishing());
        // With a screen stacked the same button goes home, without asking.
        tap(R.id.button_parameter);
        // With the parameters screen stacked, the quit button returns to the home fragment and
        // opens no dialog, so the latest dialog is still the earlier question.
        tap(R.id.button_quit);
        assertTrue(a.fragmentManager.findFragmentById(R.id.fragment_main) instanceof FragmentHome);
        assertEquals(ask, latest());

        // Once nobody is connected, the home quit button asks to quit, and the negative answer
        // finishes the activity.
        disconnect();
        tap(homeQuit());
        tap(asks(R.string.quit_confirm).getButton(BUTTON_NEGATIVE));
        assertTrue(a.isFinishing());
    }

    // --- as a user does it

    private void tap(View view) throws Exception {
        view.performClick();
        // Settling after every click lets the work posted by the click finish before the next
        // check.
        host.settle();
    }

    private void tap(int id) throws Exception {
        tap(a.findViewById(id));
    }

    private void offline() {
        // A null active network means offline. No helper here turns the network back on, so it
        // stays cut for the rest of the test.
        shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private void resume() throws Exception {
        // Pause and resume rerun the activity's resume flow, and settle lets it finish.
        host.controller.pause().resume();
        host.settle();
    }

    private void disconnect() throws Exception {
        // With someone connected, the negative answer to the home quit question disconnects.
        tap(homeQuit());
        tap(((AlertDialog) latest()).getButton(BUTTON_NEGATIVE));
    }

    /** The home screen's quit button, on screen: the toolbar and its quit button are hidden there. */
    private View homeQuit() {
        View quit = a.findViewById(R.id.button_quit_home);
        // A width above zero means the button is really laid out, not just marked visible.
        assertTrue(quit.isShown() && quit.getWidth() > 0);
        return quit;
    }

    /** Each of these texts of the dialog is on screen, whole, on one line, inside its parent. */
    private static void assertWhole(Dialog dialog, int... ids) {
        for (int id : ids) {
            TextView view = dialog.findViewById(id);
            String text = view.getText().toString();
            // Width one line needs: the measured text plus both compound paddings, which include
            // any drawables beside the text.
            float needed = view.getPaint().measureText(text) + view.getCompoundPaddingLeft() + view.getCompoundPaddingRight();
            assertTrue(text + " is " + view.getWidth() + " px wide, needs " + needed,
                    view.isShown() && view.getWidth() + 1 >= needed && view.getLineCount() == 1);
            // Left and right are relative to the parent, so the view must lie between 0 and the
            // parent's width.
            assertTrue(text + " sticks out", view.getLeft() >= 0 && view.getRight() <= ((View) view.getParent()).getWidth());
        }
    }

    private Dialog openCreateDialog() throws Exception {
        offline();
        tap(R.id.button_connection);
        // The chooser's new-profile row opens the creation form, which is returned as the latest
        // dialog.
        tap(row(latest(), "Nouveau profil"));
        return latest();
    }

    /** Fills the creation form (a null birthdate stays unset), then confirms it or not. */
    private void fill(Dialog form, String first, String name, int sex, Calendar birth, boolean confirm) throws Exception {
        ((TextView) form.findViewById(R.id.firstname)).setText(first);
        ((TextView) form.findViewById(R.id.name)).setText(name);
        tap(form.findViewById(sex));
        if (birth != null) {
            // The date is set through the picker dialog and its positive button, as a user sets
            // it.
            tap(form.findViewById(R.id.picker_birthdate));
            DatePickerDialog picker = (DatePickerDialog) latest();
            // updateDate takes a zero-based month, which is what Calendar.MONTH already gives.
            picker.updateDate(birth.get(Calendar.YEAR), birth.get(Calendar.MONTH), birth.get(Calendar.DAY_OF_MONTH));
            tap(picker.getButton(BUTTON_POSITIVE));
        }
        if (confirm) {
            tap(form.findViewById(R.id.button_confirm));
        }
    }

    private void createProfile(String first, String name, int sex, Calendar birth) throws Exception {
        // Disconnects first when someone is connected, and the final assertion checks the new
        // profile became the connected one.
        if (Person.currentPerson != null) {
            disconnect();
        }
        fill(openCreateDialog(), first, name, sex, birth, true);
        assertEquals(first, Person.currentPerson.getFirstName());
    }

    private DialogFragment openEditDialog() throws Exception {
        // Tapping the drawer name opens the edit dialog fragment tagged manage_profile.
        tap(R.id.name_drawer);
        return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("manage_profile");
    }

    private void assertEditRefused(Dialog edit, int message) throws Exception {
        // A refusal means the message toast, the dialog still open and person 1 still connected.
        tap(edit.findViewById(R.id.button_confirm));
        assertEquals(a.getString(message), toast());
        assertTrue(edit.isShowing());
        assertEquals(1, Person.currentPerson.getId());
    }

    private DialogFragment avatarDialog() {
        return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("change_avatar");
    }

    private void pickIcon(int drawable) throws Exception {
        tap(avatarDialog().getDialog().findViewById(R.id.profile_icon_layout));
        // The icon picker is a platform android.app.DialogFragment under the framework fragment
        // manager, unlike the support fragments used for the avatar dialog.
        Dialog picker = ((android.app.DialogFragment) a.getFragmentManager().findFragmentByTag("profile_icon_picker")).getDialog();
        // The target is the clickable ImageView whose drawable was created from the requested
        // resource.
        tap(find(picker.getWindow().getDecorView(), v -> v instanceof ImageView && v.hasOnClickListeners() && res((ImageView) v) == drawable));
    }

    /** Answers the last started activity of this action, as the picker, camera or crop app would. */
    private void answer(String action, Intent data) throws Exception {
        // Searches from the newest opened intent backwards, so the latest start of that action is
        // answered. If none matches, the test fails with the opened list.
        for (int i = host.opened.size() - 1; i >= 0; i--) {
            if (action.equals(host.opened.get(i).getAction())) {
                shadowOf(a).receiveResult(host.opened.get(i), Activity.RESULT_OK, data);
                host.settle();
                return;
            }
        }
        throw new AssertionError(action + " not started: " + host.opened);
    }

    private void write(Uri uri) throws Exception {
        try (OutputStream out = a.getContentResolver().openOutputStream(uri)) {
            // A 40×30 PNG gives the app a real picture to decode from the URI.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static View row(Dialog dialog, String label) {
        // The matching label's parent is the clickable row.
        return (View) find(dialog.getWindow().getDecorView(),
                v -> v instanceof TextView && label.equals(((TextView) v).getText().toString())).getParent();
    }

    private static View find(View view, Predicate<View> wanted) {
        // Depth-first search that tests the view itself, then each child in order, and returns
        // null when nothing matches.
        if (wanted.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), wanted);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String text(View view) {
        return AppHost.textOf(view);
    }

    private static Dialog latest() {
        return ShadowDialog.getLatestDialog();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private String title() {
        return text(a.findViewById(R.id.toolbar_text));
    }

    private String profile(String names) {
        // Toolbar title while connected: the action bar prefix, a space, then the person's names.
        return a.getString(R.string.title_actionbar) + " " + names;
    }

    private AlertDialog asks(int question) {
        // The question must appear somewhere in the latest dialog's views before that dialog is
        // cast to AlertDialog.
        assertTrue(text(latest().getWindow().getDecorView()).contains(a.getString(question)));
        return (AlertDialog) latest();
    }

    private View navDrawer() {
        return a.findViewById(R.id.nav_view);
    }

    private int lock() {
        return ((DrawerLayout) a.findViewById(R.id.drawer_layout)).getDrawerLockMode(GravityCompat.START);
    }

    private static int shown(View profileIcon) {
        // The first child of a ProfileIcon is the ImageView showing the avatar, and the method
        // returns the resource id of its drawable.
        return res((ImageView) ((ProfileIcon) profileIcon).getChildAt(0));
    }

    private static int res(ImageView image) {
        // Robolectric records which resource a drawable was created from, so it can be compared
        // with R.drawable values.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    private String avatar(int personId) {
        // Avatars live in the activity's own preferences under AVATAR followed by the person id,
        // as a drawable name or a file: URI.
        return a.getPreferences(Context.MODE_PRIVATE).getString("AVATAR" + personId, null);
    }

    private static Person[] persons() {
        // The extractor is opened and closed around the read. With the null argument it returns
        // every stored person, which these tests index and count.
        MainActivity.extractor.open();
        Person[] persons = MainActivity.extractor.getPersons(null);
        MainActivity.extractor.close();
        return persons;
    }

    private static Calendar yearsAgo(int years, int days) {
        // Years are subtracted before days are added, so yearsAgo(18, 2) is 18 years ago plus two
        // days, a birthday still two days ahead.
        Calendar date = Calendar.getInstance();
        date.add(Calendar.YEAR, -years);
        date.add(Calendar.DAY_OF_MONTH, days);
        return date;
    }

    private long session(String value, int personId) {
        ExtractorCard store = new ExtractorCard(a);
        store.open();
        // value is spliced into the SQL, for example COUNT(*) or MAX(timer), while the person id
        // is passed as a bound argument.
        long result = DatabaseUtils.longForQuery(store.getDB(), "SELECT " + value + " FROM session WHERE personId = ?",
                new String[]{String.valueOf(personId)});
        store.close();
        return result;
    }
}
