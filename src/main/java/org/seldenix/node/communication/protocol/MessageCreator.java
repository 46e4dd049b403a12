/*
 * Builds the SwapMessage for each message type of the protocol. List arguments are flattened into
 * one content array, with segments repeating in the order MessageType declares for that type.
 * Single-item factories delegate to their list forms, so both give the same layout. Null byte
 * payloads and null digests become empty values before the message is built. asHexString produces
 * the digest text that both ends compare.
 */
package org.seldenix.node.communication.protocol;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.seldenix.node.storage.FileGroup;
import org.seldenix.node.storage.Partition;
import org.seldenix.node.storage.PathInfo;

/**
 * Static factories for the messages of the swap protocol. Where a factory
 * takes several items, each item is one repetition of the message.
 */
public final class MessageCreator {

	private MessageCreator() {
	}

	public static SwapMessage listPartitions() {
		return new SwapMessage(MessageType.LIST_PARTITIONS);
	}

	public static SwapMessage listFileGroups() {
		return new SwapMessage(MessageType.LIST_FG);
	}

	public static SwapMessage listSlices() {
		return new SwapMessage(MessageType.LIST_SLICES);
	}

	public static SwapMessage listPeers() {
		return new SwapMessage(MessageType.LIST_PEERS);
	}

	public static SwapMessage listPeerResult(List<InetSocketAddress> peers) {
		List<Object> content = new ArrayList<Object>();
		for (InetSocketAddress peer : peers) {
			// Each peer adds two elements: the raw address bytes (4 for IPv4, 16 for IPv6) and the
			// port, matching LIST_PEER_RESULT's BYTE_ARRAY, INT. Two peers therefore give a
			// four-element content array.
			content.add(ByteBuffer.wrap(peer.getAddress().getAddress()));
			content.add(peer.getPort());
		}
		return new SwapMessage(MessageType.LIST_PEER_RESULT, content.toArray());
	}

	public static SwapMessage createFg(UUID partition, UUID group, UUID[] slices, UUID mySlice, String[] paths) {
		// All five values form one repetition, so slices and paths stay single UUID_ARRAY and
		// STRING_ARRAY segments rather than being spread.
		return new SwapMessage(MessageType.CREATE_FG, partition, group, slices, mySlice, paths);
	}

	public static SwapMessage createFileGroupItem(FileGroup group) {
		// Wrapping the group in a singleton list gives exactly the layout of a one-element
		// createFileGroupList call.
		return createFileGroupList(Collections.singletonList(group));
	}

	public static SwapMessage createFileGroupList(List<FileGroup> groups) {
		List<Object> content = new ArrayList<Object>();
		// Three elements per group in FG_LIST order (UUID, UUID_ARRAY, STRING_ARRAY), so n groups
		// give 3n elements.
		for (FileGroup fg : groups) {
			content.add(fg.getGroupIdentifier());
			content.add(fg.getSliceList());
			content.add(fg.getStorageNamespace());
		}
		return new SwapMessage(MessageType.FG_LIST, content.toArray());
	}

	public static SwapMessage sliceOnline(UUID... slices) {
		// The cast hands the array over as the content itself, so three slices give three
		// SLICE_ONLINE repetitions of one UUID each.
		return new SwapMessage(MessageType.SLICE_ONLINE, (Object[]) slices);
	}

	public static SwapMessage sliceOffline(UUID slice) {
		return new SwapMessage(MessageType.SLICE_OFFLINE, slice);
	}

	public static SwapMessage partitionDetails(Partition partition) {
		return partitionDetails(Collections.singletonList(partition));
	}

	public static SwapMessage partitionDetails(Collection<? extends Partition> partitions) {
		List<Object> content = new ArrayList<Object>();
		for (Partition p : partitions) {
			// Gathers the slices this partition holds across all its file groups; they go out as
			// the repetition's final UUID_ARRAY.
			List<UUID> slices = new ArrayList<UUID>();
			for (FileGroup fg : p.listFileGroups())
				Collections.addAll(slices, fg.getLocalSlices(p));
			// Five elements per partition, in PARTITION_DETAILS order UUID, STRING, LONG, LONG,
			// UUID_ARRAY.
			content.add(p.getPartitionIdentifier());
			content.add(p.getDescription());
			content.add(p.getFreeSpace());
			content.add(p.getTotalSpace());
			content.add(slices.toArray(new UUID[slices.size()]));
		}
		return new SwapMessage(MessageType.PARTITION_DETAILS, content.toArray());
	}

	public static SwapMessage pathDetails(UUID group, PathInfo[] paths) {
		List<Object> content = new ArrayList<Object>();
		for (PathInfo info : paths) {
			// The group id is repeated because every PATH_DETAILS repetition starts with a UUID;
			// two paths give ten elements.
			content.add(group);
			content.add(info.getPath());
			content.add(info.getType());
			content.add(info.getSize());
			content.add(info.getModDate());
		}
		return new SwapMessage(MessageType.PATH_DETAILS, content.toArray());
	}

	public static SwapMessage getPathDetails(UUID group, String path) {
		return getPathDetails(group, new String[] { path });
	}

	public static SwapMessage getPathDetails(UUID group, String[] paths) {
		// The group and the whole path array form one repetition, UUID then STRING_ARRAY, whatever
		// the number of paths.
		return new SwapMessage(MessageType.GET_PATH_DETAILS, group, paths);
	}

	public static SwapMessage listDirectory(UUID group, String directory) {
		return new SwapMessage(MessageType.LIST_DIRECTORY, group, directory);
	}

	public static SwapMessage listDirectoryResult(UUID group, String directory, String[] contents) {
		return new SwapMessage(MessageType.LIST_DIRECTORY_RESULT, group, directory, contents);
	}

	public static SwapMessage transmitFileStream(UUID group, String path, long fid) {
		return new SwapMessage(MessageType.TRANSMIT_FILE_STREAM, group, path, fid);
	}

	public static SwapMessage requestFile(UUID group, String path, long fid, long offset, long length) {
		return new SwapMessage(MessageType.REQUEST_FILE_STREAM, group, path, fid, offset, length);
	}

	public static SwapMessage randomAccessOpen(UUID group, String path, long fid) {
		return new SwapMessage(MessageType.RANDOM_ACCESS_OPEN, group, path, fid);
	}

	public static SwapMessage requestFileSegment(long fid, long offset, int length) {
		// The length is an int here because REQUEST_FILE_SEGMENT declares INT for it, while fid
		// and offset are LONG.
		return new SwapMessage(MessageType.REQUEST_FILE_SEGMENT, fid, offset, length);
	}

	public static SwapMessage fileSegment(long fid, long offset, ByteBuffer data) {
		return new SwapMessage(MessageType.FILE_SEGMENT, fid, offset, data);
	}

	/** A null digest is sent as the empty string */
	public static SwapMessage closeFile(long fid, MessageType.FinishType reason, String digest) {
		return new SwapMessage(MessageType.CLOSE_FILE, fid, reason, digest == null ? "" : digest);
	}

	public static SwapMessage deleteRequest(UUID group, String path) {
		return new SwapMessage(MessageType.DELETE_PATH, group, path);
	}

	public static SwapMessage immediateDelete(FileGroup group, String path) {
		return new SwapMessage(MessageType.DELETE_IMMEDIATE, group.getGroupIdentifier(), path);
	}

	public static SwapMessage saslAuth(byte[] response) {
		// A null SASL response is sent as an empty BYTE_ARRAY, so the message always carries its
		// one segment.
		return new SwapMessage(MessageType.SASL_AUTH, ByteBuffer.wrap(response == null ? new byte[0] : response));
	}

	public static SwapMessage saslResult(int state, byte[] challenge) {
		// A null challenge, as SaslServerFilter sends on failure, becomes an empty BYTE_ARRAY
		// after the INT state.
		return new SwapMessage(MessageType.SASL_RESULT, state, ByteBuffer.wrap(challenge == null ? new byte[0] : challenge));
	}

	/** Lower-case hex digits of the bytes, as both ends compare digests */
	public static String asHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes)
			sb.append(String.format("%02x", b));
		return sb.toString();
	}
}
