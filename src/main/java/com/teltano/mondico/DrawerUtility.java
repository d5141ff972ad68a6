/*
 * Drives the side drawer of MainActivity. It fills the category list, shows the current person's
 * name and avatar, and wires the drawer buttons to fragments, dialogs or the connection flow.
 * loadDrawer is the entry point; every method looks its views up in viewGroup, so the drawer
 * layout must already be inflated there. Person.currentPerson is read at each click rather than
 * captured, so the buttons follow logins made after setup. Avatars are stored per person in the
 * activity's private preferences under "AVATAR" plus the person id, and setProfile and saveAvatar
 * call each other to fill a missing entry before drawing it.
 */
package com.teltano.mondico;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.teltano.mondico.adapter.RecyclerDrawerAdapter;
import com.teltano.mondico.dialog.DialogChangeAvatar;
import com.teltano.mondico.dialog.DialogHelpCategory;
import com.teltano.mondico.dialog.DialogManageProfile;
import com.teltano.mondico.dialog.DialogMood;
import com.teltano.mondico.fragment.FragmentAddForm;
import com.teltano.mondico.fragment.FragmentCategory;
import com.teltano.mondico.fragment.FragmentParameter;
import com.teltano.stimart.common.models.Person;
import com.teltano.stimart.utils.ProfileIcon;
import com.dynseolibrary.account.Account;

import java.io.File;

public class DrawerUtility {

    /**
     * Created on the first loadDrawer call and reused afterwards, so later loads only refresh its
     * clickable flag.
     */
    private RecyclerDrawerAdapter recyclerDrawerAdapter;
    private MainActivity mainActivity;
    private Context context;
    private ViewGroup viewGroup;
    private RecyclerView recyclerView;
    /**
     * Tracks whether the category list is expanded. It starts false, so the first dictionary click
     * expands the list, and each click flips it.
     */
    private boolean isRecyclerViewVisible = false;

    public DrawerUtility(Context context, ViewGroup viewGroup)
    {
        this.context = context;
        this.viewGroup = viewGroup;
        // The context must be a MainActivity, otherwise this cast throws ClassCastException; both
        // fields then refer to the same object.
        this.mainActivity = (MainActivity)context;
    }

    public void loadDrawer(){
        if (recyclerDrawerAdapter == null)
            recyclerDrawerAdapter = new RecyclerDrawerAdapter(context, mainActivity.getListCategoryBlank(), false);
        // Categories react to taps only while a person is signed in. This is checked again on each
        // loadDrawer call.
        recyclerDrawerAdapter.setClickable(Person.currentPerson != null);

        recyclerView = viewGroup.findViewById(R.id.recycler_drawer);
        recyclerView.setAdapter(recyclerDrawerAdapter);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);

        // Name and avatar are filled before the buttons are wired; setProfile(true) also attaches
        // the avatar's edit listener.
        displayDrawerInfo();
        setProfile(true);
        setButtons();
        initializeAvatar();
    }

    public void setButtons(){
        final ConstraintLayout button_favorite = viewGroup.findViewById(R.id.button_favorite);
        final ImageView small_button_favorite = viewGroup.findViewById(R.id.small_button_favorite);
        // Shared by the large and small favorite buttons. The dictionary toggle decides which of
        // the two is visible.
        View.OnClickListener clickFavorite = new View.OnClickListener() {
            //Button favoris (evènements) sur le menu latéral
            @Override
            public void onClick(View v) {
                if (Person.currentPerson !=null)
                {
                    FragmentCategory fragmentCategory = new FragmentCategory();
                    FragmentTransaction transaction = mainActivity.fragmentManager.beginTransaction();
                    transaction.addToBackStack(null);
                    transaction.replace(R.id.fragment_main, fragmentCategory).commit();
                    // The title string is looked up by its resource name at run time instead of
                    // through a generated R constant.
                    mainActivity.setTextToolBar(context.getResources().getString(context.getResources().getIdentifier("category_like", "string", context.getPackageName())));
                    mainActivity.setQuitOrHomeButton(1);
                }
                else //Open connection drawer
                    mainActivity.connection(v);
                // The drawer closes in both branches, including after the connection flow has been
                // started.
                mainActivity.closeDrawers();

            }
        };
        button_favorite.setOnClickListener(clickFavorite);
        small_button_favorite.setOnClickListener(clickFavorite);

        final ConstraintLayout button_add_form = viewGroup.findViewById(R.id.button_add_form);
        final ImageView small_button_add_form = viewGroup.findViewById(R.id.small_button_add_form);
        View.OnClickListener clickAddForm = new View.OnClickListener() {
            //Button ajouter evenement sur le menu latéral
            @Override
            public void onClick(View v) {
                    // The account check comes first. Without an account the sign-up dialog is
                    // shown and the drawer stays open, because closeDrawers is called only in the
                    // signed-in branch.
                    if (Account.loadAccount(PreferenceManager.getDefaultSharedPreferences(mainActivity)).hasNoAccount(mainActivity)) {
                        mainActivity.showConnectOrSignUpDialog();
                    }
                    else if (Person.currentPerson !=null){
                        FragmentAddForm fragmentAddForm = new FragmentAddForm();
                        FragmentTransaction transaction = mainActivity.fragmentManager.beginTransaction();
                        transaction.addToBackStack(null);
                        transaction.replace(R.id.fragment_main, fragmentAddForm).commit();
                        mainActivity.setQuitOrHomeButton(1);
                        mainActivity.closeDrawers();
                    }
                    else //Open connection drawer
                        mainActivity.connection(v);

            }
        };
        button_add_form.setOnClickListener(clickAddForm);
        small_button_add_form.setOnClickListener(clickAddForm);

        ImageView buttonMood = viewGroup.findViewById(R.id.button_mood);
        buttonMood.setOnClickListener(new View.OnClickListener() {
            //Button humeur sur le menu latéral
            @Override
            public void onClick(View v) {
                if(Person.currentPerson != null) {
                    DialogMood dialogMood = new DialogMood((Activity) context);
                    dialogMood.show();
                }
                else
                    mainActivity.connection(v);
                mainActivity.closeDrawers();

            }
        });

        viewGroup.findViewById(R.id.button_parameter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Person.currentPerson != null) {
                    FragmentTransaction transaction = mainActivity.fragmentManager.beginTransaction();
                    transaction.addToBackStack(null);
                    transaction.replace(R.id.fragment_main, new FragmentParameter()).commit();
                } else
                    mainActivity.connection(v);
                mainActivity.closeDrawers();
            }
        });

        final ImageView buttonHelpCategory = viewGroup.findViewById(R.id.help_category_button);
        buttonHelpCategory.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DialogHelpCategory.newInstance().show(mainActivity.getSupportFragmentManager(), "help_category");
            }
        });

        // Both animations are loaded once per setButtons call and shared by every later click on
        // the dictionary button.
        final Animation animationSlideDown = AnimationUtils.loadAnimation(context, R.anim.slide_down);
        final Animation animationSlideUp = AnimationUtils.loadAnimation(context, R.anim.slide_up);

        recyclerView = viewGroup.findViewById(R.id.recycler_drawer);
        // The list is hidden only when the slide-up ends, so it stays visible while it animates
        // out. The help button reappears at that moment.
        animationSlideUp.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                recyclerView.setVisibility(View.GONE);
                buttonHelpCategory.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        final ConstraintLayout buttonDictionary = viewGroup.findViewById(R.id.button_dictionary);
        final ImageView dictionaryIcon = buttonDictionary.findViewById(R.id.button_dictionary_icon);
        final LinearLayout linearLayout = viewGroup.findViewById(R.id.linear_layout);
        buttonDictionary.setOnClickListener(new View.OnClickListener() {
            //Button recherche + categories sur le menu latéral
            @Override
            public void onClick(View v) {

                recyclerView = viewGroup.findViewById(R.id.recycler_drawer);

                ConstraintLayout.LayoutParams layoutParams =  (ConstraintLayout.LayoutParams) linearLayout.getLayoutParams();

                // Collapse branch: the header returns to a square ratio, and its bottom is pinned
                // again to the top of the list.
                if (isRecyclerViewVisible) {
                    layoutParams.dimensionRatio = "3:3";

                    ConstraintSet constraintSet = new ConstraintSet();
                    constraintSet.clone((ConstraintLayout) linearLayout.getParent());
                    constraintSet.connect(R.id.linear_layout, ConstraintSet.BOTTOM, R.id.recycler_drawer, ConstraintSet.TOP);
                    constraintSet.applyTo((ConstraintLayout) linearLayout.getParent());

                    recyclerView.startAnimation(animationSlideUp);
                    isRecyclerViewVisible = false;
                    button_favorite.setVisibility(View.VISIBLE);
                    button_add_form.setVisibility(View.VISIBLE);
                    small_button_favorite.setVisibility(View.GONE);
                    small_button_add_form.setVisibility(View.GONE);
                    dictionaryIcon.setImageResource(R.drawable.closed_book);

                } else {
                    // Expand branch: with ratio 3:1 the header is a third as tall as it is wide.
                    // Clearing its bottom constraint lets it keep that height instead of
                    // stretching down to the list.
                    layoutParams.dimensionRatio = "3:1";

                    ConstraintSet constraintSet = new ConstraintSet();
                    constraintSet.clone((ConstraintLayout) linearLayout.getParent());
                    constraintSet.clear(linearLayout.getId(), ConstraintSet.BOTTOM);
                    constraintSet.applyTo((ConstraintLayout) linearLayout.getParent());

                    recyclerView.startAnimation(animationSlideDown);
                    isRecyclerViewVisible = true;
                    // Unlike the collapse branch, the list is made visible at once so the
                    // slide-down can be seen.
                    recyclerView.setVisibility(View.VISIBLE);
                    buttonHelpCategory.setVisibility(View.GONE);
                    button_favorite.setVisibility(View.GONE);
                    button_add_form.setVisibility(View.GONE);
                    small_button_favorite.setVisibility(View.VISIBLE);
                    small_button_add_form.setVisibility(View.VISIBLE);
                    dictionaryIcon.setImageResource(R.drawable.opened_book);
                }
                // Setting the edited params again makes the new dimension ratio take effect on the
                // next layout pass.
                linearLayout.setLayoutParams(layoutParams);

            }
        });
    }

    public void hideAvatar()
    {
        // Only visibility changes; the avatar keeps its image and click listener.
        viewGroup.findViewById(R.id.avatar).setVisibility(View.GONE);
    }

    public void showAvatar()
    {
        viewGroup.findViewById(R.id.avatar).setVisibility(View.VISIBLE);
    }

    /**
     * Picks a default head drawable by sex and by MainActivity's default tag, which setDefaultTag
     * updates first. It returns the resource entry name, not the id, so the result can be stored
     * in preferences and resolved again with getIdentifier. For a male person with tag "kids" the
     * result is "headboy"; any other tag gives "headman". setProfile calls it only with a non-null
     * person.
     */
    private String getProfileWithAge(Person person) {
        // setDefaultTag receives the argument as passed, before the fallback to the current person
        // below.
        mainActivity.setDefaultTag(person);
        if(person == null) {
            person = Person.currentPerson;
        }

        int imageId;
        if(person.isMale()) {
            if (mainActivity.getDefaultTag().equals("kids")) {
                imageId = R.drawable.headboy;
            } else {
                imageId = R.drawable.headman;
            }
        } else {
            if (mainActivity.getDefaultTag().equals("kids")) {
                imageId = R.drawable.headgirl;
            } else {
                imageId = R.drawable.headwoman;
            }
        }

        return context.getResources().getResourceEntryName(imageId);
    }

    public void displayDrawerInfo()
    {

        ImageView moodButton = viewGroup.findViewById(R.id.button_mood);
        TextView nameDrawer = viewGroup.findViewById(R.id.name_drawer);

        if (Person.currentPerson !=null)
        {
            nameDrawer.setText(Person.currentPerson.getFirstName()+" " +Person.currentPerson.getName());
            moodButton.setVisibility(View.VISIBLE);
            // The name opens the edition of the current profile.
            nameDrawer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogManageProfile.newInstance().show(mainActivity.getSupportFragmentManager(), "manage_profile");
                }
            });

        }
        else
        {
            nameDrawer.setText("");
            moodButton.setVisibility(View.GONE);
            // Removing the listener stops a name tap from opening the profile dialog when nobody
            // is signed in.
            nameDrawer.setOnClickListener(null);

        }
    }

    /**
     * In these overloads a null icon means the drawer's own avatar view, and a null person means
     * Person.currentPerson.
     */
    public void setProfile(boolean setEditable)
    {
        setProfile(null, null, setEditable);
    }

    public void setProfile(ProfileIcon profileIcon, boolean setEditable)
    {
        setProfile(profileIcon, null, setEditable);
    }

    public void setProfile(Person person, boolean setEditable)
    {
        setProfile(null, person, setEditable);
    }

    /**
     * Draws the stored avatar of a person into profileIcon. A stored name that resolves to a
     * drawable is shown on a round background. A value that matches no drawable is treated as a
     * URI and shown in full. With no person at all, the default avatar is shown.
     */
    public void setProfile(ProfileIcon profileIcon, Person person, boolean setEditable) {
        if(profileIcon == null) {
            profileIcon = viewGroup.findViewById(R.id.avatar);
        }
        if(person == null) {
            person = Person.currentPerson;
        }

        // getPreferences returns the activity's own private file, and saveAvatar uses the same
        // call, so the keys written there are the ones read here.
        final SharedPreferences prefs = mainActivity.getPreferences(Context.MODE_PRIVATE);

        if(person != null) {

            final String avatarUri = prefs.getString("AVATAR" + person.getId(), null);

            // On first display, a name is chosen and saved for this person. saveAvatar shows it in
            // the drawer, and the second pass here finds the stored value for the given icon.
            if (avatarUri == null) {
                // Set to default, with age and sex choice for missing
                if(person.getIconResourceName() != null)
                    saveAvatar(person.getIconResourceName(), person);
                else
                    saveAvatar(this.getProfileWithAge(person), person);
                // This second pass finds the value just saved, because saveAvatar always stores a
                // non-null name here. It passes false, and the outer call still applies its own
                // setEditable when the recursion returns.
                setProfile(profileIcon, person, false);
            } else {
                // Check if not default
                int resId = context.getResources().getIdentifier(avatarUri, "drawable", context.getPackageName());

                // A stored avatar_default is replaced by the age and sex default. For example, an
                // icon name of "avatar_default" is saved on the first pass and resolves to
                // avatar_default on the second. On the third pass it has been swapped for a head
                // drawable, which ends the recursion.
                if (resId == R.drawable.avatar_default) {
                    saveAvatar(this.getProfileWithAge(person), person);
                    setProfile(profileIcon, person, false);
                } else if (resId == 0) {
                    profileIcon.setProfileIconFull(Uri.parse(avatarUri));
                } else {
                    profileIcon.setProfileIconWithRoundBackground(resId);
                }
            }
        } else {
            profileIcon.setProfileIconWithRoundBackground(R.drawable.avatar_default);
        }

        if(setEditable) {
            this.setEditableProfile(profileIcon);
        }
    }

    /**
     * The signed-in person is checked at click time, so an icon made editable before login leads
     * to the connection flow instead of the avatar dialog.
     */
    public void setEditableProfile(ProfileIcon profileIcon) {
        profileIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v){
                if (Person.currentPerson != null) {
                    DialogChangeAvatar avatarDialog = new DialogChangeAvatar(DrawerUtility.this, false, null);
                    avatarDialog.show(mainActivity.getSupportFragmentManager(), "change_avatar");
                } else
                    mainActivity.connection(v);
            }
        });
    }

    public void saveAvatar(String fileNameOrUri) {
        saveAvatar(fileNameOrUri, null);
    }

    /**
     * Stores a new avatar value for a person, by default the current one, and then redraws the
     * drawer avatar. The previous value is parsed as a URI, and a file at its path is deleted only
     * if one exists.
     */
    public void saveAvatar(String fileNameOrUri, Person person) {
        if (person==null)
            person = Person.currentPerson;

        final SharedPreferences prefs = mainActivity.getPreferences(Context.MODE_PRIVATE);

        // Delete previous avatar path if it exists, no matter if it's an uri or a drawable id.
        final String previousAvatarPath = prefs.getString("AVATAR" + person.getId(), null);
        if(previousAvatarPath != null) {
            // delete path before updating
            File avatarFile = new File(Uri.parse(previousAvatarPath).getPath());

            if(avatarFile.exists()) {
                avatarFile.delete();
            }
        }

        prefs.edit().putString("AVATAR" + person.getId(), fileNameOrUri).apply();

        if(person != null) {
            // The value is also kept on the person object, which setProfile reads when the
            // preference entry is missing.
            person.setIconResourceName(fileNameOrUri);
        }

        // set the new one
        this.setProfile(person, true);
    }

    public void initializeAvatar() {
    }

}
