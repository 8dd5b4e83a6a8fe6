/*
 * Writes an item with images and media at several depths and checks the links the remoteWatcher
 * service lists for it: all of them, then those filtered by resType. It also checks a missing
 * item, a text item and a refused request under enhanced security.
 */
package eu.velvevo.wsp.wspsvc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.velvevo.commons.initapp.ScServer;

import org.junit.jupiter.api.Test;

/** The links of items to remote resources, as the remote watcher's configuration declares them. */
class WspSvcRemoteWatcherTest extends WspSvcTestBase {

  @Test
  void remoteLinks() throws Exception {
    ScServer vSrv = start("rw-universe.xml");
    try {
      put(vSrv, "/r.xml", "<doc><img src='http://a/i.png'/><section><img src='http://a/j.png'/><media role='embed'>http://v/1</media></section>"
          + "<media role='other'>http://v/2</media><p><img src='http://a/k.png'/></p></doc>");
      // The img under p and the media with role other are absent, as rw-universe.xml configures; a
      // media entry has no att, its URL being its text.
      assertEquals("[{\"path\":\"/doc/img\",\"att\":\"src\",\"url\":\"http://a/i.png\"},{\"path\":\"/doc/section/img\",\"att\":\"src\",\"url\":\"http://a/j.png\"},"
          + "{\"path\":\"/doc/section/media\",\"url\":\"http://v/1\"}]", call(vSrv, true, "remoteWatcher", null, "param", "w", "refUri", "/r.xml").body());
      // Only the links whose filter accepts a video.
      assertEquals("[{\"path\":\"/doc/section/media\",\"url\":\"http://v/1\"}]",
          call(vSrv, true, "remoteWatcher", null, "param", "w", "refUri", "/r.xml", "resType", "video").body());
      // A missing item gives 500, not 404.
      assertEquals(500, call(vSrv, true, "remoteWatcher", null, "param", "w", "refUri", "/none.xml").statusCode());
      // A text item, of no type that the watcher declares: no links.
      put(vSrv, "/t.txt", "hello");
      // A text item answers an empty array, not an error.
      assertEquals("[]", call(vSrv, true, "remoteWatcher", null, "param", "w", "refUri", "/t.txt").body());
      System.setProperty("scserver.security.enhanced", "true");
      try {
        assertEquals(403, call(vSrv, true, "remoteWatcher", null, "param", "w", "refUri", "/r.xml").statusCode());
      } finally {
        System.clearProperty("scserver.security.enhanced");
      }
    } finally {
      vSrv.stop();
    }
  }
}
