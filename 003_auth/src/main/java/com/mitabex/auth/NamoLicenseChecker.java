/*
 * Decides whether the running application is licensed for a servlet request and keeps the outcome
 * in static state shared by all callers. check first calls init, which fills NLC_LICENSE_INFO once
 * from the decrypted license and SW number in AuthInfo. It then takes one of three paths: a local
 * expiry-date check when the serial matches a fixed value, a remote POST to a license service for
 * type "N", or a local serial, domain or IP, and date check for type "I". Failures go through
 * setErrorInformation, which sets the code and message returned by getCode and getMessage.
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
     * Compared with the decrypted AuthInfo.pbs_type to choose the check path.
     */
    private static final String NLC_TYPE_NAMO = "N";
    private static final String NLC_TYPE_INSIDE = "I";

    /**
     * Set after the first check attempt; together with NLC_AUTHENTICATED it decides whether check
     * runs again.
     */
    private static boolean         NLC_AUTH_FLAG = false; // check 작업 필요한지 여부
    /**
     * "0000" means no error; setErrorInformation and check_namo overwrite it.
     */
    private static String          NLC_AUTH_CODE = "0000";
    private static String          NLC_AUTH_MESSAGE = "check ok";
    private static boolean         NLC_AUTHENTICATED = false;

    // key, value to parsing
    private static Map<String, String> NLC_LICENSE_INFO = null;
    /**
     * Only read in debug; while false, every debug call prints nothing.
     */
    private static boolean         NLC_DEBUG = false; // Debug mode
    /**
     * Tried in this order by getClientIpAddress; the first present value that is not "unknown"
     * wins, so earlier headers take precedence over later ones.
     */
    private static final String[]  HEADERS_TO_TRY = {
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

    /**
     * Whitespace-only strings count as non-empty.
     */
    private static boolean isEmpty(String str) {
        return (str == null || "".equals(str));
    }

    private static void debug(String message) {
        if (true == NLC_DEBUG) {
            System.out.println("[NamoLicenseChecker] " + message);
        }
    }

    /**
     * The argument is only tested for emptiness; the text that is split is the decryption of
     * AuthInfo.pbs_license. "A^1|B^2" gives {A=1, B=2}; a piece with no caret, or more than one,
     * is dropped, and a later duplicate key overwrites an earlier one. Any exception is swallowed,
     * leaving the map filled so far.
     */
    private static Map<String, String> parseLicenseStr(String license) {
        Map<String, String> results = new HashMap<String, String>();

        if (!isEmpty(license)) {
            try {
                String res = NamoEncrypt.decrypt_str(AuthInfo.pbs_license);
                if (!isEmpty(res)) {
                    String[] pairList = res.split("\\|");
                    String[] pair = null;

                    for (String p : pairList) {
                        pair = p.split("\\^");
                        if (null != pair && 2 == pair.length) {
                            if (null==pair[1]) pair[1] = "";
                            results.put(pair[0], pair[1]);
                        }
                    }
                }
            } catch (Exception ignored) { }
        }
        return results;
    }

    /**
     * Overwrites null arguments in the passed array with "", so %s prints nothing rather than
     * "null".
     */
    private static String formatNull(String format, Object... args) {
        for (int i = 0; i < args.length; i++) {
            if (null == args[i]) {
                args[i] = "";
            }
        }
        return String.format(format, args);
    }


    /**
     * license 초기화
     */
    private static void init() {

        // The map is assigned before parsing, so init never retries, even after a failure left it
        // empty or partial.
        if (null == NLC_LICENSE_INFO) {

            NLC_LICENSE_INFO = new HashMap<String, String>();

            debug("init NamoLicenseChecker...");
            debug("licenseString : " + AuthInfo.pbs_license);

            try {

                // 라이센스키를 파싱한다.
                if (!isEmpty(AuthInfo.pbs_license)) {
                    NLC_LICENSE_INFO = parseLicenseStr(AuthInfo.pbs_license);
                }

                // SW_NO 정보 입력
                if (!isEmpty(AuthInfo.pbs_sw_no)) {
                    // Stored last, so it replaces any SW_NO key that came from the license text.
                    NLC_LICENSE_INFO.put("SW_NO", NamoEncrypt.decrypt_return(AuthInfo.pbs_sw_no));
                }

            } catch(Exception ex) {
                // Sets the error code but leaves NLC_AUTHENTICATED and NLC_AUTH_FLAG unchanged.
                setErrorInformation("2011");
            }

            debug("-> NLC_LICENSE_INFO : " + NLC_LICENSE_INFO);
        }
    }

    /**
     * 라이센스 검사 (검사 전이거나 인증되지 않은 경우에만 다시 검사)
     */
    public static boolean check(HttpServletRequest request) {

        // 해당 app에서 사용되는 key value 입력 받음
        init();

        try {

            // Runs when no check has run yet or the last one failed, so only a success is cached
            // for later calls.
            if (false == NLC_AUTH_FLAG || false == NLC_AUTHENTICATED) {
                String type = NamoEncrypt.decrypt_return(AuthInfo.pbs_type);

                debug("check product license ...");
                debug("check type - " + type);

                // The serial is compared in encrypted form, and this test takes precedence over
                // the type.
                if ("l6T9CA1+QqejVE5KdaKZbY/LAxavF8jr".equals(AuthInfo.pbs_serial_no)) {
                    NLC_AUTHENTICATED = check_test();
                }
                else if (NLC_TYPE_NAMO.equals(type)) {
                    NLC_AUTHENTICATED = check_namo(request);
                }
                else if (NLC_TYPE_INSIDE.equals(type)) {
                    NLC_AUTHENTICATED = check_inside(request);
                }

                // Set even when no branch matched; NLC_AUTHENTICATED then stays false, so the next
                // call checks again.
                NLC_AUTH_FLAG = true;
            }

        } catch(Exception ex) {
            // An exception keeps the previous NLC_AUTHENTICATED value.
            setErrorInformation("2011");
        }

        return NLC_AUTHENTICATED;
    }

    /**
     * 라이센스 인증 결과 코드 (4자리 문자열)
     */
    public static String getCode() {
        return NLC_AUTH_CODE;
    }

    /**
     * 라이센스 인증 결과 메시지 (문자열)
     */
    public static String getMessage() {
        return NLC_AUTH_MESSAGE;
    }

    /**
     * Encrypts "PRODUCT_KEY^..|LICENSE^..|SW_NO^..|TIMESTAMP^seconds", URL-encodes it as the form
     * field PDU and posts it with the caller's request URL as referer. It returns the response
     * lines joined without line breaks, or whatever was read before a failure, possibly "".
     * licenseStr only appears in debug output.
     */
    private static String getRemoteLicenseInfo(HttpServletRequest req, String licenseStr) {
        BufferedReader rd = null;
        OutputStreamWriter wr = null;
        StringBuffer sbuffer = new StringBuffer();
        try {

            URL url = null;
            URLConnection con = null;
            String pdu = NamoEncrypt.encrypt(formatNull("PRODUCT_KEY^%s|LICENSE^%s|SW_NO^%s|TIMESTAMP^%d",
                    NLC_LICENSE_INFO.get("PRODUCT_KEY"), AuthInfo.pbs_license, NLC_LICENSE_INFO.get("SW_NO"), (System.currentTimeMillis()/1000L)));

            // POST 방식으로 전송
            url = new URL("http://lcs.license-vendor.example/lcsapi/CMD202/format/json");
            con = url.openConnection();

            con.setRequestProperty("referer", req.getRequestURL().toString());
            // Enables the request body, which makes the HTTP connection send a POST.
            con.setDoOutput(true);

            // 전송
            wr = new OutputStreamWriter(con.getOutputStream());
            wr.write("PDU="+URLEncoder.encode(pdu, "utf-8"));
            wr.flush();

            // 응답
            rd = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
            String line = null;
            while ((line = rd.readLine()) != null) {
                sbuffer.append(line);
            }

            wr.close();
            rd.close();

        } catch (Exception e) {
            // Failures are only printed; the caller receives the partial or empty text.
            e.printStackTrace();
        } finally {
            if (null != wr) {
                try {
                    wr.close();
                } catch(Exception ex) {
                }
            }
            if (null != rd) {
                try {
                    rd.close();
                } catch(Exception ex) {
                }
            }
        }

        debug("getRemoteLicenseInfo : input  - " + licenseStr);
        debug("getRemoteLicenseInfo : return - " + sbuffer.toString());
        return sbuffer.toString();
    }

    /**
     * Reads flat JSON by text surgery rather than a parser. It strips braces and quotes, turns \/
     * into /, splits on commas, then on colons, and decrypts each value. {"SUCC":"x"} becomes
     * SUCC:x, giving SUCC mapped to the decryption of x.
     */
    private static Map<String, String> parseLicenseJSONResult(String result) {
        Map<String, String> map = new HashMap<String, String>();
        try {
            String[] res = null;
            String[] _res = null;
            result = result.replaceAll("\\{|\\}|\"", "");
            result = result.replaceAll("\\\\/", "/");
            res = result.split(",");
            for (int i = 0; i < res.length; i++) {
                if (isEmpty(res[i])) {
                    continue;
                }

                // A value containing a colon splits into more than two parts and is skipped, as is
                // a key with no value.
                _res = res[i].split(":");

                if (null != _res && 2 == _res.length) {
                    map.put(_res[0], NamoEncrypt.decrypt_return(_res[1]));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        debug("parseLicenseJSONResult : result " + map);
        return map;
    }

    /**
     * Builds "ERROR : code - NAME" and prints it to standard error; "0006" gives "ERROR : 0006 -
     * INVALID_HOST". Codes not listed, such as "0013" from check_inside, end in "UNKNOWN ERROR",
     * and a null code gives "ERROR : null - UNKNOWN ERROR".
     */
    private static void setErrorInformation(String code) {
        NLC_AUTH_CODE = code;
        String error = "UNKNOWN ERROR";
        NLC_AUTH_MESSAGE = "ERROR : " + NLC_AUTH_CODE + " - ";

        if ("0001".equals(code)) error = "INVALID_PARAMETER";
        if ("0002".equals(code)) error = "EXPIRED_REQUEST";
        if ("0003".equals(code)) error = "NOT_FOUND_PRODUCT_KEY";
        if ("0004".equals(code)) error = "UNACTIVE_PRODUCT_KEY";
        if ("0006".equals(code)) error = "INVALID_HOST";
        if ("0009".equals(code)) error = "MAX_UPDATE";
        if ("0010".equals(code)) error = "EXPIRED_PRODUCT_KEY";
        if ("0012".equals(code)) error = "INVALID_SW_NO";
        if ("2011".equals(code)) error = "INVALID_LICENSE";

        if ("9000".equals(code)) error = "UNKNOWN";
        if ("9001".equals(code)) error = "EXPIRED_LICENSE";

        NLC_AUTH_MESSAGE += error;
        System.err.println(NLC_AUTH_MESSAGE);
    }

    /**
     * Removes dots, hyphens and spaces from the decrypted expiry date to get yyyyMMdd digits and
     * compares them as an integer with today's yyyyMMdd. Because that digit order matches calendar
     * order, the integer comparison works, and the expiry day itself still passes.
     */
    private static boolean check_test() {
        String license_expiredate = AuthInfo.pbs_expire_date;

        debug("check_test : expiredate from file    - " + license_expiredate);

        boolean result = false;

        try {
            Date currentTime = new Date();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
            String date_now = formatter.format(currentTime);
            String date_expire = NamoEncrypt.decrypt_return(license_expiredate);
            date_expire = date_expire.replaceAll("\\.", "");
            date_expire = date_expire.replaceAll("-", "");
            date_expire = date_expire.replaceAll(" ", "");

            debug("check_test : expiredate from file(dec)-" + date_expire);

            // 암호화 오류 확인
            // 이값이 없다면 암호화 오류
            if (!date_expire.isEmpty()) {
                int iDate_now = Integer.parseInt(date_now);
                int iDate_exp = Integer.parseInt(date_expire);
                debug("check_test : date_now    - " + iDate_now);
                debug("check_test : date_expire - " + iDate_exp);

                if (iDate_now <= iDate_exp) {
                    debug("check_test : OK TO USE!!");
                    result = true;
                } else {
                    debug("check_test : EXPIRED!!");
                    setErrorInformation("9001");
                }
            } else {
                setErrorInformation("2011");
            }
        } catch (Exception ex) {
            setErrorInformation("2011");
        }

        return result;
    }

    /**
     * Passes only when the decrypted SUCC value from the remote service is "0000". The exception
     * is thrown only to reach the catch, so every failure returns false.
     */
    private static boolean check_namo(HttpServletRequest request) {
        boolean result = false;
        try {
            // With no SUCC in the response, the code becomes null, which fails the "0000" test and
            // gives the null-code message.
            NLC_AUTH_CODE = parseLicenseJSONResult(getRemoteLicenseInfo(request, AuthInfo.pbs_license)).get("SUCC");

            if (!"0000".equals(NLC_AUTH_CODE)) {
                setErrorInformation(NLC_AUTH_CODE);
                throw new NamoLicenseCheckerException(NLC_AUTH_CODE, NLC_AUTH_MESSAGE);
            }

            result = true;

        } catch(Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Takes the first comma-separated entry, trimmed, of the first usable header, so "a, b" yields
     * "a". If no header qualifies, it falls back to the socket's remote address.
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

    private static boolean check_inside(HttpServletRequest request) {
        boolean result = false;

        try {
            String serial_no = NamoEncrypt.decrypt_return(AuthInfo.pbs_serial_no);
            debug("check_inside : serialNo from file    - " + serial_no);
            debug("check_inside : serialNo from license - " + NLC_LICENSE_INFO.get("SERIAL_NO"));

            // The decrypted serial must equal the license's SERIAL_NO; code 0013 has no name in
            // setErrorInformation.
            if (isEmpty(serial_no) || !serial_no.equals(NLC_LICENSE_INFO.get("SERIAL_NO"))) {
                setErrorInformation("0013");
                throw new NamoLicenseCheckerException(NLC_AUTH_CODE, NLC_AUTH_MESSAGE);
            }

            boolean validDomain = false;
            String licenseDomainStr = NLC_LICENSE_INFO.get("DOMAIN");

            if (!isEmpty(licenseDomainStr)) {
                // DOMAIN holds slash-separated entries, each used both as a host suffix and as an
                // IP prefix.
                String[] licenseDomainList = licenseDomainStr.split("\\/");
                String domain = "";
                String referer = request.getHeader("referer");

                debug("check domain : domain by referer - " + referer);

                debug("check domain : domain by servername - " + request.getServerName());

                if (referer!=null) {
                    // Find HOST or IP address
                    Pattern p = Pattern.compile("\\w+://([^/:]+)");
                    Matcher m = p.matcher(referer);
                    if(m.find()){
                        domain = m.group(1);
                    }

                    debug("check domain : domain by request - " + domain);

                    for (String licenseDomain : licenseDomainList) {
                        if (null == licenseDomain) continue;

                        // A character suffix test, so entry "b.c" accepts host "a.b.c".
                        if (domain.endsWith(licenseDomain)) {
                            validDomain = true;
                            break;
                        }
                    }
                } else {
                    // Without a referer, the server name from the request is checked instead.
                    domain = request.getServerName();

                    for (String licenseDomain : licenseDomainList) {
                        if (null == licenseDomain) continue;

                        if (domain.endsWith(licenseDomain)) {
                            validDomain = true;
                            break;
                        }
                    }
                }

                if (false == validDomain) {
                    // ip
                    String strIP = getClientIpAddress(request);
                    debug("check ip : client ip addr by request - " + strIP);

                    for (String not : licenseDomainList) {
                        if (null == not) continue;

                        // Appending a dot keeps entry "1.2" from matching "1.23..."; it only
                        // matches "1.2." followed by more.
                        if (false == not.endsWith(".")) {
                            not += ".";
                        }
                        if (strIP.startsWith(not)) {
                            validDomain = true;
                            break;
                        }
                    }
                }
            }

            // An empty DOMAIN leaves validDomain false, so it fails here with 0006.
            if (false == validDomain) {
                setErrorInformation("0006");
                throw new NamoLicenseCheckerException(NLC_AUTH_CODE, NLC_AUTH_MESSAGE);
            }

            // 유효 기간 검사
            long curTime = System.currentTimeMillis();
            // Adds the epoch milliseconds of ACTIVE_DATE to those of EXPIRE_DATE (0 if empty) and
            // fails with 0010 while the current time is below that sum. A missing ACTIVE_DATE
            // makes parse throw, which returns false without setting a code.
            SimpleDateFormat formatter = new SimpleDateFormat ("yyyyMMdd");
            long exp = formatter.parse(NLC_LICENSE_INFO.get("ACTIVE_DATE")).getTime()

                    + ((isEmpty(NLC_LICENSE_INFO.get("EXPIRE_DATE"))) ? 0

                    : formatter.parse(NLC_LICENSE_INFO.get("EXPIRE_DATE")).getTime());

            if(curTime < exp){

                setErrorInformation("0010");
                throw new NamoLicenseCheckerException(NLC_AUTH_CODE, NLC_AUTH_MESSAGE);

            }

            result = true;

        } catch (NamoLicenseCheckerException nlcex) {
            // The code and message were already set before the throw, so only false is returned
            // here.
            nlcex.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
}
