/*
 * Runs the online image search that adds stickers. The activity holds a text field, a search
 * button and a results area, and hands trimmed words to the StickerSearchFragment placed in that
 * area. addSticker then downloads the picked image on a background thread into the sticker folder
 * and records its path with MyStickerTable. Back on the main thread it either closes the activity
 * or keeps it open with a toast. The static isAlive flag is raised in onCreate and lowered in
 * onDestroy.
 */
package ph.privivex.nce.messages;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import ehorizon.com.data.database.entity.response.StickerSearchEntity;
import ph.privivex.nce.Constants;
import ph.privivex.nce.NCEBaseActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.database.MyStickerTable;
import ph.privivex.nce.messages.stickers.stickers.page.StickerSearch.StickerSearchFragment;

/**
 * The online image search of the sticker dialog's Add: the words typed are searched with the
 * sticker search page (StickerSearchFragment), and the image picked is downloaded into the
 * sticker folder and becomes one of the user's stickers.
 */
public class NCEImageSearchView extends NCEBaseActivity {

    private static final String TAG = NCEImageSearchView.class.getSimpleName();

    /**
     * Static, so it is shared by every instance: it reads true after any onCreate until the next
     * onDestroy.
     */
    public static boolean isAlive = false;

    private StickerSearchFragment searchFragment;
    private EditText input;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nce_image_search_view);
        isAlive = true;
        input = findViewById(R.id.image_search_input);
        // On first creation the fragment is added with commitNow, so it is attached before any
        // search can run. After recreation the fragment manager has already restored it, so it is
        // looked up instead of adding a duplicate.
        if (savedInstanceState == null) {
            searchFragment = new StickerSearchFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.image_search_results, searchFragment).commitNow();
        } else {
            searchFragment = (StickerSearchFragment) getSupportFragmentManager().findFragmentById(R.id.image_search_results);
        }
        findViewById(R.id.image_search_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action starts a search. Returning false for other
                // actions leaves them to default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isAlive = false;
    }

    public final void search() {
        // Surrounding spaces are cut, so "  cat " searches "cat", and whitespace-only input
        // searches nothing.
        String words = input.getText().toString().trim();
        if (words.length() > 0 && searchFragment != null) {
            searchFragment.search(words);
        }
    }

    /** Downloads the picked image into the sticker folder, adds it to the user's stickers and closes. */
    public final void addSticker(final StickerSearchEntity image) {
        // Network and file work run on their own named thread, since Android refuses network calls
        // on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                File target = null;
                HttpURLConnection connection = null;
                InputStream in = null;
                FileOutputStream out = null;
                boolean added = false;
                try {
                    File dir = new File(Constants.stickersDir);
                    dir.mkdirs();
                    // The name carries the current time in milliseconds, keeping files from
                    // separate adds apart.
                    target = new File(dir, "search_" + System.currentTimeMillis() + ".png");
                    connection = (HttpURLConnection) new URL(image.imageUrl).openConnection();
                    in = connection.getInputStream();
                    out = new FileOutputStream(target);
                    byte[] buffer = new byte[8192];
                    int n;
                    // Copies up to 8192 bytes per read until read reports the end of the stream.
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                    // Closing here means the file is complete on disk before its path is stored;
                    // the later close calls in finally then have no effect.
                    out.close();
                    in.close();
                    connection.disconnect();
                    // The row is stored only after the whole download succeeded, and added is set
                    // only after the insert, so any exception leaves it false.
                    MyStickerTable.insertSticker(target.getPath(), String.valueOf(System.currentTimeMillis()));
                    added = true;
                } catch (Exception e) {
                    // Any failure of the connection, download, file or insert ends up here and is
                    // only logged.
                    Log.e(TAG, "image not added", e);
                } finally {
                    // Releases whatever was opened on both the success and the failure path.
                    try {
                        if (out != null) out.close();
                    } catch (IOException ignored) {
                    }
                    try {
                        if (in != null) in.close();
                    } catch (IOException ignored) {
                    }
                    if (connection != null) connection.disconnect();
                }
                // target is set before connecting, so a failed add removes the empty or partial
                // file from the sticker folder.
                if (!added && target != null) {
                    target.delete();
                }
                final boolean done = added;
                // The result is shown on the main thread. Success closes the search, and failure
                // keeps it open so another image can be picked.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (done) {
                            finish();
                        } else {
                            Toast.makeText(NCEImageSearchView.this, "Image not added", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        }, "ImageSearchAddThread").start();
    }
}
