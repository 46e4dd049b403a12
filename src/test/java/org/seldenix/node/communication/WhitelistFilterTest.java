package org.seldenix.node.communication;

import static org.junit.Assert.assertEquals;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.seldenix.LocalNode;
import org.seldenix.client.ConnectionListener.Operation;
import org.seldenix.client.SwapClient;
import org.seldenix.node.communication.security.StoredCredCallback;

public class WhitelistFilterTest {

	@Test
	public void nodeClosesSessionOfAnAddressNotAllowed() throws Exception {
		LocalNode.start(1, "ip.restrictclients=true", "ip.allow.0=10.1.2.0/24");
		List<Operation> heard = new CopyOnWriteArrayList<Operation>();
		SwapClient client = new SwapClient(new StoredCredCallback("user", "secret"));
		client.addConnectionListener((InetSocketAddress address, Operation op) -> heard.add(op));
		client.addNode(LocalNode.ADDRESS, 5000);
		for (int i = 0; i < 100 && heard.isEmpty(); i++)
			Thread.sleep(50);
		// Waits on after the first event so that any later event would also land in the list and
		// fail the equality check.
		Thread.sleep(300);
		assertEquals(List.of(Operation.DISCONNECT), heard);
		assertEquals(0, client.getPartitionList().size());
	}
}
