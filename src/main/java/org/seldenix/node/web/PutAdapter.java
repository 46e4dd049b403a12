package org.seldenix.node.web;

import com.sun.grizzly.http.HttpWorkerThread;
import com.sun.grizzly.tcp.http11.GrizzlyAdapter;
import com.sun.grizzly.tcp.http11.GrizzlyInputStream;
import com.sun.grizzly.tcp.http11.GrizzlyRequest;
import com.sun.grizzly.tcp.http11.GrizzlyResponse;
import com.sun.grizzly.util.SelectionKeyAttachment;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.UUID;

import javax.servlet.http.HttpServletResponse;

import org.seldenix.node.communication.security.IpAddressValidator;
import org.seldenix.node.storage.FileGroup;
import org.seldenix.node.storage.OpenFile;
import org.seldenix.node.storage.PathInfo;

/**
 * Adapter to read http PUT requests. Redirects requests depending on
 * knowledge about file slices. Reads files into the FileGroup.
 */
public class PutAdapter extends GrizzlyAdapter {
    private SwapConnector connector;

    private String prefix;

    private IpAddressValidator validator;

    /**
     * Initializes the http PUT request handler.
     *
     * @param connector FileGroup provider: discovers server for file slice.
     * @param prefix    servlet path.
     * @param validator access validator
     */
    public PutAdapter(SwapConnector connector, String prefix, IpAddressValidator validator) {
        this.connector = connector;
        this.prefix = prefix;
        this.validator = validator;
    }


    /**
     * Accepts PUT requests and either creates a file with content from the
     * request body, redirects to the node holding the file slice or responds
     * with an error status.
     */
    @Override
    public void service(GrizzlyRequest request, GrizzlyResponse response) {
        // The access check comes first, so a denied host gets 403 even for a wrong method or an
        // unknown group.
        if (!validator.addressAllowed(request.getRemoteHost())) {
            response.setStatus(HttpServletResponse.SC_FORBIDDEN, "Denied by access list");
            return;
        }
        String decodedURI = request.getDecodedRequestURI();

        // cut off servlet name here
        decodedURI = decodedURI.substring(prefix.length());

        // The method check runs after the servlet prefix is removed; any method other than PUT
        // gets 404.
        if (!request.getMethod().equals("PUT")) {
            WebLogger.LOG.trace("non-post request: " + request.getMethod());
            response.setStatus(HttpServletResponse.SC_NOT_FOUND, "non-post request");
            return;
        }

        FileGroup fg = connector.getGroupForURI(decodedURI);
        if (fg != null) {
            // Strips the group's path and then every leading and trailing slash. For group "/g",
            // "/g//a/b/" becomes "a/b". An empty result is the group root.
            String relPath = decodedURI.substring(fg.getPathName().length());
            while (relPath.startsWith("/"))
                relPath = relPath.substring(1);
            while (relPath.endsWith("/"))
                relPath = relPath.substring(0, relPath.length() - 1);

            WebLogger.LOG.trace("Processing path: " + relPath);

            // The ".." check runs before the file group ever sees the path. "a/../b" and "a\..\b"
            // both get 400, while "a..b" passes.
            if (hasParentSegment(relPath)) {
                WebLogger.LOG.trace("Send 400 on " + relPath);
                response.setStatus(HttpServletResponse.SC_BAD_REQUEST, "Malformed path");
                return;
            }

            // PUT never overwrites: only a NOT_FOUND path is written. Existing files and
            // directories are refused.
            switch (fg.getPathInfo(relPath).getType()) {
                case PathInfo.FILE:
                    // the path is known as local file
                    sendExistingFile(fg, relPath, response, relPath);
                    break;
                case PathInfo.DIRECTORY:
                    // the path is a local directory
                    sendDirectory(fg, relPath, response, relPath);
                    break;
                case PathInfo.NOT_FOUND:
                    // new file, store it locally
                    receiveFile(request, response, fg, relPath);
                    break;
                case PathInfo.NON_LOCAL_PATH:
                    // file slice is located at other node, redirect
                    sendRedirect(fg, relPath, response, AbstractSwapAdaptor.encodedRequestURI(request));
                    break;
            }
        } else {
            // no matching group
            response.setStatus(HttpServletResponse.SC_NOT_FOUND,
                    "No such group in path " + request.getDecodedRequestURI());
        }
    }

    /**
     * Tells whether a relative path contains a parent directory segment.
     *
     * @param path path relative to file group
     * @return true if any segment is ".."
     */
    private static boolean hasParentSegment(String path) {
        // Splits on both '/' and '\'. Empty segments from doubled slashes never match "..".
        for (String segment : path.split("[/\\\\]")) {
            if (segment.equals(".."))
                return true;
        }
        return false;
    }

    /**
     * Sends an error that the file already exists.
     *
     * @param fg
     * @param path
     * @param response
     * @param uri
     */
    private void sendExistingFile(FileGroup fg, String path, GrizzlyResponse response, String uri) {
        WebLogger.LOG.trace("Send 404 on " + uri);
        // An existing file is answered with 404 and stays unchanged.
        response.setStatus(HttpServletResponse.SC_NOT_FOUND, "File already exists");
    }

    /**
     * Sends an error that the file supplied is a directory and overwrite is not
     * allowed for directories.
     *
     * @param fg
     * @param path
     * @param response
     * @param uri
     */
    private void sendDirectory(FileGroup fg, String path, GrizzlyResponse response, String uri) {
        WebLogger.LOG.trace("Send 403 on " + uri);
        response.setStatus(HttpServletResponse.SC_FORBIDDEN, "Directory upload not allowed");
    }

    /**
     * Sends HTTP Redirect message to a request url if the file is served by
     * remote node.
     *
     * @param fg       file group of the path
     * @param path     path relative to file group
     * @param response HTTP response we are writing into
     * @param uri      request URI to redirect to
     */
    private void sendRedirect(FileGroup fg, String path, GrizzlyResponse response, String uri) {
        UUID slice = fg.getSliceForPath(path);
        // A path that maps to no slice is treated as malformed.
        if (slice == null) {
            WebLogger.LOG.trace("Send 400 on " + uri);
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST, "Malformed path");
            return;
        }

        InetAddress address = connector.getSliceAddress(slice);
        if (address != null) {
            WebLogger.LOG.trace("Send 302 to " + address.getHostName() + uri);
            response.setStatus(HttpServletResponse.SC_FOUND,
                    "Wrong node");
            response.addHeader("Location", "http://" + address.getHostName()
                    + ":8080" + uri);
        } else {
            // The slice exists but no node address is known for it.
            WebLogger.LOG.trace("Send 503 on " + uri);
            response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE,
                    "Remote node not known");
        }
    }


    /**
     * Saves file to the file group using input stream from the request. In case
     * of error the open file is closed as failed. Writes all data directly to
     * provided file group.
     *
     * @param request  HTTP request
     * @param response HTTP response
     * @param group    target file group
     * @param path     path relative to file group
     */
    private void receiveFile(GrizzlyRequest request, GrizzlyResponse response,
                             FileGroup group, String path) {
        WebLogger.LOG.trace("Receive file " + path);
        OpenFile openFile = null;
        try {
            // The file is opened before the client is acknowledged. An open failure then becomes
            // 500 before any body is read.
            openFile = group.openFile(path, "rw");
            response.sendAcknowledgement();

            GrizzlyInputStream in = request.getInputStream();
            byte b[] = new byte[1024 * 32];
            int read = 0;
            ByteBuffer wbuf = ByteBuffer.wrap(b);
            long lastXmit = System.currentTimeMillis();
            // 201 is set before the body is read. The catch block replaces it with 500 if any read
            // or write fails.
            response.setStatus(HttpServletResponse.SC_CREATED, "wrote new file " + path);
            response.setContentType("text/plain");
            long total = 0;
            while ((read = in.read(b)) != -1) {
                total += read;

                // refresh the connection timeout while data keeps arriving
                if (System.currentTimeMillis() - lastXmit > 1000 * 5) {
                    // Assumes the request runs on a Grizzly HttpWorkerThread, or the cast fails.
                    // The idle timeout is refreshed at most once per 5000 ms, so slow but steady
                    // uploads are not dropped.
                    HttpWorkerThread thread = (HttpWorkerThread) Thread.currentThread();
                    ((SelectionKeyAttachment) thread.getProcessorTask()
                            .getSelectionKey().attachment()).setTimeout(System.currentTimeMillis());
                    lastXmit = System.currentTimeMillis();
                }
                // The same array is reused. The limit covers only this read, so a 100-byte read
                // writes positions 0 to 99.
                wbuf.clear();
                wbuf.limit(read);

                openFile.write(wbuf);
            }
            in.close();
            // close(false) ends a successful write; the error path closes with true to mark the
            // file failed.
            openFile.close(false);
            WebLogger.LOG.trace("Closing writable file " + path + " size: " + total);
        } catch (IOException e) {
            response.setStatus(
                    HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error writing file " + e.getMessage());
            // log exception
            WebLogger.LOG.error("Error opening " + path, e);
            // openFile is still null if opening itself threw, so there is nothing to close.
            if (openFile != null)
                openFile.close(true);
        }

        try {
            // Runs on both the success and the error path so the status is always sent.
            response.finishResponse();
        } catch (IOException e) {
            WebLogger.LOG.error("Error writing response ", e);
        }
    }
}
