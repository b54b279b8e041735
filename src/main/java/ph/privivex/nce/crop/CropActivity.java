/*
 * Runs a two-step flow: a camera capture into a file, then a square crop with the soundcloud crop
 * library, and keep copies the cropped image into the stickers directory. onActivityResult moves
 * between the steps by request code, and source carries the capture address across the camera
 * step, through a recreated activity too via the saved state. The caller gets RESULT_OK with the
 * copy's file address, or no result when a step fails or is cancelled; with the "stickerMode"
 * extra the copy is also recorded in MyStickerTable.
 */
package ph.privivex.nce.crop;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.soundcloud.android.crop.Crop;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import ph.privivex.nce.Constants;
import ph.privivex.nce.NCEBaseActivity;
import ph.privivex.nce.database.MyStickerTable;
import ph.privivex.nce.utils.NCEFileUtility;

/**
 * Takes a picture with the camera, lets the user crop it square (soundcloud crop), and keeps the
 * result: with the "stickerMode" extra it becomes one of the user's stickers. The cropped file's
 * address is the result's data.
 */
public class CropActivity extends NCEBaseActivity {

    private static final String TAG = CropActivity.class.getSimpleName();
    /**
     * Request code of the camera step; onActivityResult tells it apart from Crop.REQUEST_CROP.
     */
    static final int REQUEST_SOURCE = 3100;

    private Uri source;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity only restores source and does not open the camera again, since the
        // pending camera result still arrives in onActivityResult.
        if (savedInstanceState != null) {
            source = savedInstanceState.getParcelable("source");
            return;
        }
        pickSource();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("source", source);
    }

    /** Opens the camera; the picture goes to the crop source file, handed over by the FileProvider. */
    void pickSource() {
        source = NCEFileUtility.getCropUri(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            source = FileProvider.getUriForFile(this, getPackageName() + ".localstorage.documents",
                    new File(source.getPath()));
        }
        // With EXTRA_OUTPUT the camera writes the full picture into source.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, source);
        try {
            startActivityForResult(intent, REQUEST_SOURCE);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "no camera", e);
            finish();
        }
    }

    /** The picture to crop, from the source's result. */
    Uri sourceOf(Intent data) {
        // data is not read: with EXTRA_OUTPUT the picture is in the file that source names.
        return source;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any non-OK result from either step ends the activity without setResult, which Android
        // reports to the caller as RESULT_CANCELED.
        if (resultCode != Activity.RESULT_OK) {
            finish();
            return;
        }
        if (requestCode == REQUEST_SOURCE) {
            Uri picture = sourceOf(data);
            if (picture == null) {
                finish();
                return;
            }
            Crop.of(picture, NCEFileUtility.getCropOutputUri(false)).asSquare().start(this);
        } else if (requestCode == Crop.REQUEST_CROP) {
            Uri output = Crop.getOutput(data);
            String path = keep(output);
            if (path != null) {
                setResult(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(path))));
            }
            finish();
        }
    }

    /** Copies the cropped picture into the sticker folder; in sticker mode it joins the user's stickers. */
    private String keep(Uri output) {
        if (output == null) {
            return null;
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            File dir = new File(Constants.stickersDir);
            dir.mkdirs();
            File target = new File(dir, "sticker_" + System.currentTimeMillis() + ".jpg");
            in = "file".equals(output.getScheme()) ? new FileInputStream(output.getPath())
                    : getContentResolver().openInputStream(output);
            out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at the end of the stream, which ends the copy.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            // Both streams are closed before the sticker is recorded, so the file is complete when
            // its path is stored.
            out.close();
            in.close();
            if (getIntent().hasExtra("stickerMode")) {
                MyStickerTable.insertSticker(target.getPath(), String.valueOf(System.currentTimeMillis()));
            }
            return target.getPath();
        } catch (Exception e) {
            Log.e(TAG, "cropped picture not kept", e);
            // closeQuietly takes null, so only the streams opened before the failure are closed.
            closeQuietly(in);
            closeQuietly(out);
            return null;
        }
    }

    /**
     * Swallows IOException so cleanup never replaces the error already being handled.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }
}
