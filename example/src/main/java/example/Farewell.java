package example;

import org.springframework.beans.factory.annotation.Value;

/**
 * Set from other.xml, which beans.xml imports, and from the file read by
 * &lt;context:property-placeholder/&gt;.
 */
public class Farewell {

  private String message;
  private String word;

  /**
   * Filled from the placeholder file by annotation, apart from the word setter, so both sources
   * print side by side.
   */
  @Value("${farewell.word}")
  private String valueWord;

  public void setMessage(String message) {
    this.message = message;
  }

  public void setWord(String word) {
    this.word = word;
  }

  public String toString() {
    return "message=" + message + " word=" + word + " @Value word=" + valueWord;
  }
}
