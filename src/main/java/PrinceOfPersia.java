/*
 * MIDlet entry: the constructor stores the static instance and builds the Game, startApp resumes
 * its display, and destroyApp clears the display, notifies destruction and drops the game.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class PrinceOfPersia extends MIDlet {
   static Game game = null;
   static PrinceOfPersia instance;
   static boolean paused = false;
   static long seed = 3021475L;

   public PrinceOfPersia() {
       instance = this;
       game = new Game();
   }

   public final void startApp() {
       game.resumeDisplay();
   }

   protected final void pauseApp() {
   }

   protected final void destroyApp( boolean unconditional ) {
       Display.getDisplay( this ).setCurrent( null );
       this.notifyDestroyed();
       game = null;
   }
}
