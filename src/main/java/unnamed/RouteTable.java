package unnamed;

import java.util.ArrayList;
import java.util.List;

public class RouteTable {
    private final List<Route> routes = new ArrayList<>();

    public void add(Cidr cidr, boolean included) {
        routes.add(new Route(cidr, included));
    }

    public List<Route> getRoutes(boolean included) {
        List<Route> list = new ArrayList<>();
        for (Route r : routes)
            if (r.included == included)
                list.add(r);
        return list;
    }

    public List<Route> getAllRoutes() {
        List<Route> result = new ArrayList<>();
        for (Route r : getRoutes(true))
            split(r.cidr.toLong() & r.cidr.mask(), r.prefixLength, result);
        return result;
    }

    private void split(long net, int prefix, List<Route> out) {
        long mask = prefix == 0 ? 0 : (0xFFFFFFFFL << (32 - prefix)) & 0xFFFFFFFFL;
        boolean partly = false;
        for (Route ex : getRoutes(false)) {
            long exNet = ex.cidr.toLong() & ex.cidr.mask();
            // The piece lies inside this excluded network when the excluded prefix is no longer
            // and the piece matches under the excluded mask.
            if (ex.prefixLength <= prefix && (net & ex.cidr.mask()) == exNet)
                return; // wholly excluded
            // A longer excluded network inside the piece means only part of it must go, so the
            // piece is split.
            if (ex.prefixLength > prefix && (exNet & mask) == net)
                partly = true;
        }
        if (!partly) {
            out.add(new Route(new Cidr(toAddress(net), prefix), true));
            return;
        }
        split(net, prefix + 1, out);
        split(net | (1L << (31 - prefix)), prefix + 1, out);
    }

    static String toAddress(long v) {
        // Formats the low 32 bits as a dotted quad.
        return ((v >> 24) & 255) + "." + ((v >> 16) & 255) + "." + ((v >> 8) & 255) + "." + (v & 255);
    }

    public void clear() {
        routes.clear();
    }

    public static class Route {
        public final Cidr cidr;
        public final int prefixLength;
        public final boolean included;

        public Route(Cidr cidr, boolean included) {
            this.cidr = cidr;
            this.prefixLength = cidr.prefixLength;
            this.included = included;
        }

        public String getAddress() {
            return toAddress(cidr.toLong() & cidr.mask());
        }

        // true when all of the other network lies in this one
        public boolean overlaps(Route other) {
            return prefixLength <= other.prefixLength && (cidr.toLong() & cidr.mask()) == (other.cidr.toLong() & cidr.mask());
        }

        @Override
        public String toString() {
            return getAddress() + "/" + prefixLength + (included ? "" : " (excluded)");
        }
    }
}
