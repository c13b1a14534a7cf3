/*
 * Checks that the app's update provider exposes the cached update.apk under its authority. A query
 * gives its display name and size, reading returns the file's bytes, writing is refused, and any
 * other path can be neither opened nor queried.
 */
package top.mitarel.rabbit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateProviderTest {
    static final Uri APK = Uri.parse("content://top.mitarel.rabbit.updates/update.apk");

    @Test public void servesUpdateApkReadOnly() throws Exception {
        Robolectric.setupContentProvider(UpdateProvider.class, "top.mitarel.rabbit.updates");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        byte[] apk = {1, 2, 3, 4, 5};
        // The provider serves the file named update.apk in the app's cache directory.
        Files.write(new File(RuntimeEnvironment.getApplication().getCacheDir(), "update.apk").toPath(), apk);
        try (Cursor cursor = resolver.query(APK, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // Column 0 holds a display name that differs from the cache file name, and column 1
            // holds the size, 5 bytes here.
            assertEquals("rabbit-phone.apk", cursor.getString(0));
            assertEquals(5, cursor.getLong(1));
        }
        try (InputStream input = resolver.openInputStream(APK)) {
            assertArrayEquals(apk, input.readAllBytes());
        }
        assertThrows(FileNotFoundException.class, () -> resolver.openOutputStream(APK));
        Uri other = Uri.parse("content://top.mitarel.rabbit.updates/other.apk");
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(other));
        assertNull(resolver.query(other, null, null, null, null));
    }
}
