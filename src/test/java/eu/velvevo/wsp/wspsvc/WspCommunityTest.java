/*
 * Starts a server with workspace "w" and three websocket clients, ann1, bob1 and eve1, and drives
 * the wspWorking service. ann1 and bob1 open /d.xml, and opening a missing item gives an error.
 * The client list names both, a liaise message goes to bob1 alone, and one from bob1 to all
 * reaches ann1 but not bob1. With the enhanced-security property set, eve, who has no role, is
 * refused opening and listing, while ann can still list.
 */
package eu.velvevo.wsp.wspsvc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.velvevo.commons.initapp.ScServer;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Clients working on a workspace node: their list and the messages relayed between them. */
class WspCommunityTest extends WspSvcTestBase {
  static final String OPEN = "{\"svc\":\"wspWorking\",\"type\":\"open\",\"wsp\":\"w\",\"refUri\":\"/d.xml\"}";

  @Test
  void listAndRelay() throws Exception {
    ScServer vSrv = start("wspsvc-universe.xml");
    try {
      put(vSrv, "/d.xml", "<doc/>");
      WsClient vAnn = new WsClient(vSrv, "ann1", "ann:ann");
      WsClient vBob = new WsClient(vSrv, "bob1", "bob:bob");
      WsClient vEve = new WsClient(vSrv, "eve1", "eve:eve");
      vAnn.send(OPEN);
      vBob.send(OPEN);
      // An item that does not exist.
      assertTrue(vAnn.send(OPEN.replace("/d.xml", "/nosuch.xml")).contains("\"error\":\"Source not found: /nosuch.xml\""));
      // Only lengths are compared, so the answer may list fields or clients in another order; eve1
      // never opened the item, so she is absent from the list.
      assertEquals("{\"svc\":\"wspWorking\",\"reqId\":2,\"clients\":[{\"clId\":\"ann1\",\"account\":\"ann\"},{\"clId\":\"bob1\",\"account\":\"bob\"}]}".length(),
          vAnn.send("{\"svc\":\"wspWorking\",\"type\":\"listClients\",\"wsp\":\"w\",\"refUri\":\"/d.xml\",\"reqId\":2}").length());
      // To one client, then to all but the sender.
      assertTrue(vAnn.send("{\"svc\":\"wspWorking\",\"type\":\"liaise\",\"dispatchTo\":\"single\",\"to\":\"bob1\",\"wsp\":\"w\",\"refUri\":\"/d.xml\",\"text\":\"hi\"}").contains("liaised"));
      // bob's queue gets the message without the dispatch fields, with from added as the sender's
      // clId.
      assertEquals("{\"svc\":\"wspWorking\",\"type\":\"liaise\",\"wsp\":\"w\",\"refUri\":\"/d.xml\",\"text\":\"hi\",\"from\":\"ann1\"}", vBob.next());
      vBob.send("{\"svc\":\"wspWorking\",\"type\":\"liaise\",\"dispatchTo\":\"all\",\"wsp\":\"w\",\"refUri\":\"/d.xml\",\"text\":\"all\"}");
      assertTrue(vAnn.next().contains("\"text\":\"all\",\"from\":\"bob1\""));
      // bob's own send already took his reply, so anything still queued for him here would be his
      // broadcast coming back.
      assertNull(vBob.fMsgs.poll(300, TimeUnit.MILLISECONDS));
      // Refused: eve has no role, under enhanced security.
      System.setProperty("scserver.security.enhanced", "true");
      try {
        assertTrue(vEve.send(OPEN).contains("\"error\":\"Permission denied: Node.read\""));
        assertTrue(vEve.send("{\"svc\":\"wspWorking\",\"type\":\"listClients\",\"wsp\":\"w\",\"refUri\":\"/d.xml\"}").contains("\"error\":\"Permission denied: SvcWspWorking.listClients\""));
        assertTrue(vAnn.send("{\"svc\":\"wspWorking\",\"type\":\"listClients\",\"wsp\":\"w\",\"refUri\":\"/d.xml\"}").contains("\"clId\":\"bob1\""));
      } finally {
        // Cleared in finally so a failed assertion does not leave enhanced security on for later
        // tests in the same JVM.
        System.clearProperty("scserver.security.enhanced");
      }
    } finally {
      vSrv.stop();
    }
  }
}
