/*
 * Builds the test web application around a temporary folder: a mock servlet context rooted there,
 * helpers that write FWSSOConfig XML into it, and a request factory that also puts the request and
 * a fresh response into HttpContext for the current thread. Tests call writeConfig, then reset so
 * the parser reads the file anew, then request, so that the parser and filter can work out the
 * site root from the current request.
 */
package com.zalteren.sso;

import com.zalteren.fw.common.filter.HttpContext;
import com.zalteren.sso.config.SingleSignOutConfigParser;
import com.zalteren.sso.filter.SingleSignOutFilter;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;

/**
 * A web application folder for the tests: config files are written under it, and requests to
 * http://localhost:8080/app/ are made against it.
 */
public final class SSOTestSupport {
    /**
     * The site root that request() produces: the mock request's default http and localhost, plus
     * port 8080 and context /app.
     */
    public static final String             APP_ROOT    = "http://localhost:8080/app/";
    /**
     * The path under WEB_ROOT that reset() makes the parser's default.
     */
    public static final String             CONFIG_PATH = "/ldap-resources/ldap-config/config.xml";
    public static final File               WEB_ROOT;
    public static final MockServletContext SERVLET_CONTEXT;
    static {
        try {
            WEB_ROOT = Files.createTempDirectory("sso-webapp").toFile();
        } catch (IOException e) {
            // A static final field must be assigned or the class must fail to load, and a checked
            // IOException cannot leave a static block, so it is wrapped here.
            throw new ExceptionInInitializerError(e);
        }
        WEB_ROOT.deleteOnExit();
        // The file: base path and a file-system loader make the context resolve resource paths
        // such as CONFIG_PATH to files under WEB_ROOT.
        SERVLET_CONTEXT = new MockServletContext("file:" + WEB_ROOT.getAbsolutePath(),
                new FileSystemResourceLoader());
    }

    /** Writes a FWSSOConfig file holding the given elements at path under the web root. */
    public static void writeConfig(String path, String elements) throws IOException {
        File file = new File(WEB_ROOT, path);
        // Creates any missing folders, so nested paths such as /other/config.xml can be written.
        file.getParentFile().mkdirs();
        String xml = "<FWSSOConfig><appCode>demo</appCode><appName>Demo</appName>"
                + "<loginImpl>com.zalteren.sso.login.SSOLoginImpl</loginImpl>" + elements
                + "</FWSSOConfig>";
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        file.deleteOnExit();
    }

    public static String entry(String appRoot, String ssoRoot, String extra) {
        // A null ssoRoot leaves out the ssoRootDirectory element, for testing an entry without an
        // SSO address. extra is inserted as raw XML.
        return "<DirectoryConfig><appRootDirectory>" + appRoot + "</appRootDirectory>"
                + (ssoRoot == null ? "" : "<ssoRootDirectory>" + ssoRoot + "</ssoRootDirectory>")
                + extra + "</DirectoryConfig>";
    }

    /** A GET of APP_ROOT + path, made the current request of HttpContext. */
    public static MockHttpServletRequest request(String path) {
        MockHttpServletRequest request = new MockHttpServletRequest(SERVLET_CONTEXT, "GET",
                "/app/" + path);
        request.setServerPort(8080);
        request.setContextPath("/app");
        // The code under test reads the request and response through HttpContext, so each call
        // replaces both for the current thread.
        HttpContext.setRequest(request);
        HttpContext.setResponse(new MockHttpServletResponse());
        return request;
    }

    /** Drops the loaded config and the filter's parser, and points the parser at CONFIG_PATH. */
    public static void reset() {
        // Constructing a parser with a path makes it the path that later no-argument parsers read.
        // clear then drops any config already loaded, so the next read goes to the file.
        new SingleSignOutConfigParser(CONFIG_PATH);
        SingleSignOutConfigParser.clear();
        // The filter keeps its parser in this static field. Setting it to null makes the next
        // filter call build a new parser.
        SingleSignOutFilter.singleSignOutConfigParser = null;
    }
}
