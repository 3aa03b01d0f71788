package cn.zentavo.vault;

/** Limits of video messages: at most 20, each longer than 0 and at most 10 minutes. */
final class VideoPolicy {
    static final int MAX_COUNT = 20;
    /**
     * Ten minutes in milliseconds, 10 × 60 × 1000 = 600000; the long literal keeps the product a
     * long.
     */
    static final long MAX_DURATION = 10L * 60 * 1000;

    static void requireCount(int count) throws Exception {
        if (count > MAX_COUNT) throw new Exception("最多保存 20 条视频留言");
    }

    static void requireDuration(long milliseconds) throws Exception {
        // Zero and negative durations are refused too; exactly 600000 passes.
        if (milliseconds <= 0 || milliseconds > MAX_DURATION) throw new Exception("视频留言时长需在 10 分钟以内");
    }

    private VideoPolicy() {}
}
