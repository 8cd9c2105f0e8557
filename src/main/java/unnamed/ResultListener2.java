/*
 * Callback that is given a SongEntry and a byte result code.
 */
package unnamed;

public interface ResultListener2 {
  void onResult(SongEntry entry, byte code);
}
