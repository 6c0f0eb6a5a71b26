/*
 * Shows one FontStyle screen when the MIDlet starts and passes pause and destroy events to static
 * FontStyle methods.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftCHUK extends MIDlet {
  final static long _id = -1;
  private FontStyle screen;
  static GloftCHUK instance;

  public GloftCHUK() {
    // startApp reads this static reference to get the Display.
    instance = this;
    screen = new FontStyle();
  }

  public void startApp() {
    Display display = Display.getDisplay(instance);
    display.setCurrent(screen);
  }

  public void pauseApp() {
    FontStyle.pauseGame();
  }

  public void destroyApp(boolean unconditional) {
    FontStyle.sndStop();
    // Calls persistState only when both static flags are set; sound is stopped in every case.
    if (FontStyle.storeReadOk && FontStyle.optionEnabled) {
      FontStyle.persistState(true);
    }
    notifyDestroyed();
  }
}
