package com.bratator.heat.tools;

/**
 * Answer of a CustomDialog: the button or the item index chosen.
 */
public interface DialogInter {
    void onClick(int which);
}
