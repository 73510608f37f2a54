package com.me.apm.usermanagement.saml;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Stand-in for the SAML identity provider and the program's assertion handler: instead of an assertion it
 * takes a user name, marks the session as a SAML sign-in of that user (attributes saml and j_username) and
 * hands over to /AuthenticationHandler, where APMFormAuthenticator signs the user in.
 */
public class SAMLSignInServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		response.setContentType("text/html; charset=UTF-8");
		response.getWriter().write("<html><body><h1>SAML sign-in</h1><form method=\"post\" action=\"samlLogin\"><label>User name <input type=\"text\" name=\"username\"></label> <button type=\"submit\">Sign in</button></form></body></html>");
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		HttpSession session = request.getSession();
		session.setAttribute("saml", "true");
		session.setAttribute("j_username", request.getParameter("username"));
		response.sendRedirect(request.getContextPath() + "/AuthenticationHandler");
	}
}
