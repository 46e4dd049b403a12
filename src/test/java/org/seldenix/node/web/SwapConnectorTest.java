/*
 * Registers two groups whose names share a prefix. It then checks that getGroupForURI picks a
 * group only when its name is the whole first path segment, or the whole path, and not merely a
 * string prefix.
 */
package org.seldenix.node.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.UUID;

import org.junit.Test;
import org.seldenix.node.storage.FileGroup;

public class SwapConnectorTest {

	@Test
	public void requestPathChoosesTheGroupWhosePathItStartsWithWhole() {
		FileGroup ns = new FileGroup(UUID.randomUUID(), new UUID[] { UUID.randomUUID() }, new String[] { "ns" });
		FileGroup ns2 = new FileGroup(UUID.randomUUID(), new UUID[] { UUID.randomUUID() }, new String[] { "ns2" });
		SwapConnector connector = new SwapConnector(null, false);
		connector.groupCreated(ns);
		connector.groupCreated(ns2);
		assertEquals(ns2, connector.getGroupForURI("/ns2/dir/f.txt"));
		assertEquals(ns, connector.getGroupForURI("/ns/dir/f.txt"));
		assertEquals(ns, connector.getGroupForURI("/ns"));
		// "/nsx" begins with the text "ns" but not with the segment "ns", so no group matches and
		// the result is null.
		assertNull(connector.getGroupForURI("/nsx/f.txt"));
	}
}
