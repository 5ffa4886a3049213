package org.cyberix.qms;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SmokeTest {
    @Test
    public void startsAndLogsIn() throws Exception {
        assertEquals("/qms/", new java.net.URL(QmsServer.loginAdmin().location).getPath());
    }
}
