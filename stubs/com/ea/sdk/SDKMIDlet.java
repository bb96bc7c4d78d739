package com.ea.sdk;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the maker's SDK MIDlet base class, which is not served: only the members the game
 * calls. It is not the maker's code.
 */
public abstract class SDKMIDlet extends MIDlet {
   private static SDKMIDlet instance;

   protected SDKMIDlet() {
      instance = this;
   }

   /**
    * The application (JAD) property, or null.
    */
   public static String a(String key) {
      return instance.getAppProperty(key);
   }

   /**
    * Ends the application, as the phone would: destroyApp first.
    */
   public static void c() {
      try {
         instance.destroyApp(true);
      } catch (javax.microedition.midlet.MIDletStateChangeException e) {
      }

      instance.notifyDestroyed();
   }
}
