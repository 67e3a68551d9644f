/*
 * Checks, with the server that StandIn.start launches, that requests are signed with the
 * registered keys, that a dead host is passed over while a list of only dead hosts fails, and how
 * hosts are chosen round robin from the configured and dynamic lists. StandIn.start runs before
 * and after each test to put back the test keys, a single host and dynamic hosts off. tearDown
 * also empties the connector's private troubled-host map, so a mark left by one test cannot steer
 * the host choice in the next.
 */
package net.daum.tenth2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.daum.tenth2.Tenth2Connector.HostInfo;
import net.daum.tenth2.exceptions.AuthenticationException;
import net.daum.tenth2.exceptions.CannotRecoveryException;
import net.daum.tenth2.exceptions.Tenth2Exception;
import net.daum.tenth2.internals.Tenth2ConnectionInfo;
import net.daum.tenth2.internals.Tenth2Response;
import net.daum.tenth2.util.Tenth2Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Signing, connecting with retries, and choosing hosts from the configured and dynamic lists.
 */
public class ConnectorTest {

	@Before
	public void setUp() throws Exception {
		StandIn.start();
	}

	@After
	public void tearDown() throws Exception {
		troubledHosts().clear();
		StandIn.start();
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Long> troubledHosts() throws Exception {
		// Reads the static field by reflection, which is why get takes null; the tests treat each
		// value as an expiry time in milliseconds, after which the mark is dropped.
		Field f = Tenth2Connector.class.getDeclaredField("mTroubledHosts");
		f.setAccessible(true);
		return (Map<String, Long>) f.get(null);
	}

	private static List<String> names(List<HostInfo> hosts) {
		List<String> names = new ArrayList<String>();
		for (HostInfo h : hosts)
			names.add(h.toString());
		return names;
	}

	private static final String DYNAMIC = StandIn.HOST + ":3124 (dynamic)";

	/** The first host chosen, once the updater has fetched the dynamic list (20 s at most). */
	private static String firstHostOnceDynamic() throws Exception {
		String chosen = "";
		// Polls every 100 ms because the dynamic list arrives in the background; on timeout the
		// last choice is returned, so the caller's assertEquals fails and shows which host was
		// chosen instead.
		for (long until = System.currentTimeMillis() + 20000; System.currentTimeMillis() < until; Thread.sleep(100)) {
			chosen = Tenth2Connector.getHosts(1).get(0).toString();
			if (chosen.endsWith("(dynamic)"))
				break;
		}
		return chosen;
	}

	@Test
	public void signsWithRegisteredKeysAndRefusesBadOnes() throws Exception {
		String path = StandIn.path("sign");
		Tenth2Util.put(path, "signed".getBytes());
		assertArrayEquals("signed".getBytes(), Tenth2Util.get(path));

		Tenth2Authentication.addAccessKey("test", "READ_ACCESS_KEY", "WRONG_WRITE_KEY");
		try {
			// Registering the service again is expected to replace its keys, so this delete is
			// signed with the wrong write key and must be refused with 407.
			new Tenth2File(path).delete();
			fail("a wrong write key was accepted");
		} catch (AuthenticationException e) {
			assertEquals(407, e.getStatusCode());
		}
		// the read key is still right
		assertTrue(new Tenth2File(path).exists());

		try {
			new Tenth2File("test/no_slash").exists();
			fail();
		} catch (Tenth2Exception e) {
			assertTrue(e.getMessage(), e.getMessage().endsWith("invalid path form"));
		}
		try {
			new Tenth2File("/nokey/file").exists();
			fail();
		} catch (AuthenticationException e) {
			// the server would answer 404 for this service: nothing was sent
			assertTrue(e.getMessage(), e.getMessage().endsWith("no key found for nokey"));
		}
	}

	@Test
	public void retriesPastADeadHostAndGivesUpOnDeadHostsOnly() throws Exception {
		int deadPort;
		// Binds an ephemeral port and closes it at once, so connections to deadPort will most
		// likely be refused.
		try (ServerSocket s = new ServerSocket(0)) {
			deadPort = s.getLocalPort();
		}
		HostInfo dead = new HostInfo(StandIn.HOST, deadPort);
		HostInfo live = new HostInfo(StandIn.HOST);
		String path = StandIn.path("retry");

		// With dead first and live second, all four puts must succeed whichever host a request
		// starts from, so a refused connection has to move on to the next host.
		Tenth2Connector.setHosts(new HostInfo[] { dead, live });
		for (int i = 0; i < 4; i++)
			Tenth2Util.put(path + i, "up".getBytes());

		// With only the dead host left there is nothing to fall back on, and
		// CannotRecoveryException is the expected failure.
		Tenth2Connector.setHosts(new HostInfo[] { dead });
		try {
			new Tenth2File(path + 0).exists();
			fail("a dead host answered");
		} catch (CannotRecoveryException e) {
		}
	}

	@Test
	public void dynamicHostListComesFromTheServerAndIsOffForGpu() throws Exception {
		Tenth2Config.setUseDynamicHost(true);
		Tenth2Connector.setHost(StandIn.HOST);
		assertEquals(DYNAMIC, firstHostOnceDynamic());

		Tenth2Connector.setHost(Tenth2Connector.ENV_HOST_GPU);
		assertFalse(Tenth2Config.isUseDynamicHost());
		assertEquals(Tenth2Connector.ENV_HOST_GPU + ":3124", Tenth2Connector.getHosts(1).get(0).toString());
	}

	@Test
	public void hostsAreChosenRoundRobin() throws Exception {
		Tenth2Connector.setHosts(new HostInfo[] { new HostInfo("127.0.0.11"), new HostInfo("127.0.0.12"),
				new HostInfo("127.0.0.13") });
		List<String> first = names(Tenth2Connector.getHosts(3));
		List<String> second = names(Tenth2Connector.getHosts(3));
		assertEquals(3, new java.util.HashSet<String>(first).size());
		// Rotating the first order by one, for example 11, 12, 13 to 12, 13, 11, must give the
		// second, so each call starts one host further on.
		first.add(first.remove(0));
		assertEquals(first, second);
	}

	@Test
	public void troubledHostsAreSkippedUntilTheyExpire() throws Exception {
		Tenth2Config.setUseDynamicHost(true);
		Tenth2Connector.setHost(StandIn.HOST);
		assertEquals(DYNAMIC, firstHostOnceDynamic());
		Tenth2Connector.setHosts(new HostInfo[] { new HostInfo("localhost") });
		assertEquals(DYNAMIC, Tenth2Connector.getHosts(1).get(0).toString());

		// the server's "cannot accept a session" marks the host it came from
		Tenth2ConnectionInfo info = new Tenth2ConnectionInfo(new InetSocketAddress(StandIn.HOST, 3124), "GET",
				"/test/x", null, 0, 0);
		try {
			// Calling resolveStatus directly with the accept-session error and the address
			// StandIn.HOST:3124 marks that host without a real failing request.
			Tenth2Response.resolveStatus(info, 500, Tenth2Response.RespDesc_ServerErrorAcceptSession, "/test/x");
			fail();
		} catch (Tenth2Exception e) {
			assertEquals(500, e.getStatusCode());
		}
		// every dynamic host is troubled: the configured list is used
		assertEquals("localhost:3124", Tenth2Connector.getHosts(1).get(0).toString());

		// An expiry one millisecond in the past makes the mark stale; the next getHosts must
		// remove it and offer the dynamic host again.
		troubledHosts().put(StandIn.HOST, System.currentTimeMillis() - 1);
		assertEquals(DYNAMIC, Tenth2Connector.getHosts(1).get(0).toString());
		assertTrue(troubledHosts().isEmpty());
	}
}
