package com.alibaba.blink.store.core;

/**
 * A store master address: the server's host and port and the three unsigned long parts that
 * follow them in the address.
 */
public class ActorLocation extends ServerName {
    private final long[] parts;

    public ActorLocation(String host, int port, long part0, long part1, long part2) {
        super(host, port);
        // Parts are stored as signed longs and printed unsigned, so -1 prints as
        // 18446744073709551615.
        this.parts = new long[] {part0, part1, part2};
    }

    // the address in the form the frontend gives it: host_port_part0_part1_part2, parts unsigned
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(getHost() + "_" + getPort());
        for (long part : parts) {
            sb.append("_").append(Long.toUnsignedString(part));
        }
        return sb.toString();
    }
}
