/*
 * Copies a bundled raw resource to Servers.js in the files directory only when that file does not
 * exist yet, then tells the context through UpdateChecker.Callback when a copy was written.
 */
package unnamed;

import android.content.Context;
import android.os.AsyncTask;

import com.cyberic.probasi.R;

import java.io.File;

public class ResourceUpdateTask extends AsyncTask<String, Void, Boolean> {
    private final Context context;

    public ResourceUpdateTask(Context context) {
        this.context = context;
    }

    @Override
    protected Boolean doInBackground(String... args) {
        File file = new File(context.getFilesDir(), "Servers.js");
        if (file.exists())
            return false;
        try {
            Utils.writeWhole(file, context.getResources().openRawResource(R.raw.default_config));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean written) {
        // Only a context that implements the callback is told; a skipped or failed copy gives
        // false and no call.
        if (written && context instanceof UpdateChecker.Callback)
            ((UpdateChecker.Callback) context).onUpdateProgress();
    }
}
