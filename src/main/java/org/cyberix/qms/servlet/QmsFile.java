/*
 * Copies a text file line by line to a writer, putting the stored header in place of any line that
 * contains the %header marker.
 */
package org.cyberix.qms.servlet;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.cyberix.qms.logger.LogWriter;
import org.cyberix.qms.servlet.common.RequestVariable;

public class QmsFile implements FileShower {

    private String header;

    public QmsFile() {

    }

    /**
     * Вывод файла в поток
     * @param filename
     * @param out
     */
	public void ShowFromFile(String filename, PrintWriter out)
	{
		try (FileReader fl=new FileReader(filename);
		 			BufferedReader buf=new BufferedReader(fl)) {
					String s;		
		 			
						
					 s=buf.readLine();		
					 while(s!=null)
					 {
                         // The whole line is replaced, not just the marker; with no header set, an
                         // empty line is written instead.
                         if(s.contains("%header")) {
                             out.println(header!=null?header:"");
                         } else {
                             out.println(s);
                         }
						 s=buf.readLine();
					 }

				}
			  		catch(FileNotFoundException ex)
			  		{
			  			// A missing or unreadable file is only logged, not thrown, so the output
			  			// simply ends early.
			  			LogWriter.qms.error(ex);
					}
			  		catch(IOException e)
			  		{
			  			LogWriter.qms.error(e);
			  		}
			  		finally
			  		{
			  			// The writer is flushed and closed even after a read error, so the caller
			  			// cannot write to it afterwards.
			  			out.flush();
			  			out.close();
			  		}


	}

	public void ShowResponse(RequestVariable rv,HttpServletResponse response) throws IOException {

	}

    @Override
    public void ParseParams(HttpServletRequest request) {
    }
    @Override
    public void setHeader(String s) {
        this.header = s;
    }
}
