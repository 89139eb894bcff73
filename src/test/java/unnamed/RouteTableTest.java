/*
 * Checks that RouteTable cuts excluded CIDR blocks out of included ones, and how Route.overlaps
 * and getAddress behave. route() makes an included Route, and routed() counts an address as routed
 * when some route overlaps its /32.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;

public class RouteTableTest {
    private static RouteTable.Route route(String address, int prefix) {
        return new RouteTable.Route(new Cidr(address, prefix), true);
    }

    private static boolean routed(List<RouteTable.Route> routes, String address) {
        for (RouteTable.Route r : routes)
            if (r.overlaps(route(address, 32)))
                return true;
        return false;
    }

    @Test
    public void excludedNetworksAreCutOutOfTheIncludedOnes() {
        RouteTable table = new RouteTable();
        table.add(new Cidr("0.0.0.0", 0), true);
        table.add(new Cidr("127.0.0.1", 32), false);
        table.add(new Cidr("10.0.0.0", 8), false);
        table.add(new Cidr("172.19.0.1", 24), false);
        List<RouteTable.Route> routes = table.getAllRoutes();
        long size = 0;
        for (RouteTable.Route r : routes)
            size += 1L << (32 - r.prefixLength);
        assertEquals((1L << 32) - (1L << 24) - 256 - 1, size); // all but the excluded, each address once
        assertFalse(routed(routes, "127.0.0.1") || routed(routes, "10.200.1.1") || routed(routes, "172.19.0.77"));
        assertTrue(routed(routes, "127.0.0.2") && routed(routes, "11.0.0.0") && routed(routes, "172.19.1.0") && routed(routes, "8.8.8.8"));

        table.clear();
        // An included /32 lying wholly inside an excluded /8 leaves no route at all.
        table.add(new Cidr("8.8.8.8", 32), true);
        table.add(new Cidr("8.0.0.0", 8), false);
        assertTrue(table.getAllRoutes().isEmpty());
    }

    @Test
    public void overlapsMeansTheOtherNetworkLiesWithin() {
        RouteTable.Route multicast = route("224.0.0.0", 3);
        assertTrue(multicast.overlaps(route("239.1.0.0", 16)));
        assertFalse(multicast.overlaps(route("192.0.0.0", 2)));
        assertFalse(multicast.overlaps(route("8.8.8.8", 32)));
        assertEquals("172.19.0.0", route("172.19.0.1", 24).getAddress());
    }
}
