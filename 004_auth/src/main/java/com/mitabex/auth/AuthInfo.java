/*
 * Holds encoded license constants that the license checker in this package reads by static import;
 * it decrypts them through NamoEncrypt, and the decrypted type value chooses which check runs.
 */
package com.mitabex.auth;

//라이센스정보
public class AuthInfo {
	protected static final String pbs_serial_no = "F7tS4kDA2OemHlFpathOoIUUkAwbsIBh";
	protected static final String pbs_expire_date = "ICVPkpJE6Gg=";
	protected static final String pbs_domain = "PcDD8sSAtUz4SmzF5Qf2yo0vyEDsMwOt8+Qh5jE13UfN8+TfO1XpXadIjgRUxJkZDyEXYKaXAX0oJnnAauFW/lYH6jr0/gvVQMbt7Pll9LtWB+o69P4L1YaR+O3+V4HNGytxPg7WRm4nn3OEN98EkKfOxF6WNJzh";
	protected static final String pbs_type = "HRzaogaMyNY=";
	protected static final String pbs_product_no = "ZUEa9siyOuInC4p0lNklIY2hl2d/m4OW";
	protected static final String pbs_sw_no = "EGCadPH0zrk=";
	/**
	 * Decrypts to a pipe-separated list of key^value pairs; the parser drops any pair that does
	 * not split into exactly two parts.
	 */
	protected static final String pbs_license = "/oCMDaGEEpuYdxRjIDxlLVFNogdDcdP9r+n4OOES3s3ivb7tG7rwOS+urEeI6zoGb6J0WtBNMZidC/CNNhNDRRu9BdKOaZACQsmDOTpZJKA+hZqtstit3PRThpk18x0j3X9sWv7505sm0wgXsWpA4H3cKKBjPcUb4EcE/yz9uz6m6apTVyPCa4XRvpMnA5ua72k6P5JTRl+okJsxlh/MOh2Dts8XN9xlqryKrWFhtMnkEP06LF1V+dx5XwbBADns9cQtJvejymGEf45fV/mzDi74TcGBKBCW2Pt6TFerkzGKw5jUa7oCeq5mgGmnrFIm";
}
