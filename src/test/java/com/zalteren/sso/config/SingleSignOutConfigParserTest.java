/*
 * Checks how SingleSignOutConfigParser reads a FWSSOConfig file and picks the DirectoryConfig for
 * the current request. The first test checks every field and the choice of entry. The second shows
 * that a loaded config is kept across file changes until clear(), and that a file that fails to
 * parse leaves nothing cached. Each test writes the file, calls reset so no earlier config is
 * reused, and sets a current request before asking for a DirectoryConfig.
 */
package com.zalteren.sso.config;

import static com.zalteren.sso.SSOTestSupport.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

public class SingleSignOutConfigParserTest {
    @After
    public void tearDown() {
        reset();
    }

    @Test
    public void readsConfigAndChoosesTheEntryForTheSiteRoot() throws Exception {
        // The first entry's root matches no request here, so it must be skipped. The second entry
        // has a blank appLoginDirectory.
        writeConfig(CONFIG_PATH, "<directoryConfigs>"
                + entry("http://other:9000/x/", "http://sso/a/", "")
                + entry(APP_ROOT, "http://sso/b/", "<ssoRootOuterDirectory>http://outer/b/"
                        + "</ssoRootOuterDirectory><appLoginDirectory> </appLoginDirectory>")
                + "</directoryConfigs><filterPaths><string>public/</string></filterPaths>"
                + "<filterRegexs><string>^.*/open$</string></filterRegexs>");
        // writeConfig does not touch the parser, so it is reset that makes this file the one read.
        reset();
        // The choice of entry depends on the current request's site root, here APP_ROOT.
        request("page");
        SingleSignOutConfigParser parser = new SingleSignOutConfigParser();
        SingleSignOutConfig config = parser.getConfig();

        assertEquals("demo", config.getAppCode());
        assertEquals("Demo", config.getAppName());
        assertEquals("com.zalteren.sso.login.SSOLoginImpl", config.getLoginImpl());
        assertEquals(2, config.getDirectoryConfigs().size());
        // The parser puts fwSSO/ ahead of the one configured path.
        assertEquals(Arrays.asList("fwSSO/", "public/"), config.getFilterPaths());
        assertEquals(2, config.getFilterRegexs().size());
        // The first pattern is a built-in one placed ahead of the configured pattern. It matches
        // an image name such as x/logo.PNG.png but not x/page.html.
        assertTrue("x/logo.PNG.png".matches(config.getFilterRegexs().get(0)));
        assertFalse("x/page.html".matches(config.getFilterRegexs().get(0)));
        assertEquals("^.*/open$", config.getFilterRegexs().get(1));

        DirectoryConfig chosen = parser.getDirectoryConfig();
        assertEquals(APP_ROOT, chosen.getAppRootDirectory());
        // A blank appLoginDirectory falls back to the application root.
        assertEquals(APP_ROOT, chosen.getAppLoginDirectory());
        assertEquals("http://sso/b/", chosen.getSsoServiceRootDirectory());
        assertEquals("http://outer/b/", chosen.getSsoRootOuterDirectory());
    }

    @Test
    public void anotherPathIsLoadedAndClearLoadsAndChoosesAnew() throws Exception {
        writeConfig("/other/config.xml", "<directoryConfigs>"
                + entry(APP_ROOT, "http://sso/one/", "") + "</directoryConfigs>");
        reset();
        request("page");
        SingleSignOutConfigParser parser = new SingleSignOutConfigParser("/other/config.xml");
        assertEquals("http://sso/one/", parser.getDirectoryConfig().getSsoRootDirectory());

        writeConfig("/other/config.xml", "<directoryConfigs>"
                + entry(APP_ROOT, "http://sso/two/", "") + "</directoryConfigs>");
        // The file has changed but the loaded config is kept, so the old address still comes back.
        assertEquals("http://sso/one/", parser.getDirectoryConfig().getSsoRootDirectory());
        SingleSignOutConfigParser.clear();
        assertEquals("http://sso/two/", parser.getDirectoryConfig().getSsoRootDirectory());

        // An unclosed element, so the XML cannot be parsed.
        writeConfig("/other/config.xml", "<directoryConfigs>");
        SingleSignOutConfigParser.clear();
        try {
            parser.getConfig();
            fail("a broken file is not loaded");
        } catch (RuntimeException expected) {
        }
        // No clear() here: the failed load cached nothing, so the next call reads the rewritten
        // file directly.
        writeConfig("/other/config.xml", "<directoryConfigs>"
                + entry(APP_ROOT, "http://sso/three/", "") + "</directoryConfigs>");
        assertEquals("http://sso/three/", parser.getDirectoryConfig().getSsoRootDirectory());
    }
}
