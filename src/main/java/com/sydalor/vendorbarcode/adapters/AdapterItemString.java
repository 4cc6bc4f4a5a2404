/*
 * Shows a list of strings as rows of the item_string layout and reports a tapped row to one
 * registered listener by its position in the list.
 */
package com.sydalor.vendorbarcode.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.sydalor.vendorbarcode.R;

import java.util.ArrayList;

public class AdapterItemString extends ArrayAdapter<String> {

    private Context context;
    private ArrayList<String> items;

    public AdapterItemString(Context context, ArrayList<String> items) {
        super(context, R.layout.item_string, items);
        this.context = context;
        this.items = items;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflates a fresh row only when no recycled one is passed in; a recycled row keeps
            // its views and is refilled below.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_string, null);
        }
        // The click listener is replaced on every call, so a recycled row reports its current
        // position rather than the one it was built for. setCallbackListener must have been called
        // before any tap.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemStringClick(position);
            }
        });
        ((TextView) convertView.findViewById(R.id.tvString)).setText(items.get(position));
        return convertView;
    }

    private OnCallbackListener listener;

    public interface OnCallbackListener {
        void onItemStringClick(int position);
    }

    public void setCallbackListener(OnCallbackListener listener) {
        this.listener = listener;
    }
}
