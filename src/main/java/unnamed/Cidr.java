/*
 * Holds a dotted IPv4 address with a prefix length and turns both into 32-bit values kept in a
 * long.
 */
package unnamed;

public class Cidr {
    public final String address;
    public final int prefixLength;

    public Cidr(String address, int prefixLength) {
        this.address = address;
        this.prefixLength = prefixLength;
    }

    public long toLong() {
        long v = 0;
        for (String part : address.split("\\."))
            v = (v << 8) | Integer.parseInt(part);
        return v;
    }

    public long mask() {
        // A prefix of 24 gives 0xFFFFFF00 and a prefix of 0 gives 0.
        return prefixLength == 0 ? 0 : (0xFFFFFFFFL << (32 - prefixLength)) & 0xFFFFFFFFL;
    }

    @Override
    public String toString() {
        return address + "/" + prefixLength;
    }
}
