/*
 * A shared grid for the image and video choosers. Subclasses supply the MediaStore URI and two
 * column names; this class queries them, fills items and shows the list through an ArrayAdapter.
 * load runs in onCreateView before the adapter is built and reports the count through
 * onCountChanged. addMedia later puts a new path first and reports the count again. A tap goes to
 * pick, which by default returns the item as the activity result and finishes the activity.
 */
package com.obladex.mediachooser.fragment;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import ph.privivex.nce.R;

/**
 * A grid of the phone's pictures or videos (MediaStore), of one folder ("name" argument) or all,
 * or of their folders. Picking a file hands its path back to the chooser as the "list" extra.
 */
abstract class MediaGridFragment extends Fragment {

    /**
     * The adapter wraps this same list, which load, addMedia and the click handler also use, so
     * changes show after notifyDataSetChanged. It holds file paths, or folder names when
     * listsBuckets() is true.
     */
    final List<String> items = new ArrayList<>();
    private GridView grid;
    private ArrayAdapter<String> adapter;

    abstract Uri contentUri();

    abstract String dataColumn();

    abstract String bucketColumn();

    /** Folders are listed instead of files. */
    boolean listsBuckets() {
        return false;
    }

    abstract void onCountChanged(int count);

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.media_chooser_grid, container, false);
        grid = view.findViewById(R.id.media_grid);
        load();
        // Layout resource 0 is passed because getView builds every cell itself and never inflates
        // one.
        adapter = new ArrayAdapter<String>(getContext(), 0, items) {
            @NonNull
            @Override
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                String item = getItem(position);
                if (listsBuckets()) {
                    // In folder mode the name is shown as plain text, reusing a recycled TextView
                    // when the grid offers one.
                    TextView text = convertView instanceof TextView ? (TextView) convertView : new TextView(getContext());
                    text.setText(item);
                    return text;
                }
                ImageView image = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(getContext());
                // Cells are a fixed 240 pixels high and as wide as their column.
                image.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 240));
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Decoding at one eighth of the width and height gives about 1/64 of the pixels;
                // nothing is cached, so each bind decodes the file again.
                options.inSampleSize = 8;
                Bitmap bitmap = BitmapFactory.decodeFile(item, options);
                // decodeFile returns null for files it cannot decode, such as videos, so a video
                // thumbnail is tried next; if that also fails, the cell shows no image.
                if (bitmap == null) {
                    bitmap = ThumbnailUtils.createVideoThumbnail(item, MediaStore.Video.Thumbnails.MINI_KIND);
                }
                image.setImageBitmap(bitmap);
                return image;
            }
        };
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The item is read by position, so in folder mode pick receives a folder name
                // rather than a path.
                pick(items.get(position));
            }
        });
        return view;
    }

    void load() {
        items.clear();
        // A "name" argument limits the query to that folder; with no arguments every file of the
        // table is listed.
        String name = getArguments() != null ? getArguments().getString("name") : null;
        Cursor cursor = null;
        try {
            // Column 0 is the path and column 1 the folder name, the indexes read below; rows come
            // newest first by date_added.
            cursor = getContext().getContentResolver().query(contentUri(), new String[]{dataColumn(), bucketColumn()},
                    name != null ? bucketColumn() + " = ?" : null, name != null ? new String[]{name} : null,
                    "date_added DESC");
        } catch (RuntimeException e) {
            // Any runtime failure of the query is handled like an empty result: the list stays
            // empty and the reported count is 0.
            cursor = null;
        }
        if (cursor != null) {
            // The set drops repeated folder names and keeps first-seen order, so folders follow
            // their newest file; rows in folders A, B, A give A, B.
            LinkedHashSet<String> buckets = new LinkedHashSet<>();
            while (cursor.moveToNext()) {
                if (listsBuckets()) {
                    if (cursor.getString(1) != null) {
                        buckets.add(cursor.getString(1));
                    }
                } else if (cursor.getString(0) != null) {
                    items.add(cursor.getString(0));
                }
            }
            cursor.close();
            // In file mode the set is empty, so this adds nothing.
            items.addAll(buckets);
        }
        onCountChanged(items.size());
    }

    /** A file picked from the grid. */
    void pick(String item) {
        Activity activity = getActivity();
        // Once the fragment is detached there is no activity to answer, so the tap is ignored.
        if (activity == null) {
            return;
        }
        // The result is set before finish, so the caller receives RESULT_OK with the item under
        // "list".
        activity.setResult(Activity.RESULT_OK, new Intent().putExtra("list", item));
        activity.finish();
    }

    /** A file taken with the camera joins the grid. */
    public void addMedia(String path) {
        // A null or already listed path changes nothing; otherwise it goes first, matching load's
        // newest-first order. Before onCreateView the adapter is null, but the count is still
        // reported.
        if (path != null && !items.contains(path)) {
            items.add(0, path);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            onCountChanged(items.size());
        }
    }
}
