/*
 * Stores personal cards, study sessions and per-session card records in a local SQLite database,
 * and turns their rows into Card, Session and SessionCard objects. Three tables are declared here:
 * cards, which are unique per (personId, text); sessions; and session cards, which are unique per
 * (sessionId, cardId, cardPersoId). Every card read passes through cursorToCard, which also
 * fetches the current person's newest session card to fill in caption, like and hide, so
 * Person.currentPerson must be set before any card is read. Inserting or removing a card also
 * updates the in-memory list of its Category. The liked-card list merges cards from this database
 * with cards from a CardDefault store.
 */
package com.teltano.mondico.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;
import android.util.Log;

import com.teltano.mondico.MainActivity;
import com.teltano.mondico.model.Card;
import com.teltano.mondico.model.Category;
import com.teltano.mondico.model.Session;
import com.teltano.mondico.model.SessionCard;
import com.teltano.stimart.common.models.Person;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Queries use the db and context fields inherited from CardDatabase, which also supplies
 * NUM_COL_ID, NUM_COL_TEXT, NUM_COL_CATEGORY and NUM_COL_MNEMONIC.
 */
public class ExtractorCard extends CardDatabase {

    public ExtractorCard(Context context) {
        // The card table name is handed to CardDatabase together with this file's database name
        // and schema version.
        super(context, DB_NAME, TABLE_CARDS, DB_VERSION);
    }

    // Table Card Perso
    public static final String TABLE_CARDS="cardsperso";
    /**
     * These are positions in TABLE_CARDS_CREATE, counting id as 0, so id, mnemonic, text and
     * category fill slots 0 to 3; the cursor readers depend on this order.
     */
    public static final int NUM_COL_URI = 4;
    public static final int NUM_COL_CREATION_DATE = 5;
    public static final int NUM_COL_PERSON_ID = 6;
    public static final int NUM_COL_SERVER_ID = 7;
    public static final int NUM_COL_HIDE = 8;
    public static final String COL_URI = "uri";
    public static final String COL_CREATION_DATE = "creationDate";
    public static final String COL_PERSON_ID = "personId";
    public static final String COL_SERVER_ID = "serverId";
    public static final String COL_HIDE = "hide";

    /**
     * personId and serverId stay NULL when the model holds -1. SQLite treats NULLs as distinct in
     * a UNIQUE constraint, so two cards with the same text and no person do not conflict. Two
     * cards with personId 4 and text "cat" do.
     */
    public static final String TABLE_CARDS_CREATE = "CREATE TABLE " + TABLE_CARDS +
            "(id INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE NOT NULL, " +
            "mnemonic TEXT," +
            "text TEXT," +
            "category TEXT," +
            COL_URI + " TEXT," +
            COL_CREATION_DATE + " INTEGER," +
            COL_PERSON_ID + " INTEGER," +
            COL_SERVER_ID + " INTEGER," +
            "hide INTEGER," +
            "UNIQUE(personId,text)" +
            ");";

    // Table Session
    public static final String TABLE_SESSION="session";
    /**
     * These are positions in TABLE_SESSION_CREATE: id, serverId, personId, date, timer.
     */
    public static final int NUM_COL_ID_SESSION = 0;
    public static final int NUM_COL_SERVER_ID_SESSION = 1;
    public static final int NUM_COL_ID_PERSON_SESSION = 2;
    public static final int NUM_COL_DATE_SESSION = 3;
    public static final int NUM_COL_TIMER_SESSION = 4;
    public static final String COL_ID_SESSION = "id";
    public static final String COL_SERVER_ID_SESSION = "serverId";
    public static final String COL_ID_PERSON_SESSION = "personId";
    public static final String COL_DATE_SESSION = "date";
    public static final String COL_TIMER_SESSION = "timer";

    /**
     * The create statement uses COL_SERVER_ID and COL_PERSON_ID from the card table. They hold the
     * same strings as COL_SERVER_ID_SESSION and COL_ID_PERSON_SESSION, so queries using either
     * name hit the same columns.
     */
    public static final String TABLE_SESSION_CREATE = "CREATE TABLE " + TABLE_SESSION +
            "(" + COL_ID_SESSION + " INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE NOT NULL, " +
            COL_SERVER_ID + " INTEGER," +
            COL_PERSON_ID + " INTEGER," +
            COL_DATE_SESSION + " INTEGER," +
            COL_TIMER_SESSION + " INTEGER" +
            ");";

    // Table session Card
    public static final String TABLE_SESSION_CARD="sessionCard";
    /**
     * These are positions in TABLE_SESSION_CARD_CREATE, which cursorToSessionCard reads by index.
     */
    public static final int NUM_COL_ID_SESSION_CARD = 0;
    public static final int NUM_COL_SERVER_ID_SESSION_CARD = 1;
    public static final int NUM_COL_DATE_SESSION_CARD = 2;
    public static final int NUM_COL_TIMER_SESSION_CARD = 3;
    public static final int NUM_COL_ID_OF_CARD = 4;
    public static final int NUM_COL_ID_OF_CARD_PERSO = 5;
    public static final int NUM_COL_ID_OF_SESSION = 6;
    public static final int NUM_COL_SC_LIKE = 7;
    public static final int NUM_COL_SC_CAPTION = 8;
    public static final int NUM_COL_SC_HIDE = 9;
    public static final String COL_ID_SESSION_CARD = "id";
    public static final String COL_SERVER_ID_SESSION_CARD = "serverId";
    public static final String COL_DATE_SESSION_CARD = "date";
    public static final String COL_TIMER_SESSION_CARD = "timer";
    public static final String COL_ID_OF_CARD = "cardId";
    public static final String COL_ID_OF_CARD_PERSO = "cardPersoId";
    public static final String COL_ID_OF_SESSION = "sessionId";
    public static final String COL_SC_LIKE = "like";
    public static final String COL_SC_CAPTION = "caption";
    public static final String COL_SC_HIDE = "hide";

    /**
     * The UNIQUE triple allows one row per card per session, and insertSessionCard relies on the
     * resulting constraint error to switch to an update. like and hide are written by this class
     * only as 1 or NULL, never 0.
     */
    public static final String TABLE_SESSION_CARD_CREATE = "CREATE TABLE " + TABLE_SESSION_CARD +
            "(" + COL_ID_SESSION_CARD + " INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE NOT NULL, " +
            COL_SERVER_ID_SESSION_CARD + " INTEGER," +
            COL_DATE_SESSION_CARD + " INTEGER," +
            COL_TIMER_SESSION_CARD + " INTEGER," +
            COL_ID_OF_CARD + " INTEGER," +
            COL_ID_OF_CARD_PERSO + " INTEGER," +
            COL_ID_OF_SESSION + " INTEGER," +
            COL_SC_LIKE + " INTEGER," +
            COL_SC_CAPTION + " TEXT," +
            COL_SC_HIDE + " INTEGER," +
            "UNIQUE("+ COL_ID_OF_SESSION + "," + COL_ID_OF_CARD + "," + COL_ID_OF_CARD_PERSO + ")" +
            ");";

    private final static String DB_NAME = "extractor.sqlite";
    private static final int DB_VERSION = 1;
    private final static String TAG = "ExtractorCard";

    /**
     * Returns 0 when the row is added and 1 when the unique (personId, text) constraint rejects
     * it. On rejection the card keeps its previous id and is not added to its category list. Other
     * database errors thrown by insertOrThrow are not caught here.
     */
    public int insertCard(Card card) {
        ContentValues values = new ContentValues();
        String text = card.getText();
        int personId = card.getPersonId();
        String uri = card.getImageUri().toString();
        String categoryMnemonic = card.getCategory().getMnemonic();
        int serverId = card.getServerId();
        long date = card.getCreationDate().getTime();
        String mnemo = card.getMnemonic();

        // Values
        String caption = card.getCaption();
        // caption and like are only logged, because the cards table has no columns for them.
        boolean like = card.getLike();
        boolean hide = card.getHide();

        values.put(COL_URI, uri);
        values.put("text", text);
        values.put(COL_CREATION_DATE,date);
        values.put("category", categoryMnemonic);
        
        Log.d("INSERTCARD" ,"Personid : " + card.getPersonId());

        // -1 marks a card with no person. Leaving the column out stores NULL, which the list query
        // treats as a card shown to every person and cursorToCard maps back to -1.
        if (personId != -1) {
            values.put(COL_PERSON_ID, personId);
        }
        if (serverId != -1) {
            values.put(COL_SERVER_ID, serverId);
        }
        values.put("mnemonic", mnemo);
        // hide is stored as 1 when true and otherwise left NULL.
        if (hide) {
            values.put(COL_HIDE, 1);
        }
        Log.d(TAG," \nInsert Card :"
                + " URI : " + uri
                + "\nText : " + text
                + "\nCategory : " + categoryMnemonic
                + "\nPerson ID : " + personId
                + "\nServerd ID : " + serverId
                + "\nDate : " + new Date(date)
                + "\nMnemonic : " + mnemo
                + "\nCaption : " + caption
                + "\nLike : " + like
                + "\nHide : " + hide);


        try {
            // The row id is narrowed to int and written back to the card, so later lookups by
            // card.getId() reach this row.
            int idCard = (int) db.insertOrThrow(TABLE_CARDS,null,values);
            card.setId(idCard);

            // Only cards of the current person go to the top of the in-memory category list, or
            // any card when the current person's id is 0. This keeps the list newest first,
            // matching the order of the list query.
            if (Person.currentPerson != null && (Person.currentPerson.getId() == personId || Person.currentPerson.getId() == 0)) {
                card.getCategory().addCardToTopOfList(card);
            }

        } catch (SQLiteConstraintException e) {
            return 1;
        }
        return 0;
    }

    /**
     * Rewrites text, category and uri of the row with this id. Person, date and hide are kept, and
     * the in-memory category lists are not changed.
     */
    public void updateCard(String newText, String newCategory, String newUri, int id) {
        ContentValues values = new ContentValues();
        values.put("text", newText);
        values.put("category", newCategory);
        values.put(COL_URI, newUri);
        db.update(TABLE_CARDS, values, "id = " +id, null);
        Log.d(TAG, "Update card : done");
    }

    /**
     * Builds a Card from the current row, or from the first row if the cursor has not been moved
     * yet, and returns null for an empty cursor. Inside a moveToNext loop the position is already
     * set, so each call reads the row the loop is on. The cursor is not closed here.
     */
    private Card cursorToCard(Cursor cursor){
        if (cursor.getCount() == 0)
            return null;

        if (cursor.getPosition() == -1)
            cursor.moveToFirst();

        //Session
        boolean like = false;
        String caption = null;
        boolean hide = false;

        // These positions follow TABLE_CARDS_CREATE. The query must use the full projection, or
        // these indexes shift.
        int id = cursor.getInt(NUM_COL_ID);
        long timestamp = cursor.getLong(NUM_COL_CREATION_DATE);
        Date date = new Date(timestamp);

        String uri = cursor.getString(NUM_COL_URI);
        String text = cursor.getString(NUM_COL_TEXT);
        String categoryString = cursor.getString(NUM_COL_CATEGORY);
        Category category = Category.getCategory(categoryString);

        // A NULL personId maps back to -1, mirroring how insertCard leaves it out.
        int personId = -1;
        if (!cursor.isNull(NUM_COL_PERSON_ID)) {
            personId = cursor.getInt(NUM_COL_PERSON_ID);
        }
        String mnemo = cursor.getString(NUM_COL_MNEMONIC);

        // Caption, like and hide come from the current person's newest session card for this
        // personal card (cardId -1, cardPersoId id), not from the hide column of the card row.
        // This costs one extra query for every card read.
        SessionCard sessionCard = getLastSessionCardWithPersonIdAndCardId(Person.currentPerson.getId(), -1, id);

        if (sessionCard != null) {
            caption = sessionCard.getCaption();
            like = sessionCard.getLike();
            hide = sessionCard.getHide();
        }

        Card card = new Card(Uri.parse(uri), text, category, mnemo, personId, id, date, caption, like, hide);
        Log.d("EXMS", "Person ID : " + cursor.getInt(NUM_COL_PERSON_ID) + ", text : " + text);
        Log.d(TAG," \nURI : " + Uri.parse(uri)
                + "\nText : " + text
                + "\nCategory : " + category.getMnemonic()
                + "\nPerson ID : " + personId
                + "\nMnemonic : " + mnemo
                + "\nDate : " + date
                + "\nHide : " + hide);
        return card;
    }

    /**
     * Returns the person's own cards plus cards with no person, keeping only those whose category
     * contains the given text, newest first. AND binds tighter than OR, so the clause reads as
     * (person matches and category matches) or (no person and category matches). For category
     * "ani" the pattern "%ani%" also matches "animals".
     */
    public List<Card> getListCardFromPersonIdAndCategory(int id, String category) {
        long millis=System.currentTimeMillis();
        // Category is bound as an argument so that quotes in it cannot alter the query
        String categoryPattern = "%" + category + "%";
        Cursor c = db.query(TABLE_CARDS, null, "personId LIKE " + id + " AND category LIKE ?" +
                " OR personId IS NULL AND category LIKE ?",
                new String[] { categoryPattern, categoryPattern }, null, null, "creationDate DESC");

        List<Card> cards = new ArrayList<>();
        // Each cursorToCard call runs its own session card query, so a list of n cards costs n
        // extra queries.
        while (c.moveToNext())
            cards.add(cursorToCard(c));

        c.close();
        Log.d(TAG, "Durée : " + (System.currentTimeMillis() - millis) + " millisecondes");
        return cards;

    }

    /**
     * The card is read before it is deleted because its category is needed to reach the in-memory
     * list afterwards. The id must exist, since getCardWithId returns null for an unknown id and
     * its category is read right away. Session cards pointing at this card as a personal card are
     * deleted with it.
     */
    public void removeCard(int id){
        Card removedCard = getCardWithId(id);
        List<Card> listCardPerso = removedCard.getCategory().getListCardPerso();
        db.delete(TABLE_CARDS, "id = " + id, null);
        db.delete(TABLE_SESSION_CARD, COL_ID_OF_CARD_PERSO + " = " + id, null);
        Log.d(TAG, "Suppression");
        for(Card card : listCardPerso ){
            // Stops at the first match. Removing from the list and then letting the for-each loop
            // go on can make its iterator throw ConcurrentModificationException.
            if (card.getId() == id){
                listCardPerso.remove(card);
                break;
            }
        }
    }

    public Card getCardWithId(int id){
        // Reads only the first matching row, or returns null when none matches. The cursor is
        // closed here because cursorToCard leaves it open.
        Cursor c = db.query(TABLE_CARDS, null, "id LIKE " +id, null, null, null, null);
        Card card = cursorToCard(c);
        c.close();
        return card;
    }

    /**
     * Inserts all cards in one transaction. An element that fails to parse is printed and skipped,
     * and a duplicate is dropped because insertCard's return value is ignored; the remaining cards
     * still commit. Only an unchecked exception skips setTransactionSuccessful, in which case
     * endTransaction rolls back every insert.
     */
    public void insertCardListFromJSONArray(JSONArray cards){
        db.beginTransaction();
        try {
            for(int i=0; i<cards.length(); i++){
                try {
                    JSONObject obj = cards.getJSONObject(i);
                    Card card = new Card(obj);
                    this.insertCard(card);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Stores person, date and timer and returns the new row id, leaving serverId NULL.
     * insertOrThrow throws on failure instead of returning -1.
     */
    public long insertSession(Session session) {
        ContentValues values = new ContentValues();
        int idPerson = session.getPersonId();
        long date = session.getDate().getTime();
        int timer = session.getTimerSession();

        values.put(COL_PERSON_ID, idPerson);
        values.put(COL_DATE_SESSION, date);
        values.put(COL_TIMER_SESSION, timer);

        Log.d(TAG," \nInsert Session :"
                + " personId : " + idPerson
                + "\nDate session : " + new Date(date)
                + "\nTimer session : " + timer);

        return db.insertOrThrow(TABLE_SESSION,null,values);
    }

    /**
     * Follows the same cursor rules as cursorToCard. serverId is read only for logging, because
     * the Session constructor does not take it, and a NULL personId becomes -1.
     */
    private static Session cursorToSession(Cursor cursor) {
        if (cursor.getCount() == 0)
            return null;

        if (cursor.getPosition() == -1)
            cursor.moveToFirst();

        int id = cursor.getInt(NUM_COL_ID_SESSION);
        int serverId = cursor.getInt(NUM_COL_SERVER_ID_SESSION);

        int idPerson = -1;
        if (!cursor.isNull(NUM_COL_ID_PERSON_SESSION)) {
            idPerson = cursor.getInt(NUM_COL_ID_PERSON_SESSION);
        }

        long millis = cursor.getLong(NUM_COL_DATE_SESSION);
        Date date = new Date(millis);
        int timer = cursor.getInt(NUM_COL_TIMER_SESSION);

        Log.d(TAG," \nSession id : " + id
                + "\nServer ID : " + serverId
                + "\nPerson ID :" + idPerson
                + "\nSession date : " + date
                + "\nTimer : " + timer
        );
        return new Session(id, idPerson, date, timer);
    }

    /**
     * Changes only the timer of the session with this id; person and date are kept.
     */
    public void updateSession(int idSession, int timer) {
        ContentValues values = new ContentValues();

        values.put(COL_TIMER_SESSION, timer);
        db.update(TABLE_SESSION, values, COL_ID_SESSION + " = " + idSession, null);
        Log.d("UPDATE SESSION", "Done");
    }

    /**
     * Adds one row for each (session, card, personal card) triple, with serverId set to -1. If the
     * triple already exists, the constraint error switches to updateSessionCard. A second call for
     * card 7 in session 3 therefore overwrites timer, like, caption and hide on the existing row
     * while keeping its date and serverId.
     */
    public void insertSessionCard(SessionCard sessionCard) {
        ContentValues values = new ContentValues();
        long millis = sessionCard.getSessionDate().getTime();
        int sessionCardTimer = sessionCard.getSessionCardTimer();
        int idCardDefault = sessionCard.getCardIdDefault();
        int cardIdPerso = sessionCard.getCardIdPerso();
        int idSession = sessionCard.getSessionId();
        // The 0/1 copies of like and hide feed the log and the update fallback. The inserted
        // values get 1 or nothing.
        int like = 0;
        if (sessionCard.getLike()) {
            like = 1;
        }
        String caption = sessionCard.getCaption();
        int hide = 0;
        if (sessionCard.getHide()) {
            hide = 1;
        }

        values.put(COL_SERVER_ID_SESSION_CARD, -1);
        values.put(COL_DATE_SESSION_CARD, millis);
        values.put(COL_TIMER_SESSION_CARD, sessionCardTimer);
        values.put(COL_ID_OF_CARD, idCardDefault);
        values.put(COL_ID_OF_CARD_PERSO, cardIdPerso);
        values.put(COL_ID_OF_SESSION, idSession);
        if (sessionCard.getLike()) {
            values.put(COL_SC_LIKE, 1);
        }
        values.put(COL_SC_CAPTION, caption);
        if (sessionCard.getHide()) {
            values.put(COL_SC_HIDE, 1);
        }

        Log.d(TAG," \nInsert Session Card :"
                + " serverId : -1"
                + "\nDate session : " + new Date(millis)
                + "\nTimer : " + sessionCardTimer
                + "\nCardId : " + idCardDefault
                + "\nCardPersoId : " + cardIdPerso
                + "\nSession id : " + idSession
                + "\nLike : " + like
                + "\nCaption :" + caption
                + "\nHide : " + hide);

        try {
            db.insertOrThrow(TABLE_SESSION_CARD,null,values);
            Log.d(TAG, "Session card : " + sessionCard + " inserted");
        } catch (SQLiteConstraintException e) {
            this.updateSessionCard(idSession, idCardDefault, cardIdPerso, sessionCardTimer, like, caption, hide);
            Log.d(TAG, "Session card : " + sessionCard + " updated");
        }
    }

    /**
     * Follows the same cursor rules as cursorToCard. like and hide are true only when the column
     * holds exactly 1; NULL or any other value reads as false.
     */
    private static SessionCard cursorToSessionCard(Cursor cursor) {
        if (cursor.getCount() == 0)
            return null;

        if (cursor.getPosition() == -1)
            cursor.moveToFirst();

        int id = cursor.getInt(NUM_COL_ID_SESSION_CARD);
        int serverId = cursor.getInt(NUM_COL_SERVER_ID_SESSION_CARD);
        long millisDate = cursor.getLong(NUM_COL_DATE_SESSION_CARD);
        Date date = new Date(millisDate);
        int timer = cursor.getInt(NUM_COL_TIMER_SESSION_CARD);
        int idCard = cursor.getInt(NUM_COL_ID_OF_CARD);
        int idCardPerso = cursor.getInt(NUM_COL_ID_OF_CARD_PERSO);
        int idSession = cursor.getInt(NUM_COL_ID_OF_SESSION);

        boolean like = false;
        if (!cursor.isNull(NUM_COL_SC_LIKE) && cursor.getInt(NUM_COL_SC_LIKE) == 1) {
            like = true;
        }
        String caption = cursor.getString(NUM_COL_SC_CAPTION);
        boolean hide = false;
        if (!cursor.isNull(NUM_COL_SC_HIDE) && cursor.getInt(NUM_COL_SC_HIDE) == 1) {
            hide = true;
        }

        Log.d(TAG," \nSession Card ID : " + id
                + "\nServer id : " + serverId
                + "\nDate : " + date
                + "\nTimer : " + timer
                + "\nCard ID : " + idCard
                + "\nCard Perso id : " + idCardPerso
                + "\nSession ID : " + idSession
                + "\nLike : " + like
                + "\nCaption : " + caption
        );
        // The constructor takes arguments in a different order from the columns: server id first
        // and row id last.
        return new SessionCard(serverId, idSession, idCard, idCardPerso, timer, like, caption, date, hide, id);
    }

    /**
     * Targets the row by the unique triple, so at most one row changes. like and hide arrive as 0
     * or 1 and are stored as 1 or NULL, the same encoding insertSessionCard writes.
     */
    public void updateSessionCard(int idSession, int idCard, int idCardPerso, int newTimer, int like, String caption, int hide) {
        ContentValues values = new ContentValues();

        values.put(COL_TIMER_SESSION_CARD, newTimer);
        if (like == 1) {
            values.put(COL_SC_LIKE, like);
        } else {
            values.putNull(COL_SC_LIKE);
        }
        values.put(COL_SC_CAPTION, caption);
        if (hide == 1) {
            values.put(COL_SC_HIDE, hide);
        } else {
            values.putNull(COL_SC_HIDE);
        }

        db.update(TABLE_SESSION_CARD, values, COL_ID_OF_SESSION + " = " + idSession + " AND " + COL_ID_OF_CARD + " = " + idCard + " AND " + COL_ID_OF_CARD_PERSO + " = " + idCardPerso, null);
        Log.d("UPDATE SESSION CARD", "Done");
    }

    /**
     * Joins sessions to session cards to find this person's record of one card. Sorting by
     * sessionId descending with LIMIT 1 keeps the row from the highest session id. Personal cards
     * are looked up with idCard -1 and idCardPerso set to their id. Returns null when the person
     * has no such record.
     */
    public SessionCard getLastSessionCardWithPersonIdAndCardId(int idPerson, int idCard, int idCardPerso){
        String rawQuery = "SELECT " + TABLE_SESSION_CARD + ".* FROM " + TABLE_SESSION + ", " + TABLE_SESSION_CARD + " WHERE " + TABLE_SESSION_CARD + "." + COL_ID_OF_SESSION + " = " + TABLE_SESSION + "." + COL_ID_SESSION + " AND " + TABLE_SESSION + "." + COL_ID_PERSON_SESSION + " = " + idPerson + " AND " + TABLE_SESSION_CARD + "." + COL_ID_OF_CARD + " = " + idCard + " AND " + TABLE_SESSION_CARD + "." + COL_ID_OF_CARD_PERSO + " = " + idCardPerso + " ORDER BY " + TABLE_SESSION_CARD + "." + COL_ID_OF_SESSION + " DESC LIMIT 1";

        Cursor c = db.rawQuery(rawQuery, null);
        SessionCard sessionCard = cursorToSessionCard(c);
        c.close();
        return sessionCard;
    }

    public ArrayList<Card> getListCardsLikedByIdPerson(int idPerson) {
        // For each (cardPersoId, cardId) pair, the subquery keeps the highest sessionId in which
        // the pair appears, over all sessions. The outer join keeps that row only if its session
        // belongs to idPerson and its like is 1. A card liked in session 2 and unliked in session
        // 5 is therefore left out, because only the session 5 row counts.
        String rawQuery =
                "SELECT " + TABLE_SESSION_CARD + ".* FROM " + TABLE_SESSION + ", " + TABLE_SESSION_CARD +
                ", (" +
                    "SELECT MAX(" + TABLE_SESSION_CARD + "." + COL_ID_OF_SESSION + ") as " + COL_ID_OF_SESSION + ", " +
                        TABLE_SESSION_CARD + "." + COL_ID_OF_CARD + ", " +
                        TABLE_SESSION_CARD + "." + COL_ID_OF_CARD_PERSO +
                    " FROM " + TABLE_SESSION_CARD +
                    " GROUP BY " + TABLE_SESSION_CARD + "." + COL_ID_OF_CARD_PERSO + ", " +
                        TABLE_SESSION_CARD + "." + COL_ID_OF_CARD +
                ") as lastSessionCard" +
                " WHERE " + TABLE_SESSION + "." + COL_ID_PERSON_SESSION + " = " + idPerson +
                " AND " + TABLE_SESSION + "." + COL_ID_SESSION + " = " + TABLE_SESSION_CARD + "." + COL_ID_OF_SESSION +
                " AND " + TABLE_SESSION_CARD + "." + COL_ID_OF_SESSION + " = lastSessionCard." + COL_ID_OF_SESSION +
                " AND " + TABLE_SESSION_CARD + "." + COL_ID_OF_CARD_PERSO + " = lastSessionCard." + COL_ID_OF_CARD_PERSO +
                " AND " + TABLE_SESSION_CARD + "." + COL_ID_OF_CARD + " = lastSessionCard." + COL_ID_OF_CARD +
                " AND " + TABLE_SESSION_CARD + "." + COL_SC_LIKE + " = 1";

        Cursor c = db.rawQuery(rawQuery, null);
        List<SessionCard> listSc = new ArrayList<>();
        while (c.moveToNext())
            listSc.add(cursorToSessionCard(c));
        c.close();

        // The context must be a MainActivity, or this cast throws. The CardDefault store is opened
        // for the lookups below and closed once they finish.
        MainActivity mainActivity = (MainActivity) context;
        CardDefault cardDefault = new CardDefault(context, mainActivity.getDefaultTag());
        cardDefault.open();
        ArrayList<Card> cards = new ArrayList<>();
        for (SessionCard sc : listSc) {
            // A cardIdDefault of -1 marks a personal card, which is read from this database. Any
            // other id is read from the CardDefault store.
            if (sc.getCardIdDefault() == -1) {
                cards.add(getCardWithId(sc.getCardIdPerso()));
            } else {
                cards.add(cardDefault.getCardWithId(sc.getCardIdDefault()));
            }
        }
        cardDefault.close();

        return cards;

    }

}
