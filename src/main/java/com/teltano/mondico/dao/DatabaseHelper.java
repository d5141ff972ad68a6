package com.teltano.mondico.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * One helper class for two files. cards.sqlite is copied from assets, while extractor.sqlite gets
 * its schema in onCreate.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String TAG = "DatabaseHelper";

	Context context;
	private String DBName;
	public SQLiteDatabase myDataBase;
	
	// Constructor
	public DatabaseHelper(Context context, String DBName, int DBVersion) {
		super(context, DBName, null, DBVersion);
		Log.d(TAG, "Constructeur : " + DBName);
		this.DBName = DBName;
		this.context = context;

        // Every construction for cards.sqlite copies the asset over the database file again,
        // replacing its contents. A copy failure surfaces as an Error, which this IOException
        // catch does not stop.
        if (DBName.equals("cards.sqlite")) {
			//Create database cards
			try {
				Log.d(TAG, "Create Card Default");
				final long start = System.currentTimeMillis();
				createCardDefaultDatabase();
				final long finish = System.currentTimeMillis();
				long timeElapsed = finish - start;
				Log.d(TAG, "Durée : " + timeElapsed + " millisecondes");
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public synchronized void close() {
		if (myDataBase != null)
			myDataBase.close();
		super.close();
	}

    @Override
    public void onCreate(SQLiteDatabase db) {
		Log.d(TAG, "OnCreate : " + DBName);

		// Only extractor.sqlite gets tables here. The trailing numbers are column indices. The
		// UNIQUE constraints reject a second row with the same person and text, or the same
		// session and card pair.
		if (DBName.equals("extractor.sqlite")) {
            //cardsperso table
            db.execSQL("CREATE TABLE cardsperso(" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE NOT NULL, " + //0
                "mnemonic TEXT," + //1
                "text TEXT," + //2
                "category TEXT," + //3
                "uri TEXT," + //4
                "creationDate INTEGER," + //5
                "personId INTEGER," + //6
                "serverId INTEGER," + //7
                "hide INTEGER," + //8
                "UNIQUE(personId,text)" +
                ");");

            //session table
            db.execSQL("CREATE TABLE session(" +
                "id INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE NOT NULL, " + //0
                "serverId INTEGER," + //1
                "personId INTEGER," + //2
                "date INTEGER," + //3
                "timer INTEGER" + //4
                ");");

            //sessionCard table
            db.execSQL("CREATE TABLE sessionCard(" +
				"id INTEGER PRIMARY KEY AUTOINCREMENT UNIQUE NOT NULL, " + //0
				"serverId INTEGER," + //1
				"date INTEGER," + //2
                "timer INTEGER," + //3
                "cardId INTEGER," + //4
                "cardPersoId INTEGER," + //5
                "sessionId INTEGER," + //6
                "like INTEGER," + //7
                "caption TEXT," + //8
                "hide INTEGER," + //9
                "UNIQUE(sessionId,cardId,cardPersoId)" +
				");");
		}
    }

    /**
     * Empty on purpose: a version change leaves the schema as it is.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // Create Card database in data directory
    public void createCardDefaultDatabase() throws IOException {
    	Log.d(TAG, "READ");
        // Opening once creates the database file and its directory, so the output path below
        // exists. Closing releases it before it is overwritten.
        this.getReadableDatabase();
    	Log.d(TAG, "CLOSE");
        this.close();

        try {
            copyDataBase();
        } catch (IOException e) {
            Log.e("error", e.toString());
            throw new Error("Error copying database");
        }
    }

    // Copy DB in data directory
    protected void copyDataBase() throws IOException {
        // The asset name must equal DBName.
        Log.i("database", "" + this.context.getDatabasePath(DBName));

        //Open your local db as the input stream
        InputStream myInput = context.getAssets().open(DBName);

        // Path to the just created empty db
        String outFileName = this.context.getDatabasePath(DBName).toString();

        //Open the empty db as the output stream
        OutputStream myOutput = new FileOutputStream(outFileName);

        //transfer bytes from the inputfile to the outputfile
        byte[] buffer = new byte[1024];
        int length;

        // read returns -1 at end of stream, which ends the loop.
        while ((length = myInput.read(buffer)) > 0) {
            myOutput.write(buffer, 0, length);
        }

        //Close the streams
        myOutput.flush();
        myOutput.close();
        myInput.close();
    }

    public void openDataBase() throws SQLException {
        //Open the database
        String myPath = context.getDatabasePath(DBName).toString();
        // This handle is kept in myDataBase so that close() also closes it.
        myDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
    }

    /**
     * Always returns two entries. Entry 0 is the result cursor moved to its first row, or null
     * when there are no rows or an error. Entry 1 holds one row with "Success" or the exception
     * message.
     */
    public ArrayList<Cursor> getData(String Query){
        //get writable database
        SQLiteDatabase sqlDB = this.getWritableDatabase();
        // Readers of the status cursor must use this exact column name.
        String[] columns = new String[] { "mesage" };
        //an array list of cursor to save two cursors one has results from the query
        //other cursor stores error message if any errors are triggered
        ArrayList<Cursor> alc = new ArrayList<>(2);
        MatrixCursor Cursor2= new MatrixCursor(columns);
        alc.add(null);
        alc.add(null);


        try{
            String maxQuery = Query;
            //execute the query results will be save in Cursor c
            Cursor c = sqlDB.rawQuery(maxQuery, null);


            //add value to cursor2
            Cursor2.addRow(new Object[] { "Success" });

            alc.set(1,Cursor2);
            if (null != c && c.getCount() > 0) {


                alc.set(0,c);
                c.moveToFirst();

                return alc ;
            }
            if (null != c) {
                c.close();
            }
            return alc;
        } catch(SQLException sqlEx){
            Log.d("printing exception", sqlEx.getMessage());
            //if any exceptions are triggered save the error message to cursor an return the arraylist
            Cursor2.addRow(new Object[] { ""+sqlEx.getMessage() });
            alc.set(1,Cursor2);
            return alc;
        } catch(Exception ex){

            Log.d("printing exception", ex.getMessage());

            //if any exceptions are triggered save the error message to cursor an return the arraylist
            Cursor2.addRow(new Object[] { ""+ex.getMessage() });
            alc.set(1,Cursor2);
            return alc;
        }
    }

}
