/*
 * Supplies one row per FileEntry to an adapter view, showing a folder icon for directories and a
 * text-file icon otherwise, next to the entry name. Rows are inflated from list_item only when no
 * recycled view is offered, so getView must reset both icon and text on every call.
 */
package spencerstudios.com.notepadmini;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class FileListAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<FileEntry> entries;

    public FileListAdapter(Context context, List<FileEntry> entries) {
        // The list is kept by reference, so getCount and getView always read its current contents.
        this.entries = entries;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the position itself rather than the FileEntry; to get the entry, index the list
        // passed to the constructor.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A null view means there is no row to recycle; a recycled row keeps its old icon and text
        // until the two setters below overwrite them.
        if (view == null)
            view = inflater.inflate(R.layout.list_item, null);

        ImageView itemIcon = (ImageView) view.findViewById(R.id.iv_file_type);
        TextView itemText = (TextView) view.findViewById(R.id.tv_file);

        itemIcon.setImageResource(entries.get(i).isDirectory() ? R.drawable.ic_folder_black_24dp : R.drawable.txt);
        itemText.setText(entries.get(i).getName());

        return view;
    }
}
