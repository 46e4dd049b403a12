/*
 * Security provider that maps the SASL server mechanism PLAIN to PlainSaslServerFactory for Sasl
 * lookups.
 */
package org.seldenix.provider;

import java.security.Provider;

public final class SwapSecurityProvider extends Provider {
    public SwapSecurityProvider() {
        super("SWAP", 1, "Swap security provider, sasl plain provider");

        put("SaslServerFactory.PLAIN", "org.seldenix.provider.PlainSaslServerFactory");
    }
}
