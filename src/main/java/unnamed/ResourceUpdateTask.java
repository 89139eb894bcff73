package unnamed;

import android.content.Context;
import android.os.AsyncTask;

import com.cyberic.probasi.R;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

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
        try (InputStream in = context.getResources().openRawResource(R.raw.default_config)) {
            Files.copy(in, file.toPath());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean written) {
        if (written && context instanceof UpdateChecker.Callback)
            ((UpdateChecker.Callback) context).onUpdateProgress();
    }
}
