package ds1242test;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.junit.Test;

public class NetworkUDPScanTest {
    // The other tests close their stand-ins, so nothing answers here
    @Test
    public void emptyListWhenNothingAnswers() {
        System.setProperty("ds1242.scan.address", "127.255.255.255");
        assertEquals(new ArrayList<String>(), new NetworkUDPScan().getModuleList());
    }
}
