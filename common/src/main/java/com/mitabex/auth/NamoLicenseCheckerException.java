package com.mitabex.auth;

/**
 * A failed licence check: the result code and its message.
 */
public class NamoLicenseCheckerException extends Exception {
	private static final long serialVersionUID = 1L;

	private final String code;

	public NamoLicenseCheckerException(String code, String message) {
		super(message);
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
