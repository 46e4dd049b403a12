/*
 * Declares the callback invoked with a session once its SASL exchange finishes and whether it was
 * validated.
 */
package org.seldenix.node.communication.security;

import org.apache.mina.core.session.IoSession;

public interface ClientNotification {
    public void saslFinished(boolean validated, IoSession session);
}
