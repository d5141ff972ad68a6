/*
 * Shows one card full screen (image, text, category icon, background colour) with controls to hear
 * the text, like it, edit its caption, modify it or delete it. onViewCreated reads the card and
 * colour from the arguments, sizes the card frame once layout is known, starts the speech engine
 * and builds a SessionCard snapshot of the visit. Like and caption changes are applied to the card
 * object in memory. onStop copies them into the session record and inserts it through the
 * activity's extractor, unless the card was deleted: dialogDelete sets checkRemove so no record is
 * written. Each database use is wrapped in open and close on the extractor.
 */
package com.teltano.mondico.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.teltano.mondico.MainActivity;
import com.teltano.mondico.R;
import com.teltano.mondico.model.Card;
import com.teltano.mondico.model.SessionCard;
import com.teltano.stimart.common.models.Person;

import java.util.Date;
import java.util.Locale;

public class FragmentBigView extends Fragment {

    private final String TAG = "FragmentBigView";

    /**
     * The card shown; like and caption edits change this object, and onStop reads it back.
     */
    private Card card;
    /**
     * Built at the end of onViewCreated and completed and stored in onStop, so onStop relies on
     * onViewCreated having run.
     */
    private SessionCard sessionCard;
    private TextToSpeech textToSpeech;
    private MainActivity mainActivity;
    /**
     * Caption dialog state: 0 means no caption (button reads write), 1 means a caption exists
     * (button reads edit), 2 means editing (button reads save). color is the page background taken
     * from the arguments.
     */
    private int checkCaptionEdit = 0, color;
    /**
     * Set only after a deletion, so that onStop skips the session insert.
     */
    private boolean checkRemove = false;

    public FragmentBigView() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_big_view, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final ImageView imageBig = view.findViewById(R.id.big_image);
        final CardView cardViewBig = view.findViewById(R.id.card_big_view);

        ConstraintLayout layout  = view.findViewById(R.id.fragment_big_view);
        TextView textView = view.findViewById(R.id.fragment_main_text);
        ImageView speaker = view.findViewById(R.id.icon_speaker);
        ImageView buttonBackToScrollView = view.findViewById(R.id.button_quit_big_view);
        // The fragment assumes its host is MainActivity; the cast fails under any other activity.
        mainActivity = ((MainActivity) getActivity());

        Bundle args = getArguments();

        // Without arguments card stays null and the code below dereferences it, so callers must
        // always pass CARD.
        if (args != null){

            card = args.getParcelable("CARD");
            color = args.getInt("COLOR");
        }

        Log.d(TAG," \nText : " + card.getText() + " \nDate : " + card.getCreationDate() + "\nCaption : " + card.getCaption() +
                "\nLike : " + card.getLike() + "\nHide : " + card.getHide() + "\nPerson id : " + card.getPersonId());


        // Built-in cards carry a drawable resource; user cards carry a URI that is decoded into a
        // bitmap.
        if (card.uriIsNull()){ //Si l'image n'est pas un Bitmap
            imageBig.setImageResource(card.getImageId(view.getContext()));
        }else{
            imageBig.setImageBitmap(card.getImageIdFromURI(view.getContext()));
        }
        mainActivity.setTextToolBar(card.getCategory().getName());
        layout.setBackgroundColor(color);


        //Main image parameter for preventing different form
        ViewTreeObserver viewTreeObserver = imageBig.getViewTreeObserver();

        // Sizes are read only after layout, when the image has real dimensions; the listener
        // removes itself so the resize runs once.
        viewTreeObserver.addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The removal call exists only from Jelly Bean, so on older systems the
                    // listener stays and runs on every layout pass.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        imageBig.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }

                    // Only resource images get a resized frame; URI images keep the size the
                    // layout gives them.
                    if (card.uriIsNull()){

                        DisplayMetrics metrics = new DisplayMetrics();
                        // A page laid out by a swipe may get this call only after it has left, when
                        // getActivity() is already null.
                        mainActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

                        ConstraintLayout.LayoutParams cardViewParam = (ConstraintLayout.LayoutParams) cardViewBig.getLayoutParams();
                        int finalHeight, finalWidth;



                        // Every size derives from screen height. With heightPixels 2000, a tall
                        // image gives 800 by 1200, a square one 1200 by 1200, and a wide one 1800
                        // by 1200.
                        if (imageBig.getHeight()>imageBig.getWidth()){
                            finalWidth= (int)(metrics.heightPixels * 0.4f);
                            finalHeight= (int)(metrics.heightPixels * 0.6f);
                        }else if (imageBig.getHeight()==imageBig.getWidth()){
                            finalWidth= (int)(metrics.heightPixels * 0.6f);
                            finalHeight= finalWidth;
                        }else {
                            finalWidth= (int)(metrics.heightPixels * 0.9f);
                            finalHeight= (int)(metrics.heightPixels * 0.6f);
                        }

                        cardViewParam.width = finalWidth;
                        cardViewParam.height = finalHeight;

                        cardViewBig.setLayoutParams(cardViewParam);

                    }

                }
            });

        textView.setText(card.getText());

        // Initialisation is asynchronous; the French voice is set only once the engine reports
        // success, and a failure only shows a toast.
        textToSpeech = new TextToSpeech(getContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {

                if(status == TextToSpeech.SUCCESS){
                    int result=textToSpeech.setLanguage(Locale.FRANCE);
                    if(result==TextToSpeech.LANG_MISSING_DATA || result==TextToSpeech.LANG_NOT_SUPPORTED){
                        Log.e("TTS", "The Language is not supported!");
                    }
                    else{
                        Log.i("TTS", "Language Supported.");
                    }
                    Log.i("TTS", "Initialization success.");
                }
                else {
                    Toast.makeText(getContext(), "TTS Initialization failed!", Toast.LENGTH_SHORT).show();
                }
            }

        });

        speaker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // From Lollipop a recorded clip named audio_ plus the card mnemonic is preferred.
                // getIdentifier returns 0 when no such raw resource exists, and speech is used
                // instead. Older systems always use speech through the three-argument speak.
                if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.LOLLIPOP) {
                    String nomAudio = "audio_" + card.getMnemonic();
                    int audioId = getResources().getIdentifier(nomAudio, "raw",
                            getContext().getPackageName());
                    if (audioId != 0) {
                        final MediaPlayer pageSound = MediaPlayer.create(getContext(), audioId);
                        // Each tap has its own player, released once its sound has played.
                        pageSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mediaPlayer) {
                                mediaPlayer.release();
                            }
                        });
                        pageSound.start();

                    } else {
                        // QUEUE_FLUSH drops any utterance still playing, so repeated taps restart
                        // the text rather than queueing it.
                        textToSpeech.speak(card.getText(), TextToSpeech.QUEUE_FLUSH, null, "utteranceId");
                    }
                }else {
                   textToSpeech.speak(card.getText(), TextToSpeech.QUEUE_FLUSH, null);

                }
            }
        });


        ImageView buttonDeleteCard = view.findViewById(R.id.button_delete_card);
        buttonDeleteCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogDelete();  //Confirmation de la suppression
            }
        });

        ImageView categoryIcon = view.findViewById(R.id.icon_category_big_view);
        // The icon resource name is icon_ followed by the category mnemonic.
        int iconCatId = this.getResources().getIdentifier("icon_" + card.getCategory().getMnemonic(), "drawable", view.getContext().getPackageName());
        categoryIcon.setImageResource(iconCatId);

        ImageView buttonModifyCard = view.findViewById(R.id.button_modify_card);
        buttonModifyCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                FragmentAddForm fragmentAddForm = new FragmentAddForm();
                // The form replaces the whole main container and is put on the back stack, so Back
                // returns to this view.
                fragmentAddForm.setCardForModification(card);

                FragmentTransaction trans = mainActivity.fragmentManager.beginTransaction();
                trans.addToBackStack(null);
                trans.replace(R.id.fragment_main, fragmentAddForm).commit();


            }
        });

        ImageView buttonLike = view.findViewById(R.id.button_like);


        // Only the liked state is set here; the unliked icon comes from the layout.
        if  (card.getLike()){
            buttonLike.setImageResource(R.drawable.icone_like_on);
        }

        buttonLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toggle changes the card in memory only; it is persisted when onStop writes
                // the session record.
                card.setLike(!(card.getLike()));

                if  (card.getLike()){
                    buttonLike.setImageResource(R.drawable.icone_like_on);
                }else{
                    buttonLike.setImageResource(R.drawable.background_button_like);
                }

            }
        });


        ImageView buttonCaption = view.findViewById(R.id.button_legend);
        buttonCaption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogCaption();
            }
        });

        // Built-in cards (no URI) can never be deleted or modified. A card with person id -1 is
        // also locked for anyone who is not an animator.
        if(card.getImageUri()==null) {
            buttonDeleteCard.setVisibility(View.GONE);
            buttonModifyCard.setVisibility(View.GONE);
        }
        Log.d("HERE3", "Person : " + Person.currentPerson.isAnimator() + ", PersonID : " + card.getPersonId());
        if ((!Person.currentPerson.isAnimator())&&(card.getPersonId()==-1)){
            buttonDeleteCard.setVisibility(View.GONE);

            buttonModifyCard.setVisibility(View.GONE);
        }


        // Snapshot of the visit. from is the start time in milliseconds, cast to int.
        Date lastView = new Date();
        int from = (int) System.currentTimeMillis();
        int cardId = card.getId();
        int sessionId = mainActivity.getCurrentSession().getSessionId();
        boolean like = card.getLike();
        String caption = card.getCaption();
        boolean hide = card.getHide();


        // The card id goes in the third constructor slot for resource cards and in the fourth for
        // URI cards, with -1 in the other slot.
        if (card.uriIsNull()){

            sessionCard= new SessionCard(-1, sessionId, cardId, -1, from,
                    like, caption, lastView, hide);
        }else{

            sessionCard= new SessionCard(-1, sessionId,  -1, cardId, from,
                    like, caption, lastView, hide);


        }

        buttonBackToScrollView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Closing goes through the activity's back handling, the same path as the system
                // Back key.
                mainActivity.onBackPressed();

            }
        });
    }

    /**
     * Asks for confirmation before deletion; the dialog is not cancelable, so one of the two
     * buttons must be chosen. The negative slot holds the yes label and deletes; the positive slot
     * holds no and does nothing.
     */
    public void dialogDelete(){

        AlertDialog.Builder deleteBuilder = new AlertDialog.Builder(getContext());

        deleteBuilder.setTitle(R.string.dialog_delete)
                .setCancelable(false)
                .setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The extractor is opened only for this call and closed right after it.
                        mainActivity.getExtractorCard().open();
                        mainActivity.getExtractorCard().removeCard(card.getId());  //Suppresion de la BDD
                        mainActivity.getExtractorCard().close();

                        // The flag is set before popBackStack because popping stops this fragment,
                        // and onStop must already see it to skip the session insert.
                        checkRemove = true;
                        mainActivity.fragmentManager.popBackStack();

                    }
                })
                .setPositiveButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        deleteBuilder.create().show();
    }

    /**
     * Opens a full-screen translucent dialog for reading and editing the caption, driven by
     * checkCaptionEdit. An existing caption starts in state 1 and no caption in state 0; the edit
     * button moves to 2, and saving returns to 1.
     */
    public void dialogCaption(){

        final Dialog captionDialog = new Dialog(getContext(), android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        captionDialog.setContentView(R.layout.dialog_legend_layout);

        final EditText editText = captionDialog.findViewById(R.id.caption_edit_text);
        final Button buttonEdit = captionDialog.findViewById(R.id.caption_button_edit);
        Button buttonQuit = captionDialog.findViewById(R.id.caption_button_quit);
        Button buttonDelete = captionDialog.findViewById(R.id.caption_button_delete);

        buttonEdit.getBackground().setColorFilter(getResources().getColor(R.color.actionbar_color), PorterDuff.Mode.SRC_ATOP);
        buttonQuit.getBackground().setColorFilter(getResources().getColor(R.color.actionbar_color), PorterDuff.Mode.SRC_ATOP);
        buttonDelete.getBackground().setColorFilter(getResources().getColor(R.color.actionbar_color), PorterDuff.Mode.SRC_ATOP);


        if(card.captionExist()){

            editText.setText(card.getCaption());
            int stringCaptionId;

            // Label strings are looked up by name at run time, not through R.string constants.
            stringCaptionId= getResources().getIdentifier("caption_button_edit", "string", getView().getContext().getPackageName());
            buttonEdit.setText(getResources().getString(stringCaptionId));
            checkCaptionEdit = 1;
        }

        else {
            checkCaptionEdit=0;
            buttonEdit.setText(getResources().getString(getResources().getIdentifier("caption_button_write", "string", getView().getContext().getPackageName())));
        }

        buttonEdit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Below 2 the tap enters editing (focus, keyboard, save label). At 2 it saves the
                // field into the card and returns to 1. Example: with no caption, state 0, tap
                // gives 2, type, tap again gives 1 with the caption stored.
                if(checkCaptionEdit < 2){
                    checkCaptionEdit=2;
                    editText.requestFocus();
                    // Gestion du clavier après appui sur l'éditext
                    InputMethodManager imm = (InputMethodManager)getView().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);

                    buttonEdit.setText(getResources().getString(getResources().getIdentifier("caption_button_save", "string", getView().getContext().getPackageName())));
                }else {
                    checkCaptionEdit=1;
                    buttonEdit.setText(getResources().getString(getResources().getIdentifier("caption_button_edit", "string", getView().getContext().getPackageName())));

                    card.setCaption(editText.getText().toString());

                }
            }

        });

        // Tapping the field also enters editing and switches the label to save, without an
        // explicit keyboard request.
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkCaptionEdit=2;
                editText.requestFocus();
                buttonEdit.setText(getResources().getString(getResources().getIdentifier("caption_button_save", "string", getView().getContext().getPackageName())));

            }
        });


        buttonDelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Clears both the field and the card caption at once, with no save step, and
                // returns to state 0.
                editText.setText("");
                card.clearCaption();

                buttonEdit.setText(getResources().getString(getResources().getIdentifier("caption_button_write", "string", getView().getContext().getPackageName())));

                checkCaptionEdit=0;
            }
        });

        buttonQuit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Dismissing keeps only what was saved; unsaved text in the field is dropped.
                captionDialog.dismiss();
            }
        });

        captionDialog.show();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The speech engine is made with the view, and goes with it.
        textToSpeech.shutdown();
    }

    @Override
    public void onStop(){

        super.onStop();

        // Runs each time the fragment stops, so several stops during one view each insert a
        // record.
        if(!checkRemove){
            mainActivity.getExtractorCard().open();

            // Like and caption are copied again here because they may have changed since the
            // snapshot was taken in onViewCreated.
            sessionCard.setSessionTimer();
            sessionCard.setLike(card.getLike());
            sessionCard.setCaption(card.getCaption());
            mainActivity.getExtractorCard().insertSessionCard(sessionCard);
            mainActivity.getExtractorCard().close();

        }
    }

}
