package org.seldenix.node.communication.security;

import static org.junit.Assert.assertEquals;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.BeforeClass;
import org.junit.Test;
import org.seldenix.LocalNode;
import org.seldenix.client.ConnectionListener.Operation;
import org.seldenix.client.SwapClient;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/** Logins checked by an LDAP server, over SSL kept on and stopped */
public class LdapLoginTest {

	@BeforeClass
	public static void startLdapAndNode() throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
		InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(config);
		ldap.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
		ldap.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
		ldap.add("dn: uid=alice,ou=people,dc=example,dc=com", "objectClass: account", "objectClass: simpleSecurityObject",
				"uid: alice", "userPassword: right");
		ldap.startListening();
		LocalNode.start(1, "auth.acceptall=false", "auth.ldap.url=ldap://127.0.0.1:" + ldap.getListenPort(),
				"auth.ldap.basedn=ou=people,dc=example,dc=com");
	}

	private static List<Operation> login(String user, String password, boolean encrypt) throws Exception {
		List<Operation> heard = new CopyOnWriteArrayList<Operation>();
		SwapClient client = new SwapClient(new StoredCredCallback(user, password));
		client.setEncryptCommunication(encrypt);
		client.addConnectionListener((InetSocketAddress address, Operation op) -> heard.add(op));
		client.addNode(LocalNode.ADDRESS, 5000);
		for (int i = 0; i < 100 && (heard.isEmpty() || (heard.contains(Operation.LOGIN_SUCCESS) && client.getPartitionList().isEmpty())); i++)
			Thread.sleep(50);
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
		assertEquals(Operation.LOGIN_FAILURE, login("alice", "", false).get(0));
	}
}
