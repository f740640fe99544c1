package com.cyrato.gameskill.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;

import com.cyrato.gameskill.R;
import com.cyrato.gameskill.ui.activity.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;

import backend.VoiceCloudServer;
import unnamed.Chat;
import unnamed.ChatHistoryAdapter;
import unnamed.MessageHistory;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class TypedChatTest {

    private VoiceCloudServer voice;

    @After
    public void tearDown() throws Exception {
        Home.signOut();
        if (voice != null) voice.close();
    }

    /** The backend's LLM proxy path, passed on to the cloud voice stand-in (which answers it). */
    private void routeLlmToVoiceServer() throws Exception {
        voice = new VoiceCloudServer();
        Home.server.routeVoice(voice);
    }

    private static void send(MainActivity main, String text) {
        main.binding.homeSection.chatInput.setText(text);
        main.binding.homeSection.chatInput.onEditorAction(EditorInfo.IME_ACTION_SEND);
    }

    private static List<Chat.Message> shown(MainActivity main) {
        return ((ChatHistoryAdapter) main.binding.homeSection.chatList.getAdapter()).messages;
    }

    /** A typed question and the assistant's reply are added to the history and shown in the chat list. */
    @Test
    public void typedQuestionAndReplyAreShown() throws Exception {
        MainActivity main = Home.start("小蓝", "13700002222").get();
        routeLlmToVoiceServer();
        int before = shown(main).size();
        send(main, "金铲铲怎么运营经济");
        assertEquals("", main.binding.homeSection.chatInput.getText().toString());
        assertTrue(Home.await(() -> shown(main).size() == before + 2));
        Chat.Message question = shown(main).get(before);
        Chat.Message reply = shown(main).get(before + 1);
        assertEquals("金铲铲怎么运营经济", question.text);
        assertTrue(!question.flag && reply.flag);
        // The LLM stand-in makes its reply from the question the prompt carries.
        assertTrue(reply.text, reply.text.contains("金铲铲怎么运营经济"));
        assertEquals(MessageHistory.snapshot(main).getEntries().size(), shown(main).size());
    }

    /** No reply from the cloud (the LLM call fails): the empty-reply text is shown in its place. */
    @Test
    public void failedReplyShowsEmptyReplyText() {
        MainActivity main = Home.start("小紫", "13700003333").get();
        int before = shown(main).size();
        send(main, "在吗");
        assertTrue(Home.await(() -> shown(main).size() == before + 2));
        assertEquals(main.getString(R.string.message_assistant_empty), shown(main).get(before + 1).text);
    }

    /** The screen is left while the reply is still on its way: the reply is still stored after the question. */
    @Test
    public void replyArrivingAfterLeavingIsStored() throws Exception {
        ActivityController<MainActivity> controller = Home.start("小绿", "13700004444");
        MainActivity main = controller.get();
        routeLlmToVoiceServer();
        int before = MessageHistory.snapshot(main).getEntries().size();
        send(main, "阵容怎么选");
        controller.pause().stop().destroy();
        assertTrue(Home.await(() -> MessageHistory.snapshot(main).getEntries().size() == before + 2));
        Chat.Message reply = MessageHistory.snapshot(main).getEntries().get(before + 1);
        assertTrue(reply.text, reply.flag && reply.text.contains("阵容怎么选"));
    }
}
