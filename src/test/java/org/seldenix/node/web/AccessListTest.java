package org.seldenix.node.web;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import org.junit.Test;
import org.seldenix.LocalNode;

public class AccessListTest {
	static int port;

	/** @param request method and path */
	static HttpURLConnection http(String host, String request) throws IOException {
		String[] mp = request.split(" ");
		// mp[1] is the path with its query. The host chosen here decides which loopback address
		// the server sees the client coming from.
		HttpURLConnection c = (HttpURLConnection) new URL("http://" + host + ":" + port + mp[1]).openConnection();
		c.setRequestMethod(mp[0]);
		return c;
	}

	@Test
	public void aRefusedAddressGets403OnEveryPath() throws Exception {
		// Binding port 0 lets the system pick a free port. The socket is closed again right away
		// so the node can take that port.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		LocalNode.start(1, "www.port=" + port, "ip.restrictclients=true", "ip.allow.0=::1");
		for (String request : new String[] { "GET /get/g/f", "HEAD /get/g/f", "DELETE /get/g/f", "GET /list/g/",
				"GET /arc/g/f?offset=0", "PUT /put/g/f" }) {
			HttpURLConnection refused = http("127.0.0.1", request);
			assertEquals(request, "403 Denied by access list", refused.getResponseCode() + " " + refused.getResponseMessage());
			assertEquals(request, 404, http("[::1]", request).getResponseCode()); // allowed: no such group
		}
	}
}
