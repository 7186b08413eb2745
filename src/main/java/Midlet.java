/*
 * Handles the MIDlet lifecycle: the first start builds one GameScreen, and later starts reuse it
 * so its state survives a pause. Every start makes it the current display.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet {
  private GameScreen canvas;

  public void pauseApp() {
    // The null check covers a pause that arrives before startApp has created the screen.
    if (this.canvas != null) {
      this.canvas.hideNotify();
    }
  }

  public void destroyApp(boolean unconditional) {
  }

  public void startApp() {
    if (this.canvas == null) {
      this.canvas = new GameScreen(this);
      Display.getDisplay(this).setCurrent(this.canvas);
    } else {
      Display.getDisplay(this).setCurrent(this.canvas);
    }
  }

}
