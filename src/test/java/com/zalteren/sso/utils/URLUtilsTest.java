/*
 * Checks URLUtils against a current request set through SSOTestSupport. The tests cover trimming
 * of directory strings, building site-root and absolute URLs from the request's scheme, host, port
 * and context, encrypted and plain query strings, and the client IP and path-segment helpers. Most
 * helpers read HttpContext, so each check sets the request it depends on first.
 */
package com.zalteren.sso.utils;

import static com.zalteren.sso.SSOTestSupport.*;
import static org.junit.Assert.*;

import com.zalteren.fw.common.filter.HttpContext;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class URLUtilsTest {
    @Test
    public void directoriesAndAbsoluteUrls() {
        // Sets the current request. The site-root helpers take their scheme, host, port and
        // context path from it, and the query string here plays no part.
        request("user/list?x=1");
        // Whitespace and slashes are trimmed at both ends.
        assertEquals("a/b", URLUtils.getDirectory(" //a/b/ "));
        // Only the leading slash goes; the trailing one stays.
        assertEquals("a/", URLUtils.getPath("/a/"));
        assertEquals("", URLUtils.getPath(""));
        assertEquals(APP_ROOT, URLUtils.getWebSiteRootUrl());
        // A sub-directory is appended with a trailing slash.
        assertEquals(APP_ROOT + "sub/", URLUtils.getWebSiteRootUrl("sub"));
        // A relative URL resolves against the site root and keeps its query. An absolute one is
        // returned unchanged.
        assertEquals(APP_ROOT + "a?b=1", URLUtils.getAbsoluteUrl("a?b=1"));
        assertEquals("https://x/a", URLUtils.getAbsoluteUrl("https://x/a", APP_ROOT));
        // getAbsolutePath drops the query string.
        assertEquals("http://x/a", URLUtils.getAbsolutePath("http://x/a?b=1", APP_ROOT));
        assertEquals(APP_ROOT + "a/b", URLUtils.getAbsolutePath("a/b?c=1"));

        // With the default empty context path, the root is just scheme, host and port followed by
        // a slash.
        MockHttpServletRequest siteRoot = new MockHttpServletRequest("GET", "/");
        siteRoot.setServerPort(8080);
        HttpContext.setRequest(siteRoot);
        assertEquals("http://localhost:8080/", URLUtils.getWebSiteRootUrl());
    }

    @Test
    public void paramsRoundTripWithAKey() throws Exception {
        Map<String, String> data = new HashMap<String, String>();
        data.put("user", "张 三");
        data.put("ticket", "T=1&2");
        // The names are encrypted with the key, so user does not appear in the query. getParams
        // with the same key restores both entries, including the space and the & inside values.
        String query = URLUtils.param(data, "key");
        assertFalse(query.contains("user"));
        assertEquals(data, URLUtils.getParams("http://x/a?" + query, "key"));
        // A URL ending in ? gives an empty map.
        assertTrue(URLUtils.getParams("http://x/a?").isEmpty());
        request("a").setQueryString("k=1&v=2");
        // An empty URL makes getParams read the current request's query string.
        assertEquals("2", URLUtils.getParams("").get("v"));
        // Form-style encoding: the slash becomes %2F and the space becomes +.
        assertEquals("a%2Fb+c", URLUtils.encode("a/b c"));
        assertEquals("a/b c", URLUtils.decode("a%2Fb+c"));

        // v=2 is added to the existing k=1, and both can be read afterwards.
        String url = URLUtils.addParams("http://x/a?k=1", "v=2", null);
        assertTrue(url.startsWith("http://x/a?"));
        Map<String, String> params = URLUtils.getParams(url);
        assertEquals("1", params.get("k"));
        assertEquals("2", params.get("v"));
    }

    @Test
    public void requestDetails() {
        MockHttpServletRequest request = request("user/list/add");
        request.setRemoteAddr("10.0.0.9");
        assertEquals("10.0.0.9", URLUtils.getClientIpAddress(request));
        // When x-forwarded-for is unknown, WL-Proxy-Client-IP is used instead of the remote
        // address.
        request.addHeader("WL-Proxy-Client-IP", "10.0.0.2");
        request.addHeader("x-forwarded-for", "unknown");
        assertEquals("10.0.0.2", URLUtils.getClientIpAddress(request));
        // For user/list/add, the last path segment is the method name and the one before it is the
        // model name.
        assertEquals("add", URLUtils.getMethodNameFromUrl(request));
        assertEquals("list", URLUtils.getModelNameFromUrl(request));
    }
}
