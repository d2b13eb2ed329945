/*
 * Turns MIDlet lifecycle calls into GameCanvas state codes and an exit request; a null
 * GameCanvas.midlet marks the first start, and later starts count as resumes.
 */
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class CMIDlet extends MIDlet {
  public CMIDlet() {
  }

  public void startApp() throws MIDletStateChangeException {
    if (GameCanvas.midlet == null) {
      GameCanvas.midlet = this;
      // first start
      GameCanvas.setAppState(1);
    } else {
      // resumed after a pause
      GameCanvas.setAppState(3);
    }
  }

  public void pauseApp() {
    GameCanvas.setAppState(2);
    this.notifyPaused();
  }

  public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
    GameCanvas.requestExit();
  }
}
