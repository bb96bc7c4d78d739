/*
 * Hands the phone's start of the MIDlet to GameFlow.start, and clears GameFlow.running when the
 * platform destroys it.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

/**
 * The MIDlet the phone starts.
 */
public final class Host extends SDKMIDlet {
   protected void startApp() {
      GameFlow.start(this);
   }

   protected void pauseApp() {
   }

   protected void destroyApp(boolean unconditional) {
      GameFlow.running = false;
   }
}
