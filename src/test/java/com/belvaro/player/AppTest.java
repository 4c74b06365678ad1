/*
 * Checks the built app's wiring under Robolectric. Every field of every nested R class must name
 * the resource it points at, a format string must take its argument, and the manifest must route
 * the launcher, the TV launcher, an AVI content view and an http view to MainActivity, the last
 * with the no-action-bar theme.
 */
package com.belvaro.player;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void manifestStartsMainActivityAndResourcesSitAtTheIdsOfR() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Resources resources = app.getResources();
        // Each field's value is resolved back to a type and entry name; dots in entry names become
        // underscores in R's fields, so both sides are compared in the field form.
        for (Class<?> type : R.class.getDeclaredClasses()) {
            for (Field id : type.getDeclaredFields()) {
                assertEquals(type.getSimpleName() + "/" + id.getName(),
                        resources.getResourceTypeName(id.getInt(null)) + "/"
                                + resources.getResourceEntryName(id.getInt(null)).replace('.', '_'));
            }
        }
        // saved_to must take the path as its one format argument.
        assertEquals("Сохранено в /films/a.avi", app.getString(R.string.saved_to, "/films/a.avi"));

        PackageManager packages = app.getPackageManager();
        String main = MainActivity.class.getName();
        assertEquals(main, packages.getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName());
        // The leanback launch intent is the one a TV home screen uses.
        assertEquals(main, packages.getLeanbackLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName());
        // A content URI with type video/avi must match a filter; the http intent has no type, so a
        // scheme filter must catch it.
        Intent video = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://media/external/video/7"), "video/avi");
        assertEquals(main, packages.resolveActivity(video, 0).activityInfo.name);
        Intent stream = new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.org/film.avi"));
        assertEquals(main, packages.resolveActivity(stream, 0).activityInfo.name);
        assertEquals(R.style.AppTheme_NoActionBar, packages.resolveActivity(stream, 0).activityInfo.theme);
    }
}
