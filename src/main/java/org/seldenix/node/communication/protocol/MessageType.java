package org.seldenix.node.communication.protocol;

import static org.seldenix.node.communication.protocol.MessageType.MessageSegment.*;

/**
 * The message types of the swap protocol. Each type has its wire code and the
 * segments of one repetition of its content.
 */
public enum MessageType {

	CREATE_FG(1, UUID, UUID, UUID_ARRAY, UUID, STRING_ARRAY),
	SLICE_ONLINE(2, UUID),
	SLICE_OFFLINE(3, UUID),
	LIST_FG(4),
	FG_LIST(5, UUID, UUID_ARRAY, STRING_ARRAY),
	LIST_PARTITIONS(6),
	PARTITION_DETAILS(7, UUID, STRING, LONG, LONG, UUID_ARRAY),
	LIST_SLICES(8),
	FILE_SEGMENT(9, LONG, LONG, BYTE_ARRAY),
	REQUEST_FILE_STREAM(10, UUID, STRING, LONG, LONG, LONG),
	TRANSMIT_FILE_STREAM(11, UUID, STRING, LONG),
	CLOSE_FILE(12, LONG, FINISH_TYPE, STRING),
	GET_PATH_DETAILS(13, UUID, STRING_ARRAY),
	PATH_DETAILS(14, UUID, STRING, INT, LONG, LONG),
	RANDOM_ACCESS_OPEN(15, UUID, STRING, LONG),
	REQUEST_FILE_SEGMENT(16, LONG, LONG, INT),
	LIST_DIRECTORY(17, UUID, STRING),
	LIST_DIRECTORY_RESULT(18, UUID, STRING, STRING_ARRAY),
	DELETE_IMMEDIATE(19, UUID, STRING),
	DELETE_PATH(20, UUID, STRING),
	LIST_PEERS(21),
	LIST_PEER_RESULT(22, BYTE_ARRAY, INT),
	/** SASL response of the client: mechanism data */
	SASL_AUTH(23, BYTE_ARRAY),
	/** SASL answer of the node: one of the SaslConstants states and the challenge */
	SASL_RESULT(24, INT, BYTE_ARRAY);

	/** The kinds of segment a message is made of */
	public enum MessageSegment {
		UUID, UUID_ARRAY, STRING, STRING_ARRAY, INT, LONG, BYTE_ARRAY, FINISH_TYPE
	}

	/** Why a file transfer was closed */
	public enum FinishType {
		USER_REQUESTED, IO_ERROR, GROUP_DOES_NOT_EXIST, NONEXISTENT_GROUP, INACTIVE_GROUP,
		DUPLICATE_FID, FILE_DOES_NOT_EXIST, WRONG_NODE, FID_NOT_OPEN, CONNECTION_CLOSED;

		public short toShort() {
			return (short) ordinal();
		}

		public static FinishType valueOf(short code) {
			if (code < 0 || code >= values().length)
				throw new IllegalArgumentException("Unknown finish type: " + code);
			return values()[code];
		}
	}

	private final short code;
	private final MessageSegment[] segments;

	private MessageType(int code, MessageSegment... segments) {
		this.code = (short) code;
		this.segments = segments;
	}

	public short getCode() {
		return code;
	}

	public MessageSegment[] getSegments() {
		return segments;
	}

	public static MessageType valueOf(short code) {
		for (MessageType type : values()) {
			if (type.code == code)
				return type;
		}
		throw new IllegalArgumentException("Unknown message type: " + code);
	}
}
