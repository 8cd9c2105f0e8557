/*
 * Mutable pair of a text string and a byte kind code.
 */
package unnamed;

public class LabeledValue {
	  public String text;
	  public byte kind;
	  public LabeledValue(String text, byte kind) {
	    this.text = text;
	    this.kind = kind;
	  }
}
