/*
 * Runs the item-price path end to end. A local BackendServer serves one item through
 * KnowledgeRoutes, and the plugin is started by its package name. The test waits until
 * KnowledgeBaseManager has loaded item names and only then asks its question. ReplyRouter must
 * classify the question as delta_item, and LocalRtcManager.replyToText must answer with the price
 * the server supplied.
 */
package com.cyrato.gameskill.delta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.example.rtczipformer.LocalRtcManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import backend.BackendServer;
import backend.KnowledgeRoutes;
import unnamed.KnowledgeBaseManager;
import unnamed.PluginRegistry;
import unnamed.ReplyRouter;

/** An item-price question in a Delta session: the intent config routes it to delta_item, answered from the item data. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class DeltaItemQuestionTest {
    private BackendServer server;

    @After
    public void stop() {
        // The registry is a singleton, so the active plugin must be stopped here or the next test
        // would start with it still running.
        PluginRegistry.getInstance().stopActivePlugin();
        server.stop();
    }

    @Test
    public void itemPriceQuestionIsRoutedToDeltaItemAndAnsweredFromItemData() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        server = BackendServer.start();
        KnowledgeRoutes.register(server).addItem("非洲之心", "Heart of Africa", 3_500_000, 6, "collection");
        assertTrue(PluginRegistry.getInstance().startPlugin("com.tencent.tmgp.dfm", app));
        // Polls up to 200 times at 50 ms, about 10 s in all, and idles the main looper each round
        // so that posted load callbacks run. If the names never arrive, the loop simply ends and
        // the assertions below fail.
        for (int i = 0; i < 200 && KnowledgeBaseManager.getInstance().getOrderedNames().isEmpty(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }

        assertEquals("delta_item", ReplyRouter.buildResponse(app, "非洲之心现在多少钱").getIntent());
        String reply = LocalRtcManager.replyToText(app, "非洲之心现在多少钱");
        assertTrue(reply, reply.startsWith("非洲之心当前价格3500000"));
    }
}
