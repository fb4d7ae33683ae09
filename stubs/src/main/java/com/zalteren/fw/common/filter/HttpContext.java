/*
 * Stand-in for the HttpContext class of the maker's framework library, which is not published.
 * It holds the current request and response per thread, and keeps the signed-in ticket and user
 * in the current request's HTTP session; with no one signed in, the user has no user name.
 */
package com.zalteren.fw.common.filter;

import com.zalteren.fw.common.data.UserLoginInfo;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class HttpContext {
    private static final String                           TICKET     = "fwSSO.ticket";
    private static final String                           USER_LOGIN = "fwSSO.userLogin";
    private static final ThreadLocal<HttpServletRequest>  request    = new ThreadLocal<HttpServletRequest>();
    private static final ThreadLocal<HttpServletResponse> response   = new ThreadLocal<HttpServletResponse>();

    public static HttpServletRequest getRequest() {
        return request.get();
    }

    public static void setRequest(HttpServletRequest httpServletRequest) {
        request.set(httpServletRequest);
    }

    public static HttpServletResponse getResponse() {
        return response.get();
    }

    public static void setResponse(HttpServletResponse httpServletResponse) {
        response.set(httpServletResponse);
    }

    public static void setTicket(String ticket) {
        getRequest().getSession().setAttribute(TICKET, ticket);
    }

    public static void setUserLogin(UserLoginInfo userLogin) {
        getRequest().getSession().setAttribute(USER_LOGIN, userLogin);
    }

    public static UserLoginInfo getUserLogin() {
        UserLoginInfo userLogin = (UserLoginInfo) getRequest().getSession().getAttribute(USER_LOGIN);
        return userLogin != null ? userLogin : new UserLoginInfo();
    }
}
