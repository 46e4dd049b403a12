/*
 * Answers GET requests under a construction-time prefix with text/plain URLs that fetch files
 * through the /get path of the same host and port. For a directory, the public processDirectory
 * builds the URL prefix for that directory and hands off to the private overload. That overload
 * walks the group's listing recursively and writes one line per file, extending the prefix by each
 * subdirectory's name. For a file, processFile writes its single URL.
 */
package org.seldenix.node.web;

import com.sun.grizzly.tcp.http11.GrizzlyOutputStream;
import com.sun.grizzly.tcp.http11.GrizzlyRequest;
import com.sun.grizzly.tcp.http11.GrizzlyResponse;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

import org.seldenix.node.communication.security.IpAddressValidator;
import org.seldenix.node.storage.FileGroup;
import org.seldenix.node.storage.PathInfo;

public class ListAdapter extends AbstractSwapAdaptor {

	private String prefix;

	public ListAdapter(SwapConnector connector, String prefix, IpAddressValidator validator) {
		super(connector,validator);
		this.prefix = prefix;
	}

	@Override
	public String getPrefix() {
		return prefix;
	}

	@Override
	public boolean isMethodSupported(String method) {
		return "GET".equals(method);
	}

	@Override
	public void processDirectory(GrizzlyRequest request,
			GrizzlyResponse response, FileGroup fg, PathInfo path) {
		try {
			GrizzlyOutputStream out = response.getOutputStream();
			response.setContentType("text/plain");
			String urlPrefix = "http://" + request.getServerName() + ":" + request.getServerPort()+ "/get" + fg.getPathName() + "/" + path.getPath() + (path.getPath().length()> 0 ? "/" : "");

			// write out the Path
			// call function for the first layer
			processDirectory(out, urlPrefix, path, fg);

			out.close();

		} catch (IOException e) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error reading file");
			WebLogger.LOG.error("Error opening " + path.getPath(), e);


		}
	}

	/**
	 * Recursively writes one URL line for every file below the given path
	 */
	private void processDirectory(OutputStream out, String urlPrefix,
			PathInfo path, FileGroup fg)
			throws IOException {


		WebLogger.LOG.trace("Listing path " + path);
		for (String item : fg.listFiles(path.getPath())) {
			String childPath = path.getPath() + "/" + item;
			// get the path info
			PathInfo childInfo = fg.getPathInfo(childPath);
			WebLogger.LOG.trace("result path " + childPath + " type: "
					+ childInfo.getType());

			if (childInfo.getType() == PathInfo.FILE) {
				// plain file
				String outString = urlPrefix + item
						+ "\n";
				// getBytes encodes with the platform default charset.
				out.write(outString.getBytes());
			} else if (childInfo.getType() == PathInfo.DIRECTORY) {
				// directory
				processDirectory(out, urlPrefix + item + "/",
						childInfo, fg);
			} else {
				WebLogger.LOG.debug("Other file returned (not possible) "
						+ childPath);
			}
		}
	}

	@Override
	public void processFile(GrizzlyRequest request, GrizzlyResponse response, FileGroup group,PathInfo path) {
		WebLogger.LOG.trace("Send file " + path.getPath());
		response.setContentType("text/plain");

		String outString = "http://" + request.getServerName() + ":" + request.getServerPort()+ "/get" + group.getPathName() + "/" + path.getPath();

		try {
			GrizzlyOutputStream out = response.getOutputStream();
			// Unlike the listing lines, this single URL has no trailing newline.
			out.write(outString.getBytes());
			out.close();
		} catch (IOException e) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error reading file");
			WebLogger.LOG.error("Error opening " + path.getPath(), e);

		}

	}



}
