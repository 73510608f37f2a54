/*
 * Tomcat access log valve that masks secrets in each formatted line before writing it. log runs
 * every regex in sensitiveKeyMap over the line and calls the parent to write it. It fires an
 * ACCESS_LOG event only when SIEMListener reports an access-log listener as added. The 'u' pattern
 * letter is served by UserElement, which prefers user names stored as request attributes.
 */
package org.apache.catalina.valves;

import com.adventnet.appmanager.logging.AMLog;
import com.adventnet.me.opmanager.service.tpiservice.listener.SIEMListener;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.CharArrayWriter;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;

public class APMAccessLogValve extends AccessLogValve {

    /**
     * Maps a regex to its String.replaceAll replacement. Because it is a HashMap, the patterns run
     * in no fixed order, and because it is public and static, any entry added to it applies on the
     * next log call.
     */
    public static HashMap<String, String> sensitiveKeyMap = new HashMap<>();

    static
    {
        sensitiveKeyMap.put("apikey=[a-f0-9]{32}", "apikey=****");
        sensitiveKeyMap.put("apiKey=[a-f0-9]{32}", "apiKey=****");
        sensitiveKeyMap.put("apikey=[a-zA-Z0-9]{35}", "apikey=****");

        sensitiveKeyMap.put("auth_token=[\\p{L}\\p{N}-_\\s]+", "auth_token=****");

        sensitiveKeyMap.put("reset_password_token=[A-Za-z0-9]{32}", "reset_password_token=****");

        sensitiveKeyMap.put("license.key=APMI_[A-Fa-f0-9]{64}", "license.key=****");
        sensitiveKeyMap.put("eeSyncKey=[A-Za-z0-9]{24}", "eeSyncKey=****");

        sensitiveKeyMap.put("custID=SERVER_[a-zA-Z0-9]{0,100}", "custID=****");
        sensitiveKeyMap.put("CUSTOMERID=SERVER_[a-zA-Z0-9]{0,100}", "CUSTOMERID=****");
        sensitiveKeyMap.put("deviceKey=SERVER_[a-zA-Z0-9]{0,100}", "deviceKey=****");

        sensitiveKeyMap.put("publishkey=[A-Za-z0-9]{32}", "publishkey=****");
        sensitiveKeyMap.put("dashboardPublishkey=[A-Za-z0-9]{32}", "dashboardPublishkey=****");
        sensitiveKeyMap.put("publishWidgetKey=[A-Za-z0-9]{32}", "publishWidgetKey=****");
        
        // Group 1 keeps the first 16 hex digits after HK_, so HK_ followed by 32 hex digits is
        // logged as those first 16 digits plus ****.
        sensitiveKeyMap.put("instance_id=HK_([A-Fa-f0-9]{16})[A-Fa-f0-9]{16}", "instance_id=HK_$1****");
    }

   
	/**
	 * Static, so listeners registered through the methods below receive lines from every valve
	 * instance.
	 */
	private static PropertyChangeSupport observerable = new PropertyChangeSupport(APMAccessLogValve.class);    
    public static void addPropertyChangeListener(PropertyChangeListener listener){
        observerable.addPropertyChangeListener(listener);
    }
    public static void removePropertyChangeListener(PropertyChangeListener listener){
        observerable.removePropertyChangeListener(listener);
    }


    @Override
    public void log(CharArrayWriter inputMsg){
    	
    	try{

	        Iterator<String> iter = sensitiveKeyMap.keySet().iterator();

	        while(iter.hasNext()){

	            String key = iter.next();

	            // The writer is read again on each pass, so each pattern sees the output of the
	            // previous one.
	            String input = inputMsg.toString();

	            input = input.replaceAll(key, sensitiveKeyMap.get(key));

	            // Reset followed by write replaces the buffer contents, so super.log receives the
	            // masked text. If a replacement throws, the line is still logged with whatever
	            // masking had already run.
	            inputMsg.reset();
	            inputMsg.write(input);
	        }

	    }catch(Exception e){
	        e.printStackTrace();
	    }

        super.log(inputMsg);
        try{
            if(SIEMListener.getInstance().isAccessLogListenerAdded()) {
                HashMap<String, String> msgMap = new HashMap<String, String>();
                msgMap.put("MESSAGE", inputMsg.toString());
                // Because the old value is null, PropertyChangeSupport always treats this as a
                // change.
                observerable.firePropertyChange("ACCESS_LOG", null, msgMap);
            }
        }catch(Throwable t){
            AMLog.logAddOnIntegration("APMAccessLogValve.log() | Exception occurred while sending access log to SIEM Listener : " + t.getMessage());
        }
    }
    
   
    /**
     * Custom implementation of AccessLogElement to get and display remote user name.
     */
    protected static class UserElement implements AccessLogElement {

        /**
         * Writes '-' when there is no request. Otherwise it writes the first of two request
         * attributes that is set, and if neither is set it defers to Tomcat's own UserElement.
         */
        public void addElement(CharArrayWriter buf, Date date, Request request, Response response, long time ) {
            try {
                if (request == null) {
                    buf.append('-');
                } else {
                	if(request.getAttribute("request.apm.usernameforaccesslogs")!=null) {
                		String userName= String.valueOf(request.getAttribute("request.apm.usernameforaccesslogs"));
                		if(userName!=null) {
                			escapeAndAppend(userName, buf); 
                		}else {
                			buf.append('-');                        
                		}
                		
                	}
                	else if(request.getAttribute("request.itom.username")!=null) {
                		String userName= String.valueOf(request.getAttribute("request.itom.username"));
                		if(userName!=null) {
                			escapeAndAppend(userName, buf); 
                		}
                	}else {
                		// The parent's protected nested UserElement can be reached here because
                		// this class sits in org.apache.catalina.valves.
                		new AbstractAccessLogValve.UserElement().addElement(buf, date, request, response, time);
                	}
                }
            }
            catch(Exception e) {
            	AMLog.debug("APMAccessLogValve :: UserElement.addElement() :: Exception - "+e.getMessage());
            	e.printStackTrace();
            }
        }
    }

    @Override
    protected AccessLogElement createAccessLogElement(char pattern) {

        // Only 'u' is replaced; every other pattern letter keeps the parent's element.
        switch (pattern) {
            case 'u':
                return new UserElement();
            default:
                return super.createAccessLogElement(pattern);
        }
    }
}
