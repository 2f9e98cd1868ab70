/*
 * Stores the signed-in session as the single row of a login table. Each public method opens the
 * database and closes it again through try-with-resources. newInstance returns a new helper on
 * every call, so no instance is shared between callers. login clears the table before inserting,
 * which keeps at most one row, and getLogin reads the first row back.
 */
package fun.dalvelor.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Keeps at most one login in the "login" table. A stored row means the user is signed in.
 */
public class SqLite extends SQLiteOpenHelper {

    private SqLite(Context context) {
        super(context, "dalvelor.db", null, 1);
    }

    public static SqLite newInstance(Context context) {
        return new SqLite(context);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The column order matches the SELECT in getLogin and the Login constructor's parameter
        // order.
        db.execSQL("CREATE TABLE login (sk TEXT, name TEXT, photo TEXT, number TEXT, email TEXT, did TEXT)");
    }

    /**
     * The constructor asks for version 1, the only schema version, so there is nothing to migrate.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Null when no one is signed in.
     */
    public Login getLogin() {
        try (SQLiteDatabase db = getReadableDatabase();
             Cursor cursor = db.rawQuery("SELECT sk, name, photo, number, email, did FROM login", null)) {
            // An empty table means no one is signed in.
            if (!cursor.moveToFirst()) {
                return null;
            }
            // Indexes 0 to 5 follow the order of the SELECT's columns: sk, name, photo, number,
            // email, did.
            return new Login(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                    cursor.getString(3), cursor.getString(4), cursor.getString(5));
        }
    }

    /**
     * Replaces the stored login with this one.
     */
    public void login(Login login) {
        ContentValues values = new ContentValues();
        values.put("sk", login.getSk());
        values.put("name", login.getName());
        values.put("photo", login.getPhoto());
        values.put("number", login.getMobile());
        values.put("email", login.getEmail());
        values.put("did", login.getDid());
        try (SQLiteDatabase db = getWritableDatabase()) {
            // The delete and the insert commit together, so the table ends with exactly the new
            // row.
            db.beginTransaction();
            db.delete("login", null, null);
            db.insert("login", null, values);
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * Deleting the row signs the user out. After that getLogin returns null, and SoftProtocol
     * sends no sk or did header.
     */
    public void logout() {
        try (SQLiteDatabase db = getWritableDatabase()) {
            db.delete("login", null, null);
        }
    }
}
