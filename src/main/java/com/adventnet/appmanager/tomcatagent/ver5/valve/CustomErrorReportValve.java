/*
 * Renders Tomcat error responses for the web client and turns security-filter rejections into
 * error pages or JSON, XML or text replies. report runs once an error status is set. If the
 * request carries an IAMSecurityException attribute, getIAMException walks its errors, writes a
 * debug log, records selected errors in the tracker error log and stores reply data as request
 * attributes. report then reads three of those attributes, and handleClientError either writes
 * them or forwards to an error JSP for 400, 403 and 404. Other statuses go to the inherited
 * report. Static lists and maps shared by every instance shape redirect URLs and decide which
 * parameter values reach the log.
 */
package com.adventnet.appmanager.tomcatagent.ver5.valve;

import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.appmanager.server.framework.confparser.PreConfMonitorXMLParser;
import com.adventnet.appmanager.util.AMSecurityUtil;
import com.adventnet.appmanager.util.APIResponseUtil;
import com.adventnet.appmanager.util.APMInsightCommonUtil;
import com.adventnet.appmanager.util.FormatUtil;
import com.adventnet.appmanager.util.UserUtil;
import com.adventnet.iam.security.AccessInfoLock;
import com.adventnet.iam.security.ActionRule;
import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.ParameterRule;
import com.adventnet.iam.security.RollingWindowThrottleRule;
import com.adventnet.iam.security.SecurityFilterProperties;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.security.ThrottleRule;
import com.adventnet.iam.security.URLRule;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.calvodex.metrack.util.TrackerErrorUtil;

import java.io.PrintWriter;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.realm.GenericPrincipal;
import org.apache.catalina.valves.ErrorReportValve;
import org.apache.coyote.ActionCode;
import org.apache.tomcat.util.http.RequestUtil;
import org.json.JSONArray;
import org.json.JSONObject;

public class CustomErrorReportValve extends ErrorReportValve {
	
    /**
     * Error codes that setErrorAttr sends back to the originating form with an exparam list; codes
     * outside this list get no redirect URL at all.
     */
    private static ArrayList<String> errorCodes_list = new ArrayList<String>(Arrays.asList("UNABLE_TO_PARSE_DATA_TYPE",
		      "DATATYPE_NOT_MATCHED",
		      "PATTERN_NOT_MATCHED",
		      "LESS_THAN_MIN_OCCURANCE",
		      "MORE_THAN_MAX_OCCURANCE",
		      "LESS_THAN_MIN_LENGTH",
		      "MORE_THAN_MAX_LENGTH",
		      "JSON_PARSE_ERROR",
		      "EXTRA_KEY_FOUND_IN_JSON",
		      "JSON_ARRAY_SIZE_OUT_OF_RANGE",
		      "EXTRA_PARAM_FOUND",
		      "FILE_SIZE_MORE_THAN_ALLOWED_SIZE",
		      "INVALID_FILE_EXTENSION"));
      /**
       * Built once at class load; getPreConfMonitorListSupported fills preConfMap, whose keys
       * setErrorAttr compares against the montype parameter when it picks the edit page.
       */
      private static PreConfMonitorXMLParser preConfParser = new PreConfMonitorXMLParser();        
      private static HashMap<String, String> preConfMap = preConfParser.getPreConfMonitorListSupported();
      /**
       * Maps a discovery type parameter to the restype value placed in the reload-host-discovery
       * redirect; types not listed here leave the redirect URL null.
       */
      private static HashMap<String, String> noConfTypes = new HashMap<String, String>();
      /**
       * Lower-case parameter names whose values constructSecurityErrorMessage may copy into the
       * tracker message; names are lower-cased before lookup, so "resourceId" also matches.
       */
      private static List<String> meTrackerParmList = new ArrayList<String>(Arrays.asList("haid", "haidvalue", "resourceid", "type", "port", "timeout", "version", "mode", "pollinterval",
		      "pollinginterval", "attributename", "snmpport", "jobname", "rightexp1", "rightexp2", "leftexp1", "leftexp2", "sub_button", "isfromresourcepage", "startdate", "enddate", 
		      "resourcetype", "creatorid", "vertical_id", "hashedalgorithm", "sortby", "credentialid", "settings", "oldtypetocheck", "toaddg"));

      static {
          noConfTypes.put("WEB:80", "WEB-server");
          noConfTypes.put("SAP:00", "SAP");
          noConfTypes.put("JMX1.2-MX4J-RMI:1099", "");
          noConfTypes.put("PHP:80", "PHP");
          noConfTypes.put("ORACLEAS:7200", "ORACLE-APP-server");
          noConfTypes.put("WLI:7001", "WEBLOGIC-Integration");
          noConfTypes.put("Generic WMI", "Generic WMI");
          noConfTypes.put("SAP-CCMS", "SAP-CCMS");
      }

	  /**
	   * Tomcat calls this after the request has been processed, so any attributes set by the
	   * security filter or by getIAMException are already on the request when it reads them.
	   */
	  protected void report (Request request, Response response, Throwable throwable) {
		try {
			int statusCode = response.getStatus();
			// Leaves at once for non-error statuses or when body bytes are already written;
			// setErrorReported succeeds for only one caller, so a second report on the same
			// response also stops here.
			if (statusCode < 400 || response.getContentWritten () > 0 || !response.setErrorReported ()) {
				return;
			}
			AtomicBoolean result = new AtomicBoolean (false);
			// Asks the connector whether the connection still accepts output; if it has been
			// closed or aborted, writing an error body would fail, so the method returns.
			response.getCoyoteResponse ().action (ActionCode.IS_IO_ALLOWED, result);
			if (!result.get ()) {
				return;
			}
			// The security filter stores its exception under the class name; its absence means the
			// error did not come from the filter, and only the attribute lookups below apply.
			IAMSecurityException ex = (IAMSecurityException) request.getAttribute (IAMSecurityException.class.getName ());
			if (ex != null) {
				SecurityFilterProperties filterProps = SecurityFilterProperties.getInstance (request.getContext ().getRealPath (""));
				// Resolves the URL rule and, through the rule's action parameter (for example a
				// "method" query value), the matching action rule, so the logged details and the
				// i18n or redirect choices can use that rule's settings.
				String waf_url = AMSecurityUtil.getRequestURIForURLRuleLookup (request, filterProps);
				URLRule urlRule = filterProps.getURLRule (waf_url);
				ActionRule actionRule = null;
				String operation_value = null;
				if (urlRule != null) {
		             String operation_param = urlRule.getActionParamName();
		             operation_value = (operation_param != null) ? request.getParameter(operation_param) : null;
		             actionRule = urlRule.getActionRule (request.getMethod (), operation_value);
				}
				getIAMException (request, response, actionRule, ex);
			}
			// These attributes are often filled by getIAMException just above in the same call, so
			// the order of the two blocks matters.
			JSONObject errorFromV3API = (JSONObject) request.getAttribute("errorFromV3api");
			JSONObject errorFromRecorder = (JSONObject) request.getAttribute("errorFromRecorder");
			String errorFromRestApi = (String) request.getAttribute("errorFromRestApi");
			// Only 400, 403 and 404 get the custom handling. Every other error status goes to
			// Tomcat's default report, which renders only an error not yet flagged as reported:
			// the flag set above is put back to pending first.
			if (statusCode == HttpServletResponse.SC_BAD_REQUEST || statusCode == HttpServletResponse.SC_FORBIDDEN || statusCode == HttpServletResponse.SC_NOT_FOUND) {
				handleClientError(request, response, errorFromV3API, errorFromRecorder, errorFromRestApi, statusCode);
 			}
			else {
				response.resetError();
				response.setError();
				super.report(request,response,throwable);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
   
	/**
	 * Chooses the body by priority: a V3 JSON error first, then a REST API string, then the
	 * recorder JSON. When none of the three is set, it forwards to a JSP chosen by status code.
	 */
	private void handleClientError(HttpServletRequest request,HttpServletResponse response,JSONObject errorFromV3API,JSONObject errorFromRecorder,String errorFromRestApi, int statusCode) throws Exception {
		 if(errorFromV3API == null && errorFromRecorder == null && errorFromRestApi == null){
       	         if(statusCode == HttpServletResponse.SC_BAD_REQUEST){
       		   // Forwarding uses the container's dispatcher, so the JSP renders the body with the
       		   // status already set; any other status reaching this method would produce no body.
       		   request.getRequestDispatcher("/jsp/formpages/resolve400Error.jsp").forward(request, response);
       	         }
                 else if(statusCode == HttpServletResponse.SC_FORBIDDEN){
       		   request.getRequestDispatcher("/jsp/formpages/AccessRestricted.jsp").forward(request, response);
                 }
                 else if(statusCode == HttpServletResponse.SC_NOT_FOUND){
       	           request.getRequestDispatcher("/jsp/formpages/Error404.jsp").forward(request, response);
                 }
       	}
       	else{
       		response.setCharacterEncoding("UTF-8");
       		// The writer is closed in the finally block, which commits the response, so nothing
       		// else can add to the body after this method.
       		PrintWriter pout = response.getWriter();
       		try {  
       			 if(errorFromV3API != null){
       	         response.setContentType("application/json");
       	         response.setCharacterEncoding("UTF-8");
       	         pout.println(errorFromV3API);
       			 }
       			 else{
       			  response.setCharacterEncoding("UTF-8");
       			  if(errorFromRestApi != null){
       			   // The XML choice rests only on the request URI containing "xml" in any case;
       			   // for example "/AppManager/xml/ListMonitors" gets text/xml, while any other
       			   // REST URI gets text/plain.
       			   if(request.getRequestURI().toLowerCase().contains("xml")){
       				response.setContentType("text/xml; charset=UTF-8");
       			   }else{
       			    response.setContentType("text/plain; charset=UTF-8");
       			   }
       			   pout.println(errorFromRestApi);
       			  }else{     			               				
       				  // Reached only when errorFromRecorder is the sole attribute set; no content
       				  // type is set on this path.
       				  pout.println(errorFromRecorder.toString());
       			  }
       			 }
       		}finally{  
         	        pout.close(); 
         	}
       	}
    } 
  
      /**
       * For each filter error it appends a numbered block to a log buffer, may write a tracker
       * entry and sets throttle attributes. It then sends the error to one reply channel by URL
       * type: recorder, REST servlet, V3 or V2 API, the JSON feed, or the monitor-form parameter
       * list. It finishes by calling setErrorAttr with the collected parameter names. Failures
       * inside one error's block are caught per iteration, so the remaining errors are still
       * processed.
       */
      private void getIAMException (HttpServletRequest request, HttpServletResponse response, ActionRule actionRule, IAMSecurityException ex) {
          try {
			        // Comma-joined i18n names of failing parameters for the form redirect, for
			        // example "Port,Timeout" for two errors that both fall into the last branch.
			        String allErrorParams = "";
      	                ArrayList<IAMSecurityException.ErrorInfo> errorList = ex.getErrorsList();
          	        if (errorList != null && errorList.size() != 0) {
                        StringBuilder sb = new StringBuilder ("Errors : " + errorList.size() + "\n----------------");
                        for (int err = 0; err < errorList.size(); err++) {
                      		try {
                       			IAMSecurityException.ErrorInfo error_info = errorList.get (err);
                                        String uri = getNormalizedRequestPath(request);                         
                                        String paramName = error_info.getParameterName();
                                        String errorCode = error_info.getErrorCode();
                                        sb.append ("\n" + (err+1) + ") ").append(getRequestDetailsToPrint(request));
                                        // The filter reports the input-stream pseudo parameter
                                        // under a fixed name; when an embedded parameter name
                                        // exists, it replaces that name so the log points at the
                                        // field inside the body.
                                        if (paramName != null && paramName.equals ("zoho-inputstream")) {
                      				paramName = (error_info.getEmbedParameterName() == null) ? paramName : error_info.getEmbedParameterName();
                      			}
                      			sb.append ("- Error code      : ").append (errorCode).append ("\n")
                      			.append ("- Parameter Name  : " + paramName + "\n");				
				        /**
                       		         * Print the parameter value only if the error is not caused due to extra parameter in the URL (extra parameter will be null).
                       		         * Note : We should not print the extra parameter value in the logs otherwise we might end up storing unwanted values in the logs
                       		         */
      	                                if (error_info.getParameterRule() != null) {
						// Secret rules print "~masked~" instead of the submitted value.
						sb.append ("- Parameter Value : " + (error_info.getParameterRule().isSecret() ? "~masked~" : request.getParameter(paramName)) + "\n");
      	                                }
      	                                if (errorCode != null && ("MORE_THAN_MAX_OCCURANCE".equalsIgnoreCase (errorCode) || "LESS_THAN_MIN_OCCURANCE".equalsIgnoreCase (errorCode))) {
      	                                	sb.append ("- No of Occurrence : ").append (error_info.getNoOfOccurance ()).append ("\n");
      	                                }
      	                                else if (errorCode != null && "INVALID_CSRF_TOKEN".equalsIgnoreCase (errorCode)) {
      					        sb.append ("- CSRF Token Status: ").append (request.getAttribute ("csrfStatus")).append("\n");
      				        }
                                        sb.append ("- Referrer        : " + error_info.getReferrer() + "\n");
                                        sb.append ("- Action Rule     : " + actionRule + "\n");
                                        sb.append ("- Parameter Rule  : " + error_info.getParameterRule() + "\n");
                                        if (error_info.getEmbedParameterRule() != null) {
                      				sb.append ("- Embeded Rule    : " + error_info.getEmbedParameterRule ());
                      			}
                        if (actionRule != null) {
                           sb.append ("- Operation Param : " + actionRule.getOperationParam () + " | ").append ("- Operation Value : " + actionRule.getOperationValue () + "\n");
                           sb.append(getCustomAttributesFromWAF(actionRule));
                        }
						// Writes a tracker entry except for an invalid or root URI, the downtime
						// scheduler servlet, an invalid code, CSRF failures, and unreadable input
						// streams under /arh/.
						if (SecurityUtil.isValid(request.getRequestURI ())
								&& !"/".equals (request.getRequestURI ().trim ())
								&& !"/servlet/DowntimeScheduler".equals (request.getRequestURI ().trim ())
								&& SecurityUtil.isValid(errorCode) && !"INVALID_CSRF_TOKEN".equalsIgnoreCase (errorCode) 
								&& !(uri.startsWith("/arh/") && "UNABLE_TO_READ_INPUTSTREAM".equalsIgnoreCase (errorCode))) {
									String errorMessage = constructSecurityErrorMessage(request, error_info);
							TrackerErrorUtil.insertorUpdateErrorLogDetails (errorMessage, "Security");
						}
				        try{
				        	/*
							 * code to be executed only for throttling.
							 */
				        	if(SecurityUtil.isValid(errorCode) && errorCode.endsWith("THROTTLES_LIMIT_EXCEEDED")){
				        		AccessInfoLock accessInfoLock = error_info.getAccessInfoLock();
				        		long accountLockedTime = accessInfoLock.getViolatedTimeInMillis();
				        		request.setAttribute("ThrottleAccountLockedTime", accountLockedTime);
				        		ThrottleRule throttleRule = accessInfoLock.getViolatedThrottle();
				        		if(throttleRule instanceof RollingWindowThrottleRule){
					        		RollingWindowThrottleRule rolling = (RollingWindowThrottleRule)throttleRule;
				        			long accountLockPeriod = rolling.getLockPeriod();
				        			long accountUnLockTime = accountLockedTime + accountLockPeriod;
				        			request.setAttribute("ThrottleAccountUnLockTime", accountUnLockTime);
				        		} 
				        		 // set the special attribute to print error message in resetPassword.do
				        		if("/resetPassword.do".equalsIgnoreCase(uri)){
				        			request.setAttribute("throttleErrorFromRestPassword", "true");
				        		}
				        	}
				        }
				        catch (Exception e) {
							e.printStackTrace();
				        }
				        /* Get the parameter to verify whether the request is coming from Recorder or not*/
				        String fromRecorder = request.getParameter("fromRecorder");
			            // A recorder request stores a JSON object with the error code and
			            // parameter name and returns right away. Only the first error is handled,
			            // and neither the debug log nor setErrorAttr runs on this path.
			            if("true".equalsIgnoreCase(fromRecorder)){
			            	JSONObject respText = new JSONObject();
			            	try {
				            	respText.put("errorMsg", error_info.getErrorCode());
				            	respText.put("params", paramName);
			            	} catch (Exception e) {
			          		  AMLog.debug("CustomErrorReportValve :: getIAMException() :: Secfilter | Exception while sending the response to the Recorder: "+e.getMessage());
			          		  e.printStackTrace();
			          	   }
			            	request.setAttribute("errorFromRecorder", respText);
			            	return;
			            }
                        
                        if(AMSecurityUtil.isRestAPIServletURL(getNormalizedRequestPath(request))){
                            
                        	// The REST reply is built only once, so only the first error of the
                        	// list shapes the message.
                        	if(request.getAttribute("errorFromRestApi") == null){
	                        	// The response code stays at this default unless the filter placed
	                        	// its own code in the request attribute; generateXML then formats
	                        	// the message for the caller.
	                        	String resp_code="4008",apiErrormsg="";
	                        	try{
	                        		String message=null;
		                        	// A filter-provided i18n key takes precedence and is filled
		                        	// with the parameter name and the HTTP method as arguments.
		                        	if(SecurityUtil.isValid(request.getAttribute("IAMSecurityException_api_i18nkey"))){
		                        		String i18NKey=(String)request.getAttribute("IAMSecurityException_api_i18nkey");
			                        	message = FormatUtil.getString(i18NKey,new String[]{paramName,request.getMethod()});
		                        	}
		                        	else{
		                        		message = getAPIErrorMessageResponse(error_info, request);
		                        	}
		                        	if(SecurityUtil.isValid(request.getAttribute("IAMSecurityException_api_responsecode"))){
		                        		resp_code=String.valueOf(request.getAttribute("IAMSecurityException_api_responsecode"));
		                        	}
			                        apiErrormsg = APIResponseUtil.generateXML(request, response, message, resp_code, true);
	                        	}
	                        	catch (Exception e) {
									AMLog.debug("Secfilter | Exception while constructing response to Rest API URL: "+uri+" due to"+e.getMessage());
									e.printStackTrace();
								}
	                        	request.setAttribute("errorFromRestApi", apiErrormsg);
                        	}
                        	
                        	
                        	}
						else if(AMSecurityUtil.isAPIV3(uri) || AMSecurityUtil.isRestAPIV2URL(uri)){
							// V3 and V2 API errors accumulate: each call appends one entry to the
							// shared "errors" array.
							setV3APIErrorResponse(error_info, request);
						}
                        
                        else if("/jsonfeed.do".equals(uri)){  
                    	    setJSONfeedErrorResponse(error_info, request);
                           } 
                        
                        // collect the i18n names of the failed parameters for the monitor pages
                        else {
                    		// Plain web requests collect the parameter's display name. The comma
                    		// is skipped only after the list's last index, whatever branch that
                    		// entry took.
                    		paramName = geti18N_paramName(paramName, actionRule, request);
                    		allErrorParams = allErrorParams + paramName;
                    		if( err != (errorList.size()-1) ){
                    			allErrorParams = allErrorParams + ","; 
                    		}
                        }
                      		} catch (Exception e) {
					e.printStackTrace();
				}
				   }

                        // The log is written only when the error list is non-empty; setErrorAttr
                        // below runs in either case.
                        AMLog.logFilterDebug (sb.append ("----------------").toString ());
          	        }
			setErrorAttr(request, allErrorParams, actionRule, ex);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
          }

        private static String getNormalizedRequestPath(HttpServletRequest request) {
		return RequestUtil.normalize(request.getRequestURI());
	}

        
	/**
	 * Stores a fixed localized warning under a localized key; the specific error is not included.
	 */
	private void setJSONfeedErrorResponse(IAMSecurityException.ErrorInfo error_info,HttpServletRequest request){
		try{
			JSONObject response_json = new JSONObject();
			response_json.put(FormatUtil.getString("webclient.topo.addnoderesult.message"), FormatUtil.getString("am.webclient.publishkey.jsonfeed.warning"));
			request.setAttribute("errorFromJSONfeed", response_json);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
		
       // Gets the i18n description of the parameter from the action rule
        private String geti18N_paramName(String paramName,ActionRule actionRule,HttpServletRequest request){
        	try{
        		String reqUrl = getNormalizedRequestPath(request);
        		String actionMethod = String.valueOf(request.getParameter("method"));
        		if(actionRule != null && (
            (reqUrl.contains("/updateScript.do") && "createscript".equals(actionMethod)) || 
            (reqUrl.contains("/updateScript.do") && "filemon".equals(actionMethod)) || 
            (reqUrl.contains("updateUrl.do") && "createUrlMonitor".equals(String.valueOf(request.getParameter("actionmethod")))) || 
            (reqUrl.contains("wsm.do") && "addMonitor".equals(actionMethod)) || 
            (reqUrl.contains("adminAction.do") && "configureHostDiscovery".equals(actionMethod)) || 
            (reqUrl.contains("CreateCustomApplicationForm.do") && "Custom-Application".equals(request.getParameter("type"))) || 
            (reqUrl.contains("WMIPerfCounters.do") && "createWMIPerfmonitor".equals(actionMethod)) ||
            (reqUrl.contains("/sap.do") && "createCCMSMonitors".equals(actionMethod)) ||
            (reqUrl.contains("monitorType.do") && "createType".equals(actionMethod)))){
            		ParameterRule param_rule = actionRule.getParameterRule(paramName);
					if (param_rule != null) {
						String paramDescription = param_rule.getCustomAttribute("description");
						if (paramDescription != null && !paramDescription.equals("")) {
							// For type "SAP:00" the generic port label is swapped for the
							// system-number label, since that form asks for a system number in the
							// port field.
							if ("SAP:00".equals(request.getParameter("type")) && "am.webclient.hostdiscovery.port".equals(paramDescription)) {
								paramDescription = "am.webclient.hostdiscovery.sap.systemnumber";
							}
							paramName = FormatUtil.getString(paramDescription);
						}
					}
                    		}
        	}
        	catch (Exception ex) {
				ex.printStackTrace();
			}
			return paramName;
        }

    	/**
    	 * API URLs are skipped here because their replies were already built. For form requests it
    	 * either builds one JSON error, when the action rule asks for JSON, or computes a URL back
    	 * to the form carrying exparam. The URL goes into errorFromV3api for the credential test
    	 * and into errorFromNewMonitorpage otherwise.
    	 */
    	private void setErrorAttr(HttpServletRequest request, String parametersEx, ActionRule acr, IAMSecurityException ex){
        		String normalizedReqURI = getNormalizedRequestPath(request);
        		if(!AMSecurityUtil.isAPIV3(normalizedReqURI) && !AMSecurityUtil.isRestAPIServletURL(getNormalizedRequestPath(request)) && !AMSecurityUtil.isRestAPIV2URL(normalizedReqURI)){
        			String actionMethod = String.valueOf(request.getParameter("method"));
        			String ref = ex.getReferrer();
        			String errorCode = ex.getErrorCode();
        			String redirectURL = null;
        			if(acr != null && "true".equals(acr.getCustomAttribute("json-error-response"))){
        				if(ex.getErrorsList() != null && !ex.getErrorsList().isEmpty()){
        					// Only the first error is sent, and its parameter name is included.
        					setV3APIErrorResponse(ex.getErrorsList().get(0), request, true);
        				}
        			}
        			else if(ref != null && errorCode != null && errorCodes_list.contains(errorCode)){
        				if(ref.contains("adminAction.do?method=reloadHostDiscoveryForm") || ref.contains("manageConfMons.do?method=createMonitor") || ref.contains("/updateScript.do?method=createscript") || ref.contains("/updateScript.do?method=filemon") 
        						|| ref.contains("/updateUrl.do?actionmethod=createUrlMonitor") || ref.contains("/wsm.do?method=addMonitor")){
        					// For example a referrer ending "/wsm.do?method=addMonitor" with names
        					// "Port" becomes that referrer plus "&exparam=Port"; the referrer
        					// already holds a query string, so "&" is correct.
        					redirectURL = ref + "&exparam=" + parametersEx;
        				}
        				else if((normalizedReqURI.contains("/adminAction.do") && "configureHostDiscovery".equals(actionMethod)) || (normalizedReqURI.contains("/CreateCustomApplicationForm.do") && "Custom-Application".equals(request.getParameter("type"))) || (normalizedReqURI.contains("/WMIPerfCounters.do") && "createWMIPerfmonitor".equals(actionMethod)) 
        						|| (normalizedReqURI.contains("/sap.do") && "createCCMSMonitors".equals(actionMethod))){
        					String type = request.getParameter("type");
        					if(type == null){
        						// Without a type no redirect can be built, so neither attribute is
        						// set.
        						return;
        					}
        					if(noConfTypes.containsKey(type)){
        						// For type "PHP:80" this yields
        						// "...&type=PHP:80&restype=PHP&haid=null&exparam=" followed by the
        						// names.
        						redirectURL = "/adminAction.do?method=reloadHostDiscoveryForm&type=" + type + "&restype=" + String.valueOf(noConfTypes.get(type)) + "&haid=null&exparam=" + parametersEx;
        					}
        				}
				else if(("/manageConfMons.do".equals(normalizedReqURI) && "updateMonitor".equals(actionMethod)) || (normalizedReqURI.equals("/testCredential.do") && "testCredentialForConfMonitors".equals(actionMethod))){
        					// An update coming from the edit form goes back to the edit page,
        					// using editPreConfMonitor when the monitor type is pre-configured;
        					// any other referrer is reused as is.
        					if(ref.contains("/manageConfMons.do") && ref.contains("method=updateMonitor")){
	        					String resourceid = request.getParameter("resourceid");
	        					String montype = request.getParameter("montype");
	        					redirectURL = "/manageConfMons.do?haid=null&method=editMonitor&resourceid=" + resourceid + "&type=" + montype;
	        					if(preConfMap.containsKey(montype)){
	        						redirectURL = "/manageConfMons.do?haid=null&method=editPreConfMonitor&resourceid=" + resourceid + "&type=" + montype;
	        					}
        					}
        					else{
        						redirectURL = ref;
        					}
        					redirectURL = redirectURL + "&exparam=" + parametersEx;
        				}
	        			else if(ref.contains("jsp/NewMonitorType.jsp")){
        					redirectURL = "jsp/NewMonitorType.jsp?exparam=" + parametersEx;
        				}
        				// The credential test is an asynchronous call, so the redirect is returned
        				// as JSON that handleClientError writes, rather than as a page attribute.
        				// redirectURL can still be null here when no branch matched.
        				if(normalizedReqURI.equals("/testCredential.do") && "testCredentialForConfMonitors".equals(actionMethod)){
        					try{
        						JSONObject return_response = new JSONObject();
        						return_response.put("redirect_url", redirectURL);
        						request.setAttribute("errorFromV3api", return_response);
        					}
        					catch (Exception e) {
								e.printStackTrace();
							}
        				}
        				else{
        					request.setAttribute("errorFromNewMonitorpage",redirectURL);
        				}
        			}
        		}
        }
	
	/**
	 * Builds one log line of "name:value, " pairs for each supported custom attribute that the
	 * action rule sets, for example "- Custom Attributes: a:1, b:2, ". It returns an empty string
	 * when there is no rule.
	 */
	private Object getCustomAttributesFromWAF(ActionRule actionRule) {	
		StringBuilder sb = new StringBuilder();
		if (actionRule != null) {
			Iterator<String> custom_attrs = AMSecurityUtil.getSupportedCustomAttr().iterator();
			sb.append("- Custom Attributes: ");
			while (custom_attrs.hasNext()) {
				String attr_name = custom_attrs.next();  // custom attr name
				if (actionRule.getCustomAttribute(attr_name) != null) {  // checking if attr has some value in action rule
					sb.append(attr_name + ":" + actionRule.getCustomAttribute(attr_name) +", ");
				}
			}
			sb.append("\n");
		}
		return sb.toString();
	}
    
	private void setV3APIErrorResponse(IAMSecurityException.ErrorInfo error_info,HttpServletRequest request){
		setV3APIErrorResponse(error_info, request ,false);
	}
	
	/**
	 * Adds one {message, code} entry, plus paramName when requested, to the errors array under
	 * errorFromV3api. The array is created on first use, so repeated calls build up one JSON body.
	 */
	private void setV3APIErrorResponse(IAMSecurityException.ErrorInfo error_info,HttpServletRequest request, boolean setAdditionalData){
    	try{
	    	String message = getAPIErrorMessageResponse(error_info, request);
	    	String parameterName = error_info.getParameterName();
    		JSONObject errorJo = (JSONObject)request.getAttribute("errorFromV3api");
	    	if(errorJo == null){
	    		errorJo = new JSONObject();
         	}
	    	if(!errorJo.has("errors")){
	    		JSONArray errorArr = new JSONArray();
	    		errorJo.put("errors", errorArr);
	    	}
	    	JSONArray errorArr = errorJo.getJSONArray("errors");
	    	JSONObject errorObj = new JSONObject();
	    	errorObj.put("message", message);
         	errorObj.put("code", error_info.getErrorCode());
         	if(setAdditionalData){
		      	errorObj.put("paramName", parameterName);
         	}
	    	errorArr.put(errorObj);
	    	request.setAttribute("errorFromV3api", errorJo);
        }
    	catch (Exception e) {
        		e.printStackTrace();
		}
    }
    
	/**
	 * Resolves a localized API message for one error. The argument order is fixed for the bundle
	 * placeholders: name, regex, data type, min and max occurrences, min and max length, array
	 * size. The default key is returned if anything throws before a message is set.
	 */
	private String getAPIErrorMessageResponse(IAMSecurityException.ErrorInfo error_info, HttpServletRequest request) {
    	String message = "webclient.api.security.UNKNOWN_SECURITY_ERROR";
    	String parameterName = null;
    	Object[] msgArgs = null;
    	try{
	    	ParameterRule rule = error_info.getParameterRule();
        	// An embedded rule describes the failing field inside a JSON or stream body, so its
        	// limits are reported in place of the outer parameter's.
        	if(error_info.getEmbedParameterRule() != null){
        		rule = error_info.getEmbedParameterRule();
        	}
	    	if(error_info.getParameterName() != null || rule != null){
				// The name comes from the error, then from the rule, then from an empty string, so
				// the argument array never holds a null name.
				parameterName = (error_info.getParameterName()==null ? (rule.getParamName()==null? "":rule.getParamName()):error_info.getParameterName());
				if(parameterName.equals("zoho-inputstream")){
					parameterName =(error_info.getEmbedParameterName() == null) ? parameterName : error_info.getEmbedParameterName();
				}
	   			String parameterRegex=rule==null?"":rule.getAllowedValueRegex();
	   			String paramDataType=rule==null?"":rule.getDataType();
	   			int minOccurences=rule==null?0:rule.getMinOccurrences();
	   			int maxOccurrences=rule==null?0:rule.getMaxOccurrences();
	   			int minLength=rule==null?0:rule.getMinLength();
	   			int maxLength=rule==null?0:rule.getMaxLength();
	   			String maxSize=rule==null?"":rule.getArraySize();
	   			msgArgs = new Object[]{parameterName,parameterRegex,paramDataType,minOccurences,maxOccurrences,minLength,maxLength,maxSize};
			}
	    	// The key is "webclient.api.security." plus the code, for example
	    	// "webclient.api.security.PATTERN_NOT_MATCHED".
	    	String errorMsgKey = "webclient.api.security." + error_info.getErrorCode();
	    	
	    	// Client user controller URLs get their own unauthenticated message
	    	if(("UNAUTHORISED").equals(error_info.getErrorCode())){	
	    		if(AMSecurityUtil.isRestAPIClientV3URL(getNormalizedRequestPath(request))) {
	    			errorMsgKey = "am.webclient.api.common.error.CLIENT_USER_UNAUTHENTICATED";
	    		}
	    		else {
	    			errorMsgKey = "am.webclient.api.common.error.API_USER_UNAUTHENTICATED";
	    		}
	    	}
	    	
	    	// A message placed by the filter in the request overrides any lookup.
	    	if(request.getAttribute("IAMSecurityException_apiV3_errorMessage") != null){
				message = String.valueOf(request.getAttribute("IAMSecurityException_apiV3_errorMessage"));
	   		}
   			else{
	    		
		    	if(msgArgs==null){
		    		message = FormatUtil.getString(errorMsgKey,"");
		    	}
		    	else{
		    		message = FormatUtil.getString(errorMsgKey,msgArgs);
		    	}
	    		
	    		
	    	}
			// When the lookup returns its own key, no bundle entry exists, and the generic "value
			// not allowed" message is used with the same arguments.
			if(message.equals(errorMsgKey)){
				message = FormatUtil.getString("webclient.api.security.INVALID_VALUE_NOT_ALLOWED",msgArgs);
			}
    	}
    	catch (Exception ex) {
			ex.printStackTrace();
		}		
		return message;
	}
    
    //Only for debugging purpose.
    //DONT ADD SENSITIVE DATA FOR MONITORINGPAGES
	private static String constructSecurityErrorMessage (HttpServletRequest request, IAMSecurityException.ErrorInfo error) {
		StringBuffer errorMessage = new StringBuffer ();
		errorMessage.append ("Security Error for ");
		try {
			String reqUri = getNormalizedRequestPath(request);
			String method = null;
			errorMessage.append ("Request URI: ").append (reqUri).append (" :: ");
			errorMessage.append ("Request Method: ").append (request.getMethod ()).append(" :: ");
	                errorMessage.append ("Request Scheme: ").append (request.getScheme ()).append(" :: ");
			if (request.getParameter ("method") != null) {
				method = request.getParameter ("method");
				errorMessage.append ("Method Name: ").append (method).append(" :: ");
			}
			if(request.getParameter ("methodCall") != null ){
				errorMessage.append ("Method Call Name: ").append (request.getParameter ("methodCall")).append(" :: ");
			}
    		if (request.getParameter ("actionMethod") != null) {
    			errorMessage.append ("Action Method Name: ").append (request.getParameter ("actionMethod")).append(" :: ");
    		} else if(request.getParameter ("actionmethod") != null){
				errorMessage.append ("Action Method Name: ").append(request.getParameter ("actionmethod")).append(" :: ");
			}
    		String errorCode = error.getErrorCode ();
			errorMessage.append ("Error code: ").append (errorCode).append (" :: ");
			if(error.getParameterName () != null){
				errorMessage.append ("Parameter Name: ").append (error.getParameterName ()).append (" :: ");
			}
			if (errorCode != null && ("MORE_THAN_MAX_OCCURANCE".equalsIgnoreCase (errorCode) || "LESS_THAN_MIN_OCCURANCE".equalsIgnoreCase (errorCode))) {
				errorMessage.append ("Occurrence Count: ").append (error.getNoOfOccurance ()).append(" :: ");
			}
			else if (errorCode != null && "INVALID_CSRF_TOKEN".equalsIgnoreCase (errorCode)) { 
				errorMessage.append ("CSRF Token Status: ").append (request.getAttribute ("csrfStatus")). append(" :: ");
			}
			if(errorCode != null && "MORE_THAN_MAX_LENGTH".equalsIgnoreCase (errorCode) && error.getParameterRule() != null 
					&& "String".equalsIgnoreCase(error.getParameterRule().getDataType()) && error.getParameterName() != null 
					&& request.getParameter(error.getParameterName()) != null) {
				// For string parameters that are too long, only the submitted length and the
				// configured maximum are logged, not the value.
				errorMessage.append ("Pram Length: ").append (request.getParameter(error.getParameterName()).length()). append(" :: ")
							.append ("Max Length Configured: ").append (error.getParameterRule().getMaxLength()).append(" :: ");
			}
    		errorMessage.append ("User roles : ").append (Arrays.toString (getUserRolesFromRequest(request)));
    		String paramName = error.getParameterName();
		// Agent endpoints under /arh/ get the agent type and version attached.
		if (SecurityUtil.isValid(reqUri) && reqUri.startsWith("/arh/")) {
			StringBuffer apmInsightAgentInfo = getApmInsightAgentInfo(request, reqUri);
			errorMessage.append(apmInsightAgentInfo);
		}
		if(SecurityUtil.isValid(method) && SecurityUtil.isValid(reqUri) && ("testCredentialForConfMonitors".equals(method)) 
				|| (reqUri.startsWith("/manageConfMons.do") && ("createMonitor".equals(method) || "updateMonitor".equals(method)))){
			String type = SecurityUtil.isValid(request.getParameter("montype")) ? request.getParameter("montype") : 
				SecurityUtil.isValid(request.getParameter("type")) ? request.getParameter("type"): "NoValue";
				errorMessage.append (" :: ").append("MontiorType: " + type);
		}
		if(("UNAUTHORISED").equals(errorCode)) {
			if(SecurityUtil.isValid(method) && SecurityUtil.isValid(reqUri) && (reqUri.startsWith("/MyPage.do")) && ("getWidget".equals(method)) 
					&& ("false".equals(request.getAttribute("isValidWidgetId")))) {
				String widgetid = SecurityUtil.isValid(request.getParameter("widgetid")) ? request.getParameter("widgetid") : "-1";
				errorMessage.append (" :: ").append("widgetid doesn't exist: "+widgetid);
			}
		}
		// The referrer is reduced to its page name and method value. For example
		// "/app/showresource.do?method=showDetails" logs "showresource.do" and "showDetails"; the
		// rest of the referrer is never written.
		if (errorCode != null && (reqUri.contains(".do") || reqUri.contains(".jsp") || reqUri.startsWith("/webclient/temp/null") || reqUri.startsWith("/webclient/temp/jfreechart"))){
			String referrer = error.getReferrer();
			errorMessage.append (" :: ").append ("Contains Referrer: " + (referrer != null));
			if (referrer != null) {
				try {
					Pattern pattern = Pattern.compile("([\\w\\d_])+(\\.jsp|\\.do)");
					Matcher matcher = pattern.matcher(referrer);
					if(matcher.find()) {
						errorMessage.append (" :: ").append ("Referrer : " + matcher.group());
					}
					Pattern methodPattern = Pattern.compile("(methodCall|method|actionmethod|actionMethod|action)=(\\w+)");
					Matcher methodMatcher = methodPattern.matcher(referrer);
					if(methodMatcher.find()) {
						errorMessage.append (" :: ").append("ReferrerMethod : " + methodMatcher.group(2));
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			 }
		  }
		// A value is logged only for listed parameter names whose rule is not secret.
		if(paramName != null && error.getParameterRule() != null && !error.getParameterRule().isSecret() && meTrackerParmList.contains(paramName.toLowerCase())){
			errorMessage.append (" :: ").append ("Parameter Value : " + request.getParameter(paramName));
		}
		else if(reqUri.equals("/applog/send_notification") && "deviceKey".equalsIgnoreCase(paramName)) {
			String pv = request.getParameter(paramName);
			// Device keys of 8 or more characters that are not all digits keep their first half,
			// up to 20 characters, and the rest becomes "*". For example, a 10-character key keeps
			// 5 characters plus 5 stars, and a 60-character key keeps 20 plus 40 stars. Shorter or
			// all-digit keys are printed unchanged.
			String mv = (pv != null && !pv.matches("\\d+") && pv.length() >= 8) ? (pv.substring(0, Math.min(pv.length()/2, 20)) + (pv.substring(Math.min(pv.length()/2, 20))).replaceAll(".", "*")) : pv;
			errorMessage.append (" :: ").append ("Parameter Value : " + mv);
		}
		if (reqUri.equals("/newDiscoveryAction.do") && "deviceName".equals(paramName) && errorCode != null && "PATTERN_NOT_MATCHED".equalsIgnoreCase(errorCode)) {
			String paramValue = request.getParameter(paramName);
			// Removes the leading run of allowed characters and keeps the rest, so "host_01 a"
			// logs " a", starting at the first disallowed character.
			String unmatchedchars = paramValue.replaceAll("^[\\p{L}\\p{N}\\-\\.\\_\\:\\[\\]]{1,1024}", "");
			errorMessage.append(" :: ").append("UnMatched Characters : " + unmatchedchars);
        }
		// For JSON-typed parameters, the template field that failed is named from the embedded
		// rule.
		if (SecurityUtil.isValid(error.getParameterRule()) && error.getParameterRule().getDataType() != null && error.getParameterRule().getDataType().startsWith ("JSON") 
				&& error.getEmbedParameterRule() != null && error.getEmbedParameterRule().getParamName() != null) {
				errorMessage.append (" :: ").append("Parameter Name in Template : " + error.getEmbedParameterRule().getParamName());
		}
	} catch (Exception ex) {
		ex.printStackTrace();
	}
		return errorMessage.toString ();
	}

	/**
	 * For /arh/connect, the agent info is read from the filtered JSON body's "agent_info" object.
	 * For other /arh/ paths, the agent is looked up by the numeric instance_id parameter. Any
	 * failure, such as a missing or non-numeric id, leaves the buffer empty or partly filled.
	 */
	private static StringBuffer getApmInsightAgentInfo(HttpServletRequest request, String reqUri) {
		StringBuffer apmInsightErrMsg = new StringBuffer();
		try {
			if(reqUri.startsWith("/arh/connect")) {
				SecurityRequestWrapper secReq = (SecurityRequestWrapper) request.getAttribute("com.adventnet.iam.security.SecurityRequestWrapper");
				String payloadStr = secReq.getFilteredStreamContent();
				ObjectMapper objMapper = new ObjectMapper();
				HashMap<String, Object> payload = objMapper.readValue(payloadStr, HashMap.class);
				if(!payload.isEmpty()) {
					HashMap<String,Object> agentInfo = (HashMap<String, Object>) payload.getOrDefault("agent_info",new HashMap<>());
					if(!agentInfo.isEmpty()) {
						apmInsightErrMsg.append (" :: ").append("Agent Type: " + agentInfo.getOrDefault("application.type",""));
						apmInsightErrMsg.append (" :: ").append("Agent Version: " + agentInfo.getOrDefault("agent.version", ""));
					}
				}
			}
			else {
                HashMap<String, Object> agentDetails = APMInsightCommonUtil.getAPMInsightAgentInfoByInsId(Long.parseLong(request.getParameter("instance_id")));
                apmInsightErrMsg.append (" :: ").append("Agent Type: " + agentDetails.getOrDefault("AgentType",""));
                apmInsightErrMsg.append (" :: ").append("Agent Version: " + agentDetails.getOrDefault("AgentVersion","").toString());
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		return apmInsightErrMsg;
	}

    /**
     * Formats the request's URI, normalized path, method, content type, query string with
     * sensitive values hidden, remote user and roles as the header of each logged error block.
     */
    public static String getRequestDetailsToPrint (HttpServletRequest request) {
		StringBuilder sb = new StringBuilder ();
		sb.append ("- Request URI     : \"" + request.getRequestURI () + "\" | Request Method : " + request.getMethod ()
				+ " | Content type : " + request.getContentType () + "\n");
		sb.append ("- Normalised URI  : \"" + getNormalizedRequestPath(request) + "\"\n");
		sb.append ("- Query String    : " + FormatUtil.hideSensitiveDataForLog(request.getQueryString ()) + "\n");
		sb.append ("- Request User    : " + request.getRemoteUser () + " | User roles : ");
		sb.append (Arrays.toString (getUserRolesFromRequest(request)));
		sb.append ("\n");
		return sb.toString ();
	}

    /**
     * Web client requests take roles from Tomcat's GenericPrincipal. REST, V2 and V3 API requests
     * take a single role from a valid API key. The result is null when neither source yields
     * roles.
     */
    public static String[] getUserRolesFromRequest (HttpServletRequest request) {
    	String uri = getNormalizedRequestPath(request);
    	boolean isRestAPI = AMSecurityUtil.isRestAPIServletURL(uri);
    	boolean isAPIV3 = AMSecurityUtil.isRestAPIV3URL(uri);
    	boolean isAPIV2 = AMSecurityUtil.isRestAPIV2URL(uri);
		String[] user_roles = null;
		if (!isRestAPI && !isAPIV3 && !isAPIV2) {
    		Principal principal = request.getUserPrincipal();
    		if (principal != null && (principal instanceof GenericPrincipal)) {
    			GenericPrincipal gp = (GenericPrincipal) principal;
    			user_roles = gp.getRoles ();
    		}
    	} else {
    		String apiKey = null;
    		if(isRestAPI){
        		// The REST servlet passes the key as the apikey parameter; V2 and V3 calls send it
        		// in the Authorization header, whose token prefix is stripped. A request attribute
        		// is the fallback when both are absent.
        		apiKey = request.getParameter("apikey");
    		}else{
    			apiKey = UserUtil.stripAuthTokenPrefix(request.getHeader("Authorization"));
    		}
    		if(apiKey == null && request.getAttribute("apikey") != null){
    			apiKey = String.valueOf(request.getAttribute("apikey"));
    		}
    		if(SecurityUtil.isValid(apiKey) && UserUtil.validateAPIKey(apiKey)) {
        		user_roles = new String[1];
        		user_roles[0] = UserUtil.getUserRoleForAPI(apiKey);
    		}
    	}
		return user_roles;
	}	

}
