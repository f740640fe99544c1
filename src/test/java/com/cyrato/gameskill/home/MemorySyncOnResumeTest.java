/*
 * Checks that each resume of MainActivity enqueues WorkManager work tagged
 * memory_sync_reason:main_resume. It also checks that unique work named memory_sync_immediate
 * exists. queued reads the tag's work list, so one pause and resume must add exactly one entry.
 */
package com.cyrato.gameskill.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import com.cyrato.gameskill.ui.activity.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class MemorySyncOnResumeTest {

    @After
    public void tearDown() {
        Home.signOut();
    }

    private static List<WorkInfo> queued() throws Exception {
        // get() blocks until WorkManager answers the query.
        return WorkManager.getInstance(RuntimeEnvironment.getApplication())
                .getWorkInfosByTag("memory_sync_reason:main_resume").get();
    }

    /** Each return to the home screen queues a memory sync (unique work "memory_sync_immediate"). */
    @Test
    public void resumeQueuesMemorySync() throws Exception {
        ActivityController<MainActivity> home = Home.start("用户41", "13800004141");
        List<WorkInfo> first = queued();
        // Start-up already queues a sync, so the baseline is non-empty.
        assertFalse(first.isEmpty());
        home.pause().resume();
        // Lets the resume's enqueue run before counting again.
        Home.idle();
        assertEquals(first.size() + 1, queued().size());
        List<WorkInfo> unique = WorkManager.getInstance(RuntimeEnvironment.getApplication())
                .getWorkInfosForUniqueWork("memory_sync_immediate").get();
        assertFalse(unique.isEmpty());
    }
}
