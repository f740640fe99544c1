/*
 * Checks that a new KnowledgeBaseManager, installed as the singleton, loads items, hourly area
 * keys, manufacture entries and event info from a local BackendServer, and that the plugin then
 * speaks the area-key reminder. A second test drives the static selectHour rule directly with
 * KeyRow lists. waitFor polls in real time while the Robolectric main looper is advanced by hand,
 * so background loads and posted main-thread work can both finish.
 */
package com.cyrato.gameskill.delta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import backend.KnowledgeRoutes;
import unnamed.AppCache;
import unnamed.BackendHost;
import unnamed.KeysResponse;
import unnamed.KnowledgeBaseManager;

/** Items, today's area keys, manufacture products and event net info from the knowledge server. */
@RunWith(RobolectricTestRunner.class)
public class DeltaKnowledgeServerTest extends DeltaTestBase {

    private BackendServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void knowledgeIsLoadedAndTheAreaKeyReminderSpoken() throws Exception {
        server = BackendServer.start();
        KnowledgeRoutes routes = KnowledgeRoutes.register(server);
        routes.addItem("非洲之心", "Heart of Africa", 3_500_000, 6, "collection")
                .addItem("海洋之泪", "Ocean Tear", 3_000_000, 6, "collection")
                .addManufacture("1", "5.56x45mm M855", "需要买：钢材", "先做子弹")
                .addEvent(false, "周年庆活动进行中");
        // Registering a key for every hour of the day keeps the expected keyword valid whatever
        // time the test runs.
        for (int hour = 0; hour < 24; hour++) {
            routes.addKey(hour, "区域" + hour);
        }
        AppCache.getInstance(app).putString("accessToken", "token-1");

        // No load call follows the constructor, so loading starts when the manager is built; this
        // is why the routes and the token are set up first.
        KnowledgeBaseManager kb = new KnowledgeBaseManager(app);
        // Assigning the static instance makes the plugin's reminder read this manager rather than
        // another one.
        KnowledgeBaseManager.instance = kb;
        waitFor(() -> kb.getOrderedNames().size() == 2 && !kb.getNetInfo(false).isEmpty());
        // Speech goes to the cloud voice stand-in again.
        System.setProperty(BackendHost.PROPERTY, voice.cloud.getBaseUrl());
        // The expected keyword belongs to the next hour. For example, at 23 o'clock the next hour
        // is (23 + 1) % 24 = 0, so the keyword is 区域0.
        int next = (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 1) % 24;
        assertEquals("区域" + next, kb.getTodayKeyword());
        assertEquals(next, kb.getCurrentHour());
        assertEquals(1, ((List) kb.manufacturesByKey.get("1")).size());
        assertEquals("周年庆活动进行中", kb.getNetInfo(false));

        // The plugin's area-key check runs 10 s after the session starts.
        ShadowLooper.idleMainLooper(11, java.util.concurrent.TimeUnit.SECONDS);
        // %02d pads the hour to two digits, so hour 7 is written as 07.
        String line = String.format("%02d点有补卡机会哦，如：区域%d", next, next);
        // The reminder is spoken asynchronously, so each poll idles the main looper again.
        waitFor(() -> {
            ShadowLooper.idleMainLooper();
            return spoken().contains(line);
        });
        assertTrue(delta.areaKeyReminded);
    }

    @Test
    public void keywordOfTheNextHourOrElseTheClosestFollowingOne() {
        List<Object> rows = Arrays.asList(row(3, "A"), row(7, "B"), row(7, "C"), row(31, "D"));
        // At hour 6 the next hour is 7. Both rows at 7 match, and 31 wraps to 7 (31 % 24). This
        // gives B,C,D in row order, with exactHour true.
        KnowledgeBaseManager.HourSelection exact = KnowledgeBaseManager.selectHour(rows, 6);
        assertEquals("B,C,D", exact.text);
        assertEquals(7, exact.hour);
        assertTrue(exact.exactHour);
        // At hour 7 the next hour is 8, and no row matches it. The closest following hour is then
        // taken by wrapping past 23, so 3 (19 hours ahead) beats 7 (23 hours ahead) and gives A,
        // with exactHour false.
        KnowledgeBaseManager.HourSelection later = KnowledgeBaseManager.selectHour(rows, 7);
        assertEquals("A", later.text);
        assertFalse(later.exactHour);
        // Hours wrap: 31 is 7 in the morning, and after 23 comes 0.
        assertEquals("A", KnowledgeBaseManager.selectHour(Arrays.asList(row(3, "A"), row(31, "D")), 23).text);
    }

    private static KeysResponse.KeyRow row(int hour, String keyword) {
        KeysResponse.KeyRow row = new KeysResponse.KeyRow();
        row.hour = hour;
        row.keyword = keyword;
        return row;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The 10 s deadline is measured in wall-clock time; once it passes, the assertion fails
        // with the message timed out.
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }
}
