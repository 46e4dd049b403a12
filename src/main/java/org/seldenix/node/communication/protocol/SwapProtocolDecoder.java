package org.seldenix.node.communication.protocol;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.UUID;

import org.apache.log4j.NDC;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

/**
 * This implementation of {@link ProtocolDecoder} decodes the data sent in accordance with the {@link ProtocolEncoder}
 * * Bytes are read in, based on message type then content, and written out as a {@link SwapMessage}.
 *
 *
 */
public class SwapProtocolDecoder extends CumulativeProtocolDecoder {

  Charset charset = Charset.forName("UTF-8");

  // Largest length of the data that follows the 4-byte length prefix of a message;
  // a larger prefix fails the decode, and the session is closed
  private static final int MAX_DATA_LENGTH = 16 * 1024 * 1024;

  @Override
  protected final boolean doDecode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {
    // Returns false until the 4-byte prefix and all the data it announces are buffered.
    // CumulativeProtocolDecoder keeps the bytes and calls again when more arrive, so a partial
    // message is never consumed.
    if (!in.prefixedDataAvailable(4, MAX_DATA_LENGTH)) {
      ProtocolLogger.LOG.trace("Not enough bytes avail, waiting " + in);
      return false;
    }
    // The length covers type, repetitions and segments, as the encoder writes them. It is only
    // logged, because each segment is read by its type.
    int length = in.getInt();
    short typeShort = in.getShort();
    int reps = in.getShort();
    MessageType type = MessageType.valueOf(typeShort);
    MessageType.MessageSegment[] segments = type.getSegments();

    ProtocolLogger.LOG.trace("Decode message of type: " + type + " reps " + reps + " total length " + length);
    // Pushed before decoding and popped in the finally block, so the log context is removed even
    // when a segment fails to decode.
    NDC.push(type.toString());
    SwapMessage message;
    try {
      int numSegments = segments.length;

      // Create array of objects that's numSegments*reps long
      Object[] content = new Object[numSegments * reps];

      // Segments repeat in order. With segments [UUID, INT] and reps 3, this reads 6 items: UUID,
      // INT, UUID, INT, UUID, INT.
      for (int i = 0; i < (numSegments * reps); i++) {

        // Decode the segments at the (i mod numSegments) index
        Object o = decodeSegment(segments[i % numSegments], in);

        if (ProtocolLogger.LOG.isTraceEnabled())
          ProtocolLogger.LOG.trace(" segment value " + o);

        content[i] = o;
      }

      message = new SwapMessage(type, content);

      ProtocolLogger.LOG.trace("Decode finish");
    } finally {
      NDC.pop();
    }

    // Written only after the NDC pop. Returning true lets CumulativeProtocolDecoder call again, so
    // several messages in one buffer are all decoded.
    out.write(message);

    return true;
  }

  /** Decode the segment based on the MessageSegment "type" */
  public final Object decodeSegment(MessageType.MessageSegment segmentType, IoBuffer in) {

    if (ProtocolLogger.LOG.isTraceEnabled())
      ProtocolLogger.LOG.trace("Decode segment of type: " + segmentType);

    switch (segmentType) {
    case UUID:
      return decodeUUID(in);
    case STRING_ARRAY:
      return decodeStringArray(in);
    case INT:
      return decodeInt(in);
    case UUID_ARRAY:
      return decodeUUIDArray(in);
    case LONG:
      return decodeLong(in);
    case STRING:
      return decodeString(in);
    case BYTE_ARRAY:
      return decodeByteArray(in);
    case FINISH_TYPE:
      return decodeFinishType(in);
    default:
      throw new IllegalArgumentException("No handler to decode: " + segmentType);
    }

  }

  protected ByteBuffer decodeByteArray(IoBuffer in) {
    int length = in.getInt();

    // Copy the data into a new byte buffer so the result does not share memory with this IoBuffer
    int oldLimit = in.limit();
    // Limiting to exactly length bytes makes put copy only this array and move in past it.
    // Restoring the limit keeps the rest of the message readable.
    in.limit(length + in.position());
    ByteBuffer newBuffer = ByteBuffer.allocate(length);
    newBuffer.put(in.buf());
    in.limit(oldLimit);
    // Flip so the returned buffer reads from 0 to length.
    newBuffer.flip();
    return newBuffer;
  }

  /** Decode StringArray */
  protected String[] decodeStringArray(IoBuffer in) {
	// get elements array length
    short elements = in.getShort();
    
    // Create string array of elements length
    String[] result = new String[elements];
    
    // Decode elements
    for (int i = 0; i < elements; i++)
      result[i] = decodeString(in);
    return result;
  }
  
  /** Decode UUID */
  protected UUID decodeUUID(IoBuffer in) {
    long mostSig = in.getLong();
    long leastSig = in.getLong();
    
    // Create new UUID from the most significant and least significant bits
    UUID uuid = new UUID(mostSig, leastSig);
    ProtocolLogger.LOG.trace("uuid: " + uuid);
    return uuid;
  }

  /** Decode UUIDArray */
  protected UUID[] decodeUUIDArray(IoBuffer in) {
	// get elements array length
    short length = in.getShort();
    
    // Create UUID array of elements length
    UUID[] result = new UUID[length];
    
    // Decode UUIDs
    for (int i = 0; i < length; i++) {
      result[i] = decodeUUID(in);
    }
    return result;
  }

  /** Decode Int */
  protected int decodeInt(IoBuffer in) {
	// Read integer
    return in.getInt();
  }

  /** Decode Long */
  protected long decodeLong(IoBuffer in) {
	// Read long
    return in.getLong();
  }

  /** Decode String */
  protected String decodeString(IoBuffer in) {
	// get string length
    short length = in.getShort();
    
    // create string byte[] of length decoded
    byte[] charBytes = new byte[length];
    
    // Read String 
    in.get(charBytes);
    try {
      // UTF-8 is supported on every Java platform, so this catch is not expected to run.
      return new String(charBytes, charset.name());
    } catch (UnsupportedEncodingException e) {
      ProtocolLogger.LOG.fatal(e);
      throw new RuntimeException(e);
    }
  }

  /** Decode FinishType */
  protected MessageType.FinishType decodeFinishType(IoBuffer in) {
		// Read short 
		short type = in.getShort();
		// Return value as FinishType object
		return MessageType.FinishType.valueOf(type);
	}

}
