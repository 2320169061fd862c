package com.bratator.heat.tools;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

import com.bratator.heat.R;

/**
 * The app's AlertDialogs: yes/cancel, hint, item list and a custom view.
 */
public class CustomDialog {
    private Context mContext;

    public CustomDialog(Context context) {
        mContext = context;
    }

    /**
     * Yes and cancel; yes calls inter.onClick.
     */
    public void createDialog(String title, String msg, DialogInter inter) {
        new AlertDialog.Builder(mContext).setTitle(title).setMessage(msg)
                .setPositiveButton(R.string.yes, (dialog, which) -> inter.onClick(which))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Yes only.
     */
    public void createHint(String title, String msg) {
        new AlertDialog.Builder(mContext).setTitle(title).setMessage(msg)
                .setPositiveButton(R.string.yes, null)
                .show();
    }

    /**
     * A list of items; inter.onClick gets the index of the one chosen. An AlertDialog with a
     * message hides its list, so a message goes under the title.
     */
    public void createItems(String title, String msg, String[] items, DialogInter inter) {
        new AlertDialog.Builder(mContext).setTitle(msg == null ? title : title + "\n" + msg)
                .setItems(items, (dialog, which) -> inter.onClick(which))
                .show();
    }

    /**
     * The view with yes and cancel; yes calls listener.onClick(view).
     */
    public void createCustomUI(String title, String msg, View view, View.OnClickListener listener) {
        new AlertDialog.Builder(mContext).setTitle(title).setMessage(msg).setView(view)
                .setPositiveButton(R.string.yes, (dialog, which) -> listener.onClick(view))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
