package com.zalteren.sso.login;

import com.zalteren.fw.common.data.UserLoginInfo;
import com.zalteren.fw.common.filter.HttpContext;

import org.apache.commons.lang3.StringUtils;

public class SSOLoginImpl implements ISSOLogin {

    /**
     * A blank ticket or a null user returns false without touching HttpContext. Otherwise both are
     * stored in HttpContext for the current request.
     */
    @Override
    public Boolean login(String ticket, UserLoginInfo user) throws Exception {
        if (StringUtils.isBlank(ticket) || user == null) {
            return false;
        }
        HttpContext.setTicket(ticket);
        HttpContext.setUserLogin(user);
        return true;
    }

    @Override
    public Boolean addUser(String code) {
        return null;
    }

    @Override
    public Boolean disableUser(String code) {
        return null;
    }

    @Override
    public Boolean enableUser(String code) {
        return null;
    }

    @Override
    public Boolean deleteUser(String code) {
        return null;
    }

    @Override
    public String getUserStatus(String code) {
        return null;
    }
}
