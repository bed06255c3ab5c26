/*
 * Keeps the guest's item counts in a SQLite table with one row per name, created with zero counts
 * for coins and three boosters. One shared instance is used. getItemCount switches to the account
 * wallet while signed in, while the guest methods always use the table. purchaseBooster checks and
 * spends coins inside one transaction.
 */
package com.branotra.juicymatch.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.branotra.juicymatch.account.AccountWallet;

/**
 * The local (guest) items: coins and boosters, one row an item.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String[] ITEMS = {"Coin", "Gloves", "Bomb", "Hammer"};
    private static DatabaseHelper sInstance;

    private final Context mContext;

    private DatabaseHelper(Context context) {
        super(context, "juicymatch.db", null, 1);
        mContext = context;
    }

    public static synchronized DatabaseHelper getInstance(Context context) {
        if (sInstance == null) {
            // Holding the application context lets the single instance outlive any activity.
            sInstance = new DatabaseHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE items (name TEXT PRIMARY KEY, count INTEGER NOT NULL DEFAULT 0)");
        // Every item starts with a row, so later updates find one.
        for (String item : ITEMS) {
            db.execSQL("INSERT INTO items (name, count) VALUES (?, 0)", new Object[]{item});
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Reads the table even while signed in; an unknown name gives 0.
     */
    public int getGuestItemCount(String item) {
        return count(getReadableDatabase(), item);
    }

    /**
     * What the player has now: the cached account wallet while signed in, the local items otherwise.
     */
    public int getItemCount(String item) {
        return AccountWallet.signedIn(mContext) ? AccountWallet.count(mContext, item) : getGuestItemCount(item);
    }

    public void clearGuestItems() {
        ContentValues values = new ContentValues();
        values.put("count", 0);
        // Sets every row's count to 0; the rows themselves stay.
        getWritableDatabase().update("items", values, null, null);
    }

    /**
     * Takes the price from the local coins and adds one booster, both or neither.
     */
    public boolean purchaseBooster(String name, int price) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // Example: with 120 coins and price 60 this leaves 60 coins and one more booster; with
            // 50 coins nothing changes and false is returned.
            if (count(db, "Coin") < price) {
                return false;
            }
            db.execSQL("UPDATE items SET count = count - ? WHERE name = ?", new Object[]{price, "Coin"});
            db.execSQL("UPDATE items SET count = count + 1 WHERE name = ?", new Object[]{name});
            // Without this, endTransaction rolls both updates back.
            db.setTransactionSuccessful();
            return true;
        } finally {
            db.endTransaction();
        }
    }

    private static int count(SQLiteDatabase db, String item) {
        try (Cursor cursor = db.rawQuery("SELECT count FROM items WHERE name = ?", new String[]{item})) {
            // A name with no row counts as 0.
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }
}
