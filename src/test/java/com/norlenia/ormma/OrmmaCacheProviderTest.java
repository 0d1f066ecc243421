package com.norlenia.ormma;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OrmmaCacheProviderTest {

    @Test
    public void givesTheAppsCacheFolders() {
        Application app = RuntimeEnvironment.getApplication();
        OrmmaCacheProvider provider = OrmmaCacheProvider.getInstance(app);

        assertEquals(app.getExternalCacheDir(), provider.getExternalCacheDirectory());
        // its storage check is documented to answer "unavailable"
        assertNull(provider.createHashedDirectory("banner"));
        File assets = provider.createAssetsHashedDirectory(app.getExternalCacheDir());
        assertTrue(assets.isDirectory());
        assertEquals("assets", assets.getName());
    }
}
