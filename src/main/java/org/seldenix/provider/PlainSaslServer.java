/*
 * Server side of the SASL PLAIN mechanism: a single call to evaluateResponse splits the client's
 * NUL-separated authorization ID, authentication ID and password, then asks the callback handler
 * to check the password and to authorize the user. Success sets the complete flag, which
 * getAuthorizationID, wrap and unwrap require before they work. No security layer is offered, so
 * wrap and unwrap hand back plain copies of the bytes.
 */
package org.seldenix.provider;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.sasl.AuthorizeCallback;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;

public class PlainSaslServer implements SaslServer {
    /**
     * Set only after a response passes both the password and authorization checks, and never reset
     * afterwards.
     */
    public boolean complete = false;
    private String authID = null;
    private CallbackHandler cbh;

    /**
     * Package-private; instances come from the factory, which only passes a non-null handler.
     */
    PlainSaslServer(CallbackHandler cbh) {
        this.cbh = cbh;
    }


    @Override
    public String getMechanismName() {
        return "PLAIN";
    }

    @Override
    public byte[] evaluateResponse(byte[] response) throws SaslException {
        String authnID = null;
        String authzID = null;
        String password = null;

        // start marks the first byte of the current element and end the current index, so end -
        // start is the element length when a NUL is reached.
        int start = 0;
        int end = 0;
        int elementIdx = 0;
        try {
            for (byte curByte : response) {
                if (curByte == 0) {
                    // An empty element is accepted only in first place, as a missing authorization
                    // ID; an empty authentication ID fails.
                    if (end - start == 0) {
                        if (elementIdx != 0)
                            throw new SaslException("null auth data");
                        start = end + 1;
                    } else {
                        String element = new String(response, start, end - start, "UTF-8");
                        start = end + 1;
                        // A third non-empty element ending in a NUL means extra fields and is
                        // rejected.
                        switch (elementIdx) {
                            case 0:
                                authzID = element;
                                break;
                            case 1:
                                authnID = element;
                                break;
                            default:
                                throw new SaslException("Unexpected data in packet");
                        }
                    }
                    elementIdx++;
                }
                end++;
            }
            // Bytes after the last NUL form the password, which must be non-empty; for example NUL
            // b o b NUL p w yields authzID null, authnID bob and password pw.
            if (start == end)
                throw new SaslException("null auth data");
            password = new String(response, start, end - start, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            throw new SaslException("utf-8 encoding");
        }

        // ExternalValidationCallback receives the authentication ID and password, and its
        // isValidated result decides whether the password is accepted.
        ExternalValidationCallback evc = new ExternalValidationCallback(authnID, password);
        // No authorization identity: the user acts as itself
        AuthorizeCallback ac = new AuthorizeCallback(authnID, authzID == null ? authnID : authzID);
        Callback[] cbList = new Callback[2];
        cbList[0] = evc;
        cbList[1] = ac;

        try {
            // A response with no NUL at all leaves authnID null and is rejected here.
            if (password == null || authnID == null)
                throw new SaslException("null auth data");

            // Both callbacks go to the handler in one call, and their results are checked in
            // order: password first, then authorization.
            cbh.handle(cbList);
            if (!evc.isValidated())
                throw new SaslException("cannot validate password");

            if (!ac.isAuthorized())
                throw new SaslException("user not authorized");
            // The ID read back from the callback after handling is what getAuthorizationID later
            // returns.
            authID = ac.getAuthorizedID();

            complete = true;

            // Null means no further challenge is sent to the client.
            return null;
        } catch (UnsupportedCallbackException ex) {
            throw new SaslException("unsupported callback", ex);
        } catch (IOException e) {
            // SaslException extends IOException, so the checks thrown above arrive here and are
            // rethrown unchanged instead of being wrapped.
            if (e instanceof SaslException)
                throw (SaslException) e;

            throw new SaslException("Callback error", e);
        }
    }

    @Override
    public boolean isComplete() {
        return complete;
    }

    @Override
    public String getAuthorizationID() {
        if (!complete)
            throw new IllegalStateException("not complete");

        return authID;
    }

    @Override
    public byte[] unwrap(byte[] incoming, int offset, int len) {
        if (!complete)
            throw new IllegalStateException("not complete");

        // returns an unchanged copy of the data
        byte[] result = new byte[len];
        // Bytes from offset to offset + len are copied as they are, since no integrity or
        // confidentiality layer exists.
        System.arraycopy(incoming, offset, result, 0, len);
        return result;
    }

    @Override
    public byte[] wrap(byte[] outgoing, int offset, int len) {
        if (!complete)
            throw new IllegalStateException("not complete");

        // returns an unchanged copy of the data
        byte[] result = new byte[len];
        System.arraycopy(outgoing, offset, result, 0, len);
        return result;
    }

    @Override
    public Object getNegotiatedProperty(String propName) {
        // No negotiated properties, such as quality of protection, are reported; every name gives
        // null.
        return null;
    }

    @Override
    public void dispose() throws SaslException {

    }
}
