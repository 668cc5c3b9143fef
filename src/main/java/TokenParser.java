/*
 * Reads a script from an input stream as tokens, with words, numbers, quoted strings and
 * single-character punctuation. Callers pull tokens in grammar order: expectOpenParen, then one
 * read method per argument, then expectCallEnd for the closing ")" and ";". Mismatches and I/O
 * failures are logged through the handler with the tokenizer's line number instead of being
 * thrown. The read methods then return 0, null or false, so parsing carries on. Only readWord and
 * printTokens propagate IOException.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.StreamTokenizer;

public class TokenParser {
  InflatingApplet handler;
  StreamTokenizer tokenizer;

  public void expectCallEnd() {
    boolean matched = false;
    try {
      matched = tokenizer.nextToken() == ')';
      if (!matched) {
        error(decodeString(""));
      }

      // This check runs even when ")" was missing, so one bad token can produce two logged errors.
      matched = tokenizer.nextToken() == ';';
      if (!matched) {
        error(decodeString(""));
      }
    }catch (Exception e) {
        handler.log(decodeString(""));
    }
  }

  public void error(String message) {
    handler.log(decodeString("") + message + decodeString("") + tokenizer.lineno());
  }

  /**
   * Consumes exactly one token and returns true only when it is a word equal to the decoded
   * keyword; non-word tokens are also logged.
   */
  public boolean matchWord() {
    try {
      if (tokenizer.nextToken() != StreamTokenizer.TT_WORD) {
        error(decodeString("") + tokenizer.toString() + "");
        return false;
      }
      if (tokenizer.sval.equals(decodeString("")))
        return true;
      return false;
    } catch (Exception e) {
      handler.log(decodeString(""));
    }
    return false;
  }

  public float readFloat() {
    try {
      if (tokenizer.nextToken() != StreamTokenizer.TT_NUMBER) {
        error(decodeString("") + tokenizer.toString() + "");
        return 0;
      }
      return (float)tokenizer.nval;
	} catch (Exception e){
      handler.log(decodeString(""));
      return 0;
    }
  }

  public int readInt() {
    try {
      if (tokenizer.nextToken() != StreamTokenizer.TT_NUMBER) {
        error(decodeString("") + tokenizer.toString() + "");
        return 0;
      }
      // The cast truncates toward zero, so 3.9 reads as 3 and -2.5 as -2.
      return (int)tokenizer.nval;
    } catch (Exception e) {
      handler.log(decodeString(""));
      return 0;
    }
  }

  public String readString() {
    try {
      int tokenType = tokenizer.nextToken();
      // StreamTokenizer reports a quoted string as its quote character, with sval holding the text
      // between the quotes.
      if ((tokenType != '"') && (tokenType != '\'')) {
        error(decodeString("") + tokenizer.toString() + "");
        return null;
      }
      return tokenizer.sval;
    } catch (Exception e) {
      handler.log(decodeString(""));
    }return null;
  }

  public void expectOpenParen() {
    boolean hasOpenParen = false;
    try {
      hasOpenParen = tokenizer.nextToken() == '(';
      if (!hasOpenParen) {
       	error(decodeString(""));
      }
    } catch (Exception e) {
      handler.log(decodeString(""));
    }      
  }

  public String readWord() 
    throws IOException {
      int tokenType = StreamTokenizer.TT_WORD;
      // Skips every non-word token, but also stops at end of input, so the caller then gets sval
      // from the EOF token rather than from a word.
      for (tokenType = tokenizer.nextToken(); tokenType != StreamTokenizer.TT_WORD && tokenType != StreamTokenizer.TT_EOF; tokenType = tokenizer.nextToken());
    String sValue = tokenizer.sval;
    return sValue;
  }

  public void printTokens() 
    throws IOException {
      // tokenType is only a loop flag set to 0 at EOF; the switch reads the real token type
      // directly.
      for (int tokenType = 1; tokenType != 0; )
        switch (tokenizer.nextToken()) {
          case StreamTokenizer.TT_EOF:
            tokenType = 0;
            break;
          case '"':
          case '\'':
            System.out.println(decodeString("") + tokenizer.sval);
            break;
	  case '(':
            System.out.println(decodeString(""));
	    break;
	  case ')':
	    System.out.println(decodeString(""));
	    break;
	  case ';':
	    System.out.println(decodeString(""));
	    break;

	  case StreamTokenizer.TT_WORD:
	    System.out.println(tokenizer.sval);
	    break;
	  case StreamTokenizer.TT_NUMBER:
          System.out.println(decodeString("") + tokenizer.nval);
        }
    }

  TokenParser(InputStream inputStream, InflatingApplet parentApplet)
    throws IOException {
      handler = parentApplet;
      tokenizer = new StreamTokenizer(inputStream);
      // Clears the default character table so that only the calls below define which characters
      // are words, numbers, quotes or separators.
      tokenizer.resetSyntax();
      tokenizer.whitespaceChars(32, 32);
      tokenizer.whitespaceChars(0, 31);
      tokenizer.wordChars(33, 90);
      // Codes 91 and 92 are left out of the word ranges.
      tokenizer.wordChars(93, 126);
      // Commas override their word status and act as separators between arguments.
      tokenizer.whitespaceChars(',', ',');
      tokenizer.parseNumbers();
      tokenizer.eolIsSignificant(false);
      tokenizer.quoteChar('"');
      tokenizer.quoteChar('\'');
      // These characters lie inside the word range, so they must be made ordinary to come back as
      // the single-character tokens that the expect methods compare against.
      tokenizer.ordinaryChar('(');
      tokenizer.ordinaryChar(')');
      tokenizer.ordinaryChar(';');
      // The slash must not be a word character, or the comment settings below would never see it.
      tokenizer.ordinaryChar('/');

      tokenizer.slashStarComments(true);
      tokenizer.slashSlashComments(true);
    }
  
  private static String decodeString(String encoded) {
    char[] string = encoded.toCharArray();
    char[] key = "".toCharArray();
    int length = string.length;
    int keyLen = key.length;
    for (int i=0;i<length;i++) {
      int cryptKey = i % keyLen;
      int charToCrypt = ((int) string[i]) - ((int) key[cryptKey]);
      // Results at or below zero wrap by adding 127; for example, 'A' (65) minus key 'B' (66)
      // gives -1, which becomes 126.
      if (charToCrypt <= 0) {
        charToCrypt += 127;
      }
      string[i] = (char) charToCrypt;
    }
    return new String(string);
  }
  
}
