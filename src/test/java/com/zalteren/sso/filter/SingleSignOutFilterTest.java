/*
 * Drives SingleSignOutFilter with mock requests against a local SSOServer, started once on a free
 * port. The tests cover configuration errors, requests that skip sign-in, sign-in by ticket and by
 * cookie, the fwSSOUserManage and fwSSOHandler endpoints, and the per-root cache of settings
 * fetched from the SSO server. Each test writes its own config and calls reset. tearDown also
 * drops the cached settings for the server's root, because that cache outlives a single filter
 * instance. A request counts as passed when the filter hands it to the chain.
 */
package com.zalteren.sso.filter;

import static com.zalteren.sso.SSOTestSupport.*;
import static org.junit.Assert.*;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;
import com.zalteren.fw.common.filter.HttpContext;
import com.zalteren.fw.common.utils.RSAEncryptUtils;
import com.zalteren.sso.config.SingleSignOutConfigParser;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

import stub.sso.SSOServer;

public class SingleSignOutFilterTest {
    /**
     * The configured login page. Requests for it pass without sign-in, as
     * excludedRequestsPassWithoutSignIn shows.
     */
    private static final String LOGIN_PAGE = APP_ROOT + "login.html";
    private static SSOServer    sso;
    private static String       ssoRoot;
    private MockFilterChain     chain;
    private MockHttpServletResponse response;

    @BeforeClass
    public static void startSSOServer() throws Exception {
        // Port 0 lets the system pick a free port. getRootDirectory gives the URL used as
        // ssoRootDirectory.
        sso = new SSOServer(0);
        ssoRoot = sso.getRootDirectory();
    }

    @AfterClass
    public static void stopSSOServer() {
        sso.stop();
    }

    @After
    public void tearDown() {
        SingleSignOutFilter.clearSSOAppSettings(ssoRoot);
        reset();
    }

    /**
     * Every config gets public/ as a path and a pattern for any path with an /open/ segment, which
     * excludedRequestsPassWithoutSignIn relies on.
     */
    private static void configure(String entries) throws Exception {
        writeConfig(CONFIG_PATH, "<directoryConfigs>" + entries + "</directoryConfigs>"
                + "<filterPaths><string>public/</string></filterPaths>"
                + "<filterRegexs><string>^.*/open/.*$</string></filterRegexs>");
        reset();
    }

    private static void configureSSO() throws Exception {
        // Points the app root at the running server. It also sets a separate outer address, which
        // setCookies checks the Referer against, and the login page used for redirects.
        configure(entry(APP_ROOT, ssoRoot, "<ssoRootOuterDirectory>http://outer/sso/"
                + "</ssoRootOuterDirectory><appLoginDirectory>" + LOGIN_PAGE + "</appLoginDirectory>"));
    }

    private MockHttpServletRequest filter(MockHttpServletRequest request) throws Exception {
        // A new chain and response are made for each call, so passed() and the response reflect
        // only this filter run. The filter is new too, but its parser is static and survives until
        // reset.
        chain = new MockFilterChain();
        response = new MockHttpServletResponse();
        new SingleSignOutFilter().doFilter(request, response, chain);
        return request;
    }

    private boolean passed() {
        // MockFilterChain records the request only when doFilter is called on it, so null means
        // the filter stopped the request.
        return chain.getRequest() != null;
    }

    private String error(MockHttpServletRequest request) {
        assertFalse(passed());
        // Errors are forwarded to this JSP, with the message in the error request attribute.
        assertEquals("/ldap-resources/ldap-jsp/error.jsp", response.getForwardedUrl());
        return (String) request.getAttribute("error");
    }

    @Test
    public void withoutConfigEveryRequestPasses() throws Exception {
        // The parser now points at a file that does not exist, and the filter then lets every
        // request through.
        new SingleSignOutConfigParser("/missing/config.xml");
        filter(request("page"));
        assertTrue(passed());
    }

    @Test
    public void misconfigurationIsShownThroughTheErrorPage() throws Exception {
        // Three failures are tried in turn. The first has no entry for the site root. The second
        // has an entry without an SSO address, and its message names the app root. The third has
        // an SSO root the server does not serve, so fetching the app settings fails.
        configure(entry("http://localhost:8080/other/", ssoRoot, ""));
        assertEquals("未正确配置单点登录拦截服务", error(filter(request("page"))));

        configure(entry(APP_ROOT, null, ""));
        assertEquals("未配置与 " + APP_ROOT + " 对应的单点登录地址！", error(filter(request("page"))));

        configure(entry(APP_ROOT, ssoRoot.replace("/sso/", "/none/"), ""));
        assertTrue(error(filter(request("page"))).contains("从单点登录服务器获取配置失败"));
    }

    @Test
    public void excludedRequestsPassWithoutSignIn() throws Exception {
        configureSSO();
        // Each path passes for a different reason: an image name (built-in pattern), a configured
        // path, the /open/ pattern, the site root itself, and the configured login page.
        for (String path : new String[] {"img/logo.png", "public/a.html", "x/open/b.html", "",
                "login.html"}) {
            filter(request(path));
            assertTrue(path, passed());
        }
    }

    @Test
    public void protectedRequestWithoutValidTicketGoesToTheLoginPage() throws Exception {
        configureSSO();
        // There is no ticket parameter and no fwSSO cookie, so the filter redirects to
        // appLoginDirectory.
        filter(request("page"));
        assertEquals(LOGIN_PAGE, response.getRedirectedUrl());

        MockHttpServletRequest request = request("page");
        // The SSO server never issued this ticket, so the check fails and the request ends at the
        // login page too.
        request.setParameter("ticket", "forged");
        filter(request);
        assertEquals(LOGIN_PAGE, response.getRedirectedUrl());

        // An SSO server that answers the ticket check without a status, or with an error status.
        HttpServer failing = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        failing.createContext("/", exchange -> {
            byte[] body = "{\"status\":\"error\"}".getBytes("UTF-8");
            boolean down = exchange.getRequestURI().getPath().startsWith("/down/userLogin/");
            exchange.sendResponseHeaders(down ? 500 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        failing.start();
        try {
            // /data/ answers every call with 200 and an error status in the JSON. /down/ answers
            // userLogin paths with HTTP 500 and everything else with 200. Between them, a ticket
            // check answered with an error status and one that fails at the HTTP level both have
            // to end at the login page.
            for (String root : new String[] {"/data/", "/down/"}) {
                configure(entry(APP_ROOT, "http://localhost:" + failing.getAddress().getPort() + root,
                        "<appLoginDirectory>" + LOGIN_PAGE + "</appLoginDirectory>"));
                request = request("page");
                request.setParameter("ticket", sso.issueTicket("bob"));
                filter(request);
                assertEquals(root, LOGIN_PAGE, response.getRedirectedUrl());
            }
        } finally {
            failing.stop(0);
        }
    }

    @Test
    public void validTicketSignsTheUserIn() throws Exception {
        configureSSO();
        MockHttpServletRequest request = request("page");
        request.setParameter("ticket", sso.issueTicket("bob"));
        filter(request);
        assertTrue(passed());
        // The stored user name is RSA-encrypted, so it is decrypted before comparing.
        assertEquals("bob", RSAEncryptUtils.decrypt(HttpContext.getUserLogin().getUserName()));

        request = request("page");
        // Without a ticket parameter, the userName and ticket in the fwSSO cookie sign the user in
        // the same way.
        request.setCookies(new Cookie("fwSSO", "userName=ann&ticket=" + sso.issueTicket("ann")));
        filter(request);
        assertTrue(passed());
        assertEquals("ann", RSAEncryptUtils.decrypt(HttpContext.getUserLogin().getUserName()));
    }

    @Test
    public void userManageActsOnTheSignedInUser() throws Exception {
        configureSSO();
        // With no one signed in, the user-manage call is handed to the chain and the filter writes
        // no answer.
        filter(request("fwSSO/fwSSOUserManage/getUserStatus"));
        assertTrue(passed());
        assertEquals("", response.getContentAsString());

        MockHttpServletRequest request = request("page");
        request.setParameter("ticket", sso.issueTicket("carol"));
        // Signing in stores the user in this session. Reusing the session below makes each call
        // act on carol.
        MockHttpSession session = (MockHttpSession) filter(request).getSession();
        // Pairs of action and expected JSON body, run in order. A second add fails. The status
        // follows disable and enable. A second delete fails. After deletion, enable fails and the
        // status is null.
        String[][] calls = {{"addUser", "true"}, {"addUser", "false"},
                {"getUserStatus", "\"enabled\""}, {"disableUser", "true"},
                {"getUserStatus", "\"disabled\""}, {"enableUser", "true"},
                {"deleteUser", "true"}, {"deleteUser", "false"}, {"enableUser", "false"},
                {"getUserStatus", "null"}};
        for (String[] call : calls) {
            request = request("fwSSO/fwSSOUserManage/" + call[0]);
            request.setSession(session);
            filter(request);
            assertEquals(call[0], call[1], response.getContentAsString());
        }
    }

    @Test
    public void setCookiesFromTheSSOServerSetsTheCookie() throws Exception {
        configureSSO();
        Map<String, String> cookie = new HashMap<String, String>();
        cookie.put("name", "fwSSO");
        cookie.put("value", "userName=bob&ticket=T1");
        cookie.put("expires", "2999-01-01 00:00:00");
        // The cookie list is JSON, RSA-encrypted, in the form the SSO server sends it.
        String cookies = RSAEncryptUtils.encrypt(JSONObject.toJSONString(Collections.singletonList(cookie)));
        // Kept so the test can see whether setCookies reloads the cached settings.
        Map<String, String> settings = SingleSignOutFilter.getSSOAppSettings(ssoRoot);

        MockHttpServletRequest request = request("fwSSO/fwSSOHandler/setCookies");
        request.setParameter("cookies", cookies);
        filter(request);
        // Without a Referer, the cookies are ignored.
        assertNull(response.getCookie("fwSSO"));

        request = request("fwSSO/fwSSOHandler/setCookies");
        request.setParameter("cookies", cookies);
        request.addHeader("Referer", "http://unknown/sso/web/userLogin/login");
        filter(request);
        assertNull(response.getCookie("fwSSO"));
        // A Referer from an unknown host is ignored too, and the cached settings stay the same
        // object.
        assertSame(settings, SingleSignOutFilter.getSSOAppSettings(ssoRoot));

        request = request("fwSSO/fwSSOHandler/setCookies");
        request.setParameter("cookies", cookies);
        // This Referer lies under ssoRootOuterDirectory, the address the filter accepts.
        request.addHeader("Referer", "http://outer/sso/web/userLogin/login");
        filter(request);
        // The filter answers this call itself rather than passing it on.
        assertFalse(passed());
        assertEquals("userName=bob&ticket=T1", response.getCookie("fwSSO").getValue());
        // The expires date far ahead becomes a max age of more than one year.
        assertTrue(response.getCookie("fwSSO").getMaxAge() > 365 * 24 * 3600);
        // An accepted setCookies also replaces the cached settings for this root.
        assertNotSame(settings, SingleSignOutFilter.getSSOAppSettings(ssoRoot));
    }

    @Test
    public void getCookieAnswersAndClearCookieExpiresTheCookie() throws Exception {
        configureSSO();
        Cookie cookie = new Cookie("fwSSO", "userName=bob&ticket=T1");
        MockHttpServletRequest request = request("fwSSO/fwSSOHandler/getCookie");
        request.setCookies(cookie);
        filter(request);
        // getCookie writes the fwSSO cookie's value as the response body.
        assertEquals("userName=bob&ticket=T1", response.getContentAsString());

        request = request("fwSSO/fwSSOHandler/clearCookie");
        request.setCookies(cookie);
        filter(request);
        // A max age of 0 tells the browser to delete the cookie.
        assertEquals(0, response.getCookie("fwSSO").getMaxAge());
    }

    @Test
    public void logoutExpiresTheCookieAndGoesToTheSSOServer() throws Exception {
        configureSSO();
        MockHttpServletRequest request = request("fwSSO/fwSSOHandler/logout");
        request.setCookies(new Cookie("fwSSO", "userName=bob&ticket=T1"));
        request.addHeader("Referer", APP_ROOT + "page");
        filter(request);
        assertEquals(0, response.getCookie("fwSSO").getMaxAge());
        String url = response.getRedirectedUrl();
        // The logout redirect uses the root configured as ssoRootDirectory, not the outer address.
        // It carries the app code, name and root, and the Referer as referrerURL.
        assertTrue(url, url.startsWith(ssoRoot + "web/userLogin/logout?"));
        Map<String, String> params = com.zalteren.sso.utils.URLUtils.getParams(url);
        assertEquals("demo", params.get("appCode"));
        assertEquals("Demo", params.get("appName"));
        assertEquals(APP_ROOT, params.get("appRootDirectory"));
        assertEquals(APP_ROOT + "page", params.get("referrerURL"));
    }

    @Test
    public void appSettingsAreCachedPerSSORootUntilCleared() throws Exception {
        // Fetched from the server and cached under the root URL.
        Map<String, String> settings = SingleSignOutFilter.getSSOAppSettings(ssoRoot);
        assertFalse(settings.isEmpty());
        assertSame(settings, SingleSignOutFilter.getSSOAppSettings(ssoRoot));
        SingleSignOutFilter.clearSSOAppSettings(ssoRoot);
        Map<String, String> reloaded = SingleSignOutFilter.getSSOAppSettings(ssoRoot);
        assertNotSame(settings, reloaded);
        assertEquals(settings, reloaded);
        // An empty root gives an empty map, not null and not an exception.
        assertTrue(SingleSignOutFilter.getSSOAppSettings("").isEmpty());
    }
}
