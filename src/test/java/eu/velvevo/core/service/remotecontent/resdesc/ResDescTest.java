/*
 * Parses a full resource description into ResDesc through a handler bound to a JsonReader, then
 * checks the typed fields, tags and alternates. It writes the description back with toJson and
 * compares both as parsed JSON, so key order and number format do not matter.
 */
package eu.velvevo.core.service.remotecontent.resdesc;

import static org.junit.jupiter.api.Assertions.*;

import eu.velvevo.commons.syntax.json.JsonParser;
import eu.velvevo.commons.syntax.json.JsonReader;
import eu.velvevo.commons.syntax.json.JsonSerial;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** A remote-resource description read by ResDescHandler and written back by its JSON writers. */
class ResDescTest {
  static final String DESC = "{\"url\":\"http://h/r\",\"status\":200,\"type\":\"page\",\"permaUrl\":\"http://h/p/1\",\"title\":\"R\","
      + "\"tags\":{\"web\":[\"site\",\"pdf\"],\"body\":[\"metas\",\"full\"]},"
      + "\"alts\":[{\"path\":\"r.pdf\",\"tags\":{\"web\":[\"pdf\"]}},{\"path\":\"r.mp4\",\"len\":3}],\"owner\":{\"n\":[1,2]}}";

  @Test
  void readAndWrite() throws Exception {
    // The empty URL given here is replaced by the url key of the parsed text.
    ResDesc vDesc = new ResDesc("");
    JsonReader vReader = new JsonReader();
    new ResDescHandler(vDesc).initHandler(vReader);
    vReader.parseValue(DESC);
    assertEquals("http://h/r", vDesc.getUrl());
    assertEquals(200, vDesc.getStatus());
    assertEquals("http://h/p/1", vDesc.getPermaUrl());
    assertEquals(List.of("site", "pdf"), vDesc.getTags().getWeb());
    // The body tags are metas and full, and biggestBody picks full.
    assertEquals(IResDescTags.Body.full, IResDescTags.Body.Companion.biggestBody(vDesc));
    assertEquals(2, vDesc.getAlts().size());
    assertEquals("r.pdf", vDesc.getAlts().get(0).getPath());
    assertTrue(IResDescTags.Web.pdf.match(vDesc.getAlts().get(0)));
    // The handler does not know owner, so it lands in the custom map as parsed JSON, with numbers
    // as doubles.
    assertEquals(Map.of("n", List.of(1.0, 2.0)), ((Map<?, ?>) vDesc.getCustom().get("owner")));
    // Custom keys of an alt stay in the alt.
    assertEquals(Map.of("len", 3.0), vDesc.getAlts().get(1).getCustom());

    StringBuilder vOut = new StringBuilder();
    vDesc.toJson(new JsonSerial(vOut));
    assertEquals(new JsonParser().parseValue(DESC), new JsonParser().parseValue(vOut));
  }
}
