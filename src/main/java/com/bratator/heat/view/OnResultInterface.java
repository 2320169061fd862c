package com.bratator.heat.view;

import java.util.ArrayList;
import java.util.Map;

/**
 * Told the rows in their new order after a drag.
 */
public interface OnResultInterface {
    void saveResult(ArrayList<Map<String, Object>> rows);
}
