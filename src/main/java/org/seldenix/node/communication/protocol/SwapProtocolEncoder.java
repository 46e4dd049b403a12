package org.seldenix.node.communication.protocol;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.Queue;
import java.util.UUID;

import org.apache.log4j.NDC;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

/**
 * This implementation of {@link ProtocolEncoder} encodes the {@link SwapMessage} in a frame which consists
 * of length(4 bytes), Message type ( 2 bytes), repetitions ( 2 bytes), Message content.
 *
 *
 */
public class SwapProtocolEncoder implements ProtocolEncoder {

	Charset charset = Charset.forName("UTF-8");

	@Override
	public final void encode(IoSession session, Object message,
			ProtocolEncoderOutput out) throws Exception {
		
		// Anything other than a SwapMessage fails here with ClassCastException.
		SwapMessage sm = (SwapMessage) message;

		// Repetitions is the content item count divided by the segment count, so 2 segments and 6
		// items give 3. With no segments it is 1, which avoids dividing by zero. It is written in
		// 2 bytes.
		MessageType.MessageSegment[] segmentsTypes = sm.getType().getSegments();
		
		// Set repetitions based on the size of segmentTypes array
		int repetitions = segmentsTypes.length > 0 ? (sm.getContent().length / segmentsTypes.length) : 1;

		NDC.push(sm.getType().toString());
		IoBuffer buffer;
		try {
			ProtocolLogger.LOG.trace("Begin encode, " + sm.getType()
					+ " repetitions " + repetitions + " content items "
					+ sm.getContent().length);
			// getLength encodes every string once and queues the bytes in content order, and
			// encodeString polls them back in the same order. Both passes must therefore walk the
			// segments identically, and the bytes written then match the bytes counted.
			Queue<byte[]> stringCache = new LinkedList<byte[]>();
			// capacity counts type, repetitions and segments but not the length prefix itself,
			// hence the extra 4 bytes. For example, one UUID and one INT give 4 + 16 + 4 = 24, so
			// the buffer is 28 bytes.
			int capacity = getLength(sm, stringCache);

			// Allocate IoBuffer for input for our message
			buffer = IoBuffer.allocate(capacity + 4, false);

			/* Build and put message onto buffer */
			// Puts the message length into the buffer
			buffer.putInt(capacity);
			// Puts the message type into the buffer
			buffer.putShort(sm.getType().getCode());
			// Puts the number of repetitions into the buffer
			buffer.putShort((short) repetitions);
			Object[] content = sm.getContent();
		
			for (int i = 0; i < content.length; i++) {
				encodeSegment(segmentsTypes[i % segmentsTypes.length], content[i],
						buffer, stringCache);
			}
			// Prepare the message for reading /out.write()/
			buffer.flip();

			ProtocolLogger.LOG.trace("Finish encode, msg length: " + capacity
					+ " buffer size: " + buffer.limit());
		} finally {
			NDC.pop();
		}
		
		// Written after the NDC pop, outside the try.
		out.write(buffer);
	}

	/**
	 * Encodes the segment.
	 * 
	 * @param o
	 *            Data that we're encoding.
	 * @param buffer
	 *            IoBuffer that we're encoding the data to
	 */
	public final void encodeSegment(MessageType.MessageSegment segment, Object o,
			IoBuffer buffer, Queue<byte[]> stringCache) throws IOException {
		if (ProtocolLogger.LOG.isTraceEnabled()) {
			ProtocolLogger.LOG.trace("segment type " + segment + " position "
					+ buffer.position());
		}
		try {
			switch (segment) {
			case STRING_ARRAY:
				encodeStringArray((String[]) o, buffer, stringCache);
				return;
			case UUID:
				encodeUUID((UUID) o, buffer);
				return;
			case UUID_ARRAY:
				encodeUUIDArray((UUID[]) o, buffer);
				return;
			case INT:
				encodeInt((Integer) o, buffer);
				return;
			case LONG:
				encodeLong((Long) o, buffer);
				return;
			case STRING:
				encodeString((String) o, buffer, stringCache);
			    return;
			case BYTE_ARRAY:
				encodeByteArray((ByteBuffer) o, buffer);
				return;
			case FINISH_TYPE:
				encodeFinishType((MessageType.FinishType) o, buffer);
				return;
			default:
				throw new IllegalArgumentException("No handler to encode: "
						+ segment);
			}
		} catch (CharacterCodingException e) {
			// Wrapped so callers see only IOException.
			throw new IOException(e);
		} finally {
			if (ProtocolLogger.LOG.isTraceEnabled()) {
				ProtocolLogger.LOG.trace("finish encode, position "
						+ buffer.position());
			}
		}
	}

	/**
	 * Gets the length of the total message.
	 * 
	 * @param sm
	 *            The {@link SwapMessage} to calculate the length of
	 * @return int total message length
	 */
	private int getLength(SwapMessage sm, Queue<byte[]> stringCache)
			throws IOException {

		// The 4-byte length prefix is not counted here; the decoder reads exactly this many bytes
		// after it.
		int length = 4; // type and repetitions segments

		// Content must hold whole repetitions, because the decoder reads repetitions times the
		// segment count. With 2 segments, 5 items are rejected.
		MessageType.MessageSegment[] segments = sm.getType().getSegments();

		// Check to make sure correct number of segments, else reject it.
		if (segments.length > 0
				&& (sm.getContent() == null || ((sm.getContent().length % segments.length) != 0)))
			throw new IOException(
					"Message does not contain required number of segments"
							+ sm);
		
		// For each object in content add the length of each segment
		for (int i = 0; i < sm.getContent().length; i++) {
			length += getSegmentLength(segments[i % segments.length],
					sm.getContent()[i], stringCache);
		}

		return length;
	}

	/** Gets the length of each segment and returns the length */
	protected int getSegmentLength(MessageType.MessageSegment type, Object o,
			Queue<byte[]> stringCache) throws IOException {

		switch (type) {
		case STRING_ARRAY:
			return stringLength(true, stringCache, (String[]) o);
		case UUID:
			return 16;
		case UUID_ARRAY:
			// A 2-byte count plus 16 bytes per UUID, so 3 UUIDs take 50 bytes.
			return 2 + (16 * ((UUID[]) o).length);
		case INT:
			return 4;
		case LONG:
			return 8;
		case STRING:
			return stringLength(false, stringCache, (String) o);
		case BYTE_ARRAY:
			// remaining() is read here and again when encoding, and writing consumes the buffer.
			// It must not be read between the two passes.
			return 4 + ((ByteBuffer) o).remaining();
		case FINISH_TYPE:
			return 2;
		default:
			throw new IOException("Unknown segment type: " + type);
		}

	}

	@Override
	public final void dispose(IoSession session) throws Exception {
		// nothing to do
	}

	private int stringLength(boolean array, Queue<byte[]> stringCache,
			String... strings) {
		// Counts UTF-8 bytes, not characters, plus 2 per string for its length and 2 more for an
		// array's element count. For example, "héllo" takes 6 + 2 = 8 bytes, or 10 as a
		// one-element array.
		int length = array ? 2 : 0;
		for (String s : strings) {
			byte[] encoded = s.getBytes(charset);
			length += encoded.length + 2;
			// Queued in the order the strings are later written.
			stringCache.offer(encoded);
		}
		return length;
	}

	/** Put into buffer */
	protected void encodeByteArray(ByteBuffer input, IoBuffer buffer) {
		buffer.putInt(input.remaining());
		buffer.put(input);
	}

	/** Put into buffer */
	protected void encodeStringArray(String[] strings, IoBuffer buffer,
			Queue<byte[]> stringCache) throws CharacterCodingException {

		buffer.putShort((short) strings.length);
		for (String s : strings)
			encodeString(s, buffer, stringCache);

	}

	/** Put into buffer */
	protected void encodeUUID(UUID uuid, IoBuffer buffer) {
		buffer.putLong(uuid.getMostSignificantBits());
		buffer.putLong(uuid.getLeastSignificantBits());
	}

	/** Put into buffer */
	protected void encodeUUIDArray(UUID[] uuids, IoBuffer buffer) {
		buffer.putShort((short) uuids.length);
		for (UUID u : uuids) {
			encodeUUID(u, buffer);
		}
	}

	/** Put into buffer */
	protected void encodeInt(int i, IoBuffer buffer) {
		buffer.putInt(i);
	}

	/** Put into buffer */
	protected void encodeLong(long i, IoBuffer buffer) {
		buffer.putLong(i);
	}

	/** Put into buffer */
	@SuppressWarnings("unused")
	protected void encodeString(String s, IoBuffer buffer,
			Queue<byte[]> stringCache) throws CharacterCodingException {
		// Takes the bytes queued by getLength for this string; s itself is not read.
		byte[] encoded = stringCache.poll();
		// The decoder reads this length as a signed short, so only encodings of up to 32767 bytes
		// decode back.
		buffer.putShort((short) encoded.length);
		buffer.put(encoded);
	}

	/** Put into buffer */
	private void encodeFinishType(MessageType.FinishType type, IoBuffer buffer) {
		buffer.putShort(type.toShort());
	}

}
