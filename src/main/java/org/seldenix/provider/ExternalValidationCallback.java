package org.seldenix.provider;

import javax.security.auth.callback.Callback;

/**
 * Asks the callback handler to validate a user name and password, and
 * carries its verdict.
 */
public class ExternalValidationCallback implements Callback {
    private final String username;
    private final String password;
    private boolean validated = false;

    public ExternalValidationCallback(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public boolean isValidated() {
        return validated;
    }

    public void setValidated(boolean validated) {
        this.validated = validated;
    }
}
