/*
 * Robolectric tests launch the app's main activity through the AppHost harness and check the
 * startup steps, licence dialogs, resource-pack download and its resume, data and automatic
 * synchronization, shop and billing answers, the storage permission dialog and the shutdown
 * service. Launches and tests share state through the default shared preferences, the files under
 * the app's cards directory, the static MainActivity.noResourcesToGet flag and the base URL held
 * by ConnectionConstants. For that reason the @After method clears the flag. When a test started
 * its own server, the same method also stops it and points the URLs back at AppHost.SERVER_PORT.
 * Helpers switch the Robolectric network on and off, write a paid subscription into preferences,
 * and read the dialogs, toasts and log lines the activity produced.
 */
package com.teltano.mondico;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import com.bugsnag.android.Bugsnag;
import com.dynseolibrary.account.Account;
import com.dynseolibrary.platform.AppManager;
import com.dynseolibrary.platform.server.ConnectionConstants;
import com.dynseolibrary.platform.server.ResourceServer;
import com.teltano.mondico.model.Card;
import com.teltano.mondico.model.Category;
import com.teltano.stimart.common.Constants;
import com.teltano.stimart.common.activities.InformationActivity;
import com.teltano.stimart.common.models.Person;

import org.joda.time.DateTime;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The startup flow behind the refusing platform stand-in, the resource and data
 * synchronizations, the shop and the store purchase, the storage permission dialog and
 * ShutDownService.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h600dp-land-mdpi")
public class PlatformTest {

    /**
     * Joda-Time pattern for the dates that paid() and the autoSynchro test write into preferences.
     */
    private static final String DATE = "yyyy-MM-dd HH:mm:ss";

    private Application app;
    private SharedPreferences prefs;
    /**
     * Directory where the resource pack is downloaded, unzipped and imported. Tests seed it with
     * partial states to act out an interrupted synchronization.
     */
    private File cards;
    /**
     * The active network captured at setup, so that setOnline(true) can put back the same
     * NetworkInfo after setOnline(false) has cleared it.
     */
    private NetworkInfo network;
    /**
     * Set only by the test that starts its own empty resource server. A non-null value tells
     * restoreStatics to stop that server and restore the default URLs.
     */
    private ResourceServer emptyServer;

    @Before
    public void setUp() {
        app = ApplicationProvider.getApplicationContext();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        cards = new File(app.getFilesDir(), "cards");
        network = connectivity().getActiveNetworkInfo();
    }

    @After
    public void restoreStatics() {
        // The static flag outlives the activity within the JVM, and the empty-server test sets it,
        // so it is cleared before the next test launches.
        MainActivity.noResourcesToGet = false;
        if (emptyServer != null) {
            emptyServer.stop();
            // Same URL shape as setBaseUrl builds, on the port the harness serves by default.
            setBaseUrl("http://127.0.0.1:" + AppHost.SERVER_PORT + "/");
        }
    }

    @Test
    public void firstStartBuildsTheGuestAndImportsTheResourcePack() throws Exception {
        AppHost host = new AppHost();
        MainActivity a = host.launch();
        AppManager manager = AppManager.getAppManager();

        // The startup steps reach the last one even though the licence is refused. The app stays
        // in visit mode with an invalid subscription and the guest connected.
        assertEquals(Constants.STEP_ALL_DONE, step(a));
        assertTrue(manager.isVisit());
        assertFalse(manager.isSubscriptionValid());
        assertEquals(a.getString(R.string.guest), Person.currentPerson.getFirstName());
        // resources.zip came from the stand-in server with its progress, was unzipped and its
        // cards.json imported then deleted; the version is stored and the resume state reset.
        assertTrue(new File(cards, "resources.zip").isFile());
        assertTrue(new File(cards, "images/red_circle.png").isFile());
        assertFalse(new File(cards, "cards.json").exists());
        // The back-reference \1 requires the same number on both sides, so at least one progress
        // line reported a complete download. For example, "onDownloadProgress : 2048 / 2048"
        // matches and "1024 / 2048" does not.
        assertTrue(logged("Synchronization", "onDownloadProgress : (\\d+) / \\1"));
        assertEquals(manager.getVersionName(), prefs.getString("current_version_name", null));
        // Both counters must hold -1 after success. The default 0 passed to getInt makes a missing
        // key fail the check instead of passing it.
        assertEquals(-1, prefs.getInt("managerResourcesStep", 0));
        assertEquals(-1, prefs.getInt("nbSynchroResourcesFailed", 0));

        // The imported cards show in their categories once the guest's lists are loaded again
        // (the guest was shown, and its lists built, before the download).
        connectGuestOffline(a);
        // Each mnemonic is looked up in the activity's category list, so these cards come from the
        // imported cards.json.
        assertTrue(cardTexts(a, "nourriture").contains("Pomme"));
        assertTrue(cardTexts(a, "maison").contains("Tapis"));
        assertTrue(cardTexts(a, "transports").contains("Panneau"));

        // Up to date until the version changes; then the pack is fetched again.
        assertTrue(a.testResources());
        prefs.edit().putString("current_version_name", "0.9").apply();
        assertFalse(a.testResources());
        // Any stored value other than the manager's version name counts as outdated. settle lets
        // the new download finish before the stored version is compared again.
        host.settle();
        assertEquals(manager.getVersionName(), prefs.getString("current_version_name", null));
    }

    @Test
    public void laterStartsStayBehindTheLicence() throws Exception {
        AppHost first = new AppHost();
        first.launch();
        // relaunch destroys the first activity and starts a new one over the same preferences and
        // files, so this is a second start with the first start's stored state.
        AppHost second = relaunch(first);
        MainActivity a = second.activity;
        // Visit mode without a valid subscription: the subscribe dialog, nobody connected.
        assertEquals(String.format(a.getString(R.string.subscription_text_for_visit_expired),
                a.getString(R.string.subscription_price)), dialogMessage());
        assertNull(Person.currentPerson);

        // A failed platform request (the payment confirmation, which unpaid billing never reaches).
        a.onFailure(new JSONObject(), 18);
        // The toast depends on the request code: 18 gives the server-down text and 1 falls back to
        // the undefined-error text.
        assertEquals(a.getString(R.string.error_server_down), ShadowToast.getTextOfLatestToast());
        a.onFailure(new JSONObject(), 1);
        assertEquals(a.getString(R.string.error_undefined), ShadowToast.getTextOfLatestToast());

        // Subscription mode without subscription nor home account: the information screen.
        prefs.edit().putString(Account.KEY_MODE, "subscription").apply();
        AppHost third = relaunch(second);
        // The activity finishes itself, and the first intent the harness recorded as opened is the
        // information screen.
        assertTrue(third.activity.isFinishing());
        assertEquals(InformationActivity.class.getName(), third.opened.get(0).getComponent().getClassName());
        // A home account is offered the activation instead.
        prefs.edit().putString(Account.KEY_INSTITUTION_TYPE, "home").apply();
        AppHost fourth = relaunch(third);
        // With a home institution type the same mode keeps the activity running and starts
        // nothing. Instead it shows an alert titled with the subscription string.
        assertFalse(fourth.activity.isFinishing());
        assertTrue(fourth.opened.isEmpty());
        assertEquals(a.getString(R.string.subscription), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void anInterruptedResourceSynchronizationResumesWithoutDownloading() throws Exception {
        // Interrupted after the unzip: only cards.json is left to import.
        new File(cards, "images").mkdirs();
        Files.write(new File(cards, "cards.json").toPath(), cardsJson("Reprise", "maison", null));
        // Step 2 skips the download and the unzip. Only the seeded cards.json is imported, and no
        // resources.zip is ever created.
        prefs.edit().putInt("managerResourcesStep", 2).apply();
        AppHost host = new AppHost();
        MainActivity a = host.launch();
        assertEquals(Constants.STEP_ALL_DONE, step(a));
        assertFalse(new File(cards, "cards.json").exists());
        assertFalse(new File(cards, "resources.zip").exists());
        assertEquals(-1, prefs.getInt("managerResourcesStep", 0));

        // Interrupted after the download: the zip left in place is unzipped and imported.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(cards, "resources.zip")))) {
            // A hand-built pack holding one card whose uri points at the single image packed with
            // it.
            zip.putNextEntry(new ZipEntry("cards.json"));
            zip.write(cardsJson("Suite", "transports", "images/suite.png"));
            zip.putNextEntry(new ZipEntry("images/suite.png"));
            zip.write(new byte[]{1, 2, 3});
        }
        // Step 1 records the download as done, so the zip already in place is what gets unzipped.
        prefs.edit().putInt("managerResourcesStep", 1).apply();
        // The activity is replaced because relaunch destroys the previous one.
        a = relaunch(host).activity;
        assertTrue(new File(cards, "images/suite.png").isFile());
        // The server pack's image is absent, which shows that step 1 unzipped the local zip rather
        // than downloading again.
        assertFalse(new File(cards, "images/red_circle.png").exists());
        assertFalse(new File(cards, "cards.json").exists());
        assertEquals(-1, prefs.getInt("managerResourcesStep", 0));

        connectGuestOffline(a);
        assertTrue(cardTexts(a, "maison").contains("Reprise"));
        assertTrue(cardTexts(a, "transports").contains("Suite"));
        // No run of this test ever fetched the server pack, so its card is missing from the food
        // category.
        assertFalse(cardTexts(a, "nourriture").contains("Pomme"));
    }

    @Test
    public void aServerWithoutResourcesLetsTheFlowGoOn() throws Exception {
        File emptyPack = new File(app.getCacheDir(), "empty-pack");
        emptyPack.mkdirs();
        // The server is started on port 0 and then addressed by the port it reports. Its directory
        // is empty, so it has no pack to serve.
        emptyServer = ResourceServer.start(0, emptyPack);
        setBaseUrl("http://127.0.0.1:" + emptyServer.getPort() + "/");

        MainActivity a = new AppHost().launch();
        // A server without a pack is recorded both in preferences and in the static flag. The flow
        // still reaches the last step with the guest connected.
        assertTrue(prefs.getBoolean("noResourcesToGet", false));
        assertTrue(MainActivity.noResourcesToGet);
        assertEquals(Constants.STEP_ALL_DONE, step(a));
        assertEquals(a.getString(R.string.guest), Person.currentPerson.getFirstName());
        // No images directory exists, so nothing was unzipped.
        assertFalse(new File(cards, "images").exists());
        assertTrue(a.testResources());
    }

    @Test
    public void dataSynchronizationIsRefusedToTheVisitor() throws Exception {
        AppHost host = new AppHost();
        MainActivity a = host.launch();
        String refused = a.getString(R.string.no_synchro_in_visit_mode);

        // In visit mode the floating sync button and dataSync give the same refusal toast and
        // start no activity.
        a.findViewById(R.id.fab_sync).performClick();
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        a.dataSync();
        assertEquals(refused, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).peekNextStartedActivityForResult());
        // Offline, the connection toast replaces the refusal even in visit mode, so the network
        // check comes before the visit check.
        setOnline(false);
        a.dataSync();
        assertEquals(a.getString(R.string.pbconnection), ShadowToast.getTextOfLatestToast());
        setOnline(true);

        // An account's user id opens the home button's synchronization, a subscription dataSync's.
        prefs.edit().putInt(Account.KEY_USER_ID, 7).apply();
        a.findViewById(R.id.fab_sync).performClick();
        assertEquals("data", shadowOf(a).peekNextStartedActivityForResult().intent.getStringExtra("type"));
        host.settle();
        paid();
        a.dataSync();
        assertEquals("data", shadowOf(a).peekNextStartedActivityForResult().intent.getStringExtra("type"));
        host.settle();
    }

    @Test
    public void autoSynchroNeedsASubscriptionAndSixHoursOrMore() throws Exception {
        MainActivity a = new AppHost().launch();
        List<Runnable> tasks = new ArrayList<>();
        // Each task handed to an AsyncTask is recorded and then run at once, so the list size
        // counts the synchronizations launched.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            tasks.add(task);
            task.run();
        });
        a.autoSynchro(true);
        // With no subscription, no task is launched.
        assertTrue(tasks.isEmpty());

        paid();
        // One hour since the last synchronization is under the six-hour threshold, so no task is
        // launched.
        prefs.edit().putString("synchroDate", DateTime.now().minusHours(1).toString(DATE)).apply();
        a.autoSynchro(false);
        assertTrue(tasks.isEmpty());
        // Whole months count: one month and one hour since the last synchronization.
        prefs.edit().putString("synchroDate", DateTime.now().minusMonths(1).minusHours(1).toString(DATE)).apply();
        a.autoSynchro(false);
        // The stale date launches exactly one task.
        assertEquals(1, tasks.size());

        List<String> reports = new ArrayList<>();
        // The callback records each report's message and returns false, so Bugsnag drops the
        // report instead of sending it. The && still evaluates add before yielding false.
        Bugsnag.beforeNotify(error -> reports.add(error.getExceptionMessage()) && false);
        // A date that does not fit the pattern is removed from preferences and reported under the
        // message "autoSynchro". No new task starts, so the count stays at 1.
        prefs.edit().putString("synchroDate", "yesterday").apply();
        a.autoSynchro(false);
        assertNull(prefs.getString("synchroDate", null));
        assertTrue(reports.contains("autoSynchro"));
        assertEquals(1, tasks.size());
    }

    @Test
    public void shopAndConnectionAskToSubscribeAndBillingStaysUnpaid() throws Exception {
        AppHost host = new AppHost();
        MainActivity a = host.launch();
        String visitText = String.format(a.getString(R.string.subscription_text_for_visit_expired),
                a.getString(R.string.subscription_price));
        View shop = a.findViewById(R.id.fab_shop);
        // In visit mode the shop button is shown.
        assertEquals(View.VISIBLE, shop.getVisibility());

        shop.performClick();
        // The click logs the refused activation and shows the visit text, formatted with the
        // price.
        assertTrue(logged("ActivateSubscription", "subscription activation refused"));
        assertEquals(visitText, dialogMessage());
        // Accepting starts the billing flow. Idling the main looper lets its callback run, which
        // logs that nothing was bought and leaves the subscription invalid.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logged("BillingManager", "subscription flow: nothing bought"));
        assertFalse(AppManager.getAppManager().isSubscriptionValid());

        // Offline, the shop answers with a toast instead of the dialog.
        setOnline(false);
        shop.performClick();
        assertEquals(a.getString(R.string.subscription_no_internet), ShadowToast.getTextOfLatestToast());
        setOnline(true);
        // The reset makes dialogMessage read the dialog opened by the connection button rather
        // than the earlier one.
        ShadowAlertDialog.reset();
        a.findViewById(R.id.button_connection).performClick();
        assertEquals(visitText, dialogMessage());

        // Outside visit mode the shop is hidden, and the connection shows the mode's own text.
        prefs.edit().putString(Account.KEY_MODE, "subscription")
                .putString(Account.KEY_BEGIN_SUBSCRIPTION, "2020-01-01 00:00:00")
                .putString(Account.KEY_END_SUBSCRIPTION, "2020-02-01 00:00:00").apply();
        // Pausing and resuming makes the activity apply the mode just written to preferences.
        host.controller.pause().resume();
        assertEquals(View.GONE, shop.getVisibility());
        a.findViewById(R.id.button_connection).performClick();
        // The renew text carries the end date as day/month/year, so 2020-02-01 00:00:00 shows as
        // 01/02/2020.
        assertEquals(String.format(a.getString(R.string.subscription_text_for_renew), "01/02/2020"), dialogMessage());
    }

    @Test
    public void aStoredPurchaseTokenWithoutPurchaseIsDropped() throws Exception {
        MainActivity a = new AppHost().launch();
        prefs.edit().putString(Account.KEY_SUBS_PURCHASE_TOKEN, "token-1")
                .putString(Account.KEY_BEGIN_SUBSCRIPTION, "2020-01-01 00:00:00")
                .putString(Account.KEY_END_SUBSCRIPTION, "2020-02-01 00:00:00").apply();
        // The flow as onResume runs it creates the billing manager; its answer (no purchase)
        // drops the token and reruns the flow, which creates no other one.
        a.manageDialogs();
        // runOneTask delivers the billing answer queued by manageDialogs. The looper must then be
        // idle, so the rerun of the flow queued no further query.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals("", prefs.getString(Account.KEY_SUBS_PURCHASE_TOKEN, ""));
        assertTrue(logged("BillingManager", "getSubscription: no purchase for token-1"));
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
        // Counts the TESTSUBS log lines: exactly one billing manager was created across both runs
        // of the flow.
        assertEquals(1, ShadowLog.getLogsForTag("TESTSUBS").stream()
                .filter(item -> item.msg.equals("Create billingManager")).count());
    }

    @Test
    public void storagePermissionDialog() throws Exception {
        MainActivity a = new AppHost().launch();
        // With false, the dialog asks for the permission itself. Accepting requests
        // WRITE_EXTERNAL_STORAGE with request code 200 and dismisses the dialog.
        a.showRequestPermissionDialog(false);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.button_accept).performClick();
        assertEquals(200, shadowOf(a).getLastRequestedPermission().requestCode);
        assertTrue(List.of(shadowOf(a).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        assertFalse(dialog.isShowing());

        a.showRequestPermissionDialog(false);
        // Declining shows the no-rights toast.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_decline).performClick();
        assertEquals(a.getString(R.string.results_file_no_rights), ShadowToast.getTextOfLatestToast());

        // With true, the dialog shows the settings explanation, and accepting opens this app's
        // details page in the system settings through a package: URI.
        a.showRequestPermissionDialog(true);
        dialog = ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.dialog_request_permission_message_settings),
                ((TextView) dialog.findViewById(R.id.permission_explanation)).getText().toString());
        dialog.findViewById(R.id.button_accept).performClick();
        Intent settings = shadowOf(a).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + a.getPackageName(), settings.getData().toString());
    }

    @Test
    public void shutDownServiceStartsWithTheAppAndStopsWithItsTask() throws Exception {
        new AppHost().launch();
        // Launching the app starts ShutDownService.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ShutDownService.class.getName(), started.getComponent().getClassName());
        ServiceInfo info = app.getPackageManager().getServiceInfo(started.getComponent(), 0);
        // FLAG_STOP_WITH_TASK is clear, so the system does not stop the service when the task is
        // removed, and onTaskRemoved reaches it.
        assertEquals(0, info.flags & ServiceInfo.FLAG_STOP_WITH_TASK);
        ShutDownService service = Robolectric.buildService(ShutDownService.class, started).create().get();
        service.onTaskRemoved(started);
        // Removing the task makes the service stop itself.
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    // --- helpers ---

    private static int step(MainActivity a) throws Exception {
        // currentStep is declared on the common base MainActivity, so getDeclaredField must name
        // that class rather than this package's subclass. Reflection then reads it as an int.
        java.lang.reflect.Field field = com.teltano.stimart.common.activities.MainActivity.class.getDeclaredField("currentStep");
        field.setAccessible(true);
        return field.getInt(a);
    }

    /** Ends the running activity and launches the app again, as a second start. */
    private static AppHost relaunch(AppHost previous) throws Exception {
        // An activity that already finished itself, such as the subscription-mode start, is not
        // driven through pause, stop and destroy again.
        if (!previous.activity.isFinishing()) {
            previous.controller.pause().stop().destroy();
        }
        AppHost host = new AppHost();
        host.launch();
        return host;
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Fails unless the latest alert is still on screen, so a dismissed dialog's message never
        // passes.
        assertTrue(dialog.isShowing());
        return shadowOf(dialog).getMessage().toString();
    }

    private static boolean logged(String tag, String regex) {
        // String.matches needs the whole message to match the regex, not just a part of it.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.matches(regex));
    }

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private void setOnline(boolean online) {
        // A null active network is how these tests mean offline. Going online puts back the
        // network read at setup.
        shadowOf(connectivity()).setActiveNetworkInfo(online ? network : null);
    }

    /** A valid subscription outside visit mode, as a paid account would have it. */
    private void paid() {
        // A begin date one day ago and an end date a month ahead place now inside the subscription
        // window.
        prefs.edit().putString(Account.KEY_MODE, "subscription").putString(Account.KEY_SUBSCRIPTION_STATE, "OK")
                .putString(Account.KEY_BEGIN_SUBSCRIPTION, DateTime.now().minusDays(1).toString(DATE))
                .putString(Account.KEY_END_SUBSCRIPTION, DateTime.now().plusMonths(1).toString(DATE)).apply();
    }

    private static void setBaseUrl(String base) {
        // The same base fills the first, second and fourth URLs, while the third and fifth append
        // the pilot and shop service prefixes.
        ConnectionConstants.setBaseUrl(base, base, base + "pilot?service=", base, base + "shop?service=");
    }

    private static byte[] cardsJson(String text, String category, String uri) {
        // Builds a cards.json with one card under CARDS. A null uri is concatenated as the text
        // null.
        return ("{\"CARDS\":[{\"text\":\"" + text + "\",\"category\":\"" + category + "\",\"uri\":\""
                + uri + "\",\"personId\":-1,\"serverId\":9}]}").getBytes(StandardCharsets.UTF_8);
    }

    /** The profile chooser of the home button, offline (online it asks to subscribe): the guest. */
    private void connectGuestOffline(MainActivity a) {
        // The network is cut only for the click, and the guest's label is its first name followed
        // by the app name. The click goes to the label's parent row, and idling the looper lets
        // the connection and the list reload finish.
        setOnline(false);
        a.findViewById(R.id.button_connection).performClick();
        String guest = a.getString(R.string.guest) + " " + a.getString(R.string.app_name);
        ((View) findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), guest).getParent()).performClick();
        setOnline(true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static TextView findText(View view, String text) {
        // Depth-first search that returns the first TextView whose text is exactly equal, or null.
        // The loop condition skips children when the view is not a ViewGroup.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static List<String> cardTexts(MainActivity a, String mnemonic) {
        List<String> texts = new ArrayList<>();
        // Collects card texts from every category with that mnemonic. An unknown mnemonic gives an
        // empty list, so contains is then false.
        for (Category category : a.getListCategory()) {
            if (category.getMnemonic().equals(mnemonic)) {
                for (Card card : category.getAllCard()) {
                    texts.add(card.getText());
                }
            }
        }
        return texts;
    }
}
