/*
 * Reads and selects spinner items by their text: a JSONObject item shows its "Name" field, and any
 * other item shows its toString(). Every lookup goes through getItemText, which checks the
 * position against getCount, and a spinner with no adapter counts as empty.
 */
package unnamed;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import org.json.JSONObject;

public class SpinnerUtil {
    public static String getItemText(Spinner spinner, int position) {
        // Positions outside the adapter, such as -1 when nothing is selected, give null, and
        // getSelectedText turns that into "".
        if (position < 0 || position >= getCount(spinner))
            return null;
        Object item = spinner.getItemAtPosition(position);
        return item instanceof JSONObject ? ((JSONObject) item).optString("Name") : item.toString();
    }

    public static String getSelectedText(Spinner spinner) {
        String text = getItemText(spinner, spinner.getSelectedItemPosition());
        return text == null ? "" : text;
    }

    public static int getCount(Spinner spinner) {
        return spinner.getAdapter() == null ? 0 : spinner.getAdapter().getCount();
    }

    public static void setItems(Context context, Spinner spinner, String[] items) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    public static void selectItem(Spinner spinner, String text) {
        // Selects the first item whose text matches; with no match the selection stays as it was.
        for (int i = 0; i < getCount(spinner); i++) {
            if (text.equals(getItemText(spinner, i))) {
                spinner.setSelection(i);
                return;
            }
        }
    }
}
