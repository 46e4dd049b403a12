/*
 * Sends SwapMessages through SwapProtocolEncoder and SwapProtocolDecoder on a dummy session, and
 * feeds the encoded bytes to the decoder in two slices, so a message cut across reads must still
 * decode whole. It also checks that the encoder rejects content that stops partway through a
 * repeated group, that the decoder refuses an oversized length prefix before any body arrives, and
 * how digests are printed in hex.
 */
package org.seldenix.node.communication.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.mina.core.buffer.BufferDataException;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.DummySession;
import org.apache.mina.filter.codec.AbstractProtocolDecoderOutput;
import org.apache.mina.filter.codec.AbstractProtocolEncoderOutput;
import org.junit.Test;
import org.seldenix.node.communication.protocol.MessageType.FinishType;

public class SwapProtocolCodecTest {

	private final DummySession session = new DummySession();

	/** Encodes the messages into one buffer */
	private IoBuffer encode(SwapMessage... messages) throws Exception {
		// Auto-expand lets the buffer grow past 64 bytes as each encoded buffer is put in, and
		// flip sets the limit to the number of bytes written.
		IoBuffer all = IoBuffer.allocate(64).setAutoExpand(true);
		AbstractProtocolEncoderOutput out = new AbstractProtocolEncoderOutput() {
			public org.apache.mina.core.future.WriteFuture flush() {
				return null;
			}
		};
		SwapProtocolEncoder encoder = new SwapProtocolEncoder();
		for (SwapMessage m : messages)
			encoder.encode(session, m, out);
		for (Object o : out.getMessageQueue())
			all.put((IoBuffer) o);
		return all.flip();
	}

	/** Decodes the buffer fed in two reads split at the given position */
	private List<SwapMessage> decode(IoBuffer data, int split) throws Exception {
		List<SwapMessage> result = new ArrayList<SwapMessage>();
		AbstractProtocolDecoderOutput out = new AbstractProtocolDecoderOutput() {
			public void flush(org.apache.mina.core.filterchain.IoFilter.NextFilter nextFilter,
					org.apache.mina.core.session.IoSession s) {
			}
		};
		SwapProtocolDecoder decoder = new SwapProtocolDecoder();
		// A DummySession reports a transport without fragmentation; without this call the
		// cumulative decoder would not keep the first slice's leftover bytes for the second call.
		decoder.setTransportMetadataFragmentation(false);
		decoder.decode(session, data.getSlice(0, split), out);
		decoder.decode(session, data.getSlice(split, data.limit() - split), out);
		for (Object o : out.getMessageQueue())
			result.add((SwapMessage) o);
		return result;
	}

	@Test
	public void everySegmentKindSurvivesEncodeAndDecodeSplitAcrossReads() throws Exception {
		UUID a = UUID.randomUUID(), b = UUID.randomUUID();
		SwapMessage createFg = MessageCreator.createFg(a, b, new UUID[] { a, b }, b, new String[] { "n\u00e4me", "two" });
		SwapMessage segment = MessageCreator.fileSegment(7L, 1L << 40, ByteBuffer.wrap(new byte[] { 1, 2, 3 }));
		SwapMessage close = MessageCreator.closeFile(7L, FinishType.WRONG_NODE, null);
		// The content is two groups of five values: UUID, String, int, long, long.
		SwapMessage details = new SwapMessage(MessageType.PATH_DETAILS, a, "x", 1, 10L, 20L, b, "y", 0, 30L, 40L);
		SwapMessage empty = MessageCreator.listPartitions();

		IoBuffer data = encode(createFg, segment, close, details, empty);
		List<SwapMessage> decoded = decode(data, data.limit() / 2);

		assertEquals(5, decoded.size());
		Object[] c = decoded.get(0).getContent();
		assertEquals(MessageType.CREATE_FG, decoded.get(0).getType());
		assertEquals(a, c[0]);
		assertArrayEquals(new UUID[] { a, b }, (UUID[]) c[2]);
		assertArrayEquals(new String[] { "n\u00e4me", "two" }, (String[]) c[4]);
		c = decoded.get(1).getContent();
		assertEquals(1L << 40, c[1]);
		assertEquals(ByteBuffer.wrap(new byte[] { 1, 2, 3 }), c[2]);
		// The null third value comes back as an empty string.
		assertArrayEquals(new Object[] { 7L, FinishType.WRONG_NODE, "" }, decoded.get(2).getContent());
		assertArrayEquals(details.getContent(), decoded.get(3).getContent());
		assertEquals(MessageType.LIST_PARTITIONS, decoded.get(4).getType());
		assertEquals(0, decoded.get(4).getContent().length);
	}

	@Test(expected = java.io.IOException.class)
	public void incompleteRepetitionIsRejected() throws Exception {
		encode(new SwapMessage(MessageType.PATH_DETAILS, UUID.randomUUID(), "x"));
	}

	@Test(expected = BufferDataException.class)
	public void lengthPrefixPastTheLimitIsRefusedBeforeItsDataArrives() throws Exception {
		// Eight bytes: a length of 32 MiB, the FILE_SEGMENT code and a short. Splitting at 4 hands
		// over the length first, and the decoder must throw without waiting for a body.
		IoBuffer prefix = IoBuffer.allocate(8).putInt(32 * 1024 * 1024).putShort(MessageType.FILE_SEGMENT.getCode())
				.putShort((short) 1).flip();
		decode(prefix, 4);
	}

	@Test
	public void digestsAreLowerCaseHex() {
		// Each byte becomes two lower-case hex digits, with negative bytes taken as unsigned: 0
		// gives 00, -1 gives ff, 127 gives 7f.
		assertEquals("00ff7f", MessageCreator.asHexString(new byte[] { 0, -1, 127 }));
		assertTrue(MessageType.valueOf(MessageType.SLICE_OFFLINE.getCode()) == MessageType.SLICE_OFFLINE);
	}
}
