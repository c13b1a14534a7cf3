/*
 * Host stand-in (Robolectric): the part of Android's package manager that reads an APK archive.
 * Robolectric's getPackageArchiveInfo gives nothing for a file, so this reads the real file: the
 * package, versionCode and versionName from its compiled AndroidManifest.xml, and its signers
 * from the archive's JAR signature, which must verify for every entry. An archive that cannot be
 * read or verified gives null, as on a phone.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.content.res.AssetManager;
import android.content.res.XmlResourceParser;

import java.io.InputStream;
import java.security.CodeSigner;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.xmlpull.v1.XmlPullParser;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class HostPackageManager extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        try {
            PackageInfo info = new PackageInfo();
            AssetManager assets = new AssetManager();
            if (assets.addAssetPath(path) == 0) return null;
            try (XmlResourceParser manifest = assets.openXmlResourceParser("AndroidManifest.xml")) {
                while (manifest.next() != XmlPullParser.START_TAG) { }
                info.packageName = manifest.getAttributeValue(null, "package");
                info.setLongVersionCode(manifest.getAttributeIntValue("http://schemas.android.com/apk/res/android", "versionCode", 0));
                info.versionName = manifest.getAttributeValue("http://schemas.android.com/apk/res/android", "versionName");
            } finally {
                assets.close();
            }
            if ((flags & PackageManager.GET_SIGNING_CERTIFICATES) != 0) info.signingInfo = signingInfo(signers(path));
            return info;
        } catch (Exception error) {
            return null;
        }
    }

    /** The certificates that signed every entry of the archive; throws when an entry is unsigned or altered. */
    static Signature[] signers(String path) throws Exception {
        Certificate[] certificates = null;
        try (JarFile jar = new JarFile(path, true)) {
            for (JarEntry entry : Collections.list(jar.entries())) {
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                try (InputStream input = jar.getInputStream(entry)) { input.readAllBytes(); }
                CodeSigner[] entrySigners = entry.getCodeSigners();
                if (entrySigners == null) throw new SecurityException("unsigned entry " + entry.getName());
                Certificate[] chain = entrySigners[0].getSignerCertPath().getCertificates().toArray(new Certificate[0]);
                if (certificates != null && !Arrays.equals(certificates, chain)) throw new SecurityException("mixed signers");
                certificates = chain;
            }
        }
        if (certificates == null) throw new SecurityException("no signed entries");
        return new Signature[] {new Signature(certificates[0].getEncoded())};
    }

    public static SigningInfo signingInfo(Signature... signers) {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(signers);
        return info;
    }
}
