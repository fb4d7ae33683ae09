/*
 * Makes blocking HTTP calls with java.net.HttpURLConnection and reads a request parameter. httpGet
 * and httpPost both go through send, which picks the method from the body: a null body leaves the
 * connection's default GET, while any non-null body, even an empty one, makes a form POST. send
 * returns the whole response text only for status 200 and null for every other status, so callers
 * must treat null as failure. Connection errors and timeouts surface as IOException.
 */
package com.zalteren.sso.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class HttpRequestUtils {
    /**
     * In milliseconds, used for both the connect and the read timeout, so a call may wait up to 10
     * s to connect and again up to 10 s between reads.
     */
    private static final int TIMEOUT = 10000;

    /**
     * GET请求
     * @param url 请求地址
     * @return 响应码为200时返回响应内容，否则返回null
     * @throws IOException
     */
    public static Object httpGet(String url) throws IOException {
        return send(url, null);
    }

    /**
     * POST请求，参数以UTF-8表单编码提交
     * @param url 请求地址
     * @param params 请求参数
     * @return 响应码为200时返回响应内容，否则返回null
     * @throws IOException
     */
    public static Object httpPost(String url, Map<String, String> params) throws IOException {
        // Builds key=value pairs joined by &, each part URL-encoded. For example, {a: "x y", b:
        // null} gives a=x+y&b= in the map's iteration order. A null or empty map yields an empty
        // string, which still makes send POST with an empty body.
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append("&");
                }
                sb.append(URLUtils.encode(param.getKey())).append("=");
                if (param.getValue() != null) {
                    sb.append(URLUtils.encode(param.getValue()));
                }
            }
        }
        return send(url, sb.toString());
    }

    private static String send(String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            // The body decides the method. setDoOutput must come before getOutputStream, which
            // starts the request.
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded;charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes(EncryptUtils.DEFAULT_ENCODING));
                out.close();
            }
            // getResponseCode sends the request and waits for the status. Any status other than
            // 200, other 2xx codes included, gives null and the body is not read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = connection.getInputStream();
            // Copies the body 4 KB at a time until read returns -1, then decodes all bytes at
            // once, so a multibyte character split across two buffers still decodes whole.
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1;) {
                result.write(buffer, 0, n);
            }
            in.close();
            return result.toString(EncryptUtils.DEFAULT_ENCODING);
        } finally {
            // Runs on every path, including the null return and thrown exceptions, and releases
            // the connection.
            connection.disconnect();
        }
    }

    /**
     * 获取请求参数
     * @param request 请求
     * @param name 参数名
     * @return 参数值
     */
    public static String request(HttpServletRequest request, String name) {
        // Gives null when the parameter is absent, as getParameter does.
        return request.getParameter(name);
    }
}
