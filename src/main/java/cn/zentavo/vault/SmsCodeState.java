package cn.zentavo.vault;

import java.util.HashMap;
import java.util.Map;

/**
 * The SMS challenge of one form. The resend wait is kept per number for every form together, so
 * switching forms does not reset it. Times are SystemClock.elapsedRealtime() milliseconds.
 */
final class SmsCodeState {
    private static final Map<String, Long> RETRY_UNTIL = new HashMap<>();
    private String target = "";
    private String challengeId = "";
    private long expiresAt = 0;

    /**
     * Normalises like AccountPolicy.phone (spaces and hyphens dropped, a leading +86 cut) but never
     * throws, so it can key a half-typed number.
     */
    static String phone(String raw) {
        String p = raw.replaceAll("[\\s-]", "");
        return p.startsWith("+86") ? p.substring(3) : p;
    }

    /** Whole seconds left before the number may get another code; 0 when it may now. */
    static synchronized long retrySeconds(String number, long now) {
        Long until = RETRY_UNTIL.get(phone(number));
        return until == null || until <= now ? 0 : (until - now + 999) / 1000;
    }

    void sent(String target, String phone, String challengeId, long started, long validSeconds,
              long retryAfterSeconds) {
        this.target = target;
        this.challengeId = challengeId;
        expiresAt = started + validSeconds * 1000;
        synchronized (SmsCodeState.class) { RETRY_UNTIL.put(phone(phone), started + retryAfterSeconds * 1000); }
    }

    /** The challenge id, only for the target it was sent to and before it expires; else "". */
    String challenge(String target, long now) {
        return this.target.equals(target) && now < expiresAt ? challengeId : "";
    }

    void clear() { target = ""; challengeId = ""; expiresAt = 0; }
}
