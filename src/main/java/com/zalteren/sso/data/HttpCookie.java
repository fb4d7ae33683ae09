/*
 * Carries one cookie of the list the SSO server posts to setCookies, once the filter has decoded
 * that list from JSON. In the filter test, a cookie with a name, a value and an expires date far
 * ahead becomes a response cookie whose max age is over one year.
 */
package com.zalteren.sso.data;

import java.io.Serializable;

/**
 * One cookie of the JSON array that the SSO server hands to fwSSO/fwSSOHandler/setCookies.
 * expires is formatted as yyyy-MM-dd HH:mm:ss.
 */
public class HttpCookie implements Serializable {
    private static final long serialVersionUID = 2706374458412436418L;
    private String            name;
    private String            value;
    private String            values;
    /**
     * Text in the date pattern above, not a count of seconds.
     */
    private String            expires;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValues() {
        return values;
    }

    public void setValues(String values) {
        this.values = values;
    }

    public String getExpires() {
        return expires;
    }

    public void setExpires(String expires) {
        this.expires = expires;
    }
}
