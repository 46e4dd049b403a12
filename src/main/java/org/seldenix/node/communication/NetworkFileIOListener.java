/*
 * Callback contract for file-level messages: NetworkIOHandler calls each method on every
 * registered listener when a message of the matching type arrives, passing fields cast in order
 * from that message's content. Calls that name a file group and path, such as randomAccessOpen,
 * requestFileStream and transmitFileStream, also carry a numeric fid, while fileSegment,
 * requestFileSegment and closeFile carry only the fid. The nested Adaptor gives every method an
 * empty body, so a listener overrides just the events it handles.
 */
package org.seldenix.node.communication;

import java.nio.ByteBuffer;
import java.util.UUID;

import org.apache.mina.core.session.IoSession;
import org.seldenix.node.communication.protocol.MessageType;

/**
 * Callback interface for File IO events
 * 
 */

public interface NetworkFileIOListener {
	
	public void deleteImmediate(IoSession session, UUID fileGroup,
			String path);

	public void deletePath(IoSession session, UUID fileGroup, String path);

	/**
	 * reason and digest arrive as the second and third fields of a CLOSE_FILE record and are
	 * passed on unchanged.
	 */
	public void closeFile(IoSession session, long fid, MessageType.FinishType reason, String digest);

	/**
	 * The same ByteBuffer instance is handed to each listener in turn, so moving its position
	 * affects listeners called afterwards.
	 */
	public void fileSegment(IoSession session, long fid, long offset, ByteBuffer data);

	/**
	 * Takes an array of paths in one request; pathDetails replies for a single path with its
	 * result code, size and modification time.
	 */
	public void getPathDetails(IoSession session, UUID fileGroup,
			String[] pathname);

	public void listDirectory(IoSession session, UUID fileGroup, String pathname);

	/**
	 * Carries the directory name again together with its entries.
	 */
	public void listDirectoryResult(IoSession session, UUID fileGroup, String pathname, String[] pathnames);

	public void pathDetails(IoSession session, UUID fileGroup, String pathname,
			int result, long size, long lastModified);

	public void randomAccessOpen(IoSession session, UUID fileGroup, String pathname, long fid);

	/**
	 * size is an int here, whereas requestFileStream limits its length with a long maxLength.
	 */
	public void requestFileSegment(IoSession session, long fid, long offset, int size);

	public void requestFileStream(IoSession session, UUID fileGroup, String pathname, long fid, long offset, long maxLength);

	public void transmitFileStream(IoSession session, UUID fileGroup, String pathname, long fid);
	
	/* ++++++++++++++++++++++++++++ class Adaptor ++++++++++++++++++++++++++++ */
	/**
	 * Use this class if you only want to override a few methods.
	 */
	
	public static class Adaptor implements NetworkFileIOListener {
		
		/**
		 * Each body is empty; the trailing semicolons are empty declarations with no effect.
		 */
		public void deleteImmediate(IoSession session, UUID fileGroup, String path) {};

		public void deletePath(IoSession session, UUID fileGroup, String path) {};
		
		public void closeFile(IoSession session, long fid, MessageType.FinishType reason, String digest) {};
		
		public void fileSegment(IoSession session, long fid, long offset, ByteBuffer data) {};
				
		public void getPathDetails(IoSession session, UUID fileGroup, String[] pathname) {};
	 		
		public void listDirectory(IoSession session, UUID fileGroup, String pathname) {};
		
		public void listDirectoryResult(IoSession session, UUID fileGroup, String pathname, String[] pathnames) {};
		
		public void pathDetails(IoSession session, UUID fileGroup, String pathname, int result, long size, long lastModified) {};

		public void randomAccessOpen(IoSession session, UUID fileGroup, String pathname, long fid) {};
		
		public void requestFileSegment(IoSession session, long fid, long offset, int size) {};
		
		public void requestFileStream(IoSession session, UUID fileGroup, String pathname, long fid, long offset, long maxLength) {};

		public void transmitFileStream(IoSession session, UUID fileGroup, String pathname, long fid) {};
		
	}

}
