/*
 * Normalizes mainland mobile numbers and keeps check-in schedule fields on an account JSON object.
 * ensure fills the start time, relatives list and current prices, and dueAt and overdue then
 * measure a 30-day period from the last check-in, or from the start time if there is none.
 */
package cn.zentavo.vault;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AccountPolicy {
    public static final long PERIOD=30L*24*60*60*1000;//30 天
    public static final int ANNUAL_FEN=9900, LIFETIME_STORAGE_FEN=99900;
    public static String phone(String raw) throws Exception{
        // Spaces, hyphens and a leading +86 are stripped first, so "+86 139-1234-5678" becomes
        // "13912345678".
        String p=raw.replaceAll("[\\s-]", ""); if(p.startsWith("+86")) p=p.substring(3);
        if(!p.matches("1[3-9][0-9]{9}")) throw new Exception("请填写本人或联系人的有效大陆手机号码（11 位）");
        return p;
    }
    /**
     * A missing profile object makes getJSONObject throw, which counts as no phone.
     */
    public static boolean hasPhone(JSONObject n){ try{ phone(n.getJSONObject("profile").optString("phone")); return true;}catch(Exception e){return false;} }
    public static void ensure(JSONObject n, long now) throws Exception{
        // The start time is only written when absent or non-positive, so repeated calls keep the
        // first one.
        n.put("cycle",30); if(n.optLong("checkinStartedAt")<=0) n.put("checkinStartedAt", now); if(!n.has("relatives")) n.put("relatives", new JSONArray()); if(n.optJSONArray("relatives")==null) throw new Exception("亲属资料格式无效");
        n.remove("monthlyPriceFen"); n.put("annualPriceFen",ANNUAL_FEN); n.put("lifetimeStoragePriceFen",LIFETIME_STORAGE_FEN);
    }
    public static long dueAt(JSONObject n){ long last=n.optLong("lastCheckin"); long anchor=last>0?last:n.optLong("checkinStartedAt"); return anchor+PERIOD; }
    public static boolean overdue(JSONObject n, long now){ return now>=dueAt(n); }
}
