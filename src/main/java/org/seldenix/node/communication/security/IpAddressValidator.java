/*
 * Decides whether a peer address may connect, using deny and allow rules of address plus prefix
 * length and a default policy. Rules are added as strings (with optional "/mask") or as
 * InetAddress values. Each rule becomes an IpAcl, which compares the leading mask bits. Checks
 * consult the deny list first, then the allow list, then the default.
 */
package org.seldenix.node.communication.security;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

// class to validate IP addresses post connection
public class IpAddressValidator {
  /**
   * False means addresses matching no rule are allowed.
   */
  private boolean defaultDeny = false; // by default deny connection hosts if not explicitly allowed?
  private List<IpAcl> allowList = new ArrayList<IpAcl>();
  private List<IpAcl> denyList = new ArrayList<IpAcl>();

  public boolean isDefaultDeny() {
    return defaultDeny;
  }

  public void setDefaultDeny(boolean defaultDeny) {
    this.defaultDeny = defaultDeny;
  }

  /**
   * A host name may trigger a DNS lookup, and a name that cannot be resolved is treated as not
   * allowed.
   */
  public boolean addressAllowed(String address) {
    try {
      return addressAllowed(InetAddress.getByName(address));
    } catch (UnknownHostException e) {
      SecurityLogger.LOG.debug("addressAllowed called resulted in unknownhost ", e);
      return false;
    }
  }

  public boolean addressAllowed(InetAddress address) {
    boolean trace = SecurityLogger.LOG.isTraceEnabled();
    for (IpAcl acl: denyList)
      if (acl.matches(address)) {
        if (trace)
          SecurityLogger.LOG.trace("Request to validate " + address + " failed, denylist");
        return false;
      }
    for (IpAcl acl: allowList)
      if (acl.matches(address)) {
        if (trace)
          SecurityLogger.LOG.trace("Request to validate " + address + " succeeded, allowlist");
        return true;
      }
    // Not in allowList or denyList
    if (defaultDeny) {
      if (trace)
        SecurityLogger.LOG.trace("Request to validate " + address + " failed, default policy");
      return false;
    } 
    if (trace)
      SecurityLogger.LOG.trace("Request to validate " + address + " succeeded, default policy");
    return true;
  }

  // Add IP address to denyList
  public void addDeniedAddress(String address) throws UnknownHostException {
    denyList.add(parseString(address));
    SecurityLogger.LOG.trace("Added DENY filter: " + address);
  }
  
  // Add IP address to allowList
  public void addAllowedAddress(String address) throws UnknownHostException {
    allowList.add(parseString(address));
    SecurityLogger.LOG.trace("Added ALLOW filter: " + address);
  }
  
  // parse the string to add to allowList or denyList

  private IpAcl parseString(String address) throws UnknownHostException {
    SecurityLogger.LOG.trace("Attempting to add filter: " + address);
    String[] parts = address.split("\\/"); 
    if (parts.length == 1) { // Single address without netmask
      InetAddress addr = InetAddress.getByName(parts[0]);
      if (addr instanceof Inet4Address)
        return new IpAcl(addr, 32);
      else if (addr instanceof Inet6Address)
        return new IpAcl(addr,128);
    } else if (parts.length == 2) {
      InetAddress addr = InetAddress.getByName(parts[0]);
      int mask;
      try {
        // A bad mask is reported as UnknownHostException, so callers handle a single exception
        // type for any malformed rule.
        mask = Integer.parseInt(parts[1]);
      } catch (NumberFormatException nfe) {
        throw new UnknownHostException("Cannot parse netmask " + parts[1]);
      }
      return new IpAcl(addr, mask);
    }
    throw new UnknownHostException("Cannot parse address " + address);
  }

  /**
   * With no mask given, the full address length is used, so the rule matches that one address
   * only.
   */
  public void addDeniedAddress(InetAddress address) {
    if (address instanceof Inet4Address )
      addDeniedAddress(address, 32);
    if (address instanceof Inet6Address)
      addDeniedAddress(address, 128);    
  }
  
  public void addAllowedAddress(InetAddress address) {
    if (address instanceof Inet4Address )
      addAllowedAddress(address, 32);
    if (address instanceof Inet6Address)
      addAllowedAddress(address, 128);    
  }
  
  public void addDeniedAddress(InetAddress address, int mask) {
    checkAddress(address, mask);
    denyList.add(new IpAcl(address, mask));    
  }
  
  public void addAllowedAddress(InetAddress address, int mask) {
    checkAddress(address, mask);
    allowList.add(new IpAcl(address, mask));
  }
  
  /**
   * Rejects an IPv4 mask outside 0 to 32 and an IPv6 mask above 128.
   */
  private void checkAddress(InetAddress addr, int mask) {
    if (addr instanceof Inet4Address)
      if (mask < 0 || mask > 32)
        throw new IllegalArgumentException("Illegal mask");   
    if (addr instanceof Inet6Address)
      if (mask > 128)
        throw new IllegalArgumentException("Illegal mask");      
  }
  
  private class IpAcl {
    private InetAddress address;
    private int mask;
    
    public IpAcl(InetAddress address, int mask) {
      this.address = address; 
      this.mask = mask;
    }

    public InetAddress getAddress() {
      return address;
    }

    public int getMask() {
      return mask;
    }

    /**
     * An IPv4 rule never matches an IPv6 address because the byte lengths differ, and a mask of 0
     * matches any address of the same family.
     */
    public boolean matches(InetAddress test) {
      byte[] source = address.getAddress();
      byte[] target = test.getAddress();
      if (source.length != target.length)
        return false;
      if ( mask == 0)
        return true;
      //if mask == 0 then matches anything.  if mask == 8 then first bytes must match, if mask== 9 then first byte must match and first bit of second byte, etc
      //so we compare (mask+7)/8 bytes, and ignore the low bits of the last partial byte
      for (int i = 0; i < ((mask +7) / 8); i++ ) {
        // For a full byte the shift is 0, so the whole byte is compared; for a partial byte the
        // low bits are shifted out. With mask 12, byte 1 shifts by 4, so 16 and 31 both give 1 and
        // match. Signed bytes sign-extend equally on both sides, so the comparison holds.
        int matchmask = mask >= (i+1) * 8 ? 0 : 8 - (mask % 8);
        if (((source[i] >> matchmask) != (target[i] >> matchmask)))
          return false;
      }
      return true;
    }
  }
  
  
}
