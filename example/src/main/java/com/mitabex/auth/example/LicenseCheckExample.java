/*
 * Serves a servlet that runs the licence check on every GET and writes the result as plain UTF-8
 * text, using an embedded Jetty server.
 */
package com.mitabex.auth.example;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

import com.mitabex.auth.NamoLicenseChecker;

/**
 * A web application's servlet that checks the licence on each request and
 * answers with the result, served by an embedded Jetty.
 */
public class LicenseCheckExample extends HttpServlet {
	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// check must run first, because getCode and getMessage read the static result that this
		// call leaves.
		boolean licensed = NamoLicenseChecker.check(request);

		response.setContentType("text/plain");
		// The encoding is set before getWriter, so the writer produces UTF-8.
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		out.println("check: " + licensed);
		out.println("code: " + NamoLicenseChecker.getCode());
		out.println("message: " + NamoLicenseChecker.getMessage());
		out.println("client: " + NamoLicenseChecker.getClientIpAddress(request));
	}

	public static void main(String[] args) throws Exception {
		// The port is the first argument, or 8080 when none is given; a non-numeric argument
		// throws NumberFormatException.
		Server server = new Server(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(LicenseCheckExample.class, "/*");
		server.setHandler(context);
		server.start();
		// join blocks the main thread until the server stops.
		server.join();
	}
}
