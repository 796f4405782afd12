/*
 * Caches the child views of a list row layout. When no recycled view is given, getHolder inflates
 * a new root and stores the holder as its tag; otherwise it returns the tag of the recycled view.
 * getView looks an id up once with findViewById and serves later lookups from the SparseArray,
 * caching only views that were found.
 */
package app.pjsip.ui;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class ViewHolder {

    private View rootView;
    public SparseArray<View> views;

    private ViewHolder(Context context, ViewGroup viewGroup, int layoutRes) {
        views = new SparseArray<>();
        rootView = LayoutInflater.from(context).inflate(layoutRes, viewGroup, false);
        rootView.setTag(this);
    }

    public static ViewHolder getHolder(Context context, View convertView, ViewGroup parent, int layoutRes) {
        if (convertView == null) {
            return new ViewHolder(context, parent, layoutRes);
        } else {
            return (ViewHolder) convertView.getTag();
        }
    }

    public <T extends View> T getView(int viewId) {
        View view = views.get(viewId);
        if (view == null) {
            view = rootView.findViewById(viewId);
            if (view != null) {
                views.put(viewId, view);
            }
        }

        return (T) view;
    }

    public View getRootView() {
        return rootView;
    }
}
