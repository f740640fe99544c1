package com.example.rtczipformer;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Decides who may use the on-device model between user voice turns and proactive local-LLM jobs. A
 * user utterance marks a candidate as pending (LocalRtcManager), and proactive jobs get no lease
 * while one is pending or another lease is held.
 */
public abstract class ModelScheduler {

    public enum JobType {
        PROACTIVE_LLM
    }

    private static final AtomicReference<Lease> owner = new AtomicReference<>();
    private static volatile boolean candidatePending;

    public static final class Lease implements AutoCloseable {
        public final JobType type;

        private Lease(JobType type) {
            this.type = type;
        }

        @Override
        public void close() {
            owner.compareAndSet(this, null);
        }
    }

    /** Returns null while a user turn is pending or another job holds the model. */
    public static Lease tryAcquireProactive(JobType type) {
        if (candidatePending) {
            return null;
        }
        Lease lease = new Lease(type);
        return owner.compareAndSet(null, lease) ? lease : null;
    }

    public static boolean isCandidatePending() {
        return candidatePending;
    }

    public static void setCandidatePending(boolean pending) {
        candidatePending = pending;
    }
}
