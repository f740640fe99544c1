/*
 * Exercises catalog fetching and storage against the test backend: loadCatalog downloads the
 * catalog and stores it in the remote_model_catalog_v1_3 preferences, and CatalogStore reads it
 * back as an index keyed by model name. The second test checks that a bad fetch leaves the stored
 * copy alone and that a damaged stored copy reads as an empty index.
 */
package com.cyrato.gameskill.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.SharedPreferences;

import com.cyrato.gameskill.modeldownload.CatalogStore;
import com.cyrato.gameskill.modeldownload.ModelCatalog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import unnamed.CatalogItem;

@RunWith(RobolectricTestRunner.class)
public class ModelCatalogTest {

    private final ModelTestEnv env = new ModelTestEnv();

    @After
    public void tearDown() {
        // Stops the test server and clears the backend host property so nothing carries into the
        // next test.
        env.close();
    }

    /** The fetched catalog is stored with its observed revisions and read back per model, nothing installed yet. */
    @Test
    public void fetchStoresAndReadsTheCatalog() throws Exception {
        env.startServer();

        List<CatalogItem> items = ModelCatalog.loadCatalog(env.app);

        // The served catalog lists four models.
        assertEquals(4, items.size());
        SharedPreferences prefs = env.app.getSharedPreferences("remote_model_catalog_v1_3", 0);
        assertTrue(prefs.getLong("fetched_at", 0L) > 0L);
        CatalogStore store = new CatalogStore(env.app);
        Map<String, CatalogStore.CatalogEntry> index = store.indexCatalog();
        for (CatalogItem item : items) {
            assertEquals(item.revision, index.get(item.name).version);
            // observed_revisions is one stored string; each revision has to appear somewhere in
            // it.
            assertTrue(prefs.getString("observed_revisions", "").contains(item.revision));
            assertFalse(store.isInstalled(item.name));
        }
        assertTrue(index.containsKey("qwen3"));
    }

    /** A catalog that doesn't decode is rejected: the fetch fails and the stored one stays; a damaged stored one reads as empty. */
    @Test
    public void badCatalogIsRejected() throws Exception {
        env.startServer();
        ModelCatalog.loadCatalog(env.app);
        String stored = env.app.getSharedPreferences("remote_model_catalog_v1_3", 0).getString("catalog", null);

        // From here on the server cuts the catalog short.
        env.routes.truncateCatalog = true;
        try {
            ModelCatalog.loadCatalog(env.app);
            fail("a truncated catalog was accepted");
        } catch (IOException expected) {
            // rejected
        }
        SharedPreferences prefs = env.app.getSharedPreferences("remote_model_catalog_v1_3", 0);
        assertEquals(stored, prefs.getString("catalog", null));

        // Halving the stored text mimics a damaged save; commit writes synchronously, so
        // indexCatalog sees it at once.
        prefs.edit().putString("catalog", stored.substring(0, stored.length() / 2)).commit();
        assertTrue(new CatalogStore(env.app).indexCatalog().isEmpty());
    }
}
