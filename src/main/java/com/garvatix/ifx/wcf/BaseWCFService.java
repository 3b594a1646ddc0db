package com.garvatix.ifx.wcf;

import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.garvatix.ifx.controller.Controller;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.cityindex.ksoap2.SoapEnvelope;
import org.cityindex.ksoap2.serialization.SoapObject;
import org.cityindex.ksoap2.serialization.SoapPrimitive;
import org.cityindex.ksoap2.transport.HttpTransportSE;
import org.cityindex.ksoap2.transport.HttpsTransportSE;
import org.cityindex.ksoap2.transport.Transport;

/**
 * This class is responsible for executing web service method and converting 
 * SOAP response to Java objects.
 *
 */
class BaseWCFService {

	/**
	 * Interface to be implement to get result of succeful SOAP response.
	 */
	interface IWcfMethod {
		ExtendedSoapSerializationEnvelope CreateSoapEnvelope();
		Object ProcessResult(ExtendedSoapSerializationEnvelope envelope, Object result);
	}

	protected String url = "";  // Web service URL.
	private int timeOut = 60000; // web service Timeout (milliseconds), it is when to timeout attempting to read from a connection.
	private boolean enableLogging = true; // Enable logging HTTP request and responses.
	
	/**
	 * This is a constructor of class, it prepares web service URL and timeout.
	 * Logging is enabled only for debuggable builds.
	 * @param url URL of web service.
	 * @param timeOut INT value for timeout to set up in milliseconds.
	 */
	BaseWCFService(String url, int timeOut) {
		this.url = url;
		this.timeOut = timeOut;
		// The debuggable flag replaces the field default of true, so request and response dumps
		// are logged only for debuggable builds.
		this.enableLogging = (Controller.getInstance().getApplication()
				.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}
	
	/**
	 * Returns new Transport object to use in calling web service.
	 * Returns HttpsTransportSE if URL is https, otherwise HttpTransportSE; throws IllegalArgumentException if URL is malformed.
	 * @return Transport object.
	 */
	private Transport createTransport() {
		Transport transport = null;
		try
		{
			URI uri = new URI(url);
			// Only the "https" scheme, in any case, gets the secure transport built from host,
			// port and path. Every other scheme gets the plain transport with the full URL string.
			if (uri.getScheme().equalsIgnoreCase("https"))
			{
				// URI.getPort returns -1 when the URL names no port, so a URL without an explicit
				// port uses 443.
				int port = uri.getPort() > 0 ? uri.getPort() : 443;
				transport = new HttpsTransportSE(uri.getHost(), port, uri.getPath(), timeOut);
			}
			else
			{
				transport = new HttpTransportSE(url, timeOut);
			}
		}
		catch (URISyntaxException e)
		{
			throw new IllegalArgumentException("Invalid web service URL: " + url, e);
		}
		return transport;
	}

	/**
	 * Create new envelope object for web service call.
	 * @return ExtendedSoapSerializationEnvelope
	 */
	ExtendedSoapSerializationEnvelope createEnvelope() {
		return new ExtendedSoapSerializationEnvelope(SoapEnvelope.VER12);
	}


	/**
	 * Calls web service with SOAP action.
	 * @param soapRequest SOAP action string.
	 * @param envelope current Envelop to send.
	 * @param transport Transport object. 
	 * @return Response object.
	 * @throws Exception 
	 */
	private List sendRequest(String soapRequest,
			ExtendedSoapSerializationEnvelope envelope, Transport transport) throws Exception {
		// execute reads the response from envelope.bodyIn after this call, not from the returned
		// list.
		return transport.call(soapRequest, envelope, null);
	}	
	
	/**
	 * Converts SOAP to Instance of user defined object.
	 * @param type Type of object to return.
	 * @param result response from web service call.
	 * @param propName Property name.
	 * @param envelope current Envelop is using.
	 * @return instance of object defined with type parameter.
	 */
	Object getResult(Class type, Object result, String propName,
			ExtendedSoapSerializationEnvelope envelope) {
		if (result == null)
			return null;
		// A primitive result matches only by its own name. A complex result is first searched for
		// a child named propName, then matched by its own name. Anything else gives null.
		if (result instanceof SoapPrimitive)
		{
			SoapPrimitive j = (SoapPrimitive) result;
			if ((j).getName().equals(propName))
			{
				return envelope.get(result, type);
			}
		}
		else
		{
		    // Any result that is not a SoapPrimitive is cast to SoapObject.
		    SoapObject j = (SoapObject) result;
		    if (j.hasProperty(propName))
		    {                            
				Object jj = j.getProperty(propName);                    
	
				if (jj == null)                
					return null;     
				
				return envelope.get(jj, type); 
		    }
		    else if (j.getName().equals(propName)) 
		    {
		    	return envelope.get(result, type);
		    }
		}
		return null;
	}

	/**
	 * Execute current WCF method and gets result.
	 * @param wcfMethod Interface for passing WCF service methods.
	 * @param method SOAP action to be used in calling web service.
	 * @return instance of object to return from current web service method.
	 * @throws Exception 
	 */
	protected Object execute(BaseWCFService.IWcfMethod wcfMethod, String method) throws Exception {

		//set transport
		Transport transport = createTransport();
		transport.debug = enableLogging;

		//create sope envelope
		ExtendedSoapSerializationEnvelope envelope = wcfMethod.CreateSoapEnvelope();

		Object result = null;

		// The finally block logs the dumps even when the call throws, so a failed exchange still
		// appears in the log.
		try {
			//call soap.
			sendRequest(method, envelope, transport);
		} finally {
			if (transport.debug) {
				if (transport.requestDump != null) {
					Log.i("requestDump", transport.requestDump);
				}
				if (transport.responseDump != null) {
					Log.i("responseDump", transport.responseDump);
				}
			}

		}
		result = envelope.bodyIn;
		
		// A fault in the body is thrown before ProcessResult runs, so implementations never
		// receive a SoapFault.
		if (result instanceof org.cityindex.ksoap2.SoapFault)					
		{
		    throw convertToException((org.cityindex.ksoap2.SoapFault)result, envelope);
		}
		
		//process result.
		result = wcfMethod.ProcessResult(envelope, result);
		
		return result;		
	}

	/**
	 * Converts SoapFault object to ClientErrorReference object.
	 * @param soapFault instance of SoapFault. 
	 * @param envelope instance of current using envelope.
	 * @return instance of ClientErrorReference, or a plain Exception with the fault string
	 */
	private Exception convertToException(org.cityindex.ksoap2.SoapFault soapFault, ExtendedSoapSerializationEnvelope envelope) {
		// Only the first child of the fault detail is examined. If it reads as a
		// ClientErrorReference, that object is returned. Otherwise errors are printed and a plain
		// Exception carrying the fault string is returned.
		if(soapFault.detail != null)
		{
			if(soapFault.detail.getChildCount()>0)
			{
				org.kxml2.kdom.Element e = (org.kxml2.kdom.Element)soapFault.detail.getChild(0);
				SoapObject obj;	         
				try {
					obj = envelope.GetExceptionDetail(e, "http://www.reuters.com/ns/2006/05/01/webservices/rkd/Faults_1", "ClientErrorReference");
					if(obj != null)
					{
						return new ClientErrorReference(obj, envelope);
					}
		        } catch (Exception ex) {
		            ex.printStackTrace();
		        }
			}
		}
		return new Exception(soapFault.faultstring);	
	}
}
