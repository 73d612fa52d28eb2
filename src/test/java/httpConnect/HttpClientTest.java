/*
 * Drives an HttpClient of its own, with its own record store, against the loopback chat server
 * that Phone.start sets up as the HTTP proxy, and switches hosts down to check three things. A
 * server that fails is marked unavailable and skipped until setServers is called again. A refusal
 * from the server is an error result that leaves the server available. An expired cache entry is
 * requested again. The server and the MIDlet are shared by all tests, so @After brings both hosts
 * up again.
 */
package httpConnect;

import static org.junit.Assert.*;
import static screen.Phone.BACKUP;
import static screen.Phone.PRIMARY;

import common.ParamStore;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import screen.Phone;

/** The rules the online jobs rest on: the servers in turn, error results, the page cache */
public class HttpClientTest {

    HttpClient client;

    @Before
    public void client() throws Exception {
        Phone.start();
        // Uses the "RulesUser" record store, not the MIDlet's own, so these requests leave the
        // MIDlet's stored user untouched.
        client = new HttpClient(new ParamStore("RulesUser"), Phone.midlet, 1, Phone.midlet.strings, 8, 1);
        client.setServers("http://" + PRIMARY + "|http://" + BACKUP, "1|1");
    }

    @After
    public void serversUp() {
        Phone.serversUp();
    }

    @Test
    public void failedServerIsLeftForTheNextUntilNoneRemains() {
        Phone.server.setDown(PRIMARY, true);
        // With the primary down, the call falls over to the backup, and only the primary is marked
        // unavailable.
        assertEquals(102, client.sendClientInfo("", "1", new StringBuffer(), "2", true));
        assertFalse(client.serverAvailable[0]);
        assertTrue(client.serverAvailable[1]);

        // the first server, though up again, is not asked while the list stands
        Phone.server.setDown(PRIMARY, false);
        Phone.server.setDown(BACKUP, true);
        StringBuffer buffer = new StringBuffer("15|");
        // The primary is up again but still marked unavailable, so only the backup is tried; its
        // 503 comes back as result 64, with the HTTP status left in the buffer.
        assertEquals(64, client.request(11, buffer));
        assertEquals("503", buffer.toString());
        // Now the backup is marked unavailable too, so no server is left and the result is 63.
        assertEquals(63, client.request(11, new StringBuffer("15|")));

        // a new list makes every server available again
        client.setServers("http://" + PRIMARY + "|http://" + BACKUP, "1|1");
        assertEquals(111, client.request(11, new StringBuffer("15|")));
    }

    @Test
    public void serverRefusalsAndServersOffAreErrors() {
        StringBuffer buffer = new StringBuffer("12345");
        // Kind 50 always makes the server return result 14, and the refusal text replaces the
        // buffer contents.
        assertEquals(14, client.request(50, buffer)); // a registration code is always refused
        assertEquals("code refused", buffer.toString());
        assertTrue(client.serverAvailable[0]); // a refusal is an answer, not a failure

        client.setServers("http://" + PRIMARY + "|http://" + BACKUP, "0|0");
        // With both servers off ("0|0"), the request gives 63.
        assertEquals(63, client.request(22, new StringBuffer()));
    }

    @Test
    public void expiredCacheEntryIsRequestedAgain() throws Exception {
        // Stores an entry for page 511 whose expiry, after the last ':', lies one second in the
        // past.
        Phone.midlet.storeValue(-41, 511, "", "511|2|1|~4f~6c~64|5|0|1|~4f~6b|0|||~6f~6c~64=:"
                + (System.currentTimeMillis() - 1000));
        // The test takes one of two paths, depending on whether the MIDlet has built its
        // HttpClient yet; either path should find the entry expired and fetch page 511 again.
        if (Phone.midlet.httpClient == null) {
            Phone.midlet.startRequest("", 7);
        } else {
            Phone.midlet.handleCached(-41, 511, "", null);
        }
        String[] fresh = new String[1];
        // Polls for up to 200 × 50 ms = 10 s, until the stored entry carries an expiry in the
        // future.
        for (int i = 0; i < 200 && fresh[0] == null; i++) {
            Thread.sleep(50);
            String stored = Phone.midlet.paramStore.get("-41:511:", "");
            long expiry = Long.parseLong(stored.substring(stored.lastIndexOf(':') + 1));
            if (expiry > System.currentTimeMillis()) {
                fresh[0] = stored;
            }
        }
        assertNotNull("a fresh page in the cache", fresh[0]);
        // The stored title must be gone, so the page came from the server and not from the old
        // entry.
        assertEquals(-1, fresh[0].indexOf("|~4f~6c~64|")); // not the old title
    }
}
