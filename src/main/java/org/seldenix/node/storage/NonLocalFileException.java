package org.seldenix.node.storage;

import java.io.IOException;

/**
 * Thrown when a path belongs to a slice that no local partition holds.
 */
public class NonLocalFileException extends IOException {

    private static final long serialVersionUID = 1L;

    public NonLocalFileException(String message) {
        super(message);
    }
}
