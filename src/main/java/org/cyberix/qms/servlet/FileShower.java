/*
 * Declares what a request handler offers: writing a file to a writer, reading request parameters,
 * writing the response for a given mode, and setting a header.
 */
package org.cyberix.qms.servlet;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.cyberix.qms.service.CyberixException;
import org.cyberix.qms.servlet.common.RequestVariable;

public interface FileShower {

///////////////////////////////////////////////////////////////////////////////
// Public functions
///////////////////////////////////////////////////////////////////////////////

	public void ShowFromFile (String fileName, PrintWriter out);
	/**
	 * Throws CyberixException when the request's parameters cannot be taken in.
	 */
	public void ParseParams (HttpServletRequest request) throws CyberixException;
	/**
	 * The mode chooses what is written to the response.
	 */
	public void ShowResponse (RequestVariable mode, HttpServletResponse response) throws IOException, CyberixException;
	public void setHeader (String header);
}
