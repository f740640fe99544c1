/*
 * Checks CloudConfigManager.getConfig against the accounts server. Without a login it returns
 * null. After a login it returns a valid, complete config for that user, expiring more than a
 * minute ahead and held between calls. Logging in as another user gives that user's own keys. When
 * the server clock makes the config run out within the minute's margin, getConfig throws
 * IOException instead of returning it.
 */
package com.cyrato.gameskill.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Accounts;
import unnamed.CloudConfigManager;
import unnamed.UserStore;

@RunWith(RobolectricTestRunner.class)
public class CloudConfigTest extends AccountsTestBase {

    /** After a login getConfig returns that user's complete, unexpired keys; another user gets their own. */
    @Test
    public void configIsFetchedPerUserAfterLogin() throws Exception {
        // No storeLogin has run yet, so there is no session and getConfig returns null rather than
        // throwing.
        assertNull(CloudConfigManager.getConfig());

        storeLogin(server.accounts.createUser());
        CloudConfigManager.CloudConfig first = CloudConfigManager.getConfig();
        assertNotNull(first);
        assertTrue(first.isValid());
        assertTrue(first.isVolcanoComplete());
        assertTrue(first.expiresAt > System.currentTimeMillis() + 60_000L);
        // Identity, not equality: a second call with the same login must return the very same
        // object, so the held config is reused.
        assertTrue(CloudConfigManager.getConfig() == first);

        // Storing another user's login must replace the held config; the differing Gemini key
        // shows it was fetched for the new user.
        storeLogin(server.accounts.createUser());
        CloudConfigManager.CloudConfig second = CloudConfigManager.getConfig();
        assertNotNull(second);
        assertNotEquals(first.getGeminiApiKey(), second.getGeminiApiKey());
    }

    /** A config that expires within the minute's margin is refused; after logout there is none. */
    @Test
    public void configCloseToExpiryIsRefused() throws Exception {
        // Moves the server clock back by 3 570 000 ms, an hour less 30 s, so the config it issues
        // runs out within the one-minute margin.
        server.accounts.clockOffsetMs = -(3600_000L - 30_000L);
        storeLogin(server.accounts.createUser());
        assertThrows(IOException.class, CloudConfigManager::getConfig);

        UserStore.getInstance().logout();
        // The offset is reset after logout, so the null below comes from the missing login and not
        // from an early expiry.
        server.accounts.clockOffsetMs = 0;
        assertNull(CloudConfigManager.getConfig());
    }
}
