/*
 * Creates PLAIN SASL servers and advertises the PLAIN mechanism unless the caller's policy forbids
 * plaintext mechanisms.
 */
package org.seldenix.provider;

import java.util.Map;

import javax.security.auth.callback.CallbackHandler;
import javax.security.sasl.Sasl;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;
import javax.security.sasl.SaslServerFactory;

public class PlainSaslServerFactory implements SaslServerFactory {
    private static String[] mechanisms = {"PLAIN"};

    @Override
    public SaslServer createSaslServer(String mechanism, String protocol, String serverName, Map<String, ?> props,
                                       CallbackHandler cbh) throws SaslException {
        // Returns null for other mechanisms or a missing handler, telling the Sasl lookup this
        // factory cannot serve the request.
        if (mechanisms[0].equals(mechanism) && cbh != null)
            return new PlainSaslServer(cbh);
        else
            return null;
    }

    @Override
    public String[] getMechanismNames(Map<String, ?> props) {
        // Policy property values are strings, so only the exact string true hides PLAIN.
        if (props != null && "true".equals(props.get(Sasl.POLICY_NOPLAINTEXT)))
            return new String[0];

        return mechanisms;
    }
}
