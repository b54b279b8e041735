/*
 * Lets the user capture the app's log text, save it on the device with a reference, description
 * and email, reload a saved entry, or upload it to a server as a multipart HTTP POST. LockLogs
 * fills the shared logText field on a worker thread. SaveLogs and SendLogs each write logText to a
 * new file in getLogDirectory() before recording or posting it. The send button and the save menu
 * item start no work until description, email and logText are all non-empty, so a log must be
 * locked, or retrieved through onActivityResult, first.
 */
package ph.privivex.nce;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;

import ph.privivex.commons.util.system.DeviceUtils;
import android.os.AsyncTask;
import ph.privivex.nce.database.BenggalTable;
import ph.privivex.nce.managers.SnackBarManager;
import ph.privivex.nce.myinfo.Prefs;
import ph.privivex.nce.sip.SettingsProvider;
import ph.privivex.nce.utils.NCEFileUtility;

public class BenggalActivity extends NCEBaseActivity {
    Button lockButton;
    EditText refEdit;
    EditText descriptionEdit;
    EditText emailEdit;
    ProgressBar progressBar;
    ScrollView scrollView;
    TextView statusText;
    Button sendButton;
    /**
     * Text from LockLogs or from a retrieved file; shared by the tasks and checked by the send and
     * save handlers before either task starts.
     */
    String logText;
    Toolbar toolbar;
    /**
     * Read once in onCreate. The settings dialog writes only to preferences, so a new host reaches
     * this field the next time onCreate runs.
     */
    String serverUrl;

    /**
     * Reads the log off the UI thread, hiding the scroll view and status text behind the progress
     * bar while it runs.
     */
    class LockLogs extends AsyncTask<Void, Void, Void> {
        LockLogs() {
        }

        @Override
        protected void onPreExecute() {
            BenggalActivity.this.scrollView.setVisibility(View.GONE);
            BenggalActivity.this.statusText.setVisibility(View.GONE);
            BenggalActivity.this.progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // LogReader.readLog() runs on the worker thread; its text is what every later save or
            // send writes to file.
            BenggalActivity.this.logText = LogReader.readLog().toString();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // Restores the views hidden in onPreExecute; the status shows "LOCKED" rather than the
            // log itself.
            BenggalActivity.this.scrollView.setVisibility(View.VISIBLE);
            BenggalActivity.this.statusText.setVisibility(View.VISIBLE);
            BenggalActivity.this.progressBar.setVisibility(View.GONE);
            BenggalActivity.this.statusText.setText("LOCKED");
        }
    }

    /**
     * Writes logText to a file and inserts a table row holding the form fields and that file's
     * path.
     */
    class SaveLogs extends AsyncTask<Void, Void, Integer> {
        SaveLogs() {
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            return saveLog();
        }

        private Integer saveLog() {
            // Reads the log here when logText is empty, so this task still has text to write
            // without a prior lock.
            if (TextUtils.isEmpty(logText)) {
                logText = LogReader.readLog().toString();
            }
            File frc = getLogDirectory();
            File logFile = null;
            try {
                // If the file cannot be created or written, -1 is returned and no row is inserted;
                // onPostExecute treats -1 as not saved.
                logFile = BenggalActivity.this.createLogFile(frc);
            } catch (IOException e) {
                e.printStackTrace();
                return -1;
            }
            String email = emailEdit.getText().toString();
            // The insert result is passed on unchanged; onPostExecute treats only -1 as failure.
            return BenggalTable.insertLog(refEdit.getText().toString(), descriptionEdit.getText().toString(),
                    email, logFile.getAbsolutePath());
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // The status first shows the whole log text; on success it is replaced by the saved
            // message.
            statusText.setText(logText);
            if (result != -1) {
                SnackBarManager.showMessage(toolbar, R.string.log_saved_msg);
                statusText.setText(VoopeeApplication.getInstance().getString(R.string.log_saved));
            }
        }
    }

    /**
     * Uploads logText and the form fields to serverUrl; the result is the HTTP status code as text
     * on a 2xx reply and null otherwise.
     */
    class SendLogs extends AsyncTask<Void, Integer, Object> {
        Context context;

        public SendLogs(Context context) {
            this.context = context;
        }

        @Override
        protected Object doInBackground(Void... params) {
            return upload();
        }

        @Override
        protected void onPreExecute() {
            // The email is kept in preferences before the upload, even if the upload fails, so
            // onCreate can prefill it next time.
            Prefs.putString2("benggal_email", emailEdit.getText().toString());
            statusText.setText(VoopeeApplication.getInstance().getString(R.string.uploading_files_for_feedback));
            SnackBarManager.showMessage(toolbar, R.string.feeback_description);
        }

        @Override
        protected void onPostExecute(Object o) {
            String response = (String) o;
            super.onPostExecute(response);
            // An empty or null result comes from a non-2xx status or an exception during upload.
            if (TextUtils.isEmpty(response)) {
                statusText.setText(R.string.log_send_error_msg);
            } else {
                statusText.setText(VoopeeApplication.getInstance().getString(R.string.log_sent).toUpperCase());
            }
        }

        /**
         * Writes a new log file, then posts it together with the device model, build label, API
         * level and form fields.
         */
        private String upload() {
            String response = null;
            String email = emailEdit.getText().toString();

            File fileDir = getLogDirectory();

            try {
                File file = createLogFile(fileDir);
                String ref = refEdit.getText().toString();
                String description = descriptionEdit.getText().toString();

                String deviceModel = Utils.getDeviceModel();
                String build = context.getString(R.string.app_version);
                // A version string containing "^" is reported as "Dev Build"; otherwise its first
                // 14 characters are dropped, e.g. a 20-character string keeps its last 6.
                if (build.contains("^")) {
                    build = "Dev Build";
                } else {
                    build = build.substring(14, build.length());
                }
                String osVersion = "API " + DeviceUtils.getApiLevel();

                // A new client is made for each upload; the finally block shuts its connection
                // manager down whether execute returns or throws.
                HttpClient Client = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(serverUrl);
                MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
                reqEntity.addPart("log[ref]", new StringBody(ref));
                reqEntity.addPart("log[description]", new StringBody(description));
                reqEntity.addPart("log[device_model]", new StringBody(deviceModel));
                reqEntity.addPart("log[build_number]", new StringBody(build));
                reqEntity.addPart("log[os]", new StringBody("Android"));
                reqEntity.addPart("log[os_version]", new StringBody(osVersion));
                // The log goes as a text/plain file part; every other field is a string part named
                // in log[...] form.
                reqEntity.addPart("log[file]", new FileBody(file, "text/plain"));
                reqEntity.addPart("log[email]", new StringBody(email));
                httpPost.setEntity(reqEntity);
                HttpResponse res;
                try {
                    res = Client.execute(httpPost);
                } finally {
                    Client.getConnectionManager().shutdown();
                }

                int statusCode = res.getStatusLine().getStatusCode();
                // Only 200 to 299 sets a result, e.g. 201 gives "201", while 404 or 500 leaves it
                // null.
                if (statusCode >= 200 && statusCode < 300) {
                    response = statusCode + "";
                }

            } catch (Exception e) {
                // Exceptions are not rethrown; the method then returns null, which onPostExecute
                // shows as a send error.
                e.toString();
            }
            return response;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_benggal);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Uses the host stored from the settings dialog, or the default upload URL when none is
        // stored.
        serverUrl = Prefs.getString2("benggal_host", SettingsProvider.LOG_UPLOAD_URL);

        lockButton = (Button) findViewById(R.id.lock_button);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        statusText = (TextView) findViewById(R.id.status_text);
        sendButton = (Button) findViewById(R.id.send_button);
        refEdit = (EditText) findViewById(R.id.ref_edit);
        descriptionEdit = (EditText) findViewById(R.id.description_edit);
        emailEdit = (EditText) findViewById(R.id.email);
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        // Prefills the email that SendLogs stored last time.
        emailEdit.setText(Prefs.getString2("benggal_email", ""));

        lockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new LockLogs().execute();
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both checks show the same message; the second one blocks sending until a log has
                // been locked or retrieved.
                if (TextUtils.isEmpty(descriptionEdit.getText().toString())
                        || TextUtils.isEmpty(emailEdit.getText().toString())) {
                    SnackBarManager.showMessage(toolbar, R.string.fill_all_texts_error);
                } else if (TextUtils.isEmpty(logText)) {
                    SnackBarManager.showMessage(toolbar, R.string.fill_all_texts_error);
                } else {
                    new SendLogs(BenggalActivity.this).execute();
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Save needs description, email and a log; this branch returns true, while the list and
        // settings branches go on to the superclass call.
        if (item.getItemId() == R.id.save) {
            if (TextUtils.isEmpty(descriptionEdit.getText().toString())
                    || TextUtils.isEmpty(emailEdit.getText().toString())) {
                SnackBarManager.showMessage(toolbar, R.string.enter_description);
            } else if (TextUtils.isEmpty(logText)) {
                SnackBarManager.showText(toolbar, "Not saved. You must lock in logs before sending");
            } else {
                new SaveLogs().execute();
            }
            return true;
        } else if (item.getItemId() == R.id.list) {
            // Opens the saved-log list; the chosen row's id comes back through onActivityResult.
            startActivityForResult(new Intent(this, LogsListActivity.class), 0);
        } else if (item.getItemId() == R.id.settings) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(VoopeeApplication.getInstance().getString(R.string.server_url_label));
            final EditText hostEdit = new EditText(this);
            hostEdit.setText(Prefs.getString2("benggal_host", serverUrl));
            hostEdit.setInputType(InputType.TYPE_CLASS_TEXT);
            builder.setView(hostEdit);

            builder.setPositiveButton(VoopeeApplication.getInstance().getString(R.string.ok).toUpperCase(),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String host = hostEdit.getText().toString();
                            // An empty entry leaves the stored host unchanged.
                            if (!host.equalsIgnoreCase("")) {
                                Prefs.putString2("benggal_host", host);
                            }
                        }
                    });
            builder.show();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // check if a log has been retrieved or its just return from a cancel
        if (data != null) {
            // The list returns the row id in the "id" extra; columns 1 to 4 are read as
            // description, ref, email and file path.
            Cursor cursor = BenggalTable.getLogById(data.getStringExtra("id"));
            cursor.moveToFirst();

            descriptionEdit.setText(cursor.getString(1));
            refEdit.setText(cursor.getString(2));
            emailEdit.setText(cursor.getString(3));

            try {
                // If the file cannot be read, the form fields are still filled, but logText and
                // the status keep their earlier values.
                logText = NCEFileUtility.readFile(cursor.getString(4));
                statusText.setText("RETRIEVED");
            } catch (Exception e) {
                e.printStackTrace();
            }
            cursor.close();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Clearing first keeps a repeated call from adding the menu items twice.
        menu.clear();

        getMenuInflater().inflate(R.menu.menu_benggal, menu);
        return true;
    }

    @NonNull
    public static File getLogDirectory() {
        File fileDir;
        // A folder at the external storage root; mkdir creates only this one level.
        fileDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Voopee Logs");
        if (!fileDir.exists()){
            fileDir.mkdir();
        }
        return fileDir;
    }

    @NonNull
    public final File createLogFile(File fileDir) throws IOException {
        // The current time in milliseconds is used in the name, so each call makes a new file and
        // earlier ones are kept.
        String fileName = fileDir.getAbsolutePath() + "/log_" + System.currentTimeMillis() + ".txt";
        File file = new File(fileName);
        file.createNewFile();
        // Writes whatever logText holds now, so callers must set it first.
        NCEFileUtility.writeFile(file, logText);
        return file;
    }
}
