/*
 * Adapts a caller-owned list of row maps to device_list_item views, filling each view from the
 * row's keys, and moves rows when asked. exchange reorders that same list in place and passes it
 * to OnResultInterface.saveResult, so the shown order and the handed-over order stay the same.
 */
package com.bratator.heat.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratator.heat.R;

import java.util.ArrayList;
import java.util.Map;

/**
 * Rows of the device list. Keys: device_lock (0/1), device_name, device_mac, set_temp, room_temp,
 * power, DVType (0 = no type icon) and device_state (drawables).
 */
public class DragListAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * Held by reference, not copied, so changes the caller makes appear after
     * notifyDataSetChanged.
     */
    private ArrayList<Map<String, Object>> rows;
    private OnResultInterface onResult;

    public DragListAdapter(Context context, ArrayList<Map<String, Object>> rows, OnResultInterface onResult) {
        this.mContext = context;
        this.rows = rows;
        this.onResult = onResult;
    }

    /**
     * Moves the row at from to to and hands the new order over.
     */
    void exchange(int from, int to) {
        // Example: with [A, B, C], from 0 and to 2 removes A to give [B, C], then inserts it at 2
        // to give [B, C, A]. to indexes the shortened list, so it must be at most the row count
        // minus one.
        Map<String, Object> row = rows.remove(from);
        rows.add(to, row);
        notifyDataSetChanged();
        onResult.saveResult(rows);
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so a row's id changes when it is moved.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled views are reused. Every field is set on each call, so no value from an earlier
        // row is left showing.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.device_list_item, parent, false);
        }
        Map<String, Object> row = rows.get(position);
        TextView lock = (TextView) convertView.findViewById(R.id.item_lock);
        // device_lock must be an Integer. INVISIBLE keeps the lock's space, so the rest of the row
        // does not shift.
        lock.setVisibility((Integer) row.get("device_lock") == 1 ? View.VISIBLE : View.INVISIBLE);
        ((TextView) convertView.findViewById(R.id.item_name)).setText((String) row.get("device_name"));
        ((TextView) convertView.findViewById(R.id.item_mac)).setText((String) row.get("device_mac"));
        ((TextView) convertView.findViewById(R.id.item_set_temp)).setText((String) row.get("set_temp"));
        ((TextView) convertView.findViewById(R.id.item_room_temp)).setText((String) row.get("room_temp"));
        ((ImageView) convertView.findViewById(R.id.item_power)).setImageResource((Integer) row.get("power"));
        ((ImageView) convertView.findViewById(R.id.item_type)).setImageResource((Integer) row.get("DVType"));
        ((ImageView) convertView.findViewById(R.id.item_state)).setImageResource((Integer) row.get("device_state"));
        return convertView;
    }
}
