package brirora.lib.showcase;

/** Settings shared by the items of a sequence. */
public class ShowcaseConfig {

    int delay;

    /** Milliseconds to wait before each tip is shown. */
    public void setDelay(int delay) {
        this.delay = delay;
    }
}
