package org.seldenix.node.communication;

import java.util.UUID;

import org.apache.mina.core.session.IoSession;

/**
 * Callback interface for file group and partition membership
 * 
 */

public interface NetworkFileGroupListener {
	/**
	 * Create a new file group.  List of prefixes must be in the same order as list of slices.
	 * @param session The MINA session from which the config came
	 * @param partition Partition
	 * @param fileGroup file group
	 * @param slices slice list
	 * @param thisSlice identifies the slice which this node belongs to in the case where multiple slices map to a single node
	 * @param pathprefixes the path prefixes, as it will appear on the volume
	 */
	public void createFileGroup(IoSession session, UUID partition,
		UUID fileGroup, UUID[] slices, UUID thisSlice, String[] pathprefixes);

	/**
	 * @param session
	 * @param fileGroup The file group identifier (each physical file group maps to a slice on a volume)
	 * @param slices The slice identifiers.  Each physical file group maps to a slice on a volume, and can be missing
	 * @param prefixes Path prefixes, ordered to correspond with slices
	 */
	public void fileGroupList(IoSession session, UUID fileGroup, UUID[] slices, String [] prefixes );

	/**
	* List partitions
	* @param session Session from which the request came
	*/
	public void listPartitions(IoSession session);

	/**
	 * Partition details
	 * @param session 
	 * @param partition The partition
	 * @param description A descriptive name for the partition
	 * @param free Free space on the partition
	 * @param total Total space on the partition
	 * @param slices The slices in the partition
	 */
	public void partitionDetails(IoSession session, UUID partition, String description, long free, long total, UUID[] slices);

	/**
	 * @param session 
	 * @param slice available slice
	 */
	public void sliceOnline(IoSession session, UUID slice);
	
	/**
	 * The request carries nothing beyond the session it arrived on.
	 */
	public void listFileGroup(IoSession session);
	
	/**
	 * The request carries nothing beyond the session it arrived on.
	 */
	public void listSlices(IoSession session);
	
/* ++++++++++++++++++++++++++++ class Adaptor ++++++++++++++++++++++++++++ */
	/**
	 * Use this class if you only want to override a few methods.
	 */
	
	public static class Adaptor implements NetworkFileGroupListener {
		/**
		 * Every callback is an empty no-op, so any event a subclass does not override is silently
		 * dropped. Override only what is needed; the handler still calls every method for every
		 * registered listener.
		 */
		public void createFileGroup(IoSession session, UUID partition,
				UUID fileGroup, UUID[] slices, UUID thisSlice, String[] prefixes) {}

		public void fileGroupList(IoSession session, UUID fileGroup, UUID[] slices, String[] prefixes) {}

		public void listPartitions(IoSession session) {}
			 
		public void partitionDetails(IoSession session, UUID partition, String description, long free, long total, UUID[] slices) {}	
					
		public void sliceOnline(IoSession session, UUID slice) {}
		
		public void listFileGroup(IoSession session) {}
		
		public void listSlices(IoSession session) {}
	}		
}
