// Stand-in for the favorites list's animating adapter wrapper: hands on every row of the wrapped
// adapter and fades each row in the first time it is shown, rows a ms apart.
package com.a.a.a;

import android.database.DataSetObserver;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

public class c_2 extends BaseAdapter {
    /** Delay between rows in ms. */
    public int a;
    private final BaseAdapter adapter;
    private final SparseBooleanArray shown = new SparseBooleanArray();

    public c_2(BaseAdapter adapter) {
        this.adapter = adapter;
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                notifyDataSetInvalidated();
            }
        });
    }

    /** Lets the rows animate anew. */
    public void a() {
        shown.clear();
    }

    @Override
    public int getCount() {
        return adapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        return adapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return adapter.getItemId(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = adapter.getView(position, convertView, parent);
        if (!shown.get(position)) {
            shown.put(position, true);
            int row = parent instanceof AbsListView ? position - ((AbsListView) parent).getFirstVisiblePosition() : position;
            Animation animation = new AlphaAnimation(0f, 1f);
            animation.setDuration(300);
            animation.setStartOffset(Math.max(0, row) * a);
            view.startAnimation(animation);
        }
        return view;
    }
}
