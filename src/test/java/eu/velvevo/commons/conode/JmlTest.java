/*
 * The first test builds a node tree from JML lists and maps, edits it through paths, checks what
 * extractJmlOrTextFromNode returns, and publishes an AnchoredHint on the inner element to check
 * its JSON. The second test parses a JSON object through a JsonHandlerStack subclass and records
 * the string values reached under the registered keys.
 */
package eu.velvevo.commons.conode;

import static org.junit.jupiter.api.Assertions.*;

import eu.velvevo.commons.syntax.json.JsonHandlerStack;
import eu.velvevo.commons.syntax.json.JsonReader;
import eu.velvevo.commons.syntax.json.JsonSerial;
import eu.velvevo.core.hint.AnchoredHint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** JML edits of a node tree, the hint anchored on one of its nodes, and JsonHandlerStack's key paths. */
class JmlTest {
  static List<Object> l(Object... pItems) {
    return new ArrayList<>(Arrays.asList(pItems));
  }

  @Test
  void editTreeAndPublishHint() {
    ICoNode vDoc = CoNode.Companion.newDocument();
    JML.Companion.insertJmlInNode(l(0), l(Map.of("", "p", "a", "1"), l("hello ", Map.of("", "b"), l("x")), Map.of("", "!", "=", "note")), vDoc);
    assertEquals("hello x", vDoc.getText());
    // Path 0,0,6 points into the first text child of the p element at offset 6, right after "hello
    // ", giving "hello big ". Deleting 6 characters from offset 0 below then leaves "big ".
    JML.Companion.insertJmlInNode(l(0, 0, 6), "big ", vDoc);
    JML.Companion.insertJmlInNode(l(0, "c"), "v", vDoc);
    // A path ending in a name addresses an attribute: c was set just above and a is removed here,
    // as the map in the next assertion shows.
    JML.Companion.deleteSequenceInNode(l(0, "a"), 0, vDoc);
    JML.Companion.deleteSequenceInNode(l(0, 0, 0), 6, vDoc);
    assertEquals(l(Map.of("", "p", "c", "v"), l("big ", Map.of("", "b"), l("x"))), JML.Companion.extractJmlOrTextFromNode(l(0), 1, vDoc));
    assertEquals("note", ((Map<?, ?>) ((List<?>) JML.Companion.extractJmlOrTextFromNode(l(1), 1, vDoc)).get(0)).get("="));

    // Child 1 of the p element is the element after the text child, matching the hint's start
    // [0,1].
    ICoNode vB = CoNodesKt.childAt(CoNodesKt.childAt(vDoc, 0), 1);
    StringBuilder vOut = new StringBuilder();
    new AnchoredHint(vB, "Check", "fam", null).publish(new JsonSerial(vOut));
    assertEquals("{\"type\":\"hintAnnot\",\"start\":[0,1],\"hintId\":0,\"family\":\"fam\",\"label\":\"Check\"}", vOut.toString());
    // Deleting past the last sibling fails.
    assertThrows(NullPointerException.class, () -> JML.Companion.deleteSequenceInNode(l(0, 1), 2, vDoc));
  }

  static final String K_A = "a", K_B = "b";

  @Test
  void handlerStackMatchesKeyPaths() throws Exception {
    List<String> vFound = new ArrayList<>();
    JsonHandlerStack vHandler = new JsonHandlerStack() {
      @Override
      public void setKey(CharSequence pKey) {
        // Only keys a and b are pushed. As the expected list shows, b under x or under c is not
        // matched, and c's value is not recorded.
        addInStack(pKey, K_A, K_B);
      }

      @Override
      public void xSetString(CharSequence pValue) {
        if (keysAre(K_A, K_B)) vFound.add("a/b=" + pValue);
        else if (keysIs(K_B)) vFound.add("b=" + pValue);
      }
    };
    JsonReader vReader = new JsonReader();
    vHandler.initHandler(vReader);
    vReader.parseValue("{\"a\":{\"b\":\"yes\",\"c\":\"no\",\"x\":{\"b\":\"deep\"}},\"b\":\"top\",\"c\":{\"b\":\"other\"}}");
    assertEquals(List.of("a/b=yes", "b=top"), vFound);
  }
}
