package org.seldenix.provider;

/**
 * Service name and outcome codes for the SASL exchange. Peers compare against these values, so
 * they must stay distinct.
 */
public class SaslConstants {
    /**
     * sasl service name
     */
    public static final String SASL_SERVICE = "swap";

    /**
     * Communication finished with success state.
     */
    public static final int SASL_SUCCESS = 0;

    /**
     * Communication finished erroneously
     */
    public static final int SASL_FAILURE = 1;

    /**
     * Communication to be continued
     */
    public static final int SASL_CONTINUE = 2;

}
