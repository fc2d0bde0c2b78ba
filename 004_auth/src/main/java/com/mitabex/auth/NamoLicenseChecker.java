package com.mitabex.auth;

import static com.mitabex.auth.AuthInfo.*;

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

/**
 * 웹 편집기의 라이센스를 체크하고 관리하기 위한 자바 유틸리티<br>
 * <br>
 * NamoLicenseChecker 클래스는 모든 웹 어플리케이션에 사용할 수 있으며<br>
 * 라이센스 서버를 통한 라이센스 인증과 자체 라이센스 인증 기능을 모두 제공한다 <br>
 * 
 * @see check
 */
@SuppressWarnings({ "unused", "unchecked" })
public class NamoLicenseChecker {
	// 체크 타입
	private static final String NLC_TYPE_NAMO = "N";
	private static final String NLC_TYPE_INSIDE = "I";

	// 인증 시도 여부
	private static boolean NLC_AUTH_FLAG = false;

	private static String NLC_AUTH_CODE = "0000"; // 0000 인증 성공
	private static String NLC_AUTH_MESSAGE = "check ok";

	// 검사결과
	private static boolean NLC_AUTHENTICATED = false;

	// 체크용 정보
	private static Map<String, String> NLC_LICENSE_INFO = null;

	// 디버깅상태
	private static boolean NLC_DEBUG = false;

	private static final String[] HEADERS_TO_TRY = { "X-Forwarded-For", "Proxy-Client-IP", "WL-Proxy-Client-IP", "HTTP_X_FORWARDED_FOR", "HTTP_X_FORWARDED",
			"HTTP_X_CLUSTER_CLIENT_IP", "HTTP_CLIENT_IP", "HTTP_FORWARDED_FOR", "HTTP_FORWARDED", "HTTP_VIA", "REMOTE_ADDR" };

	/**
	 * 문자열null 체크 시작<br>
	 * 
	 * @param str
	 *            대상 텍스트 문자열
	 * @return null 여부
	 */
	private static boolean isEmpty(String str) {
		if (str == null || "".equals(str)) {
			return true;
		}

		return false;
	}

	/**
	 * 디버깅 출력<br>
	 * 
	 * @param str
	 *            디버깅 문자열
	 * @return void
	 */
	private static void debug(String str) {
		if (NLC_DEBUG) {
			System.out.println("[NamoLicenseChecker] " + str);
		}
	}

	/**
	 * 라이센스 문자정보를 파싱한다.<br>
	 * 
	 * @param licenseStr
	 *            라이센스 문자열 dec
	 * @return Map 라이센스 정보
	 */
	private static Map<String, String> parseLicenseStr(String licenseStr) {
		Map<String, String> map = new HashMap<String, String>();

		if (!isEmpty(licenseStr)) {
			String[] values;

			try {

				licenseStr = NamoEncrypt.decrypt_str(pbs_license);

				if (!isEmpty(licenseStr)) {
					values = licenseStr.split("\\|");
					for (String keySet : values) {
						String[] keys = keySet.split("\\^");

						if (keys != null && keys.length == 2) {
							if (keys[1] == null) {
								keys[1] = "";
							}
							map.put(keys[0], keys[1]);
						}
					}
				}
			} catch (Exception e) {
				// 오류시 라이센스 파싱은 실패한다.
			}
		}
		return map;
	}

	/**
	 * 문자열의 null 체크 (null 데이터가 있다면 '' 으로 변경) <br>
	 * 
	 * @param format
	 *            형식
	 * @param args
	 *            변환할 대상
	 * @return String 결과
	 */
	private static String formatNull(final String format, final Object... args) {
		for (int i = 0; i < args.length; i++) {
			if (args[i] == null) {
				args[i] = "";
			}
		}
		return String.format(format, args);
	}

	/**
	 * 초기화 시작<br>
	 * 
	 * @return void
	 */
	private static void init() {
		if (NLC_LICENSE_INFO == null) {
			NLC_LICENSE_INFO = new HashMap<String, String>();

			debug("init NamoLicenseChecker...");
			debug("licenseString : " + pbs_license);

			try {
				// 라이센스 파일 정보 매핑
				if (!isEmpty(pbs_license)) {
					NLC_LICENSE_INFO = parseLicenseStr(pbs_license);
				}

				// 시스템번호 매핑
				if (!isEmpty(pbs_sw_no)) {
					NLC_LICENSE_INFO.put("SW_NO", NamoEncrypt.decrypt_return(pbs_sw_no));
				}
			} catch (Exception e) {
				// 라이센스 정보 오류
				setErrorInformation("2011");
			}
			debug("-> NLC_LICENSE_INFO : " + NLC_LICENSE_INFO);
		}
	}

	/**
	 * 라이센스 검증을 시작한다.<br>
	 * 
	 * @param request
	 *            HttpServletRequest
	 * @return 검증 결과
	 */
	public static boolean check(HttpServletRequest request) {
		init();

		try {
			if (!NLC_AUTH_FLAG || !NLC_AUTHENTICATED) {
				String pbs_type_check = NamoEncrypt.decrypt_return(pbs_type);

				debug("check product license ...");
				debug("check type - " + pbs_type_check);

				// 체크 타입에 따라 다르게 체크
				if ("l6T9CA1+QqejVE5KdaKZbY/LAxavF8jr".equals(pbs_serial_no)) {
					// TEST: 만료일까지의 사용 기간 체크
					NLC_AUTHENTICATED = check_test();
				} else if (NLC_TYPE_NAMO.equals(pbs_type_check)) { // 웹편집기
					NLC_AUTHENTICATED = check_namo(request);
				} else if (NLC_TYPE_INSIDE.equals(pbs_type_check)) { // Inside
					NLC_AUTHENTICATED = check_inside(request);
				}

				// 한번 시도된 인증을 기록한다.
				NLC_AUTH_FLAG = true;
			}
		} catch (Exception e) {
			// 오류 발생은 라이센스 오류로 처리한다.
			setErrorInformation("2011");
		}

		return NLC_AUTHENTICATED;
	}

	/**
	 * 인증 결과 코드<br>
	 * 
	 * @return String 결과 코드
	 */
	public static String getCode() {
		return NLC_AUTH_CODE;
	}

	/**
	 * 인증 상세 메세지<br>
	 * 
	 * @return String 결과 메세지
	 */
	public static String getMessage() {
		return NLC_AUTH_MESSAGE;
	}

	// ####### TYPE NAMO #######

	/**
	 * 라이센스 서버로부터 라이센스 정보를 가져온다<br>
	 * 
	 * @param request
	 *            request 정보
	 * @param licenseString
	 *            물리적 라이센스
	 * @return String 라이센스 서버 결과값
	 */
	private static String getRemoteLicenseInfo(HttpServletRequest request, String licenseString) {
		OutputStreamWriter wr = null;
		BufferedReader in = null;

		StringBuffer sb = new StringBuffer();

		try {
			String pdu = NamoEncrypt.encrypt(formatNull("PRODUCT_KEY^%s|LICENSE^%s|SW_NO^%s|TIMESTAMP^%d", NLC_LICENSE_INFO.get("PRODUCT_KEY"), pbs_license,
					NLC_LICENSE_INFO.get("SW_NO"), System.currentTimeMillis() / 1000));

			URL url = new URL("http://license.vendor.example/lcsapi/CMD202/format/json");
			URLConnection conn = url.openConnection();

			conn.setRequestProperty("referer", request.getRequestURL().toString());
			conn.setDoOutput(true);

			wr = new OutputStreamWriter(conn.getOutputStream());

			wr.write("PDU=" + URLEncoder.encode(pdu, "utf-8"));
			wr.flush();

			in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			String line;
			while ((line = in.readLine()) != null) {
				sb.append(line);
			}

			wr.close();
			in.close();
		} catch (Exception e) {
			// 인터넷 회선이나 서버에 문제가 있을 경우
			e.printStackTrace();
		} finally {
			if (wr != null) {
				try {
					wr.close();
				} catch (Exception ex) {
				}
			}
			if (in != null) {
				try {
					in.close();
				} catch (Exception ex) {
				}
			}
		}

		debug("getRemoteLicenseInfo : input  - " + licenseString);
		debug("getRemoteLicenseInfo : return - " + sb.toString());

		return sb.toString();
	}

	/**
	 * 라이센스 서버의 결과를 파싱한다<br>
	 * 
	 * @param licenseJSONString
	 *            라이센스 서버 결과값
	 * @return Map 라이센스 정보
	 */
	private static Map<String, String> parseLicenseJSONResult(String licenseJSONString) {
		Map<String, String> map = new HashMap<String, String>();

		try {
			licenseJSONString = licenseJSONString.replaceAll("\\{|\\}|\"", "").replaceAll("\\\\/", "/");
			for (String param : licenseJSONString.split(",")) {
				if (!isEmpty(param)) {
					String[] paramSet = param.split(":");
					if (paramSet != null && paramSet.length == 2) {
						map.put(paramSet[0], NamoEncrypt.decrypt_return(paramSet[1]));
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		debug("parseLicenseJSONResult : result " + map);

		return map;
	}

	/**
	 * 에러 코드와 메세지 설정<br>
	 * 
	 * @param code
	 *            결과코드
	 * @return void
	 */
	private static void setErrorInformation(String code) {
		// 에러 메세지 분류 - 공통 에러
		NLC_AUTH_CODE = code;
		String message = "UNKNOWN ERROR";
		NLC_AUTH_MESSAGE = "ERROR : " + NLC_AUTH_CODE + " - ";

		if ("0001".equals(code)) {
			message = "INVALID_PARAMETER";
		}
		if ("0002".equals(code)) {
			message = "EXPIRED_REQUEST";
		}
		if ("0003".equals(code)) {
			message = "NOT_FOUND_PRODUCT_KEY";
		}
		if ("0004".equals(code)) {
			message = "UNACTIVE_PRODUCT_KEY";
		}
		if ("0006".equals(code)) {
			message = "INVALID_HOST";
		}
		if ("0009".equals(code)) {
			message = "MAX_UPDATE";
		}
		if ("0010".equals(code)) {
			message = "EXPIRED_PRODUCT_KEY";
		}
		if ("0012".equals(code)) {
			message = "INVALID_SW_NO";
		}

		// 내부 에러
		if ("2011".equals(code)) {
			message = "INVALID_LICENSE";
		}

		if ("9000".equals(code)) {
			message = "UNKNOWN";
		} else if ("9001".equals(code)) {
			message = "EXPIRED_LICENSE";
		}

		NLC_AUTH_MESSAGE += message;

		System.err.println(NLC_AUTH_MESSAGE);
	}


	/**
	 * 정적 라이센스 검증<br>
	 * 
	 * @return boolean 검증 결과
	 * @see check
	 */
	private static boolean check_test() {
		debug("check_test : expiredate from file    - " + pbs_expire_date);

		boolean authenticated = false;
		try {
			String pbs_expire_date_check = NamoEncrypt.decrypt_return(pbs_expire_date).replaceAll("\\.", "").replaceAll("-", "").replaceAll(" ", "");
			debug("check_test : expiredate from file(dec)-" + pbs_expire_date_check);

			if (!pbs_expire_date_check.isEmpty()) {
				int date_now = Integer.parseInt(new SimpleDateFormat("yyyyMMdd").format(new Date()));
				int date_expire = Integer.parseInt(pbs_expire_date_check);

				debug("check_test : date_now    - " + date_now);
				debug("check_test : date_expire - " + date_expire);

				if (date_now <= date_expire) {
					debug("check_test : OK TO USE!!");
					authenticated = true;
				} else {
					debug("check_test : EXPIRED!!");
					setErrorInformation("9001");
				}
			} else {
				// 날짜 형식이 잘못됨
				setErrorInformation("2011");
			}
		} catch (Exception e) {
			// 날자 체크시 에러가 발생하면,
			// 라이센스 오류로 처리
			setErrorInformation("2011");
		}

		return authenticated;
	}

	/**
	 * 웹편집기 라이센스 검증<br>
	 * 
	 * @param request
	 *            HttpServletRequest
	 * @return boolean 검증 결과
	 * @see check
	 */
	private static boolean check_namo(HttpServletRequest request) {
		boolean authenticated = false;
		try {
			Map<String, String> licenseResult = parseLicenseJSONResult(getRemoteLicenseInfo(request, pbs_license));
			NLC_AUTH_CODE = licenseResult.get("SUCC");

			if (!"0000".equals(NLC_AUTH_CODE)) {
				// 인증 실패는 예외를 발생시킨다.

				// 정해진 에러코드 외에는 모든 에러로 판단
				setErrorInformation(NLC_AUTH_CODE);
				throw new NamoLicenseCheckerException(NLC_AUTH_CODE, NLC_AUTH_MESSAGE);
			}

			authenticated = true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return authenticated;
	}

	/**
	 * 클라이언트 아이피 리턴<br>
	 * 
	 * @param request
	 *            HttpServletRequest
	 * @return String Client Ip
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

	// ####### TYPE INSIDE #######

	/**
	 * Inside 라이센스 검증<br>
	 * 
	 * @param request
	 *            HttpServletRequest
	 * @return boolean 검증 결과
	 */
	private static boolean check_inside(HttpServletRequest request) {
		boolean authenticated = false;
		try {
			String serialNo = NamoEncrypt.decrypt_return(pbs_serial_no);
			debug("check_inside : serialNo from file    - " + serialNo);
			debug("check_inside : serialNo from license - " + NLC_LICENSE_INFO.get("SERIAL_NO"));

			if (isEmpty(serialNo) || !serialNo.equals(NLC_LICENSE_INFO.get("SERIAL_NO"))) {
				// serial_no 오류는 인증 실패로 처리한다.
				setErrorInformation("0013");
				throw new NamoLicenseCheckerException(NLC_AUTH_CODE, NLC_AUTH_MESSAGE);
			} else {
				boolean domainCheck = false;
				String domain = NLC_LICENSE_INFO.get("DOMAIN");

				if (!isEmpty(domain)) {
					String[] domains = domain.split("\\/");
					domain = "";

					String domain_by_headers_refer = request.getHeader("referer");

					debug("check domain : domain by referer - " + domain_by_headers_refer);
					debug("check domain : domain by servername - " + request.getServerName());

					if (domain_by_headers_refer != null) {
						Pattern pattern = Pattern.compile("\\w+://([^/:]+)");
						Matcher matcher = pattern.matcher(domain_by_headers_refer);

						if (matcher.find()) {
							domain = matcher.group(1);
						}
						debug("check domain : domain by request - " + domain);

						for (String remoteAddr : domains) {
							if (remoteAddr != null && domain.endsWith(remoteAddr)) {
								domainCheck = true;
								break;
							}
						}
					} else {
						domain = request.getServerName();

						for (String remoteAddr : domains) {
							if (remoteAddr != null && domain.endsWith(remoteAddr)) {
								domainCheck = true;
								break;
							}
						}
					}
					if (!domainCheck) {
						// ip 체크
						domain = getClientIpAddress(request);

						debug("check ip : client ip addr by request - " + domain);

						for (String remoteAddr : domains) {
							if (remoteAddr != null) {
								if (!remoteAddr.endsWith(".")) {
									remoteAddr += ".";
								}

								if (domain.startsWith(remoteAddr)) {
									domainCheck = true;
									break;
								}
							}
						}
					}
				}

				if (!domainCheck) {
					setErrorInformation("0006");
					throw new NamoLicenseCheckerException(NLC_AUTH_CODE, NLC_AUTH_MESSAGE);
				} else {
					// 만료일 체크
					long today = System.currentTimeMillis();
					long expireDate;

					SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");

					expireDate = formatter.parse(NLC_LICENSE_INFO.get("ACTIVE_DATE")).getTime()
							+ (isEmpty(NLC_LICENSE_INFO.get("EXPIRE_DATE")) ? 0 : formatter.parse(NLC_LICENSE_INFO.get("EXPIRE_DATE")).getTime());

					if (today < expireDate) {
						setErrorInformation("0010");
						throw new NamoLicenseCheckerException(NLC_AUTH_CODE, NLC_AUTH_MESSAGE);
					} else {
						authenticated = true;
					}
				}
			}
		} catch (NamoLicenseCheckerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return authenticated;
	}
}
