/*
 * Serializable holder for one directory entry of the SSO configuration, made of five directory
 * strings with plain accessors. The one getter with logic is the service root directory, which
 * falls back to the SSO root directory when its own value is blank.
 */
package com.zalteren.sso.config;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

public class DirectoryConfig implements Serializable {
    private static final long serialVersionUID = 3408830118751070608L;
    private String            ssoRootDirectory;
    private String            appRootDirectory;
    private String            ssoServiceRootDirectory;
    private String            ssoRootOuterDirectory;
    private String            appLoginDirectory;

    /**
     * @return the appLoginDirectory
     */
    public String getAppLoginDirectory() {
        return appLoginDirectory;
    }

    /**
     * @param appLoginDirectory the appLoginDirectory to set
     */
    public void setAppLoginDirectory(String appLoginDirectory) {
        this.appLoginDirectory = appLoginDirectory;
    }

    /**
     * @return the ssoRootDirectory
     */
    public String getSsoRootDirectory() {
        return ssoRootDirectory;
    }

    /**
     * @param ssoRootDirectory the ssoRootDirectory to set
     */
    public void setSsoRootDirectory(String ssoRootDirectory) {
        this.ssoRootDirectory = ssoRootDirectory;
    }

    /**
     * @return the appRootDirectory
     */
    public String getAppRootDirectory() {
        return appRootDirectory;
    }

    /**
     * @param appRootDirectory the appRootDirectory to set
     */
    public void setAppRootDirectory(String appRootDirectory) {
        this.appRootDirectory = appRootDirectory;
    }

    public String getSsoServiceRootDirectory() {
        // isBlank covers null, empty and whitespace-only values: with ssoRootDirectory "/sso" and
        // ssoServiceRootDirectory " ", this returns "/sso", while a non-blank value is returned
        // unchanged.
        if (StringUtils.isBlank(ssoServiceRootDirectory)) {
            return ssoRootDirectory;
        }
        return ssoServiceRootDirectory;
    }

    /**
     * Stores the raw value, blank or not; the fallback is applied only when the value is read.
     */
    public void setSsoServiceRootDirectory(String ssoServiceRootDirectory) {
        this.ssoServiceRootDirectory = ssoServiceRootDirectory;
    }

    /**
     * @return the ssoRootOuterDirectory
     */
    public String getSsoRootOuterDirectory() {
        return ssoRootOuterDirectory;
    }

    /**
     * @param ssoRootOuterDirectory the ssoRootOuterDirectory to set
     */
    public void setSsoRootOuterDirectory(String ssoRootOuterDirectory) {
        this.ssoRootOuterDirectory = ssoRootOuterDirectory;
    }
}
