package com.cyrato.gameskill.memory;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProbeWorkTest {
    @Test
    public void probe() throws Exception {
        Thread.sleep(1500);
        for (WorkInfo i : WorkManager.getInstance(MemoryTestSupport.app()).getWorkInfosForUniqueWork("memory_sync_immediate").get()) System.out.println("immediate " + i.getState());
        for (WorkInfo i : WorkManager.getInstance(MemoryTestSupport.app()).getWorkInfosForUniqueWork("memory_sync_periodic").get()) System.out.println("periodic " + i.getState() + " attempts=" + i.getRunAttemptCount());
    }
}
