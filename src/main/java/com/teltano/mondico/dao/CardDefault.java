/*
 * Turns rows of the bundled cards.sqlite catalogue into Card objects. For each card it takes the
 * caption, like and hide values from the current person's latest session card, found through
 * ExtractorCard. open() must run before any query because it opens both this database and the
 * extractor, and close() closes both. Category matching is by substring, and tags are matched only
 * when the default tag is not "all".
 */
package com.teltano.mondico.dao;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.teltano.mondico.model.Card;
import com.teltano.mondico.model.Category;
import com.teltano.mondico.model.SessionCard;
import com.teltano.stimart.common.models.Person;

import java.util.ArrayList;
import java.util.List;

public class CardDefault extends CardDatabase {

    private static final String TAG = "CardDefault";
    private static final String DB_NAME = "cards.sqlite";
    private static final String TABLE_CARDS = "cards";
    private static final int DB_VERSION = 1;

    private ExtractorCard extractorCard;

    public static final String COL_TAGS = "tags";
    public static final String COL_SUBCATEGORY = "subCategory";
    /**
     * Indexes of the subCategory and tags columns, after the four base columns.
     */
    public static final int NUM_COL_SUBCATEGORY = 4;
    public static final int NUM_COL_TAGS = 5;

    private String defaultTag;

    public CardDefault(Context context, String defaultTag) {
        super(context, DB_NAME, TABLE_CARDS, DB_VERSION);
        extractorCard = new ExtractorCard(context);
        this.defaultTag = defaultTag;
    }

    @Override
    public void open() {
        super.open();
        dbHelper.openDataBase();
        extractorCard.open();
    }

    @Override
    public void close() {
        super.close();
        extractorCard.close();
    }

    // Convert cursor to card
    private Card cursorToCard(Cursor c) {

        // An empty cursor gives null. An unpositioned cursor, as from getCardWithId, moves to its
        // first row. Inside the query loop the cursor is already on a row, so that row is read.
        if (c.getCount() == 0) {
            return null;
        }

        if (c.getPosition() == -1)
            c.moveToFirst();

        int id = c.getInt(NUM_COL_ID);
        String text = c.getString(NUM_COL_TEXT);
        Category category = Category.getCategory(c.getString(NUM_COL_CATEGORY));
        String mnemonic = c.getString(NUM_COL_MNEMONIC);

        // Person.currentPerson must be set before any card is read.
        SessionCard sessionCard = extractorCard.getLastSessionCardWithPersonIdAndCardId(Person.currentPerson.getId(), id, -1);

        String caption = null;
        boolean like = false, hide = false;

        String subCategory = c.getString(CardDefault.NUM_COL_SUBCATEGORY);

        // Without a session card the card keeps no caption, no like and not hidden.
        if (sessionCard != null) {
            caption = sessionCard.getCaption();
            like = sessionCard.getLike();
            hide = sessionCard.getHide();
        }

        return new Card(text, category, mnemonic, id, caption, like, subCategory, hide);
    }

    // Return the list of cards for category 'category'
    public List<Card> getListCardFromCategory(String category) {

        Cursor c;
        final long start = System.currentTimeMillis();

        // "all" turns off tag filtering. Any other tag keeps rows whose tags contain it or that
        // have no tags. Matching is by substring, so category "food" also matches a category such
        // as "seafood". Results are ordered by text.
        if (defaultTag.equals("all")) {
            c = db.query(TABLE_CARDS, null, COL_CATEGORY + " LIKE ?",
                    new String[]{"%" + category + "%"}, null, null, COL_TEXT);
        } else {
            c = db.query(TABLE_CARDS, null, COL_CATEGORY + " LIKE ?"
                    + " AND (" + COL_TAGS + " LIKE ?"
                    + " OR " + COL_TAGS + " IS NULL)"
                    , new String[]{"%" + category + "%", "%" + defaultTag + "%"}, null, null, COL_TEXT);
        }

        List<Card> cardList = new ArrayList<>();

        // A new cursor starts before the first row, so moveToNext visits every row once.
        while (c.moveToNext()) {
            cardList.add(cursorToCard(c));
        }

        c.close();
        final long finish = System.currentTimeMillis();
        long timeElapsed = finish - start;
        Log.d(TAG, "Durée : " + timeElapsed + " millisecondes");

        return cardList;
    }

    // DB access with the specific ID provided
    public Card getCardWithId(int cardId) {

        // The integer id goes straight into the clause. No matching row gives null through
        // cursorToCard.
        Cursor c = db.query(TABLE_CARDS, null, COL_ID + " LIKE " + cardId, null, null, null, null);
        Card card = cursorToCard(c);
        c.close();
        return card;
    }

    /**
     * The new tag affects only queries made after this call.
     */
    public void setDefaultTag(String defaultTag) {
        this.defaultTag = defaultTag;
    }
}
