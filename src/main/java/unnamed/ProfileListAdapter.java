package unnamed;

import android.content.Context;

import org.json.JSONObject;

import java.util.List;

/** The server (profile) spinner: each row shows the server's "Name". */
public class ProfileListAdapter extends NetworkListAdapter {
    public ProfileListAdapter(Context context, List<JSONObject> servers) {
        super(context, servers);
    }
}
