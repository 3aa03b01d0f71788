/*
 * Validates a release descriptor fetched from the update server and offers helpers to stream the
 * APK with size and SHA-256 checks, resolve a downloaded update file inside one directory, and
 * compare signing certificate sets. The constructor rejects any descriptor field outside its
 * allowed format. copyChecked compares against lowercase hex from hex, which matches the
 * lowercased sha256 the constructor stores.
 */
package cn.zentavo.vault;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;

final class AppUpdateRelease {
    /**
     * The origin can be overridden with the vault.updates system property.
     */
    static final String ORIGIN=System.getProperty("vault.updates","https://api.app-updates.example"), META=ORIGIN+"/download/release.json", APK=ORIGIN+"/download/android.apk";
    static final long MAX_APK=100L*1024*1024;
    final int code; final String version; final String sha256; final String notes;
    interface Progress { void bytes(long n) throws IOException; }

    AppUpdateRelease(JSONObject j) throws Exception{
        Object value=j.get("versionCode");
        if(!(value instanceof Number))throw new IOException("更新版本信息无效");
        Number number=(Number)value;
        long longCode=number.longValue();
        // The double comparison rejects fractional codes: 12.5 has longValue 12, and 12.5 differs
        // from 12.0.
        if(longCode<=0||longCode>Integer.MAX_VALUE||number.doubleValue()!=(double)longCode)throw new IOException("更新版本信息无效");
        code=(int)longCode;
        version=j.getString("version"); sha256=j.getString("sha256").toLowerCase(java.util.Locale.ROOT);
        if(!version.matches("[0-9][0-9A-Za-z._-]{0,31}")||!sha256.matches("[0-9a-f]{64}")||!"/download/android.apk".equals(j.getString("apk")))throw new IOException("更新信息校验失败");
        StringBuilder b=new StringBuilder(); JSONArray changes=j.optJSONArray("changes");
        // Only the first 8 entries are read, non-strings are skipped, control characters become
        // spaces and each line is cut to 160 characters.
        if(changes!=null)for(int i=0;i<Math.min(changes.length(),8);i++){ Object v=changes.get(i); if(v instanceof String){ String t=((String)v).replaceAll("[\\p{Cntrl}]"," ").trim(); if(t.length()>160)t=t.substring(0,160); if(!t.isEmpty())b.append("• ").append(t).append('\n'); } }
        notes=b.toString().trim();
    }
    static File apkFile(File directory,String encodedPath)throws IOException{
        if(encodedPath==null||!encodedPath.matches("/update-[0-9]{1,10}\\.apk"))throw new FileNotFoundException("安装文件路径无效");
        // Canonical paths resolve symbolic links, so the parent check confirms the file sits
        // directly inside the directory.
        File root=directory.getCanonicalFile(),file=new File(root,encodedPath.substring(1)).getCanonicalFile();
        if(!root.equals(file.getParentFile())||!file.isFile())throw new FileNotFoundException("安装文件不存在");
        return file;
    }
    static void copyChecked(InputStream in,OutputStream out,String expected,long contentLength,Progress progress)throws Exception{
        // A negative contentLength means unknown, leaving only the running total to enforce the
        // cap.
        if(contentLength>MAX_APK)throw new IOException("安装包超过大小限制");
        MessageDigest md=MessageDigest.getInstance("SHA-256"); byte[] buf=new byte[32768]; long total=0; int r;
        while((r=in.read(buf))!=-1){ total+=r; if(total>MAX_APK)throw new IOException("安装包超过大小限制"); out.write(buf,0,r); md.update(buf,0,r); progress.bytes(total); }
        // An empty stream always fails, while the length match is skipped when contentLength is
        // negative.
        if(total==0||(contentLength>=0&&total!=contentLength))throw new IOException("下载不完整，请重新下载");
        if(!hex(md.digest()).equals(expected))throw new IOException("安装包校验失败，请重新下载");
    }
    /**
     * Masking with 255 avoids sign extension, so byte -1 becomes "ff".
     */
    static String hex(byte[] bytes){ StringBuilder s=new StringBuilder(); for(byte b:bytes)s.append(String.format(java.util.Locale.ROOT,"%02x",b&255)); return s.toString(); }
    /**
     * Copies are sorted so the comparison ignores order without reordering the caller's arrays,
     * and an empty current set never matches.
     */
    static boolean sameSigners(String[] current,String[] candidate){ if(current==null||candidate==null||current.length==0||current.length!=candidate.length)return false; String[] a=current.clone(),b=candidate.clone(); java.util.Arrays.sort(a); java.util.Arrays.sort(b); return java.util.Arrays.equals(a,b); }
}
