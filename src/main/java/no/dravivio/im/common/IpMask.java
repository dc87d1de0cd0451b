package no.dravivio.im.common;

import java.util.ArrayList;
import java.util.Collection;

/**
 * An IPv4 subnet written as "a.b.c.d/nn" (a bare "a.b.c.d" is a single host).
 */
public class IpMask {

    private final long network;
    private final int prefix;

    /**
     * Parses the subnet.
     *
     * @throws IllegalArgumentException if the text is not "a.b.c.d/nn" with nn from 0 to 32
     */
    public IpMask(String mask) {
        int slash = mask.indexOf('/');
        String ip = slash < 0 ? mask.trim() : mask.substring(0, slash).trim();
        try {
            prefix = slash < 0 ? 32 : Integer.parseInt(mask.substring(slash + 1).trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("bad prefix length in " + mask);
        }
        if (prefix < 0 || prefix > 32) {
            throw new IllegalArgumentException("bad prefix length in " + mask);
        }
        network = parse(ip, mask) & netmask(prefix);
    }

    /**
     * Returns the host addresses of the subnet as dotted Strings: all but the network and
     * broadcast address, and for /31 and /32 every address.
     */
    public Collection<String> getAdresses() {
        long size = 1L << (32 - prefix);
        long first = network;
        long last = network + size - 1;
        if (prefix < 31) {
            first++;
            last--;
        }
        Collection<String> result = new ArrayList<String>();
        for (long a = first; a <= last; a++) {
            result.add(toDotted(a));
        }
        return result;
    }

    private static long netmask(int prefix) {
        return prefix == 0 ? 0 : (0xFFFFFFFFL << (32 - prefix)) & 0xFFFFFFFFL;
    }

    private static long parse(String ip, String mask) {
        String[] parts = ip.split("\\.");
        if (parts.length != 4) {
            throw new IllegalArgumentException("bad address in " + mask);
        }
        long value = 0;
        for (int i = 0; i < 4; i++) {
            int part;
            try {
                part = Integer.parseInt(parts[i]);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("bad address in " + mask);
            }
            if (part < 0 || part > 255) {
                throw new IllegalArgumentException("bad address in " + mask);
            }
            value = (value << 8) | part;
        }
        return value;
    }

    private static String toDotted(long a) {
        return ((a >> 24) & 0xFF) + "." + ((a >> 16) & 0xFF) + "." + ((a >> 8) & 0xFF) + "." + (a & 0xFF);
    }
}
