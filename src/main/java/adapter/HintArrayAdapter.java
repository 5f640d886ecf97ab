/*
 * Builds a spinner adapter from a copy of the values with the hint appended as the last item.
 * getCount hides that item from the list, and getView renders it as hint text when it is the
 * selected position.
 */
package adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velnevio.ringmd.evideodoc.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Spinner adapter whose hint sits just past the last value, at position getCount(). The count
 * leaves the hint out, so the list never offers it, while setSelection(getCount()) shows it as
 * "nothing chosen".
 */
public class HintArrayAdapter extends ArrayAdapter<String> {

    public HintArrayAdapter(Context context, String[] values, String hint) {
        this(context, values, hint, R.layout.simple_text_row);
    }

    public HintArrayAdapter(Context context, String[] values, String hint, int layoutRes) {
        // The array is copied into an ArrayList because the list from Arrays.asList is fixed-size,
        // and the add(hint) below would throw on it.
        super(context, layoutRes, new ArrayList<>(Arrays.asList(values)));
        add(hint);
        setDropDownViewResource(R.layout.checked_text_view_single_choice);
    }

    @Override
    public int getCount() {
        // Example: values {A, B} are stored as three items with a count of 2, so the hint sits at
        // index 2, just out of the list's reach.
        return super.getCount() - 1;
    }

    /**
     * The hint row shows the hint in the hint colour, with no text.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        if (position == getCount()) {
            view.setHint(getItem(position));
            view.setText(null);
        }
        return view;
    }
}
