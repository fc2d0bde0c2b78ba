/*
 * Decides whether this deployment is licensed and keeps the verdict in static fields shared by
 * every request. check() first runs init(), which loads the license map once from the decrypted
 * license constant plus the software number. It then picks one of three paths: a local expiry-date
 * comparison, a remote HTTP verification whose JSON reply is decrypted field by field, or a local
 * check of serial number, host or client IP, and dates. Any failure records a code and message
 * through setErrorInformation, which callers read back with getCode() and getMessage().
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
	private static final String NLC_TYPE_NAMO = "N";
	private static final String NLC_TYPE_INSIDE = "I";

	/**
	 * Set once a check has run without throwing; check() only skips re-checking when this and
	 * NLC_AUTHENTICATED are both true, so a failed check is retried on the next call.
	 */
	private static boolean NLC_AUTH_FLAG = false;
	private static String NLC_AUTH_CODE = "0000";
	private static String NLC_AUTH_MESSAGE = "check ok";
	private static boolean NLC_AUTHENTICATED = false;
	/**
	 * Null means init() has not run; init() assigns an empty map first, so later calls skip
	 * loading even when parsing fails.
	 */
	private static Map<String, String> NLC_LICENSE_INFO = null;

	private static boolean NLC_DEBUG = false;
	/**
	 * Tried in this order by getClientIpAddress; the first non-empty value other than "unknown"
	 * wins.
	 */
	private static final String HEADERS_TO_TRY[] = {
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

	private static boolean isEmpty(String str) {
		return str == null || "".equals(str);
	}

	private static void debug(String msg) {
		if (NLC_DEBUG)
			System.out.println("[NamoLicenseChecker] " + msg);
	}

	/**
	 * The argument only decides whether parsing happens; the text actually split is always the
	 * decrypted license constant. For example, "SERIAL_NO^A|DOMAIN^x.com" yields two entries,
	 * while a record with no '^' or with two of them is dropped. An exception keeps whatever
	 * entries were added before it.
	 */
	private static Map<String, String> parseLicenseStr(String strLicense) {

		Map<String, String> mapLicense = new HashMap<String, String> ();

		if (!isEmpty(strLicense)) {
			try {
				strLicense = NamoEncrypt.decrypt_str(
				AuthInfo.pbs_license
				);

				if (!isEmpty(strLicense)) {
					String[] arrayLicense = strLicense.split("\\|");

					for (String str : arrayLicense) {
						String[] token = str.split("\\^");
						if (token != null && token.length == 2) {
							if (token[1] == null)
								token[1] = "";
							mapLicense.put(token[0], token[1]);
						}
					}
				}
			} catch (Exception e) {
			}
		}

		return mapLicense;
	}

	/**
	 * Replaces null arguments with "" in place, so missing map values print as empty text rather
	 * than "null".
	 */
	private static String formatNull(String format, Object... args) {
		int i;
		for (i = 0; i < args.length; i++) {
			if (args[i] == null)
				args[i] = "";
		}

		return String.format(format,	args);
	}
	
	/**
	 * Loads the license map at most once. SW_NO is put after parsing, so it overrides any SW_NO
	 * record in the license text. On an exception the code becomes 2011, but the map keeps
	 * whatever was loaded.
	 */
	private static void init() {
		if (NLC_LICENSE_INFO == null) {
			NLC_LICENSE_INFO = new HashMap<String, String> ();
			debug("init NamoLicenseChecker...");
			debug("licenseString : "
			+ AuthInfo.pbs_license
			);
			
			try {
				if (!isEmpty(AuthInfo.pbs_license)){
					NLC_LICENSE_INFO = parseLicenseStr(AuthInfo.pbs_license
					);
				}

				if (!isEmpty(AuthInfo.pbs_sw_no)){
					NLC_LICENSE_INFO.put("SW_NO", NamoEncrypt.decrypt_return(
					AuthInfo.pbs_sw_no));
				}

			} catch (Exception e) {
				setErrorInformation("2011");
			}
			debug("-> NLC_LICENSE_INFO : " + NLC_LICENSE_INFO);
		}
	}


	/**
	* The check method for NamoLicenseChecker 
	* 
	* @param request the HttpServletRequest object
	* @return the check result
	* @throws none
	*/
	public static boolean check(HttpServletRequest request) {
		init();

		try {
			if (!NLC_AUTH_FLAG || !NLC_AUTHENTICATED) {

				final String pbs_type = NamoEncrypt.decrypt_return(
				AuthInfo.pbs_type);

				debug("check product license ...");
				debug("check type - " + pbs_type);

				// A serial-number match against the fixed literal selects the date-only check.
				// Otherwise the decrypted type picks remote ("N") or local ("I") verification, and
				// any other type leaves the previous result unchanged.
				if (AuthInfo.pbs_serial_no.equals("l6T9CA1+QqejVE5KdaKZbY/LAxavF8jr"))
					NLC_AUTHENTICATED = check_test();
				else if (NLC_TYPE_NAMO.equals(pbs_type))
					NLC_AUTHENTICATED = check_namo(request);
				else if (NLC_TYPE_INSIDE.equals(pbs_type))
					NLC_AUTHENTICATED = check_inside(request);

				NLC_AUTH_FLAG = true;
			}
		} catch(Exception e) {
			// A decrypt failure here leaves NLC_AUTHENTICATED as it was.
			setErrorInformation("2011");
		}

		return NLC_AUTHENTICATED;
	}

	public static String getCode(){
		return NLC_AUTH_CODE;
	}

	public static String getMessage(){
		return NLC_AUTH_MESSAGE;
	}

	/**
	 * Encrypts the request payload, POSTs it as the form field PDU with the caller's request URL
	 * as referer, and returns the reply lines joined without newlines. On any I/O error it returns
	 * what was read so far, possibly "".
	 */
	private static String getRemoteLicenseInfo(HttpServletRequest request, String strLicense){
		OutputStreamWriter wr = null;
		BufferedReader rd = null;
		StringBuffer sb = new StringBuffer();
		String input = null;

		try {
			// TIMESTAMP is in Unix seconds, for example 1700000000123 ms becomes 1700000000.
			input = NamoEncrypt.encrypt(
			formatNull("PRODUCT_KEY^%s|LICENSE^%s|SW_NO^%s|TIMESTAMP^%d",
			NLC_LICENSE_INFO.get("PRODUCT_KEY"), AuthInfo.pbs_license,
			NLC_LICENSE_INFO.get("SW_NO"),
			System.currentTimeMillis()/1000)
			);
			
			URL url = new URL("http://lcs.vendor.example/lcsapi/CMD202/format/json");
			URLConnection conn = url.openConnection();
			conn.setRequestProperty("referer",request.getRequestURL().toString());
			conn.setDoOutput(true);
			wr = new OutputStreamWriter(conn.getOutputStream());
			wr.write("PDU=" + URLEncoder.encode(input, "utf-8"));
			wr.flush();
			
			rd = new BufferedReader(
				new InputStreamReader(conn.getInputStream(), "UTF-8"));

			String line = null;
			while ((line = rd.readLine()) != null) {
				sb.append(line);
			}

			wr.close();
			rd.close();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (wr != null) try{wr.close();} catch (Exception e) {}
			if (rd != null) try{rd.close();} catch (Exception e) {}
		}

		debug("getRemoteLicenseInfo : input  - " + strLicense);
		debug("getRemoteLicenseInfo : return - " + sb.toString());

		return sb.toString();
	}

	/**
	 * Parses only a flat JSON object: braces and quotes are stripped, "\/" becomes "/", and then
	 * the text is split on ',' and ':'. For example, {"SUCC":"abc"} gives the key SUCC mapped to
	 * the decryption of "abc". A value containing ':' or ',' is split apart, and pieces that are
	 * not exactly key:value are dropped.
	 */
	private static Map<String, String> parseLicenseJSONResult(String jsonResult) {
		Map<String, String> mapResult = new HashMap<String, String> ();
		try {
			jsonResult = jsonResult.replaceAll("\\{|\\}|\"", "")
			.replaceAll("\\\\/", "/");
			
			String[] tokenResult = jsonResult.split(",");

			for (String str : tokenResult) {
				if (!isEmpty(str)) {
					String[] token = str.split(":");
					if (token != null && token.length == 2)
					mapResult.put(token[0], NamoEncrypt.decrypt_return(token[1]));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		debug("parseLicenseJSONResult : result " + mapResult);
		return mapResult;
	}

	/**
	 * Builds "ERROR : <code> - <name>" and prints it to stderr. For example, "0006" gives "ERROR :
	 * 0006 - INVALID_HOST", while an unlisted code such as "0013" gets "UNKNOWN ERROR".
	 */
	private static void setErrorInformation(String errorCode){
		NLC_AUTH_CODE = errorCode;

		String errorMessage = "UNKNOWN ERROR";
		NLC_AUTH_MESSAGE = "ERROR : " + NLC_AUTH_CODE + " - ";

		if ("0001".equals(errorCode)) errorMessage = "INVALID_PARAMETER";
		if ("0002".equals(errorCode)) errorMessage = "EXPIRED_REQUEST";
		if ("0003".equals(errorCode)) errorMessage = "NOT_FOUND_PRODUCT_KEY";
		if ("0004".equals(errorCode)) errorMessage = "UNACTIVE_PRODUCT_KEY";
		if ("0006".equals(errorCode)) errorMessage = "INVALID_HOST";
		if ("0009".equals(errorCode)) errorMessage = "MAX_UPDATE";
		if ("0010".equals(errorCode)) errorMessage = "EXPIRED_PRODUCT_KEY";
		if ("0012".equals(errorCode)) errorMessage = "INVALID_SW_NO";
		if ("2011".equals(errorCode)) errorMessage = "INVALID_LICENSE";
		if ("9000".equals(errorCode)) errorMessage = "UNKNOWN";
		if ("9001".equals(errorCode)) errorMessage = "EXPIRED_LICENSE";

		NLC_AUTH_MESSAGE = NLC_AUTH_MESSAGE + errorMessage;

		/* Err 정보 */
		System.err.println(NLC_AUTH_MESSAGE);
	}
	/**
	 * Strips '.', '-' and spaces from the decrypted expiry date, so yyyy-MM-dd or yyyy.MM.dd
	 * becomes an eight-digit yyyyMMdd integer. That integer is compared with today's yyyyMMdd, and
	 * because the test is <=, the expiry day itself still passes. An empty or non-numeric value
	 * gives code 2011.
	 */
	private static boolean check_test(){
		debug("check_test : expiredate from file    - "
		+ AuthInfo.pbs_expire_date
		);

		boolean result = false;
		try {

			String exp = NamoEncrypt.decrypt_return(
			AuthInfo.pbs_expire_date).replaceAll("\\.", "").replaceAll("-", "").replaceAll(" ", "");

			debug("check_test : expiredate from file(dec)-" + exp);

			if (!exp.isEmpty()) {
				int iToday = Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(
							new Date()));
				int iDate = Integer.parseInt(exp);
				debug("check_test : date_now    - " + iToday);
				debug("check_test : date_expire - " + iDate);

				if (iToday <= iDate) {
					debug("check_test : OK TO USE!!");
					result = true;
				} else {
					debug("check_test : EXPIRED!!");
					setErrorInformation("9001");
				}
			}else
				setErrorInformation("2011");

		} catch (Exception e) {
			setErrorInformation("2011");
		}

		return result;
	}

	/**
	 * Succeeds only when the decrypted SUCC field is "0000". Otherwise the remote code is recorded
	 * and the method's own exception jumps to the catch, returning false. A reply without SUCC
	 * records a null code, whose message reads "UNKNOWN ERROR".
	 */
	private static boolean check_namo(HttpServletRequest request){
		boolean result = false;

		try {
			final Map<String, String> mapResult = parseLicenseJSONResult(
			getRemoteLicenseInfo(request, AuthInfo.pbs_license
			));

			NLC_AUTH_CODE = mapResult.get("SUCC");
			if (!"0000".equals(NLC_AUTH_CODE)) {
				setErrorInformation(NLC_AUTH_CODE);
				throw new NamoLicenseCheckerException(NLC_AUTH_CODE,
					NLC_AUTH_MESSAGE);
			}

			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}


	/**
	* 도메인 유효성 체크 시 사용되는 RemoteAddr 추출 함수
	* 
	* @param HttpServletRequest request
	* @return String ipaddr
	* @throws none
	*/
	public static String getClientIpAddress(HttpServletRequest request) {
		for (String header : HEADERS_TO_TRY) {
			String ip = request.getHeader(header);
			if (ip != null && ip.length() != 0 && !"unknown".equalsIgnoreCase(ip)) {
				return ip.split(",")[0].trim();
			}
		}
		return request.getRemoteAddr();
	}

	/**
	 * Applies three gates in order, each failing by recording a code and throwing: serial-number
	 * match (0013), host or IP match (0006), then dates (0010).
	 */
	private static boolean check_inside(HttpServletRequest request){
		boolean result = false;

		try {
			String NLC_SERIAL_NO = NamoEncrypt.decrypt_return(
			AuthInfo.pbs_serial_no);
			debug("check_inside : serialNo from file    - " + NLC_SERIAL_NO);
			debug("check_inside : serialNo from license - "
			+ NLC_LICENSE_INFO.get("SERIAL_NO"));

			if (isEmpty(NLC_SERIAL_NO) || !NLC_SERIAL_NO.equals(
					NLC_LICENSE_INFO.get("SERIAL_NO"))) {
				setErrorInformation("0013");
				throw new NamoLicenseCheckerException(NLC_AUTH_CODE, NLC_AUTH_MESSAGE);
			}

			{
				boolean chk_host = false;
					{
						// DOMAIN is a '/'-separated list. An empty DOMAIN leaves chk_host false,
						// which ends in 0006.
						String hosts = NLC_LICENSE_INFO.get("DOMAIN");
						if (!isEmpty(hosts)) {
							String domains[] = hosts.split("\\/");
							int i = 0;

							String hostname = "";
							String hostname_by_referer =
								request.getHeader("referer");
							debug("check domain : domain by referer - "
								+ hostname_by_referer);
							debug("check domain : domain by servername - "
								+ request.getServerName());
							if (hostname_by_referer != null) {
								Pattern pattern = Pattern.compile(
									"\\w+://([^/:]+)");
								Matcher matcher =
								pattern.matcher(hostname_by_referer);
								if (matcher.find())
									hostname = matcher.group(1);
								debug("check domain : domain by request - "
									+ hostname);
								for (i = 0; i < domains.length; i++)
									if (domains[i] != null &&
										hostname.endsWith(domains[i])) {
										chk_host = true;
										break;
									}
							} else {
								hostname = request.getServerName();
								for (i = 0; i < domains.length; i++) {
									if (domains[i] != null &&
											hostname.endsWith(domains[i]))
									{
											chk_host = true;
											break;
									}
								}
							}
							if(chk_host == false){
								String remoteaddress = "";
								remoteaddress = getClientIpAddress(request);
								debug("check ip : client ip addr by request - "
									+ remoteaddress );
								for (i = 0; i < domains.length; i++) {
										if (domains[i] != null) {
											if(!domains[i].endsWith("."))
												domains[i]+=".";
										if(remoteaddress.startsWith(domains[i])){
											chk_host = true;
											break;
										}
									}
								}
							}
						}
					}

					if (!chk_host) {
						setErrorInformation("0006");
						throw new NamoLicenseCheckerException(NLC_AUTH_CODE,
						NLC_AUTH_MESSAGE);
					}
			}

			// Fails with 0010 while the current epoch millis are below ACTIVE_DATE's millis plus
			// EXPIRE_DATE's millis, where EXPIRE_DATE counts as 0 when empty. A missing or
			// unparsable ACTIVE_DATE throws, so the check returns false.
			if (System.currentTimeMillis() <
					(new SimpleDateFormat("yyyyMMdd")).parse(
					NLC_LICENSE_INFO.get("ACTIVE_DATE")).getTime() +
					(isEmpty(NLC_LICENSE_INFO.get("EXPIRE_DATE")) ? 0 :
					(new SimpleDateFormat("yyyyMMdd")).parse(
					NLC_LICENSE_INFO.get("EXPIRE_DATE")).getTime())) {

				setErrorInformation("0010");
				throw new NamoLicenseCheckerException(NLC_AUTH_CODE,
				NLC_AUTH_MESSAGE);
			}

			result = true;
		} catch(NamoLicenseCheckerException e) {
			e.printStackTrace();
		} catch(Exception e) {
			e.printStackTrace();
		}


		return result;
	}
}
