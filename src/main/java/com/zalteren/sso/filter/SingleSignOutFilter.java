/*
 * Guards an application with an external single sign-on service. doFilter sets HttpContext and
 * reads the shared static config parser, then works out the application root URL and lowercases
 * the request URL. Excluded paths go on to the chain, but within them the fwSSO cookie, logout and
 * user-management endpoints are answered here. All other requests fetch cached SSO app settings,
 * take a ticket from the cookie or a request parameter, and ask the SSO service for login status
 * and user info. Logged-in users are handed to a pluggable ISSOLogin found by configured class
 * name or ServiceLoader; everyone else is redirected to the login page.
 */
package com.zalteren.sso.filter;

import com.alibaba.fastjson.JSONObject;
import com.zalteren.fw.common.data.UserLoginInfo;
import com.zalteren.fw.common.filter.HttpContext;
import com.zalteren.fw.common.utils.RSAEncryptUtils;
import com.zalteren.sso.config.DirectoryConfig;
import com.zalteren.sso.config.SingleSignOutConfig;
import com.zalteren.sso.config.SingleSignOutConfigParser;
import com.zalteren.sso.login.ISSOLogin;
import com.zalteren.sso.utils.CookieUtils;
import com.zalteren.sso.utils.EncryptUtils;
import com.zalteren.sso.utils.HttpRequestUtils;
import com.zalteren.sso.utils.URLUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class SingleSignOutFilter implements Filter
{
	private static Logger logger = Logger.getLogger(SingleSignOutFilter.class);
	
	/**
	 * 登录状态：登录
	 */
	private static final int LOGIN_STATUS_LOGIN = 1;
	
	/**
	 * 登录状态：未登录
	 */
	private static final int LOGIN_STATUS_LOGOUT = 0;
	
	/**
	 * 登录状态：登录票据无效
	 */
	private static final int LOGIN_STATUS_TICKET_INVALID = -1;
	
	/**
	 * 登录状态：应用未注册
	 */
	private static final int LOGIN_STATUS_APP_UNREGIST = -9;
	
	/**
	 * Guards the lazy creation of ssoLogin. The lock is static, so all filter instances share it,
	 * while each instance keeps its own ssoLogin field.
	 */
	private static final Object ssoLocker = new Object();
	/**
	 * 集成单点登录插件实现
	 */
	private ISSOLogin ssoLogin = null;
	
	/**
	 * 实例化集成单点登录插件
	 * @param config
	 * @return
	 */
	private ISSOLogin getSSOLoginInstance(SingleSignOutConfig config)
	{
		// Fast path without locking: once a plugin is found it is reused for every later request.
		// If none is found, ssoLogin stays null, and every call takes the lock and retries both
		// lookups.
		if (ssoLogin != null)
			return ssoLogin;
		else
		{
			synchronized (ssoLocker)
			{
				//单点登录实现类从配置文件中加载
				if (config != null && StringUtils.isNotBlank(config.getLoginImpl()))
				{
					// A configured class name wins. If that class cannot be loaded, or does not
					// implement ISSOLogin, this gives null and the ServiceLoader lookup below runs
					// instead.
					this.ssoLogin = newConfigLoginInstance(config.getLoginImpl());
				}
				
				//单点登录实现类从spi方式加载
				if (this.ssoLogin == null)
				{
					// Only the first provider the iterator yields is used; any other registered
					// providers are ignored.
					ServiceLoader<ISSOLogin> loginImplLoader = ServiceLoader.load(ISSOLogin.class);
					if (loginImplLoader != null)
					{
						Iterator<ISSOLogin> iterator = loginImplLoader.iterator();
						if (iterator.hasNext())
						{
							this.ssoLogin = iterator.next();
						}
					}
				}
				
				return this.ssoLogin;
			}
		}
	}
	
	/**
	 * 根据配置文件新建集成单点登录实现类
	 * @param loginImplString
	 * @return
	 */
	private ISSOLogin newConfigLoginInstance(String loginImplString)
	{
		if (StringUtils.isBlank(loginImplString))
			return null;
		
		try
		{
			// Needs a public no-argument constructor. The three reflection failures caught below
			// are logged and give null, so a bad setting falls back to SPI instead of failing the
			// request.
			Class<?> clazz = Class.forName(loginImplString);
			Object object = clazz.newInstance();
			// An object of the wrong type is dropped without any log entry.
			if (!(object instanceof ISSOLogin))
				return null;
			return (ISSOLogin) object;
		}
		catch (InstantiationException instantiationException)
		{
			logger.error("实例化客户端登录实现类：" + loginImplString + "报错", instantiationException);
			return null;
		}
		catch (IllegalAccessException illegalAccessException)
		{
			logger.error("实例化客户端登录实现类：" + loginImplString + "报错", illegalAccessException);
			return null;
		}
		catch (ClassNotFoundException classNotFoundException)
		{
			logger.error("未找到客户端登录实现类：" + loginImplString, classNotFoundException);
			return null;
		}
		
	}
	
	/**
	 * Lock for the static ssoAppSettingsDictionary. That HashMap is shared by all instances, so
	 * every read and write goes through this lock.
	 */
	private final static Object ssoAppSettingsLocker = new Object();
	
	private final String IDENTITY_AUTH_PATH = "userLogin/identityAuthenticate";
	
	/**
	 * ssoAppSettingsDictionary {SSO服务地址,{key,value}}
	 */
	private static Map<String, Map<String, String>> ssoAppSettingsDictionary = new HashMap<String, Map<String, String>>();
	
	/**
	 * 获取单点登录根地址对应的系统参数
	 * 
	 * @return 单点登录应用的系统参数
	 */
	public static Map<String, String> getSSOAppSettings(String ssoServiceRootDirectory)
	{
			// The empty map returned for blank input or failed fetches is never cached. Callers
			// treat size 0 as failure, and the next call tries again.
			Map<String, String> map = new HashMap<String, String>();
			if (StringUtils.isNotBlank(ssoServiceRootDirectory))
			{
				synchronized (ssoAppSettingsLocker)
				{
					// Cached entries are returned as they are, and only clearSSOAppSettings
					// removes them. The fetch runs inside the lock, so concurrent requests for any
					// root wait rather than fetch twice.
					if (ssoAppSettingsDictionary.containsKey(ssoServiceRootDirectory))
						return ssoAppSettingsDictionary.get(ssoServiceRootDirectory);
					
					// Makes up to three GET attempts at root + "appsettings", so the root must end
					// with a slash. A null result sleeps 200 ms before moving on, including after
					// the third try, so the worst case is 600 ms of sleep plus three requests. An
					// exception moves to the next attempt with no wait.
					for (int i=1; i<=3; i++)
					{
						try
						{
							Object result = HttpRequestUtils.httpGet(ssoServiceRootDirectory + "appsettings");
							if (result != null)
							{
								// Parses the JSON body into a HashMap. The result replaces the
								// empty map and is cached under the root before being returned.
								map = JSONObject.parseObject(result.toString(), map.getClass());
								ssoAppSettingsDictionary.put(ssoServiceRootDirectory, map);
								return map;
							}
							else
							{
								logger.info("第 " + i + " 次获取单点登录配置失败，200毫秒后重新获取...");
								Thread.sleep(200L);
							}
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}
						catch (Exception e2)
						{
							e2.printStackTrace();
						}
					}

					return map;
				}
			}
			else
				return map;
	}
	
	/**
	 * 清除已存储的单点登录系统设置缓存
	 * @param ssoServiceRootDirectory
	 */
	public static void clearSSOAppSettings(String ssoServiceRootDirectory)
	{
		// The next getSSOAppSettings call for this root will fetch from the service again.
		if (StringUtils.isNotBlank(ssoServiceRootDirectory))
		{
			synchronized (ssoAppSettingsLocker)
			{
				if (ssoAppSettingsDictionary.containsKey(ssoServiceRootDirectory))
					ssoAppSettingsDictionary.remove(ssoServiceRootDirectory);
			}
		}
	}
	
	/**
	 * Stores the message, which callers build as HTML, in the "error" request attribute and
	 * forwards to the error JSP. Any forward failure is rethrown unchecked.
	 */
	private void forwardError(HttpServletRequest request, HttpServletResponse response, String errorString)
    {
        try
        {
            request.setAttribute("error", errorString);
            RequestDispatcher dispatcher = request.getRequestDispatcher("/ldap-resources/ldap-jsp/error.jsp");
            dispatcher.forward(request, response);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }
	
	/**
	 * Falls back to the cookie ticket when none is passed, then posts it to
	 * userLogin/getUserLoginInfo and maps the reply's "data" field to UserLoginInfo. Returns null
	 * when there is no ticket, the reply is blank, or "data" is missing or blank.
	 */
	private UserLoginInfo getUserInfo(String ssoServiceRootDirectory, String ticket) throws IOException, Exception
    {
		if (StringUtils.isBlank(ticket))
		{
			ticket = CookieUtils.getTicket();
		}
		
	    if (StringUtils.isBlank(ticket))
	    	return null;
	    
    	UserLoginInfo userInfo = null;
        Map<String, String> params = new HashMap<String, String>();
        params.put("ticket", ticket);
        Object result = HttpRequestUtils.httpPost(ssoServiceRootDirectory + "userLogin/getUserLoginInfo", params);
        JSONObject jo;
        if (result != null && StringUtils.isNotBlank(result.toString()))
        {
        	jo = JSONObject.parseObject(result.toString());
        	if (jo != null && jo.get("data") != null)
        	{
        		String dataString = jo.getString("data");
        		if (StringUtils.isNotBlank(dataString))
        		{
        			userInfo = JSONObject.parseObject(dataString, UserLoginInfo.class);
        		}
        	}
        }
        
        return userInfo;
    }
	
	/**
	 * A non-blank ticket is first taken as logged in (1). When an SSO root is also set, the
	 * service's "data" integer replaces that value. Example: a reply of {"data":-1} gives -1,
	 * which doFilter treats as not logged in. With a ticket but a blank root, 1 is returned
	 * without asking the service.
	 */
	private int getLoginStatus(String ssoServiceRootDirectory, String appCode, String appName, String appRootDirectory, String referrerURL, String ticket, String username) throws IOException, Exception
    {
		int loginStatus = LOGIN_STATUS_LOGOUT;
		
        if (StringUtils.isNotBlank(ticket))
        	loginStatus = LOGIN_STATUS_LOGIN;
        
        if (loginStatus == LOGIN_STATUS_LOGIN && StringUtils.isNotBlank(ssoServiceRootDirectory))
        {
        	Map<String, String> params = new HashMap<String, String>();
            params.put("ticket", ticket);
            params.put("userID", username);
            params.put("appCode", appCode);
            params.put("appName", appName);
            params.put("appRootDirectory", appRootDirectory);
            params.put("referrerURL", referrerURL);
            Object result = HttpRequestUtils.httpPost(ssoServiceRootDirectory + "userLogin/getLoginStatus", params);
            if (result != null)
            {
            	try
            	{
            		// A missing "data" field makes getInteger return null, which fails on unboxing
            		// and lands in the catch, giving 0.
            		loginStatus = JSONObject.parseObject(result.toString()).getInteger("data");
            	}
            	catch (Exception exception)
            	{
            		loginStatus = LOGIN_STATUS_LOGOUT;
            		logger.error("单点登录认证服务判断登录状态出错", exception);
            	}
            }
            else
            {
            	// A null reply also counts as logged out.
            	loginStatus = LOGIN_STATUS_LOGOUT;
            	logger.error("后台调用单点登录 " + ssoServiceRootDirectory + " 认证用户 " + CookieUtils.getUserID() + " 凭证是否有效！");
            	logger.error("错误信息： 从单点登录服务器获取用户登录状态失败.");
            }
        }

	    return loginStatus;
    }
	
	/**
	 * 获取集成应用的根路径
	 * @param virtualDirectory
	 * @return 格式：协议://主机:端口/上下文路径/
	 */
	private String getWebSiteRootUrl(String virtualDirectory)
	{
		String webSiteRootUrl = StringUtils.removeEnd(HttpContext.getRequest().getRequestURL().toString(), HttpContext.getRequest().getRequestURI());
		webSiteRootUrl += HttpContext.getRequest().getContextPath() + "/";
		if (StringUtils.isNotBlank(virtualDirectory))
			webSiteRootUrl += virtualDirectory + "/";
		return webSiteRootUrl;
	}
	
	/**
	 * 获取集成应用的根路径
	 * @return
	 */
	private String getWebSiteRootUrl()
	{
		return this.getWebSiteRootUrl(null);
	}
	
	/**
	 * Only logs. Configuration is loaded lazily on the first request through the static parser.
	 */
	public void init(FilterConfig fConfig) throws ServletException
	{
		logger.info("do initialize, " + SingleSignOutFilter.class.getName());
	}
	
	/**
	 * 集成单点登录配置解析器
	 */
	public static SingleSignOutConfigParser singleSignOutConfigParser = null;

	/**
	 * 通过正则表达式判断是否排除某些URL
	 * 
	 * @param path
	 * @return
	 */
	private boolean isExcludePathByRegex(String path)
	{
		boolean isExcludePath = false;
		// The shared parser is created on first use. The same null check is repeated in every
		// method that needs it, so any entry point works.
		if (singleSignOutConfigParser == null)
			singleSignOutConfigParser = new SingleSignOutConfigParser();
		SingleSignOutConfig config = singleSignOutConfigParser.getConfig();
		if (config.getFilterRegexs() == null)
			return isExcludePath;
		
		for (String filterRegex : config.getFilterRegexs())
		{
			if (StringUtils.isNotBlank(filterRegex))
			{
				Pattern pattern = Pattern.compile(filterRegex);
				// 判断路径是否和正则表达式匹配
				Matcher matcher = pattern.matcher(path);
				if (matcher.find())
				{
					isExcludePath = true;
					break;
				}
			}
		}
		return isExcludePath;
	}
	
	/**
	 * 是否是单点登录应用的登录页面URL
	 * @param urlPath
	 * @param directoryConfig
	 * @return
	 */
	private boolean isAppLoginUrl(String urlPath, DirectoryConfig directoryConfig)
	{
		boolean isAppLoginUrl = false;
		// Exact comparison against the lowercased configured root and login directories. Matching
		// is case-insensitive only because doFilter passes urlPath already lowercased. A trailing
		// slash or query string makes the strings unequal.
		if (urlPath.equals(directoryConfig.getAppRootDirectory().toLowerCase()) || urlPath.equals(directoryConfig.getAppLoginDirectory().toLowerCase()))
			isAppLoginUrl = true;
		
		return isAppLoginUrl;
	}
	
	/**
	 * 判断路径是否在配置的集成单点登录排除路径中
	 * @param path	完整的小写请求地址
	 * @return
	 */
	private boolean isExcludePathByDefinedPaths(String path)
	{
		boolean isExcludePath = false;
		
		if (singleSignOutConfigParser == null)
			singleSignOutConfigParser = new SingleSignOutConfigParser();
		SingleSignOutConfig config = singleSignOutConfigParser.getConfig();
		
		if (config.getFilterPaths() == null)
			return isExcludePath;
		
		for (String filterPath : config.getFilterPaths())
		{
			if (StringUtils.isNotBlank(filterPath))
			{
				if (path.startsWith((getWebSiteRootUrl() + filterPath).toLowerCase()))
				{
					isExcludePath = true;
					break;
				}
			}
		}
		
		return isExcludePath;
	}
	
	/**
	 * Builds fixed HTML guidance for a failed configuration fetch and shows it through the error
	 * page.
	 */
	private void toGuidePage(HttpServletRequest request, HttpServletResponse response)
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<p style='color:red;font-size:18px;'>从单点登录服务器获取配置失败.</p>");
        buffer.append("<p>请尝试以下操作：</p>");
        buffer.append("<p>1.检查本地单点登录是否安装正确.&nbsp;&nbsp;");
        buffer.append("<p>2.联系系统管理员.</p>");
        forwardError(request, response, buffer.toString());
    }
	
	/**
	 * Redirects to the configured login directory exactly as configured. Every status other than 1
	 * ends here and gets the same redirect, whatever loginStatus holds.
	 */
	private void handleNotLogin(HttpServletRequest request, HttpServletResponse response, int loginStatus) throws UnsupportedEncodingException, IOException
    {
        if (singleSignOutConfigParser == null)
			singleSignOutConfigParser = new SingleSignOutConfigParser();
        DirectoryConfig directoryConfig = singleSignOutConfigParser.getDirectoryConfig();

        //重定向到登录页
        response.sendRedirect(directoryConfig.getAppLoginDirectory());
    }
	
	@Override
	public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException
	{
		logger.debug("do filter, " + SingleSignOutFilter.class.getName());
		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) resp;
		
		// Must run first, because getWebSiteRootUrl, logout and the HttpContext.getRequest calls
		// below read the request from here.
		HttpContext.setRequest(request);
		HttpContext.setResponse(response);
		
		// Set before any parameter is read, so parameters decode as UTF-8.
		request.setCharacterEncoding("UTF-8");
        response.setCharacterEncoding("UTF-8");
        response.setContentType("text/html;charset=UTF-8");
		logger.debug("request url: " + request.getRequestURL().toString());
		
		if (singleSignOutConfigParser == null)
			singleSignOutConfigParser = new SingleSignOutConfigParser();
		SingleSignOutConfig config = singleSignOutConfigParser.getConfig();
		logger.debug("config is :" + config);
		
		// A null config turns the filter off and passes every request on unchanged.
		if (config == null)
		{
			//不启用单点登录拦截功能
			chain.doFilter(req, resp);
			return;
		}
		else
		{
			//启用单点登录拦截功能
			//应用根路径 
			String appRootDirectory = this.getWebSiteRootUrl();
			DirectoryConfig directoryConfig = singleSignOutConfigParser.getDirectoryConfig();
			// No return follows the error forward, but the else branch holds the rest of the
			// method, so nothing more runs.
			if(directoryConfig == null)
			{
				String msg = "未正确配置单点登录拦截服务";
				logger.debug(msg);
				forwardError(request, response, msg);
			}
			else
			{
				// Both directories are required, because isAppLoginUrl compares against them and
				// handleNotLogin redirects to the login one.
				if (StringUtils.isBlank(directoryConfig.getAppRootDirectory()) || StringUtils.isBlank(directoryConfig.getAppLoginDirectory()))
				{
					this.toGuidePage(request, response);
					return;
				}
				
				// Lowercased here, and every literal compared below is lowercased too, so all
				// routing is case-insensitive.
				String urlPathString = URLUtils.getAbsolutePath(request.getRequestURL().toString().toLowerCase(), appRootDirectory);
				/**
				 * 不需要拦截的路径有三类：
				 * （1）通过配置文件中的正则表达式排除的路径。
				 * （2）通过配置文件中的排除路径排除的路径。
				 * （3）应用根目录和应用登录页。
				 */
				if (isExcludePathByRegex(urlPathString) || isExcludePathByDefinedPaths(urlPathString) || isAppLoginUrl(urlPathString, directoryConfig))
				{
					// Reached only when the path also passed one of the three exclusion tests, so
					// the fwSSO paths must be excluded in the configuration to be handled. Handler
					// calls never reach the chain; an unknown handler sub-path only logs and ends
					// with an empty response.
					if (urlPathString.startsWith((appRootDirectory + "fwSSO/fwSSOHandler").toLowerCase()))
					{
						if (urlPathString.startsWith((appRootDirectory + "fwSSO/fwSSOHandler/setCookies").toLowerCase()))
						{
							CookieUtils.setCookies(request, response);
						}
						else if (urlPathString.startsWith((appRootDirectory + "fwSSO/fwSSOHandler/getCookie").toLowerCase()))
						{
							CookieUtils.getCookie();
						}
						else if (urlPathString.startsWith((appRootDirectory + "fwSSO/fwSSOHandler/clearCookie").toLowerCase()))
						{
							CookieUtils.clearCookie();
						}
						else if (urlPathString.startsWith((appRootDirectory + "fwSSO/fwSSOHandler/logout").toLowerCase()))
						{
							this.logout();
						}
						else
						{
							logger.debug("单点登录调用：" + request.getRequestURI() + "，无响应程序");
						}

						return;
					}
					else if (urlPathString.startsWith((appRootDirectory + "fwSSO/fwSSOUserManage").toLowerCase()))
					{
						String jsonString = null;
					
						// The user name from HttpContext's login info is RSA-decrypted and passed
						// to the plugin. The plugin's result is turned into JSON, encrypted with
						// EncryptUtils and written as the whole response. jsonString stays null if
						// the name is blank, decrypts to blank, no plugin exists or the sub-path
						// is unknown, and the request then falls through to the chain.
						ssoLogin = getSSOLoginInstance(config);
						
						//解密用户
						String ssoUserName = HttpContext.getUserLogin().getUserName();
						if (StringUtils.isNotBlank(ssoUserName))
						{
							ssoUserName = RSAEncryptUtils.decrypt(ssoUserName);
							if (StringUtils.isNotBlank(ssoUserName) && ssoLogin != null)
							{
								//格式：/fwSSO/fwSSOUserManage/getUserStatus="获取用户状态",addUser="新增用户",disableUser="用户禁用",enableUser="用户启用",deleteUser="删除用户"
								if (urlPathString.startsWith((appRootDirectory + "fwSSO/fwSSOUserManage/getUserStatus").toLowerCase()))
								{
									logger.debug("获取用户状态");
									jsonString = JSONObject.toJSONString(ssoLogin.getUserStatus(ssoUserName));
								}
								else if (urlPathString.startsWith((appRootDirectory + "fwSSO/fwSSOUserManage/addUser").toLowerCase()))
								{
									logger.debug("新增用户");
									jsonString = JSONObject.toJSONString(ssoLogin.addUser(ssoUserName));
								}
								else if (urlPathString.startsWith((appRootDirectory + "fwSSO/fwSSOUserManage/disableUser").toLowerCase()))
								{
									logger.debug("用户禁用");
									jsonString = JSONObject.toJSONString(ssoLogin.disableUser(ssoUserName));
								}
								else if (urlPathString.startsWith((appRootDirectory + "fwSSO/fwSSOUserManage/enableUser").toLowerCase()))
								{
									logger.debug("用户启用");
									jsonString = JSONObject.toJSONString(ssoLogin.enableUser(ssoUserName));
								}
								else if (urlPathString.startsWith((appRootDirectory + "fwSSO/fwSSOUserManage/deleteUser").toLowerCase()))
								{
									logger.debug("删除用户 ");
									jsonString = JSONObject.toJSONString(ssoLogin.deleteUser(ssoUserName));
								}
								else
								{
									logger.debug("单点登录调用：" + request.getRequestURI() + "，无响应程序");
								}
							}
							if(StringUtils.isNotBlank(jsonString))
							{
								jsonString = EncryptUtils.encrypt(jsonString);
								response.getWriter().write(jsonString);
								response.getWriter().flush();
								response.getWriter().close();
								return;
							}
						}
					}
					// Every other excluded path, and management calls that produced no output,
					// continue unchecked.
					chain.doFilter(req, resp);
					return;
				}
				
				logger.debug("拦截地址：" + request.getRequestURL().toString());
				// Protected paths need an SSO root; without one the request ends on an error page.
				if (StringUtils.isNotBlank(directoryConfig.getSsoRootDirectory()))
				{
					Map<String, String> ssoAppSetting = getSSOAppSettings(directoryConfig.getSsoRootDirectory());
					// Size 0 means the three fetch attempts failed or the service sent an empty
					// object. The guide page is shown and the request stops.
					if (ssoAppSetting.size() == 0)
					{
						this.toGuidePage(request, response);
						return;
					}
						
					int loginStatus = LOGIN_STATUS_LOGOUT;
					String ticket = CookieUtils.getTicket();
					String userName = CookieUtils.getUserID();
					UserLoginInfo userInfo = null;
					
					//本地cookie中不存在ticket和username信息，则从请求中获取ticket
					if (StringUtils.isBlank(ticket) || StringUtils.isBlank(userName))
					{
						logger.debug("本地cooki中没有ticket和username");
						ticket = HttpRequestUtils.request(HttpContext.getRequest(),"ticket");
					}
					
					if (StringUtils.isNotBlank(ticket))
					{
						try
						{
							// Both calls reach the SSO service. Any exception from them stops the
							// request on an error page rather than a login redirect.
							loginStatus = this.getLoginStatus(directoryConfig.getSsoRootDirectory(), config.getAppCode(), config.getAppName(), appRootDirectory, request.getRequestURL().toString(), ticket, userName);
							if (loginStatus == LOGIN_STATUS_LOGIN)
							{
								//调用服务获取用户信息
								userInfo = this.getUserInfo(directoryConfig.getSsoRootDirectory(), ticket);
							}
						}
						catch (Exception e1)
						{
							e1.printStackTrace();
							StringBuffer buffer = new StringBuffer();
							buffer.append("<p style='color:red;font-size:18px;'>从单点登录服务器获取用户登录状态失败.</p>");
							forwardError(request, response, buffer.toString());
							return;
						}
					}
					
					// Only status 1 continues. A status of 0, -1, -9 or any other value returned
					// by the service goes to the login redirect.
					if (loginStatus == LOGIN_STATUS_LOGIN)
					{
						logger.debug("后台调用单点登录返回 " + directoryConfig.getSsoRootDirectory() + " 用户 " + CookieUtils.getUserID() + " 凭证有效！");
						//调用集成单点登录插件登录
						 ssoLogin = this.getSSOLoginInstance(config);
						 if (ssoLogin != null)
						 {
							 boolean isLogin = false;
							 try
							 {
								isLogin = ssoLogin.login(ticket, userInfo);
								if(!isLogin)
								{
									logger.error("集成单点登录状态失败" + " 用户 " + CookieUtils.getUserID());
								}
							}
							 catch(Exception ex)
							 {
								 logger.error(ex);
							 }
						 }
						 else
						 {
							 logger.debug("客户端未配置" + ISSOLogin.class.getName() + " 实现类.请通过SPI方式注入客户端实现.");
						 }
						 chain.doFilter(req, resp);
					}
					else
					{
						this.handleNotLogin(request, response, loginStatus);
						return;
					}
				}
				else
				{
					//未找到与应用根路径相对应的单点登录根路径配置！
					String errorMessage = "未配置与 " + appRootDirectory + " 对应的单点登录地址！";
					logger.error(errorMessage);
					forwardError(request, response, errorMessage);
					return;
				}
			}
		}
	}
	
	/**
	 * 将用户名和ticket加入单点登录的cookie中
	 * @param ticket
	 * @param userName
	 */
	private void login(String ticket, String userName)
	{
		//本地存储Cookie:fwSSO
		Cookie ssoHttpCookie = new Cookie(CookieUtils.SSO_COOKIE_NAME, SSO_COOKIE_USER_NAME_KEY + "=" + userName + "&" + SSO_COOKIE_TICKET_KEY + "=" + ticket);
		HttpContext.getResponse().addCookie(ssoHttpCookie);
	}
	
	/**
	 * 单点登录用户名
	 */
	public static final String SSO_COOKIE_USER_NAME_KEY = "userName";
	/**
	 * 单点登录身份凭证
	 */
	public static final String SSO_COOKIE_TICKET_KEY = "ticket";

	/**
	 * Expires the SSO cookie by sending it again with max age 0 and path "/", then redirects the
	 * browser to the SSO service's logout page with app code, name, root URL and referrer.
	 */
	private void logout() throws IOException
	{
		HttpServletRequest request = HttpContext.getRequest();
		HttpServletResponse response = HttpContext.getResponse();
		Cookie cookie = CookieUtils.getCookie(CookieUtils.SSO_COOKIE_NAME);
		if (cookie != null)
		{
			cookie.setMaxAge(0);
			cookie.setPath("/");
			CookieUtils.addCookie(cookie);
		}
		
		if (singleSignOutConfigParser == null)
			singleSignOutConfigParser = new SingleSignOutConfigParser();
		SingleSignOutConfig config = singleSignOutConfigParser.getConfig();

		// An explicit referrerURL parameter takes precedence over the Referer header.
		String referrerURL = request.getParameter("referrerURL");
		if (StringUtils.isBlank(referrerURL))
		{
			referrerURL = request.getHeader("Referer");
		}
		
		if (StringUtils.isNotBlank(referrerURL))
		{
			// In the referrer, swaps the encrypted, URL-encoded isReferrerIdentityAuthenticate
			// pair set to 1 for the same pair set to 0. The replacement matches only if
			// EncryptUtils gives the same output for the same input each time.
			referrerURL = referrerURL.replace(URLUtils.encode(EncryptUtils.encrypt("isReferrerIdentityAuthenticate")) 
					+ "=" + URLUtils.encode(EncryptUtils.encrypt("1")),
				URLUtils.encode(EncryptUtils.encrypt("isReferrerIdentityAuthenticate")) 
				+ "=" + URLUtils.encode(EncryptUtils.encrypt("0")));
		}

		Map<String, String> dict = new HashMap<String, String>();
		dict.put("appCode", config.getAppCode());
		dict.put("appName", config.getAppName());
		dict.put("appRootDirectory", URLUtils.getWebSiteRootUrl());
		dict.put("referrerURL", referrerURL);
		String ssoRootDirectory = singleSignOutConfigParser.getDirectoryConfig().getSsoRootDirectory();
		String logoutUrl = MessageFormat.format("{0}web/userLogin/logout?{1}", ssoRootDirectory, URLUtils.param(dict));
		
		//退出本服务，跳转至单点登录注销请求地址
		response.sendRedirect(logoutUrl);
	}

	@Override
	public void destroy()
	{
		// Only logs. The static settings cache and config parser stay in place after destroy.
		logger.debug("do destroy, " + SingleSignOutFilter.class.getName());
	}
	
}
