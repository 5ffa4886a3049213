package org.cyberix.qms.servlet.common;

public enum AvailableTCCounter implements AvailableCounter {
    rtt("rtt", "RTT"),
    rto("rto", "RTO"),
    total_retrans("total_retrans", "Number of retransmissions");
    
    private String counterName;
    private String counterMining;

    private AvailableTCCounter(String name, String mining) {
        this.counterName = name;
        this.counterMining = mining;
    }

    @Override
    public String getMining() {
        return counterMining;
    }
    
    @Override
    public String toString() {
        return counterName;
    }
}
