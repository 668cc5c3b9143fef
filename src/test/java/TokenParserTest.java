/*
 * Tests TokenParser over ISO-8859-1 script bytes, with a dartscript host whose log messages are
 * gathered to check error reports. One test reads a call with int, float and double-quoted string
 * arguments, and skips a line comment and a block comment. It then expects null at the end of the
 * script. The other test gives tokens the parser does not expect and checks that four reports are
 * logged, each ending in line number 1.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

/** Job 8: parsing script calls. */
class TokenParserTest {
  /**
   * Filled by the host's log override, and read by both tests. JUnit makes a new test instance for
   * each test method, so the list starts empty each time.
   */
  final List<String> logged = new ArrayList<>();

  TokenParser parser(String script) throws Exception {
    dartscript host = new dartscript() {
      public void log(String message) {
        logged.add(message);
      }
    };
    return new TokenParser(new ByteArrayInputStream(script.getBytes("ISO-8859-1")), host);
  }

  @Test
  void readsACallAndSkipsItsComment() throws Exception {
    TokenParser parser = parser("name(12, -3.5, \"a.png\"); // comment\n/* block */ next(");
    assertEquals("name", parser.readWord());
    parser.expectOpenParen();
    assertEquals(12, parser.readInt());
    assertEquals(-3.5f, parser.readFloat());
    assertEquals("a.png", parser.readString());
    parser.expectCallEnd();
    assertEquals("next", parser.readWord());
    parser.expectOpenParen();
    // The time limit turns a readWord that never returns at the end of the input into a failure,
    // not a hang.
    assertNull(assertTimeoutPreemptively(Duration.ofSeconds(5), parser::readWord), "the script's end");
    assertEquals(List.of(), logged);
  }

  @Test
  void reportsWhatItDidNotExpect() throws Exception {
    TokenParser parser = parser("name 'text' 7 word x");
    parser.readWord();
    parser.expectOpenParen();
    assertNull(parser.readString());
    assertEquals(0, parser.readInt());
    assertEquals(0f, parser.readFloat());
    // Four reports match the four expect and read calls that follow the word.
    assertEquals(4, logged.size());
    assertTrue(logged.stream().allMatch(line -> line.endsWith("1")), "each report gives the line number");
  }
}
