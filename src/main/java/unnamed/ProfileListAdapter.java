package unnamed;

import android.content.Context;

import org.json.JSONObject;

import java.util.List;

public class ProfileListAdapter extends NetworkListAdapter {
    public ProfileListAdapter(Context context, List<JSONObject> servers) {
        super(context, servers);
    }
}
