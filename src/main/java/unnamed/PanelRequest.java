/*
 * Base for background request threads: subclasses read url, form and callback in run and post
 * results through main, so the setters must be called before start.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

abstract class PanelRequest<C> extends Thread {
    protected final Handler main = new Handler(Looper.getMainLooper());
    protected String url;
    protected String form;
    protected C callback;

    public void setUrl(String url) {
        this.url = url;
    }

    public void setForm(String form) {
        this.form = form;
    }

    public void setCallback(C callback) {
        this.callback = callback;
    }
}
