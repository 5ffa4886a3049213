/*
 * Statistic renders a template file to a writer line by line and feeds request parameters to
 * subclasses. ShowFromFile copies plain lines, replaces %header itself and passes other lines to
 * templateMethod, while text between [qms:name] and [/qms] is collected and passed to
 * TemplateProcess as one string. ParseParams walks the request parameter map and calls
 * setParamValue once per value, and subclasses keep the parsed state that their template hooks and
 * ShowResponse read later.
 */
package org.cyberix.qms.servlet;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.cyberix.qms.service.CyberixException;
import org.cyberix.qms.servlet.common.RequestVariable;

public abstract class Statistic implements FileShower
{
	/**
	 * for title of table
	 */
	protected String header;
	
	protected abstract void templateMethod(String tmpl, PrintWriter out);
	
	protected abstract void TemplateProcess(String tmpl_name, String tmpl, PrintWriter out);
	
	protected abstract void setParamValue(String name, String value) throws CyberixException;
	
	
	public void ShowFromFile(String filename, PrintWriter out)  {
		
	    // The writer is flushed and closed in the finally block on every outcome, so the caller
	    // cannot write to it after this call.
	    try (FileReader fin = new FileReader(filename);
	         BufferedReader inBuf = new BufferedReader(fin)) {
	      String s = inBuf.readLine();
	      
	      String tmpl_name = null;
	      String tmpl = "";
	      
	      while (s != null) {
	    	  
    		  int len;
    		  int ind_1, ind_2;
    		  String str = "";
    		  
    		  if (tmpl_name == null) {	
	    		  
	    		  // Outside a block, text before [qms: is printed and the name up to the next ] is
	    		  // stored; the rest of the line is then handled as a new line. Example:
	    		  // 'a[qms:x]b' prints 'a', sets tmpl_name to 'x', then processes 'b'.
	    		  if (s.contains("[qms:")) {
	    			  ind_1 = s.indexOf("[qms:");
	    			  ind_2 = s.indexOf("]", ind_1);
	    			  str = s.substring(0, ind_1);
	    			  out.print(str);
	    			  
	    			  tmpl_name = s.substring(ind_1 + 5, ind_2);	    			  
	    			  tmpl = "";
    			  
	    			  len = s.length();
	    			  if (ind_2 + 1 < len) {
	    				  str = s.substring(ind_2 + 1, len);
	    			  }
	    			  else {
	    				  str = "";
	    			  }
	    		  }
	    		  else {
	    			  // Only lines without an opening tag reach %header replacement or
	    			  // templateMethod; a null header gives an empty replacement.
	    			  if (s.contains("%header")) {
		    			  out.println(header != null ? s.replace("%header", header) : s.replace("%header", ""));	    			  		    			  
		    		  }
		    		  else {
		    			  templateMethod(s, out);
		    		  }	    			  
	    		  }
    		  }
    		  else {
    			  if (s.contains("[/qms]")) {    				  
    				  // Inside a block, the text before [/qms] completes the body, and 6 is the
    				  // tag's length, so any text after the tag is handled as a new line.
    				  ind_1 = s.indexOf("[/qms]");
	    			  str = s.substring(0, ind_1);
	    			  tmpl += str;

	    			  TemplateProcess(tmpl_name, tmpl, out);
	    				    			  
	    			  tmpl_name = null;
	    			  len = s.length();
	    			  if (ind_1 + 6 < len) {
	    				  str = s.substring(ind_1 + 6, len);
	    			  }
	    			  else {
	    				  str = "";
	    			  }	    			  
	    		  }
	    		  else {
	    			  tmpl += s;
	    		  }
    		  }
    		
    		  // the rest of the line after a tag is processed as a new line
    		  if (str.length() > 0) {
    			  s = str;
    		  }
    		  else {
    			  // A newline is added only at the real end of a source line: it is printed
    			  // outside a block and appended as CRLF inside one. A line split by tags gets no
    			  // newline until its last piece.
    			  if (tmpl_name == null) {
    				  out.println("");
    			  }
    			  else {
    				  tmpl += "\r\n";
    			  }   			  
    			  s = inBuf.readLine();
    		  }    		  
	      }
	    }
	    catch (FileNotFoundException e) {
	    	// Read errors are written into the output itself instead of being thrown.
	    	out.println("File '" + filename + "' was not found or could not be opened");
	    }
	    catch (IOException e) {	   
	    	out.println("Error reading from file'" + filename + "'");
	    }
	    finally {
	    	out.flush();
	    	out.close();
	    }
	}

	
	public abstract void ShowResponse(RequestVariable vtype, HttpServletResponse response) throws IOException,CyberixException;

	
	public void ParseParams(HttpServletRequest request) throws CyberixException
	{
		// With a null request, every subclass field keeps its current value.
		if (request == null) {
			return;
		}
		
		String param_name, param_value;
		
		Map<String, String[]> map = request.getParameterMap();

		Set<String> keys = map.keySet();
		for (Iterator<String>it = keys.iterator(); it.hasNext();) {
			param_name = it.next();
			String [] values = map.get(param_name);
			
			// A single value means one setParamValue call. Several values mean one call per value
			// in array order, so a subclass that stores them in one field keeps the last.
			if (values.length == 1) {
				param_value = values[0];
				if (param_value.length() == 0) {
					setParamValue(param_name, "");					
				}
				else {
					setParamValue(param_name, param_value);
				}
			}
			else {
				for (int i = 0; i < values.length; i++) {
					param_value = values[i];
					setParamValue(param_name, param_value);
				}
			}
		}				
	}	


	public void setHeader(String header)
	{
		this.header = header;
	}
	
}
