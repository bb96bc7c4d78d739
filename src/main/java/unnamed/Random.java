package unnamed;

/**
 * Random numbers and fixed-point trigonometry. Angles run 0..511 for a full turn, and results are
 * 16.16 fixed point.
 */
final class Random {
   private static final java.util.Random random = new java.util.Random();

   public static int nextInt(int n) {
      return random.nextInt(n);
   }

   public static int next() {
      return random.nextInt();
   }

   public static int sin(int angle) {
      // angle * PI / 256 makes 512 a full turn, so sin(128) = 65536 (1.0). The cast truncates
      // toward zero.
      return (int)(Math.sin(angle * Math.PI / 256.0) * 65536.0);
   }

   public static int cos(int angle) {
      return (int)(Math.cos(angle * Math.PI / 256.0) * 65536.0);
   }
}
