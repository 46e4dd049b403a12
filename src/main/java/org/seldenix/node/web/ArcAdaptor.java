/*
 * Serves GET requests under /arc by decompressing a single gzip member that starts at a byte
 * offset within a locally stored file. processFile opens the file through the FileGroup, positions
 * it at the offset parameter and feeds it through OpenFileInputStream into a GZIPInputStream. With
 * contentonly=true it first reads a mime token from the decompressed header text with readMime,
 * then skips to the end of the header block with movePastHeaders, sets that type and streams only
 * the rest. Otherwise the whole decompressed member is streamed. readMime must run before
 * movePastHeaders because both consume the same stream in order.
 */
package org.seldenix.node.web;

import com.sun.grizzly.tcp.http11.GrizzlyOutputStream;
import com.sun.grizzly.tcp.http11.GrizzlyRequest;
import com.sun.grizzly.tcp.http11.GrizzlyResponse;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.zip.GZIPInputStream;

import javax.servlet.http.HttpServletResponse;

import org.seldenix.node.communication.security.IpAddressValidator;
import org.seldenix.node.storage.FileGroup;
import org.seldenix.node.storage.OpenFile;
import org.seldenix.node.storage.PathInfo;

public class ArcAdaptor
	extends AbstractSwapAdaptor {

	public ArcAdaptor(SwapConnector connector, IpAddressValidator validator)
	{
		super(connector,validator);
	}

	@Override
	public String getPrefix() {
		return "/arc";
	}

	@Override
	public boolean isMethodSupported(String method)
	{
		return "GET".equals(method);
	}

	@Override
	public void processFile(GrizzlyRequest request, GrizzlyResponse response,
			FileGroup group, PathInfo path) {
		// check the parameters
		long offset = getParameter(request,"offset",0);
		// Any value other than a case-insensitive "true" gives false; the offset above falls back
		// to 0 when it is missing, negative or not an int.
		boolean extractFile= getParameter(request,"contentonly",false);
		WebLogger.LOG.trace("Arc retrieval, offset: " + offset +" contentOnly: " + extractFile);
		long fileSize = path.getSize();

		// An offset equal to the file size passes this check.
		if( offset > fileSize ) {
			WebLogger.LOG.trace("Send 503 on " + path);
			response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE,"Illegal offset or length");
			return;
		}

		OpenFile file = null;
		try {
			file = group.openFile(path.getPath(), "r");
			file.position(offset);

			// only the gzip member at the offset (Java 7+ reads on into the next members)
			GZIPInputStream gzi = new GZIPInputStream(new OpenFileInputStream(file)) {
				@Override
				public int read(byte[] b, int off, int len) throws IOException {
					// inf is the Inflater inherited from InflaterInputStream; once it reports the
					// end of the member, every later read returns -1.
					return inf.finished() ? -1 : super.read(b, off, len);
				}
			};
			DataInputStream dis = new DataInputStream(gzi);
			GrizzlyOutputStream out = response.getOutputStream();
			if( extractFile )
			{
				String mime = readMime(dis);
				WebLogger.LOG.trace("Found mime " + mime);
				movePastHeaders(dis);
				response.setContentType(mime);
			}

			int read = 0;
			byte [] buffer = new byte[4096];
			while( (read = dis.read(buffer)) != -1 ) {
				out.write(buffer,0,read);
			}
			file.close(false);

			out.close();
		} catch (IOException e) {
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error reading file");
			WebLogger.LOG.error("Error opening " + path, e);
			if( file != null ) file.close(false);
		}
	}

	/**
	 * Reads lines until it meets an empty one; a line terminator is any char that "." does not
	 * match, and after each one the following byte is dropped unread. Example:
	 * "A\r\nB\r\n\r\nbody": 'A' moves to state 1, '\r' returns to state 0 and drops '\n', B does
	 * the same, then '\r' in state 0 drops '\n' and ends, so the next read gives 'b'.
	 */
	private void movePastHeaders(DataInputStream dis) throws IOException {
		// search for \n\r\n
		int state = 0;
		while( true )
		{
			byte cch = dis.readByte();
			String ch = String.valueOf((char)cch);

			switch(state)
			{
			case 0:
				if( ch.matches("."))
				{
					state ++;
				}
				else
				{
					cch = dis.readByte();
					state =2;
				}
				break;
			case 1:
				if (ch.matches(".")) {
					// no change
				} else {
					state = 0;
					cch = dis.readByte();
				}
				break;
			default:
				break;
			}

			if( state == 2)
			{
				break;
			}

		}
	}

	/**
	 * Returns the fourth whitespace-separated token. States 0, 2 and 4 skip a token up to its
	 * whitespace, 1 and 3 wait for the next token, 5 appends and enters 6, and 6 appends until
	 * whitespace. Example: "u a b text/html 9" gives text/html. Reading stops just after the
	 * whitespace that follows the token.
	 */
	private String readMime(DataInputStream dis) throws IOException
	{
		// move past the Version
		int state = 0;
		// get the first instance
		StringBuilder sb = new StringBuilder();

		while( true )
		{
			byte cch = dis.readByte();
			String ch = String.valueOf((char)cch);

			// do a little state machine
			switch( state )
			{
			case 0:
			case 2:
			case 4:
				// if we have whitespace this is the end of the block
				if( ch.matches("\\s")) {
					state ++;
				}
				break;
			case 1:
			case 3:
			case 5:
				// when we read in the block, we tack it on
				if( state == 5 ) {
					sb.append(ch);
				}

				// keep reading until whitespace
				if( ch.matches("\\s")) {
				} else {
					state ++;
				}
				break;
			case 6:
				// read in as many non-whitespace characters as possible
				if (ch.matches("\\s")) {
					state++;
				} else {
					sb.append(ch);
				}
				break;
			}
			if( state == 7)
			{
				break;
			}

		}

		return sb.toString();
	}




	/**
	 * Adapts an OpenFile to InputStream, reading from and advancing the file's own position.
	 */
	class OpenFileInputStream
		extends InputStream {

		private OpenFile of;


		public OpenFileInputStream(OpenFile of) {
			super();
			this.of = of;
		}


		/* (non-Javadoc)
		 * @see java.io.InputStream#read()
		 */
		@Override
		public int read() throws IOException {
			byte [] b = new byte[1];
			if( read(b) == -1 )
			{
				return -1;
			}
			// Masks to 0..255 so a data byte of 0xFF is not taken for -1.
			return b[0] & 0xFF;
		}

		/* (non-Javadoc)
		 * @see java.io.InputStream#skip(long)
		 */
		@Override
		public long skip(long n) throws IOException {

			long start = of.position();
			of.position(start+n);
			// Returns the distance actually moved, measured from the file's position after the
			// move.
			return of.position() - start;
		}

		/* (non-Javadoc)
		 * @see java.io.InputStream#close()
		 */
		@Override
		public void close() throws IOException {
			of.close(false);
		}

		/* (non-Javadoc)
		 * @see java.io.InputStream#markSupported()
		 */
		@Override
		public boolean markSupported() {
			return false;
		}

		/* (non-Javadoc)
		 * @see java.io.InputStream#read(byte[])
		 */
		@Override
		public int read(byte[] b) throws IOException {
			return read(b,0,b.length);
		}

		/* (non-Javadoc)
		 * @see java.io.InputStream#read(byte[], int, int)
		 */
		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			// Wraps the whole array but limits the window to off..off+len, so the OpenFile fills
			// only that range; its return value is passed through unchanged.
			ByteBuffer dst = ByteBuffer.wrap(b);
			dst.position(off);
			dst.limit(dst.position()+len);
			return of.read(dst);
		}


	}




}
