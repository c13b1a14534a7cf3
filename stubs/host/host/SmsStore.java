/*
 * Host stand-in (Robolectric): the phone's SMS store, Telephony.Sms under the authority "sms",
 * which only a real phone has. Messages live in an SQLite table with the columns _id, address,
 * body, date and type; a query applies the selection, sort order and limit it is given.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;

public final class SmsStore extends ContentProvider {
    private SQLiteDatabase database;

    @Override public boolean onCreate() {
        database = SQLiteDatabase.create(null);
        database.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT, body TEXT, date INTEGER, type INTEGER)");
        return true;
    }

    @Override public Cursor query(Uri uri, String[] projection, Bundle args, CancellationSignal signal) {
        if (args == null) args = Bundle.EMPTY;
        return database.query("sms", projection, args.getString(ContentResolver.QUERY_ARG_SQL_SELECTION),
                args.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS), null, null,
                args.getString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER),
                args.containsKey(ContentResolver.QUERY_ARG_LIMIT) ? String.valueOf(args.getInt(ContentResolver.QUERY_ARG_LIMIT)) : null);
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String sort) {
        return database.query("sms", projection, selection, arguments, null, null, sort);
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        return Uri.withAppendedPath(uri, String.valueOf(database.insert("sms", null, values)));
    }

    @Override public String getType(Uri uri) { return null; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] arguments) { throw new UnsupportedOperationException(); }
}
