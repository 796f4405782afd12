/*
 * Adapts a List to an adapter view: each row comes from ViewHolder.getHolder for the one layout,
 * and the subclass's setView fills that row with the item at its position.
 */
package com.caltavex.pjsip.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

import app.pjsip.ui.ViewHolder;

/**
 * Adapter over a list whose item views are inflated from one layout through ViewHolder; subclasses
 * fill each item's views in setView.
 */
public abstract class CommonAdapter<T> extends BaseAdapter {

    private Context context;
    private List<T> datas;
    private int layoutId;

    public CommonAdapter(Context context, List<T> datas, int layoutId) {
        this.context = context;
        this.datas = datas;
        this.layoutId = layoutId;
    }

    @Override
    public int getCount() {
        // A null list shows as zero rows; getItem itself does no null check.
        return datas == null ? 0 : datas.size();
    }

    @Override
    public T getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids shift when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // getHolder receives the recycled convertView along with the layout, and whatever root
        // view it returns is the row that is shown.
        ViewHolder holder = ViewHolder.getHolder(context, convertView, parent, layoutId);
        setView(holder, position, getItem(position));
        return holder.getRootView();
    }

    public abstract void setView(ViewHolder holder, int position, T item);
}
