/*
 * Holds the packed license values as string constants. NamoLicenseChecker reads them directly and
 * runs them through NamoEncrypt before use; nothing is computed here.
 */
package com.mitabex.auth;

public class AuthInfo {
	protected static final String pbs_serial_no	= "F7tS4kDA2OdljhEsnkSqqSxRgBcPoBI6";
	protected static final String pbs_expire_date	= "ICVPkpJE6Gg=";
	protected static final String pbs_domain	= "Q8HblHFiiN5ULuB+30xfOaDvmuzHyak/BFYRzlnxwnA=";
	protected static final String pbs_type	= "HRzaogaMyNY=";
	protected static final String pbs_product_no	= "KXy8TPeKDf9WjQVX7ggwn0HmGBigFSIt";
	protected static final String pbs_sw_no	= "EGCadPH0zrk=";
	/**
	 * After decryption, NamoLicenseChecker splits this into '|'-separated 'KEY^VALUE' entries.
	 */
	protected static final String pbs_license	= "/oCMDaGEEpdOVrwffTl+E6RQ4ucKlCkMstDXLUKGXUFmli8iT5osZW+agVeC6asLw0W4HeDKVHujp60nyZwgY/Cb5td+RE6IKYrkBAcrdgt84tQbEcb0T/2LiaNLGf6EltTBkyxHuUQF+nwuUwVNYKui0s0arDdNYTp028UKi7IA2L9t7N8v9X7vcg/WbnH2HxhH3Sjw+eFwa5q3l0mY9N==";
}
