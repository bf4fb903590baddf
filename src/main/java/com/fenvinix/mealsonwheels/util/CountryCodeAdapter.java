/*
 * Supplies rows for a country dial-code picker, each showing a code's display text in a light
 * typeface. The row whose code equals the preselected code gets a grey background and a visible
 * marker, and every other row gets white and hides it. getView and getItem both read from the list
 * reference kept by the constructor.
 */
package com.fenvinix.mealsonwheels.util;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenvinix.mealsonwheels.R;
import com.fenvinix.mealsonwheels.model.CountryDialCode;

import java.util.List;

public class CountryCodeAdapter extends ArrayAdapter<CountryDialCode> {
    Context context;
    List<CountryDialCode> codes;
    CountryDialCode currentCode;
    FontLoader fontLoader;
    public CountryCodeAdapter(Context context, int resource, List<CountryDialCode> objects, CountryDialCode selCode) {
        super(context, resource, objects);
        this.context = context;
        codes = objects;
        currentCode = selCode;
        fontLoader = FontLoader.getInstance(context);
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        CountryDialCode dc = codes.get(position);
        // Recycled rows skip inflation, so the typeface is set once per inflated view. The
        // background and marker below must be reset on every call, because a reused row may still
        // show the previous row's selected state.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.simple_cc_item, parent, false);
            TextView tv = convertView.findViewById(R.id.ccdItem);
            tv.setTypeface(fontLoader.getRobotoLight());
        }

        // Selection is decided by equals against the code passed to the constructor; with a null
        // preselected code no row is highlighted.
        if (dc.equals(currentCode)) {
            convertView.setBackgroundColor(Color.parseColor("#e6e6e6"));
            convertView.findViewById(R.id.ccdSelected).setVisibility(View.VISIBLE);
        } else {
            convertView.setBackgroundColor(Color.parseColor("#ffffff"));
            convertView.findViewById(R.id.ccdSelected).setVisibility(View.GONE);
        }

        TextView tv = convertView.findViewById(R.id.ccdItem);
        tv.setText(dc.getDisplay());

        return convertView;
    }

    public CountryDialCode getItem(int position) {
        return codes.get(position);
    }
}
