/*
 * Enumerates three counters. toString returns the stored name, which is identical to the constant
 * name, and getMeaning returns a readable description.
 */
package org.cyberix.qms.servlet.common;

public enum AvailableTCCounter implements AvailableCounter {
    rtt("rtt", "RTT"),
    rto("rto", "RTO"),
    total_retrans("total_retrans", "Number of retransmissions");
    
    private String counterName;
    /**
     * Human-readable text returned by getMeaning.
     */
    private String counterMeaning;

    private AvailableTCCounter(String name, String meaning) {
        this.counterName = name;
        this.counterMeaning = meaning;
    }

    @Override
    public String getMeaning() {
        return counterMeaning;
    }
    
    @Override
    public String toString() {
        return counterName;
    }
}
