package org.cyberix.qms.servlet.common;

public interface AvailableCounter {
    public String getMining();
    public String toString();
}
