package unnamed;

import android.content.Context;
import android.os.AsyncTask;

import com.cyberic.probasi.R;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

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
        // written aside and moved in whole, so that the screen never reads half a config
        File part = new File(context.getFilesDir(), "Servers.js.part");
        try (InputStream in = context.getResources().openRawResource(R.raw.default_config)) {
            Files.copy(in, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
            Files.move(part.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE);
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
