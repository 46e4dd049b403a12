package org.seldenix.node.communication.protocol;

import java.util.Arrays;

/**
 * One message of the swap protocol: its {@link MessageType} and the content
 * segments, one group of segments per repetition.
 */
public class SwapMessage {

	private final MessageType type;
	private final Object[] content;

	public SwapMessage(MessageType type, Object... content) {
		this.type = type;
		this.content = content;
	}

	public MessageType getType() {
		return type;
	}

	public Object[] getContent() {
		return content;
	}

	@Override
	public String toString() {
		return type + " " + Arrays.toString(content);
	}
}
