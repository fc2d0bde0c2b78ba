/*
 * Tests the licence checker's static methods with Mockito request mocks. check returns a boolean
 * and leaves a code and message that getCode and getMessage read afterwards. getClientIpAddress
 * prefers proxy headers over the connection address.
 */
package com.mitabex.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

public class NamoLicenseCheckerTest {
	@Test
	public void checkRefusesTheShippedLicence() {
		// Nothing is stubbed, so each header or address asked of this mock comes back null.
		HttpServletRequest request = mock(HttpServletRequest.class);

		// this part's licence type does not decrypt with the project's key, so no check path runs and the code stays "0000"
		assertFalse(NamoLicenseChecker.check(request));
		// These are read after check because they hold what its last call left, so a false result
		// need not change them.
		assertEquals("0000", NamoLicenseChecker.getCode());
		assertEquals("check ok", NamoLicenseChecker.getMessage());
	}

	@Test
	public void clientIpAddressIsTheFirstUsableHeaderInOrder() {
		HttpServletRequest request = mock(HttpServletRequest.class);
		// The empty value and the mixed-case "Unknown" are both passed over, so the "unknown" test
		// ignores case. HTTP_CLIENT_IP then wins over REMOTE_ADDR and getRemoteAddr.
		when(request.getHeader("X-Forwarded-For")).thenReturn("");
		when(request.getHeader("Proxy-Client-IP")).thenReturn("Unknown");
		when(request.getHeader("HTTP_CLIENT_IP")).thenReturn("203.0.113.7");
		when(request.getHeader("REMOTE_ADDR")).thenReturn("203.0.113.8");
		when(request.getRemoteAddr()).thenReturn("198.51.100.1");

		assertEquals("203.0.113.7", NamoLicenseChecker.getClientIpAddress(request));
	}

	@Test
	public void clientIpAddressIsTheClientOfAForwardedList() {
		HttpServletRequest request = mock(HttpServletRequest.class);
		// Only the first entry of a comma-separated list is returned, without the space after the
		// comma.
		when(request.getHeader("X-Forwarded-For")).thenReturn("203.0.113.7, 198.51.100.2");

		assertEquals("203.0.113.7", NamoLicenseChecker.getClientIpAddress(request));
	}

	@Test
	public void clientIpAddressFallsBackToRemoteAddr() {
		HttpServletRequest request = mock(HttpServletRequest.class);
		// HTTP_VIA is "unknown" and every other header is null, so the address falls back to
		// getRemoteAddr.
		when(request.getHeader("HTTP_VIA")).thenReturn("unknown");
		when(request.getRemoteAddr()).thenReturn("198.51.100.1");

		assertEquals("198.51.100.1", NamoLicenseChecker.getClientIpAddress(request));
	}
}
