/*
 * Serves files of local file groups under a prefix chosen at construction, answering GET with
 * content, HEAD with headers only, and DELETE by removing a path locally and on peers. The base
 * class routes file paths to processFile and directory paths to processDirectory; processFile
 * sends DELETE on to processDirectory so both kinds go through the same checks. A byte range comes
 * from the offset and length parameters, validated in sendHeader. sendFile calls sendHeader first
 * and then writes the body.
 */
package org.seldenix.node.web;

import com.sun.grizzly.tcp.http11.GrizzlyOutputStream;
import com.sun.grizzly.tcp.http11.GrizzlyRequest;
import com.sun.grizzly.tcp.http11.GrizzlyResponse;

import java.io.IOException;
import java.nio.ByteBuffer;

import javax.servlet.http.HttpServletResponse;

import org.seldenix.node.communication.security.IpAddressValidator;
import org.seldenix.node.storage.FileGroup;
import org.seldenix.node.storage.OpenFile;
import org.seldenix.node.storage.PathInfo;

public class GetAdapter
	extends AbstractSwapAdaptor {

	private static final int BUFFER_SIZE = 1024 * 32;

	private String prefix;

	public GetAdapter(SwapConnector connector, String prefix, IpAddressValidator validator)
	{
		super(connector,validator);
		this.prefix = prefix;
	}

	@Override
	public void processDirectory(GrizzlyRequest request,
			GrizzlyResponse response, FileGroup group, PathInfo path) {

		// delete files
		if( "DELETE".equals(request.getMethod()) ) {
			// Paths held on another node are redirected there with the original query string,
			// through the base class sendRedirect.
			if( group.isLocalPath(path.getPath()))
			{
				// Deletion goes ahead only on an active group; afterwards it is broadcast so peers
				// drop the path too.
				if (group.isActive()) {
					WebLogger.LOG.trace("return 200, performing delete on "
							+ path);
					group.removePath(path.getPath());
					getConnector().broadcastDelete(group, path.getPath());
				} else {
					// peers are not online
					WebLogger.LOG.trace("Sending 503, peers not online");
					response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE,"File group peers are not online");
				}
			} else {
				// redirect to remote path
				String redirect;
				if (request.getQueryString() != null
						&& request.getQueryString().length() > 0) {
					redirect = encodedRequestURI(request) + "?"
							+ request.getQueryString();
				} else {
					redirect = encodedRequestURI(request);
				}
				sendRedirect(group,path.getPath(),response,redirect);
			}

		} else {
			WebLogger.LOG.trace("returning unsupported on directory" + request.getMethod() + path);
			response.setStatus(HttpServletResponse.SC_FORBIDDEN, "unsupported method");
		}
	}

	@Override
	public void processFile(GrizzlyRequest request, GrizzlyResponse response, FileGroup group, PathInfo path) {
		if( "GET".equals(request.getMethod())) {
			sendFile(request,response,group,path);
		} else if( "HEAD".equals(request.getMethod())) {
			sendHeader(request,response,group,path);
		} else if( "DELETE".equals(request.getMethod())) {
			WebLogger.LOG.trace("Deleting file: " + path);
			// as a directory: only on an active group, also on the peers
			processDirectory(request,response,group,path);
		}
	}


	private void sendHeader(GrizzlyRequest request, GrizzlyResponse response, FileGroup group, PathInfo path) {
		// Both parameters fall back to 0 when missing, negative or not an int; a length of 0 means
		// up to the end of the file.
		long offset = getParameter(request,"offset",0);
		long length = getParameter(request,"length",0);
		long fileSize = path.getSize();

		// Example with fileSize 100: offset 90 and length 20 give 110, so 503; offset 40 and
		// length 0 pass, and length becomes 60.
		if( offset + length > fileSize || offset > fileSize ) {
			WebLogger.LOG.trace("Send 503 on " + path);
			response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE,"Illegal offset or length");
			return;
		}

		if( length == 0 ) {
			length = fileSize - offset;
		}

		response.setContentLengthLong(length);
		response.setDateHeader("Last-Modified", path.getModDate());

		WebLogger.LOG.trace("Send header " + path + " offset: " + offset +" length " + length);

		// get and set the mime type
		response.setContentType(group.getMimeType(path.getPath()));
	}

	private void sendFile(GrizzlyRequest request, GrizzlyResponse response,FileGroup group, PathInfo path)
	{
		sendHeader(request,response,group,path);
		// check the parameters
		long offset = getParameter(request,"offset",0);
		long length = getParameter(request,"length",0);
		long fileSize = path.getSize();

		// Same check as in sendHeader, which has already set the 503 status, so nothing more is
		// sent here.
		if( offset + length > fileSize || offset > fileSize ) {
			return;
		}

		if( length == 0 ) {
			length = fileSize - offset;
		}


		OpenFile openFile = null;
		try {
			openFile = group.openFile(path.getPath(), "r");
			openFile.position(offset);
			GrizzlyOutputStream out = response.getOutputStream();

			int read = 0;
			long totalRead = 0;
			ByteBuffer buffer = ByteBuffer.wrap(new byte[BUFFER_SIZE]);
			// Each read is capped at the bytes still owed, so for length 40000 the caps are 32768
			// then 7232; the int cast holds because the cap never exceeds BUFFER_SIZE.
			int limit = (int) (length > BUFFER_SIZE ? BUFFER_SIZE : length);
			buffer.limit(limit);
			while( ( read = openFile.read(buffer)) !=-1 && limit > 0) {
				totalRead += read;
				out.write(buffer.array(),0,read);
				// clear resets position and limit before the next cap is set, so each read fills
				// from index 0.
				buffer.clear();
				limit = (int) (length - totalRead > BUFFER_SIZE ? BUFFER_SIZE : length - totalRead);
				buffer.limit(limit);
			}
			openFile.close(false);

			out.close();
		} catch (IOException e) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error reading file");
			WebLogger.LOG.error("Error opening " + path, e);
			if( openFile != null ) openFile.close(false);
		}
	}

	@Override
	public String getPrefix() {
		return prefix;
	}

	@Override
	public boolean isMethodSupported(String method) {
		return "GET".equals(method) || "DELETE".equals(method) || "HEAD".equals(method);
	}

}
