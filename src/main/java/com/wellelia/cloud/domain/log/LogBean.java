/*
 * Builds a signed log record. The five-argument constructor puts an Android, device and
 * app-version header in front of the caller's text, Base64-encodes the result, stamps the current
 * time in seconds, and then derives an MD5 check code from the encoded content, title, version,
 * time, level and system id. The code is computed only once, in the constructor, so changing any
 * of those fields with a setter leaves code out of step until setCode is called. The no-argument
 * constructor leaves content, title, time and code null so the fields can be filled one at a time.
 */
package com.wellelia.cloud.domain.log;

import android.os.Build;
import android.util.Base64;

import com.wellelia.cloud.settings.AppPreferences;
import com.wellelia.cloud.util.DeviceInfo;
import com.wellelia.cloud.util.Md5Util;

import java.io.UnsupportedEncodingException;

public class LogBean
{
    private String id;
    private String logCode;
    private static final  String constant = "YOUR_LOG_SIGN_SALT";
    private String sysid = "6";
    private String version = "1.0.0.15751";
    private String level = "3";
    private String content;
    private String title;
    private String time;
    private String base64 = "1";

    /**
     * Built during construction, before the constructor body runs, so base64ToContent can already
     * read it; the device name and the app version are read from preferences at that moment.
     */
    private String mobleInfo = "------->APP info:\n" + "Android：" + Build.VERSION.RELEASE + " |" + "Device："
            + DeviceInfo.getDeviceName() + "  |" + "AppVersion：" + AppPreferences.getInstance().getAppVersionName()
            + "\n";

    private String code;

    public LogBean()
    {
    }

    public LogBean(String content, String title, String logCode)
    {
        // Delegates with level "3" and system id "6", the same values the field initialisers use.
        this(content, title, "3", "6", logCode);
    }

    public LogBean(String content, String title, String level, String sysid, String logCode)
    {

        this.title = title;
        this.logCode = logCode;

        // Must run before md5ToCode, because the check code is taken over the encoded content, not
        // the raw text.
        this.content = base64ToContent(content);
        // Whole seconds, so a clock reading of 1700000000123 ms is stored as "1700000000".
        this.time = String.valueOf(System.currentTimeMillis() / 1000);
        this.base64 = "1";
        this.version = "1.0.0.15751";

        this.level = level;
        this.sysid = sysid;

        // Runs last, so every value that feeds the check code is already set.
        code = md5ToCode();

    }

    /**
     * Null input returns null without the header. Otherwise the header plus text is encoded as
     * UTF-8 and then Base64 with NO_WRAP, giving one line with no breaks. If the UTF-8 encoding
     * step throws, the unencoded original text is returned.
     */
    private String base64ToContent(String str)
    {
        if (str == null)
            return str;
        byte[] bt = null;
        try
        {
            bt = (mobleInfo+str).getBytes("utf-8");
            str = Base64.encodeToString(bt, Base64.NO_WRAP);
        } catch (UnsupportedEncodingException e)
        {
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);

        }
        return str;
    }

    /**
     * Joins seven values with "-" in a fixed order (constant, content, title, version, time,
     * level, sysid) and hashes that string; a null field is appended as the text "null". Changing
     * the order or the separator changes every code produced.
     */
    private String md5ToCode()
    {
        StringBuffer sb = new StringBuffer();
        sb.append(constant).append("-")
                .append(content).append("-")
                .append(title).append("-")
                .append(version).append("-")
                .append(time).append("-")
                .append(level).append("-")
                .append(sysid);

        String mdStr = sb.toString();
        return Md5Util.md5(mdStr);
    }

    /**
     * 是否base64编码
            默认给:1,说明已经编码
     */
    public String getBase64()
    {
        return base64;
    }


    /**
     * 校验信息
     */
    public String getCode()
    {
        return code;
    }

    /**
     * 日志信息(base64)
     */
    public String getContent()
    {
        return content;
    }

    public String getId()
    {
        return id;
    }

    /**
     * 日志等级,默认为3
     */
    public String getLevel()
    {
        return level;
    }

    public String getLogCode()
    {

        return logCode;
    }

    /**
     * 系统id,默认为6
     */
    public String getSysid()
    {
        return sysid;
    }

    /**
     * 秒级时间戳
     */
    public String getTime()
    {
        return time;
    }

    /**
     * 日志标题
     */
    public String getTitle()
    {
        return title;
    }

    /**
     * app版本号
     */
    public String getVersion()
    {
        return version;
    }

    public void setBase64(String base64)
    {
        this.base64 = base64;
    }

    public void setCode(String code)
    {
        this.code = code;
    }

    public void setContent(String content)
    {
        this.content = content;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public void setLevel(String level)
    {
        this.level = level;
    }

    public void setLogCode(String logCode)
    {
        this.logCode = logCode;
    }

    public void setSysid(String sysid)
    {
        this.sysid = sysid;
    }

    public void setTime(String time)
    {
        this.time = time;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public void setVersion(String version)
    {
        this.version = version;
    }
}
