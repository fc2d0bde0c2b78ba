/*
 * Decides whether the application is licensed for an incoming servlet request and caches the
 * outcome in static fields shared by every caller. check first lets init build a key-value map
 * from the license and software number in AuthInfo. It then takes one path: a date comparison for
 * one particular serial value, a remote licensing query for type "N", or local serial, host or IP
 * and date checks for type "I". Failures are recorded as a code and message that getCode and
 * getMessage return afterwards.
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
	
	private static final String NLC_TYPE_NAMO			= "N";
	private static final String NLC_TYPE_INSIDE			= "I";
	/**
	 * Set once a check attempt finishes. check repeats the attempt on every call while
	 * NLC_AUTHENTICATED is false, and skips it after a success.
	 */
	private static boolean 		NLC_AUTH_FLAG			= false;
	private static String		NLC_AUTH_CODE			= "0000";
	private static String		NLC_AUTH_MESSAGE		= "check ok";
	private static boolean		NLC_AUTHENTICATED		= false;
	/**
	 * Null until init runs. init replaces it with a non-null map even when parsing fails, so the
	 * license is parsed at most once.
	 */
	private static Map<String, String> NLC_LICENSE_INFO	= null;
	private static boolean		NLC_DEBUG				= false;
	
	private static boolean isEmpty(String str) {
		return str == null || "".equals(str);
	}
	
	private static void debug(String message) {
		if(NLC_DEBUG) {
			System.out.println("[NamoLicenseChecker] " + message);
		}
	}
	
	// decrypted license has the form "KEY^VALUE|KEY^VALUE|..."
	private static Map<String, String> parseLicenseStr(String license) {
		// The argument only decides whether anything is parsed; the text actually decrypted and
		// split is AuthInfo.pbs_license. An exception leaves the map as filled so far, possibly
		// empty.
		Map<String, String>	map	= new HashMap<String, String>();
		
		if(!isEmpty(license)) {
			try{
				String decoded	= NamoEncrypt.decrypt_str(AuthInfo.pbs_license);
				
				if(!isEmpty(decoded)) {
					String[] licenseList	= decoded.split("\\|");
					
					for(String perLicenseStr : licenseList) {
						// Only entries with exactly two parts are kept. 'A^B' maps A to B, while
						// 'C', 'D^E^F' and 'K^' are skipped, because split discards the trailing
						// empty string. A repeated key keeps its last value.
						String[] perLicenseVal	= perLicenseStr.split("\\^");
						if(perLicenseVal != null && perLicenseVal.length == 2) {
							if(perLicenseVal[1] == null) {
								perLicenseVal[1] = "";
							}
							map.put(perLicenseVal[0], perLicenseVal[1]);
						}
					}
				}
			} catch(Exception e) {
				
			}
		}
		return map;
	}
	
	private static String formatNull(String pattern, Object... args) {
		// Nulls are replaced inside the varargs array itself, so missing map values print as empty
		// text instead of 'null'.
		for(int i=0;i<args.length;i++) {
			if(args[i] == null) {
				args[i] = "";
			}
		}
		
		return String.format(pattern, args);
	}
	
	private static void init() {
		if(NLC_LICENSE_INFO == null) {
			// Assigned before parsing so later calls never re-enter this block, even if parsing
			// throws.
			NLC_LICENSE_INFO = new HashMap<String, String>();
			
			debug("init NamoLicenseChecker...");
			debug("licenseString : " + AuthInfo.pbs_license);
			
			try {
				if (!isEmpty(AuthInfo.pbs_license)) {
					NLC_LICENSE_INFO = parseLicenseStr(AuthInfo.pbs_license);
				}
				
				if(!isEmpty(AuthInfo.pbs_sw_no)) {
					NLC_LICENSE_INFO.put("SW_NO", NamoEncrypt.decrypt_return(AuthInfo.pbs_sw_no));
				}
			} catch(Exception e) {
				// The map is already non-null here, so a failed init is not retried. Code 2011
				// stays until another path overwrites it.
				setErrorInformation("2011");
			}
			
			debug("-> NLC_LICENSE_INFO : " + NLC_LICENSE_INFO);
		}		
	}
	
	public static boolean check(HttpServletRequest request) {
		init();
		
		try {
			if(!NLC_AUTH_FLAG || !NLC_AUTHENTICATED) {
				String licenseType	= NamoEncrypt.decrypt_return(AuthInfo.pbs_type);
				
				debug("check product license ...");
				debug("check type - " + licenseType);
				
				// An exact match on the raw serial constant selects the date-only check instead of
				// the type switch.
				if(AuthInfo.pbs_serial_no.equals("l6T9CA1+QqejVE5KdaKZbY/LAxavF8jr")) {
					NLC_AUTHENTICATED = check_test();
				} else {
					// Any type other than "N" or "I" leaves NLC_AUTHENTICATED false while still
					// setting the flag.
					if(NLC_TYPE_NAMO.equals(licenseType)) {
						NLC_AUTHENTICATED	= check_namo(request);
					} else if(NLC_TYPE_INSIDE.equals(licenseType)) {
						NLC_AUTHENTICATED	= check_inside(request);
					}
				}
				
				NLC_AUTH_FLAG	= true;
			}
		} catch(Exception e) {
			setErrorInformation("2011");
		}

		// An exception above sets code 2011 but keeps the previous result.
		return NLC_AUTHENTICATED;
	}
	
	public static String getCode() {
		return NLC_AUTH_CODE;
	}
	
	public static String getMessage() {
		return NLC_AUTH_MESSAGE;
	}
	
	private static String getRemoteLicenseInfo(HttpServletRequest request, String license) {
		OutputStreamWriter	osw		= null;
		BufferedReader		br		= null;
		StringBuffer		stringBuffer	= new StringBuffer();
		
		URLConnection		connection	= null;
		String				reqPdu;
		String				recPdu;
		
		try {
			// The request carries the product key, the license constant, the software number and
			// the current Unix time in seconds. It uses the same 'KEY^VALUE|' layout as the
			// license text.
			reqPdu		= formatNull("PRODUCT_KEY^%s|LICENSE^%s|SW_NO^%s|TIMESTAMP^%d"
									,NLC_LICENSE_INFO.get("PRODUCT_KEY")
									,AuthInfo.pbs_license
									,NLC_LICENSE_INFO.get("SW_NO")
									,(long)(System.currentTimeMillis()/1000));
			reqPdu		= NamoEncrypt.encrypt(reqPdu);
			
			connection	= new URL("http://licensing.example/lcsapi/CMD202/format/json").openConnection();
			
			connection.setRequestProperty("referer", request.getRequestURL().toString());
			connection.setDoOutput(true);
			
			osw			= new OutputStreamWriter(connection.getOutputStream());
			// Writing a body sends a single form field PDU holding the URL-encoded encrypted text.
			// The referer set above passes along the full URL of the request being checked.
			osw.write("PDU=" + URLEncoder.encode(reqPdu, "utf-8"));
			osw.flush();
			
			br			= new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			// Lines are joined without separators. On any failure the method returns whatever was
			// read, possibly an empty string; the license argument only appears in debug output.
			while((recPdu = br.readLine()) != null) {
				stringBuffer.append(recPdu);
			}
			
			osw.close();
			br.close();
			
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if(osw != null) {
				try {
					osw.close();
				} catch(Exception e) {
					
				}
			}
			
			if(br != null) {
				try {
					br.close();
				} catch(Exception e) {
					
				}
			}
		}
		
		debug("getRemoteLicenseInfo : input  - " + license);
		debug("getRemoteLicenseInfo : return - " + stringBuffer.toString());
		
		return stringBuffer.toString();
	}
	
	private static Map<String, String> parseLicenseJSONResult(String jsonstr) {
		Map<String, String>	result		= new HashMap<String, String>();
		String[]			splitted;
		
		try {
			// Handles only a flat object. Braces and quotes are stripped and escaped slashes
			// restored, then the text is split on commas and each piece on colons. For example
			// {"SUCC":"x"} becomes SUCC:x, mapping SUCC to the decryption of x. A value containing
			// a colon is dropped, and null input ends in the catch with an empty map.
			String str	= jsonstr.replaceAll("\\{|\\}|\"", "").replaceAll("\\\\/", "/");
			
			splitted	= str.split(",");
			
			for(String si : splitted) {
				if(!isEmpty(si)) {
					String[] sio	= si.split(":");
					if(sio != null && sio.length == 2) {
						result.put(sio[0], NamoEncrypt.decrypt_return(sio[1]));
					}
				} 
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		debug("parseLicenseJSONResult : result " + result);
		
		return result;
	}
	
	private static void setErrorInformation(String code) {
		// Builds messages like "ERROR : 2011 - INVALID_LICENSE". A code outside the list, such as
		// 0013 or null, gets "UNKNOWN ERROR".
		NLC_AUTH_CODE		= code;
		String message		= "UNKNOWN ERROR";		
		
		NLC_AUTH_MESSAGE	= "ERROR : " + NLC_AUTH_CODE + " - ";
		
		if("0001".equals(code)) {
			message	= "INVALID_PARAMETER";
		}
		if("0002".equals(code)) {
			message	= "EXPIRED_REQUEST";
		}
		if("0003".equals(code)) {
			message	= "NOT_FOUND_PRODUCT_KEY";
		}
		if("0004".equals(code)) {
			message	= "UNACTIVE_PRODUCT_KEY";
		}
		if("0006".equals(code)) {
			message	= "INVALID_HOST";
		}
		if("0009".equals(code)) {
			message	= "MAX_UPDATE";
		}
		if("0010".equals(code)) {
			message	= "EXPIRED_PRODUCT_KEY";
		}
		if("0012".equals(code)) {
			message	= "INVALID_SW_NO";
		}
		if("2011".equals(code)) {
			message	= "INVALID_LICENSE";
		}
		if("9000".equals(code)) {
			message	= "UNKNOWN";
		}
		if("9001".equals(code)) {
			message	= "EXPIRED_LICENSE";
		}
		
		NLC_AUTH_MESSAGE	+= message;
		
		// Every recorded error is printed to standard error, regardless of the debug flag.
		System.err.println(NLC_AUTH_MESSAGE);
	}
	
	private static boolean check_test() {
		debug("check_test : expiredate from file    - " + AuthInfo.pbs_expire_date);
		
		boolean		result	= false;
		
		try {
			// Dots, dashes and spaces are removed, so yyyy-MM-dd or yyyy.MM.dd text becomes the
			// eight digits yyyyMMdd. These are compared as an integer with today's yyyyMMdd.
			String expiredate_read	= NamoEncrypt.decrypt_return(AuthInfo.pbs_expire_date)
											.replaceAll("\\.", "")
											.replaceAll("-", "")
											.replaceAll(" ", "");
			
			debug("check_test : expiredate from file(dec)-" + expiredate_read);
			
			if(!expiredate_read.isEmpty()) {
				Date date_now_raw  = new Date();
		    	SimpleDateFormat date_now_format = new SimpleDateFormat ("yyyyMMdd");
				int date_now	= Integer.parseInt(date_now_format.format(date_now_raw));
				int date_expire	= Integer.parseInt(expiredate_read);
				
				debug("check_test : date_now    - " + date_now);
				debug("check_test : date_expire - " + date_expire);
				
				// The expiry day itself still passes. Text that is not all digits throws and is
				// reported as 2011.
				if(date_now <= date_expire) {
					debug("check_test : OK TO USE!!");
					result	= true;
				} else {
					debug("check_test : EXPIRED!!");
					setErrorInformation("9001");
				}
				
			} else {
				setErrorInformation("2011");
			}
		} catch(Exception e) {
			setErrorInformation("2011");
		}
		
		return result;
	}
	
	private static boolean check_namo(HttpServletRequest request) {
		boolean					result	= false;
		
		try {
			String				sUlicense	= AuthInfo.pbs_license;
			
			Map<String, String> mapRes	= parseLicenseJSONResult(getRemoteLicenseInfo(request, sUlicense));
			
			// A response without SUCC leaves the code null, which is recorded as an unknown error.
			NLC_AUTH_CODE	= mapRes.get("SUCC");
			
			if("0000".equals(NLC_AUTH_CODE)) {
				result		= true;
			} else {
				setErrorInformation(NLC_AUTH_CODE);
				// Caught just below, so the only effects are a printed stack trace and a false
				// result; the code and message are already set.
				throw new NamoLicenseCheckerException(NLC_AUTH_CODE, NLC_AUTH_MESSAGE);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
	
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
	    "REMOTE_ADDR" };

	public static String getClientIpAddress(HttpServletRequest request) {
	    for (String header : HEADERS_TO_TRY) {
	        String ip = request.getHeader(header);
	        if (ip != null && ip.length() != 0 && !"unknown".equalsIgnoreCase(ip)) {
	            // The first header with a usable value wins, and only the first entry of a list
	            // counts: "x, y" gives "x".
	            return ip.split(",")[0].trim();
	        }
	    }

	    return request.getRemoteAddr();
	}

	
	private static boolean check_inside(HttpServletRequest request) {
		boolean		result	= false;
		
		try {
			String serialno_read	= NamoEncrypt.decrypt_return(AuthInfo.pbs_serial_no);
			int check_domain		= 0;
			
			debug("check_inside : serialNo from file    - " + serialno_read);
			debug("check_inside : serialNo from license - " + NLC_LICENSE_INFO.get("SERIAL_NO"));
			
			// The decrypted serial constant must equal the license's SERIAL_NO entry; otherwise
			// code 0013 is set.
			if(isEmpty(serialno_read) || !serialno_read.equals(NLC_LICENSE_INFO.get("SERIAL_NO"))) {
				setErrorInformation("0013");
				throw new NamoLicenseCheckerException(NLC_AUTH_CODE, NLC_AUTH_MESSAGE);
			} else {

				String domain	= NLC_LICENSE_INFO.get("DOMAIN");
				
				if(!NamoLicenseChecker.isEmpty(domain)) {
					// DOMAIN holds '/'-separated entries. Each entry is tried first as a host
					// suffix, then as an IP prefix.
					String[] split			= domain.split("\\/");
					String domain_request	= "";
					String referer			= request.getHeader("referer");
					
					debug("check domain : domain by referer - " + referer);
					debug("check domain : domain by servername - " + request.getServerName());
					
					if(referer != null) {
						// from web client
						Pattern pt			= Pattern.compile("\\w+://([^/:]+)");
						Matcher match		= pt.matcher(referer);
						
				        if(match.find()){
				             domain_request = match.group(1);
				        }
						
						debug("check domain : domain by request - " + domain_request);
						
						for(String sdomain : split) {
							// Suffix match: entry a.b accepts host x.a.b. Without a referer, the
							// server's own name is matched instead.
							if(sdomain != null && domain_request.endsWith(sdomain)) {
								check_domain	= 1;
								break;
							}
						}
						
					} else {
						// from server side
						domain_request	= request.getServerName();
						for(String sdomain : split) {
							if(sdomain != null && domain_request.endsWith(sdomain)) {
								check_domain	= 1;
								break;
							}
						}
					}
					
					if(check_domain == 0) {
						domain_request	= getClientIpAddress(request);

						debug("check ip : client ip addr by request - " + domain_request);
						
						for(String sdomain : split) {
							if(sdomain != null) {
								if(!sdomain.endsWith(".")) {
									sdomain += ".";
								}
								if(domain_request.startsWith(sdomain)) {
									check_domain	= 1;
									break;
								}
							}
						}
					}
				}
				
				if(check_domain == 1) {

					long now_date_raw		= System.currentTimeMillis();
					SimpleDateFormat sdf	= new SimpleDateFormat("yyyyMMdd");
					// Both dates become epoch milliseconds and are added, with a missing
					// EXPIRE_DATE counting as 0. The check fails with 0010 while the current time
					// is below that sum. A missing ACTIVE_DATE makes parse throw, which is only
					// printed and leaves the code unchanged.
					long active_date_raw	= sdf.parse(NLC_LICENSE_INFO.get("ACTIVE_DATE")).getTime();
					long expire_date_raw	= isEmpty(NLC_LICENSE_INFO.get("EXPIRE_DATE")) ? 0 : sdf.parse(NLC_LICENSE_INFO.get("EXPIRE_DATE")).getTime();
					
					if(now_date_raw < (active_date_raw + expire_date_raw)) {
						setErrorInformation("0010");
						throw new NamoLicenseCheckerException(NLC_AUTH_CODE, NLC_AUTH_MESSAGE);						
					} else {
						result	= true;
					}
				} else {
					// An empty DOMAIN never sets check_domain, so it also ends here with 0006.
					setErrorInformation("0006");
					throw new NamoLicenseCheckerException(NLC_AUTH_CODE, NLC_AUTH_MESSAGE);
				}
			}
		} catch(NamoLicenseCheckerException e) {
			e.printStackTrace();
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}
}
