/*
 * Shows the home screen: a connect or change-profile button, a presentation text that depends on
 * whether a person is selected, a drawer panel on the left, and floating buttons for sync,
 * subscription and an about dialog. onCreateView inflates the layout. onViewCreated then finds the
 * views, caches the host MainActivity and the stored Account, wires click handlers to MainActivity
 * methods and fills the drawer through DrawerUtility. onResume hides the toolbar and sets the
 * drawer lock option, and onStop reverses both calls. showInfoDialog builds a full-screen dialog
 * from parallel per-row arrays that share one index.
 */
package com.teltano.mondico.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.teltano.mondico.DrawerUtility;
import com.teltano.mondico.MainActivity;
import com.teltano.mondico.R;
import com.teltano.stimart.common.models.Person;
import com.teltano.stimart.utils.InfoView;
import com.dynseolibrary.account.Account;
import com.dynseolibrary.platform.AppManager;
import com.dynseolibrary.platform.server.Http;
import com.dynseolibrary.tools.Tools;
import com.getbase.floatingactionbutton.FloatingActionButton;

import eightbitlab.com.blurview.BlurView;

public class FragmentHome extends Fragment{

    /**
     * Host activity, cast in onViewCreated; every click handler, onResume and onStop call through
     * it, so none of them may run before onViewCreated has set it.
     */
    private MainActivity mainActivity;
    private SharedPreferences sharedPrefs;
    /**
     * Loaded from the default shared preferences in onViewCreated and read by showInfoDialog for
     * the name, email, account type and subscription rows.
     */
    private Account account;
    private LinearLayout centerHomeLayout;
    private TextView startText;
    private TextView presentationText;
    private ConstraintLayout leftLayout;
    private FloatingActionButton fabSync;
    private FloatingActionButton fabInfo;
    private FloatingActionButton fabShop;
    /**
     * Found with the same id as startText, so both fields hold the one connect button;
     * setStartText styles it through either name.
     */
    private TextView connection;
    /**
     * Built over leftLayout in onViewCreated; loadDrawer and loadAvatar delegate to it and would
     * hit a null field if called earlier.
     */
    private DrawerUtility drawerUtility;
    private ConstraintLayout rightLayout;

    /**
     * The framework re-creates fragments through a public no-argument constructor, so this one
     * must stay and carry no setup.
     */
    public FragmentHome(){

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView name_app = view.findViewById(R.id.name_app_main_menu);
        leftLayout = view.findViewById(R.id.drawer_home);
        rightLayout = view.findViewById(R.id.home_right);
        startText = view.findViewById(R.id.button_connection);
        presentationText = view.findViewById(R.id.presentation);
        fabSync = view.findViewById(R.id.fab_sync);
        fabShop = view.findViewById(R.id.fab_shop);
        fabInfo = view.findViewById(R.id.fab_info);

        connection = view.findViewById(R.id.button_connection);

        // Assumes the host is MainActivity; any other host makes this cast throw
        // ClassCastException.
        mainActivity = (MainActivity) getActivity();

        // Runs before sharedPrefs and account are loaded, which works because it depends only on
        // Person.currentPerson and the views found above.
        setStartText();

        centerLayout();

        // The app name is shown with one trailing space appended.
        name_app.setText(getResources().getString(R.string.app_name) + " ");

        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        // Must be loaded before any click can open showInfoDialog, which dereferences account
        // without a null check.
        account = Account.loadAccount(sharedPrefs);

        connection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same button serves both connecting and changing profile, as setStartText
                // labels it; null is passed as the argument.
                mainActivity.connection(null);
            }
        });

        view.findViewById(R.id.button_quit_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainActivity.buttonQuit();
            }
        });

        // Must be created before loadDrawer on the next line, which uses this instance.
        drawerUtility = new DrawerUtility(getContext(),leftLayout);
        loadDrawer();

        setTextHome();

        setFAB();

    }

    /**
     * Public entry point that refills the drawer panel; usable only after onViewCreated has
     * created drawerUtility.
     */
    public void loadDrawer(){
        drawerUtility.loadDrawer();
    }

    /**
     * Same precondition as loadDrawer; passes true to DrawerUtility.setProfile.
     */
    public void loadAvatar(){
        drawerUtility.setProfile(true);
    }


    /**
     * Registers a layout listener on rightLayout that fires once the view tree has been measured,
     * when view widths become available.
     */
    public void centerLayout(){
        ViewTreeObserver vto = rightLayout.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // removeOnGlobalLayoutListener exists from API 16 on; there the listener
                // unregisters on its first call, so it runs once rather than on every later layout
                // pass.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    rightLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

                leftLayout.getWidth();

            }
        });
    }

    /**
     * Both branches need an attached context, since getResources throws when the fragment is
     * detached; without one the button is left untouched. With a current person it gets the
     * change-profile text at 20dp in normal type with elevation; without one it only gets the tint
     * and the connect text, keeping the layout's size and typeface.
     */
    public void setStartText(){
        if (Person.currentPerson != null&&getContext()!=null){
            startText.setText(R.string.change_profil);
            // getDimension already returns pixels, so the size is set in COMPLEX_UNIT_PX to avoid
            // a second density scaling.
            startText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.dp20));
            startText.setTypeface(null, Typeface.NORMAL);
            // SRC_ATOP tints the visible pixels of the background drawable with the action-bar
            // color while keeping its shape and transparency.
            startText.getBackground().setColorFilter(getResources().getColor(R.color.actionbar_color), PorterDuff.Mode.SRC_ATOP);
            // View.setElevation only exists from API 21 (Lollipop).
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                connection.setElevation(getResources().getDimension(R.dimen.dp5));
            }
        } else if (getContext() != null){
            startText.getBackground().setColorFilter(getResources().getColor(R.color.actionbar_color), PorterDuff.Mode.SRC_ATOP);
            startText.setText(R.string.connect);
        }
    }

    /**
     * The presentation text depends only on whether a current person is set: the first text when
     * none, the second otherwise.
     */
    public void setTextHome(){
        if(Person.currentPerson==null){
            presentationText.setText(R.string.home_text_first);
        }
        else{
            presentationText.setText(R.string.home_text_second);
        }
    }

    /**
     * Each button delegates to MainActivity or to showInfoDialog; the listeners read mainActivity
     * at click time.
     */
    public void setFAB(){

        fabSync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mainActivity.doSyncProfile();
            }
        });

        fabShop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The subscription flow starts only with a network connection; offline the user
                // gets a toast instead.
                if(Http.isOnline(getContext())){
                    mainActivity.activateSubscription();
                }
                else{
                    Tools.showToastBackgroundWhite(getContext(), getResources().getString(R.string.subscription_no_internet));
                }
            }
        });
        fabInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showInfoDialog(getContext());
            }
        });

    }

    /**
     * Undoes onResume when the home screen leaves view: the toolbar is shown again and the drawer
     * lock option is set back to false.
     */
    public void onStop(){
        super.onStop();
        mainActivity.setToolBarVisibility(true);
        mainActivity.setDrawerLockOption(false);
    }
    /**
     * While the home screen is visible the toolbar is hidden and the drawer lock option is true;
     * onStop reverses both.
     */
    public void onResume(){

        super.onResume();

        mainActivity
                .setToolBarVisibility(false);

        mainActivity.setDrawerLockOption(true);

        // The shop button shows only when AppManager reports visit mode; otherwise it is GONE, so
        // it also takes no space.
        if(AppManager.getAppManager().isVisit()){
            fabShop.setVisibility(View.VISIBLE);
        }
        else{
            fabShop.setVisibility(View.GONE);
        }
    }


    /**
     * Six per-row sources share one index: nameViews, values, icons and listeners (34 entries each
     * here), plus the labels and tabNameImages string arrays, which must hold at least 34 entries
     * each. Entry i of each describes the same row, so adding or moving a row means editing every
     * array at the same position. Needs account and sharedPrefs, both set in onViewCreated.
     */
    public void showInfoDialog(final Context context) {

        // A full-screen translucent theme without a title bar lets the blurred backdrop cover the
        // whole screen.
        final Dialog dialog = new Dialog(context,android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.setContentView(R.layout.dialog_about_us_layout);

        BlurView myBlurView = dialog.findViewById(R.id.blurView);
        // The blur is applied only when the layout contains a blurView.
        if(myBlurView!=null)
            Tools.blur(context, myBlurView);

        TextView server_info = dialog.findViewById(R.id.textViewServer);
        // The server row is forced visible, in red, only in development mode; otherwise it keeps
        // the visibility the layout gives it.
        if(Tools.isDevelopmentMode(context)){
            server_info.setVisibility(View.VISIBLE);
            server_info.setTextColor(Color.RED);
        }

        String[] tabNameImages = context.getResources().getStringArray(R.array.startImagesId);

        String[] labels = context.getResources().getStringArray(R.array.infoLabels);

        boolean showSubscriptionInformations = Tools.isResourceTrue(context, R.string.show_subscription_informations);
        String newUsername=account.getInstitutionOrPseudo();

        // For a home account the name row shows the pseudo instead of the institution-or-pseudo.
        // If the subscription-information resource is true, label 1 (the name row's label) is also
        // swapped for the particular-person label.
        if(account.isHome()){
            newUsername=account.getPseudo();
            if(showSubscriptionInformations)
                labels[1]=context.getResources().getString(R.string.label_particular);
        }


        // Falls back to the guest string; for example, an empty pseudo on a home account shows the
        // guest text in row 1.
        if(newUsername==null || newUsername.isEmpty()){
            newUsername = getString(R.string.guest);
        }

        // Defaults to null when no synchronisation date has been stored; the formatted result
        // fills row 11.
        String date = sharedPrefs.getString("synchroDate", null);
        date=Tools.formattedAsDateTime(date);

        // Rows by index: identity 0-3, app and device data 4-12, contact 13-16, other apps 17-22,
        // sharing 23-27, legal 28-33. The rows whose id names a section get a blank value, no icon
        // and no listener.
        final int[] nameViews = {
                //idPerson
                R.id.textViewSection1,
                R.id.textViewPseudo,
                R.id.textViewEmail,

                //Subscription
                R.id.textViewBeginSub,

                //Section2
                R.id.textViewSection2,
                R.id.textViewSerialNumber,
                R.id.textViewOldSerialNumber,
                R.id.textViewAppFullName,
                R.id.textViewAppLang,
                R.id.textViewAppVersion,
                R.id.textViewOSVersion,
                R.id.textViewSynchroData,
                R.id.textViewAppUpdate,

                //Section3
                R.id.textViewSection3,
                R.id.textViewContactUs,
                R.id.textViewCoordonnees,
                R.id.textViewTutoHide,

                //Section4
                R.id.textViewSection4,
                R.id.textViewDiscoverApp1,
                R.id.textViewDiscoverApp2,
                R.id.textViewDiscoverApp3,
                R.id.textViewDiscoverApp4,
                R.id.textViewDiscoverApp5,


                //Section5
                R.id.textViewSection5,
                R.id.share,
                R.id.rate,
                R.id.share_facebook,
                R.id.share_instagram,

                //Section6
                R.id.textViewSection6,
                R.id.textViewCGU,
                R.id.textViewPolConf,
                R.id.textViewMentLeg,
                R.id.textViewPropIntel,
                R.id.textViewRemoveData,

        };

        // A single space, rather than null, keeps a row visible with only its label; a null value
        // hides the row in the loop below.
        final String[] values = {
                " ",
                newUsername,
                account.getEmail(),
                " ",

                " ",
                AppManager.getAppManager().getAndroidID(),
                AppManager.getAppManager().getSerialNumber(),
                AppManager.getAppManager().getAppFullDisplayName(),
                AppManager.getAppManager().getLang(),
                AppManager.getAppManager().getVersionNameAndCode(),
                Build.VERSION.RELEASE,
                date,
                Tools.formattedAsDateTime(sharedPrefs.getString("firstLaunch", "")),


                " ",
                " ",
                " ",
                " ",

                " ",
                " ",
                " ",
                " ",
                " ",
                " ",

                " ",
                " ",
                " ",
                " ",
                " ",

                " ",
                " ",
                " ",
                " ",
                " ",
                " "

        };

        // Row 3 is the subscription row: the visit text for a visit-mode account, the unlimited
        // text otherwise.
        if(account.isModeVisit()){
            values[3] = getString(R.string.visit_txt);
        }
        else{
            values[3] = getString(R.string.illimited);
        }

        // Second drawable per row, passed as the last argument to InfoView.configure; 0 means
        // none. For example, index 14, the contact row, gets the email icon.
        final int[] icons = {
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                0,
                R.drawable.ic_email,
                R.drawable.ic_arrow_next,
                R.drawable.ic_arrow_next,
                0,
                R.drawable.ic_link,
                R.drawable.ic_link,
                R.drawable.ic_link,
                R.drawable.ic_link,
                R.drawable.ic_link,
                0,
                R.drawable.ic_share,
                R.drawable.ic_link,
                R.drawable.ic_link,
                R.drawable.ic_link,
                0,
                R.drawable.ic_link,
                R.drawable.ic_link,
                R.drawable.ic_arrow_next,
                R.drawable.ic_arrow_next,
                R.drawable.ic_email
        };

        // Click handler per row; null entries get no listener attached in the loop.
        final View.OnClickListener[] listeners = new View.OnClickListener[]{
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                null,
                new View.OnClickListener() { //Email
                    @Override
                    public void onClick(View v) {
                        // The body concatenates each label resource with device data: Android ID,
                        // app display name, version and Android release, then the phone and
                        // request labels.
                        com.teltano.stimart.utils.Tools.sendEMailToSupport(v.getContext(),
                                getResources().getString(R.string.mail_subject_contact),
                                getResources().getString(R.string.mail_serial_number) + " "
                                        + AppManager.getAppManager().getAndroidID()
                                        + getResources().getString(R.string.mail_app_name) + " "
                                        + AppManager.getAppManager().getAppFullDisplayName()
                                        + getResources().getString(R.string.mail_app_version) + " "
                                        + AppManager.getAppManager().getVersionNameAndCode()
                                        + getResources().getString(R.string.mail_android_version) + " "
                                        + Build.VERSION.RELEASE
                                        + getResources().getString(R.string.mail_phone_number)
                                        + getResources().getString(R.string.mail_request));



                    }
                },
                new View.OnClickListener() { //Coordonnees
                    @Override
                    public void onClick(View v) {
                        // A null listener on the negative button just dismisses the alert.
                        new AlertDialog.Builder(v.getContext())
                                .setTitle(getString(R.string.coordonnee_title))
                                .setMessage(getString(R.string.coordonnee_value))
                                .setNegativeButton(R.string.retour, null)
                                .show();
                    }
                },
                new View.OnClickListener() { //Tuto
                    @Override
                    public void onClick(View v) {
                        // The tutorial target is a URI string resource, opened by whichever app
                        // handles ACTION_VIEW for it.
                        Uri uri = Uri.parse(getResources().getString(R.string.tuto_hide_pdf));
                        Intent i = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(i);
                    }
                },
                null,
                new View.OnClickListener() { //Discover1
                    @Override
                    public void onClick(View v) {
                        Uri uri = Uri.parse(getResources().getString(R.string.discover_link_1));
                        Intent i = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(i);
                    }
                },
                new View.OnClickListener() { //Discover2
                    @Override
                    public void onClick(View v) {
                        Uri uri = Uri.parse(getResources().getString(R.string.discover_link_2));
                        Intent i = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(i);
                    }
                },
                new View.OnClickListener() { //Discover3
                    @Override
                    public void onClick(View v) {
                        Uri uri = Uri.parse(getResources().getString(R.string.discover_link_3));
                        Intent i = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(i);
                    }
                },
                new View.OnClickListener() { //Discover4
                    @Override
                    public void onClick(View v) {
                        Uri uri = Uri.parse(getResources().getString(R.string.discover_link_4));
                        Intent i = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(i);
                    }
                },
                new View.OnClickListener() { //Discover5
                    @Override
                    public void onClick(View v) {
                        Uri uri = Uri.parse(getResources().getString(R.string.discover_link_5));
                        Intent i = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(i);
                    }
                },
                null,
                new View.OnClickListener() { //Share
                    @Override
                    public void onClick(View v) {
                        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");
                        // Html.fromHtml turns the link resource's markup into styled text; the
                        // string concatenation keeps only its plain characters.
                        String shareBody = getResources().getString(R.string.share_app_label)+ "\n\n" + Html.fromHtml(getResources().getString(R.string.share_app_link));
                        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                        // Wraps the send intent in a chooser with an empty title, so the user
                        // picks the target app each time.
                        startActivity(Intent.createChooser(sharingIntent, ""));
                    }
                },
                new View.OnClickListener() { //Rate
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // The market scheme targets an installed store client for this package;
                        // the catch below covers devices with none.
                        intent.setData(Uri.parse("market://details?id=" + getContext().getPackageName()));
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            // Without an app-store client, the store page opens in the browser.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                                    "https://play.google.com/store/apps/details?id=" + getContext().getPackageName())));
                        }
                    }
                },
                new View.OnClickListener() { //Facebook
                    @Override
                    public void onClick(View v) {
                        Uri uri = Uri.parse(getResources().getString(R.string.facebook_link));
                        Intent i = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(i);
                    }
                },
                new View.OnClickListener() { //Instagram
                    @Override
                    public void onClick(View v) {
                        Uri uri = Uri.parse(getResources().getString(R.string.instagram_link));
                        Intent i = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(i);
                    }
                },
                null,
                new View.OnClickListener() { //Condition générale
                    @Override
                    public void onClick(View v) {
                        Uri uri = Uri.parse(getResources().getString(R.string.cgu_link));
                        Intent i = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(i);
                    }
                },
                new View.OnClickListener() { //Confidentiality
                    @Override
                    public void onClick(View v) {
                        Uri uri = Uri.parse(getResources().getString(R.string.privacy_policy_link));
                        Intent i = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(i);
                    }
                },
                new View.OnClickListener() { //Legal
                    @Override
                    public void onClick(View v) {
                        new AlertDialog.Builder(v.getContext())
                                .setTitle(getString(R.string.legal_notice_title))
                                .setMessage(getString(R.string.legal_notice_value))
                                .setNegativeButton(R.string.retour, null)
                                .show();
                    }
                },
                new View.OnClickListener() { //Intellectual
                    @Override
                    public void onClick(View v) {
                        new AlertDialog.Builder(v.getContext())
                                .setTitle(getString(R.string.intellectual_property_title))
                                .setMessage(getString(R.string.intellectual_property_value))
                                .setNegativeButton(R.string.retour, null)
                                .show();
                    }
                },
                new View.OnClickListener() { //Remove data
                    @Override
                    public void onClick(View v) {
                        // The removal request carries the Android ID so that it names this device.
                        com.teltano.stimart.utils.Tools.sendEMailToRemoveData(
                                v.getContext(),
                                getResources().getString(R.string.mail_subject_remove),
                                getResources().getString(R.string.mail_serial_number)
                                        + AppManager.getAppManager().getAndroidID()
                                        + getResources().getString(R.string.mail_request)
                        );

                    }
                },
        };
        //CLOSE
        dialog.findViewById(R.id.button_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing only dismisses the dialog; a later call to showInfoDialog builds a new
                // one.
                dialog.dismiss();
            }
        });

        // Walks all rows by index; labels[i] and tabNameImages[i] must exist for every i below
        // nameViews.length.
        for (int i=0; i<nameViews.length; i++){
            InfoView infoView = dialog.findViewById(nameViews[i]);

            if(values[i]==null || values[i].equals("undefined") || labels[i].equals("undefined") || nameViews[i]==R.id.textViewEndSub || (nameViews[i]==R.id.textViewEmail && account.hasNoAccount(context))){ //Hides undefined entries, the end of subscription and the email when there is no account
                dialog.findViewById(nameViews[i]).setVisibility(View.GONE);
            }
            else{
                // The row image is looked up by name from tabNameImages[i]; getIdentifier returns
                // 0 when no drawable has that name.
                infoView.configure(context,
                        labels[i],
                        values[i],
                        context.getResources().getIdentifier(tabNameImages[i],"drawable",context.getPackageName()),
                        icons[i]
                );
                // Only rows with a handler get a click listener.
                if(listeners[i]!=null)
                    infoView.setOnClickListener(listeners[i]);
            }

        }

        // Guards against calling show on a dialog that is already showing.
        if (!dialog.isShowing())
            dialog.show();
    }

}
