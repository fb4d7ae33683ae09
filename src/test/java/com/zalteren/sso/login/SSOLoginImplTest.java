/*
 * Checks SSOLoginImpl.login. A blank ticket or a null user is refused and stores nothing, so the
 * session still has no user name. With both given, login returns true and the same user object
 * becomes the current login.
 */
package com.zalteren.sso.login;

import static org.junit.Assert.*;

import com.zalteren.fw.common.data.UserLoginInfo;
import com.zalteren.fw.common.filter.HttpContext;
import com.zalteren.sso.SSOTestSupport;

import org.junit.Test;

public class SSOLoginImplTest {
    @Test
    public void loginKeepsTicketAndUserOnlyWhenBothAreGiven() throws Exception {
        // HttpContext needs a current request, whose session holds the login.
        SSOTestSupport.request("page");
        UserLoginInfo user = new UserLoginInfo();
        SSOLoginImpl login = new SSOLoginImpl();

        assertFalse(login.login(" ", user));
        assertFalse(login.login("T1", null));
        assertNull(HttpContext.getUserLogin().getUserName());
        assertTrue(login.login("T1", user));
        assertSame(user, HttpContext.getUserLogin());
    }
}
