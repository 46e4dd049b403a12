/*
 * Starts an in-memory LDAP directory on a free port that holds one account, alice with the
 * password right, and a node that checks client logins against it. Clients log in with encryption
 * either kept or stopped, and a PLAIN SaslServer built on LDAPServerCallback is run directly to
 * check that a user can authorize only as itself.
 */
package org.seldenix.node.communication.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.security.sasl.Sasl;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.seldenix.LocalNode;
import org.seldenix.client.ConnectionListener.Operation;
import org.seldenix.client.SwapClient;
import org.seldenix.provider.SaslConstants;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/** Logins checked by an LDAP server, over SSL kept on and stopped */
public class LdapLoginTest {
	private static String url;

	@BeforeClass
	public static void startLdapAndNode() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		// Port 0 lets the listener choose a free port, which is read back for the URL.
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
		InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(config);
		ldap.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
		ldap.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
		// The account class supplies uid and simpleSecurityObject supplies userPassword, so the
		// entry needs no other attributes.
		ldap.add("dn: uid=alice,ou=people,dc=example,dc=com", "objectClass: account", "objectClass: simpleSecurityObject",
				"uid: alice", "userPassword: right");
		ldap.startListening();
		url = "ldap://127.0.0.1:" + ldap.getListenPort();
		LocalNode.start(1, "auth.acceptall=false", "auth.ldap.url=" + url, "auth.ldap.basedn=ou=people,dc=example,dc=com");
	}

	private static List<Operation> login(String user, String password, boolean encrypt) throws Exception {
		List<Operation> heard = new CopyOnWriteArrayList<Operation>();
		SwapClient client = new SwapClient(new StoredCredCallback(user, password));
		client.setEncryptCommunication(encrypt);
		client.addConnectionListener((InetSocketAddress address, Operation op) -> heard.add(op));
		client.addNode(LocalNode.ADDRESS, 5000);
		// Polls until some event arrives. After a LOGIN_SUCCESS it also waits until the first
		// partition exists and has a description, because the list can be filled before its
		// description is set.
		for (int i = 0; i < 100 && (heard.isEmpty() || (heard.contains(Operation.LOGIN_SUCCESS)
				&& (client.getPartitionList().isEmpty() || client.getPartitionList().get(0).getDescription() == null))); i++)
			Thread.sleep(50);
		// A successful login must show partition 0's description, and a failed one must leave the
		// client with no partitions.
		if (heard.contains(Operation.LOGIN_SUCCESS))
			assertEquals("partition 0", client.getPartitionList().get(0).getDescription());
		else
			assertEquals(0, client.getPartitionList().size());
		client.close();
		return heard;
	}

	@Test
	public void rightPasswordLogsInWithSslStoppedOrKept() throws Exception {
		assertEquals(Operation.LOGIN_SUCCESS, login("alice", "right", false).get(0));
		assertEquals(Operation.LOGIN_SUCCESS, login("alice", "right", true).get(0));
	}

	@Test
	public void wrongPasswordUnknownUserAndEmptyPasswordFail() throws Exception {
		assertEquals(Operation.LOGIN_FAILURE, login("alice", "wrong", false).get(0));
		assertEquals(Operation.LOGIN_FAILURE, login("bob", "right", false).get(0));
		// In LDAP a simple bind with an empty password is an unauthenticated bind that a server
		// may accept, so this case is checked on its own.
		assertEquals(Operation.LOGIN_FAILURE, login("alice", "", false).get(0));
	}

	/** PLAIN as the node's login filter evaluates it: authorization id, user and password */
	private static SaslServer evaluate(String plain) throws SaslException {
		SaslServer server = Sasl.createSaslServer("PLAIN", SaslConstants.SASL_SERVICE, null, null,
				new LDAPServerCallback("ou=people,dc=example,dc=com", false, url));
		server.evaluateResponse(plain.getBytes(StandardCharsets.UTF_8));
		return server;
	}

	@Test
	public void userActsOnlyAsItself() throws Exception {
		// PLAIN sends the authorization id, the user and the password, separated by NUL; an empty
		// authorization id defaults to the user, alice.
		assertEquals("alice", evaluate("\0alice\0right").getAuthorizationID());
		try {
			// Alice's correct password, but she asks to act as bob.
			evaluate("bob\0alice\0right");
			fail("alice acts as bob");
		} catch (SaslException e) {
			assertEquals("user not authorized", e.getMessage());
		}
	}
}
