/*
 * Checks CookieUtils against the current request and response in HttpContext. It reads the user
 * and ticket out of the fwSSO cookie, then writes a cookie and reads it back by name.
 */
package com.zalteren.sso.utils;

import static com.zalteren.sso.SSOTestSupport.*;
import static org.junit.Assert.*;

import com.zalteren.fw.common.filter.HttpContext;

import javax.servlet.http.Cookie;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;

public class CookieUtilsTest {
    @Test
    public void readsUserAndTicketFromTheSSOCookie() throws Exception {
        request("page");
        // Without a fwSSO cookie, both readers give an empty string, not null.
        assertEquals("", CookieUtils.getUserID());
        assertEquals("", CookieUtils.getTicket());
        // request() replaces the current request, so the readers now see this one, which has the
        // cookie.
        request("page").setCookies(new Cookie("fwSSO", "userName=bob&ticket=T1"));
        assertEquals("bob", CookieUtils.getUserID());
        assertEquals("T1", CookieUtils.getTicket());
    }

    @Test
    public void addedCookieIsReadBack() throws Exception {
        request("page");
        Cookie cookie = new Cookie("k", "a=1&b=\"2\"");
        cookie.setMaxAge(60);
        cookie.setPath("/app");
        CookieUtils.addCookie(cookie);
        // addCookie writes to HttpContext's current response.
        Cookie sent = ((MockHttpServletResponse) HttpContext.getResponse()).getCookie("k");
        assertEquals(60, sent.getMaxAge());

        request("page").setCookies(sent);
        Cookie read = CookieUtils.getCookie("k");
        // Double quotes are dropped from the value when it is read back, while the path is kept.
        assertEquals("a=1&b=2", read.getValue());
        assertEquals("/app", read.getPath());
        // A name with no cookie gives null.
        assertNull(CookieUtils.getCookie("missing"));
    }
}
