/*
 * Base list adapter whose subclasses also hand out a fresh, unbound row view.
 */
package com.renmenia.android.mode.adapter;

import android.view.View;
import android.widget.BaseAdapter;

public abstract class CustomAdapter extends BaseAdapter {

    /**
     * 创建一个新的列表项视图
     */
    public abstract View getItemView();
}
