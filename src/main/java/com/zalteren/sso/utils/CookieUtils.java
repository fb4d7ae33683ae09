/*
 * Reads and writes the single sign-on cookie, whose name and every key and value are stored in the
 * browser only as EncryptUtils.encrypt output passed through URLUtils.encode. addCookie and
 * parseCookieValue apply that encoding on the way out, and getCookie(name) with restoreCookieValue
 * reverse it on the way in. getUserID and getTicket read single keys from the restored
 * "key=value&key=value" text. setCookies builds the cookie from an RSA-encrypted JSON parameter.
 * The Referer of the request must match a configured directory before it does so. Every read and
 * write goes through the request and response that HttpContext exposes.
 */
package com.zalteren.sso.utils;

import com.alibaba.fastjson.JSONObject;
import com.zalteren.fw.common.filter.HttpContext;
import com.zalteren.fw.common.utils.RSAEncryptUtils;
import com.zalteren.sso.config.DirectoryConfig;
import com.zalteren.sso.config.SingleSignOutConfig;
import com.zalteren.sso.config.SingleSignOutConfigParser;
import com.zalteren.sso.data.HttpCookie;
import com.zalteren.sso.filter.SingleSignOutFilter;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class CookieUtils {
    private static Logger logger = Logger.getLogger(CookieUtils.class);
    /**
     * Plain cookie name; the browser holds it only in its encrypted, URL-encoded form, so lookups
     * must go through getCookie(String).
     */
    public static final String SSO_COOKIE_NAME             = "fwSSO";
    public static final String SSO_COOKIE_USER_NAME_KEY    = "userName";
    public static final String SSO_COOKIE_TICKET_KEY       = "ticket";

    /**
     * 根据指定字符串从Cookie中获取相应的键值对
     * 
     * @return String  待获取键值
     * 
     * @throws IOException 
     */
    public static String getUserID() throws IOException {
        // Stays empty when the cookie is missing, its value is blank, or no pair is named
        // userName.
        String _userName = "";
        Cookie httpCookie = getCookie(SSO_COOKIE_NAME);
        if (httpCookie != null) {
            String cookieValue = httpCookie.getValue();
            if (StringUtils.isNotBlank(cookieValue)) {
                // The restored value has the form "userName=...&ticket=..."; the first pair whose
                // name matches wins.
                String [] valueArr = cookieValue.split("&");
                for (String value : valueArr) {
                    String[] values = value.split("=");
                    if (values[0].equals(SSO_COOKIE_USER_NAME_KEY)) {
                        _userName = values[1];
                        break;
                    }
                }
            }
        }
        return _userName;
    }
    
    /**
     * 获取指定键值对
     * @return
     * @throws IOException
     */
    public static String getTicket() throws IOException {
        // Same parse as getUserID, but for the ticket pair; the result is empty when nothing
        // matches.
        String _ticket = "";
        Cookie httpCookie = getCookie(SSO_COOKIE_NAME);
        if (httpCookie != null) {
            String cookieValue = httpCookie.getValue();
            if (StringUtils.isNotBlank(cookieValue)) {
                String [] valueArr = cookieValue.split("&");
                for (String value : valueArr) {
                    String[] values = value.split("=");
                    if (values[0].equals(SSO_COOKIE_TICKET_KEY)) {
                        _ticket = values[1];
                        break;
                    }
                }
            }
        }
        return _ticket;
    }

    /**
     * 设置Cookie
     * @param request
     * @param response
     * @throws IOException 
     */
    public static void setCookies(HttpServletRequest request,
            HttpServletResponse response) throws IOException {
        // 读取SingleSignOutConfig配置信息
        SingleSignOutConfigParser configParser = new SingleSignOutConfigParser();
        // Nothing is written or logged when no configuration is available.
        SingleSignOutConfig config = configParser.getConfig();
        if (config != null) {
            // Problems are collected here and logged once, as a single error, at the end of the
            // method.
            StringBuffer logStringBuffer = new StringBuffer("");
            if (config.getDirectoryConfigs() != null
                    && config.getDirectoryConfigs().size() > 0) {
                // 获取来源URL地址
                String referrerURL = StringUtils.defaultString(request.getHeader("Referer"));
                DirectoryConfig directoryConfig = null;
                //查找是否有对应的单点登录地址
                for (DirectoryConfig _directoryConfig : config
                        .getDirectoryConfigs()) {
                    // The first entry whose prefix matches wins, so the order of the configured
                    // directories decides between overlapping prefixes.
                    if (_directoryConfig == null) {
                        continue;
                    }
                    // When an outer directory is configured, only it is tested and the root
                    // directory is ignored; the match is a case-insensitive prefix test on the
                    // Referer, which is empty when the header is absent.
                    if (!StringUtils.isBlank(
                            _directoryConfig.getSsoRootOuterDirectory())) {
                        if (!referrerURL.toLowerCase().startsWith(_directoryConfig
                            .getSsoRootOuterDirectory().toLowerCase())) {
                            continue;
                        } else {
                            directoryConfig = _directoryConfig;
                            break;
                        }
                    } else {
                        if (referrerURL.toLowerCase().startsWith(_directoryConfig
                            .getSsoRootDirectory().toLowerCase())) {
                            directoryConfig = _directoryConfig;
                            break;
                        }
                    }
                }
                if (directoryConfig != null) {
                    // 重新加载单点登录服务的应用配置
                    SingleSignOutFilter.clearSSOAppSettings(directoryConfig
                            .getSsoServiceRootDirectory());
                    SingleSignOutFilter
                            .getSSOAppSettings(directoryConfig
                                    .getSsoServiceRootDirectory());
                    // The "cookies" parameter is RSA-decrypted and then parsed as a JSON array of
                    // HttpCookie, of which only the first element is used.
                    String cookies = HttpRequestUtils.request(request, "cookies");
                    if (StringUtils.isNotBlank(cookies)) {
                        cookies = RSAEncryptUtils.decrypt(cookies);
                        // Sends a P3P compact privacy policy header, which some browsers want
                        // before they accept a cookie set in a third-party context.
                        response.addHeader("P3P", "CP=\"CURa ADMa DEVa PSAo PSDo OUR BUS UNI PUR INT DEM STA PRE COM NAV OTC NOI DSP COR\"");
                        HttpCookie[] httpCookies = JSONObject.parseObject(cookies, HttpCookie[].class);
                        Cookie cookie = null;
                        HttpCookie httpCookie = httpCookies[0];
                        // Double quotes are stripped from the value; getValues is the fallback
                        // when getValue is blank, and with both blank no cookie is written.
                        if (StringUtils.isNotBlank(httpCookie.getValue())) {
                            cookie = new Cookie(httpCookie.getName(),httpCookie.getValue().replaceAll("\"", ""));
                        } else if (StringUtils.isNotBlank(httpCookie.getValues())) {
                            cookie = new Cookie(httpCookie.getName(),httpCookie.getValues().replaceAll("\"", ""));
                        }
                        if (StringUtils.isNotBlank(httpCookie.getExpires())&& cookie != null) {
                            // The expiry must match "yyyy-MM-dd HH:mm:ss"; if it cannot be parsed,
                            // the cookie lives 24 hours, giving a max age of 86400 seconds.
                            DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            Date date = null;
                            try {
                                date = format.parse(httpCookie.getExpires().trim());                    
                            } catch (ParseException e) {
                                date = new Date(System.currentTimeMillis() + 24 * 60 * 60 * 1000);
                                e.printStackTrace();
                            }
                            Calendar cal = Calendar.getInstance();
                            cal.setTime(date);
                            // Max age is the number of seconds until the expiry; for example, an
                            // expiry two hours away gives 7,200,000 ms and so 7200 s. An expiry
                            // already past gives a negative max age, and the servlet API treats
                            // that as a session cookie.
                            long millisDiffer = cal.getTimeInMillis()
                                    - System.currentTimeMillis();
                            cookie.setMaxAge((int) (millisDiffer / 1000));
                        }
                        if (cookie != null) {
                            cookie.setPath("/");
                        }
                        // addCookie encrypts the name and each pair again before writing, and it
                        // ignores a null cookie.
                        addCookie(cookie);
                    }else{
                        logStringBuffer.append("未找到相应的Cookie,请进行检查！\n");
                    }
                } else {
                    logStringBuffer
                            .append("来源地址： " + referrerURL + "\n");
                    logStringBuffer
                            .append("未配置与来源地址对应的单点登录地址！\n");
                }
            }
            if (logStringBuffer.length() > 0) {
                logger.error(logStringBuffer.toString());
            }
        }
    }

    /**
     * 清除SSO相应的Cookie
     * @throws IOException
     */
    public static void clearCookie() throws IOException {
        // The cookie is looked up with its plain name, and addCookie re-encrypts that name, so the
        // deleting cookie matches the stored one; max age 0 tells the browser to drop it.
        Cookie httpCookie = getCookie(SSO_COOKIE_NAME);
        if (httpCookie != null) {
            httpCookie.setMaxAge(0);
            CookieUtils.addCookie(httpCookie);
        }
    }

    /**
     * Writes a copy whose name is encrypted and URL-encoded and whose value is encoded pair by
     * pair. Domain and path are copied only when they are non-blank, so the container defaults
     * apply otherwise.
     */
    public static void addCookie(Cookie httpCookie) throws IOException {
        if (httpCookie != null) {
            String value = parseCookieValue(httpCookie.getValue());
            Cookie c = new Cookie(URLUtils.encode(EncryptUtils.encrypt(httpCookie.getName())), value);
            c.setComment(httpCookie.getComment());
            if (StringUtils.isNotBlank(httpCookie.getDomain())) {
                c.setDomain(httpCookie.getDomain());
            }
            c.setMaxAge(httpCookie.getMaxAge());
            if (StringUtils.isNotBlank(httpCookie.getPath())) {
                c.setPath(httpCookie.getPath());
            }
            c.setSecure(httpCookie.getSecure());
            c.setVersion(httpCookie.getVersion());
            HttpContext.getResponse().addCookie(c);
        }
    }

    /**
     * Encrypts and encodes the key and value of each "key=value" pair separately so that the '&'
     * and '=' separators stay readable. Parts with no '=' or an empty value are dropped, and so is
     * text after a second '='. For example, "a=b&c" keeps only a=b. If no pair survives, the
     * result is an empty string.
     */
    private static String parseCookieValue(String value)
            throws UnsupportedEncodingException, IOException {
        if (StringUtils.isBlank(value)) {
            return value;
        }
        String result = "";
        String[] cValueArr = value.split("&");
        for (String cValue : cValueArr) {
            String[] valArr = cValue.split("=");
            if (valArr != null && valArr.length >= 2) {
                valArr[0] = valArr[0].replace("\"", "");
                valArr[1] = valArr[1].replace("\"", "");
                result += URLUtils.encode(EncryptUtils.encrypt(valArr[0]))
                        + "="
                        + URLUtils.encode(EncryptUtils.encrypt(valArr[1]))
                        + "&";
            }
        }
        // Removes the trailing '&' left by the loop.
        if (result.indexOf("&") != -1) {
            result = result.substring(0, result.length() - 1);
        }
        return result;

    }

    /**
     * Inverse of parseCookieValue: it splits on the literal separators, then URL-decodes and
     * decrypts each name and value. It drops incomplete pairs in the same way.
     */
    private static String restoreCookieValue(String value)
            throws UnsupportedEncodingException, IOException {
        if (StringUtils.isBlank(value)) {
            return value;
        }
        String result = "";
        String[] cValueArr = value.split("&");
        for (String cValue : cValueArr) {
            String[] valArr = cValue.split("=");
            if (valArr != null && valArr.length >= 2) {
                valArr[0] = valArr[0].replace("\"", "");
                valArr[1] = valArr[1].replace("\"", "");
                result += EncryptUtils.decrypt(URLUtils.decode(valArr[0]))
                        + "="
                        + EncryptUtils.decrypt(URLUtils.decode(valArr[1]))
                        + "&";
            }
        }
        if (result.indexOf("&") != -1) {
            result = result.substring(0, result.length() - 1);
        }
        return result;

    }

    /**
     * 将SSO Cookie的值写入响应
     * @throws IOException
     */
    public static void getCookie() throws IOException {
        // Writes the restored value of the cookie to the response body, or nothing when the cookie
        // is absent; the writer is closed afterwards, so nothing more can be written to the
        // response.
        String cookieValue = "";
        Cookie httpCookie = getCookie(SSO_COOKIE_NAME);
        if (httpCookie != null) {
            cookieValue = httpCookie.getValue();
        }
        HttpContext.getResponse().getWriter().write(cookieValue);
        HttpContext.getResponse().getWriter().flush();
        HttpContext.getResponse().getWriter().close();
    }
    
    public static Cookie getCookie(String name) throws IOException {
        Map<String, Cookie> cookieMap = readCookieMap();
        // Cookies are stored under the encrypted, URL-encoded name that addCookie produces, so the
        // lookup key has to be built the same way.
        String encodedName = URLUtils.encode(EncryptUtils.encrypt(name));
        if (cookieMap.containsKey(encodedName)) {
            Cookie cookie = cookieMap.get(encodedName);
            String value = restoreCookieValue(cookie.getValue());
            // Returns a fresh Cookie with the plain name and the decrypted value, so callers never
            // see the encoded form.
            Cookie c = new Cookie(name,value);
            c.setComment(cookie.getComment());
            if (StringUtils.isNotBlank(cookie.getDomain())) {
                c.setDomain(cookie.getDomain());
            }
            c.setMaxAge(cookie.getMaxAge());
            if (StringUtils.isNotBlank(cookie.getPath())) {
                c.setPath(cookie.getPath());
            }else{
                // Cookies read from a request usually carry no path, so "/" is used, matching the
                // path that setCookies writes.
                c.setPath("/");
            }
            c.setSecure(cookie.getSecure());
            c.setVersion(cookie.getVersion());
            return c;
        }
        return null;
    }

    private static Map<String, Cookie> readCookieMap() {
        Map<String, Cookie> cookieMap = new HashMap<String, Cookie>();
        Cookie[] cookies = HttpContext.getRequest().getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                // If two cookies share a name, the one later in the array replaces the earlier.
                cookieMap.put(cookie.getName(), cookie);
            }
        }
        return cookieMap;
    }
}
