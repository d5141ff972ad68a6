/*
 * Lets the user swipe through a list of cards, one full-screen FragmentBigView per page. The list,
 * the starting index and the background colour come from the arguments CARDSET, POSITION and
 * COLOR. The adapter builds each page on demand with its card and the shared colour, and the pager
 * opens on the starting index.
 */
package com.teltano.mondico.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.teltano.mondico.R;
import com.teltano.mondico.model.Card;

import java.util.ArrayList;

public class FragmentBigViewBrowser extends Fragment {

    private ArrayList<Card> cardSet;
    private ViewPager2 pager;


    public FragmentBigViewBrowser() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_big_view_browser, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle args = getArguments();
        // The code requires arguments; there is no null check before getParcelableArrayList.
        cardSet = args.getParcelableArrayList("CARDSET");
        int position = args.getInt("POSITION");
        final int color = args.getInt("COLOR");

        // The page count follows cardSet.size(), and every page gets the same colour.
        FragmentStateAdapter pagerAdapter = new FragmentStateAdapter(this) {
            @Override
            public Fragment createFragment(int i) {
                FragmentBigView fragment = new FragmentBigView();
                Bundle args = new Bundle();
                args.putParcelable("CARD", cardSet.get(i));
                args.putInt("COLOR", color);
                fragment.setArguments(args);
                return fragment;
            }

            @Override
            public int getItemCount() {
                return cardSet.size();
            }
        } ;


        pager = view.findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        // Passing false jumps straight to the chosen card without scrolling through the earlier
        // pages.
        pager.setCurrentItem(position, false);

    }

}
