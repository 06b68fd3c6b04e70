/*
 * MIDlet entry point that builds one GameCanvas on construction and attaches itself to it in
 * startApp; pause and destroy do nothing.
 */
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {

    private GameCanvas engine;

    public Main() {
        engine = new GameCanvas();
    }

    protected final void destroyApp(boolean unconditional) {
    }

    protected final void pauseApp() {
    }

    protected final void startApp() {
        this.engine.attachMidlet(this);
    }
}
