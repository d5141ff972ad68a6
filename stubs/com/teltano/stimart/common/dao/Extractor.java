// Stand-in for the common library's Extractor: the persons store, in its own file persons.sqlite.
package com.teltano.stimart.common.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.teltano.stimart.common.models.Person;

import java.util.Date;

public class Extractor {

    private static final String TABLE = "persons";

    private final SQLiteOpenHelper helper;
    private SQLiteDatabase db;

    public Extractor(Context context) {
        helper = new SQLiteOpenHelper(context, "persons.sqlite", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "firstName TEXT NOT NULL, name TEXT NOT NULL, birthdate INTEGER, sex TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public void open() {
        db = helper.getWritableDatabase();
    }

    public void close() {
        helper.close();
        db = null;
    }

    /** Every person's id, in the order of getPseudos. */
    public int[] getIds() {
        Person[] persons = getPersons(null);
        int[] ids = new int[persons.length];
        for (int i = 0; i < persons.length; i++) {
            ids[i] = persons[i].getId();
        }
        return ids;
    }

    /** Every person's "firstName name", in the order of getIds. */
    public String[] getPseudos() {
        Person[] persons = getPersons(null);
        String[] pseudos = new String[persons.length];
        for (int i = 0; i < persons.length; i++) {
            pseudos[i] = persons[i].getFirstName() + " " + persons[i].getName();
        }
        return pseudos;
    }

    /** The person with this id, or null. */
    public Person getResidentWithId(int id) {
        Person[] persons = query("id = ?", new String[]{String.valueOf(id)});
        return persons.length == 0 ? null : persons[0];
    }

    /** The persons whose name or first name contains filter; null gives them all. By id. */
    public Person[] getPersons(String filter) {
        if (filter == null) {
            return query(null, null);
        }
        String like = "%" + filter + "%";
        return query("name LIKE ? OR firstName LIKE ?", new String[]{like, like});
    }

    /** Stores a new person and returns its id. */
    public long insertPerson(Person person) {
        return db.insert(TABLE, null, values(person));
    }

    /** Writes the names, birthdate and sex of the person with person.getId(). */
    public int updatePerson(Person person) {
        return db.update(TABLE, values(person), "id = ?", new String[]{String.valueOf(person.getId())});
    }

    public int deletePersons(String name, String firstName) {
        return db.delete(TABLE, "name = ? AND firstName = ?", new String[]{name, firstName});
    }

    private ContentValues values(Person person) {
        ContentValues values = new ContentValues();
        values.put("firstName", person.getFirstName());
        values.put("name", person.getName());
        values.put("birthdate", person.getBirthdate() == null ? null : person.getBirthdate().getTime());
        values.put("sex", person.getSex());
        return values;
    }

    private Person[] query(String selection, String[] args) {
        Cursor cursor = db.query(TABLE, new String[]{"id", "firstName", "name", "birthdate", "sex"},
                selection, args, null, null, "id");
        Person[] persons = new Person[cursor.getCount()];
        for (int i = 0; cursor.moveToNext(); i++) {
            Date birthdate = cursor.isNull(3) ? null : new Date(cursor.getLong(3));
            persons[i] = new Person(cursor.getString(1), cursor.getString(2), birthdate, cursor.getString(4));
            persons[i].setId(cursor.getInt(0));
        }
        cursor.close();
        return persons;
    }
}
