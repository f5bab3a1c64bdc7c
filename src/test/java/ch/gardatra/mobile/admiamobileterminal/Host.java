package ch.gardatra.mobile.admiamobileterminal;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.robolectric.Robolectric;

/** The device around the screens of area E: what MainActivity leaves behind, and the host apps' side of the FileProvider. */
final class Host {

    private Host() {
    }

    /** As after MainActivity's start: the server's version kept, the dialog texts stored. */
    static void mainStarted() {
        clsStatic.Settings().ServerVersion(24.01);
        clsStatic.SetSettingsTranslatedTexts(new ArrayList<>(), Robolectric.buildActivity(Activity.class).get(), "Main");
    }

    /** The file the provider serves for the URI (the host app reads and writes it through the URI). */
    static File file(Context context, Uri uri) throws ReflectiveOperationException {
        Method strategy = FileProvider.class.getDeclaredMethod("getPathStrategy", Context.class, String.class, int.class);
        strategy.setAccessible(true);
        Object paths = strategy.invoke(null, context, uri.getAuthority(), 0);
        Method file = paths.getClass().getDeclaredMethod("getFileForUri", Uri.class);
        file.setAccessible(true);
        return (File) file.invoke(paths, uri);
    }
}
