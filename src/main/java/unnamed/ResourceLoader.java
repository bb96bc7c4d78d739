/*
 * Reads a resource from the application's jar into memory in chunks of 1024 bytes. loadBytes turns
 * a missing file into null, and loadShorts pairs the bytes into 16-bit values.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the game's files from the application's resources.
 */
final class ResourceLoader {
   public static byte[] readFile(String path) throws IOException {
      InputStream in = ResourceLoader.class.getResourceAsStream(path);
      // getResourceAsStream gives null for a missing resource, so that case becomes an IOException
      // carrying the path.
      if (in == null) {
         throw new IOException(path);
      }

      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[1024];

      for(int n; (n = in.read(buffer)) > 0; ) {
         out.write(buffer, 0, n);
      }

      in.close();
      return out.toByteArray();
   }

   /**
    * The file's bytes, or null when it is missing.
    */
   public static byte[] loadBytes(String path) {
      try {
         return readFile(path);
      } catch (IOException e) {
         return null;
      }
   }

   /**
    * Signed 16-bit values, little-endian unless bigEndian is set.
    */
   public static short[] loadShorts(String path, boolean bigEndian) throws IOException {
      byte[] bytes = readFile(path);
      // An odd trailing byte is dropped: a 5-byte file gives two values.
      short[] values = new short[bytes.length / 2];

      for(int i = 0; i < values.length; ++i) {
         int first = bytes[i * 2] & 255;
         int second = bytes[i * 2 + 1] & 255;
         // Example: bytes 0x34, 0x12 give 0x1234 little-endian and 0x3412 big-endian, and the
         // short cast makes 0xFFFF read as -1.
         values[i] = (short)(bigEndian ? first << 8 | second : second << 8 | first);
      }

      return values;
   }
}
