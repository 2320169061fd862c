/*
 * Builds a bottom-anchored, full-width Dialog in code around a vertical LinearLayout: a hidden
 * title TextView first, then one TextView per item added. builder() must run before any other
 * method, since it creates the dialog, sheet and title those methods use. After that, the setters
 * and addSheetItem chain, and show() opens the sheet.
 */
package com.bratator.heat.view.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A sheet of choices at the bottom of the screen. Items count from 1 in the order added; a click
 * closes the sheet and hands the item's number to its listener.
 */
public class ActionSheetDialog {
    public enum SheetItemColor {
        Blue("#037BFF");

        private final String color;

        SheetItemColor(String color) {
            this.color = color;
        }
    }

    public interface OnSheetItemClickListener {
        void onClick(int which);
    }

    private final Context context;
    private Dialog dialog;
    private LinearLayout sheet;
    private TextView title;
    /**
     * items counts the rows added so far and gives each row its number. pad is 16 dp converted to
     * pixels, set in builder.
     */
    private int items, pad;

    public ActionSheetDialog(Context context) {
        this.context = context;
    }

    public ActionSheetDialog builder() {
        // Example: a density of 2.0 gives 32 px of padding.
        pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        sheet = new LinearLayout(context);
        sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.setBackgroundColor(Color.WHITE);
        title = new TextView(context);
        title.setPadding(pad, pad, pad, pad);
        title.setGravity(Gravity.CENTER);
        title.setTextColor(Color.GRAY);
        // GONE until setTitle is called, so a sheet without a title shows only its items and
        // leaves no space above them.
        title.setVisibility(View.GONE);
        sheet.addView(title);
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(sheet);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return this;
    }

    public ActionSheetDialog setTitle(String text) {
        title.setText(text);
        title.setVisibility(View.VISIBLE);
        return this;
    }

    public ActionSheetDialog setCancelable(boolean cancel) {
        dialog.setCancelable(cancel);
        return this;
    }

    public ActionSheetDialog setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
        return this;
    }

    public ActionSheetDialog addSheetItem(String text, SheetItemColor color, int iconRes,
                                          final OnSheetItemClickListener listener) {
        // The pre-increment makes the first item 1. which is captured per item, so each listener
        // receives its own number even after more items are added.
        final int which = ++items;
        TextView item = new TextView(context);
        item.setText(text);
        // The text colour comes from the enum's hex string, and Blue is the only choice.
        item.setTextColor(Color.parseColor(color.color));
        item.setTextSize(18);
        item.setPadding(pad, pad, pad, pad);
        item.setCompoundDrawablePadding(pad);
        // An iconRes of 0 leaves the item without an icon.
        item.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
        item.setOnClickListener(v -> {
            dialog.dismiss();
            listener.onClick(which);
        });
        sheet.addView(item);
        return this;
    }

    public void show() {
        dialog.show();
    }
}
