/*
 * Stand-in for the UserLoginInfo class of the maker's framework library, which is not published:
 * the signed-in user as the SSO server sends it (userName RSA-encrypted).
 */
package com.zalteren.fw.common.data;

import java.io.Serializable;

public class UserLoginInfo implements Serializable {
    private static final long serialVersionUID = -3185710950512047352L;
    private String            userName;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
