/*
 * Gates page fragments by one user's permissions: TemplateProcess compares a section key with
 * fixed names and prints the template only when the matching UserInfo flag is set, while
 * templateMethod echoes its text unchanged.
 */
package org.cyberix.qms.servlet;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

import org.cyberix.qms.servlet.common.RequestVariable;
import org.cyberix.qms.servlet.common.UserInfo;

public class QmsDependsFile extends Statistic {

    private UserInfo user;

    /**
     * The user is fixed for the life of the object, and every permission check reads it.
     */
    public QmsDependsFile(UserInfo user)
	{
		this.user=user;
	}

	@Override
	public void ShowResponse(RequestVariable rv,HttpServletResponse response) throws IOException {


	}

	@Override
	protected void setParamValue(String rv,String s) {

	}

	@Override
	protected void TemplateProcess(String params, String template, PrintWriter out) {

        // compareTo returning zero means an exact string match; a key matching none of the
        // branches prints nothing, and a null key throws.
        if(params.compareTo("isViewDevice")==0)
        {
            if(user.isViewDevices())
                out.println(template);
        }
        else if(params.compareTo("isViewCastMc")==0)
        {
            if(user.isViewCastsMC())
                out.println(template);
        }
        else if(params.compareTo("isViewCastHls")==0)
        {
            if(user.isViewCastsHLS())
                out.println(template);
        }
        else if(params.compareTo("isViewCastHttp")==0)
        {
            if(user.isViewCastsHttp())
                out.println(template);
        }
        else if(params.compareTo("isViewCastRtp")==0)
        {
            if(user.isViewCastsRtp())
                out.println(template);
        }
        else if(params.compareTo("isViewGroup")==0)
        {
            if(user.isViewGroups())
                 out.println(template);
        }
        else if(params.compareTo("isViewApplications")==0)
        {
            if(user.isViewApplications())
                out.println(template);
        }
        else if(params.compareTo("admin")==0)
        {
           // The admin section shows if the user may either view users or work with dumps.
           if(user.isViewUsers() || user.isWorkDumps())
                out.println(template);
        }
        else if(params.compareTo("counters")==0)
        {
            if(user.isEditCounters())
                out.println(template);
        }

	}

	@Override
	protected void templateMethod(String params, PrintWriter out) {
		// Echoes the given text unconditionally, with no permission check.
		out.println(params);
	}
}
