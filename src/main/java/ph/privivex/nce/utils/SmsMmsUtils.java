/*
 * Static helpers for the messaging screens. They measure and format media files, build and read
 * the small JSON bodies that media, sticker, file, contact and rich-link messages carry, normalize
 * address lists, and draw single and group avatars. updateDisplayName, updateGroupNumbers and
 * removeMessagesFromAddress read and rewrite the mutable displayName, displayNumber, groupAddress
 * and groupDisplayName fields of the NCESMSServiceImpl singleton, which hold tab- or
 * semicolon-joined lists, so they act as one unit. Much of the UI work goes through
 * HalfPriceAndroidClientActivity.getInstance() and runOnUiThread; some methods check that instance
 * for null and others call it directly. The create...Json builders write keys that getJsonValue
 * and the is... predicates later read back by name, so both sides must use the same key names.
 */
package ph.privivex.nce.utils;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.integration.webp.decoder.WebpDrawable;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.zip.ZipException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import ph.privivex.commons.util.net.NetworkUtils;
import ph.privivex.nce.Constants;
import ph.privivex.nce.HalfPriceAndroidClientActivity;
import ph.privivex.nce.R;
import ph.privivex.nce.Utils;
import ph.privivex.nce.VoopeeApplication;
import ph.privivex.nce.background.HalfPriceService;
import ph.privivex.nce.client.service.impl.NCEMessageServiceImpl;
import ph.privivex.nce.client.service.impl.NCESMSServiceImpl;
import ph.privivex.nce.messages.MessageThread;
import ph.privivex.nce.messages.MessagesCache;
import ph.privivex.nce.messages.MessagesThreadView;
import ph.privivex.nce.messages.SMSDetailsView;
import ph.privivex.nce.messages.SmsObserver;
import ph.privivex.nce.messages.emoticons.EmoticonParser;
import ph.privivex.nce.model.Callback;
import ph.privivex.nce.model.Name;
import ph.privivex.nce.moods.util.GlideApp;
import ph.privivex.nce.more.settings.NceAppSettings;
import ph.privivex.nce.sip.SettingsProvider;
import ph.privivex.nce.sip.SipManager;
import ph.privivex.nce.sip.SipManagerState;
import ph.privivex.nce.sync.contacts.ContactManager;

/**
 * TargetApi only tells lint to accept calls above the minimum API level; nothing here checks the
 * running version except the explicit SDK_INT tests in refreshMediaStore and
 * getVideoThumbnailEncoded.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class SmsMmsUtils {

    /**
     * File.length() returns 0 for a missing or unreadable path, so such a path gives 0.0 rather
     * than an error. Dividing twice by 1024 turns 3,145,728 bytes into 3072 KB and then 3.0 MB.
     */
    public static double getFileSizeMb(String itemPath) {
        double bytes = new File(itemPath).length();
        double kilobytes = (bytes / (1024));
        double megabytes = (kilobytes / (1024));
        new StringBuilder("file size::").append(itemPath).append(" ").append(String.valueOf(megabytes));
        return megabytes;
    }
    /**
     * Builds a clock-style length for a local video. It takes the MediaStore DURATION of a video
     * whose display name matches the file name, and falls back to the MediaPlayer prepared below
     * when no row matches. The player is prepared first in every case, so a file MediaPlayer
     * cannot open only prints a stack trace here and still reaches the lookup.
     */
    public static String getVideoDuration(String itemPath){

        // The player is released only after the duration has been formatted, because the fallback
        // reads mp.getDuration() inside the cursor block.
        MediaPlayer mp = new MediaPlayer();
        try {
            mp.setDataSource(itemPath);
            mp.prepare();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        int duration = 0;
        // The projection has a single column, so index 0 in the cursor below is always DURATION.
        final String[] PROJECTION_VIDEO = new String[] {

                MediaStore.Video.Media.DURATION

        };
        // DISPLAY_NAME holds only the file name. Two videos with the same name in different
        // folders both match, and moveToFirst takes whichever row the provider returns first.
        String video1selection = MediaStore.Video.Media.DISPLAY_NAME + "=?";
        String videoName;
        // Cuts the path after its last '/', so "/sdcard/DCIM/a.mp4" queries for "a.mp4". A bare
        // name without a slash is used unchanged.
        if (itemPath.lastIndexOf("/")!=-1) {
            videoName = itemPath.substring(itemPath.lastIndexOf("/") + 1);
        } else {
            videoName = itemPath;

        }
        // The content resolver comes from the activity instance, so this method needs that
        // activity to exist when it is called.
        final Cursor videocursor = HalfPriceAndroidClientActivity.getInstance().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, PROJECTION_VIDEO, video1selection, new String[] {videoName}, null);

        try {
            new StringBuilder("videocursor::").append(String.valueOf(videocursor !=null && videocursor.moveToFirst()));
            if (videocursor !=null && videocursor.moveToFirst()) {


                if (videocursor.getString(0)!=null){
                    videocursor.getString(0);
                }
                // DURATION is in milliseconds, the same unit MediaPlayer.getDuration() returns, so
                // both branches feed the same arithmetic below.
                duration = videocursor.getInt(0);

            }else{
                // No matching MediaStore row, for example a file not yet scanned, so the length
                // comes from the player that was prepared on the path itself.
                duration = mp.getDuration();

            }
        } finally {

            // Closed in finally so the cursor is released even when reading a column throws.
            if (videocursor != null) {
                videocursor.close();
            }

        }

        // Worked example: 3,725,000 ms gives seconds 3725 % 60 = 5, minutes 62 % 60 = 2 and hours
        // 1, so the result is "01:02:05" through Common.twoDigits. Hours wrap at 24, so exactly
        // one day gives 0:00:00.
        int seconds = ((int)(duration) / 1000) % 60 ;
        int minutes = ((int)((duration) / (1000*60)) % 60);
        int hours   = ((int)((duration) / (1000*60*60)) % 24);
        String totalDuration = "";
        // Hours appear only when non-zero, so a 75-second clip reads "01:15" and not "00:01:15".
        if(hours!=0){
            totalDuration=Common.getInstance().twoDigits(hours)+":"+Common.getInstance().twoDigits(minutes)+":"+Common.getInstance().twoDigits(seconds);
        }else{

            if (minutes!=0 || seconds!=0 ){
            totalDuration=Common.getInstance().twoDigits(minutes)+":"+Common.getInstance().twoDigits(seconds);
            }else{

                // Every part is zero, so this catches lengths under a second. A length of 0, or -1
                // from a player that could not report one (-1 / 1000 is 0 in integer division),
                // also reads "1 sec". A full 24-hour multiple falls through and returns the empty
                // string.
                if (duration<1000){
                    totalDuration="1 sec";
                }
            }
        }

        mp.release();
        return totalDuration;
    }



    /**
     * Reports whether an image has more than one frame, blocking the calling thread until Glide
     * has decoded it, so it must run off the main thread. Paths under SettingsProvider.DFS_URL are
     * reported as animated without loading anything. Any drawable type other than WebP or GIF, and
     * any load failure, gives false.
     */
    public static boolean isAnimated(String path){
        boolean isAnimated = true;
        if (!path.startsWith(SettingsProvider.DFS_URL)){
            try {
                Object resource = GlideApp.with(VoopeeApplication.getAppContext())
                        .asDrawable()
                        .load(path)
                        .submit().get();
                // A WebP or GIF with a single frame is a still image, so the frame count, not the
                // format, decides the answer.
                if (resource instanceof WebpDrawable){
                    isAnimated = ((WebpDrawable) resource).getFrameCount() > 1;
                }else if (resource instanceof GifDrawable){
                    isAnimated = ((GifDrawable) resource).getFrameCount() > 1;
                }else {
                    isAnimated = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                isAnimated = false;
            }
        }
        return isAnimated;
    }

    /**
     * Answers through the callback in up to three ways, checked in this order. A known mime type
     * that is not an image, or is JPEG, answers false at once on the caller's thread. A DFS path
     * answers true at once. Anything else is loaded by Glide and answered later on the UI thread.
     * For example "video/mp4" and "image/jpeg" give false immediately, while "image/png" and a
     * null type go on to the path checks. If the activity is missing, or Glide fails to load, the
     * callback is never called, so callers must not wait on it.
     */
    public static void checkAnimatedByMime(final String path, final String mimeType, final Callback<Boolean> callback) {
        if (mimeType != null && (!mimeType.contains("image") || mimeType.contains("jpeg"))){//if mimeType is not image or is jpeg
            callback.onResult(false);
        }
        else if(path.startsWith(SettingsProvider.DFS_URL)){//if path is dfs
            callback.onResult(true);
        }else {//check if animated by loading the image to glide
            try {
                if (HalfPriceAndroidClientActivity.getInstance() != null) {
                    // The load is posted to the UI thread because Glide's into() must be called on
                    // the main thread.
                    HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // A bare relative name is treated as a file on the DFS server:
                            // anything that is not a content URI, not already a DFS URL, not
                            // inside Constants.MEDIA_FOLDER and not an absolute path gets DFS_URL
                            // plus "/" in front. So "abc.gif" loads from DFS_URL + "/abc.gif". The
                            // DFS shortcut above tested only the raw path.
                            String fixedpath = path;
                            if (!path.contains("content://")
                                    && !path.startsWith(SettingsProvider.DFS_URL)
                                    && !path.contains(Constants.MEDIA_FOLDER)
                                    && !path.startsWith("/")) {
                                fixedpath = SettingsProvider.DFS_URL + "/" + path;
                            }
                            GlideApp.with(VoopeeApplication.getAppContext())
                                    .asDrawable()
                                    .load(fixedpath)
                                    .into(new SimpleTarget<Drawable>() {
                                        // Only onResourceReady is overridden, so a failed load
                                        // leaves the callback uncalled, as described above.
                                        @Override
                                        public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                                            if (resource instanceof WebpDrawable){
                                                boolean isAnimated = ((WebpDrawable) resource).getFrameCount() > 1;
                                                callback.onResult(isAnimated);
                                            }else if (resource instanceof GifDrawable){
                                                boolean isAnimated = ((GifDrawable) resource).getFrameCount() > 1;
                                                callback.onResult(isAnimated);
                                            }else {
                                                callback.onResult(false);
                                            }
                                        }
                                    });

                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same frame-count test as checkAnimatedByMime, but without the mime filter and without
     * rewriting the path, so the path goes to Glide exactly as given and must be non-null.
     * updateMessageView uses this for sticker and GIF labels.
     */
    public static void checkAnimated(String path, final Callback<Boolean> callback) {

        if(path.startsWith(SettingsProvider.DFS_URL)){
            callback.onResult(true);
        }else {
            try {
                if (HalfPriceAndroidClientActivity.getInstance() != null) {
                    // Posted to the UI thread for the same reason as in checkAnimatedByMime:
                    // Glide's into() must run on the main thread.
                    HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            new StringBuilder("loading isAnimated path :: ").append(path);
                            GlideApp.with(VoopeeApplication.getAppContext())
                                    .asDrawable()
                                    .load(path)
                                    .into(new SimpleTarget<Drawable>() {
                                        @Override
                                        public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                                            if (resource instanceof WebpDrawable){
                                                boolean isAnimated = ((WebpDrawable) resource).getFrameCount() > 1;
                                                callback.onResult(isAnimated);
                                            }else if (resource instanceof GifDrawable){
                                                boolean isAnimated = ((GifDrawable) resource).getFrameCount() > 1;
                                                callback.onResult(isAnimated);
                                            }else {
                                                callback.onResult(false);
                                            }
                                        }
                                    });

                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Expects the extension without its dot and compares it case-insensitively, so "mp4" and "Mp4"
     * match but ".mp4" does not. It must not be null.
     */
    public static boolean isVideoExtension(String extension) {
        return extension.equalsIgnoreCase("MP4") ||
                extension.equalsIgnoreCase("3GP") ||
                extension.equalsIgnoreCase("TS") ||
                extension.equalsIgnoreCase("WEBM") ||
                extension.equalsIgnoreCase("MKV") ||
                extension.equalsIgnoreCase("AVI") ||
                extension.equalsIgnoreCase("WMV") ||
                extension.equalsIgnoreCase("mov");
    }

    /**
     * Picks the unit from floor(log base 1024 of the size). For 1536 bytes,
     * log10(1536)/log10(1024) is about 1.06, which truncates to 1, so the result is "1.50 KB". For
     * 1023 bytes it is 0, giving "1023.00 B". Sizes of zero or below return "0" with no unit.
     * Locale.ENGLISH keeps the decimal point as '.' on every device.
     */
    public static String formatByteSize(long fileSizeInBytes) {
        if (fileSizeInBytes <= 0)
            return "0";
        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        int digitGroups = (int) (Math.log10(fileSizeInBytes) / Math.log10(1024));
        return String.format(Locale.ENGLISH, "%.2f", fileSizeInBytes / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    /**
     * Builds the body of a media message. The url key carries the displayName argument, and
     * short_url is written only for a non-empty vcard name. org.json drops a key whose value is
     * null, so a null caption leaves no caption key, and getJsonValue later reads it as "".
     */
    public static String createMediaJson(String caption,String data, String timer, String displayName,String vcarddName){
        JSONObject json  = new JSONObject();
        try {
            json.put("path",data);
            json.put("caption",caption);
            json.put("url",displayName);
            if(!TextUtils.isEmpty(vcarddName)){
                json.put("short_url",vcarddName);
            }
            // The timer rules are tested in order, and a null timer wins: null gives "1" even for
            // a voice note. Otherwise a null path or one containing "_VOX" forces "0", and an
            // empty timer becomes "0". For example timer "5" with "IMG_1.jpg" stays "5", while
            // timer "5" with "x_VOX.m4a" becomes "0". updateMessageView reads "0" as a sticker or
            // GIF.
            if (timer==null){
                timer="1";
            }else if(data==null || data.contains("_VOX")){
                timer="0";
            }else if(timer.equals("")){
                timer="0";
            }
            json.put("timer",timer);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new StringBuilder("returning json string as :: ").append(json.toString());
        return json.toString();
    }

    /**
     * Holds only path and short_url. Either key is absent when its value is null.
     */
    public static String createPathJson(String data,String vcarDname){
        JSONObject json  = new JSONObject();
        try {
            json.put("path",data);
            json.put("short_url",vcarDname);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new StringBuilder("returning json string as :: ").append(json.toString());
        return json.toString();
    }

    /**
     * Builds a contact card. The name goes in n as np, fn, mn, ln and ns, the display name in dn,
     * and the emailAddress argument under photo. tel is an array of {n, t} pairs taken by index
     * from the two lists. phonenumbers must be non-null, because its size is read before the try
     * block.
     */
    public static String createContactJson(Name name, String emailAddress,
                                           List<String> phonenumbers, List<String> phoneTypes){
        JSONObject json  = new JSONObject();
        JSONObject nameJson  = new JSONObject();
        JSONObject eAdressesJSON= new JSONObject();
        JSONArray phoneJsonArray = new JSONArray();
        new StringBuilder("numbers :: ").append(phonenumbers.size());
        try {

            nameJson.put("np",name.prefix);
            nameJson.put("fn",name.firstName);
            nameJson.put("mn",name.middleName);
            nameJson.put("ln",name.lastName);
            nameJson.put("ns",name.suffix);
            json.put("n", nameJson);

            json.put("dn", name.displayName);

            json.put("photo", emailAddress);
            // phoneTypes must be at least as long as phonenumbers. A shorter list throws inside
            // the try, the broad catch swallows it, and the JSON is returned without tel. A null
            // name is handled the same way and returns "{}".
            for(int ph=0;ph<phonenumbers.size();ph++) {
                JSONObject phoneJSON= new JSONObject();
                // The regex strips every '[' and ']', so "[+631234]" becomes "+631234". This
                // removes brackets that leak in when a list's toString() was stored as a number.
                phoneJSON.put("n", StringUtils.removeAll(phonenumbers.get(ph), "\\[|\\]"));
                phoneJSON.put("t", StringUtils.removeAll(phoneTypes.get(ph), "\\[|\\]"));
                phoneJsonArray.put(ph, phoneJSON);
            }
            json.put("tel",phoneJsonArray);

        } catch (Exception e) {
            e.printStackTrace();
        }
        new StringBuilder("returning json string as :: ").append(json.toString());
        return json.toString();
    }

    /**
     * Five keys for a link preview; any null argument simply leaves its key out.
     */
    public static String createRichLinkJson(String message,String imageUrl, String title, String description,String subUrl){
        JSONObject json  = new JSONObject();
        try {

            json.put("message",message);
            json.put("imageURL",imageUrl);
            json.put("title",title);
            json.put("description",description);
            json.put("subUrl",subUrl);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        new StringBuilder("returning createRichLinkJson as :: ").append(json.toString());
        return json.toString();
    }


    /**
     * Uses the same timer rules as createMediaJson, but a path containing "m4a" also forces "0",
     * as does "_VOX". A null timer still gives "1" before the path is looked at.
     */
    public static String createStickerJson(String caption,String path, String timer, String isSticker ,String url){
        JSONObject json  = new JSONObject();
        try {
            json.put("path", path);
            json.put("isSticker", isSticker);
            json.put("caption", caption);

            if (timer==null){
                timer="1";
            }else if(path==null || path.contains("_VOX") || path.contains("m4a")){
                timer="0";
            }else if(timer.equals("")){
                timer="0";
            }
            json.put("timer",timer);
            json.put("url",url);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new StringBuilder("returning json string as :: ").append(json.toString());
        return json.toString();
    }

    /**
     * The isFile flag is stored under the "isSticker" key and the type under "url", so readers
     * must look for those keys. The timer is stored as given, with no defaulting, so a null timer
     * leaves the key out.
     */
    public static String createFileJson(String caption,String path, String isFile, String type,String duration, String size, String timer, String displaySize){
        JSONObject json  = new JSONObject();
        try {
            json.put("path", path);
            json.put("isSticker", isFile);
            json.put("caption", caption);
            json.put("url",type);
            json.put("size",size);
            json.put("duration", duration);
            json.put("timer",timer);
            json.put("displaySize",displaySize);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new StringBuilder("returning json string as :: ").append(json.toString());
        return json.toString();
    }

    /**
     * Has no path key, so getJsonPath on this body returns "". Only a null timer is defaulted to
     * "1"; an empty timer stays "".
     */
    public static String createCaptionJson(String caption, String isSticker, String timer){
        JSONObject json  = new JSONObject();
        try {
            json.put("isSticker", isSticker);
            json.put("caption", caption);
            if (timer==null){
                timer="1";
            }
            json.put("timer",timer);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new StringBuilder("returning json string as :: ").append(json.toString());
        return json.toString();
    }

    /**
     * Holds the size and length details of a file or clip next to its caption. A null argument
     * leaves its key out.
     */
    public static String createDurationJson(String caption,String duration, String size , String displaySize){
        JSONObject json  = new JSONObject();
        try {
            json.put("duration", duration);
            json.put("caption", caption);
            json.put("size",size);
            json.put("displaySize",displaySize);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new StringBuilder("returning json string as :: ").append(json.toString());
        return json.toString();

    }

    /**
     * Returns "" in each of these cases: a null argument, text that does not begin exactly with
     * the two characters {" (so "{}", " {" or "{ \"a\"" all give ""), text that parses to
     * something other than an object, a missing key, or a parse error. getString turns a
     * non-string value into text, so "timer":5 reads back as "5".
     */
    public static String getJsonValue(String jsonas, String key){
        JSONObject json = null;
        String value = "";
        if (jsonas==null ||key == null){
            return "";
        }
        if (jsonas.startsWith("{\"")){
            try {

                // The tokener parses the first value only to check that it is an object; the text
                // is then parsed again as a JSONObject for the lookup.
                Object json2 = new JSONTokener(jsonas).nextValue();
                if (json2 instanceof JSONObject){

                    json = new JSONObject(jsonas);
                if (json.has(key)){
                value  = json.getString(key);
                  }
                  }
                   } catch (JSONException e) {
                    e.printStackTrace();
                }
               }
        return value;
    }

    /**
     * Sets or replaces path and keeps every other key. Input that is not a JSON object returns "",
     * not the original text, so callers that store the result lose the body on bad input.
     */
    public static String setJsonPath(String json, String newPath){

        String newjson = "";
        JSONObject jsonObj=null;
        try {
            jsonObj = new JSONObject(json);
            jsonObj.put("path", newPath);
            new StringBuilder("newpath: ").append(jsonObj.toString());
            newjson = jsonObj.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return newjson;
    }
    /**
     * Plain-text messages are not JSON objects, so this returns "" for them. Many checks in this
     * class rely on that to treat them as having no media.
     */
    public static String getJsonPath(String json){

       return getJsonValue(json, "path");

    }

    public static String getJsonCaption(String json){

        return getJsonValue(json, "caption");

    }


    /**
     * Scales by 1024 per unit and rounds to whole numbers with DecimalFormat, which uses half-even
     * rounding and the device locale's symbols. A value from 1001 to 1023 in a unit is shown as 1
     * of the next unit, so the label never has four digits. For example 1010 bytes gives "1 KB",
     * 5000 bytes (4.88 KB) gives "5 KB", and 1500 MB (1.46 GB) gives "1 GB". A null file gives "0
     * B".
     */
    public static String formatFileLength(File file){
        String fileSize = "";


        if (file==null){
            fileSize = "0" +" B";
            return fileSize;
        }
        float fileLength = file.length();
        DecimalFormat decimalFormat = new DecimalFormat();
        decimalFormat.setMaximumFractionDigits(0);

        // Under 1024 bytes the number is shown as bytes, except 1001 to 1023, which are pinned to
        // "1 KB".
        if (fileLength <1024){
            if ((fileLength )>1000) {
                fileLength = 1;
                fileSize = decimalFormat.format(fileLength) + " KB";
            }else {
                fileSize = decimalFormat.format(fileLength) + " B";
            }
        }else if ((fileLength )>=1024){
            // From here fileLength is in KB. For example 2,621,440 bytes become 2560 KB and go on
            // to the MB step.
            fileLength = (fileLength/1024);
            if ((fileLength )<1024) {
                if ((fileLength )>1000) {
                    fileLength = 1;
                    fileSize = decimalFormat.format(fileLength) + " MB";
                }else {
                    fileSize = decimalFormat.format(fileLength) + " KB";
                }

            }else if ((fileLength )>=1024) {
                // From here fileLength is in MB. At 1024 MB or more it is divided once more and
                // labelled GB, so 2000 MB gives 1.95, which rounds to "2 GB".
                fileLength = (fileLength/1024);
                if ((fileLength )>=1024) {
                    fileSize = decimalFormat.format(fileLength/1024) + " GB";
                }else if ((fileLength )>1000) {
                    fileLength = 1;
                    fileSize = decimalFormat.format(fileLength) + " GB";
                }else {
                    fileSize = decimalFormat.format(fileLength) + " MB";
                }

            }else {

                fileSize = decimalFormat.format(fileLength) + " B";
            }
        }else {
            fileSize = decimalFormat.format(fileLength) + " B";

        }


        return fileSize;
    }

    /**
     * Returns the text after the last '.', and the whole string when there is no dot, so "README"
     * gives "README". Dots in folder names count too: "dir.v2/file" gives "v2/file". split drops
     * trailing empty parts, so "a." gives "a".
     */
    public static String getFileExtension(String pathToSplit) {
        String[] names = pathToSplit.split("\\.");
        return names[names.length - 1];

    }

    /**
     * Adds number to the pending group lists. The stored query binds number as the group_id and
     * reads that row's group_name. groupName and number are then passed, in that order, to
     * updateFailedMessages before the display list is updated.
     */
    public static void updateGroupNumbers(final String number,final String groupName) {



        String groupNameCheck = NCEMessageServiceImpl.getInstance().queryString(new String[]{"group_name"},
                "group_id = ?", new String[] {String.valueOf(number)}, null);

        // Trims the stored name and turns null into "", so the contains and concatenation below
        // never see null.
        NCESMSServiceImpl.getInstance().groupDisplayName =
                TextUtils.isEmpty(NCESMSServiceImpl.getInstance().groupDisplayName) ? "" : NCESMSServiceImpl.getInstance().groupDisplayName.trim();

        NCEMessageServiceImpl.getInstance().updateFailedMessages(groupName, number);
        // Picks one of three cases. An empty list with a stored group name takes that name. An
        // empty list without one takes the number. A non-empty list gets ";" plus the number,
        // unless the number already appears in it. For example "" with the name "Family" becomes
        // "Family", and a later call for 6391 makes it "Family;6391". The check is a substring
        // test, so a number that is part of one already listed is not added.
        if (!TextUtils.isEmpty(groupNameCheck) && TextUtils.isEmpty(NCESMSServiceImpl.getInstance().groupDisplayName)){
            NCESMSServiceImpl.getInstance().groupDisplayName = groupNameCheck;
        }else if (TextUtils.isEmpty(NCESMSServiceImpl.getInstance().groupDisplayName)){
            NCESMSServiceImpl.getInstance().groupDisplayName = number;
        }else if (!NCESMSServiceImpl.getInstance().groupDisplayName.contains(number)) {
            NCESMSServiceImpl.getInstance().groupDisplayName =
                    NCESMSServiceImpl.getInstance().groupDisplayName + ";" + number;
        }
        // groupAddress is seeded only while it is empty. Otherwise the number is
        // appended with a tab, and only when the list is non-empty and lacks it.
        if (TextUtils.isEmpty(NCESMSServiceImpl.getInstance().groupAddress)){
            NCESMSServiceImpl.getInstance().groupAddress = number;

        }else {

            if (!TextUtils.isEmpty(NCESMSServiceImpl.getInstance().groupAddress)&&!NCESMSServiceImpl.getInstance().groupAddress.contains(number)) {
                NCESMSServiceImpl.getInstance().groupAddress = NCESMSServiceImpl.getInstance().groupAddress + "\t" + number;
            }
        }

    }

    /**
     * Adds one sender to the pending one-to-one lists. displayName and displayNumber grow together
     * as tab-joined lists, so the nth name and the nth number belong to the same sender. The name
     * is the contact's display name when the normalized number is known, and the formatted number
     * otherwise. displayName must be non-null on entry, because equals is called on it first.
     */
    public static void updateDisplayName(final String number) {
        CharSequence displayname;

        if (ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeAddress(number)) != null) {
            displayname = ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeAddress(number)).getDisplayName();
        } else {
            displayname = PhoneUtils.formatPhoneNumber(number);
        }

        NCESMSServiceImpl.getInstance().displayName= NCESMSServiceImpl.getInstance().displayName;
        // Passes the number first and null second to updateFailedMessages, before the lists are
        // touched.
        NCEMessageServiceImpl.getInstance().updateFailedMessages(number, null);

        // The first sender starts both lists, which replaces whatever displayNumber held before.
        // removeMessagesFromAddress relies on this when it rebuilds the lists from an emptied
        // displayName.
        if (NCESMSServiceImpl.getInstance().displayName.equals("")){
            NCESMSServiceImpl.getInstance().displayName=String.valueOf(displayname);
            NCESMSServiceImpl.getInstance().displayNumber = PhoneUtils.formatPhoneNumber(number);
        }else  if (NCESMSServiceImpl.getInstance().displayName !=null && NCESMSServiceImpl.getInstance().displayName.toString().contains(displayname)==false) {
            NCESMSServiceImpl.getInstance().displayName = NCESMSServiceImpl.getInstance().displayName +"\t"+displayname;
            NCESMSServiceImpl.getInstance().displayNumber  = NCESMSServiceImpl.getInstance().displayNumber +"\t" +PhoneUtils.formatPhoneNumber(number);
        }
        new StringBuilder("showSMSFailedNotification:: NCESMSServiceImpl.DISPLAY_NAME --->").append( NCESMSServiceImpl.getInstance().displayName).append(" Address --->").append(number);
        // Without a number list, the name list falls back to just this sender's formatted number.
        if (NCESMSServiceImpl.getInstance().displayNumber == null){
            NCESMSServiceImpl.getInstance().displayName=PhoneUtils.formatPhoneNumber(number);
        }
    }

    /**
     * Removes one sender from the pending notification lists and cancels the matching
     * notification. Groups use groupAddress and the first fixed id; one-to-one threads use
     * displayNumber and the second. The lists are then rebuilt from the numbers that remain.
     */
    public static void removeMessagesFromAddress(String number, boolean isGroup){
        NotificationManager notificationManager = (NotificationManager)
                HalfPriceAndroidClientActivity.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        if (isGroup){
            new StringBuilder("NCESMSServiceImpl.getInstance().getGroupAddress()::").append(NCESMSServiceImpl.getInstance().groupAddress);
            // '+' is removed on both sides before comparing, so "+639" and "639" count as the same
            // number.
            if ((NCESMSServiceImpl.getInstance().groupAddress !=null && NCESMSServiceImpl.getInstance().groupAddress .replace("+","").contains(number.replace("+","")))){
                notificationManager.cancel(5000);
                // No tab means the number was the only entry, so both group lists are simply
                // emptied.
                if (!NCESMSServiceImpl.getInstance().groupAddress.contains("\t")){
                    NCESMSServiceImpl.getInstance().groupAddress = "";
                    NCESMSServiceImpl.getInstance().groupDisplayName ="";
                }else {
                    // Takes the number's text out of the list and splits the rest on tabs. For
                    // example "111\t222\t333" without "222" becomes "111\t\t333", and the blank
                    // middle part is skipped below. Both lists are emptied first so that
                    // updateGroupNumbers starts them again from the first remaining number.
                    String numberreplace = NCESMSServiceImpl.getInstance().groupAddress.replace(number, "");
                    new StringBuilder("getDisplayNumber():: ").append(NCESMSServiceImpl.getInstance().groupAddress.replace(number, ""));
                    String[] mutlipleGroupNumbers = numberreplace.split("\t");
                    NCESMSServiceImpl.getInstance().groupAddress = "";
                    NCESMSServiceImpl.getInstance().groupDisplayName="";
                    for (int m = 0; m < mutlipleGroupNumbers.length; m++) {
                        if (!mutlipleGroupNumbers[m].trim().equals("")){
                            // Element 0 of getMessageDetails is passed as updateGroupNumbers'
                            // groupName. Each remaining number also runs the database lookup and
                            // the updateFailedMessages call inside updateGroupNumbers again.
                            String groupId = getMessageDetails(mutlipleGroupNumbers[m])[0];
                            updateGroupNumbers(mutlipleGroupNumbers[m], groupId);
                        }

                    }

                }

            }

        }else {
            if ((NCESMSServiceImpl.getInstance().displayNumber !=null && NCESMSServiceImpl.getInstance().displayNumber.replace("+","").contains(number.replace("+",""))) ){
                new StringBuilder("getDisplayNumber()::").append(NCESMSServiceImpl.getInstance().displayNumber);
                notificationManager.cancel(4000);
                // A single entry clears only displayName here; displayNumber keeps its value.
                if (!NCESMSServiceImpl.getInstance().displayNumber.contains("\t")){
                    NCESMSServiceImpl.getInstance().displayName = "";
                }else {
                    // Same rebuild as the group branch. displayName is reset to "", so the first
                    // updateDisplayName call below starts both lists again from the first
                    // remaining number.
                    String numberreplace = NCESMSServiceImpl.getInstance().displayNumber.replace(number, "");
                    new StringBuilder("getDisplayNumber():: ").append(NCESMSServiceImpl.getInstance().displayNumber.replace(number, ""));
                    String[] mutipledisplaynumber = numberreplace.split("\t");
                    NCESMSServiceImpl.getInstance().displayName = "";
                    for (int m = 0; m < mutipledisplaynumber.length; m++) {
                        if (!mutipledisplaynumber[m].trim().equals("")) {
                            updateDisplayName(mutipledisplaynumber[m]);
                        }

                    }
                }

            }
        }

    }

    /**
     * No active network is treated as Wi-Fi, so an offline device is checked against the Wi-Fi
     * setting. Every other connection type, mobile or not, is checked against the mobile setting.
     */
    public static boolean isMessagingEnabled() {
        final NetworkInfo info = NetworkUtils.getActiveNetworkInfo(VoopeeApplication.getAppContext());
        final int networkType = info != null ? info.getType() : ConnectivityManager.TYPE_WIFI;
        if (networkType == ConnectivityManager.TYPE_WIFI) {
            return NceAppSettings.Messaging.isEnabledOnWifi();
        }
        return NceAppSettings.Messaging.isEnabledOnMobile();
    }

    /**
     * Each link in the chain is tested for null before the next is read, so this is safe to call
     * before the activity or its messages screen exists. It checks only that the views exist, not
     * that they are on screen.
     */
    public static boolean isSmsDetailsVisible() {
        return HalfPriceAndroidClientActivity.getInstance() != null
                && HalfPriceAndroidClientActivity.getInstance().messagesManager!=null
                && HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView != null
                && SMSDetailsView.getThreadAdapter() != null;
    }

    /**
     * Joins the file's lines with "\n" and no trailing newline, using the platform default
     * charset. readLine strips "\r\n" and "\n" alike, so "a\r\nb\n" becomes "a\nb". A missing
     * file, or any read error, returns "".
     */
    public static String readTextFile(String filePath) {
        FileInputStream fIn;
        InputStreamReader isr;
        File readFile;
        String text = "";
        StringBuffer txtfile = new StringBuffer();

        try {
            readFile = new File(filePath);
            if (readFile.exists()) {

                fIn = new FileInputStream(new File(filePath));
                isr = new InputStreamReader(fIn);
                BufferedReader input = new BufferedReader(isr);
                String line = null;
                int itr = 0;
                while ((line = input.readLine()) != null) {

                    // The counter puts the separator before every line except the first, which is
                    // what keeps a leading or trailing newline out of the result.
                    if (itr != 0) {
                        txtfile.append("\n");
                    }
                    txtfile.append(line);
                    itr++;
                }
                line = null;
                input.close();
                new StringBuilder("text file contains :: ").append(txtfile.toString());
                return txtfile.toString();

            }
        } catch (FileNotFoundException e) {
            new StringBuilder("getFileValue ::").append(e.toString());
            e.printStackTrace();
            readFile = null;
            fIn = null;
            isr = null;
            return "";
        } catch (IOException e) {
            new StringBuilder("getFileValue ::").append(e.toString());
            e.printStackTrace();
            readFile = null;
            fIn = null;
            isr = null;
            return "";
        }
        return text;
    }

    /**
     * A substring test on the path value. A body that is not JSON has an empty path, so it gives
     * false.
     */
    public static boolean isVideoThumbnail(String caption) {
        return getJsonValue(caption, "path").contains("VID_THUMBNAIL");
    }


    /**
     * True when the url value has no "http" and is not exactly "Expired". A missing url reads as
     * "", so a body that is not JSON also gives true.
     */
    public static boolean isUrlNotHttp(String path) {
        new StringBuilder("url: ").append(getJsonValue(path,"url"));
        return !getJsonValue(path,"url").contains("http") && !getJsonValue(path,"url").equals("Expired");
    }

    /**
     * Uses contains, so any url holding "Expired" counts, while isUrlNotHttp above excludes only
     * the exact word.
     */
    public static boolean isUrlExpired(String path) {
        new StringBuilder("url is Expired: ").append(getJsonValue(path,"url"));
        return getJsonValue(path,"url").contains("Expired");
    }

    /**
     * The caption must equal Constants.MEDIA_TIMEOUT exactly; a caption that only contains it does
     * not count.
     */
    public static boolean isCaptionTimeout(String caption) {
        new StringBuilder("url is Timeout: ").append(getJsonValue(caption,"caption"));
        return getJsonValue(caption,"caption").equals(Constants.MEDIA_TIMEOUT);
    }

    /**
     * Needs the path to be exactly "VID_THUMBNAIL", unlike isVideoThumbnail, which accepts any
     * path that contains it.
     */
    public static boolean isVideoThumbnailTimeout(String caption) {
        return getJsonValue(caption,"path").equals("VID_THUMBNAIL") && getJsonValue(caption,"caption").equals(Constants.MEDIA_TIMEOUT);
    }
    /**
     * Two body shapes count as expired: a video thumbnail whose caption is MEDIA_EXPIRED, or a
     * body whose path and caption are both MEDIA_EXPIRED.
     */
    public static boolean isExpiredMedia(String caption) {
        return (getJsonValue(caption,"path").equals("VID_THUMBNAIL") && getJsonValue(caption,"caption").equals(Constants.MEDIA_EXPIRED)) ||
                (getJsonValue(caption,"path").equals(Constants.MEDIA_EXPIRED) && getJsonValue(caption,"caption").equals(Constants.MEDIA_EXPIRED));
    }
    public static void refreshSmsDetails() {
        if (HalfPriceAndroidClientActivity.getInstance() != null) {
            boolean isClear = false;
            HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    HalfPriceAndroidClientActivity act = HalfPriceAndroidClientActivity.getInstance();
                    if (isClear) {
                        if (act != null
                                && act.messagesManager != null
                                && act.messagesManager.threadView != null
                                && act.toolbarManager != null && act.toolbarManager.searchView != null) {
                            act.toolbarManager.searchView.setQuery("", false);
                        }
                    } else {
                        if (act != null
                                && act.messagesManager != null) {
                            SMSDetailsView detailsView = act.messagesManager.smsDetailsView;
                        }

                    }
                }
            });
        }
    }

    /**
     * Deletes depth-first, so each directory is already empty when File.delete() reaches it;
     * File.delete() cannot remove a directory that still has entries. Children are always deleted,
     * but the folder itself only when delete is true, so deleteFolder(dir, false) empties dir and
     * keeps it. Failed deletes are not reported.
     */
    public static void deleteFolder(File folder, boolean delete) {
        if (folder.isDirectory()) {
            try {
                File[] files = folder.listFiles();
                for (File f : files) {
                    if (f != null)
                        deleteFolder(f, true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (delete)
            folder.delete();
        new StringBuilder("Temp folder ").append(folder.toString())
                .append(" is now deleted.");
    }

    /**
     * Checks only that all five files exist, not what they contain. One missing file makes the
     * whole answer false.
     */
    public static boolean hasRequiredFiles(){

        return( new File(Constants.RESOURCE_FILE)).exists() &&
                (new File( Constants.INDEX_FILE)).exists() &&
                (new File(Constants.DATA_FILE)).exists() &&
                (new File( Constants.CONFIG_FILE)).exists()&&
                (new File(Constants.MANIFEST_FILE)).exists();

    }

    /**
     * The listed folder only supplies file names. Each name is then moved from
     * Constants.TEMP_FOLDER into Constants.MEDIA_FOLDER, and subdirectories are skipped. Both
     * constants are joined to the name by plain concatenation, so they need their trailing
     * separator.
     */
    public static void copyFilesTo(File filesdList) {
        File[] files = filesdList.listFiles();
        if (files != null) {
            for (int x = 0; x < files.length; x++) {
                File curfile = (File) files[x];

                if (curfile.isDirectory() == false) {
                    String fileName = curfile.getPath().substring(curfile.getPath().lastIndexOf("/") + 1, curfile.getPath().length());
                    SmsMmsUtils.copyFile(Constants.TEMP_FOLDER, fileName, Constants.MEDIA_FOLDER, false);
                }
            }
        }

    }

    /**
     * src and dst are folder prefixes joined to fileName by plain concatenation, so they need a
     * trailing '/'. With functionExternal false the file goes to dst + fileName, the source is
     * deleted and the copy is sent to the media scanner, which is a move. With true, dst is
     * written as given and the source is kept. The return value is dst + fileName in either mode,
     * even when the copy failed.
     */
    public static String copyFile(String src, String fileName, String dst, boolean functionExternal) {
        InputStream in = null;
        OutputStream out = null;
        try {
            File folder = new File(dst);
            // Creates missing parent folders so the FileOutputStream below can open its target.
            if (!folder.exists() ){
                folder.mkdirs();
            }

            in = new FileInputStream(src + fileName);
            out = new FileOutputStream((functionExternal==false) ? dst + fileName : dst);

            // Copy the bits from input stream to output stream
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            // The streams are closed here and again by closeQuietly in finally. A second close of
            // a closed stream has no effect, and the finally call covers the exception path.
            in.close();
            out.flush();
            out.close();

            // These steps sit after the copy loop, so an exception during the copy skips them and
            // the source survives.
            if (!functionExternal) {
                (new File(src + fileName)).delete();
                scanMediaFile(new File(dst + fileName));
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }

        return dst + fileName;
    }

    /**
     * Closing errors are only printed, so cleanup in finally never replaces the exception that got
     * there first.
     */
    private static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies under a free name by adding "(n)" before the extension. For example, if "pic.jpg" and
     * "pic(1).jpg" exist, the copy becomes "pic(2).jpg". fileName must contain a '.', because both
     * substrings use its last position. The chosen path is returned even when the copy fails
     * partway.
     */
    public static String copyFileWithUniqueName(String src, String fileName, String dst) {

        String dstPath = null;
        String tempTransferPath = null;
        InputStream in = null;
        OutputStream out = null;

        try {
            String fileWithoutExtention = fileName.substring(0, fileName.lastIndexOf("."));
            String extention = fileName.substring(fileName.lastIndexOf("."));
            dstPath = dst + fileWithoutExtention + extention;
            tempTransferPath = src + fileWithoutExtention + extention;

            int count = 0;

            // Counts up from 1 until the name is free. The check happens before opening the
            // stream, so two copies started at the same moment could pick the same name.
            while ((new File(dstPath)).exists()) {
                dstPath = dst + fileWithoutExtention + "(" + ++count + ")" + extention;
            }

            in = new FileInputStream(src + fileName);
            out = new FileOutputStream(dstPath);

            // Copy the bits from input stream to output stream
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            in.close();
            out.flush();
            out.close();

            scanMediaFile(new File(dstPath));

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(in);
            closeQuietly(out);
            // Files coming from Constants.TRANSFER_FOLDER are always removed, even after a failed
            // copy, so the transfer folder does not keep leftovers. Sources elsewhere are left in
            // place.
            if (src.contains(Constants.TRANSFER_FOLDER)) {
                File f = new File(tempTransferPath);
                if (f.exists()) {
                    f.delete();
                }
            }
        }

        return dstPath;
    }

    /**
     * Opening java.util.zip.ZipFile reads the archive's central directory, so a truncated or
     * non-zip file fails here. The entries' data is not checked. The finally block closes the
     * archive even on the true path, because finally runs before the return completes.
     */
    public static boolean isValidZip(File f) {
        new StringBuilder("Checking ZipFile :: ").append(f.getAbsolutePath());
        java.util.zip.ZipFile zipfile = null;
        try {
            zipfile = new java.util.zip.ZipFile(f);
            return true;
        } catch (ZipException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (zipfile != null) {
                    zipfile.close();
                    zipfile = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Scans the rows from getMessageDetailsCursor and stops at the first row with a non-null
     * address. If none has one, the values of the last row read are kept. With no rows everything
     * is null except isPrivate, which stays "0".
     */
    public static String[] getMessageDetails(String number) {


        Cursor groupDetailsCursor =  NCEMessageServiceImpl.getInstance().getMessageDetailsCursor(number);
        String _id = null;
        String address = null;
        String person= null;
        String displayName= null;
        String threadId= null;
        String messageId= null;
        String periodId= null;
        String isRead= null;
        String messageClass= null;
        String isPrivate = "0";

        try {

            if (groupDetailsCursor !=null &&groupDetailsCursor.moveToFirst()) {
                new StringBuilder("count :: ").append(groupDetailsCursor.getCount());
                for (int x = 0; x < groupDetailsCursor.getCount(); x++) {
                    _id = groupDetailsCursor.getString(0);
                    address = groupDetailsCursor.getString(1);
                    person = groupDetailsCursor.getString(2);
                    displayName = groupDetailsCursor.getString(3);
                    threadId = groupDetailsCursor.getString(4);
                    messageId = groupDetailsCursor.getString(5);
                    periodId = groupDetailsCursor.getString(6);
                    isRead = groupDetailsCursor.getString(7);
                    messageClass = groupDetailsCursor.getString(8);
                    isPrivate = groupDetailsCursor.getString(9);
                    if (address!=null) {
                        break;
                    }
                    groupDetailsCursor.moveToNext();
                }
            }
        } finally {
            if (groupDetailsCursor != null) {
                groupDetailsCursor.close();
            }
        }
        // The array is laid out as: elements 0 and 2 both hold column 2, element 1 the address,
        // and elements 3 to 9 columns 3 to 9.
        return new String[]{person, address, person, displayName, threadId, messageId, periodId, isRead, messageClass,isPrivate};
    }

    /**
     * Possible results for own number "6391": a null sender gives true, "7777" gives true, "6391"
     * exactly gives true, and "+6391", which contains it but is not equal, gives false. Only the
     * last case returns false.
     */
    public static boolean isOtherNumber(String sender){
        String myNumber = Common.getInstance().getMyNumber();

        if    ( sender == null    || !sender.contains(myNumber) ||  sender.equals(myNumber) ) {
            return true;
        }else{
            return false;
        }


    }

    /**
     * Returns [id, name, members] of the first row whose name is non-null, or of the last row read
     * if none has one. With no rows the id and name are null and the members are "".
     */
    public static String[] getGroupInfo(String groupid) {


        Cursor groupDetailsCursor =  NCEMessageServiceImpl.getInstance().getGroupInfoCursor(groupid);
        String _id = null;
        String groupName = null;
        String groupAddress = "";

        try {

            if (groupDetailsCursor !=null &&groupDetailsCursor.moveToFirst()) {
                new StringBuilder("count :: ").append(groupDetailsCursor.getCount());
                for (int x = 0; x < groupDetailsCursor.getCount(); x++) {
                    _id = groupDetailsCursor.getString(0);
                    groupName = groupDetailsCursor.getString(1);
                    groupAddress = groupDetailsCursor.getString(2);

                    new StringBuilder("groupId :: ").append(_id).append(" groupName :: ").append(groupName);

                    if (groupName!=null) {
                        break;
                    }
                    groupDetailsCursor.moveToNext();
                }
            }
        } finally {
            if (groupDetailsCursor != null) {
                groupDetailsCursor.close();
            }
        }
        return new String[]{_id, groupName, groupAddress};
    }

    /**
     * getGroupInfo's three values, then the row's photo, admin, disabled flag and room type, as
     * the group screens read them.
     */
    public static String[] getGroupDetails(String groupid) {
        // Reads the same first matching row as getGroupInfo, and also copies columns 3 to 6 when
        // the cursor has them. Columns the cursor lacks leave nulls: a 5-column cursor fills only
        // extra[0] and extra[1].
        Cursor groupDetailsCursor =  NCEMessageServiceImpl.getInstance().getGroupInfoCursor(groupid);
        String _id = null;
        String groupName = null;
        String groupAddress = "";
        String[] extra = new String[4];

        try {

            if (groupDetailsCursor !=null &&groupDetailsCursor.moveToFirst()) {
                new StringBuilder("count :: ").append(groupDetailsCursor.getCount());
                for (int x = 0; x < groupDetailsCursor.getCount(); x++) {
                    _id = groupDetailsCursor.getString(0);
                    groupName = groupDetailsCursor.getString(1);
                    groupAddress = groupDetailsCursor.getString(2);
                    for (int column = 3; column < groupDetailsCursor.getColumnCount() && column < 7; column++) {
                        extra[column - 3] = groupDetailsCursor.getString(column);
                    }

                    new StringBuilder("groupId :: ").append(_id).append(" groupName :: ").append(groupName);

                    if (groupName!=null) {
                        break;
                    }
                    groupDetailsCursor.moveToNext();
                }
            }
        } finally {
            if (groupDetailsCursor != null) {
                groupDetailsCursor.close();
            }
        }
        return new String[]{_id, groupName, groupAddress, extra[0], extra[1], extra[2], extra[3]};
    }

    /**
     * Decodes the resource at the platform's notification large-icon height. It is then scaled to
     * an exact square, since FIT decoding can leave one side shorter, and cropped to a circle.
     */
    public static Bitmap getDefaultAvatar(){
        getAvatarSize();
        int size = getAvatarSize();
        Bitmap bitmapSource = ScalingUtility.decodeScaledResource(VoopeeApplication.getAppContext().getResources(), 2131232397, size, size, ScalingUtility.ScalingLogic.FIT);
        Bitmap bitmapDest = Bitmap.createScaledBitmap(bitmapSource, size, size, false);
        return BitmapUtils.cropCircle(bitmapDest,0);
    }


    /**
     * Tries three sources in order. First, the photo of a saved contact, unless the number is
     * flagged isVoopee. Second, a bundled image when there is one number with no saved name, which
     * is when displayname equals the number. Third, the image loader's copy of the stored photo
     * path, with a bundled fallback. Numbers containing "voopee" in any case get a different
     * bundled image in the second and third cases. A "VOOPEEGROUP:" prefix is removed before any
     * lookup.
     */
    public static Bitmap getAvatarBitmap(String voopeeNumber, String displayname, boolean isVoopee) {
        int size;
        size = getAvatarSize();
        Bitmap bitmap = null;
        if(voopeeNumber.startsWith("VOOPEEGROUP:")){
            voopeeNumber = voopeeNumber.replace("VOOPEEGROUP:","");
        }
        String normalizedNumber = StringUtils.normalizeAddress(voopeeNumber);
        if(!isVoopee && ContactManager.getInstance().contactsByNumber.get(normalizedNumber)!=null){

            // A blank contact id, or the text "null", is passed as -1 instead.
            bitmap = BitmapUtils
                    .getContactBitmap(
                            Integer.valueOf((ContactManager.getInstance().contactsByNumber.get(normalizedNumber) != null && ContactManager.getInstance().contactsByNumber.get(normalizedNumber).getContactId()!=null && !ContactManager.getInstance().contactsByNumber.get(normalizedNumber).getContactId().equals("") && !ContactManager.getInstance().contactsByNumber.get(normalizedNumber).getContactId().equals("null")? ContactManager.getInstance().contactsByNumber.get(normalizedNumber).getContactId() : "-1")));

            if (bitmap == null) {
                size = getAvatarSize();
                bitmap = ScalingUtility.decodeScaledResource(VoopeeApplication.getAppContext().getResources(), 2131232397, size, size, ScalingUtility.ScalingLogic.FIT);
            }

        }else   if(!voopeeNumber.contains(";")&& !TextUtils.isEmpty(displayname) && displayname.equals(voopeeNumber)) {
            if (voopeeNumber.toLowerCase().contains("voopee")) {
                bitmap = ScalingUtility.decodeScaledResource(VoopeeApplication.getAppContext().getResources(), 2131232661, size, size, ScalingUtility.ScalingLogic.FIT);
            }else {
                bitmap = ScalingUtility.decodeScaledResource(VoopeeApplication.getAppContext().getResources(), 2131232639, size, size, ScalingUtility.ScalingLogic.FIT);
            }
        }else {
            bitmap = VoopeeApplication.imageLoader
                    .getBitmap(ContactManager.getInstance().photoPaths.get(voopeeNumber));
            if (bitmap == null) {
                if(voopeeNumber.toLowerCase().contains("voopee")){
                    bitmap = ScalingUtility.decodeScaledResource(VoopeeApplication.getAppContext().getResources(), 2131232661, size, size, ScalingUtility.ScalingLogic.FIT);
                }else {
                    bitmap = ScalingUtility.decodeScaledResource(VoopeeApplication.getAppContext().getResources(), 2131232397, size, size, ScalingUtility.ScalingLogic.FIT);
                }
            }

        }

        // Every source is forced to the same square size before the circle crop, so all avatars
        // line up in lists whatever the source image's shape.
        Bitmap bitmapDemo   = Bitmap.createScaledBitmap(bitmap, size, size, false);

        return BitmapUtils.cropCircle(bitmapDemo,0);
    }



    /**
     * Puts a thread-list avatar back to its default size and placeholder image, for example before
     * a recycled row is filled again.
     */
    public static void resetAvatar(ImageView avatar,Context context){
        int avatarSize = (int) context.getResources().getDimension(R.dimen.message_thread_list_avatar_size);
        avatar.getLayoutParams().width =  avatarSize;
        avatar.getLayoutParams().height = avatarSize;
        avatar.setImageResource(R.drawable.ic_contact_picture_2);

    }
    /**
     * Delegates with no name label and isSmall false.
     */
    public static void loadAvatar(final ImageView avatar,int size, boolean isVoopee,  String voopeeNo, String displayName,boolean isRounded ){

        loadAvatarWithName( avatar, size, isVoopee, voopeeNo, displayName ,null,isRounded,false);
    }
    /**
     * A size of 0 keeps the view's current layout size. Image loads are posted to the UI thread,
     * but the placeholder branches set images on the caller's thread, so callers should already be
     * on the UI thread. The load branches call the activity instance without checking it, so it
     * must exist. The name label is hidden when a photo will load and shown next to a placeholder.
     * isRounded chooses the rounded or square placeholder.
     */
    public static void loadAvatarWithName(final ImageView avatar,int size, boolean isVoopee,  final String voopeeNo, final String displayName,final TextView txtDisplay ,boolean isRounded ,final boolean isSmall){

        if (size!=0) {
            avatar.getLayoutParams().width = size;
            avatar.getLayoutParams().height = size;
        }

        if (isVoopee ) {



                if (!TextUtils.isEmpty(voopeeNo)) {

                            // Without a stored photo path, a non-empty displayName is recorded as
                            // the photo path for this number and handed to the image loader. So in
                            // this branch the displayName argument is treated as the image
                            // address.
                            if (ContactManager.getInstance().photoPaths.get(voopeeNo)==null ||ContactManager.getInstance().photoPaths.get(voopeeNo).equals("")  ){
                                if (!TextUtils.isEmpty(displayName)){
                                    HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            if (txtDisplay !=null){
                                                txtDisplay.setVisibility(View.GONE);
                                            }
                                            // The put runs inside the posted Runnable, so a second
                                            // call made before it runs still sees no stored path
                                            // and posts again.
                                            ContactManager.getInstance().photoPaths.put(voopeeNo, displayName);
                                            VoopeeApplication.imageLoader.setFadeIn(false);
                                            VoopeeApplication.imageLoader.loadImage(ContactManager.getInstance().photoPaths.get(voopeeNo), avatar, false, isSmall);
                                        }
                                    });
                                }else {
                                    if (txtDisplay !=null){
                                        txtDisplay.setVisibility(View.VISIBLE);
                                    }
                                    if (isRounded) {
                                        avatar.setImageResource(R.drawable.ic_contact_picture_holo_light);

                                    } else {
                                        avatar.setImageResource(R.drawable.ic_contact_picture_2_xamarin);
                                    }
                                }
                            }else {
                                HalfPriceAndroidClientActivity.getInstance().runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        if (txtDisplay !=null){
                                            txtDisplay.setVisibility(View.GONE);
                                        }

                                        VoopeeApplication.imageLoader.setFadeIn(false);
                                        VoopeeApplication.imageLoader.loadImage(ContactManager.getInstance().photoPaths.get(voopeeNo), avatar, false, isSmall);
                                    }
                                });
                            }
                        } else{
                    // No number means there is nothing to look up, so the placeholder is shown
                    // with the name label.
                    if (txtDisplay !=null){
                        txtDisplay.setVisibility(View.VISIBLE);
                    }
                            if (isRounded) {
                                avatar.setImageResource(R.drawable.ic_contact_picture_holo_light);

                            } else {
                                avatar.setImageResource(R.drawable.ic_contact_picture_2_xamarin);
                            }
                            }


            }else{
                // isVoopee false always gets the registered-user avatar; no lookup is made.
                if (txtDisplay !=null){
                    txtDisplay.setVisibility(View.VISIBLE);
                }
                if (isRounded) {
                    avatar.setImageResource(R.drawable.ic_reg_user_avatar_rounded);

                } else {
                    avatar.setImageResource(R.drawable.ic_reg_user_avatar);
                }
            }
    }

    /**
     * Always uses the square placeholders, because isRounded is false.
     */
    public static void loadAvatarBasic(final ImageView avatar,int size, boolean isVoopee,  final String voopeeNo, final String displayName) {

        loadAvatar(avatar, size, isVoopee, voopeeNo, displayName, false);
    }
    /**
     * Asks the media scanner to index one file, so gallery apps list it without a full rescan.
     */
    public static void scanMediaFile(File f) {

        new StringBuilder("file::").append(f.getAbsolutePath());
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        VoopeeApplication.getAppContext().sendBroadcast(mediaScanIntent);

    }

    /**
     * Draws up to four member avatars as a 2 by 2 mosaic of half-size tiles. Member x goes at
     * column x % 2 and row x / 2: 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right. With two
     * members only the top row is drawn, and the rest of the new ARGB_8888 bitmap stays
     * transparent. The ids list is used only when it has exactly one entry per address.
     */
    private static Bitmap buildGroupAvatar(List<String> addressGroup, List<String> groupidGroup) {

        Bitmap groupBitmap = null;
        Bitmap bitmap = null;
        Bitmap scaleGroupBitmap;
        int location = 0;
        String[] address = null;
        String[] groupId = null;
        groupId = null;

        new StringBuilder("address group :: ").append(addressGroup);
        new StringBuilder("groupId group :: ").append(groupidGroup);
        int size = getAvatarSize();
        address = addressGroup.toArray(new String[addressGroup.size()]);
        // A null ids list becomes an empty array, so groupId.length is always safe to read.
        // Without ids the length test below fails for any non-empty address list, and every tile
        // comes from the address.
        groupId = groupidGroup != null ? new String[groupidGroup.size()] : null;
        groupId = groupidGroup != null ? groupidGroup.toArray(groupId) : new String[]{};

        int adressesLength = address.length;
        // Only the first four addresses are drawn, because the grid has four cells.
        if (address.length<4){
            adressesLength = address .length;
        }else {
            adressesLength=4;
        }
        groupBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(groupBitmap);
        Paint paint = new Paint();
        for (int x =0;x<adressesLength;x++ ) {
            new StringBuilder("addresses[x] :: ").append(StringUtils.normalizeAddress(address[x]));

            new StringBuilder("addresses.length == groupIds.length :: ").append(address.length == groupId.length);
            if (address.length == groupId.length) {

                new StringBuilder("!TextUtils.isEmpty(groupIds[x]) :: ").append(!TextUtils.isEmpty(groupId[x]));
                new StringBuilder("groupIds[x] :: ").append(groupId[x]);


            }
            // A tile counts as an app user's only when the ids line up with the addresses and this
            // member's id is non-empty. In that case the id, not the address, is the avatar key.
            boolean isVoopee = address.length == groupId.length && !TextUtils.isEmpty(groupId[x]);
            // For a number with no saved contact, the address itself is passed as the display
            // name. That equality sends getAvatarBitmap to its bundled-image branch.
            bitmap = getAvatarBitmap((address.length == groupId.length && !TextUtils.isEmpty(groupId[x])?
                    groupId[x] : address[x])
                    , (ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeAddress(address[x])) != null
                    && ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeAddress(address[x])).getDisplayName() != null
                    ? ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeAddress(address[x])).getDisplayName().toString()
                    : address[x])
            , isVoopee);
            // Guards against a null bitmap with a placeholder chosen by isVoopee, so the scaling
            // below always has a source.
            if (bitmap == null) {
                bitmap = BitmapUtils
                        .cropCircle(Bitmap
                                .createScaledBitmap(
                                        ScalingUtility
                                                .decodeScaledResource(
                                                        VoopeeApplication.getAppContext().getResources(),(!isVoopee? R.drawable.ic_contact_picture_2: R.drawable.ic_contact_picture_2_xamarin)
                                                        ,
                                                        size, size, ScalingUtility.ScalingLogic.FIT),
                                        size, size, false),0);
            }
            // For example, a 128-pixel avatar gives 64-pixel tiles, with corners at (0,0), (64,0),
            // (0,64) and (64,64).
            int scaleSize = size/2;
            scaleGroupBitmap = Bitmap.createScaledBitmap(bitmap, scaleSize, scaleSize, false);

            int left = scaleGroupBitmap.getWidth() * (x % 2);
            int top = scaleGroupBitmap.getHeight() * (x / 2);

            canvas.drawBitmap(scaleGroupBitmap, left, top, paint);



        }
        return groupBitmap;
    }


    /**
     * Without ids, every tile is drawn from its address.
     */
    public static Bitmap createGroupAvatar(List<String> addressGroup){

        return buildGroupAvatar(addressGroup, null);
    }

    public static Bitmap createGroupAvatarWithIds(List<String> addressGroup, List<String> groupidGroup){


        return buildGroupAvatar(addressGroup, groupidGroup);
    }

    /**
     * The text starts with a space, to follow a count: 1 gives " other", and 2 or more gives "
     * others". Zero also gives " other".
     */
    public static String getOthersSuffix(int othersSize){
        return othersSize > 1 ? " others" : " other";
    }

    /**
     * The platform's notification large-icon height in pixels, with the fraction dropped. Every
     * avatar built here uses this one size.
     */
    public static int getAvatarSize(){
        return (int) VoopeeApplication.getAppContext().getResources().getDimension(android.R.dimen.notification_large_icon_height);
    }

    /**
     * Turns a list of names separated by NUL characters into a short label. The names are sorted
     * without regard to case, then one name is shown as is, two as "A and B", and three or more as
     * the first name plus " and N others", where N is the count minus one. For example
     * "bob\0Alice\0carl" gives "Alice and 2 others". Each name is cut to 20 characters by
     * StringUtils.truncate.
     */
    public static String formatContactNames(String number) {
        final int maxNameCount = 20;
        String forrmatedNames;
        // trim removes every character up to U+0020, which includes '\0', so leading and trailing
        // separators go too. An empty input splits into one empty name and returns "".
        number = number.trim();
        List<String> arrayOfNames = Arrays.asList(number.split("\0"));
        // Arrays.asList gives a fixed-size list backed by the array, which can still be sorted in
        // place.
        Collections.sort(arrayOfNames, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return o1.compareToIgnoreCase(o2);
            }
        });
        if (arrayOfNames.size() > 2) {
            forrmatedNames = StringUtils.truncate(arrayOfNames.get(0).trim(), maxNameCount) +

                    " and " + (arrayOfNames.size() -1) + getOthersSuffix(arrayOfNames.size() -1);
        } else if (arrayOfNames.size() == 1) {
            forrmatedNames = StringUtils.truncate(arrayOfNames.get(0).trim(), maxNameCount);
        } else {
            //firstname
            forrmatedNames = StringUtils.truncate(arrayOfNames.get(0).trim(), maxNameCount) +
                    //and
                    " and "
                    //secondname
                    + StringUtils.truncate(arrayOfNames.get(1).trim(), maxNameCount);
        }
        if (forrmatedNames.length() == 0) {
            forrmatedNames = "";
        }
        return forrmatedNames;
    }

    /**
     * Cleans each ';'-separated number, sorts them as strings and joins them with ';' again, so
     * the same group always gives the same key in any order. String order puts "10" before "9".
     * Duplicates are kept.
     */
    public static String sortAndJoinAddresses(String address) {
        String[] groupPhoneNumbers = address.split(";");
        for (int i =0; i< groupPhoneNumbers.length; i++) {
            groupPhoneNumbers[i] = StringUtils.cleanNumber(groupPhoneNumbers[i]);
        }
        List<String> arrayOfNumbers = Arrays.asList(groupPhoneNumbers);
        Collections.sort(arrayOfNumbers);
        // List.toString() gives "[a, b]"; removing the brackets, turning commas into ';' and
        // dropping spaces gives "a;b". Any bracket, comma or space inside a number is changed in
        // the same way.
        String formattedPhoneNumbers =
                arrayOfNumbers.toString()
                        .replace("[", "")
                        .replace("]", "")
                        .replace(",", ";")
                        .replace(" ", "");
        if (formattedPhoneNumbers.length() == 0) {
            formattedPhoneNumbers = "";
        }
        return formattedPhoneNumbers;
    }

    /**
     * Cleans each number, keeps the first copy of each, drops the one equal to Common's own
     * number, then sorts and joins with ';' as sortAndJoinAddresses does. The own-number test
     * compares the raw getMyNumber() value with the cleaned number.
     */
    public static String joinAddressesExcludingMine(List<String> allAddresses) {
        List<String> arrayOfNumbers = new LinkedList<String>();
        for (int i =0; i < allAddresses.size(); i++) {
            String phoneNumber = StringUtils.cleanNumber(allAddresses.get(i));
            if(!arrayOfNumbers.contains(phoneNumber)) {
                if(!Common.getInstance().getMyNumber().equals(phoneNumber)) {
                    arrayOfNumbers.add(phoneNumber);
                }
            }
        }
        Collections.sort(arrayOfNumbers);
        String formattedPhoneNumbers =
                arrayOfNumbers.toString()
                        .replace("[", "")
                        .replace("]", "")
                        .replace(",", ";")
                        .replace(" ", "");
        if (formattedPhoneNumbers.length() == 0) {
            formattedPhoneNumbers = "";
        }
        return formattedPhoneNumbers;
    }

    /**
     * The list is a fixed-size view over the array, as Arrays.asList returns. set() works, but
     * add() and remove() throw UnsupportedOperationException.
     */
    public static List<String> splitSortedAddresses(String address) {
        String[] groupPhoneNumbers = address.split(";");
        for (int i =0; i< groupPhoneNumbers.length; i++) {
            groupPhoneNumbers[i] = StringUtils.cleanNumber(groupPhoneNumbers[i]);
        }
        List<String> arrayOfNumbers = Arrays.asList(groupPhoneNumbers);
        Collections.sort(arrayOfNumbers);
        return arrayOfNumbers;
    }

    /**
     * The output uses the input's separator: ';' when any is present, '_' otherwise. The own
     * number is added when missing, then every entry is cleaned, deduplicated and sorted. For
     * example "222_111" with own number "333" gives "111_222_333", assuming cleaning leaves those
     * digits as they are.
     */
    public static String normalizeAddressList(String addressesString) {
        String splitter = ";";
        if (!addressesString.contains(";")) {
            splitter = "_";
        }

        // Copied into a LinkedList because the Arrays.asList view is fixed-size and the own number
        // may have to be added.
        List<String> allAddresses = new LinkedList<>(Arrays.asList(addressesString.split(splitter)));
        if (!allAddresses.contains(Common.getInstance().getMyNumber())) {
            allAddresses.add(Common.getInstance().getMyNumber());
        }

        List<String> arrayOfNumbers = new LinkedList<String>();
        for (int i =0; i < allAddresses.size(); i++) {
            String phoneNumber = StringUtils.cleanNumber(allAddresses.get(i));
            if (!arrayOfNumbers.contains(phoneNumber)) {
                arrayOfNumbers.add(phoneNumber);
            }
        }
        Collections.sort(arrayOfNumbers);
        return arrayOfNumbers.toString().replace("[", "").replace("]", "")
                .replace(",", splitter).replace(" ", "");
    }
    /**
     * Same cleaning and sorting as normalizeAddressList, but the own number is removed instead of
     * added, and the result is still joined with the input's separator. isConversationMatch uses
     * this for '_'-joined room addresses.
     */
    public static String normalizeAddressListExcludingMine(String addressesString) {
        String splitter = ";";
        if (!addressesString.contains(";")) {
            splitter = "_";
        }
        List<String> allAddresses = new LinkedList<>(Arrays.asList(addressesString.split(splitter)));

        List<String> arrayOfNumbers = new LinkedList<String>();
        for (int i =0; i < allAddresses.size(); i++) {
            String phoneNumber = StringUtils.cleanNumber(allAddresses.get(i));
            if (!arrayOfNumbers.contains(phoneNumber)) {
                if(!Common.getInstance().getMyNumber().equals(phoneNumber)) {
                    arrayOfNumbers.add(phoneNumber);
                }
            }
        }
        Collections.sort(arrayOfNumbers);
        new StringBuilder("address::").append(arrayOfNumbers.toString().replace("[", "").replace("]", "")
                .replace(",", splitter).replace(" ", ""));
        return arrayOfNumbers.toString().replace("[", "").replace("]", "")
                .replace(",", splitter).replace(" ", "");
    }

    /**
     * The contact's display name when the normalized number is a saved contact; otherwise the
     * number as PhoneUtils formats it.
     */
    public static CharSequence getDisplayNameOrNumber(String next) {
        return (next!=null&& ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeAddress(next)) != null ? ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeAddress(next)).getDisplayName() : PhoneUtils.formatPhoneNumber(next));
    }

    /**
     * Runs on a new background thread and returns at once. It keeps every cached thread entry
     * whose normalized first field differs from address. address is compared exactly as given, so
     * callers pass it in normalized form. The shared list is then cleared and refilled with the
     * kept entries.
     */
    public static void removeThreadsFromAddress(final String address) {
        new Thread(new Runnable() {
            public void run() {

                MessagesCache.getInstance();

                ArrayList<String[]> threadList =  MessagesCache.getThreadList();
                if(threadList.size()>0){
                    ArrayList<String[]> list = new ArrayList<>();
                    for (int p = 0; p<threadList.size(); p++){
                        try {
                            String[] s = threadList.get(p);
                            if (!StringUtils.normalizeAddress(s[0]).equals(address)) {
                                // contains on String[] compares array identity, so only the very
                                // same array instance is skipped, not an equal copy.
                                if (!list.contains(s)) {
                                    list.add(s);
                                }
                            }
                        }catch (IndexOutOfBoundsException e){
                            e.printStackTrace();
                        }
                    }
                    MessagesCache.getInstance();

                    MessagesCache.getThreadList().clear();

                    MessagesCache.getInstance();

                    MessagesCache.getThreadList().addAll(list);

                }

            }
        }).start();
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, which is
     * the false case.
     */
    private static boolean isPackageInstalled(String packagename) {
        PackageManager pm = VoopeeApplication.getAppContext().getPackageManager();
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Returns {package, activity}. It prefers the stock gallery3d app, and otherwise takes the
     * first activity that resolves the intent. That fallback needs at least one match, since
     * get(0) on an empty list throws.
     */
    public static String[] resolveGalleryActivity(Intent galleryIntent) {
        String package_name = "com.android.gallery3d";
        String activity_name = "com.android.gallery3d.app.Gallery";
        boolean hasCommonGalleryApp = isPackageInstalled(package_name);

        if (!hasCommonGalleryApp) {
            List<ResolveInfo> resInfos = HalfPriceAndroidClientActivity.getInstance().getPackageManager().queryIntentActivities(galleryIntent, 0);
            package_name = resInfos.get(0).activityInfo.packageName;
            activity_name = resInfos.get(0).activityInfo.name;
        }
        new StringBuilder("getPackageInfo :: ").append(package_name).append(" -- ").append(activity_name);
        return new String[] {package_name, activity_name};
    }

    /**
     * Connected means a network is available and the SIP state counts as registered. While
     * disconnected, the button is disabled and only the presence icon is updated. While connected,
     * with a number and no typed message, presence status 1 makes the button active and shows
     * ic_on. Any other known status shows ic_off and makes the button inactive for account type 3,
     * active otherwise. Unknown presence makes it inactive and clears the icon. In any other
     * connected case the button is active only when voopeeUserCount is 0.
     */
    public static void updateSendButtonState(String cNo, String message, int voopeeUserCount, ImageButton sendBtn, Button txtSend, ImageView imgState) {
        SipManager.getInstance().getHalfPriceService();
        SipManagerState sipState = HalfPriceService.getSipState();
        final boolean isConnected = NetworkUtils.isNetworkAvailable(VoopeeApplication.getAppContext()) && Utils.isRegistered(sipState);

        if(imgState!=null) {
            // The chained assignment sets width and height together to 18 dp.
            imgState.getLayoutParams().width = imgState.getLayoutParams().height = Utils.dpToPx(18);

        }
        if(!isConnected){
            SmsMmsUtils.setDisabledButtonStyle(sendBtn, txtSend);
            // Presence is looked up by the cleaned, then normalized number, the same form the
            // connected branch uses.
            if(ContactManager.getInstance().presenceStatus.get(StringUtils.normalizeAddress(StringUtils.cleanNumber(cNo)))!=null) {
                if(ContactManager.getInstance().presenceStatus.get(StringUtils.normalizeAddress(StringUtils.cleanNumber(cNo)))==1) {
                    if(imgState!=null) {
                        imgState.setImageResource(R.drawable.ic_on);
                        if(HalfPriceAndroidClientActivity.getInstance()!=null
                                && HalfPriceAndroidClientActivity.getInstance().messagesManager != null &&
                                HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView != null) {
                            HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.refreshHeader();
                        }
                    }
                } else {
                    if(imgState!=null) {
                        imgState.setImageResource(R.drawable.ic_off);
                        if(HalfPriceAndroidClientActivity.getInstance()!=null
                                && HalfPriceAndroidClientActivity.getInstance().messagesManager != null &&
                                HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView != null) {
                            HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.refreshHeader();
                        }
                    }
                }
            }

        } else {
            if(!TextUtils.isEmpty(cNo) && TextUtils.isEmpty(message)){
                if(ContactManager.getInstance().presenceStatus.get(StringUtils.normalizeAddress(StringUtils.cleanNumber(cNo)))!=null) {
                    if(ContactManager.getInstance().presenceStatus.get(StringUtils.normalizeAddress(StringUtils.cleanNumber(cNo)))==1) {
                        SmsMmsUtils.setActiveButtonStyle(sendBtn, txtSend);

                        if(imgState!=null) {
                            imgState.setImageResource(R.drawable.ic_on);
                            if(HalfPriceAndroidClientActivity.getInstance()!=null
                                    && HalfPriceAndroidClientActivity.getInstance().messagesManager != null &&
                                    HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView != null) {
                                HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.refreshHeader();
                            }
                        }
                    } else {

                        if(imgState!=null) {
                            imgState.setImageResource(R.drawable.ic_off);
                            if(HalfPriceAndroidClientActivity.getInstance()!=null
                                    && HalfPriceAndroidClientActivity.getInstance().messagesManager != null &&
                                    HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView != null) {
                                HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.refreshHeader();
                            }
                        }
                        if(Common.getInstance().getAccountType() == 3) {
                            SmsMmsUtils.setInactiveButtonStyle(sendBtn, txtSend);
                        } else {
                            SmsMmsUtils.setActiveButtonStyle(sendBtn, txtSend);
                        }
                    }
                } else {
                    SmsMmsUtils.setInactiveButtonStyle(sendBtn, txtSend);
                    if(imgState!=null) {
                        // Resource 0 clears the icon, so nothing is shown for a contact whose
                        // presence is not known.
                        imgState.setImageResource(0);

                    }
                }

            } else if(voopeeUserCount == 0) {
                SmsMmsUtils.setActiveButtonStyle(sendBtn, txtSend);
            } else {
                SmsMmsUtils.setInactiveButtonStyle(sendBtn, txtSend);
            }
        }
    }

    /**
     * Active look. Either view may be null and is then skipped, so screens with only one of the
     * two controls can share these helpers.
     */
    private static void setActiveButtonStyle(ImageButton sendBtn, Button txtSend) {
        if(sendBtn!=null)
            sendBtn.setBackgroundResource(R.drawable.ic_attachment_snd_btn_bg);
        if(txtSend!=null)
            txtSend.setTextColor(VoopeeApplication.getAppContext().getResources().getColor(R.color.quick_memo_button_text));
    }

    /**
     * Inactive look, with the same null rules as the active one.
     */
    private static void setInactiveButtonStyle(ImageButton sendBtn, Button txtSend) {
        if(sendBtn!=null)
            sendBtn.setBackgroundResource(R.drawable.ic_attachment_icon_bg_selected);
        if(txtSend!=null)
            txtSend.setTextColor(VoopeeApplication.getAppContext().getResources().getColor(R.color.compose_button_close));
    }

    /**
     * Disabled look, used while there is no connection or registration.
     */
    public static void setDisabledButtonStyle(ImageButton sendBtn, Button txtSend) {
        if(sendBtn!=null)
            sendBtn.setBackgroundResource(R.drawable.ic_attachment_snd_icon_bg_disable);
        if(txtSend!=null)
            txtSend.setTextColor(VoopeeApplication.getAppContext().getResources().getColor(R.color.title_date_text));
    }

    /**
     * Asks the system to rescan external storage. Before KitKat it sends ACTION_MEDIA_MOUNTED for
     * the whole volume; from KitKat on, ordinary apps may no longer send that broadcast. The newer
     * path scans the storage root with MediaScannerConnection.scanFile, and the null mime types
     * let the scanner infer types from extensions.
     */
    @SuppressWarnings("deprecation")
    public static void refreshMediaStore() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && VoopeeApplication.getAppContext()!=null) {
            VoopeeApplication.getAppContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                    Uri.parse("file://" + Environment.getExternalStorageDirectory())));
        } else {
            MediaScannerConnection.scanFile(VoopeeApplication.getAppContext(), 
                    new String[] { Environment.getExternalStorageDirectory().toString() }
            , null, 
                    new MediaScannerConnection.OnScanCompletedListener() { 
                public void onScanCompleted(String path, Uri uri) { 
                    new StringBuilder("Scanned ").append(path).append(":");
                    new StringBuilder("-> uri=").append(uri);
                } 
            }); 
        }
    }

    /**
     * Sets the preview text, and the icon when one is given, for a media message body. The path is
     * tested in a fixed order: "_VOX" voice, "VID" video, "m4a" audio, still loading, timeout, and
     * then photo, sticker or GIF. So a path containing both "VID" and "m4a" is labelled as video.
     * A non-null ico marks the list-row layout; a null ico gives the shorter preview strings.
     */
    public static void updateMessageView(String json, ImageView ico, final TextView textView) {
        final String timer = SmsMmsUtils.getJsonValue(json, "timer");
        String path = SmsMmsUtils.getJsonValue(json, "path");
        String caption = SmsMmsUtils.getJsonValue(json, "caption");


        if (path.contains("_VOX")) {

            if (ico != null ) {
                ico.setBackgroundResource(R.drawable.ic_voice_icon);

                textView.setText(R.string.attachment_menu_my_voice);
            } else {
                textView.setText(R.string.msg_voice_message);
            }

        } else if (path.contains("VID")) {
            if (ico != null ) {
                ico.setBackgroundResource(R.drawable.ic_pic_icon);
                // Without a caption, or for a timed-out thumbnail, an expired url or expired
                // media, a generic video label is shown instead of the caption.
                if (caption.equals("")|| SmsMmsUtils.isVideoThumbnailTimeout(json) || SmsMmsUtils.isUrlExpired(json) || SmsMmsUtils.isExpiredMedia(json)) {
                    textView.setText(VoopeeApplication.getAppContext().getString(R.string.content_message_video));
                } else {
                    textView.setText(getEmoticonText(caption));
                }

            } else {
                textView.setText(R.string.hyper_link_video);
            }
        } else if (path.contains("m4a")) {
            if (ico != null ) {
                ico.setBackgroundResource(R.drawable.ic_voice_message_read);

                textView.setText(R.string.history_voice_message);
            } else {
                textView.setText(R.string.content_message_voice);
            }
        } else if (StringUtils.isLoadingMedia(json)) {
            textView.setText(R.string.content_message_loading_new);
        } else if (path.equals(Constants.MEDIA_TIMEOUT)) {
            if (ico != null ) {
                ico.setBackgroundResource(R.drawable.ic_compose_btn);
                textView.setText(R.string.content_message_file_not_available);
            } else {
                textView.setText(R.string.hyper_link_filenot_available);
            }
        } else {
            if (ico != null ) {

                ico.setBackgroundResource(R.drawable.ic_pic_message_read);
                // Any timer other than "0" counts as a photo. A missing timer reads as "", which
                // is not "0", so it is a photo too.
                if (!timer.equals("0")){
                    if (caption.equals("")) {
                        textView.setText(
                                VoopeeApplication.getAppContext().getString(R.string.cam_title_photo));
                    } else {
                        textView.setText(getEmoticonText(caption));

                    }

                } else {
                    if (TextUtils.isEmpty(caption)) {
                        // With no caption, only a path whose extension contains "gif" or "webp" is
                        // loaded to check for frames. The label is set later, from the callback,
                        // and is never set if the activity is missing or the load fails.
                        if (!TextUtils.isEmpty(path) &&
                                (SmsMmsUtils.getFileExtension(path).contains("gif") || SmsMmsUtils.getFileExtension(path).contains("webp"))
                                ) {
                            SmsMmsUtils.checkAnimated(path, new Callback<Boolean>() {
                                @Override
                                public void onResult(Boolean animated) {
                                    if (animated) {
                                        textView.setText(R.string.home_settings_custom_gif);
                                    } else {
                                        textView.setText(R.string.home_settings_custom_sticker);
                                    }
                                }
                            });
                        } else {
                            textView.setText(R.string.home_settings_custom_sticker);
                        }
                    } else {
                        textView.setText(getEmoticonText(caption));
                    }

                }

            } else if (!timer.equals("0")){
                textView.setText(R.string.content_message_add_photo);
            } else {

                // The preview layout checks every timer-"0" path for frames, whatever its
                // extension.
                checkAnimated(path, new Callback<Boolean>() {
                    @Override
                    public void onResult(Boolean animated) {
                        if (animated){
                            textView.setText(R.string.media_gif);
                        }else {
                            textView.setText(R.string.media_sticker);
                        }
                    }
                });

            }

        }
        // Runs after every branch, so the icon always ends up visible when present.
        if (ico != null ) {
            ico.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks in the emoticon cache first. While MessagesThreadView.isActive, a cache miss returns
     * the raw caption without parsing or caching. Otherwise the caption is parsed with the second
     * entry of the default_smiley_emojis array, and non-null results are cached under the caption.
     * A null caption gives "".
     */
    private static CharSequence getEmoticonText(String caption) {
        CharSequence emoticonText;
        emoticonText = "";
        if (caption!=null) {

            if (MessagesCache.getInstance().emoticonCache != null && MessagesCache.getInstance().emoticonCache != null && MessagesCache.getInstance().emoticonCache.get(caption) != null) {
                emoticonText = MessagesCache.getInstance().emoticonCache.get(caption);
            } else {
                if (MessagesThreadView.isActive) {
                    emoticonText = caption;

                } else {
                    emoticonText = EmoticonParser.parse(caption, VoopeeApplication.getAppContext().getResources().getIntArray(R.array.default_smiley_emojis)[1]);

                    if (emoticonText != null) {
                        MessagesCache.getInstance().emoticonCache.put(caption, emoticonText);
                    }else {
                        emoticonText = "";
                    }
                }
            }
        }
        return emoticonText;


    }

    /**
     * Grabs a frame near the start of the clip (MediaMetadataRetriever takes the time in
     * microseconds) and returns whatever BitmapUtils.saveThumbnailJpeg returns for it. It returns
     * "" when no frame could be read. An exception from setDataSource still passes through the
     * finally, which releases the retriever before the exception propagates.
     */
    public static String getVideoThumbnailEncoded(String path) {
        Bitmap thumbnail = null;

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(path);
                    thumbnail = retriever.getFrameAtTime(1);
                } finally {
                    try {
                        retriever.release();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                thumbnail = ThumbnailUtils.createVideoThumbnail(path, 2);
            }
            if (thumbnail != null) {
                return BitmapUtils.saveThumbnailJpeg(thumbnail, "");
            }


        return "";
    }
    /**
     * Shows the bottom bar only for conversations marked active. Groups, whose address contains
     * ';', are looked up by groupId in the active groups; one-to-one threads by their
     * normalizeAddress form in the active addresses map.
     */
    public static void updateThreadVisibility(final MessageThread thread,
                                              final LinearLayout linearLayoutBottom) {


        if (thread.address.contains(";")) {
            if(MessagesCache.getActiveGroups().contains(thread.groupId)){
                linearLayoutBottom.setVisibility(View.VISIBLE);
            } else {
                linearLayoutBottom.setVisibility(View.GONE);
            }

            
        }else {

            String number = StringUtils.normalizeAddress(thread.address);
            MessagesCache.getInstance();
            if (MessagesCache.getActiveAddresses() != null &&
                    MessagesCache.getActiveAddresses().containsKey(number)){
                linearLayoutBottom.setVisibility(View.VISIBLE);
            }else {
                linearLayoutBottom.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Replaces raw numbers in a room-event text with contact names. It expects a non-empty text,
     * and when the text starts with a digit it must also contain a space, because the leading
     * number is cut at the first space. A saved contact with a contact id gives its display name;
     * any other number gives its formatted form.
     */
    public static String resolveDisplayNumbers(String name) {
        // The default result is the text with every '+' removed. The first block below rebuilds it
        // from the original text, so only the '+' inside the replaced number goes there.
        String nameTemp = name.replace("+", "");
        if (Character.isDigit(name.replace("+", "").charAt(0))){
            String number = name.substring(0, name.indexOf(" "));

            CharSequence displayName= (ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeAddress(number)) != null
                    && ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeAddress(number)).getContactId()!=null?
                    ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeAddress(number)).getDisplayName()
                    : PhoneUtils.formatPhoneNumber(number)) ;

            nameTemp = name.replace(number, StringUtils.toPlainText(displayName));
        }
        // For "added" or "removed" events, the number is the last word when the text starts with
        // "You" and the first word otherwise, without '+'. For example "You added +639171234567"
        // gives "639171234567", which is replaced by the contact's name. Only an all-digit word is
        // replaced.
        if(name.contains("added")||name.contains("removed")){
            String number = (name.startsWith("You")? name.substring(name.lastIndexOf(" ")+1): name.split(" ")[0]).toString().replace("+", "");

            if (!TextUtils.isEmpty(number) && number.matches("\\d+")){
                CharSequence displayname= (ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeAddress(number)) != null
                        && ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeAddress(number)).getContactId() !=null?
                        ContactManager.getInstance().contactsByNumber.get(StringUtils.normalizeAddress(number)).getDisplayName()
                        : PhoneUtils.formatPhoneNumber(number));
                nameTemp = nameTemp.replace(number, displayname);
                nameTemp = nameTemp.replace("+", "");
            }

        }
        return nameTemp;
    }

    /**
     * Same answer as isConversationMatch. A match also sets SmsObserver.needsReload, so the
     * observer reloads the open conversation.
     */
    public static boolean isConversationMatchAndMark(String address, String threadId,boolean isGroup) {
        boolean isMatchConversation = isConversationMatch(address, threadId,isGroup);
        if(isMatchConversation) {
            SmsObserver.needsReload = true;
        }
        return isMatchConversation;
    }

    /**
     * With no address or thread id to compare, the check falls through to the final else, so this
     * is true whenever a conversation view is open.
     */
    public static boolean isCurrentConversation() {
        return isConversationMatch(null, null, false);
    }

    /**
     * The activity flag, current page, manager state and details view must all pass before any
     * comparison is made; otherwise the answer is false. A group with both ids present compares
     * group ids. Otherwise an address, when given and one is open, is compared in normalized form.
     * In every remaining case the answer is true, so an open conversation matches any caller that
     * gives nothing to compare.
     */
    public static boolean isConversationMatch(String address, String threadId, boolean isGroup){
        boolean isMatchConversation = false;
        // messages page is shown with one of the conversation views open
        if(HalfPriceAndroidClientActivity.flagI
                && HalfPriceAndroidClientActivity.getInstance() != null
                && HalfPriceAndroidClientActivity.getInstance().currentPage == 3
                && HalfPriceAndroidClientActivity.getInstance().messagesManager != null
                && (HalfPriceAndroidClientActivity.getInstance().messagesManager.state == 2 ||
                HalfPriceAndroidClientActivity.getInstance().messagesManager.state == 4 ||
                HalfPriceAndroidClientActivity.getInstance().messagesManager.state == 7 ||
                HalfPriceAndroidClientActivity.getInstance().messagesManager.state == 13 ||
                HalfPriceAndroidClientActivity.getInstance().messagesManager.state == 14 ||
                HalfPriceAndroidClientActivity.getInstance().messagesManager.state == 6 ||
                HalfPriceAndroidClientActivity.getInstance().messagesManager.state == 5
                || HalfPriceAndroidClientActivity.getInstance().messagesManager.state == 16
                || HalfPriceAndroidClientActivity.getInstance().messagesManager.state == 15 )
                && HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView != null){

            if (HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.getCurrentGroupId()!=null &&
                    threadId !=null &&
                    isGroup){
                isMatchConversation = HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.getCurrentGroupId().equals(threadId);
            }else if(HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.getCurrentAddress()!=null &&
                    address!=null){
                String addressCopy = address;
                // A '_'-joined room address is first sorted, deduplicated and stripped of the own
                // number, still joined with '_', before both sides are normalized.
                if (address.contains("_")){
                    addressCopy = normalizeAddressListExcludingMine(address);

                }
                isMatchConversation =
                        StringUtils.normalizeAddress(HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.getCurrentAddress())
                                .equals(StringUtils.normalizeAddress(addressCopy));

            } else{
                isMatchConversation = true;
            }
        }

        return isMatchConversation;
    }
    /**
     * Same as isCurrentConversation, but a match also sets SmsObserver.needsReload.
     */
    public static boolean isCurrentConversationAndMark() {
        boolean isMatchConversation = false;
        isMatchConversation = isConversationMatch(null, null, false);
        if(isMatchConversation) {
            SmsObserver.needsReload = true;
        }
        return isMatchConversation;
    }

    /**
     * Each number is cleaned and must match the whole pattern. The local pattern is an optional
     * '+', then 75477, then exactly two digits, such as "+7547712". The other pattern is an
     * optional "+6" or "6", then 011 with eight digits or 010 with seven, such as "601112345678".
     * In a ';' list the first number that fails returns false, and an empty part always fails.
     */
    public static boolean isValidPhoneNumbers(final String number) {
        Pattern pattern = Pattern.compile("^[\\+]{0,1}75477[0-9]{2}$");
        Pattern pattern2 = Pattern.compile("^(\\+6|6)?011[0-9]{8}$|^(\\+6|6)?010[0-9]{7}$");
        if (!SettingsProvider.LOCAL_RELEASE){
            pattern = pattern2;
        }

        if (number.contains(";")) {

            String[] groupPhoneNumbers = number.split(";");
            for (int i = 0; i < groupPhoneNumbers.length; i++) {
                groupPhoneNumbers[i] = StringUtils.cleanNumber(groupPhoneNumbers[i]);
                new StringBuilder("group number :: ").append(groupPhoneNumbers[i]);
                if (!pattern.matcher(groupPhoneNumbers[i]).matches()) {
                    pattern.matcher(groupPhoneNumbers[i]).reset();
                    return false;
                }

            }
        } else {
            new StringBuilder("single number :: ").append(StringUtils.cleanNumber(number));
            if (!pattern.matcher(StringUtils.cleanNumber(number)).matches()) {
                pattern.matcher(StringUtils.cleanNumber(number)).reset();
                return false;
            }
        }
        return true;
    }
    /**
     * Splits on ';' even for a single number, which then gives one part. The answer is true when
     * the presence map is null, or when any cleaned, normalized number has no presence entry; the
     * first such number ends the scan.
     */
    public static boolean hasUnknownContact(String number) {
        ContactManager contactManager = ContactManager.getInstance();

        boolean hasUnknownNumber=false;
            String[] groupPhoneNumbers = number.split(";");

            for (int i = 0; i < groupPhoneNumbers.length; i++) {
                groupPhoneNumbers[i] = StringUtils.cleanNumber(groupPhoneNumbers[i]);
                new StringBuilder("number :: ").append(groupPhoneNumbers[i]);
                if (  contactManager.presenceStatus == null
                        ||
                        ( contactManager.presenceStatus != null && contactManager.presenceStatus.get(StringUtils.normalizeAddress(groupPhoneNumbers[i])) == null)){
                    hasUnknownNumber = true;
                    break;
                }

            }
       return hasUnknownNumber;
    }


    /** A conversation is open on the messages page. */
    public static boolean isThreadOpen() {
        // Adds the details view's own isAdded() check to isSmsDetailsVisible.
        return isSmsDetailsVisible()
                && HalfPriceAndroidClientActivity.getInstance().messagesManager.smsDetailsView.isAdded();
    }

    /** The conversation with this number is the one shown, so its replies may be sent from the bar. */
    public static void markThreadActive(String number) {
        // The number is stored exactly as given, as both key and value; an empty number is
        // ignored.
        if (!TextUtils.isEmpty(number)) {
            MessagesCache.getActiveAddresses().put(number, number);
        }
    }

    /** The contact went offline: replies to it are no longer sent from the bar. */
    public static void handleOfflineAddress(String address) {
        if (!TextUtils.isEmpty(address)) {
            // Removes the key in StringUtils.normalizeNumber form, so it must have been stored in
            // that form to be found.
            MessagesCache.getActiveAddresses().remove(StringUtils.normalizeNumber(address));
        }
    }

    /** The group went offline: replies to it are no longer sent from the bar. */
    public static void handleOfflineGroupAddress(String groupId, String address) {
        if (!TextUtils.isEmpty(groupId)) {
            // Only the group id is used to remove the group; an empty id leaves the set unchanged.
            MessagesCache.getActiveGroups().remove(groupId);
        }
    }

    /**
     * The group of a notification's group address (its group id), laid out as a reply reads it:
     * 1 the group id, 3 its name, 4 its admin, 6 its members joined with ';'.
     */
    public static String[] splitGroupAddress(String groupAddress) {
        // Seven slots, of which only 1, 3, 4 and 6 are filled; the rest stay null. An empty group
        // address leaves all seven null. Slot 4 takes getGroupDetails element 4, which is column 4
        // of the group row.
        String[] fields = new String[7];
        if (!TextUtils.isEmpty(groupAddress)) {
            String[] info = getGroupDetails(groupAddress);
            fields[1] = groupAddress;
            fields[3] = info[1];
            fields[4] = info[4];
            fields[6] = info[2];
        }
        return fields;
    }

    /** Every received message of the conversation is read; a group comes as VOOPEEGROUP:<group id>. */
    public static void markThreadAsRead(String address) {
        if (TextUtils.isEmpty(address)) {
            return;
        }
        // Strips the prefix and marks by group id with a null address. A plain address is marked
        // with a null group id.
        if (address.startsWith("VOOPEEGROUP:")) {
            NCEMessageServiceImpl.getInstance().markAsRead(null, address.replace("VOOPEEGROUP:", ""), "");
        } else {
            NCEMessageServiceImpl.getInstance().markAsRead(address, null, "");
        }
    }

    /** A room whose members include the app's own service sender, which cannot be replied to. */
    public static boolean isCareRoom(String participants) {
        // A case-insensitive substring test on the whole participants text.
        return participants != null && participants.toLowerCase().contains("voopee");
    }

    /** A room of more than two members (numbers joined with '_' or ';'). */
    public static boolean hasMultipleParticipants(String participants) {
        // The regex splits on '_' or ';'. "a_b_c" gives 3 parts, which is true, and "a;b" gives 2,
        // which is false. split drops trailing empty parts, so "a_b_" also gives 2.
        return participants != null && participants.split("[_;]").length > 2;
    }

    /** Every number of the list (';' separated) is an app user's; the own number is one. */
    public static boolean allVoopeeNumbers(String numbers) {
        // An empty list gives false. The own number is skipped, so a list holding only the own
        // number gives true. Every other number needs a voopeeStatus of exactly 1, and a missing
        // status fails.
        if (TextUtils.isEmpty(numbers)) {
            return false;
        }
        String own = StringUtils.normalizeNumber(Common.getInstance().getMyNumber());
        for (String number : numbers.split(";")) {
            Integer status = ContactManager.getInstance().voopeeStatus.get(StringUtils.normalizeNumber(number));
            if (StringUtils.normalizeNumber(number).equals(own)) {
                continue;
            }
            if (status == null || status.intValue() != 1) {
                return false;
            }
        }
        return true;
    }

    /** Some number of the list (';' separated) is not an app user's; the own number is one. */
    public static boolean hasGsmNumber(String numbers) {
        // The inverse check with the same skip: true as soon as a number other than the own one
        // lacks a status of exactly 1. An empty list, or one holding only the own number, gives
        // false.
        if (TextUtils.isEmpty(numbers)) {
            return false;
        }
        String own = StringUtils.normalizeNumber(Common.getInstance().getMyNumber());
        for (String number : numbers.split(";")) {
            Integer status = ContactManager.getInstance().voopeeStatus.get(StringUtils.normalizeNumber(number));
            if (StringUtils.normalizeNumber(number).equals(own)) {
                continue;
            }
            if (status == null || status.intValue() != 1) {
                return true;
            }
        }
        return false;
    }

    public static boolean appDirectoriesExist() {
        // Only Constants.mediaDir is checked, and it must be a directory; a plain file at that
        // path gives false.
        return new File(Constants.mediaDir).isDirectory();
    }

    public static void hideSoftKeyboard() {
        // Does nothing when no activity instance exists to take the keyboard from.
        if (HalfPriceAndroidClientActivity.getInstance() != null) {
            Common.hideKeyboard(HalfPriceAndroidClientActivity.getInstance());
        }
    }

    /** The sound of a message sent, when the app's sounds are on. */
    public static void playMessageSentSound() {
        // Plays the device's default notification tone, not a sound of the app's own. getRingtone
        // can return null, for example when no tone is set, and then nothing plays.
        if (NceAppSettings.Notifications.isSoundEnabled()) {
            android.media.Ringtone ringtone = android.media.RingtoneManager.getRingtone(VoopeeApplication.getAppContext(),
                    android.media.RingtoneManager.getDefaultUri(android.media.RingtoneManager.TYPE_NOTIFICATION));
            if (ringtone != null) {
                ringtone.play();
            }
        }
    }

    /** The conversation has received messages not read yet. */
    public static boolean hasUnreadMessages(String address, String groupId, boolean isGroup) {
        // The group id is passed only for groups, so a one-to-one thread is counted by its address
        // alone.
        return NCEMessageServiceImpl.getInstance().countUnreadMessages(address, isGroup ? groupId : null) > 0;
    }

    /** Removes the message notification when it is about this conversation. */
    public static void cancelNotification(String key, boolean isGroup) {
        // The pd_notification_id notification is cancelled in every case. For a group whose key is
        // all digits, the notification whose id equals that number is cancelled too. A digit key
        // above Integer.MAX_VALUE (2147483647), such as "9999999999", makes parseInt throw
        // NumberFormatException.
        NotificationManager manager = (NotificationManager) VoopeeApplication.getAppContext()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(R.id.pd_notification_id);
        if (isGroup && key != null && key.matches("\\d+")) {
            manager.cancel(Integer.parseInt(key));
        }
    }

    /** Clears a conversation's notification: by address for a one-to-one thread, else by group id. */
    public static void clearThreadNotification(String key, boolean isOneToOne) {
        // Only inverts the flag, because cancelNotification expects isGroup.
        cancelNotification(key, !isOneToOne);
    }

    /**
     * Removes a conversation from the phone's SMS store: a one-to-one thread by its address, in
     * each spelling the phone keeps of that number (the app keeps "+63..." as "63..."). A group's
     * messages are kept only in the app's own store.
     */
    public static void deleteThreadMessages(String key, boolean isGroup) {
        // Reads the address of every SMS row and keeps each distinct spelling whose
        // normalizeNumber form equals the key's. It then deletes each spelling with an exact
        // "address = ?" match, and the set makes sure each spelling is deleted once. Writes to the
        // SMS provider succeed only for the default SMS app on KitKat and later. Groups skip this
        // step entirely.
        if (!isGroup) {
            android.content.ContentResolver resolver = VoopeeApplication.getAppContext().getContentResolver();
            Uri sms = Uri.parse("content://sms");
            String number = StringUtils.normalizeNumber(key);
            java.util.Set<String> addresses = new java.util.HashSet<String>();
            Cursor cursor = resolver.query(sms, new String[]{"address"}, null, null, null);
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        String address = cursor.getString(0);
                        if (address != null && number.equals(StringUtils.normalizeNumber(address))) {
                            addresses.add(address);
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
            for (String address : addresses) {
                resolver.delete(sms, "address = ?", new String[]{address});
            }
        }
    }

    /** The key room requests are kept under: the members joined with '_', without '+'. */
    public static String toRoomKey(String address) {
        // For example "+631;+632" becomes "631_632"; null gives "".
        return address == null ? "" : address.replace(";", "_").replace("+", "");
    }

    /** Group id, name, members, status and members again of a group, as drafts keep them. */
    public static String[] parseGroupId(String groupId) {
        // An empty id gives five nulls. Otherwise the result is [groupId, name, members, column 3
        // of the group row, members again], taken from getGroupDetails.
        if (TextUtils.isEmpty(groupId)) {
            return new String[]{null, null, null, null, null};
        }
        String[] info = getGroupDetails(groupId);
        return new String[]{groupId, info[1], info[2], info[3], info[2]};
    }

    /** The file name of a media message's path. */
    public static String getMediaFileName(String body) {
        String path = getJsonPath(body);
        return path == null ? "" : new File(path).getName();
    }

    /** Picking from the CoolBar ends any message selection of the conversation. */
    public static void resetSelectionState() {
        // Clears both static selection collections of ThreadRecyclerAdapter, so items and paths
        // stay in step.
        ph.privivex.nce.messages.adapters.ThreadRecyclerAdapter.getSelectedItems().clear();
        ph.privivex.nce.messages.adapters.ThreadRecyclerAdapter.getSelectedPaths().clear();
    }

    /** Shows a room event (who made or changed the room) in the group's conversation. */
    public static void addCascadingLabel(Context context, String text, String roomId, boolean otherNumber) {
        // Nothing is inserted without both a text and a room id.
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(roomId)) {
            return;
        }
        // The event is stored as a message from the own number, with the "NOTIFYROOMEVENT:" prefix
        // on the body and the current time as its timestamp.
        NCEMessageServiceImpl.getInstance().insertMessage(Common.getInstance().getMyNumber(), "NOTIFYROOMEVENT:" + text, 1,
                roomId, null, 0, "", null, true, System.currentTimeMillis());
    }
}
