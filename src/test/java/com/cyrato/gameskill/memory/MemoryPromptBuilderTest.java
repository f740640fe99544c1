package com.cyrato.gameskill.memory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyrato.gameskill.data.local.memory.vo.MidMatchSummaryVO;
import com.cyrato.gameskill.service.SessionState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import unnamed.ChatRequest;
import unnamed.CloudReplyClient;
import unnamed.MemoryDatabase2;
import unnamed.MemoryPromptBuilder;
import unnamed.NaturalDateParser;
import unnamed.ShortMemoryStore;

/** Job 5: the prompt of a voice turn recalls dated history and the short memory of the match. */
@RunWith(RobolectricTestRunner.class)
public class MemoryPromptBuilderTest {
    private static final TimeZone SHANGHAI = TimeZone.getTimeZone("Asia/Shanghai");

    @Before
    public void setUp() {
        MemoryTestSupport.reset();
        MemoryTestSupport.signIn(7L, "token-7");
    }

    @Test
    public void aDatedReviewQuestionRecallsThatDaysMatchesOnly() {
        String scopeId = MemoryTestSupport.observeTftSession("projection_session_s18_c");
        long now = System.currentTimeMillis();
        try (MemoryDatabase2 db = MemoryDatabase2.open3(MemoryTestSupport.app())) {
            db.upsertMidMatchSummary(summary(scopeId, "m_yesterday", "四法师前期连败，最后吃到第三", now - 24L * 3600 * 1000));
            db.upsertMidMatchSummary(summary(scopeId, "m_today", "今天这局速八成功", now));
        }
        ShortMemoryStore.appendTurnForCurrent(MemoryTestSupport.app(), "general", "帮我记一下这局", "好的");

        CloudReplyClient.ReplyRequest prompt = MemoryPromptBuilder.buildPrompt(MemoryTestSupport.app(),
                new ChatRequest("昨天打了几局", "昨天打了几局", "general", null, Collections.emptyList(), true));

        String user = prompt.getUserContent();
        assertTrue(user, user.contains("历史对局（昨天）"));
        assertTrue(user, user.contains("四法师前期连败，最后吃到第三"));
        assertTrue(user, user.contains("名次：第3名"));
        assertFalse(user, user.contains("今天这局速八成功"));
        assertFalse(prompt.getSystemPrompt().isEmpty());
    }

    @Test
    public void naturalDatePhrases() {
        long now = at(2024, Calendar.JUNE, 12, 15, 0); // a Wednesday

        NaturalDateParser.TimeRange lastNight = NaturalDateParser.parse("昨天晚上玩了几局？", now, SHANGHAI);
        assertEquals(at(2024, Calendar.JUNE, 11, 18, 0), lastNight.getStartMillis());
        assertEquals(at(2024, Calendar.JUNE, 12, 0, 0), lastNight.getEndMillis());
        assertEquals("昨天晚上", lastNight.getLabel());

        NaturalDateParser.TimeRange lastWeek = NaturalDateParser.parse("上周打了什么阵容", now, SHANGHAI);
        assertEquals(at(2024, Calendar.JUNE, 3, 0, 0), lastWeek.getStartMillis());
        assertEquals(at(2024, Calendar.JUNE, 10, 0, 0), lastWeek.getEndMillis());

        // A month and day still to come this year means last year.
        NaturalDateParser.TimeRange december = NaturalDateParser.parse("12月5日那局", now, SHANGHAI);
        assertEquals(at(2023, Calendar.DECEMBER, 5, 0, 0), december.getStartMillis());
        assertTrue(december.isExact());
        assertEquals(at(2024, Calendar.MARCH, 5, 0, 0),
                NaturalDateParser.parse("2024-03-05的复盘", now, SHANGHAI).getStartMillis());

        NaturalDateParser.TimeRange tonight = NaturalDateParser.parse("今晚", now, SHANGHAI);
        assertEquals(at(2024, Calendar.JUNE, 12, 18, 0), tonight.getStartMillis());
        assertTrue(tonight.containsTime(at(2024, Calendar.JUNE, 12, 20, 30), SHANGHAI));
        assertFalse(tonight.containsTime(at(2024, Calendar.JUNE, 12, 17, 59), SHANGHAI));

        assertFalse(NaturalDateParser.hasDateHint("推荐一个阵容"));
        assertNull(NaturalDateParser.parse("推荐一个阵容", now, SHANGHAI));
    }

    private static MidMatchSummaryVO summary(String scopeId, String matchId, String text, long at) {
        MidMatchSummaryVO summary = new MidMatchSummaryVO();
        summary.setUserId("7");
        summary.setScopeId(scopeId);
        summary.setMatchId(matchId);
        summary.setSeason(SessionState.currentStateKey());
        summary.setFinalRank(3);
        summary.setSummaryText(text);
        summary.setCreatedAt(at);
        summary.setUpdatedAt(at);
        return summary;
    }

    private static long at(int year, int month, int day, int hour, int minute) {
        Calendar calendar = new GregorianCalendar(SHANGHAI);
        calendar.clear();
        calendar.set(year, month, day, hour, minute);
        return calendar.getTimeInMillis();
    }
}
