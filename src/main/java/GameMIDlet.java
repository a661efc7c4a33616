import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** Starts the game: shows GameView and hands the MIDlet's life cycle on to it. */
public class GameMIDlet extends MIDlet {

    GameView view;

    protected void startApp() {
        if (view == null) {
            view = new GameView(this);
            Display.getDisplay(this).setCurrent(view);
            view.onKeyEvent(0);
        } else {
            view.onKeyEvent(5);
        }
    }

    protected void pauseApp() {
        view.onKeyEvent(1);
    }

    protected void destroyApp(boolean unconditional) {
        view.onKeyEvent(3);
    }
}
