/*
 * Backs the browser's list with two lists: allItems is the list passed in and shownItems is what
 * the rows show. getView inflates or reuses a row and fills its icon and label from the item. The
 * filter, made on first request, builds a new list on a worker thread and hands it to
 * publishResults on the UI thread, which swaps it into shownItems and refreshes the rows.
 */
package tuba.tools.files;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import hex.tools.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The browser's rows, a folder marked apart from a file. The filter keeps the entries whose name
 * holds the typed text, ignoring case; the given list itself is never changed.
 */
public class FileListAdapter extends BaseAdapter implements Filterable {

    private final LayoutInflater inflater;
    private final List<FileItem> allItems;
    /**
     * Either allItems itself or a list made by the filter; getCount, getItem and getView all read
     * this one, so positions refer to the filtered order.
     */
    private List<FileItem> shownItems;
    private Filter filter;

    public FileListAdapter(Context context, List<FileItem> items) {
        inflater = LayoutInflater.from(context);
        allItems = items;
        shownItems = items;
    }

    @Override
    public int getCount() {
        return shownItems.size();
    }

    @Override
    public FileItem getItem(int position) {
        return shownItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as id, so an item's id changes when the filter changes the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is; icon and label are always set below, so nothing of
        // its earlier item stays.
        View row = convertView != null ? convertView
                : inflater.inflate(R.layout.file_list_item, parent, false);
        FileItem item = getItem(position);
        // Only FILE gets the file shape; the root, parent and folder entries all get the folder
        // shape.
        row.findViewById(R.id.file_icon).setBackgroundResource(
                item.getType() == FileItem.FileType.FILE ? R.drawable.file_shape : R.drawable.folder_shape);
        ((TextView) row.findViewById(R.id.file_label)).setText(item.getDisplayName());
        return row;
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    List<FileItem> found;
                    if (constraint == null || constraint.length() == 0) {
                        // No text shows everything again, using allItems itself rather than a
                        // copy.
                        found = allItems;
                    } else {
                        // Both sides are lowercased with Locale.ROOT so the match doesn't depend
                        // on the device language; "TX" finds "notes.txt".
                        String text = constraint.toString().toLowerCase(Locale.ROOT);
                        found = new ArrayList<>();
                        for (FileItem item : allItems) {
                            // The "/" and ".." display names are tested too: typing "." keeps the
                            // parent shortcut along with every name holding a dot.
                            if (item.getDisplayName().toLowerCase(Locale.ROOT).contains(text)) {
                                found.add(item);
                            }
                        }
                    }
                    FilterResults results = new FilterResults();
                    results.values = found;
                    results.count = found.size();
                    return results;
                }

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // The list is swapped before notifyDataSetChanged so the rows redraw from the
                    // new one.
                    shownItems = (List<FileItem>) results.values;
                    notifyDataSetChanged();
                }
            };
        }
        return filter;
    }
}
