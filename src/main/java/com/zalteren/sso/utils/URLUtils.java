/*
 * URL helpers for the SSO code: they normalise directory names, build absolute URLs from the
 * current request held by HttpContext, and read the client address and path segments. They also
 * turn query strings into maps and maps back into query strings. On those query-string paths every
 * name and value is URL-decoded and then passed through EncryptUtils.decrypt, and the reverse path
 * encrypts and then URL-encodes. addParams chains both directions: it parses the existing query,
 * merges in new entries and re-serialises the result. Methods without a request argument need
 * HttpContext.getRequest() to be set for the current thread.
 */
package com.zalteren.sso.utils;

import com.alibaba.fastjson.JSONObject;
import com.zalteren.fw.common.filter.HttpContext;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

public class URLUtils {

	public static final String TIME_STAMP_PARAM_NAME="fwSSOTimeStamp";
	/**
	 * 获取虚拟目录
	 * @param directory 目录名
	 * @return 虚拟目录地址
	 */
	public static String getDirectory(String directory){
		// Null or empty input gives "" rather than null, so callers can concatenate the result
		// without a check.
		if(StringUtils.isEmpty(directory)){
			return "";
		}
		// Trims, then strips every leading and trailing slash, e.g. "  /sso/app//  " becomes
		// "sso/app".
		directory=directory.trim();
		while(directory.startsWith("/")){
			directory=directory.substring(1);
		}
		while(directory.endsWith("/")){
			directory=directory.substring(0,directory.length()-1);
		}
		return directory;
	}
	
	/**
	 * 获取虚拟目录或文件地址
	 * @param path 虚拟目录或文件名
	 * @return 虚拟目录或文件地址
	 */
	public static String getPath(String path){
		path=getDirectory(path);
		// A slash is added only when something is left, so an empty or all-slash input stays ""
		// and never becomes "/".
		if(StringUtils.isNotEmpty(path)){
			path+="/";
		}
		return path;
	}
	
	/**
	 * 获取站点根地址
	 * @return 站点根地址
	 */
	public static String getWebSiteRootUrl(String virtualDirectory){
		String webSiteRootUrl=StringUtils.removeEnd(HttpContext.getRequest().getRequestURL().toString(), HttpContext.getRequest().getRequestURI());
		webSiteRootUrl+=(HttpContext.getRequest().getContextPath()+"/");
		if(StringUtils.isNotEmpty(virtualDirectory)){
			webSiteRootUrl+=virtualDirectory+"/";
		}
		return webSiteRootUrl;
	}
	
	/**
	 * 获取绝对路径URL
	 * @param url 相对路径URL
	 * @return 绝对路径URL
	 */
	public static String getAbsoluteUrl(String url,String webSiteRootUrl){
		if(StringUtils.isNotEmpty(url)){
			if(url.toLowerCase().indexOf("http://")<=-1 && url.toLowerCase().indexOf("https://")<=-1){
				url=webSiteRootUrl+url;
			}
		}
		return url;
	}
	
	/**
	 * 获取绝对路径URL
	 * @param url 相对路径URL
	 * @return 绝对路径URL
	 */
	public static String getAbsoluteUrl(String url){
		return getAbsoluteUrl(url, getWebSiteRootUrl());
	}
	
	/**
	 * 获取绝对路径
	 * @param url 相对路径URL
	 * @return 绝对路径URL
	 */
	public static String getAbsolutePath(String url,String webSiteRootUrl){
		if(StringUtils.isNotEmpty(url)){
			url=getAbsoluteUrl(url, webSiteRootUrl);
			// Everything from the first '?' onward is dropped, so "a.do?x=1" becomes root +
			// "a.do".
			url=url.split("[?]")[0];
		}
		return url;
	}
	
	/**
	 * 获取绝对路径
	 * @param url 相对路径URL
	 * @return 绝对路径URL
	 */
	public static String getAbsolutePath(String url){
		return getAbsolutePath(url, getWebSiteRootUrl());
	}
	
	
	/**
	 * 获取站点根地址
	 * @return 站点根地址
	 */
	public static String getWebSiteRootUrl() {
		return getWebSiteRootUrl(null);
	}

	/**
	 * 获取客户端IP地址
	 * @param request
	 * @return 客户端IP地址
	 */
	public static String getClientIpAddress(HttpServletRequest request) {
		String address= request.getHeader("x-forwarded-for");
		// Falls back through the proxy headers in this order, then the socket address. A missing,
		// empty or "unknown" header counts as absent, and the value found is returned unchanged.
		if(address==null || address.length()==0 || "unknown".equalsIgnoreCase(address)){
			address=request.getHeader("Proxy-Client-IP");
		}
		if(address==null || address.length()==0 || "unknown".equalsIgnoreCase(address)){
			address=request.getHeader("WL-Proxy-Client-IP");
		}
		if(address==null || address.length()==0 || "unknown".equalsIgnoreCase(address)){
			address=request.getRemoteAddr();
		}
		return address;
	}
	
	/**
	 * URL编码
	 * @param value 值
	 * @param encodingType 编码类型
	 * @return 编码后的字符串
	 * @throws UnsupportedEncodingException
	 */
	public static String encode(String value,String encodingType) throws UnsupportedEncodingException{
		// Null or empty values are returned as given, so null stays null instead of failing in
		// URLEncoder.
		if(StringUtils.isEmpty(value)){
			return value;
		}
		return URLEncoder.encode(value, encodingType);
	}
	
	/**
	 * URL编码
	 * @param value 值
	 * @return 编码后的字符串
	 * @throws UnsupportedEncodingException
	 */
	public static String encode(String value) throws UnsupportedEncodingException{
		if(StringUtils.isEmpty(value)){
			return value;
		}
		return URLEncoder.encode(value, "UTF-8");
	}
	
	/**
	 * URL解码
	 * @param value 值
	 * @param encodingType 编码类型
	 * @return 解码后的字符串
	 * @throws UnsupportedEncodingException
	 */
	public static String decode(String value,String encodingType) throws UnsupportedEncodingException{
		if(StringUtils.isEmpty(value)){
			return value;
		}
		return URLDecoder.decode(value, encodingType);
	}
	
	/**
	 * URL解码
	 * @param value 值
	 * @return 解码后的字符串
	 * @throws UnsupportedEncodingException
	 */
	public static String decode(String value) throws UnsupportedEncodingException{
		// Null and empty pass through unchanged, as in encode.
		if(StringUtils.isEmpty(value)){
			return value;
		}
		return URLDecoder.decode(value, "UTF-8");
	}
	
	/**
	 * 从URL提取参数
	 * @param url URL地址
	 * @param c 分隔符
	 * @param encodingType 编码类型
	 * @param decryptKey 解密密钥
	 * @return 参数对象
	 * @throws UnsupportedEncodingException
	 */
	public static Map<String, String> getParams(String url,String c,String encodingType,String decryptKey) throws UnsupportedEncodingException{
		Map<String, String> result=new HashMap<String,String>();
		// With no url, the current request's query string is parsed; if that is missing, the url
		// becomes "".
		if(StringUtils.isEmpty(url)){
			url=StringUtils.defaultString(HttpContext.getRequest().getQueryString());
		}
		if(StringUtils.isEmpty(c)){
			c="?";
		}
		String paramsString=null;
		// When the separator is absent, the whole input is taken as the parameter part, so a bare
		// "a=1&b=2" parses as well as "page?a=1&b=2".
		if(url.indexOf(c)==-1){
			paramsString=url;
			url="";
		}
		else{
			// 分隔符按字面量处理
			String[] us=url.split(Pattern.quote(c), -1);
			url=us[0];
			paramsString=us[1];
		}
		if(StringUtils.isNotEmpty(paramsString)){
			String[] pss=paramsString.split("&");
			for(int i=0;i<pss.length;i++){
				// A pair needs a non-empty value to be kept: "a=" and "a" split to one element and
				// are skipped. A null encodingType means UTF-8.
				String[] ps=pss[i].split("=");
				if(ps.length>1){
					String paramName;
					if(encodingType!=null){
						paramName=EncryptUtils.decrypt(decode(ps[0], encodingType),decryptKey);
					}
					else{
						paramName=EncryptUtils.decrypt(decode(ps[0]),decryptKey);
					}
					// Names that come out empty after decoding and decryption are dropped. When a
					// name repeats, the later pair wins in the map.
					if(StringUtils.isNotEmpty(paramName)){
						if(encodingType!=null){
							result.put(paramName, EncryptUtils.decrypt(decode(ps[1], encodingType),decryptKey));
						}
						else{
							result.put(paramName, EncryptUtils.decrypt(decode(ps[1]),decryptKey));
						}
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * 从URL提取参数
	 * @param url URL地址
	 * @param encodingType 编码类型
	 * @param decryptKey 解密密钥
	 * @return 参数对象
	 * @throws UnsupportedEncodingException
	 */
	public static Map<String, String> getParams(String url,String encodingType,String decryptKey) throws UnsupportedEncodingException{
		return getParams(url, null, encodingType, decryptKey);
	}
	
	/**
	 * 从URL提取参数
	 * @param url URL地址
	 * @param decryptKey 解密密钥
	 * @return 参数对象
	 * @throws UnsupportedEncodingException
	 */
	public static Map<String, String> getParams(String url,String decryptKey) throws UnsupportedEncodingException{
		return getParams(url, null,decryptKey);
	}
	
	/**
	 * 从URL提取参数
	 * @param url URL地址
	 * @return 参数对象
	 * @throws UnsupportedEncodingException
	 */
	public static Map<String, String> getParams(String url) throws UnsupportedEncodingException{
		return getParams(url, null);
	}
	
	/**
	 * 参数转为字符串
	 * @param data 参数对象
	 * @param encodingType 编码类型
	 * @param encryptKey 加密密钥
	 * @return 字符串
	 * @throws UnsupportedEncodingException
	 */
	public static String param(Map<String, String> data,String encodingType,String encryptKey) throws UnsupportedEncodingException{
		StringBuilder sb=new StringBuilder();
		// A null or empty map gives "", so the trailing-ampersand removal below never runs on an
		// empty builder.
		if(data!=null && data.keySet().size()>0) {
			for(String key:data.keySet()) {
				if(encodingType!=null) {
					// Each key and value is encrypted first and URL-encoded second, the reverse of
					// the order in getParams, so both sides must use the same key.
					sb.append(MessageFormat.format("{0}={1}&", encode(EncryptUtils.encrypt(key, encryptKey),encodingType), encode(EncryptUtils.encrypt(data.get(key), encryptKey),encodingType)));
				}
				else{
					sb.append(MessageFormat.format("{0}={1}&", encode(EncryptUtils.encrypt(key, encryptKey)), encode(EncryptUtils.encrypt(data.get(key), encryptKey))));
				}
			}
			// Drops the final '&' left by the loop. Pair order follows the map's iteration order.
			sb.delete(sb.length()-1, sb.length());
		}
		return sb.toString();
	}
	
	/**
	 * 参数转为字符串
	 * @param data 参数对象
	 * @param encryptKey 加密密钥
	 * @return 字符串
	 * @throws UnsupportedEncodingException
	 */
	public static String param(Map<String, String> data,String encryptKey) throws UnsupportedEncodingException{
		return param(data, null, encryptKey);
	}
	
	/**
	 * 参数转为字符串
	 * @param data 参数对象
	 * @return 字符串
	 * @throws UnsupportedEncodingException
	 */
	public static String param(Map<String, String> data) throws UnsupportedEncodingException{
		return param(data, null);
	}
	
	/**
	 * 参数转为字符串
	 * @param data 参数对象
	 * @param encryptKey 加密密钥
	 * @param dictionaryType 字典类型
	 * @return 字符串
	 * @throws UnsupportedEncodingException
	 */
	public static String param(Map<String, Object> data,String encryptKey,Integer dictionaryType) throws UnsupportedEncodingException{
		Map<String, String> _data=new HashMap<String,String>();
		if(data!=null && data.keySet().size()>0) {
			for(String key:data.keySet()) {
				Object objValue=data.get(key);
				// Null values become "" and values whose class is exactly String are kept as is.
				// Any other object is serialised to JSON with fastjson before the string overload
				// encodes it with UTF-8.
				if(objValue==null) {
					_data.put(key, "");
					continue;
				}
				if(objValue.getClass()==String.class) {
					_data.put(key, objValue.toString());
					continue;
				}
				_data.put(key, JSONObject.toJSONString(objValue));
			}
		}
		return param(_data, encryptKey);
	}
	
	/**
	 * 参数转为字符串
	 * @param data 参数对象
	 * @param dictionaryType 字典类型
	 * @return 字符串
	 */
	public static String param(Map<String, Object> data,Integer dictionaryType){
		try {
			return param(data, null, dictionaryType);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * 增加URL参数
	 * @param url URL地址
	 * @param data 参数对象
	 * @param c 分隔符
	 * @param encodingType 编码类型
	 * @param encryptKey 加密密钥
	 * @return 增加参数后的URL地址
	 * @throws UnsupportedEncodingException
	 */
	public static String addParams(String url,Map<String, String> data,String c,String encodingType,String encryptKey) throws UnsupportedEncodingException{
		Map<String, String> dataParams=new HashMap<String,String>();
		if(StringUtils.isEmpty(url)){
			// Without a url, the current request URI is used; it has no query string, so only data
			// is written.
			url=HttpContext.getRequest().getRequestURI();
		}
		if(StringUtils.isEmpty(c)){
			c="?";
		}
		String paramsString=null;
		// StringUtils.split treats each character of c as a separator and drops empty tokens. Only
		// the first two pieces are used.
		String[] us=StringUtils.split(url, c);
		if(us.length>1){
			paramsString=us[1];
		}
		url=us[0];
		
		if(StringUtils.isNotEmpty(paramsString)){
			// Existing parameters are decrypted with the same key used below to re-encrypt them,
			// so the round trip keeps their values.
			dataParams=getParams(paramsString,c, encodingType, encryptKey);
		}
		if(data!=null && data.keySet().size()>0) {
			for (String key : data.keySet()) {
				// New entries override existing ones with the same name.
				dataParams.put(key, data.get(key));
			}
		}
		// The output always uses '?' as the separator, whatever c was; with no parameters at all
		// the result ends in a bare '?'.
		return url+"?"+param(dataParams, encodingType, encryptKey);
	}
	
	/**
	 * 增加URL参数
	 * @param url URL地址
	 * @param dataString 参数字符串
	 * @param c 分隔符
	 * @param encodingType 编码类型
	 * @param encryptKey 加密密钥
	 * @return 增加参数后的URL地址
	 * @throws UnsupportedEncodingException
	 */
	public static String addParams(String url,String dataString,String c,String encodingType,String encryptKey) throws UnsupportedEncodingException{
		// The data string is parsed with an empty decryption key, then merged and encrypted with
		// encryptKey.
		return addParams(url, getParams(dataString, c,encodingType,""), c, encodingType, encryptKey);
	}
	
	/**
	 * 增加URL参数
	 * @param url URL地址
	 * @param dataString 参数字符串
	 * @param encryptKey 加密密钥
	 * @return 增加参数后的URL地址
	 * @throws UnsupportedEncodingException
	 */
	public static String addParams(String url,String dataString,String encryptKey) throws UnsupportedEncodingException{
		return addParams(url, dataString, null,null,encryptKey);
	}
	
	/**
	 * 获取请求url中的 方法名称
	 */
	public static String getMethodNameFromUrl(HttpServletRequest request) {
		String uri = request.getRequestURI();
		int index = uri.lastIndexOf("/");
		String methodName = null;
		// E.g. "/app/user/save" gives "save"; a URI ending in '/' or without any slash gives null.
		if(-1!=index && index < uri.length()-1) {
			methodName = uri.substring(index+1);
		}
		
		return methodName;
	}
	
	/**
	 * 获取请求url中的 模块名称
	 */
	public static String getModelNameFromUrl(HttpServletRequest request) {
		String uri = request.getRequestURI();
		int endIndex = uri.lastIndexOf("/");
		if(endIndex != -1) {
			// Cuts off the last segment, e.g. "/app/user/save" becomes "/app/user". After this,
			// endIndex equals the new length, so the substring below runs to the end.
			uri = uri.substring(0, endIndex);
			
		}
		
		int beginIndex = uri.lastIndexOf("/");
		String modelName = null;
		// "/app/user" gives "user"; a one-segment URI such as "/save" leaves "" and gives null.
		if(-1!=beginIndex && beginIndex<uri.length()-1) {
			modelName = uri.substring(beginIndex+1, endIndex);
		}
		
		
		return modelName;
	}

}
