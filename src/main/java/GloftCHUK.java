import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftCHUK extends MIDlet {
  final static long _id = -1;
  private e screen;
  static GloftCHUK instance;

  /**
   * The AMS calls the constructor before startApp, so the static instance is set before startApp
   * reads it.
   */
  public GloftCHUK() {
    instance = this;
    screen = new e();
  }

  public void startApp() {
    Display display = Display.getDisplay(instance);
    display.setCurrent(screen);
  }

  public void pauseApp() {
    e.b();
  }

  public void destroyApp(boolean unconditional) {
    e.a();
    if (e.j_5 && e.k_4) {
      e.a(true);
    }
    // Called last so the state saved above is written before the MIDlet tells the AMS it has
    // ended.
    notifyDestroyed();
  }
}
