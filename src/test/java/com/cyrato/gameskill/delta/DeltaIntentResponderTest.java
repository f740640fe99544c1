/*
 * Exercises the Delta plugin's responder, obtained from plugin.getTelemetry as a MarkupFormatter,
 * by passing it ChatRequest objects that carry a question and an intent name and checking the text
 * that getLabel returns. The first test walks the weapon-code, item-price and ask-back paths. The
 * price answer depends on KnowledgeBaseManager's singleton cache, so that cache is filled before
 * the price question is asked. The other tests call the static filler-word remover and the NPC
 * knowledge index directly.
 */
package com.cyrato.gameskill.delta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import unnamed.ChatRequest;
import unnamed.DeltaIntentResponder;
import unnamed.DeltaNpcKnowledgeIndex;
import unnamed.Item;
import unnamed.KnowledgeBaseManager;
import unnamed.MarkupFormatter;

/** The plugin's responder answers from local data or asks back. */
@RunWith(RobolectricTestRunner.class)
public class DeltaIntentResponderTest extends DeltaTestBase {

    @Test
    public void answersBuildCodesItemsAndAsksBackWhenUnclear() {
        MarkupFormatter responder = plugin.getTelemetry();
        // The responder reports the path of its intent config asset as its format name.
        assertEquals("intent/delta_config.json", responder.getFormatName());

        String code = responder.getLabel(request("M4A1的改枪码是多少", "delta_weapon_code"));
        assertTrue(code, code.startsWith("M4A1突击步枪改枪码") && code.contains("10万-35万"));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // A weapon-code answer also puts the bare code on the system clipboard, so the clipboard's
        // first item is checked after the reply.
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().equals("6A1B2C3D4E5F"));

        // The price answer is read from the singleton's cached items, so the item must be cached
        // before the question is asked.
        KnowledgeBaseManager.getInstance().cacheItems(Collections.singletonList(item("非洲之心", 3_500_000)));
        String price = responder.getLabel(request("非洲之心多少钱", "delta_item"));
        assertTrue(price, price.contains("非洲之心"));

        // A question with no item name gets an ask-back line. A location question with no match
        // data gets the needs-data line. An empty question yields null.
        assertEquals("你想查哪个？直接说物品名称就行。", responder.getLabel(request("这个多少钱", "delta_item")));
        assertEquals("我需要先获取当前对局数据，才能回答这个问题。", responder.getLabel(request("我在哪", "delta_location")));
        assertNull(responder.getLabel(request("", "delta_item")));
    }

    @Test
    public void aLongerStopWordIsRemovedWhole() {
        // 值多少钱 must be dropped as one unit, so only the item name is left.
        assertEquals("非洲之心", DeltaIntentResponder.removeFillerWords("非洲之心值多少钱"));
    }

    @Test
    public void anHpQuestionAtThePromptStartGetsTheHealthReference() {
        assertEquals("Rodney health reference: Much tougher than a normal soldier.",
                DeltaNpcKnowledgeIndex.load(app).describe("hp of rodney"));
    }

    private static ChatRequest request(String question, String intent) {
        return new ChatRequest(question, question, intent, "", Collections.emptyList(), true);
    }

    private static Item item(String name, long price) {
        Item item = new Item();
        item.name = name;
        item.price = price;
        item.quality = 6;
        item.category = "collection";
        return item;
    }
}
