/*
 * Handles SASL server callbacks by checking user name and password against an LDAP server with a
 * simple bind. A user is authorized only as its own identity. The base DN, the server URL and
 * whether to skip certificate checks are fixed at construction. The first unrecognized callback
 * type aborts handling with UnsupportedCallbackException.
 */
package org.seldenix.node.communication.security;

import java.io.IOException;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.ldap.Rdn;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.sasl.AuthorizeCallback;

import org.seldenix.provider.ExternalValidationCallback;

public class LDAPServerCallback implements CallbackHandler 
{
  private String baseDN;
  private boolean ignoreCerts;
  private String serverURL;
  
  public LDAPServerCallback(String baseDN, boolean ignoreCerts, String serverURL) {
    this.baseDN = baseDN;
    this.ignoreCerts = ignoreCerts;
    this.serverURL = serverURL;
  }
  
  /**
   * Callbacks are handled in order, and an exception stops processing of the rest.
   */
  public void handle(Callback[] callbacks) 
  throws IOException, UnsupportedCallbackException 
  {
	  for (Callback cb: callbacks) {
		  if (cb instanceof ExternalValidationCallback) {
			  ExternalValidationCallback evc = (ExternalValidationCallback) cb;
			  SecurityLogger.LOG.trace("ExternalValidationCallback: " + evc.getUsername());
        boolean validated = testLDAP(evc.getUsername(), evc.getPassword());
			  evc.setValidated(validated);
		  } else if (cb instanceof AuthorizeCallback) {
			  AuthorizeCallback ac = (AuthorizeCallback) cb;
			  SecurityLogger.LOG.trace("AuthorizeCallback: " + ac.getAuthenticationID() +" "+ ac.getAuthorizationID()+" "+ac.getAuthorizedID());
			  // A user acts only as itself
			  ac.setAuthorized(ac.getAuthenticationID().equals(ac.getAuthorizationID()));
		  } 
		  else throw new UnsupportedCallbackException
		  (cb, "Unrecognized Callback");
	  }
  }
  
  /**
   * Returns true only if a bind as uid=<escaped user>,baseDN with the password succeeds. For user
   * "a,b" the principal becomes uid=a\,b followed by the base DN, and a null user yields "null".
   */
  private boolean testLDAP(String user, String pass) {
    // Escape the user name so it cannot alter the structure of the DN
    String principal = "uid=" + Rdn.escapeValue(String.valueOf(user)) + "," + baseDN;
    // An empty password would make the server accept the bind as unauthenticated
    if (pass == null || pass.isEmpty()) {
      SecurityLogger.LOG.debug("Failed login for " + user + " " + principal);
      return false;
    }
    Hashtable<String, String> env = new Hashtable<String, String>();
    env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
    env.put(Context.PROVIDER_URL, serverURL);
    env.put(Context.SECURITY_AUTHENTICATION, "simple");
    env.put(Context.SECURITY_PRINCIPAL, principal);
    env.put(Context.SECURITY_CREDENTIALS, pass);
    
    // The sun LDAP provider reads this property and calls getDefault on the named class to create
    // its sockets.
    if (ignoreCerts)
      env.put("java.naming.ldap.factory.socket", "org.seldenix.node.communication.security.InsecureSSLSocketFactory"); //property from sun ldap provider to not verify certificate
    // Bind with the given credentials to validate them
    try {
     // Creating the context performs the bind, and any NamingException, including rejected
     // credentials or an unreachable server, yields false.
     DirContext ctx = new InitialDirContext(env);
     ctx.close();
     SecurityLogger.LOG.debug("Successful login for " + user + " " + principal);
     return true;
    } catch (NamingException ex) {
     SecurityLogger.LOG.debug("Failed login for " + user + " " + principal,ex);
     return false;
   }
  }
}
