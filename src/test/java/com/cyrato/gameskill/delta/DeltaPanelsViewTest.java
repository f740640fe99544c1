package com.cyrato.gameskill.delta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.cyrato.gameskill.voice.VoiceTestSupport;

import unnamed.ActiveWindowRegistry;
import unnamed.Chat;
import unnamed.DeltaPanelsView;
import unnamed.DeltaPanelsViewBinding;
import unnamed.FeatureSwitches;
import unnamed.MessageHistory;

/** The overlay chat panel App registers for Delta: typed question and reply in the shared history, toggles. */
@RunWith(RobolectricTestRunner.class)
public class DeltaPanelsViewTest extends DeltaTestBase {

    @Test
    public void typedQuestionGoesToTheSharedHistoryAndTogglesWork() throws Exception {
        DeltaPanelsView panel = (DeltaPanelsView) ActiveWindowRegistry.getInstance().lookup("com.proxima.dfm")
                .getPanelClass().getConstructor(Context.class).newInstance(app);
        DeltaPanelsViewBinding views = (DeltaPanelsViewBinding) panel.binding;

        views.inputField.setText("零号大坝怎么打");
        assertTrue(views.sendButton.isEnabled());
        views.sendButton.performClick();
        assertEquals("", views.inputField.getText().toString());
        // The question joins the history the home chat shares; the reply comes from LocalRtcManager.replyToText.
        java.util.List<Chat.Message> messages = MessageHistory.snapshot(app).getEntries();
        assertEquals("零号大坝怎么打", messages.get(messages.size() - 1).text);
        // The reply is spoken through LocalRtcManager.speakAsync.
        VoiceTestSupport.await("the spoken reply", () -> spoken().stream().anyMatch(t -> t.contains("先稳住节奏")));

        views.broadcastButton.performClick();
        assertFalse(FeatureSwitches.isProactiveTipsEnabled(app));
        views.toggleDetailsButton.performClick();
        assertEquals(View.GONE, views.detailLabel.getVisibility());
    }
}
