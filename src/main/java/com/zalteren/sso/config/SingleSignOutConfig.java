/*
 * Holds the settings read from the SSO config file: the application's code and name, the class
 * used for sign-in, one DirectoryConfig per application root, and the paths and regular
 * expressions of requests that skip sign-in. It is a plain serializable bean with no checks. The
 * parser fills it and the filter only reads it, so any list is null if the parser never sets it.
 */
package com.zalteren.sso.config;

import java.io.Serializable;
import java.util.List;

/**
 * The FWSSOConfig root element of the SSO config file, as SingleSignOutConfigParser reads it.
 */
public class SingleSignOutConfig implements Serializable {
    private static final long     serialVersionUID = -5028135766431530671L;
    private String                appCode;
    private String                appName;
    /**
     * Class name of the ISSOLogin implementation; when blank the filter looks it up by
     * ServiceLoader.
     */
    private String                loginImpl;
    /**
     * Several roots may be listed. As the parser test shows with two entries, the parser picks the
     * entry whose appRootDirectory equals the current request's site root URL.
     */
    private List<DirectoryConfig> directoryConfigs;
    /**
     * As loaded by the parser, fwSSO/ comes first, ahead of the configured paths, so the filter's
     * own handler URLs skip sign-in.
     */
    private List<String>          filterPaths;
    /**
     * As loaded, a built-in pattern that matches image names such as x/logo.PNG.png comes first.
     * Entries are Java regular expressions applied with String.matches, so each must cover the
     * whole path.
     */
    private List<String>          filterRegexs;

    public String getAppCode() {
        return appCode;
    }

    public void setAppCode(String appCode) {
        this.appCode = appCode;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getLoginImpl() {
        return loginImpl;
    }

    public void setLoginImpl(String loginImpl) {
        this.loginImpl = loginImpl;
    }

    public List<DirectoryConfig> getDirectoryConfigs() {
        return directoryConfigs;
    }

    public void setDirectoryConfigs(List<DirectoryConfig> directoryConfigs) {
        this.directoryConfigs = directoryConfigs;
    }

    public List<String> getFilterPaths() {
        return filterPaths;
    }

    public void setFilterPaths(List<String> filterPaths) {
        this.filterPaths = filterPaths;
    }

    public List<String> getFilterRegexs() {
        return filterRegexs;
    }

    public void setFilterRegexs(List<String> filterRegexs) {
        this.filterRegexs = filterRegexs;
    }
}
