/*
 * Spinner adapter over JSON objects that shows each object's Name field, both in the closed
 * spinner and in its dropdown.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import org.json.JSONObject;

import java.util.List;

public class NetworkListAdapter extends ArrayAdapter<JSONObject> {
    public NetworkListAdapter(Context context, List<JSONObject> networks) {
        super(context, android.R.layout.simple_spinner_item, networks);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    private View label(View view, int position) {
        ((TextView) view).setText(getItem(position).optString("Name"));
        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return label(super.getView(position, convertView, parent), position);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return label(super.getDropDownView(position, convertView, parent), position);
    }
}
