/*
 * Holds one card: its text, mnemonic, category, optional image uri, caption, like and hide flags,
 * sub-category and several ids. A card can be built at capture time, from default data, from a
 * database row, from JSON, or from a Parcel. The category is kept as an object but is written out
 * only as its mnemonic. Reading it back looks that mnemonic up in Category's registry, so the
 * category must already be registered. writeToParcel and the Parcel constructor must handle the
 * same fields in the same order. The image comes either from a drawable named after both mnemonics
 * or from the content uri.
 */
package com.teltano.mondico.model;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import java.io.IOException;
import java.util.Date;

import org.json.JSONObject;

public class Card implements Parcelable {

    private String text, mnemonic, caption;
    private Category category;
    private Uri imageUri;
    private Date creationDate;
    private boolean like, hide;
    private int serverId, id, personId;
    private String subCategory;

    /**
     * Create a new Card in real time (The user take the image)
     * @param imageUri
     * @param text
     * @param category
     * @param mnemonic
     * @param personId
     */
    public Card(Uri imageUri, String text, Category category, String mnemonic,  int personId){
        this.imageUri = imageUri;
        this.text = text;
        this.category = category;
        this.mnemonic = mnemonic;
        this.creationDate = new Date(); //Actual date
        // serverId starts at -1 here. A card read from JSON without a serverId gets 0, and one
        // from the default-card constructor keeps 0.
        this.serverId = -1;
        this.personId = personId;
    }

    /**
     * Contructor used for getting card from Default
     * @param text
     * @param category
     * @param mnemonic
     * @param caption
     * @param like
     */
    public Card(String text, Category category, String mnemonic, int id, String caption, boolean like, String subCategory, boolean hide){
        // Default cards get no imageUri, creationDate, serverId or personId, so these stay null or
        // 0.
        this.text = text;
        this.category = category;
        this.mnemonic = mnemonic;
        this.id = id;
        this.caption = caption;
        this.like = like;
        this.subCategory = subCategory;
        this.hide = hide;
    }

    /**
     * Constructor used for getting card from DB
     */
    public Card(Uri imageUri, String text, Category category, String mnemonic, int personId, int id, Date creationDate, String caption, boolean like, boolean hide) {
        // Delegation sets creationDate to now and serverId to -1. The date is overwritten just
        // below with the stored one, while serverId stays -1.
        this(imageUri, text, category, mnemonic, personId);  //This constructor called the other one but with ID
        this.id = id;
        this.creationDate = creationDate;
        this.caption = caption;
        this.like = like;
        this.hide = hide;
    }

    /**
     *
     * Constructor with : jsonobject
     * @param card
     */
    public Card(JSONObject card) {
        // Missing keys fall back to 0 for ints and to null for strings and for the uri.
        this.id = card.optInt("id", 0);
        this.mnemonic = card.optString("mnemonic", null);
        // isNull is true both when the key is absent and when it holds JSON null, so either case
        // leaves the uri null.
        this.imageUri = card.isNull("uri") ? null : Uri.parse(card.optString("uri"));
        this.text = card.optString("text", null);
        // The mnemonic is looked up in the registry that Category's public constructor fills, so
        // an unregistered mnemonic gives a null category.
        this.category = Category.getCategory(card.optString("category", null));
        this.serverId = card.optInt("serverId", 0);
        this.personId = card.optInt("personId", 0);
        // optString turns a JSON boolean into its text, so both true and "true" set the flag. Any
        // other value, or no value, leaves it false.
        this.like = card.optString("like", "false").equals("true");
        this.hide = card.optString("hide", "false").equals("true");
        this.caption = card.optString("caption", null);
        this.subCategory = card.optString("subcategory", null);
        // A missing date gives optLong 0, which is the epoch, not a null date.
        this.creationDate = new Date(card.optLong("date", 0));
    }

    public void writeToParcel(Parcel out, int flags) {
        //The order is important
        out.writeInt(id);
        out.writeString(mnemonic);

        // A null uri is written as the text "null", which the Parcel constructor checks for. A uri
        // whose text is literally "null" would also read back as no uri.
        if(imageUri != null){
            out.writeString(imageUri.toString());
        } else {
            out.writeString("null");
        }

        out.writeString(text);
        // Requires a non-null category. subCategory is never written, so it is null after a Parcel
        // round trip.
        out.writeString(category.getMnemonic()); //Category is identified by its mnemonic
        out.writeInt(serverId);
        out.writeInt(personId);

        if(creationDate != null){
            out.writeLong(creationDate.getTime());
        } else {
            // A null date is sent as 0 and comes back as Date(0), not null.
            out.writeLong(0);
        }

        out.writeInt(like ? 1 : 0); //boolean

        out.writeString(caption);

        out.writeInt(hide ? 1 : 0);

    }

    /**
     * Android rebuilds Cards from a Parcel through this creator, which calls the Parcel
     * constructor.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public Card createFromParcel(Parcel in) {
            return new Card(in);
        }

        public Card[] newArray(int size) {
            return new Card[size];
        }
    };

    /**
     * Constructor called from Parcel
     */
    public Card(Parcel in) {

        //The order is important
        this.id = in.readInt();
        this.mnemonic = in.readString();

        String uri = in.readString();
        if(!uri.equals("null")){
            this.imageUri = Uri.parse(uri);
        }

        this.text = in.readString();
        this.category = Category.getCategory(in.readString());
        this.serverId = in.readInt();
        this.personId = in.readInt();
        this.creationDate = new Date(in.readLong());
        this.like = in.readInt() != 0; //boolean
        this.caption = in.readString();
        this.hide = in.readInt() != 0;  //boolean

    }

    public int getImageId(Context c){
        // Builds the drawable name from both mnemonics, e.g. category "fruit" and card "apple"
        // give card_fruit_apple. getIdentifier returns 0 if no such drawable exists.
        return c.getResources().getIdentifier("card_" + category.getMnemonic() + "_" + mnemonic, "drawable", c.getPackageName());
    }



    public Bitmap getImageIdFromURI(Context c){
        //todo remplacer par getActivity
        Activity act = (Activity) c;
        try {
            return MediaStore.Images.Media.getBitmap(act.getContentResolver(), imageUri);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Reached only when reading the image failed with IOException, so callers get null.
        return null;
    }


    public String getText() {
        return text;
    }

    public String getMnemonic() {
        return mnemonic;
    }

    public Category getCategory() {
        return category;
    }


    public int getServerId() {
        return serverId;
    }

    public int getPersonId() {
        return personId;
    }

    public int getId() {
        return id;
    }

    public String getSubCategory() {
        return subCategory;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Uri getImageUri() {
        return imageUri;
    }

    public void setLike(boolean like) {
        this.like = like;
    }

    public boolean getLike() {
        return like;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void clearCaption()  {
        this.caption = null;
    }

    public boolean captionExist() {
        return caption != null;
    }

    public boolean uriIsNull() {
        return imageUri == null;
    }

    public boolean getHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }
}
