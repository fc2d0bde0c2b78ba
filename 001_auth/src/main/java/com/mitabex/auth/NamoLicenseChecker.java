/*
 * Decides whether the running application is licensed and keeps the verdict and the last error in
 * static fields. check() first builds a license map once through init(), then, unless a success is
 * already stored, picks a strategy from the decrypted pbs_type: a date test, a remote check that
 * posts encrypted license data and parses the reply, or a local check of serial number, host or
 * IP, and dates. Failures go through setErrorInformation, which fills the shared code and message
 * that getCode and getMessage return.
 */
package com.mitabex.auth;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

public class NamoLicenseChecker {
	/**
	 * Type codes compared in check with the decrypted pbs_type to choose check_namo or
	 * check_inside.
	 */
	private static final String NLC_TYPE_NAMO		= "N";
	private static final String NLC_TYPE_INSIDE		= "I";
	/**
	 * check reruns while either this flag or NLC_AUTHENTICATED is false, so a failed verdict is
	 * retried on every call and only a success is kept.
	 */
	private static boolean 				NLC_AUTH_FLAG = false;
	/**
	 * setErrorInformation overwrites code and message; a later successful check_inside or
	 * check_test leaves them as they were.
	 */
	private static String 				NLC_AUTH_CODE = "0000";
	private static String 				NLC_AUTH_MESSAGE = "check ok";
	private static boolean				NLC_AUTHENTICATED = false;
	/**
	 * Null until init runs; that null test is what makes init build the map only once.
	 */
	private static Map<String, String> 	NLC_LICENSE_INFO = null;
	private static boolean 				NLC_DEBUG = false;
	/**
	 * Read in this order by getClientIpAddress; the first value that is non-empty and not
	 * "unknown" wins.
	 */
	private static final String[] HEADERS_TO_TRY = {
		"X-Forwarded-For",
		"Proxy-Client-IP",
		"WL-Proxy-Client-IP",
		"HTTP_X_FORWARDED_FOR",
		"HTTP_X_FORWARDED",
		"HTTP_X_CLUSTER_CLIENT_IP",
		"HTTP_CLIENT_IP",
		"HTTP_FORWARDED_FOR",
		"HTTP_FORWARDED",
		"HTTP_VIA",
		"REMOTE_ADDR" 
	};
	
	private static boolean isEmpty(final String str) {
		return str == null || "".equals(str);
	}
	
	private static void debug(final String msg) {
		if (NLC_DEBUG) System.out.println("[NamoLicenseChecker] " + msg);
	}
	
	/**
	 * Splits the decrypted text on '|' into entries and each entry on '^' into key and value; an
	 * entry without exactly two parts is dropped, e.g. "A^1|B|C^2" gives {A=1, C=2}, and "K^" is
	 * dropped too because split discards the trailing empty part. The argument is only tested for
	 * emptiness; the text decrypted is AuthInfo.pbs_license. Any exception returns the entries
	 * collected so far.
	 */
	private static Map<String, String> parseLicenseStr(final String licenseStr) {
		Map<String, String> rsltInsideLicense = new HashMap<String, String>();
		try {
			if (!isEmpty(licenseStr)) {
				String decLicenseStr = NamoEncrypt.decrypt_str(AuthInfo.pbs_license);
				if (!isEmpty(decLicenseStr)) {
					String[] entries = decLicenseStr.split("\\|");
					for (String i : entries) {
						String[] keyValue = i.split("\\^");
						if (keyValue != null && keyValue.length == 2) {
							if (keyValue[1] == null) { keyValue[1] = ""; }
							rsltInsideLicense.put(keyValue[0], keyValue[1]);
						}
					}
				}
			}
		} catch (Exception e) {}
		
		return rsltInsideLicense;
	}
	
	/**
	 * Replaces null arguments with "" inside the varargs array before formatting, so a missing map
	 * value prints as empty rather than "null".
	 */
	private static String formatNull(final String msg, final Object... values) {
		for (int i = 0; i < values.length; i++){
			if (values[i] == null) {
				values[i] = "";
			}
		}
		
		return String.format(msg, values);
	}
	
	/**
	 * After the first call the map is non-null even if parsing failed with error 2011, so init
	 * never retries.
	 */
	private static void init() {
		if (NLC_LICENSE_INFO == null) {
			NLC_LICENSE_INFO = new HashMap<String, String>();
			
			debug("init NamoLicenseChecker...");
			debug("licenseString : "+AuthInfo.pbs_license);
			try {
				if (!isEmpty(AuthInfo.pbs_license)) {
					NLC_LICENSE_INFO = parseLicenseStr(AuthInfo.pbs_license);
				}
				
				// SW_NO is stored here so getRemoteLicenseInfo can send it along with PRODUCT_KEY.
				if (!isEmpty(AuthInfo.pbs_sw_no)) {
					NLC_LICENSE_INFO.put("SW_NO", NamoEncrypt.decrypt_return(AuthInfo.pbs_sw_no));
				}
			} catch (Exception e) {
				setErrorInformation("2011");
			}
			
			debug("-> NLC_LICENSE_INFO : "+NLC_LICENSE_INFO);
		}
	}
	
	/**
	 * Returns the stored verdict; an exception during the check sets error 2011 and returns
	 * whatever NLC_AUTHENTICATED held before.
	 */
	public static boolean check(HttpServletRequest rq) {
		init();
		try {
			if (!NLC_AUTH_FLAG || !NLC_AUTHENTICATED) {
				final String type = NamoEncrypt.decrypt_return(AuthInfo.pbs_type);
				debug("check product license ...");
				debug("check type - "+type);
				if ("l6T9CA1+QqejVE5KdaKZbY/LAxavF8jr".equals("F7tS4kDA2Of5C4fbXxk2I5wrNlxvs54O")) {
					NLC_AUTHENTICATED = check_test();
				}
				else if (NLC_TYPE_NAMO.equals(type)) {
					NLC_AUTHENTICATED = check_namo(rq);
				}
				else if (NLC_TYPE_INSIDE.equals(type)) {
					NLC_AUTHENTICATED = check_inside(rq);
				}
				// Set even when the chosen check failed; because of the condition above, a false
				// verdict still runs again next call.
				NLC_AUTH_FLAG = true;
			}
		} 
		catch (Exception e) {
			setErrorInformation("2011");
		}

		return NLC_AUTHENTICATED;
	}
	
	public static String getCode() {
		return NLC_AUTH_CODE;
	}
	
	public static String getMessage() {
		return NLC_AUTH_MESSAGE;
	}
	
	/**
	 * Posts one form field PDU holding the encrypted key, license, SW_NO and timestamp, and
	 * returns the response lines joined without newlines. A failed request only prints its stack
	 * trace, so the result may be empty or partial; licenseStr is used only in debug output.
	 */
	private static String getRemoteLicenseInfo(HttpServletRequest rq, final String licenseStr) {
		OutputStreamWriter wr = null;
		BufferedReader in = null;
		StringBuffer rsltStr = new StringBuffer();
		try {
			// TIMESTAMP is whole seconds, e.g. 5999 ms becomes 5.
			String ownLicenseInfoStr = formatNull("PRODUCT_KEY^%s|LICENSE^%s|SW_NO^%s|TIMESTAMP^%d", NLC_LICENSE_INFO.get("PRODUCT_KEY"), AuthInfo.pbs_license, NLC_LICENSE_INFO.get("SW_NO"), (System.currentTimeMillis()/1000));
			String encLicenseInfoStr = NamoEncrypt.encrypt(ownLicenseInfoStr);
			
			URL url = new URL("http://lcs.licensing.example/lcsapi/CMD202/format/json");
			URLConnection conn = url.openConnection();
			// Sends the incoming request's URL as the referer of the outgoing request.
			conn.setRequestProperty("referer", rq.getRequestURL().toString());
			// post the url-encoded license data
			conn.setDoOutput(true);
			wr = new OutputStreamWriter(conn.getOutputStream());
			wr.write( "PDU=" + URLEncoder.encode(encLicenseInfoStr, "utf-8") );
			wr.flush();
			
			// read HTTPResponse
			in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			String line;
			while ((line = in.readLine()) != null) {
				rsltStr.append(line);
			}
			
			wr.close();
			in.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (wr != null) { try { wr.close(); } catch (Exception e2) {} }
			if (in != null) { try { in.close(); } catch (Exception e2) {} }
		}
		
		debug("getRemoteLicenseInfo : input  - "+licenseStr);
		debug("getRemoteLicenseInfo : return - "+rsltStr.toString());
		return rsltStr.toString();
	}
	
	/**
	 * A flat parser rather than a JSON library: it strips braces and quotes, turns "\/" into "/",
	 * splits on ',' and then ':', and passes each value through decrypt_return. A pair whose value
	 * contains ':' or ',' does not split into two parts and is dropped; empty input gives an empty
	 * map.
	 */
	private static Map<String, String> parseLicenseJSONResult(final String jsonStr) {
		Map<String, String> rsltMap = new HashMap<String, String>();
		try {
			String[] entries = jsonStr.replaceAll("\\{|\\}|\"", "").replaceAll("\\\\/", "/").split(",");
			for (String i : entries) {
				if (!isEmpty(i)) {
					String[] keyValue = i.split(":");
					if (keyValue != null && keyValue.length == 2) {
						rsltMap.put(keyValue[0], NamoEncrypt.decrypt_return(keyValue[1]));
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		debug("parseLicenseJSONResult : result "+rsltMap);
		return rsltMap;
	}
	
	/**
	 * Builds a message such as "ERROR : 0006 - INVALID_HOST" and prints it to standard error;
	 * codes not listed, including 0013 used by check_inside, end with "UNKNOWN ERROR".
	 */
	private static void setErrorInformation(String errCode) {
		NLC_AUTH_CODE = errCode;
		String errMsg = "UNKNOWN ERROR";
		
		NLC_AUTH_MESSAGE = "ERROR : " + NLC_AUTH_CODE + " - ";
		if ("0001".equals(errCode)) { errMsg = "INVALID_PARAMETER"; }
		if ("0002".equals(errCode)) { errMsg = "EXPIRED_REQUEST"; }
		if ("0003".equals(errCode)) { errMsg = "NOT_FOUND_PRODUCT_KEY"; }
		if ("0004".equals(errCode)) { errMsg = "UNACTIVE_PRODUCT_KEY"; }
		if ("0006".equals(errCode)) { errMsg = "INVALID_HOST"; }
		if ("0009".equals(errCode)) { errMsg = "MAX_UPDATE"; }
		if ("0010".equals(errCode)) { errMsg = "EXPIRED_PRODUCT_KEY"; }
		if ("0012".equals(errCode)) { errMsg = "INVALID_SW_NO"; }
		if ("2011".equals(errCode)) { errMsg = "INVALID_LICENSE"; }
		if ("9000".equals(errCode)) { errMsg = "UNKNOWN"; }
		if ("9001".equals(errCode)) { errMsg = "EXPIRED_LICENSE";}
		NLC_AUTH_MESSAGE = NLC_AUTH_MESSAGE + errMsg;
			
		System.err.println(NLC_AUTH_MESSAGE);
	}
	
	/**
	 * Returns true through the expiry day itself, since the test is date_now <= date_expire.
	 */
	private static boolean check_test() {
		String expire_date_str = AuthInfo.pbs_expire_date;
		debug("check_test : expiredate from file    - " + expire_date_str);
		
		boolean rslt_check = false;
		try {
			expire_date_str = NamoEncrypt.decrypt_return(expire_date_str);
			// Removing dots, dashes and spaces reduces the decrypted date to eight digits; two
			// yyyyMMdd integers order like the dates, because year outweighs month and month
			// outweighs day.
			expire_date_str = expire_date_str.replaceAll("\\.", "");
			expire_date_str = expire_date_str.replaceAll("-", "");
			expire_date_str = expire_date_str.replaceAll(" ", "");
			debug("check_test : expiredate from file(dec)-"+expire_date_str);
			
			if (!expire_date_str.isEmpty()) {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
				int date_now = Integer.parseInt(sdf.format(new Date()));
				int date_expire = Integer.parseInt(expire_date_str);
				debug("check_test : date_now    - "+date_now);
				debug("check_test : date_expire - "+date_expire);
				
				if (date_now <= date_expire) { 
					debug("check_test : OK TO USE!!");
					rslt_check = true; 
				}
				else {
					debug("check_test : EXPIRED!!");
					setErrorInformation("9001");
				}
			}
			else {
				setErrorInformation("2011");
			}
		}
		catch(Exception e) {
			setErrorInformation("2011");
		}
		
		return rslt_check;
	}
	
	/**
	 * Succeeds only when SUCC decrypts to "0000". A reply without SUCC leaves the code null,
	 * giving "UNKNOWN ERROR"; the exception thrown here is caught below and only printed.
	 */
	private static boolean check_namo(HttpServletRequest rq) {
		boolean rslt_check = false;
		
		try {
			Map<String, String> remoteInfo = parseLicenseJSONResult(getRemoteLicenseInfo(rq, AuthInfo.pbs_license));
			NLC_AUTH_CODE = remoteInfo.get("SUCC");
			
			if (!"0000".equals(NLC_AUTH_CODE)) {
				setErrorInformation(NLC_AUTH_CODE);
				throw new NamoLicenseCheckerException(NLC_AUTH_CODE, NLC_AUTH_MESSAGE);
			}
			rslt_check = true;
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	
		return rslt_check;
	}

	public static String getClientIpAddress(HttpServletRequest request)
	{
    	for (String header : HEADERS_TO_TRY) { 
	        String ip = request.getHeader(header);
	        if (ip != null && ip.length() != 0 && !"unknown".equalsIgnoreCase(ip)) {
	            return ip.split(",")[0].trim();
	        } 
	    } 
	    return request.getRemoteAddr(); 
	}

	/**
	 * Runs serial number, then host or IP, then dates; the first failing step sets its code and
	 * throws, and the catches below turn it into false.
	 */
	private static boolean check_inside(HttpServletRequest rq) {
		boolean rslt_check = false;
		try {
			final String serialNo = NamoEncrypt.decrypt_return(AuthInfo.pbs_serial_no);
			debug("check_inside : serialNo from file    - " + serialNo);
			debug("check_inside : serialNo from license - " + NLC_LICENSE_INFO.get("SERIAL_NO"));
			if (isEmpty(serialNo) || !serialNo.equals(NLC_LICENSE_INFO.get("SERIAL_NO"))) {
				setErrorInformation("0013");
				throw new NamoLicenseCheckerException(NLC_AUTH_CODE, NLC_AUTH_MESSAGE);
			}
			
			boolean bIsValidDomainIP = false;
			final String strDomains = NLC_LICENSE_INFO.get("DOMAIN");
			if (!isEmpty(strDomains)) {
				// DOMAIN holds entries separated by '/', each matched as a host-name suffix or an
				// IP prefix.
				final String[] domains = strDomains.split("\\/");
	        	String strBaseHostName = "";
				String url = rq.getHeader("referer");
				debug("check domain : domain by referer - "+url);
				debug("check domain : domain by servername - "+rq.getServerName());
				if (url != null) {
			    	Pattern pattern = Pattern.compile("\\w+://([^/:]+)");
			    	Matcher matcher = pattern.matcher(url);
			    	if (matcher.find()){
			    		strBaseHostName = matcher.group(1);
			    	}
			    	debug("check domain : domain by request - "+strBaseHostName);
					
					for (String i : domains) {
						if (i != null && strBaseHostName.endsWith(i)) {
							bIsValidDomainIP = true;
							break;
						}
					}
				}
				else {
					final String strServerName = rq.getServerName();
					for (String i : domains) {
						if (i != null && strServerName.endsWith(i)) {
							bIsValidDomainIP = true;
							break;
						}
					}
				}
				
				if (!bIsValidDomainIP) {
					final String strClientIPAddr = getClientIpAddress(rq);
					debug("check ip : client ip addr by request - "+strClientIPAddr);
					for (String i : domains) {
						if (i != null) {
							if (!i.endsWith(".")) {
								i = i+".";
							}
							if (strClientIPAddr.startsWith(i)) {
								bIsValidDomainIP = true;
								break;
							}
						}
					}
				}
			}
			
			// A missing or empty DOMAIN leaves this false, so the check fails with 0006.
			if (!bIsValidDomainIP) {
				setErrorInformation("0006");
				throw new NamoLicenseCheckerException(NLC_AUTH_CODE, NLC_AUTH_MESSAGE);
			}
			
			// An ACTIVE_DATE or EXPIRE_DATE that does not parse as yyyyMMdd throws, and the
			// generic catch returns false without setting an error code.
			long cur_time = System.currentTimeMillis();
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
			long act_time = simpleDateFormat.parse(NLC_LICENSE_INFO.get("ACTIVE_DATE")).getTime();
			long exp_time = 0;
			if (!isEmpty(NLC_LICENSE_INFO.get("EXPIRE_DATE"))) {
				exp_time = simpleDateFormat.parse(NLC_LICENSE_INFO.get("EXPIRE_DATE")).getTime();
			}
			
			if (cur_time < (act_time + exp_time)) {
				setErrorInformation("0010");
				throw new NamoLicenseCheckerException(NLC_AUTH_CODE, NLC_AUTH_MESSAGE);
			}
			
			rslt_check = true;
		} 
		catch (NamoLicenseCheckerException ne) {
			ne.printStackTrace();
		} 
		catch(Exception e) {
			e.printStackTrace();
		}
	
		return rslt_check;
	}
}
