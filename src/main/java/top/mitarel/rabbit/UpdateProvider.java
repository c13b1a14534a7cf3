/*
 * Serves one file, update.apk in the app cache directory, through a read-only descriptor, and
 * answers a one-row query with its display name and size. Any other authority or path is rejected,
 * and insert, update and delete always throw.
 */
package top.mitarel.rabbit;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdateProvider extends ContentProvider {
    private static final String AUTHORITY = "top.mitarel.rabbit.updates";

    @Override public boolean onCreate() { return true; }

    private File file(Uri uri) throws FileNotFoundException {
        // Accepts only this authority with the exact path "/update.apk"; anything else raises
        // FileNotFoundException, which openFile rethrows and query turns into null.
        if (!AUTHORITY.equals(uri.getAuthority()) || !"/update.apk".equals(uri.getPath())) throw new FileNotFoundException();
        return new File(getContext().getCacheDir(), "update.apk");
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than "r", such as "w" or "rw", is refused.
        if (!"r".equals(mode)) { record("open", "failed", -1); throw new FileNotFoundException(); }
        try {
            File target = file(uri);
            // Throws FileNotFoundException when the cached APK does not exist, handled by the
            // catch below.
            ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(target, ParcelFileDescriptor.MODE_READ_ONLY);
            record("open", "success", target.length());
            return descriptor;
        } catch (FileNotFoundException error) {
            record("open", "failed", -1);
            throw error;
        }
    }
    /**
     * Returns the APK MIME type for every URI without checking it.
     */
    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }

    // Exposes only the display name and size of the update APK.
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String sort) {
        // A null projection defaults to both columns, and requested columns with other names stay
        // null. A missing file reports size 0, because File.length() returns 0 for a nonexistent
        // file.
        try { File target = file(uri); if(projection==null) projection=new String[]{"_display_name","_size"}; MatrixCursor result=new MatrixCursor(projection); Object[] row=new Object[projection.length]; for(int i=0;i<projection.length;i++){ if("_display_name".equals(projection[i])) row[i]="rabbit-phone.apk"; if("_size".equals(projection[i])) row[i]=target.length(); } result.addRow(row); return result; }
        catch(FileNotFoundException error){ return null; }
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] arguments) { throw new UnsupportedOperationException(); }

    private void record(String event, String result, long size) { android.util.Log.i("UpdateProvider", event + " " + result + " " + size); }
}
