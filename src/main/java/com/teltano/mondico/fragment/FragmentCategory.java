/*
 * Shows a three-column grid of picture cards in one of two modes. When a "CATEGORY" argument is
 * present, it loads that category, adds one coloured trapezoid tab per subcategory, and each tab
 * selection refills the shared listCard and rebuilds the adapter. Without arguments, it shows the
 * current person's liked cards read from the database, with no tabs. Hidden cards are filtered out
 * of every reload unless hide mode is on. Leaving hide mode stores one SessionCard per card the
 * adapter reports as changed, then reloads without hidden cards and rechecks the "all hidden"
 * notice.
 */
package com.teltano.mondico.fragment;

import android.content.res.Resources;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.teltano.mondico.MainActivity;
import com.teltano.mondico.R;
import com.teltano.mondico.TrapezoidView;
import com.teltano.mondico.adapter.RecyclerCategoryAdapter;
import com.teltano.mondico.dao.ExtractorCard;
import com.teltano.mondico.model.Card;
import com.teltano.mondico.model.Category;
import com.teltano.mondico.model.SessionCard;
import com.teltano.stimart.common.models.Person;
import com.dynseolibrary.tools.Tools;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class FragmentCategory extends Fragment {

    /**
     * Holds the cards of the current selection, hidden ones included; the tab listener clears and
     * refills this same list, and filtered copies are what usually reach the adapter.
     */
    private ArrayList<Card> listCard;
    /**
     * Colours indexed by tab position, so tab i and its grid background use listColor[i]; there
     * must be at least as many colours as subcategories.
     */
    private int[] listColor;
    private RecyclerView recyclerView;
    /**
     * Written just before setTrapezoidBackground is called, which reads it instead of taking a
     * colour parameter.
     */
    private int color;
    private Category category ;
    /**
     * Resource names of the subcategories, where "all" and "perso" are treated specially by the
     * tab listener and checkAllHidden.
     */
    private String[] listSubCategory;
    /**
     * Stays null until a tab is selected, and checkAllHidden dereferences it in category mode.
     */
    private String selectedSubCategory;
    /**
     * Index of the selected tab; stays 0 in favourites mode because no tabs exist there.
     */
    private int selectedPosition;
    private TextView allHidden;
    private MainActivity mainActivity;
    private TextView exitHideModeButton;
    private boolean hideModeEnabled;
    /**
     * Replaced on every loadAdapter call, so the exit button reads the changed cards from the
     * latest adapter.
     */
    private RecyclerCategoryAdapter adapter;

    public FragmentCategory() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_category, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Assumes the host activity is MainActivity.
        mainActivity = ((MainActivity) getActivity());
        listCard = new ArrayList<>();

        Resources res = getResources();

        //find view by id
        TabLayout tabs = view.findViewById(R.id.tab_layout);
        TextView noLikedCardText = view.findViewById(R.id.no_liked_card_text);
        TextView noCardText = view.findViewById(R.id.no_card_text);
        ImageView quitButton = view.findViewById(R.id.quit_button);
        allHidden = view.findViewById(R.id.all_hidden_text);
        noLikedCardText.setVisibility(View.GONE);

        //complete text by adding picture
        SpannableStringBuilder ssb = new SpannableStringBuilder(noLikedCardText.getText());
        // The heart icon replaces the text's last character and is sized at twice the line height,
        // so the text needs at least one character.
        Drawable d = getContext().getResources().getDrawable(R.drawable.icon_heart);
        d.setBounds(0, 0, 2*(noLikedCardText.getLineHeight()), 2*(noLikedCardText.getLineHeight()));
        ImageSpan span = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
        ssb.setSpan(span, ssb.length()-1, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        noLikedCardText.setText(ssb, TextView.BufferType.SPANNABLE);

        recyclerView = view.findViewById(R.id.recycler_view);
        listColor = getContext().getResources().getIntArray(R.array.array_subcategories);

        allHidden.getBackground().setColorFilter(getResources().getColor(R.color.actionbar_color), PorterDuff.Mode.SRC_ATOP);
        allHidden.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        allHidden.setVisibility(View.GONE);
                        hideMode();
                    }
                }
        );

        quitButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mainActivity.buttonQuit();
                    }
                }
        );


        // The presence of arguments selects category mode; otherwise the fragment shows
        // favourites.
        if (this.getArguments() != null) {
            String categoryName = this.getArguments().getString("CATEGORY");
            // The cards show what is stored: like, caption, hide state and personal cards may have
            // changed elsewhere, for example from the favourites.
            mainActivity.reloadListData();
            category = Category.getCategory(categoryName);
            mainActivity.setTextToolBar(category.getName());
            listCard = category.getAllCard();

            quitButton.setVisibility(View.GONE);

            //hide no liked pictures tooltip
            mainActivity.checkHideTuto();

            // Looks up the array named "subcat_" plus the category name, so a category "x" needs
            // an array resource "subcat_x".
            int arrayResourceId = res.getIdentifier("subcat_" + categoryName, "array", view.getContext().getPackageName());
            listSubCategory = res.getStringArray(arrayResourceId);

            //for each subcategory create a tabLayout
            tabs.addOnTabSelectedListener(new OnSubCategorySelectedListener());
            for (int i = 0; i < listSubCategory.length; i++){
                // Must be set before setTrapezoidBackground, which reads this field.
                color = listColor[i];
                // Each subcategory name must also exist as a string resource for the tab label.
                int stringId = getResources().getIdentifier(listSubCategory[i], "string", getContext().getPackageName());
                TabLayout.Tab tab = tabs.newTab();
                setTrapezoidBackground(tab);
                tab.setText(getResources().getString(stringId));
                // The index stored here is read back in onTabSelected to pick the subcategory and
                // colour.
                tab.setTag(i);
                tabs.addTab(tab);
                if (i==0){
                    tabs.selectTab(tab);
                }
            }

            //show a textView if there is no card in category
            if (listCard.size()==0){
                noCardText.setVisibility(View.VISIBLE);
            }
        }
        else {
            mainActivity.setTextToolBar("Vos favoris");
            ExtractorCard extractor = new ExtractorCard(getContext());
            extractor.open();
            // Requires Person.currentPerson to be set; the cards come straight from the database.
            listCard = extractor.getListCardsLikedByIdPerson(Person.currentPerson.getId());
            extractor.close();

            //if it's a "liked" fragment, show a textView to guide user
            quitButton.setVisibility(View.VISIBLE);
            if (listCard.size() == 0) {
                noLikedCardText.setVisibility(View.VISIBLE);
            }
        }

        // Runs in both modes; in category mode it replaces the adapter built by the first tab
        // selection, using the colour of tab 0 and hiding hidden cards.
        loadAdapter(listCardWithoutHiddenCard(listCard), listColor[0]);

        //hide mode layout
        exitHideModeButton = view.findViewById(R.id.exitHideMode);
        Drawable drawable = getResources().getDrawable(R.drawable.textview_background_shape);
        int drawableColor = getResources().getColor(R.color.actionbar_color);
        // BlendModeColorFilter exists only from Q, so older versions use the PorterDuff overload
        // with the same SRC_IN tint.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            drawable.setColorFilter(new BlendModeColorFilter(drawableColor, BlendMode.SRC_IN));
        }
        else {
            drawable.setColorFilter(drawableColor, PorterDuff.Mode.SRC_IN);
        }
        exitHideModeButton.setBackgroundDrawable(drawable);
        int px = Math.round(getResources().getDimension(R.dimen.dp20));
        exitHideModeButton.setPadding(px,px,px,px);
        exitHideModeButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Cleared first so later tab selections filter hidden cards again.
                        hideModeEnabled = false;
                        // Only the cards whose visibility was toggled in the current adapter are
                        // written.
                        List<Card> cards = adapter.getCardToUpdateVisibility();
                        // One open/close pair surrounds the whole loop instead of one per card.
                        mainActivity.getExtractorCard().open();
                        for (Card card : cards) {
                            Date date = new Date();
                            int clickTime = (int) System.currentTimeMillis();
                            int idCard = card.getId();
                            int idSession = mainActivity.getCurrentSession().getSessionId();
                            boolean like = card.getLike();
                            String caption = card.getCaption();
                            boolean hide = card.getHide();

                            SessionCard sc = null;
                            //default cards
                            if (card.uriIsNull()) {
                                sc = new SessionCard(-1, idSession, idCard, -1, clickTime, like, caption, date, hide);
                            }
                            //personal cards
                            else {
                                sc = new SessionCard(-1, idSession, -1, idCard, clickTime, like, caption, date, hide);
                            }
                            mainActivity.getExtractorCard().insertSessionCard(sc);
                        }
                        mainActivity.getExtractorCard().close();
                        exitHideModeButton.setVisibility(View.GONE);
                        // Reloads with the selected tab's colour; hidden cards are now dropped
                        // from the grid.
                        loadAdapter(listCardWithoutHiddenCard(listCard), listColor[selectedPosition]);
                        Tools.showToastBackgroundWhite(getContext(), getResources().getString(R.string.hideModeOff));
                        // Runs after the hide flags were saved, so the notice reflects the new
                        // state.
                        checkAllHidden();
                    }
                }
        );
    }

    // Shows the "all hidden" text when every card of the current selection is hidden
    private void checkAllHidden() {
        ArrayList<Card> listToCheck;
        // Category mode recounts from the category by selectedSubCategory, independent of
        // listCard; favourites mode counts listCard itself.
        if (getArguments() != null) {
            if (selectedSubCategory.equals("all")){
                listToCheck = category.getAllCard();
            }
            else if (selectedSubCategory.equals("perso")){
                listToCheck = (ArrayList<Card>) category.getListCardPerso();
            }
            else {
                listToCheck = (ArrayList<Card>) category.getSubCategoryByName(selectedSubCategory).getListCardDefault();
            }
        }
        else {
            listToCheck = listCard;
        }

        int nbCardHide = 0;
        for (int i = 0; i < listToCheck.size(); i++) {
            if (listToCheck.get(i).getHide()){
                nbCardHide++;
            }
        }

        // The empty check keeps the notice hidden for a list with no cards; for example, 3 cards
        // with 3 hidden show it, 3 with 2 hidden do not.
        if (listToCheck.size()!=0 && listToCheck.size()==nbCardHide) {
            allHidden.setVisibility(View.VISIBLE);
        }
        else {
            allHidden.setVisibility(View.GONE);
        }
    }

    /**
     * Uses the colour field set by the caller; the outline provider lets the elevation shadow
     * follow the trapezoid shape.
     */
    private void setTrapezoidBackground(@NonNull TabLayout.Tab tab) {
        TrapezoidView trapezoidView = new TrapezoidView(getContext(), color);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            tab.view.setBackground(trapezoidView.getTrapezoid());
        }
        else {
            tab.view.setBackgroundDrawable(trapezoidView.getTrapezoid());
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            tab.view.setOutlineProvider(trapezoidView.getOutlineProvider());
        }
    }

    /**
     * Builds a new list in the original order and leaves the input untouched.
     */
    private ArrayList<Card> listCardWithoutHiddenCard(List<Card> listCard) {
        ArrayList<Card> tmpListCard = new ArrayList<>();
        for (Card card : listCard) {
            if (!card.getHide()){
                tmpListCard.add(card);
            }
        }
        return tmpListCard;
    }


    /**
     * Builds a fresh adapter each time rather than updating the old one, so per-adapter state such
     * as pending visibility changes is dropped.
     */
    public void loadAdapter(ArrayList<Card> listCards, int bgColor){
        //width of the screen is needed to calculate size of the pictures
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Item width is a third of the screen minus 60 px; for example, 1080 px wide gives 300 px,
        // matching the 3 grid columns set below.
        adapter = new RecyclerCategoryAdapter(listCards, bgColor, (displayMetrics.widthPixels/3)-60,15,this, Glide.with(this));
        recyclerView.setAdapter(adapter);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 3);
        recyclerView.setLayoutManager(gridLayoutManager);
    }

    /**
     * Calling it again while already enabled does nothing; on enabling, the full listCard, hidden
     * cards included, is shown so cards can be unhidden.
     */
    public void hideMode() {
        if (!hideModeEnabled) {
            hideModeEnabled = true;
            exitHideModeButton.setVisibility(View.VISIBLE);
            Tools.showToastBackgroundWhite(getContext(), getResources().getString(R.string.hideModeOn));
            loadAdapter(listCard,listColor[selectedPosition]);
        }
    }

    public boolean isHideModeEnabled() {
        return hideModeEnabled;
    }

    private class OnSubCategorySelectedListener implements TabLayout.OnTabSelectedListener {

        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Raises the selected tab by 8 dp, and onTabUnselected drops it back to 0, so only
                // the current tab casts a shadow.
                tab.view.setElevation(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,8,getResources().getDisplayMetrics()));
            }
            int position = (int) tab.getTag();
            selectedPosition = position;
            selectedSubCategory = listSubCategory[position];
            // listCard is shared with the rest of the fragment, so it is cleared and refilled in
            // place rather than replaced.
            listCard.clear();

            // Reads from the category directly, so calling it before the refill does not affect
            // its result.
            checkAllHidden();
            //need the list of all picture (default and personal) for "all" tab layout
            if (selectedSubCategory.equals("all")){
                listCard.addAll(category.getAllCard());
            }
            //need the list of all personal picture for "perso" tab layout
            else if (selectedSubCategory.equals("perso")) {
                listCard.addAll(category.getListCardPerso());
            }
            else {
                listCard.addAll(category.getSubCategoryByName(selectedSubCategory).getListCardDefault());
            }
            int bgColor = listColor[position];
            recyclerView.setBackgroundColor(bgColor);
            // Sorted after filling so every tab shows its cards in Category.ALPHABETICAL_ORDER.
            Collections.sort(listCard, Category.ALPHABETICAL_ORDER);
            // In hide mode hidden cards stay visible so they can be toggled; otherwise a filtered
            // copy is shown.
            if (hideModeEnabled) {
                loadAdapter(listCard,bgColor);
            } else {
                loadAdapter(listCardWithoutHiddenCard(listCard), bgColor);
            }
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                tab.view.setElevation(0);
            }
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {

        }

    }
}
