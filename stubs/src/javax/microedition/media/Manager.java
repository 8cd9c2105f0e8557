/*
 * Stand-in for the phone's audio device: replaces MicroEmulator's javax.microedition.media.Manager,
 * whose players never leave state 0 and which lists no content types or protocols (and this
 * machine has no sound device). It takes effect because the project's classes come before the
 * MicroEmulator jars on the class path. Only what the program calls: the content types and the
 * "file" protocol its players handle, and players from a stream or from a file URL (read through
 * JSR-75). The players (stubs.SilentPlayer) keep time as a device would but make no sound.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;

import org.microemu.MIDletBridge;

import stubs.SilentPlayer;

public final class Manager {

  private static final String[] CONTENT_TYPES = {"audio/mpeg", "audio/x-wav"};

  private static final String[] PROTOCOLS = {"file"};

  /**
   * All types for a null protocol or "file", none for another protocol.
   */
  public static String[] getSupportedContentTypes(String protocol) {
    return protocol == null || PROTOCOLS[0].equals(protocol) ? (String[]) CONTENT_TYPES.clone() : new String[0];
  }

  /**
   * "file" for a null or supported content type, none for another type.
   */
  public static String[] getSupportedProtocols(String contentType) {
    return contentType == null || typeIndex(contentType) >= 0 ? (String[]) PROTOCOLS.clone() : new String[0];
  }

  /**
   * A file URL, opened through Connector so that JSR-75 resolves it (MicroEmulator's roots under
   * ~/.microemulator/filesystem). The type comes from the name's extension.
   */
  public static Player createPlayer(String locator) throws IOException, MediaException {
    if (locator == null) {
      throw new IllegalArgumentException("locator is null");
    }
    if (!locator.startsWith(PROTOCOLS[0] + ":")) {
      throw new MediaException("unsupported protocol: " + locator);
    }
    String name = locator.toLowerCase();
    String type = name.endsWith(".wav") ? CONTENT_TYPES[1]
        : name.endsWith(".mp3") || name.endsWith(".mp2") || name.endsWith(".mpga") ? CONTENT_TYPES[0] : null;
    if (type == null) {
      throw new MediaException("unsupported content type: " + locator);
    }
    InputConnection connection = (InputConnection) Connector.open(locator, Connector.READ);
    InputStream in;
    try {
      in = connection.openInputStream();
    } catch (IOException e) {
      connection.close();
      throw e;
    }
    return register(new SilentPlayer(in, type, connection));
  }

  public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
    if (stream == null) {
      throw new IllegalArgumentException("stream is null");
    }
    if (type == null || typeIndex(type) < 0) {
      throw new MediaException("unsupported content type: " + type);
    }
    return register(new SilentPlayer(stream, type, null));
  }

  private static int typeIndex(String type) {
    for (int i = 0; i < CONTENT_TYPES.length; i++) {
      if (CONTENT_TYPES[i].equals(type)) {
        return i;
      }
    }
    return -1;
  }

  /**
   * As MicroEmulator's own Manager does, so that the players are closed when the MIDlet ends.
   */
  private static Player register(Player player) {
    MIDletBridge.addMediaPlayer(player);
    return player;
  }
}
