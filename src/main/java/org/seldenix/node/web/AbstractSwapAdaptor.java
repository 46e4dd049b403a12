package org.seldenix.node.web;

import com.sun.grizzly.tcp.http11.GrizzlyAdapter;
import com.sun.grizzly.tcp.http11.GrizzlyRequest;
import com.sun.grizzly.tcp.http11.GrizzlyResponse;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletResponse;

import org.seldenix.node.communication.security.IpAddressValidator;
import org.seldenix.node.storage.FileGroup;
import org.seldenix.node.storage.PathInfo;

/**
 * Base for HTTP adaptors mounted under a URI prefix. It checks the access list and the method,
 * resolves the file group and relative path, then dispatches on the path type. Subclasses override
 * the process handlers; the defaults answer 403 or 404.
 */
public abstract class AbstractSwapAdaptor extends
		GrizzlyAdapter {

	private SwapConnector connector;

	private IpAddressValidator validator;

	public AbstractSwapAdaptor(SwapConnector connector, IpAddressValidator validator) {
		this.connector = connector;
		this.validator = validator;
	}

	public abstract String getPrefix();

	public abstract boolean isMethodSupported(String method);

	protected SwapConnector getConnector()
	{
		return connector;
	}

	public final void service(GrizzlyRequest request,
			GrizzlyResponse response) {
		try {

			// Guarded so the parameter dump is only built when trace logging is on.
			if( WebLogger.LOG.isTraceEnabled() ) {
				StringBuilder sb  = new StringBuilder();
				sb.append("HTTP Request, Host: ").append(request.getRemoteHost());
				sb.append(" method: ").append(request.getMethod());
				sb.append(" decoded uri: ").append(request.getDecodedRequestURI());
				sb.append(" query string: ").append(request.getQueryString());
				sb.append(" params: ");
				for( Object o : request.getParameterMap().entrySet() )
				{
					@SuppressWarnings("unchecked")
					Map.Entry<String,String[]> e = (Map.Entry<String,String[]>)o;
					sb.append(" (").append(e.getKey()).append(",").append(Arrays.toString(e.getValue())).append(")");
				}
				WebLogger.LOG.trace(sb);
			}

			// The access list is checked before the method, so a blocked client gets 403 whatever
			// method it uses.
			if( !validator.addressAllowed(request.getRemoteHost()))
			{
				WebLogger.LOG.debug("ACL Blocking client " + request.getRemoteHost());
				response.setStatus(HttpServletResponse.SC_FORBIDDEN,"Denied by access list");
				return;
			}

			if( !isMethodSupported(request.getMethod())) {
				WebLogger.LOG.trace("unsupported request: "+request.getMethod());
				response.setStatus(HttpServletResponse.SC_NOT_FOUND,"unsupported method");
				return;
			}

			// strip the adaptor prefix
			String decodedURI = request.getDecodedRequestURI();
			// The request URI must begin with getPrefix(). Only the prefix's length is cut off;
			// the text itself is not compared.
			decodedURI = decodedURI.substring(getPrefix().length());

			// check the file group locally
			FileGroup fg = connector.getGroupForURI(decodedURI);
			// relPath is what follows the group path name, with slashes trimmed at both ends. For
			// a group path name of /grp, "/grp/a/b/" gives "a/b".
			if (fg != null)
			{
				// get the information from the file group
				String relPath = decodedURI.substring(fg.getPathName().length());

				// make sure no leading or trailing path slash
				while( relPath.startsWith("/")) relPath = relPath.substring(1);
				while( relPath.endsWith("/")) relPath = relPath.substring(0,relPath.length() - 1);

				WebLogger.LOG.trace("Processing path: " + relPath);
				// now check the type
				PathInfo info = fg.getPathInfo(relPath);
				// switch on the type as we implement each of these
				switch(info.getType())
				{
					// Any other type matches no case, and this method sets no status for it.
					case PathInfo.DIRECTORY:
						processDirectory(request,response,fg,info);
						break;
					case PathInfo.FILE:
						processFile(request,response,fg,info);
						break;
					case PathInfo.NOT_FOUND:
						processFileNotFound(request,response,fg,info);
						break;
					case PathInfo.NON_LOCAL_PATH: // file stored on a remote node
						// The redirect keeps the full request path, including the adaptor prefix,
						// and the query string, so the other node receives the same request.
						String redirect;
						if( request.getQueryString() != null && request.getQueryString().length() > 0 ) {
							redirect = encodedRequestURI(request) + "?" + request.getQueryString();
						}
						else
						{
							redirect = encodedRequestURI(request);
						}
						sendRedirect(fg,relPath,response,redirect);
				}
			}
			else {
				response.setStatus(HttpServletResponse.SC_NOT_FOUND,
						"No file group in path " + request.getDecodedRequestURI());
			}
		} finally {
			// all responses need to call finish
			try {
				// Runs on every path out of the try, including the early returns and any
				// exception.
				response.finishResponse();
			} catch (IOException ioe) {
				WebLogger.LOG.info("Error finishing response", ioe);
			}
		}

	}

	public void processFileNotFound(GrizzlyRequest request,
			GrizzlyResponse response, FileGroup group, PathInfo path) {
		WebLogger.LOG.trace("Send 404 on " + path);
		response.setStatus(HttpServletResponse.SC_NOT_FOUND,"No such file");
	}

	public void processFile(GrizzlyRequest request, GrizzlyResponse response,FileGroup group,PathInfo path)
	{
		//if the file is here, we do a 403 in the default case
		WebLogger.LOG.trace("default handler, Send 403 on " + path);
		response.setStatus(HttpServletResponse.SC_FORBIDDEN,"File access not allowed");
	}

	public void processDirectory(GrizzlyRequest request, GrizzlyResponse response,FileGroup group,PathInfo path)
	{
		//if the file is here, we do a 403 in the default case
		WebLogger.LOG.trace("default handler, Send 403 on " + path);
		response.setStatus(HttpServletResponse.SC_FORBIDDEN,"Directory listing not allowed");
	}

	/**
	 * No slice for the path gives 400. A slice with no known address gives 503. Otherwise a 301
	 * points to that node's host name with the given URI.
	 */
	protected void sendRedirect(FileGroup fg,String path,GrizzlyResponse response, String uri)
	{
		UUID slice = fg.getSliceForPath(path);
		if( slice == null )
		{
			WebLogger.LOG.trace("Send 400 on " + uri);
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST,"Malformed path");
			return;
		}
		InetAddress address = connector.getSliceAddress(slice);
		if( address != null)
		{
			WebLogger.LOG.trace("Send 301 to " + address.getHostName() + uri);
			response.setStatus(HttpServletResponse.SC_MOVED_PERMANENTLY,"Wrong node");
			//TODO fix for ports (if we change ports for testing)
			response.addHeader("Location","http://" + address.getHostName()+":8080"+uri);
		}
		else
		{
			WebLogger.LOG.trace("Send 503 on " + uri);
			response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE,"Remote node not known");
		}
	}

	/**
	 * The request URI for a Location header: the decoded path encoded again
	 *
	 * @param request the request
	 * @return the path of the request URI in encoded form
	 */
	static String encodedRequestURI(GrizzlyRequest request)
	{
		try {
			// The four-argument URI constructor (scheme, host, path, fragment) percent-encodes
			// characters not allowed in a path, and toASCIIString also encodes non-ASCII ones. A
			// path the constructor rejects surfaces as an unchecked IllegalArgumentException;
			// service still finishes the response.
			return new URI(null, null, request.getDecodedRequestURI(), null).toASCIIString();
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException(e);
		}
	}


//______________________________________________________________________________________________________
//					PARAMETER HANDLING
//______________________________________________________________________________________________________
	/**
	 * Get a boolean parameter
	 *
	 * @param request the request
	 * @param param the parameter name
	 * @param def the value used when the parameter is missing or empty
	 * @return the parameter value, or the default
	 */
	public final boolean getParameter(GrizzlyRequest request, String param, boolean def)
	{
		// Any non-empty value other than "true", in any letter case, parses as false.
		if( request.getParameter(param) == null || request.getParameter(param).equals("") )
		{
			return def;
		}
		else
		{
			return Boolean.parseBoolean(request.getParameter(param));
		}
	}

	/**
	 * gets a valid int from a parameter, returns a default value if one wasn't found
	 *
	 * @param request the request
	 * @param paramName the parameter name
	 * @param defaultValue the value used when no valid int was found
	 * @return the parameter value, or the default
	 */
	public final int getParameter(GrizzlyRequest request, String paramName, int defaultValue)
	{
		String value = request.getParameter(paramName);
		WebLogger.LOG.trace(" " + paramName + " value "+ value);
		// Negative values, non-numbers and values outside the int range fall back to the default.
		// For example, "-5" and "2147483648" both give defaultValue.
		if( isValidInt(value) ) {
			return Integer.parseInt(value);
		}
		return defaultValue;
	}

	/**
	 * Is the object a non-negative int
	 * @param val
	 * @return true if the object is an int that is zero or greater
	 */
	public final boolean isValidInt(Object val)
	{
		// Accepts any object and tests its toString form.
		if( val == null )
		{
			return false;
		}

		try
		{
			int i = Integer.parseInt(val.toString());
			return i >=0;
		}
		catch( NumberFormatException nfe)
		{
			return false;
		}
	}
}
