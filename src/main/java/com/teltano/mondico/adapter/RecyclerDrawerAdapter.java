/*
 * Fills the navigation drawer with one icon and label per category, finding both resources by
 * naming convention from the category's mnemonic. When the adapter is clickable, a tap opens a
 * category fragment for that mnemonic, closes the drawers and updates the activity's top button.
 * When it is not clickable, a tap goes to the activity's connection handler instead. The listener
 * reads isClickable at click time, so setClickable takes effect without rebinding.
 */
package com.teltano.mondico.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.teltano.mondico.MainActivity;
import com.teltano.mondico.R;
import com.teltano.mondico.fragment.FragmentCategory;
import com.teltano.mondico.model.Category;

import java.util.List;

public class RecyclerDrawerAdapter extends RecyclerView.Adapter<RecyclerDrawerAdapter.Holder> {

    private List<Category> listCategory;
    private boolean isClickable;
    private Context context;
    private MainActivity mainActivity;

    /**
     * The context is cast to MainActivity here and to Activity when binding, so it must be a
     * MainActivity.
     */
    public RecyclerDrawerAdapter(Context context, List<Category> listCategory, boolean isClickable) {
        this.context = context;
        this.listCategory = listCategory;
        this.isClickable = isClickable;
        mainActivity = (MainActivity) context;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.model_drawer_icon, parent, false);
        return new RecyclerDrawerAdapter.Holder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        final Activity activity = (Activity) context;
        final Resources resources = context.getResources();
        // The mnemonic builds resource names: for example, "food" looks up the string
        // category_food and the drawable icon_food. Each category needs both resources, since
        // getIdentifier returns 0 when a name is missing.
        final String categoryMnemonic = listCategory.get(position).getMnemonic();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        holder.description.setText(resources.getIdentifier("category_" + categoryMnemonic, "string", context.getPackageName()));

        holder.icon.setImageResource(resources.getIdentifier("icon_" + categoryMnemonic, "drawable", context.getPackageName()));

        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isClickable) {
                    Bundle fragmentArgs= new Bundle();
                    // FragmentCategory receives the mnemonic, not the Category object, under the
                    // key CATEGORY.
                    fragmentArgs.putString("CATEGORY", categoryMnemonic);
                    FragmentCategory fragmentCategory= new FragmentCategory();
                    fragmentCategory.setArguments(fragmentArgs);
                    FragmentTransaction transaction = mainActivity.fragmentManager.beginTransaction();
                    // Adding to the back stack lets Back return to the previous screen after
                    // picking a category.
                    transaction.addToBackStack(null);
                    transaction.replace(R.id.fragment_main, fragmentCategory).commit();
                    mainActivity.closeDrawers();
                    mainActivity.setQuitOrHomeButton(1);
                }
                else {
                    mainActivity.connection(view);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return listCategory.size();
    }

    public static class Holder extends RecyclerView.ViewHolder {
        public ImageView icon;
        public TextView description;
        public ConstraintLayout layout;

        public Holder(View layout) {
            super(layout);
            // The cast requires the root of model_drawer_icon to be a ConstraintLayout, because
            // the whole row takes the click.
            this.layout = (ConstraintLayout) layout;
            this.icon = layout.findViewById(R.id.icon_model);
            this.description = layout.findViewById(R.id.description_model);
        }
    }

    public void setClickable(boolean clickable) {
        isClickable = clickable;
    }

}
