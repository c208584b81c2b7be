/*
 * Callback an adapter uses to report a click on a row along with the list that holds it.
 */
package com.talranix.contants;

import android.view.View;

import java.util.ArrayList;
import java.util.Map;

/**
 * 适配器内条目的点击回调，position 是在 list 中的下标
 */
public interface OnItemClickListener {
	void itemClick(View v, ArrayList<Map<String, Object>> list, int position);
}
