/*
 * Downloads one file, whose URL comes in the "url" extra, into a DecencyAcademyLibrary folder on
 * external storage. It shows progress in a horizontal dialog and the outcome in a Snackbar. On
 * create it checks for an SD card and for write permission through EasyPermissions. When
 * permission is granted, either at once or after the request callback, it starts the inner
 * DownloadFile task and keeps it in dFile. onPause and onDestroy cancel a task that is still
 * running, and onPause also closes its dialog.
 */
package com.calbelio.decency;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class DownloadFileClass extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {

    private static final String TAG = "DownloadFileClass";
    /**
     * Passed with the permission request; onPermissionsGranted does not check it.
     */
    private static final int WRITE_REQUEST_CODE = 300;
    private String url;
    Toolbar toolbar;
    /**
     * Only DownloadFile instances are stored here, which is why onPause can cast it to reach the
     * dialog.
     */
    AsyncTask<String, String, String> dFile;
    String cid;
    private EditText editTextUrl;
    LinearLayout document1, document2;


    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // cancel(true) also interrupts the worker thread if it is blocked in a read.
        if(dFile != null && dFile.getStatus() != AsyncTask.Status.FINISHED)
            dFile.cancel(true);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The cancelled task's dialog is closed here, as its onPostExecute no longer runs.
        if(dFile != null && dFile.getStatus() != AsyncTask.Status.FINISHED) {
            dFile.cancel(true);
            ((DownloadFile) dFile).progressDialog.dismiss();
        }
    }


    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_class_library);

        cid = getIntent().getStringExtra("cid");
        // String concatenation shows "null" when the cid extra is missing.
        Toast.makeText(this, ""+cid, Toast.LENGTH_SHORT).show();



        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Library");
        toolbar.setSubtitle("Download Class Materials");
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

            }
        });

        setUrl(getIntent().getStringExtra("url"));
        // Without a card nothing is downloaded and no permission is requested.
        if (CheckForSDCard.isSDCardPresent()) {
            if (EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                dFile = new DownloadFile().execute(getUrl());
            } else {
                // The user's answer arrives in onRequestPermissionsResult, which hands it to
                // EasyPermissions, which then calls onPermissionsGranted or onPermissionsDenied.
                EasyPermissions.requestPermissions(this, "Storage access is needed to save the file", WRITE_REQUEST_CODE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        } else {
            Toast.makeText(this, "No SD card found", Toast.LENGTH_SHORT).show();
        }




    }



    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {



                    // Starts the same download that onCreate would have started with the
                    // permission already held.
                    dFile = new DownloadFile().execute(getUrl());




    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Only logged; no download starts and the activity stays open.
        Log.d(TAG, "Permission has been denied");
    }

    /**
     * onPreExecute runs on the UI thread and shows the dialog. doInBackground does the transfer on
     * a worker thread, and each publishProgress call reaches onProgressUpdate. The returned
     * message goes to onPostExecute, or to onCancelled if the task was cancelled.
     */
    private class DownloadFile extends AsyncTask<String, String, String> {


        private String fileName;
        private String folder;
        private boolean isDownloaded;
        private ProgressDialog progressDialog;
        CoordinatorLayout Coordinatorlayout;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            this.progressDialog = new ProgressDialog(DownloadFileClass.this);
            this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // A back press or a touch outside the dialog calls onCancel below, which cancels the
            // download.
            this.progressDialog.setCancelable(true);
            this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    DownloadFile.this.cancel(true);
                    // When started by this activity, dFile is the same task as DownloadFile.this.
                    dFile.cancel(true);
                }
            });
            this.progressDialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {

            InputStream input = null;
            OutputStream output = null;
            try {
                URL url = new URL(strings[0]);
                // This connection is only used to read the content length; url.openStream below
                // opens a second one for the body.
                URLConnection connection = url.openConnection();
                connection.connect();
                // this will be useful so that you can show a tipical 0-100%
                // progress bar
                int lengthOfFile = connection.getContentLength();

                // download the file
                input = new BufferedInputStream(url.openStream(), 8192);

                // Output stream
                String timeStamp = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Date());
                // Keeps the text after the last '/', so ".../notes.pdf" becomes "notes.pdf", and
                // then adds the timestamp in front, so files downloaded in different seconds get
                // different names.
                fileName = strings[0].substring( strings[0].lastIndexOf('/')+1, strings[0].length() );
                fileName = timeStamp+"_"+fileName;
                // The folder string ends in a slash, so folder + fileName forms the full path.
                folder = Environment.getExternalStorageDirectory() + File.separator + "DecencyAcademyLibrary/";

                //create folder if it does not exist
                File directory = new File(folder);

                if (!directory.exists()) {
                    // If the folder cannot be made, the FileOutputStream below throws and the task
                    // returns "Error".
                    directory.mkdirs();
                }

                output = new FileOutputStream(folder+fileName);

                byte data[] = new byte[1024];

                long total = 0;

                int count;
                // Reads up to 1024 bytes at a time until read returns -1 at end of stream.
                while ((count = input.read(data)) != -1) {
                    total += count;

                    //publishing the progress....
                    publishProgress(""+(int)(total*100/lengthOfFile));
                    // writing data to file
                    output.write(data, 0, count);

                }
                // flushing output
                output.flush();

                // closing streams
                output.close();
                input.close();

                // Passed to onPostExecute and shown in the Snackbar.
                return "Downloaded at: " + folder + fileName;

            } catch (Exception e) {
                Log.e("Error: ", e.getMessage());
            } finally {
                // A failure part way also closes the streams; closing them again after success does nothing.
                try {
                    if (output != null) output.close();
                    if (input != null) input.close();
                } catch (Exception e) {
                }
            }

            // Reached only after an exception has been logged.
            return "Error";


        }

        @Override
        protected void onProgressUpdate(String... progress) {

            // setting progress percentage
            progressDialog.setProgress(Integer.parseInt(progress[0]));

        }

        @Override
        protected void onPostExecute(String message) {
            dFile.cancel(true);
            // dismiss the dialog after the file was downloaded
            this.progressDialog.dismiss();


            // Display the result message; the coordinator field is never assigned, so fall back to the content view
            View snackbarParent = Coordinatorlayout != null ? Coordinatorlayout : findViewById(android.R.id.content);
            // LENGTH_INDEFINITE keeps the message on screen until it is dismissed or replaced.
            Snackbar.make(snackbarParent, message, Snackbar.LENGTH_INDEFINITE).show();
        }

        @Override
        protected void onCancelled() {
            dFile.cancel(true);

        }

        @Override
        protected void onCancelled(String result) {
            super.onCancelled(result);
            dFile.cancel(true);
        }


    }




}
