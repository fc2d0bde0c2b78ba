/*
 * Holds the license fields as encoded strings, read directly by the license checker in the same
 * package, which passes each through its decrypt helpers before use; nothing here is decoded
 * itself.
 */
package com.mitabex.auth;

public class AuthInfo {
	protected static final String pbs_serial_no			= "l6T9CA1+QqejVE5KdaKZbY/LAxavF8jr";
	protected static final String pbs_expire_date		= "33bb9aipDBg=";
	protected static final String pbs_domain				= "SjwiHoNHyaVQZJaUBWecFw==";
	protected static final String pbs_type					= "HRzaogaMyNY=";
	protected static final String pbs_product_no		= "qKNBXSmRCbHV9mquAZCzRUh5rdnoYSDe";
	protected static final String pbs_sw_no				= "EGCadPH0zrk=";
	/**
	 * The license text, once decrypted, is split by the checker into '|'-separated key^value
	 * records.
	 */
	protected static final String pbs_license				=
	"/oCMDaGEEpsqDRPw0+nFD2r0W++faTeTx/SXVteGfT3snl0fP7kxGKL8lAdC46k2K5czeSHCt3T9OdtX9bKqQfL+HaK7Lj0FpytFZkA6OfAT+zmasP7wZga2amkc1d/vPC+YqmPSPHWIpP2P7TXGLdwu4jtXWW6tiA4e8/2t2tKikycDwUZd8w==";
	
}
