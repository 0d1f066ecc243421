/*
 * Checks that OrmmaCacheProvider hands out the app's external cache folder and creates its "ad"
 * subfolders only while external storage reports mounted, while the assets folder is made
 * regardless.
 */
package com.norlenia.ormma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OrmmaCacheProviderTest {

    @Test
    public void givesTheAppsCacheFolders() {
        Application app = RuntimeEnvironment.getApplication();
        OrmmaCacheProvider provider = OrmmaCacheProvider.getInstance(app);

        assertEquals(app.getExternalCacheDir(), provider.getExternalCacheDirectory());
        // The storage state is read on each call: mounted gives ad/banner, created on disk;
        // removed gives null even though that folder already exists.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals(new File(app.getExternalCacheDir(), "ad/banner"), provider.createHashedDirectory("banner"));
        assertTrue(new File(app.getExternalCacheDir(), "ad/banner").isDirectory());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertNull(provider.createHashedDirectory("banner"));
        // The storage state is still removed here, yet the assets folder is created under the
        // given parent.
        File assets = provider.createAssetsHashedDirectory(app.getExternalCacheDir());
        assertTrue(assets.isDirectory());
        assertEquals("assets", assets.getName());
    }
}
