/*
 * Builds every screen of the app in code, without XML, from shared colour constants and small
 * factory helpers. The helpers create layouts, text, rounded backgrounds, cards and buttons, and
 * most of them append the new view to a parent they are given. `shell` starts each screen: it
 * replaces the activity's whole content and adds either an online header with a top bar, a tab
 * strip and a bottom bar, or a plain wordmark header. It returns the inner scrolling column that
 * callers then fill with the other helpers. Tabs never navigate themselves; they hand their page
 * key to the caller's `navigate` callback.
 */
package cn.zentavo.vault;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.function.Consumer;

public final class ClassicUi {
    /**
     * Colours are ARGB ints with a full alpha byte, passed straight to views and drawables.
     */
    public static final int BG = 0xFFFFF4E9;
    public static final int INK = 0xFF492D29;
    public static final int BAR = 0xFFB74330;
    /**
     * ACCENT is the same colour as BAR, so the status bar, top bar and selected tabs all share one
     * colour.
     */
    public static final int ACCENT = BAR;
    public static final int MUTED = 0xFF80635B;
    public static final int LINE = 0xFFEED2C4;
    /**
     * PAGES and LABELS are parallel arrays matched by index, and shell reads LABELS[i] for each
     * PAGES[i]. LABELS must be at least as long as PAGES, or the tab loop throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final String[] PAGES = {
        "home", "received", "family", "assets", "documents", "media",
        "messages", "people", "relatives", "checkin", "account", "pricing"
    };
    public static final String[] LABELS = {
        "我的总览", "我接收的资料", "家族记忆", "资产清单", "重要资料",
        "照片与视频", "个人留言", "接收安排", "亲属联系", "平安确认",
        "个人账户", "服务套餐"
    };

    /**
     * Rounds to the nearest pixel by adding 0.5 before the int cast truncates. For example, 18 at
     * density 2.625 gives 47.25, then 47.75, then 47.
     */
    public static int dp(Activity activity, int value) {
        return (int) (value * activity.getResources().getDisplayMetrics().density + 0.5f);
    }
    public static LinearLayout col(Activity activity) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }
    /**
     * LinearLayout defaults to horizontal orientation, so this gives a horizontal row with
     * children centred vertically.
     */
    public static LinearLayout row(Activity activity) {
        LinearLayout layout = new LinearLayout(activity);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        return layout;
    }
    /**
     * The radius is given in dp and converted, so corners keep the same physical size on every
     * screen density.
     */
    public static GradientDrawable shape(Activity activity, int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(activity, radius));
        return drawable;
    }
    /**
     * setTextSize(int) takes sp units. Passing a null typeface with BOLD gives the default family
     * in bold.
     */
    public static TextView text(Activity activity, String value, int size, int color,
            boolean bold) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor(color);
        if (bold) view.setTypeface(null, Typeface.BOLD);
        return view;
    }
    /**
     * Adds an empty view 1 px wide and dp tall, so it only acts as vertical spacing inside a
     * vertical layout.
     */
    public static void gap(Activity activity, LinearLayout layout, int dp) {
        layout.addView(new View(activity), new LinearLayout.LayoutParams(1, dp(activity, dp)));
    }
    /**
     * Appends a padded, rounded, outlined column at full width (-1 is MATCH_PARENT) with wrap
     * height (-2 is WRAP_CONTENT) and a 16dp bottom margin. It returns the card so the caller can
     * add its contents.
     */
    public static LinearLayout card(Activity activity, LinearLayout layout) {
        LinearLayout view = col(activity);
        view.setPadding(dp(activity, 18), dp(activity, 18), dp(activity, 18), dp(activity, 18));
        GradientDrawable background = shape(activity, 0xFFFFFCF8, 14);
        background.setStroke(dp(activity, 1), LINE);
        view.setBackground(background);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = dp(activity, 16);
        layout.addView(view, params);
        return view;
    }
    /**
     * Full-width button appended to layout. A primary button has white text on the strong red;
     * otherwise it has ACCENT text on the pale fill.
     */
    public static Button button(Activity activity, LinearLayout layout, String value,
            boolean primary, Runnable action) {
        Button view = new Button(activity);
        view.setText(value);
        view.setTextSize(14);
        view.setAllCaps(false);
        view.setTextColor(primary ? 0xFFFFFFFF : ACCENT);
        view.setBackground(shape(activity, primary ? 0xFFC44A32 : 0xFFFCE1D6, 10));
        view.setMinHeight(dp(activity, 46));
        view.setPadding(dp(activity, 12), dp(activity, 8), dp(activity, 12), dp(activity, 8));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(activity, 12);
        layout.addView(view, params);
        // The clicked view is ignored; the click only runs the supplied action.
        view.setOnClickListener(current -> action.run());
        return view;
    }
    /**
     * subtitle must be non-null. An empty subtitle skips the muted line, but both gaps are still
     * added.
     */
    public static void heading(Activity activity, LinearLayout layout, String title,
            String subtitle) {
        layout.addView(text(activity, title, 25, INK, true));
        gap(activity, layout, 8);
        if (!subtitle.isEmpty()) {
            layout.addView(text(activity, subtitle, 14, MUTED, false));
        }
        gap(activity, layout, 22);
    }
    /**
     * Each call discards the activity's previous content, so a screen is redrawn by calling shell
     * again. cloud=true adds the top bar, the tab strip and the bottom bar. cloud=false puts a
     * wordmark at the top of the content and uses larger padding.
     */
    public static LinearLayout shell(Activity activity, String current, boolean cloud,
            Consumer<String> navigate) {
        LinearLayout root = col(activity);
        root.setBackgroundColor(BG);
        activity.setContentView(root);
        activity.getWindow().setStatusBarColor(ACCENT);
        activity.getWindow().setNavigationBarColor(BG);
        if (cloud) {
            LinearLayout top = row(activity);
            top.setPadding(dp(activity, 20), dp(activity, 14), dp(activity, 20),
                    dp(activity, 14));
            top.setBackgroundColor(ACCENT);
            top.addView(text(activity, "迷层 · 家庭档案", 19, 0xFFFFFFFF, true),
                    new LinearLayout.LayoutParams(0, -2, 1));
            top.addView(text(activity, "在线档案", 12, 0xFFFCE9DE, false));
            root.addView(top);
            HorizontalScrollView scroll = new HorizontalScrollView(activity);
            scroll.setHorizontalScrollBarEnabled(false);
            scroll.setBackgroundColor(0xFFFFFCF8);
            LinearLayout tabs = row(activity);
            tabs.setPadding(dp(activity, 12), dp(activity, 8), dp(activity, 12),
                    dp(activity, 8));
            // Stays 0 when current matches no page, so the strip then scrolls to its start.
            int active = 0;
            for (int i = 0; i < PAGES.length; i++) {
                String page = PAGES[i];
                boolean chosen = current.equals(page);
                if (chosen) active = i;
                TextView tab = text(activity, LABELS[i], 14,
                        chosen ? ACCENT : MUTED, chosen);
                tab.setPadding(dp(activity, 13), dp(activity, 10), dp(activity, 13),
                        dp(activity, 10));
                if (chosen) tab.setBackground(shape(activity, 0xFFFCE1D6, 8));
                // page is a fresh local in each iteration, so every listener captures its own key.
                tab.setOnClickListener(view -> navigate.accept(page));
                tabs.addView(tab);
            }
            scroll.addView(tabs);
            root.addView(scroll);
            // The lambda needs an effectively final value, and active is reassigned in the loop.
            // The scroll offset assumes 88dp per tab instead of measuring, and leaves one tab
            // before the selected one. For example, selected 5 scrolls to 4×88 = 352dp.
            final int selected = active;
            // Bring the active tab into view once the strip is laid out.
            scroll.post(() -> scroll.smoothScrollTo(dp(activity, Math.max(0, selected - 1) * 88), 0));
        }
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        LinearLayout content = col(activity);
        content.setPadding(dp(activity, cloud ? 20 : 28), dp(activity, cloud ? 24 : 40),
                dp(activity, cloud ? 20 : 28), dp(activity, cloud ? 24 : 32));
        scroll.addView(content);
        // A height of 0 with weight 1 makes the scroll area take whatever height the bars leave.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        if (cloud) {
            LinearLayout bottom = row(activity);
            bottom.setPadding(dp(activity, 5), dp(activity, 6), dp(activity, 5),
                    dp(activity, 6));
            bottom.setBackgroundColor(0xFFFFFCF8);
            // These three keys also appear in PAGES. Each bottom tab gets weight 1, so the bar
            // splits into equal thirds.
            String[] pages = {"home", "people", "account"};
            String[] labels = {"首页", "接收人", "我的"};
            for (int i = 0; i < pages.length; i++) {
                String page = pages[i];
                boolean chosen = current.equals(page);
                TextView tab = text(activity, labels[i], 14, chosen ? ACCENT : MUTED,
                        chosen);
                tab.setGravity(Gravity.CENTER);
                tab.setPadding(0, dp(activity, 12), 0, dp(activity, 12));
                tab.setOnClickListener(view -> navigate.accept(page));
                bottom.addView(tab, new LinearLayout.LayoutParams(0, -2, 1));
            }
            root.addView(bottom);
        } else {
            content.addView(text(activity, "迷 层", 34, ACCENT, true));
            gap(activity, content, 5);
            content.addView(text(activity, "家庭数字档案", 14, MUTED, false));
            gap(activity, content, 30);
        }
        return content;
    }
    /**
     * A private constructor keeps this a static helper holder that cannot be instantiated.
     */
    private ClassicUi() {}
}
