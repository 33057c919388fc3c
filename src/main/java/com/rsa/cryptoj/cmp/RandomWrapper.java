/*
 * Wraps a module SecureRandom so that each nextBytes first decides whether to autoseed, following
 * the enum constant that created the wrapper. The only shared state is the time of the last
 * seeding. The reseed check, setSeed and autoseed update that time under the wrapper's lock, and
 * explicit seeding restarts the timer. All other calls pass straight through.
 */
package com.rsa.cryptoj.cmp;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.SecureRandom;

/**
 * Reseeding policies for software generators: RESEEDING draws fresh entropy before every
 * output, PERIODIC_RESEED once the reseed timeout (com.rsa.cryptoj.random.reseedtimeout) has
 * passed since the last seeding.
 */
public enum RandomWrapper {
    RESEEDING, PERIODIC_RESEED;

    public SecureRandom wrap(SecureRandom random) {
        return new Wrapped(this, random);
    }

    private static final class Wrapped implements SecureRandom {
        private final RandomWrapper policy;
        private final SecureRandom random;
        /**
         * Starts at construction, so a periodic wrapper first reseeds one timeout after it is
         * made.
         */
        private long seeded = System.currentTimeMillis();

        Wrapped(RandomWrapper policy, SecureRandom random) {
            this.policy = policy;
            this.random = random;
        }

        private synchronized void reseedIfDue() {
            long now = System.currentTimeMillis();
            int timeout = SystemSettings.getReseedTimeout();
            // && binds first: RESEEDING always reseeds, while PERIODIC_RESEED reseeds only when
            // the timeout is positive and has elapsed; with a timeout of 60000 ms and seeding at
            // 0, a call at 60000 reseeds. The timeout is read again on every call.
            if (policy == RESEEDING || timeout > 0 && now - seeded >= timeout) {
                random.autoseed();
                seeded = now;
            }
        }

        @Override
        public void nextBytes(byte[] out) {
            reseedIfDue();
            random.nextBytes(out);
        }

        @Override
        public void nextBytes(byte[] out, int off, int len) {
            reseedIfDue();
            random.nextBytes(out, off, len);
        }

        @Override
        public synchronized void setSeed(byte[] seed) {
            random.setSeed(seed);
            seeded = System.currentTimeMillis();
        }

        @Override
        public synchronized void autoseed() {
            random.autoseed();
            seeded = System.currentTimeMillis();
        }

        @Override
        public void selfTest() {
            random.selfTest();
        }

        @Override
        public SecureRandom newInstance() {
            // The copy keeps the policy but gets its own generator and a fresh timer.
            return new Wrapped(policy, random.newInstance());
        }

        @Override
        public void setAlgorithmParams(AlgInputParams params) {
            random.setAlgorithmParams(params);
        }

        @Override
        public void setOperationalParameters(AlgInputParams params) {
            random.setOperationalParameters(params);
        }

        @Override
        public void clearSensitiveData() {
            random.clearSensitiveData();
        }
    }
}
