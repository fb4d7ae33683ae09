/*
 * Keeps user states in one static ConcurrentHashMap shared by all instances, and records a
 * successful login in HttpContext. Enable and disable change only codes that were added earlier,
 * and a null code makes the map throw NullPointerException.
 */
package com.zalteren.sso.login;

import com.zalteren.fw.common.data.UserLoginInfo;
import com.zalteren.fw.common.filter.HttpContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

public class SSOLoginImpl implements ISSOLogin {

    /**
     * User states keyed by user code: true for enabled, false for disabled.
     */
    private static final Map<String, Boolean> userStates = new ConcurrentHashMap<String, Boolean>();

    @Override
    public Boolean login(String ticket, UserLoginInfo user) throws Exception {
        // A blank ticket or null user returns false before anything is written to HttpContext.
        if (StringUtils.isBlank(ticket) || user == null) {
            return false;
        }
        HttpContext.setTicket(ticket);
        HttpContext.setUserLogin(user);
        return true;
    }

    @Override
    public Boolean addUser(String code) {
        // Adding an existing code returns false and keeps its current state, so a disabled user
        // stays disabled.
        return userStates.putIfAbsent(code, true) == null;
    }

    @Override
    public Boolean disableUser(String code) {
        return userStates.replace(code, false) != null;
    }

    @Override
    public Boolean enableUser(String code) {
        return userStates.replace(code, true) != null;
    }

    @Override
    public Boolean deleteUser(String code) {
        return userStates.remove(code) != null;
    }

    @Override
    public String getUserStatus(String code) {
        Boolean enabled = userStates.get(code);
        if (enabled == null) {
            // Null means the code is unknown, which is distinct from "disabled".
            return null;
        }
        return enabled ? "enabled" : "disabled";
    }
}
