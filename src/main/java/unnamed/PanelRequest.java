package unnamed;

import android.os.Handler;
import android.os.Looper;

/** A request to the panel on its own thread; the answer goes to the callback on the main thread. */
abstract class PanelRequest<C> extends Thread {
    protected final Handler main = new Handler(Looper.getMainLooper());
    protected String url;
    protected C callback;

    public void setUrl(String url) {
        this.url = url;
    }

    public void setCallback(C callback) {
        this.callback = callback;
    }
}
