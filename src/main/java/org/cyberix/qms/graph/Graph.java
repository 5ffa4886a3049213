/*
 * Contract for rendering a graph of the period from timeStart to timeEnd into the given output
 * stream.
 */
package org.cyberix.qms.graph;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import org.cyberix.qms.service.ServerCyberixException;

public interface Graph {

	void showGraph(OutputStream os, Date timeStart, Date timeEnd) 
			throws IOException, ServerCyberixException;
}
