import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {

    private b engine;

    public Main() {
        // Created once per MIDlet instance.
        engine = new b();
    }

    protected final void destroyApp(boolean unconditional) {
    }

    protected final void pauseApp() {
    }

    /**
     * Runs on first start and again on every resume from pause.
     */
    protected final void startApp() {
        this.engine.a(this);
    }
}
