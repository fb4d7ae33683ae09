/*
 * Declares user operations keyed by code: ticket login, add, enable, disable, delete and status
 * lookup.
 */
package com.zalteren.sso.login;

import com.zalteren.fw.common.data.UserLoginInfo;

public interface ISSOLogin {
    Boolean login(String ticket, UserLoginInfo user) throws Exception;

    String getUserStatus(String code);

    Boolean addUser(String code);

    Boolean disableUser(String code);

    Boolean enableUser(String code);
    
    Boolean deleteUser(String code);
}
