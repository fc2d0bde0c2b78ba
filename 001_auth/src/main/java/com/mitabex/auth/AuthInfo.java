package com.mitabex.auth;

public class AuthInfo {
	// pbs assist lic info : DO NOT EDIT!!!
	protected static final String pbs_serial_no		= "F7tS4kDA2Of5C4fbXxk2I5wrNlxvs54O"; 
	protected static final String pbs_expire_date	= "ICVPkpJE6Gg="; 
	protected static final String pbs_domain		= "3TYQK3nFwnSwrND8qcgStSHDXhL2Y3q7iAXcFic8QopRVf4lCa/ssQkQT+UKNyw6"; 
	protected static final String pbs_type			= "HRzaogaMyNY="; 
	protected static final String pbs_product_no	= "qb9BCrZ+0iAoDcJE0YAHn85/tJZ0ltLj";
	protected static final String pbs_sw_no			= "EGCadPH0zrk="; 
	protected static final String pbs_license		= "/oCMDaGEEpsNKX0Go7rCRp3y5FAlS8OuE51Zb5gNnyZqrq5uJ7vkBL+pwTxT5mdDm4DYPGz2h4DERrkKNzr3oTLsTA8gRtST71DpbRYjlVa3L2e/czEZp2S7Ldx854vo/Gmqh49MzLbO93XOGv+Px5R2Hq/uPaSdlpFNYdaR3tZMlGhdxsls3pKBrJ90R6M77E8D/mHw6UjySeuNlb2NUIMfhhQxswUZjdL5MF7jzPc="; 
}
