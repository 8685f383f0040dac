/*
 * Declares an empty abstract base for list adapters; subclasses still supply every BaseAdapter
 * method.
 */
package app.adapter;

import android.widget.BaseAdapter;

/**
 * 基类adapter
 */
public abstract class BaseListAdapter extends BaseAdapter {


    public BaseListAdapter() {
    }


}
