/*
 * Loads SSO settings from an XML file under the web application's real path, caches them in static
 * fields shared by every instance, and picks the directory entry that matches the current site.
 * getConfig guards a one-time load with configLocker, calls initConfig to parse the file, then
 * prepends built-in filter entries. getDirectoryConfig builds on getConfig and caches its choice
 * separately. Both caches persist until clear() empties them, and a path passed to the constructor
 * is used only by the next load.
 */
package com.zalteren.sso.config;

import com.zalteren.fw.common.filter.HttpContext;
import com.zalteren.sso.utils.URLUtils;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SingleSignOutConfigParser {
    private static Logger                 logger             = Logger
                                                                     .getLogger(SingleSignOutConfigParser.class);
    private final static String           APP_CODE           = "/FWSSOConfig/appCode";
    private final static String           APP_NAME           = "/FWSSOConfig/appName";
    private final static String           LOGIN_IMPL         = "/FWSSOConfig/loginImpl";
    private final static String           DIRECTORYCONFIG    = "/FWSSOConfig/directoryConfigs/DirectoryConfig";
    private final static String           FILTERPATHS        = "/FWSSOConfig/filterPaths/string";
    private final static String           FILTERREGEXS       = "/FWSSOConfig/filterRegexs/string";
    /**
     * Taken relative to the servlet context's real path; it is not final because the one-argument
     * constructor replaces it for the whole class.
     */
    private static String                 CONFIG_PATH        = "/ldap-resources/ldap-config/config.xml";
    /**
     * Lock object for loading the config in getConfig and for resetting both caches in clear.
     */
    private static final Object           configLocker;
    private static SingleSignOutConfig    config             = null;
    private static DirectoryConfig        directoryConfig    = null;
    static {
        /** Set this first to decide which JAXP implementation is used. */
        System.setProperty("javax.xml.parsers.DocumentBuilderFactory",
                "com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl");
        configLocker = new Object();
    }

    public SingleSignOutConfigParser() {
    }

    public SingleSignOutConfigParser(String configPath) {
        // Changes the static path for every instance, and it takes effect only at the next load,
        // which is before the first getConfig or after clear().
        CONFIG_PATH = configPath;
    }

    public DirectoryConfig getDirectoryConfig() {
        try {
            // getConfig is called before the cache check, so this call may trigger the first load;
            // if that throws, or getConfig returns null, the catch below logs it and the method
            // returns the cached entry, which is null if none was chosen.
            logger.debug("getDirectoryConfigs:"+getConfig().getDirectoryConfigs());
            if (directoryConfig != null) {
                return directoryConfig;
            }
            if (getConfig() != null
                    && getConfig().getDirectoryConfigs() != null
                    && getConfig().getDirectoryConfigs().size() > 0) {
                String webSiteRootUrl = URLUtils.getWebSiteRootUrl();
                logger.debug("webSiteRootUrl:"+webSiteRootUrl);
                if (StringUtils.isNotBlank(webSiteRootUrl)) {
                    for (DirectoryConfig _directoryConfig : getConfig()
                            .getDirectoryConfigs()) {
                    	logger.debug("webSiteRootUrl:"+_directoryConfig.getAppRootDirectory());
                        if (_directoryConfig != null
                                && StringUtils.isNotBlank(_directoryConfig
                                        .getAppRootDirectory())
                                && webSiteRootUrl.startsWith(_directoryConfig
                                        .getAppRootDirectory())) {
                            // Held in a static field until clear(); when nothing matches it stays
                            // null and the search runs again on the next call.
                            directoryConfig = _directoryConfig;
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.debug("getDirectoryConfig:", e);
        }
        logger.debug("directoryConfig:"+directoryConfig);
        return directoryConfig;
    }

    public SingleSignOutConfig getConfig() {
        synchronized (configLocker) {
            // The built-in entries are added only inside this branch, so they are prepended once
            // per load and never again on cached calls.
            if (config == null) {
                config = initConfig();
                if (config != null) {
                    if (config.getFilterPaths() == null) {
                        config.setFilterPaths(new ArrayList<String>());
                    }
                    // Index 0 places the built-in path ahead of all configured paths.
                    config.getFilterPaths().add(0, "fwSSO/");

                    if (config.getFilterRegexs() == null) {
                        config.setFilterRegexs(new ArrayList<String>());
                    }

                    StringBuilder sb = new StringBuilder();
                    // 图片
                    sb.append("png,jpg,jpeg,bmp,gif,ico");
                    // 视频
                    sb.append(",3gp,asf,avi,flv,mkv,mov,mp4,mpeg,rmvb,wmv,swf");
                    // 音频
                    sb.append(",mp3,wma,flac,aac,mmf,amr,m4a,m4r,ogg,wav,mid");
                    // 文档
                    sb.append(",doc,docx,xls,xlsx,ppt,pptx,pdf,txt");
                    // 运行文件
                    sb.append(",css,js,axd,rar,zip,7z,eot");
                    // Turns the list into a regex alternation such as png|jpg|...|eot. The pattern
                    // below then becomes ^.*?\.(png|jpg|...|eot)$ and matches a name such as
                    // "img/logo.png" by its final extension.
                    String ext = sb.toString().replace(',', '|');
                    config.getFilterRegexs().add(
                            0,
                            MessageFormat.format("^.*?\\.({0})$", ext));
                }
            }
            return config;
        }
    }

    /**
     * Parses the file itself and assigns the static config directly, so a direct call fills the
     * cache without the built-in filter entries that getConfig adds. It returns null when the file
     * does not exist. On any read or parse failure it resets config to null and rethrows the error
     * wrapped in a RuntimeException.
     */
    public static SingleSignOutConfig initConfig() {
        if (config != null) {
            return config;
        }
        config = new SingleSignOutConfig();
        try {
            // Depends on a request being available through HttpContext to reach the servlet
            // context, and any exception raised here goes to the catch below.
            String realPath = HttpContext.getRequest().getSession()
                    .getServletContext().getRealPath("/");
            String configPath = realPath + CONFIG_PATH;
            File configFile = new File(configPath);
            logger.debug(configPath + " exists status:" + configFile.exists());
            if (!configFile.exists()) {
                return null;
            }

            // newInstance returns the implementation named by the system property set in the
            // static initializer; that property is JVM-wide and applies to other callers as well.
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Do not resolve external entities or DTDs
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(configFile);

            // A missing element yields a null node, which textInNode turns into a null value
            // instead of failing.
            Node childNode = selectSingleNode(APP_CODE, doc);
            config.setAppCode(textInNode(childNode));

            childNode = selectSingleNode(APP_NAME, doc);
            config.setAppName(textInNode(childNode));

            childNode = selectSingleNode(LOGIN_IMPL, doc);
            config.setLoginImpl(textInNode(childNode));

            NodeList childNodeList = selectNodes(DIRECTORYCONFIG, doc);
            if (childNodeList != null) {
                List<DirectoryConfig> ssoappDirectories = new ArrayList<DirectoryConfig>();
                // Each DirectoryConfig element becomes one entry. Only children with the four
                // names below are copied, and all other children, including whitespace text nodes,
                // are skipped. The service root directory is not read here, so its getter falls
                // back to ssoRootDirectory.
                for (int c = 0; c < childNodeList.getLength(); c++) {
                    DirectoryConfig ssoappDirectory = new DirectoryConfig();
                    Node fNode = childNodeList.item(c);
                    NodeList fChildNodes = fNode.getChildNodes();
                    if (fChildNodes != null) {
                        for (int fC = 0; fC < fChildNodes.getLength(); fC++) {
                            Node aNode = fChildNodes.item(fC);
                            if ("ssoRootDirectory".equals(aNode.getNodeName())) {
                                ssoappDirectory.setSsoRootDirectory(textInNode(aNode));
                            }
                            if ("appRootDirectory".equals(aNode.getNodeName())) {
                                ssoappDirectory.setAppRootDirectory(textInNode(aNode));
                            }
                            if ("ssoRootOuterDirectory"
                                    .equals(aNode.getNodeName())) {
                                ssoappDirectory
                                        .setSsoRootOuterDirectory(textInNode(aNode));
                            }
                            if ("appLoginDirectory"
                                    .equals(aNode.getNodeName())) {
                                ssoappDirectory
                                        .setAppLoginDirectory(textInNode(aNode));
                            }
                        }
                    }
                    if (StringUtils.isBlank(ssoappDirectory
                            .getAppLoginDirectory())) {
                        ssoappDirectory.setAppLoginDirectory(ssoappDirectory
                                .getAppRootDirectory());
                    }
                    ssoappDirectories.add(ssoappDirectory);
                }
                config.setDirectoryConfigs(ssoappDirectories);
            }

            // A NODESET evaluation with no matches gives an empty list, so an absent section still
            // sets an empty list, which getConfig then extends.
            childNodeList = selectNodes(FILTERPATHS, doc);
            if (childNodeList != null) {
                List<String> filterPaths = new ArrayList<String>();
                for (int c = 0; c < childNodeList.getLength(); c++) {
                    Node fNode = childNodeList.item(c);
                    filterPaths.add(textInNode(fNode));
                }
                config.setFilterPaths(filterPaths);
            }

            childNodeList = selectNodes(FILTERREGEXS, doc);
            if (childNodeList != null) {
                List<String> filterRegexs = new ArrayList<String>();
                for (int c = 0; c < childNodeList.getLength(); c++) {
                    Node fNode = childNodeList.item(c);
                    filterRegexs.add(textInNode(fNode));
                }
                config.setFilterRegexs(filterRegexs);
            }

        } catch (Exception e) {
            logger.debug("SSO initConfig", e);
            // Clearing config undoes the placeholder assigned before the try, so a failed load
            // leaves nothing cached and the next getConfig tries the load again.
            config = null;
            throw new RuntimeException(e);
        }
        return config;
    }

    private static String textInNode(Node node) {
        String nodeValue = null;
        if (node != null) {
            nodeValue = node.getTextContent();
        }
        return nodeValue;
    }

    /**
     * An expression error is printed and gives null here, whereas selectNodes rethrows it.
     */
    private static Node selectSingleNode(String expression, Object source) {
        Node result = null;
        XPathFactory xpathFactory = XPathFactory.newInstance();
        XPath xpath = xpathFactory.newXPath();
        try {
            result = (Node) xpath.evaluate(expression, source,
                    XPathConstants.NODE);
        } catch (XPathExpressionException e) {
            e.printStackTrace();
        }
        return result;
    }

    private static NodeList selectNodes(String expression, Object source) {
        NodeList result = null;
        XPathFactory xpathFactory = XPathFactory.newInstance();
        XPath xpath = xpathFactory.newXPath();
        try {
            result = (NodeList) xpath.evaluate(expression, source,
                    XPathConstants.NODESET);
        } catch (XPathExpressionException e) {
            throw new RuntimeException(e);
        }
        return result;
    }

    /**
     * Resets the config and the chosen directory entry, so the next call loads and chooses them
     * anew.
     */
    public static void clear() {
        synchronized (configLocker) {
            config = null;
            directoryConfig = null;
        }
    }

    /**
     * Reports the path currently set, which can differ from the one used to build an already
     * cached config.
     */
    public static String getPath() {
        return CONFIG_PATH;
    }
}
