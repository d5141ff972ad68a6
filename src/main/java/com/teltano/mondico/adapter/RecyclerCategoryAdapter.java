/*
 * Shows a list of cards as square tiles, loading each image with Glide and showing the like,
 * caption and hidden overlays from the card's flags. A tap does one of two things. While the
 * owning category fragment is in hide mode, it flips the card's hide flag and collects the card
 * for a later visibility update. Otherwise it opens a full-view browser fragment at the tapped
 * position and gives the activity a new session card. A long press calls the fragment's
 * hideMode().
 */
package com.teltano.mondico.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestManager;
import com.teltano.mondico.MainActivity;
import com.teltano.mondico.R;
import com.teltano.mondico.fragment.FragmentBigViewBrowser;
import com.teltano.mondico.fragment.FragmentCategory;
import com.teltano.mondico.model.Card;
import com.teltano.mondico.model.SessionCard;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RecyclerCategoryAdapter extends RecyclerView.Adapter<RecyclerCategoryAdapter.Holder> {

    /**
     * Shared by reference with the caller, so the setHide calls below change the caller's cards,
     * and the same list is passed whole to the browser fragment.
     */
    private ArrayList<Card> cardSet;
    /**
     * Created only when hide mode was on at construction and null otherwise. Each tap adds or
     * removes a card, so a card tapped twice leaves the list again.
     */
    private List<Card> cardToUpdateVisibility;
    private MainActivity mainActivity;
    /**
     * margin and imageSize are applied to every tile; color is only passed on to the browser
     * fragment.
     */
    private int margin;
    private int imageSize;
    private int color;

    private RequestManager glide;
    private FragmentCategory fragmentCategory;

    public RecyclerCategoryAdapter(ArrayList<Card> cardSet, int color, int imageSize, int margin, FragmentCategory fragmentCategory, RequestManager glide) {
        this.cardSet = cardSet;
        this.color = color;
        this.imageSize = imageSize;
        this.margin = margin;
        this.fragmentCategory = fragmentCategory;
        if(fragmentCategory.isHideModeEnabled())
            cardToUpdateVisibility = new ArrayList<>();
        this.glide = glide;
        // The fragment must be attached to a MainActivity when the adapter is built, or this cast
        // fails.
        this.mainActivity = (MainActivity) fragmentCategory.getActivity();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the item view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.model_card, parent, false);
        return new RecyclerCategoryAdapter.Holder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final Holder holder, final int position) {
        Context context = holder.itemView.getContext();
        // Holders are recycled, so visibility and layout params are reset on every bind rather
        // than trusting the previous card's state.
        holder.itemView.setVisibility(View.VISIBLE);
        holder.itemView.setLayoutParams(new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT));

        // The cast requires card_view's parent in model_card to be a RelativeLayout; equal width
        // and height make every tile square.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.cardView.getLayoutParams();
        layoutParams.width = imageSize;
        layoutParams.height = imageSize;
        layoutParams.setMargins(margin, margin, margin, margin);
        holder.cardView.setLayoutParams(layoutParams);

        // uriIsNull decides which of the card's two image lookups feeds Glide.
        if (cardSet.get(position).uriIsNull()) {
            glide.load(cardSet.get(position).getImageId(context)).into(holder.image);
        } else {
            glide.load(cardSet.get(position).getImageIdFromURI(context)).into(holder.image);
        }
        holder.image.requestLayout();

        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener uses the position captured at bind time and reads hide mode at
                // click time.
                if (fragmentCategory.isHideModeEnabled()) {
                    //toggle the card's presence in the list of cards to update
                    if (cardToUpdateVisibility.contains(cardSet.get(position)))
                        cardToUpdateVisibility.remove(cardSet.get(position));
                    else
                        cardToUpdateVisibility.add(cardSet.get(position));

                    // The overlay is set from the old flag before it is flipped below, so a hidden
                    // card loses its overlay as it becomes unhidden.
                    if (cardSet.get(position).getHide())
                        holder.hideLayout.setVisibility(View.GONE);
                    else
                        holder.hideLayout.setVisibility(View.VISIBLE);
                    cardSet.get(position).setHide(!cardSet.get(position).getHide());
                } else {
                    // These keys must match the ones FragmentBigViewBrowser reads from its
                    // arguments.
                    Bundle fragmentArgs = new Bundle();
                    fragmentArgs.putParcelableArrayList("CARDSET", cardSet);
                    fragmentArgs.putInt("POSITION", position);//give the position of the image the user want to see (as argument)
                    fragmentArgs.putInt("COLOR", color);
                    FragmentBigViewBrowser fragmentBigViewBrowser = new FragmentBigViewBrowser();
                    fragmentBigViewBrowser.setArguments(fragmentArgs); //Adding arguments to fragment
                    FragmentTransaction transaction = mainActivity.fragmentManager.beginTransaction();
                    // Adding to the back stack lets Back return to this category grid.
                    transaction.addToBackStack(null);
                    transaction.replace(R.id.fragment_main, fragmentBigViewBrowser).commit();
                    // The cast keeps only the low 32 bits of the millisecond clock, so this value
                    // can be negative. The tapped card's id goes in the slot matching whether it
                    // has a URI; the other slot gets -1.
                    Card tapped = cardSet.get(position);
                    SessionCard sessionCard = new SessionCard(-1,
                            mainActivity.getCurrentSession().getSessionId(),
                            tapped.uriIsNull() ? tapped.getId() : -1, tapped.uriIsNull() ? -1 : tapped.getId(),
                            (int)System.currentTimeMillis(),
                            cardSet.get(position).getLike(), cardSet.get(position).getCaption(),
                            new Date(), cardSet.get(position).getHide());
                    // The session card is only handed to the activity here; nothing is written to
                    // a database in this adapter.
                    mainActivity.setCurrentSessionCard(sessionCard);
                }
            }
        });

        // Returning true consumes the long press, so no click is also delivered.
        holder.image.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                fragmentCategory.hideMode();
                return true;
            }
        });

        // Each overlay needs both branches because a recycled holder may still show the previous
        // card's state.
        if (!cardSet.get(position).getLike())
            holder.like.setVisibility(View.GONE);
        else
            holder.like.setVisibility(View.VISIBLE);

        if (!cardSet.get(position).captionExist())
            holder.caption.setVisibility(View.GONE);
        else
            holder.caption.setVisibility(View.VISIBLE);

        if (cardSet.get(position).getHide())
            holder.hideLayout.setVisibility(View.VISIBLE);
        else
            holder.hideLayout.setVisibility(View.GONE);

        String text = cardSet.get(position).getText();
        holder.text.setText(text);
    }

    @Override
    public int getItemCount() {
        return cardSet.size();
    }

    /**
     * Looks up the child views once per inflated layout so binding does not search the view tree
     * again.
     */
    public static class Holder extends RecyclerView.ViewHolder {
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(0, 0);
        public ImageView image;
        public RelativeLayout relativeLayout;
        public ImageView like;
        public TextView text;
        public ImageView caption;
        public CardView cardView;
        public FrameLayout hideLayout;

        public Holder(View layout) {
            super(layout);
            image = layout.findViewById(R.id.fragment_image);
            relativeLayout = layout.findViewById(R.id.model_card);
            like = layout.findViewById(R.id.image_like);
            text = layout.findViewById(R.id.text_recycler);
            caption = layout.findViewById(R.id.image_caption);
            cardView = layout.findViewById(R.id.card_view);
            hideLayout = layout.findViewById(R.id.hide_layout);
        }
    }

    /**
     * Returns null when hide mode was off at construction.
     */
    public List<Card> getCardToUpdateVisibility() {
        return cardToUpdateVisibility;
    }
}
