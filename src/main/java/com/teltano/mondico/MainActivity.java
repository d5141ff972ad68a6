/*
 * Main screen of a card-based app, built on a shared base activity that supplies the profile
 * dialogs, the `preferences`, `appManager` and `extractor` fields, and the `currentStep` start-up
 * state. `manageDialogs` acts as a state machine on `currentStep` and runs on every resume and
 * after each device-verification callback, choosing one next action: device identification,
 * subscription, resources download or data synchronization. Once `Person.currentPerson` is set,
 * `showPerson` picks a card tag from the person's age and creates a session row. It then fills the
 * per-category card lists from the personal and default card stores and refreshes the drawer and
 * home fragment. Both card stores must be opened before `prepareListData` and closed after it, as
 * `createNewSession` and `reloadListData` do.
 */
package com.teltano.mondico;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.android.billingclient.api.Purchase;
import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.MetaData;
import com.teltano.mondico.dao.CardDefault;
import com.teltano.mondico.dao.ExtractorCard;
import com.teltano.mondico.dialog.DialogChangeAvatar;
import com.teltano.mondico.fragment.FragmentHome;
import com.teltano.mondico.model.Card;
import com.teltano.mondico.model.Category;
import com.teltano.mondico.model.Session;
import com.teltano.mondico.model.SessionCard;
import com.teltano.mondico.synchronization.SynchronizationData;
import com.teltano.mondico.synchronization.SynchronizationFactory;
import com.teltano.stimart.common.Constants;
import com.teltano.stimart.common.activities.InformationActivity;
import com.teltano.stimart.common.activities.SynchronizationLauncher;
import com.teltano.stimart.common.dao.Extractor;
import com.teltano.stimart.common.models.AppResourcesManager;
import com.teltano.stimart.common.models.Person;
import com.teltano.stimart.utils.ProfileIcon;
import com.teltano.stimart.utils.SubscribeAndAddAccount;
import com.dynseolibrary.account.Account;
import com.dynseolibrary.billing.BillingManager;
import com.dynseolibrary.billing.BillingUpdateListener;
import com.dynseolibrary.platform.AppManager;
import com.dynseolibrary.platform.CheckOrSetDeviceInterface;
import com.dynseolibrary.platform.SynchroFinishInterface;
import com.dynseolibrary.platform.server.ActivateSubscriptionTask;
import com.dynseolibrary.platform.server.CheckOrSetDeviceTask;
import com.dynseolibrary.platform.server.ConnectionConstants;
import com.dynseolibrary.platform.server.GenericServerRequestAsyncTask;
import com.dynseolibrary.platform.server.GenericServerRequestAsyncTaskInterface;
import com.dynseolibrary.platform.server.Http;
import com.dynseolibrary.platform.server.SynchronizationTask;
import com.dynseolibrary.tools.Tools;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.joda.time.DateTime;
import org.joda.time.Instant;
import org.joda.time.LocalDate;
import org.joda.time.Period;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides its own UI, this activity receives billing, device-check, synchronization and generic
 * server callbacks. Only the device-check, purchase-query and payment-confirmation ones feed back
 * into the start-up flow.
 */
public class MainActivity extends com.teltano.stimart.common.activities.MainActivity implements BillingUpdateListener,
        CheckOrSetDeviceInterface, SynchroFinishInterface, GenericServerRequestAsyncTaskInterface {

    public static final String TAG = "MainActivity";

    //data
    private String[] tabCategory;
    /**
     * Filled once with NUMBER_OF_CATEGORY entries by `prepareListData`. Position i must match
     * `tabCategory[i]`, because the update pass looks up sub-category arrays by that index.
     */
    private List<Category> listCategory;
    /**
     * Name and mnemonic pairs only, used as templates that `prepareListData` copies into
     * `listCategory` on the first load.
     */
    private List<Category> listCategoryBlank;
    /**
     * Store for personal cards and sessions. Callers open it before use and close it afterwards.
     */
    private ExtractorCard extractorCard;
    private SessionCard currentSessionCard;
    /**
     * Default card store filtered by `defaultTag`. `createNewSession` pushes the current tag into
     * it before each load, since the constructor receives the tag while it is still null.
     */
    private CardDefault cardDefaultDatabase;

    /**
     * One of "all", "kids" or "senior", set by `setDefaultTag(Person)`.
     */
    private String defaultTag;
    private Session currentSession;

    /**
     * True means the next `prepareListData` rebuilds sub-categories and default cards. False means
     * it only refreshes personal cards and per-card session state. It is set in `onCreate` and
     * `showPerson` and cleared by `prepareListData`.
     */
    public boolean loadAll;

    /**
     * The category loops index `R.array.category` from 0 to 5, so that array needs at least six
     * entries.
     */
    private static final int NUMBER_OF_CATEGORY = 6;

    /**
     * Holds the low 32 bits of the epoch milliseconds taken at session start. `saveSession` writes
     * it as the session timer.
     */
    private int sessionTime;

    //view
    public FragmentManager fragmentManager;
    private Toolbar toolbar;
    private ImageView quit;
    private TextView tutoHide;

    //drawer
    private DrawerLayout drawerLayout;
    private DrawerUtility drawerUtility;

    private FragmentHome fragmentHome;

    private SharedPreferences sharedPrefs;

    /**
     * Static toolbar title used while no person is connected.
     */
    public static String appName;

    // tests boolean
    private boolean authorized, connected;
    private Account account;

    //SynchroResources
    public static boolean noResourcesToGet;

    // Uri for user loaded picture
    private String savedUri = null;

    /**
     * Read from the "PREMIUM" default preference at creation.
     */
    private boolean isPremium = false;

    /**
     * Created only when the account dates have expired but a purchase token is stored. The store's
     * answer comes back through `onQueryPurchasesSuccess`.
     */
    private BillingManager billingManager;

    private SubscribeAndAddAccount subscribeAndAddAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before `super.onCreate` and `setContentView` inflate any view,
        // otherwise the layout would use the manifest theme.
        setTheme(R.style.Theme_AppCompat_Light_NoActionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu_activity_layout);
        startService(new Intent(this, ShutDownService.class));
        //full screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        //declare sync factory to communicate with stimartcommon
        SynchronizationLauncher.setSynchronizationFactory(new SynchronizationFactory());
        // Forces the first `prepareListData` to build the full category list.
        loadAll = true;

        appName = getResources().getString(R.string.app_name);
        //prepare list
        fragmentManager = getSupportFragmentManager();
        // Read before `prepareListBlank`, which indexes this array.
        tabCategory = getResources().getStringArray(R.array.category);
        listCategory = new ArrayList<>();
        listCategoryBlank = prepareListBlank();

        // Needs the content view already set, because it looks up the toolbar and its buttons by
        // id.
        setActionBar();

        extractorCard = new ExtractorCard(this);
        cardDefaultDatabase = new CardDefault(this, defaultTag);
        extractor = new Extractor(this);

        //prepare drawer with menu layout
        drawerLayout = findViewById(R.id.drawer_layout);
        // The drawer stays locked closed until a person connects. `showPerson` unlocks it through
        // `setDrawerLockOption(false)`.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        drawerLayout.setDrawerElevation(0);
        drawerLayout.setDrawerShadow(R.color.transparent, Gravity.START);
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setElevation(0);

        drawerUtility = new DrawerUtility(this, navigationView);

        // The home fragment is kept in a field so later calls reuse this same instance for its
        // text, drawer and avatar updates.
        fragmentHome = new FragmentHome();
        //add fragment
        fragmentManager.beginTransaction()
                .replace(R.id.fragment_main, fragmentHome)
                .commit();

        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        isPremium = sharedPrefs.getBoolean("PREMIUM", false);
        account = Account.loadAccount(sharedPrefs);

        // Development builds point every server URL at the test server. Other builds instead start
        // Bugsnag crash reporting, tagged with the device serial number or Android ID.
        if (Tools.isDevelopmentMode(this)) {
            ConnectionConstants.setBaseUrl("https://test.server.example/app?newPilotSession=true",
                            "https://test.server.example/app?newPilotSession=true",
                            "https://test.server.example/pilot?service=", "https://test.server.example/",
                            "https://testshop.server.example/shop?service=");
        }else{
            Bugsnag.init(this);
            Bugsnag.addToTab("User", "Serial Number", AppManager.getAppManager(this).getSerialNumberOrAndroidId());
        }
    }

    /**
     * Builds one blank Category per mnemonic, with its display name looked up by resource name:
     * mnemonic "m" reads the string `category_m`. A missing resource gives identifier 0, and
     * `getString(0)` throws `Resources.NotFoundException`.
     */
    private List<Category> prepareListBlank() {
        String nameCategory;
        List<Category> listCategoryBlank = new ArrayList<>();
        for (int i = 0; i < NUMBER_OF_CATEGORY; i++) {
            int id = getResources().getIdentifier("category_" + tabCategory[i],
                    "string", getPackageName());
            nameCategory = getResources().getString(id);
            listCategoryBlank.add(new Category(nameCategory, tabCategory[i]));
        }
        return listCategoryBlank;
    }

    /**
     * Callers must have both card stores open and `Person.currentPerson` set. There are three
     * paths: first build, full reload after a person change, and a light refresh of personal cards
     * and their last session state.
     */
    public void prepareListData() {
        if (loadAll) {
            //load category for first time
            if (listCategory.size() < NUMBER_OF_CATEGORY) {
                int i = 0;
                Category categoryTemp;
                String[] subCategoryTemp;
                List<Card> listCardPersoTemp;
                List<Card> listCardDefaultTemp;

                for (Category category : listCategoryBlank) {
                    categoryTemp = new Category(category.getName(), category.getMnemonic());
                    // The sub-category names come from the array resource `subcat_` plus the
                    // mnemonic. `i` supplies the index that for-each does not, pairing each
                    // category with `tabCategory[i]`.
                    subCategoryTemp = getResources().getStringArray
                            (getResources().getIdentifier("subcat_" + tabCategory[i],
                                    "array", getPackageName()));

                    listCardPersoTemp = extractorCard.getListCardFromPersonIdAndCategory(Person.currentPerson.getId()
                            , categoryTemp.getMnemonic());
                    listCardDefaultTemp = cardDefaultDatabase.getListCardFromCategory(categoryTemp.getMnemonic());
                    // Receives the sub-category names together with the default cards for the
                    // current tag, so a tag change only takes effect through this call.
                    categoryTemp.setSubCategory(Arrays.asList(subCategoryTemp), listCardDefaultTemp); // a garder
                    categoryTemp.setListCardPerso(listCardPersoTemp);
                    listCategory.add(categoryTemp);
                    i++;
                }
            } else { // update data
                int i = 0;
                String[] subCategoryTemp;
                List<Card> listCardPersoTemp;
                List<Card> listCardDefaultTemp;
                // Mutates the existing Category objects in place instead of replacing the list
                // entries.
                for (Category category : listCategory) {
                    subCategoryTemp = getResources().getStringArray
                            (getResources().getIdentifier("subcat_" + tabCategory[i],
                                    "array", getPackageName()));
                    listCardPersoTemp = extractorCard.getListCardFromPersonIdAndCategory(Person.currentPerson.getId()
                            , category.getMnemonic());
                    listCardDefaultTemp = cardDefaultDatabase.getListCardFromCategory(category.getMnemonic());

                    category.setSubCategory(Arrays.asList(subCategoryTemp), listCardDefaultTemp); // a garder
                    category.setListCardPerso(listCardPersoTemp);
                    i++;
                }
            }
            // Later calls take the light path until `showPerson` sets `loadAll` again.
            loadAll = false;
        } else { // only update data
            // Only personal cards are reread here. Default cards stay as loaded on the last full
            // pass, but every card returned by `getAllCard` gets its last session state reapplied.
            for (Category category : listCategory) {
                category.setListCardPerso(extractorCard.getListCardFromPersonIdAndCategory(Person.currentPerson.getId()
                        , category.getMnemonic()));
                for (Card card : category.getAllCard()) {
                    SessionCard newSessionCard;
                    // The card id goes in the second slot for cards without a URI and in the third
                    // for cards with one, with -1 in the other slot. For example, card 12 without
                    // a URI is looked up as (personId, 12, -1).
                    if (card.uriIsNull()) {
                        newSessionCard = extractorCard.getLastSessionCardWithPersonIdAndCardId(
                                Person.currentPerson.getId(), card.getId(), -1);
                    } else {
                        newSessionCard = extractorCard.getLastSessionCardWithPersonIdAndCardId(
                                Person.currentPerson.getId(), -1, card.getId());
                    }
                    // Without a session record, like, caption and hide are reset, so values set
                    // while an earlier person or session was active do not remain on the shared
                    // Card objects.
                    if (newSessionCard != null) {
                        if (newSessionCard.getLike()) {
                            card.setLike(true);
                        } else {
                            card.setLike(false);
                        }
                        card.setCaption(newSessionCard.getCaption());
                        card.setHide(newSessionCard.getHide());
                    } else {
                        card.setLike(false);
                        card.setCaption(null);
                        card.setHide(false);
                    }
                }
            }
        }
    }

    private void setActionBar(){
        //declare custom actionbar
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams") View v = inflater.inflate(R.layout.toolbar_custom, null);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setCustomView(v);

        // Toggles the drawer, but refuses to open it with a toast when no person is connected.
        ImageView buttonMenu = findViewById(R.id.button_toolbar);
        buttonMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawerLayout.isDrawerVisible(GravityCompat.START)) {
                    drawerLayout.closeDrawers();
                } else {
                    if (Person.currentPerson == null) {
                        String error = getResources().getString(getResources().getIdentifier("no_person", "string", v.getContext().getPackageName()));
                        Tools.showToastBackgroundWhite(v.getContext(), error);
                    } else {
                        drawerLayout.openDrawer(GravityCompat.START);
                    }
                }
            }
        });

        tutoHide = findViewById(R.id.tuto_hide);

        // The tutorial link keeps a per-person click counter in this activity's private
        // preferences, a file separate from `sharedPrefs`. The first click stores 2 and each later
        // click decrements it: 2, then 1, then 0. `checkHideTuto` hides the link at 0, so it
        // disappears after the third click.
        tutoHide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                SharedPreferences preferences = getPreferences(MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();

                if (Person.currentPerson != null) {
                    String id = "CLICKED_TUTO" + Person.currentPerson.getId();
                    int nbClick = preferences.getInt(id, -1);

                    if (nbClick == -1) {
                        editor.putInt(id, 2).apply();
                    } else {
                        nbClick--;
                        editor.putInt(id, nbClick).apply();
                    }
                }

                Intent newIntent = new Intent(Intent.ACTION_VIEW);
                // The counter update and `checkHideTuto` run before the viewer starts, so the
                // link's visibility is already current on return. With no person connected, the
                // counter is left untouched but the document still opens.
                newIntent.setData(Uri.parse(MainActivity.this.getString(R.string.tuto_hide_pdf)));
                checkHideTuto();
                startActivity(newIntent);
            }
        });

        //set listener on button quit/home
        quit = findViewById(R.id.button_quit);
        quit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                buttonQuit();
            }
        });
    }

    /**
     * With no person connected, the link keeps whatever visibility it had. A missing counter reads
     * as -1, which keeps the link visible.
     */
    public void checkHideTuto() {
        if (Person.currentPerson != null) {
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            int nbClick = preferences.getInt("CLICKED_TUTO" + Person.currentPerson.getId(), -1);
            if (nbClick == 0) {
                tutoHide.setVisibility(View.GONE);
            } else {
                tutoHide.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * With fragments stacked, one pop is queued per back-stack entry. `popBackStack` is
     * asynchronous, so the count tested by the loop does not shrink while it runs. At the root, a
     * connected person gets the disconnect dialog and nobody connected gets the quit dialog.
     */
    public void buttonQuit() {
        if (fragmentManager.getBackStackEntryCount() > 0) {
            for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
                fragmentManager.popBackStack();
                drawerLayout.closeDrawers();
                setQuitOrHomeButton(0);
            }
        } else {
            if (Person.currentPerson != null) {
                showDialogDisconnect();
            } else {
                showDialogQuit();
            }
        }
    }

    /**
     * Must run after `Person.currentPerson` is chosen. The tag is set and `loadAll` raised before
     * `createNewSession`, so that its `prepareListData` reloads default cards for this person's
     * tag.
     */
    @Override
    public void showPerson() {
        if (Person.currentPerson != null) {
            connected = true;
            setDefaultTag(Person.currentPerson);
            loadAll = true;
            fragmentHome.setStartText();

            String helloOrHelloToYou;
            String name = Person.currentPerson.getFirstName();
            int id = getResources().getIdentifier("hello", "string", getPackageName());
            // The "hello" string is a format string filled with the person's first name.
            helloOrHelloToYou = getResources().getString(id, name);
            Tools.showToastBackgroundWhite(this, helloOrHelloToYou);
            setTextToolBar("");
            // Runs before the drawer and home fragment reload, so their category lists are already
            // filled.
            createNewSession();
            checkHideTuto();
            //unlock drawer
            setDrawerLockOption(false);
            fragmentHome.loadDrawer();
            fragmentHome.loadAvatar();
            fragmentHome.setTextHome();
        } else {
            // A null person goes through the same reset as an explicit logout.
            disconnect();
        }
    }

    /**
     * Inserts a session row for the current person with the current date and a 0 timer, and keeps
     * the returned row id, narrowed to int, on `currentSession` for `saveSession`. Both stores
     * stay open through `prepareListData` and the drawer load and are closed only afterwards.
     */
    public void createNewSession() {
        //Prepare step for new session
        sessionTime = (int) System.currentTimeMillis();
        currentSession = new Session(Person.currentPerson.getId(), new Date(), 0);
        cardDefaultDatabase.setDefaultTag(defaultTag);
        extractorCard.open();
        cardDefaultDatabase.open();
        int sessionId = (int) extractorCard.insertSession(currentSession);
        currentSession.setSessionId(sessionId);
        prepareListData();
        drawerUtility.loadDrawer();
        extractorCard.close();
        cardDefaultDatabase.close();
        Log.d("Current Session"," \nPerson ID : " + currentSession.getPersonId()+ "\nDate : " + currentSession.getDate());
    }

    /**
     * At the root screen, back asks for confirmation instead of finishing the activity directly.
     */
    @Override
    public void onBackPressed() {
        if (fragmentManager.getBackStackEntryCount() == 0) {
            showDialogQuit();
        } else {
            fragmentManager.popBackStack();
        }
    }

    /**
     * "Yes" is wired to the negative button and "no" to the positive one, and the dialog cannot be
     * cancelled. On API 21 and above `finishAndRemoveTask` also removes the app from recents;
     * older versions finish and then end the process with `System.exit(0)`.
     */
    public void showDialogQuit(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.quit_confirm);
        builder.setCancelable(false)
                .setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                                finishAndRemoveTask();
                            }else{
                                finish();
                                System.exit(0);
                            }
                        }
                })
                .setPositiveButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Confirming saves the session timer and then disconnects. It needs `currentSession`, which
     * `showPerson` always creates.
     */
    public void showDialogDisconnect(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.disconect_confirm);
        builder.setCancelable(false)
                .setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            saveSession();
                        }
                })
                .setPositiveButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * An empty category shows the plain title. Otherwise the category is added in bold on a second
     * line through HTML, for example title + "<br/><b>" + category + "</b>". The argument must not
     * be null because `equals` is called on it.
     */
    public void setTextToolBar(String category) {
        String title;
        if (Person.currentPerson != null) {
            title = getResources().getString(getResources().getIdentifier("title_actionbar", "string", getPackageName()))
                    + " " + Person.currentPerson.getFirstName()
                    + " " + Person.currentPerson.getName();
        } else {
            title = appName;
        }
        TextView titleText = findViewById(R.id.toolbar_text);

        if (category.equals(""))
        {
            titleText.setText(title);
        }
        else
        {
            titleText.setText(Html.fromHtml(title + "<br/><b>" + category + "</b>"));
        }
    }

    // change icon quit or home
    public void setQuitOrHomeButton(int id) {
        // 0 shows the quit icon and 1 the home icon. Any other value leaves the current icon
        // unchanged.
        if (id == 0) { //deco
            quit.setImageResource(getResources().getIdentifier("background_button_quit", "drawable", getPackageName()));
        }
        if (id == 1) { //home
            quit.setImageResource(getResources().getIdentifier("icon_home", "drawable", getPackageName()));
        }
    }

    /**
     * The timer written is `sessionTime`, the truncated start timestamp. `disconnect` runs only
     * after the store is closed again.
     */
    public void saveSession() {
        //save session in database
        currentSession.setSessionTimer(sessionTime);
        extractorCard.open();
        extractorCard.updateSession(currentSession.getSessionId(),
                currentSession.getTimerSession());
        extractorCard.close();
        disconnect();
    }

    /**
     * Clears the static current person and resets toolbar, drawer and home fragment. The session
     * row is left as it is, so this path alone writes no timer.
     */
    public void disconnect() {
        Person.currentPerson = null;
        connected = false;
        setTextToolBar("");
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        drawerUtility.loadDrawer();
        fragmentHome.loadDrawer();
        fragmentHome.setStartText();
        fragmentHome.setTextHome();
        fragmentHome.setFAB();
    }

    public void setToolBarVisibility(boolean isVisible){
        if(isVisible){
            toolbar.setVisibility(View.VISIBLE);
        }else{
            toolbar.setVisibility(View.GONE);
        }
    }

    public void setDrawerLockOption(boolean lock){
        if(lock){
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }else{
            // Unlocking also refreshes the profile header shown in the drawer.
            drawerUtility.setProfile(true);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNDEFINED);
        }
    }

    /**
     * `listCategory` is assigned in `onCreate`, so the lazy reload only triggers before that.
     */
    public List<Category> getListCategory() {
        if (listCategory == null) {
            reloadListData();
        }
        return listCategory;
    }

    /** prepareListData with both card stores opened around it and closed right after it. */
    public void reloadListData() {
        extractorCard.open();
        cardDefaultDatabase.open();
        prepareListData();
        extractorCard.close();
        cardDefaultDatabase.close();
    }

    public List<Category> getListCategoryBlank() {
        if(listCategoryBlank == null){
            prepareListBlank();
        }
        return listCategoryBlank;
    }

    public String getDefaultTag(){
        return defaultTag;
    }

    public void setDefaultTag(String defaultTag) {
        this.defaultTag = defaultTag;
    }

    /**
     * The cast selects the Person overload, since a bare null would be ambiguous between the
     * String and Person versions.
     */
    public void setDefaultTag() {
        setDefaultTag((Person) null);
    }

    /**
     * A null person falls back to `Person.currentPerson`, so one of them must be non-null.
     * Animators get "all", anyone under 18 gets "kids" and everyone else "senior". For example,
     * age 17 gives "kids", and a missing birthdate counts as 20, giving "senior".
     */
    public void setDefaultTag(Person person) {
        if (person == null) {
            person = Person.currentPerson;
        }
        if (person.isAnimator()) {
            defaultTag = "all";
        } else {
            if (getPersonAge(person.getBirthdate()) < 18) {
                defaultTag = "kids";
            } else {
                defaultTag = "senior";
            }
        }
    }

    public Session getCurrentSession() {
        return currentSession;
    }

    /**
     * A null birthdate returns 20, which places the person among adults in `setDefaultTag`.
     */
    public long getPersonAge(Date birthdate) {
        if (birthdate == null) {
            return 20;
        } else {
            Date now = new Date();
            // Whole calendar years between the dates alone, so a person turns 18 on the birthday
            // itself, whatever the time of day.
            return new Period(new LocalDate(birthdate), new LocalDate(now)).getYears();
        }
    }

    public void closeDrawers() {
        drawerLayout.closeDrawers();
    }

    public DrawerUtility getDrawerUtility() {
        return drawerUtility;
    }

    /**
     * Only stores the card. Nothing in this activity reads it back.
     */
    public void setCurrentSessionCard(SessionCard sessionCard) {
        this.currentSessionCard = sessionCard;
    }

    /**
     * Recreates the store if it was dropped, as `manageDialogs` also does.
     */
    public ExtractorCard getExtractorCard() {
        if (extractorCard == null) {
            extractorCard = new ExtractorCard(this);
        }
        return extractorCard;
    }

    /**
     * A store created here uses the tag current at that moment.
     */
    public CardDefault getCardDefaultDatabase() {
        if (cardDefaultDatabase == null) {
            cardDefaultDatabase = new CardDefault(this, defaultTag);
        }
        return cardDefaultDatabase;
    }

    /**
     * Refreshes the avatar in both the drawer header and the home fragment.
     */
    public void loadAvatar(){
        drawerUtility.setProfile(true);
        fragmentHome.loadAvatar();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The add form asks through this activity, so its answer is handed on to the screen shown.
        Fragment shown = fragmentManager.findFragmentById(R.id.fragment_main);
        // With no fragment in the main container, the permission result is not forwarded anywhere.
        if (shown != null) {
            shown.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Because the flow is re-evaluated on every resume, returning from settings, a subscription
     * screen or any other activity advances it from the current step.
     */
    @Override
    protected void onResume() {
        super.onResume();
        manageDialogs();
    }

    /**
     * First computes `authorized`, then maps `currentStep` to at most one do-flag, and finally
     * acts on the first true flag. The order is identification, data sync, subscription, subscribe
     * dialog, information screen, and otherwise the resources check and completion.
     */
    @Override
    public void manageDialogs() {

        boolean doIdentification = false;
        boolean doResources = false;
        boolean doSynchroData = false;

        boolean doSubscription = false;
        boolean doSubscribeDialog = false;
        boolean doInformation = false;

        Log.d("----- onResume", "currentRound =" + currentStep);
        if (extractorCard == null) {
            extractorCard = new ExtractorCard(this);
        }

        // This reads the inherited `preferences`, while `onCreate` loads the account from
        // `sharedPrefs`.
        noResourcesToGet = preferences.getBoolean("noResourcesToGet", false);

        int nbSynchroResourcesFailed = preferences.getInt("nbSynchroResourcesFailed", -1);
        Log.d("SynchroResources", "nbSynchroResourcesFailed = " + nbSynchroResourcesFailed);
        // Resume an interrupted resources synchronization
        if (nbSynchroResourcesFailed <= 1) {
            int initialStep = preferences.getInt("managerResourcesStep", -1);
            Log.d("SynchroResources", "initialStep = " + initialStep);
            if (initialStep > 0) {
                Log.d("SynchroResources", "Go back to step " + initialStep);
                new SynchronizationLauncher(this, true, initialStep, "resources",
                        null, null, MainActivity.this).start();
            }
        }

        // This local shadows the field of the same name, so the field is not updated by this
        // method.
        boolean authorized = appManager.isSubscriptionValid();

        Log.d(TAG, "authorized " + authorized + ", skipOnResume false");

        // Needs an expired account that still holds a purchase token. `onQueryPurchasesSuccess`
        // empties the token when no renewing purchase exists, so this branch is not re-entered on
        // the next run.
        if (!account.isDateValid() && !account.getSubsPurchaseToken().isEmpty()) {
            Log.d("TESTSUBS", "Create billingManager");
            billingManager = BillingManager.getBillingManager(this, this);
        }

        if (authorized) {
            Log.d("TESTSUBS", "is date valid ? -> " + account.isDateValid());
            // The app manager says valid but the account dates have expired. Without a freemium
            // name, access is refused. With one, access stays granted but the subscription dates
            // are cleared and the app manager flag is set to "KO".
            if (!account.isDateValid()) {

                if (appManager.getFreemiumName() == null) {
                    authorized = false;
                    account.setSubscriptionState("KO");
                } else {
                    authorized = true;
                    account.setSubscriptionState("KO");
                    account.setBeginSubscription(null);
                    account.setEndSubscription(null);
                    appManager.setIsSubscriptionValid("KO");
                }
            }
        }else if(appManager.getFreemiumName() != null ) { // deals with freemiums needing to set a subscription
            authorized = true;
        }
        String mode = appManager.getMode();
        Log.d("mode et institutionType", mode + " | " + account.getInstitutionType());

        if (currentStep == STEP_START) {
            Log.d(TAG, "manageDialogs STEP_START");
            boolean applicationUpdated = appManager.isMigrationDone();
            // After migration and with a mode set, visit mode asks to subscribe when unauthorized,
            // and otherwise identifies the device when online or goes to resources when offline.
            // Subscription mode goes to resources when authorized, activates the subscription for
            // home accounts, and otherwise opens the information screen.
            if (applicationUpdated && !mode.equals("")) {
                if (appManager.isVisit()) {
                    if (!authorized) {
                        doSubscribeDialog = true;
                    } else {
                        Log.d(TAG, "testIdentification() : test Internet : authorized=" + Http.isOnline(getApplicationContext()));
                        if (Http.isOnline(getApplicationContext())) {
                            doIdentification = true;
                        } else {
                            doResources = true;
                        }
                    }
                } else if (mode.equals("subscription")) {
                    if (authorized) {
                        doResources = true;
                    } else if (account.isHome()) { // activation de l'abonnement possible
                        doSubscription = true;
                    } else {
                        doInformation = true;
                    }
                }
                // Other modes leave every flag unset
            } else {
                // Migration done but no mode: `deleteAPK` runs first. Both this case and a pending
                // migration then identify the device.
                if (applicationUpdated) { // migration done but no mode
                    deleteAPK();
                }
                doIdentification = true;
            }

        } else if (currentStep == STEP_VERIFICATION_FAILURE) {
            Log.d(TAG, "manageDialogs STEP_VERIFICATION_FAILURE");
            subscribeAndAddAccount = SubscribeAndAddAccount.getInstance(this);
            if (!subscribeAndAddAccount.getDialogConnectOrSignUp(true).isAdded()) {
                subscribeAndAddAccount.getDialogConnectOrSignUp(true)
                        .show(getFragmentManager(), "Connexion");
            }
            return;

        } else if (currentStep == STEP_VERIFICATION_SUCCESS) {
            Log.d(TAG, "manageDialogs STEP_VERIFICATION_SUCCESS");
            // Lorsque la vérification s'est déroulée avec succès
            deleteGuestPersonAndResults(getString(R.string.app_name ), getString(R.string.guest));

            if (!(authorized)) {
                doSubscription = true;
            }else if (appManager.isVisit()){
                doResources = true;
            } else {
                doSynchroData = true;
            }

        } else if (currentStep == STEP_VISIT) {
            Log.d(TAG, "manageDialogs STEP_VISIT");
            // Set a guest user
            Person newGuestPerson = new Person(getString(R.string.guest), getString(R.string.app_name), new Date(60,1,1), Person.sexm);

            Log.d(TAG, "Guest : " + newGuestPerson.toString());

            // The guest is inserted only when `checkPerson` returns the "ok" string, but it
            // becomes the current person either way.
            if (checkPerson(newGuestPerson).equals(getString(R.string.ok))) {
                insertPersonLocally(newGuestPerson,true,false);
            }

            Person.currentPerson = newGuestPerson;

            showPerson();

            doResources = true;

        } else if (currentStep == STEP_LOGIN_SUCCESS) {
            Log.d(TAG, "manageDialogs STEP_LOGIN_SUCCESS");
            // After login, data is synchronized only for a valid non-visit subscription. Every
            // other case goes straight to resources.
            if (!appManager.isSubscriptionValid() || appManager.isVisit()) {
                Log.d(TAG, "manageDialogs else doResources");
                doResources = true;
            } else {
                doSynchroData = true;
            }

        } else if (currentStep == STEP_SYNCHRO_DATA) {
            Log.d(TAG, "manageDialogs STEP_SYNCHRO");
            doResources = true;

        } else if (currentStep == STEP_CREATE_ACCOUNT_SUCCESS) {
            Log.d(TAG, "manageDialogs STEP_CREATE_ACCOUNT_SUCCESS");
            doSynchroData = true;

        } else if (currentStep == STEP_SUBSCRIPTION_SUCCESS) {
            Log.d(TAG, "manageDialogs STEP_SUBSCRIPTION_SUCCESS");
            doResources = true;
        }

        Log.d("onResume", "mode :" + mode + " doSubscription :" + doSubscription + ", " + doSubscribeDialog + ", " + doInformation);

        if (doIdentification) {
            // The step is set before the request so that the verification callbacks, which only
            // advance from STEP_VERIFICATION, move the flow on.
            currentStep = STEP_VERIFICATION;
            launchCheckOrSetDevice();

        } else if (doSynchroData) {
            // launch synchro
            currentStep = STEP_SYNCHRO_DATA;
            Log.d("synchro step", "synchro");
            new SynchronizationLauncher(this, true, 0, "data",
                    null, null, MainActivity.this).start();
        } else if (doSubscription) {
            activateSubscription();
        } else if (doSubscribeDialog) {
            SubscribeAndAddAccount.getInstance(this).showDialogSubscribe(getResources().getString(R.string.subscription),
                    String.format(getResources().getString(R.string.subscription_text_for_visit_expired),
                            getResources().getString(R.string.subscription_price)),
                    getResources().getString(R.string.subscribe), getResources().getString(R.string.cancel), false);
        } else if (doInformation) {
            nextActivity(InformationActivity.class, true);
        } else {
            // Resources are only checked when requested, otherwise everything is considered ready
            boolean hasResources = true;
            if (doResources) {
                // Storage permission is required only up to Android 10 (API 29). When it is
                // missing, the request dialog is shown and the flow stops, since `hasResources`
                // stays false.
                if (!Tools.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        && Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q  ) {
                    showRequestPermissionDialog(false);
                    hasResources = false;
                } else {
                    // May start a resources synchronization and return false, leaving the step
                    // unchanged.
                    hasResources = testResources();
                }
            }

            if (hasResources) {
                currentStep = STEP_ALL_DONE;
                // A sync is forced when the account has no server user id (0 or less) and is not
                // in visit mode.
                boolean doSynchro = MainActivity.this.account.getUserId() <= 0 &&
                        !MainActivity.this.account.isModeVisit();
                Log.e(TAG, "Need synchro : " + doSynchro);
                autoSynchro(doSynchro);

                // Without a connected person, the stored profiles are read. Exactly one profile is
                // connected automatically, while two or more wait for the user to choose.
                if (!connected) {
                    extractor.open();
                    ids = extractor.getIds();
                    pseudos = extractor.getPseudos();
                    extractor.close();
                    if (pseudos.length == 1) {
                        extractor.open();
                        Person.currentPerson = extractor.getResidentWithId(ids[0]);
                        Log.d(TAG, "Person id : " + Person.currentPerson.getId());
                        Log.d(TAG, "Person server id : " + Person.currentPerson.getServerId());
                        extractor.close();
                        showPerson();
                    }
                }
            }
        }
    }

    /**
     * Runs only when online, authorized, with a non-empty mode and outside visit mode. It
     * synchronizes on the first run, when no date is stored, after a gap of 6 hours or more, or
     * when forced.
     */
    public void autoSynchro(boolean forceSynchro) {
        Log.d(TAG, "autoSynchro");
        if (Http.isOnline(this)) {
            String mode = appManager.getMode();
            boolean authorized = appManager.isSubscriptionValid();
            if (authorized) {
                if (!mode.equals("")) {
                    if (!appManager.isVisit()) {
                        // Get last synchro time
                        String lastSynchroDate = preferences.getString("synchroDate", null);
                        if (lastSynchroDate != null) {
                            try {
                                // The stored date has a space between date and time. Replacing it
                                // with "T" gives the ISO form that `DateTime` parses, as in
                                // "yyyy-MM-ddTHH:mm:ss".
                                lastSynchroDate = lastSynchroDate.replace(" ", "T");
                                // Retrieve period since last synchro
                                DateTime lastSynchroDateTime = new DateTime(lastSynchroDate);
                                DateTime nowDateTime = Instant.now().toDateTime();
                                // Each Period field holds only its own component: a 1 day 2 hour
                                // gap gives hours 2 and days 1. That is why days, weeks, months
                                // and years are tested alongside hours.
                                Period result = new Period(lastSynchroDateTime, nowDateTime);

                                Log.d("period", "lastSynchroDate = " + lastSynchroDateTime + " | now = " + nowDateTime + " | period = " + result.getHours());
                                // For example, a gap of 5 h 59 min gives hours 5 and every larger
                                // field 0, so nothing is synchronized unless forced. A gap of 1
                                // day 1 hour passes through `getDays`.
                                if ((result.getHours() >= 6 || result.getDays() >= 1
                                        || result.getWeeks() >= 1 || result.getMonths() >= 1
                                        || result.getYears() >= 1) || forceSynchro) {
                                    Log.e(TAG, "Autosynchro : " + forceSynchro);
                                    Log.d("autoSynchro", "autoSynchro YEEEESSSSS");
                                    SynchronizationData synchroData = new SynchronizationData(this, preferences, "data");

                                    new SynchronizationTask(this, synchroData, this, preferences)
                                            .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                } else {
                                    Log.d("autoSynchro", "autoSynchro NOOOOOO, delay = " + result.getHours());
                                }
                            } catch (Exception e) {
                                preferences.edit().putString("synchroDate", null).apply();
                                MetaData metaData = new MetaData();
                                metaData.addToTab("User", "synchroDate", lastSynchroDate);
                                Bugsnag.notify(new Exception("autoSynchro"), metaData);
                            }
                        } else {
                            // Last synchro date is null, synchro occurs for the first time on a new device
                            Log.d("autoSynchro", "first autosynchro because synchroDate is null");
                            SynchronizationData synchroData = new SynchronizationData(this, preferences, "data");

                            new SynchronizationTask(this, synchroData, this, preferences)
                                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                }
            }
        } else {
            Log.d("NoInternet", "noInternet");
        }
    }

    /**
     * With `goToSettings` false, accepting asks for `PERMISSIONS` with request code 200, and the
     * answer is forwarded through `onRequestPermissionsResult`. With true, the text changes and
     * accepting opens this app's system settings page. Declining only shows a toast.
     */
    public void showRequestPermissionDialog(boolean goToSettings){
        Log.d(TAG, "showRequestPermissionDialog");
        Activity activity = this;
        final Dialog requestPermissionDialog;
        requestPermissionDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        if(!requestPermissionDialog.isShowing()){
            requestPermissionDialog.setCanceledOnTouchOutside(false);
            requestPermissionDialog.setContentView(R.layout.dialog_request_permission_layout);
            Button acceptButton = requestPermissionDialog.findViewById(R.id.button_accept);
            Button declineButton = requestPermissionDialog.findViewById(R.id.button_decline);
            if (!goToSettings) {
                Log.d(TAG, "request permission");
                acceptButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ActivityCompat.requestPermissions(activity, PERMISSIONS, 200);
                        requestPermissionDialog.dismiss();
                    }
                });
            }else{
                Log.d(TAG, "go to settings");
                TextView explanation = requestPermissionDialog.findViewById(R.id.permission_explanation);
                explanation.setText(R.string.dialog_request_permission_message_settings);
                acceptButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        requestPermissionDialog.dismiss();
                        Intent intent = new Intent();
                        intent.setAction(
                                android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);
                    }
                });
            }
            declineButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String message = getResources().getString(R.string.results_file_no_rights);
                    Tools.showToastBackgroundWhite(activity, message);
                    requestPermissionDialog.dismiss();
                }
            });

            requestPermissionDialog.show();
        }
    }

    @Override
    public void onAsyncTaskSuccess(String name, JSONObject jsonObject) {
        // Only the payment confirmation is handled; it stores the extended subscription dates.
        // Responses under any other name are ignored.
        switch (name) {
            case "inAppPaymentConfirmation":
                try {
                    Log.d("TESTSUBS", "Subscription has been prolongated");
                    ConnectionConstants.setSubscriptionDates(jsonObject, preferences);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * Returns true when resources are flagged as not needed, or when the images folder exists and
     * the stored version name equals the app's. Otherwise it starts a resources synchronization
     * and returns false. For example, a folder that exists with no stored version name (read as
     * "") still triggers a sync.
     */
    public boolean testResources() {
        Log.d(TAG, "testResources()");

        if (noResourcesToGet){
            return true;
        }else{

            if (!hasRessources()) {
                new SynchronizationLauncher(this, true, 0, "resources",
                        null, null, MainActivity.this).start();
                return false;
            } else {
                String currentVersionName = preferences.getString("current_version_name", "");
                Log.d(TAG, "testResources() : currentVersionName=" + currentVersionName + ", " + AppManager.getAppManager().getVersionName());
                if (currentVersionName.equals(AppManager.getAppManager().getVersionName())) {
                    return true;
                } else {
                    Log.i(TAG, "application updated, need to check resources updates");
                    new SynchronizationLauncher(this, true, 0, "resources",
                            null, null, MainActivity.this).start();
                    return false;
                }
            }
        }
    }

    /**
     * Only the existence of the images folder is checked, not its contents.
     */
    public boolean hasRessources() {

        Log.d(TAG, "hasRessources()");
        AppResourcesManager appMgr = AppResourcesManager.getAppResourcesManager(this);

        File folder = new File(appMgr.getPathImages());
        if (!folder.exists()) {
            Log.e(TAG, "resources files not complete");
            return false;
        } else {
            return true;
        }
    }

    /**
     * Waits on the task with `get()`, so the calling thread blocks until the server answers. On a
     * readable response with `subscriptionState`, the dates are saved before anything else. The
     * STEP_QUIT_ON_SUBSCRIPTION_EXPIRED step returns in every branch before the dialog.
     */
    public void activateSubscription(){
        ActivateSubscriptionTask activateSubsTask = new ActivateSubscriptionTask();
        try {
            String data = activateSubsTask.execute().get();
            Log.d("activateSubscription", "response = " + data);
            try {
                if (data != null && !data.equals("")) {
                    JSONObject jsonObject = new JSONObject(data);
                    String subscriptionState = jsonObject.optString("subscriptionState", null);
                    if (subscriptionState != null) { // if a proper server response has been received
                        ConnectionConstants.setSubscriptionDates(jsonObject, sharedPrefs);
                        if (currentStep == Constants.STEP_QUIT_ON_SUBSCRIPTION_EXPIRED) {
                            return;
                        }
                        // The toast appears only for an "OK" state outside visit mode when the
                        // freshly saved dates are valid.
                        if (subscriptionState.equals("OK") && !AppManager.getAppManager().isVisit()
                                && account.isDateValid()) {
                            Tools.showToastBackgroundWhite(this, this.getString(R.string.subscription_activated));
                        }

                    } else if (currentStep == Constants.STEP_QUIT_ON_SUBSCRIPTION_EXPIRED) {
                        return;
                    }
                } else if (currentStep == Constants.STEP_QUIT_ON_SUBSCRIPTION_EXPIRED) {
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        String mode = AppManager.getAppManager().getMode();
        Resources resources = this.getResources();

        String positiveButtonText = resources.getString(R.string.subscribe);
        String negativeButtonText = resources.getString(R.string.cancel);
        String title = resources.getString(R.string.subscription);
        String textDialog = null;
        // Test online for text of the dialog
        if (appManager.isVisit()) {
            if (account.isDateValid()) {
                textDialog = String.format(resources.getString(R.string.subscription_text_for_visit),
                        Tools.formattedAsDate(account.getBeginSubscription()),
                        Tools.formattedAsDate(account.getEndSubscription()));

            } else {
                textDialog = String.format(resources.getString(R.string.subscription_text_for_visit_expired),
                        resources.getString(R.string.subscription_price));
            }

        }
        else if (mode.equals("subscription")) {
            // An account with valid dates in subscription mode returns here, before the dialog is
            // shown, so the texts set just above are not displayed.
            if (account.isDateValid()) {
                textDialog = resources.getString(R.string.extend);
                positiveButtonText = resources.getString(R.string.subscription_renew);
                textDialog = String.format(resources.getString(R.string.subscription_text_for_renew_future),
                        Tools.formattedAsDate(account.getEndSubscription()));
                return;
            } else {
                positiveButtonText = resources.getString(R.string.subscribe);
                textDialog = String.format(resources.getString(R.string.subscription_text_for_renew),
                        Tools.formattedAsDate(account.getEndSubscription()));
            }
        }

        // When offline, a no-internet message replaces the text, whatever the mode.
        if (!Http.isOnline(this)) {
            textDialog = resources.getString(R.string.subscription_no_internet);
        }
        subscribeAndAddAccount = SubscribeAndAddAccount.getInstance(MainActivity.this);
        Log.d("textDialog", textDialog + "");
        subscribeAndAddAccount.showDialogSubscribe(title, textDialog, positiveButtonText, negativeButtonText, false);
    }

    public void showConnectOrSignUpDialog() {
        subscribeAndAddAccount = SubscribeAndAddAccount.getInstance(MainActivity.this);
        // The `isAdded` check keeps a second tap from showing the same dialog twice.
        if (!subscribeAndAddAccount.getDialogConnectOrSignUp(true).isAdded()) {
            subscribeAndAddAccount.getDialogConnectOrSignUp(true).show(getFragmentManager(), "Connexion");
        }
    }

    /**
     * If building the URL throws an encoding error, the trace is printed, no callback arrives and
     * `currentStep` stays STEP_VERIFICATION.
     */
    protected void launchCheckOrSetDevice(){
        Log.d("Stimart DeviceVerif", "launchCheckOrSetDevice");
        try {
            new CheckOrSetDeviceTask(this, ConnectionConstants.urlCheckAndSetDevice(sharedPrefs))
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure(JSONObject jsonObject, int failureType) {
        String message;
        // Failure type 18 shows the server-down message. Every other type shows the generic error.
        if (failureType == 18) {
            message = this.getString(R.string.error_server_down);
        } else {
            message = this.getString(R.string.error_undefined);
        }
        Tools.showToastBackgroundWhite(this, message);
    }

    @Override
    public void onDeviceVerificationFailure(JSONObject jsonObject) {
        Log.d(TAG, "onDeviceVerificationFailure");
        // When checkOrSetDeviceTask brings back a failure status with subscriptionInfos
        try {
            ConnectionConstants.setSubscriptionDates(jsonObject, sharedPrefs);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Only a failure during verification moves to the guest flow. In every case
        // `manageDialogs` reruns with the current step.
        if (currentStep == STEP_VERIFICATION) {
            Log.d("current Step", "verification failure");
            currentStep = STEP_VISIT;
        }
        manageDialogs();
    }

    @Override
    public void onDeviceVerificationSuccess(JSONObject jsonObject, boolean identificationEnabled) {
        Log.d(TAG, "onDeviceVerificationSuccess");
        try {
            ConnectionConstants.setSubscriptionDates(jsonObject, preferences);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // `optString` returns "" when the key is absent, so a serial number is stored only when
        // the server sent one.
        String serialNumberGenerated = jsonObject.optString("serialNumberGenerated");
        Log.d(TAG, "serialNumberGenerated : " + serialNumberGenerated);
        if (!serialNumberGenerated.equals("")) {
            preferences.edit().putString("serialNumberGenerated", serialNumberGenerated).apply();
            AppManager.getAppManager().setSerialNumberGenerated(serialNumberGenerated);
        }

        if (identificationEnabled) {
            String institution = account.getInstitution();
            Log.d(TAG, "institution : " + institution);
            if (institution == null) {
                Tools.showToastBackgroundWhite(getApplicationContext(), getApplicationContext().getString(R.string.identificationreussie));
            } else {
                Tools.showToastBackgroundWhite(getApplicationContext(), getApplicationContext().getString(R.string.identificationreussie_institution) + " " + institution);
            }
        }

        // Moves from STEP_VERIFICATION to success, after which `manageDialogs` deletes any guest
        // and chooses subscription, resources or data sync.
        if (currentStep == STEP_VERIFICATION) {
            Log.d("current Step", "verification success");
            currentStep = STEP_VERIFICATION_SUCCESS;
        }
        manageDialogs();
    }

    /**
     * Manual synchronization, allowed only online with a valid non-visit subscription. The local
     * `appManager` shadows the inherited field.
     */
    public void dataSync(){
        AppManager appManager = AppManager.getAppManager();
        // Pas de synchro si l'abonnement n'est pas valide
        if (Http.isOnline(this.getApplicationContext())) {
            if (appManager.isSubscriptionValid() && !appManager.isVisit()) {
                Log.e("SynchroActivity", "SynchroActivity launched");
                new SynchronizationLauncher(this, false, 0, "data", null, null, MainActivity.this).start();
            } else {
                Tools.showToastBackgroundWhite(this, this.getString(R.string.no_synchro_in_visit_mode));
            }
        } else {
            Tools.showToastBackgroundWhite(this, this.getString(R.string.pbconnection));
        }
    }

    public void connection(View view){
        if(Http.isOnline(this)){
            subscribeAndAddAccount = SubscribeAndAddAccount.getInstance(MainActivity.this);
            // Online with an invalid subscription, the user is sent to subscription activation
            // instead of the profile dialog. Offline skips this check.
            if (!AppManager.getAppManager().isSubscriptionValid()) {
                activateSubscription();
                return;
            }
        }
        initializeDialogProfileConnection();
        showDialogProfileIdentification(view);

        // The home fragment is put back into the main container after the profile dialog is shown.
        fragmentManager.beginTransaction()
                .replace(R.id.fragment_main, fragmentHome)
                .commit();

    }

    @Override
    public boolean connectToProfile(){
        boolean conn = super.connectToProfile();

        Log.d(TAG, "origin view " + originView);

        // Replays the click that needed a profile, then clears `originView` so that it is not
        // replayed on the next connection.
        if(originView != null) {
            Log.d(TAG, "redirect after profile connexion");
            originView.performClick();
            originView = null;
        }
        return conn;
    }

    public void doSyncProfile(){
        // Accounts without a server user id (-1) and restricted freemium apps cannot sync, and see
        // the visit-mode message instead.
        if (account.getUserId() == -1 || appManager.isRestrictedFreemium()){
            Tools.showToastBackgroundWhite(this, this.getString(R.string.no_synchro_in_visit_mode));
        }
        else{
            new SynchronizationLauncher(this, false, 0, "data", null, null, MainActivity.this).start();
        }
    }

    @Override
    public void onDeviceVerificationWarning(JSONObject jsonObject) {
        Log.d(TAG, "onDeviceVerificationWarning");
    }

    @Override
    public void onQueryPurchasesSuccess() {
        Log.d(TAG, "onBillingClientSetupFinished");
        // Call subscription revalidation method
        Purchase purchase = billingManager.getSubscription(account.getSubsPurchaseToken());

        // No purchase, or one that no longer renews, empties the stored token and reruns the flow.
        // An auto-renewing purchase asks the server to extend the subscription when online.
        if (purchase == null || !purchase.isAutoRenewing()) {

            account.setSubsPurchaseToken("");
            manageDialogs();
        } else {
            if (Http.isOnline(getApplicationContext())) {
                launchSubscriptionExtension(purchase);
            } else {
                Tools.showToastBackgroundWhite(getApplicationContext(), getResources().getString(R.string.turn_on_wifi));
            }
        }
    }

    public void launchSubscriptionExtension(Purchase purchase) {
        // The request name matches the case handled in `onAsyncTaskSuccess`, which stores the
        // returned dates.
        new GenericServerRequestAsyncTask(this, "inAppPaymentConfirmation",
                ConnectionConstants.urlInAppPaymentConfirmation(purchase.getSkus(), purchase.getPurchaseToken())).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // Inherited from StimartCommon

    @Override
    protected Person[] getPersons() {
        // Each person gets the avatar stored under "AVATAR" plus its id in this activity's private
        // preferences, or null when none is stored.
        Person[] persons = extractor.getPersons(null);
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        for(Person person:persons){
            person.setIconResourceName(sharedPreferences.getString(
                    "AVATAR" + person.getId(), null ));
        }
        return persons;
    }

    @Override
    public void onProfileIconPicked(String resourceName) {
        ProfileIcon profileLayout = dialogCreateProfile.findViewById(R.id.profile_icon_layout);

        iconRessourceSelected = resourceName;

        // The resource name is resolved as a drawable of this package. It updates the creation
        // dialog, when present, and the profile menu icon, when that dialog is showing.
        int drawable = getResources().getIdentifier(iconRessourceSelected, "drawable", getPackageName());
        // Physical picture in the creation dialog
        if(profileLayout != null){
            profileLayout.setProfileIconWithRoundBackground(drawable);
        }
        // If a profile has been selected
        if (dialogProfileMenu != null && dialogProfileMenu.isShowing()) {
            ImageView setupProfile = dialogProfileMenu.findViewById(R.id.profile_icon);
            if(setupProfile != null) {
                setupProfile.setImageResource(drawable);
            }
        }
    }

    public void deleteSavedUri(){
        savedUri = null;
    }

    public void setSavedUri(String uri){
        savedUri = uri;
    }

    public void setCreationProfileIcon(Uri uri) {
        ProfileIcon profileLayout = dialogCreateProfile.findViewById(R.id.profile_icon_layout);
        // Physical picture in the creation dialog
        profileLayout.setProfileIconFull(uri);
        // An empty resource name marks that a picture, rather than a drawable icon, is the chosen
        // avatar.
        iconRessourceSelected = "";
    }

    @Override
    public void initializeDialogCreateProfile(){
        super.initializeDialogCreateProfile();

        ProfileIcon profileLayout = dialogCreateProfile.findViewById(R.id.profile_icon_layout);
        profileLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The avatar chooser opens on the saved picture when one exists, otherwise on the
                // selected icon resource name.
                String uri = iconRessourceSelected;
                if(savedUri != null) {
                    uri = savedUri;
                }
                DialogChangeAvatar newFragment = new DialogChangeAvatar(drawerUtility, true, uri);
                newFragment.show(getSupportFragmentManager(), "change_avatar");
            }
        });
    }

    @Override
    protected void insertPersonLocally(Person person, boolean isPerso, boolean isDefaultPerson) {
        super.insertPersonLocally(person, isPerso, isDefaultPerson);

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        // The id is read after the base insert. A saved picture is stored under "AVATAR" plus the
        // id; otherwise the icon resource goes through `drawerUtility.saveAvatar`. Clearing
        // `savedUri` afterwards keeps the next new profile from inheriting this picture.
        if(savedUri != null){
            editor.putString("AVATAR" + person.getId(), savedUri).apply();
        } else {
            drawerUtility.saveAvatar(iconRessourceSelected, person);
        }
        savedUri = null;
    }

    @Override
    public void initializeDialogInformation(){
        // Not used here
    }

    @Override
    public void onBillingClientSetupFinished() {
        // Not used here
    }

    @Override
    public void onConsumeFinished(String s, int i) {
        // Not used here
    }

    @Override
    public void onError() {
        // Not used here
    }

    @Override
    public void onError(int i) {
        // Not used here
    }

    @Override
    public void onError(String s) {
        // Not used here
    }

    @Override
    public void onPurchasesUpdated(List<Purchase> list) {
        // Not used here
    }

    @Override
    public void onStepFinish(int i) {
        // Not used here
    }

    @Override
    public void onSynchroFinish(int i) {
        // Not used here
    }

    @Override
    public void setSynchroProgress(int synchroProgress) {
        // Not used here
    }
}
