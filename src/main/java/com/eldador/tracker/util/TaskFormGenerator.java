/*
 * Drives the task screen from the intent extras. id decides whether the submit and photo buttons
 * appear, task_id opens that task's detail instead of the list, and task_message opens a dialog.
 * loadPendingTasks fills the list after a background sync, and a tap in the list stores the chosen
 * task. submitTask then saves a completed event and writes the task file, and the renamed photo,
 * under the event key.
 */
package com.eldador.tracker.util;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.eldador.tracker.ui.MainActivity;
import com.halooway.tracker.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import cmw.android.formgenerator.FormField;
import cmw.android.formgenerator.PhotoCapture;
import cmw.android.formgenerator.PhotoWidget;

/**
 * The task screen: lists the pending tasks of the device, shows the detail of a tapped task (or
 * of the task a push message names) and submits the chosen task, with its photo when it was
 * opened to submit a picture.
 */
public class TaskFormGenerator extends Activity {
    /**
     * Static handles set in onCreate. photoWidget draws on imageView, whose drawable submitTask
     * takes as the sign that a photo exists.
     */
    public static TaskFormGenerator instance;
    public static PhotoWidget photoWidget;
    public View errorView;
    private WebView webView;
    private ImageView imageView;
    private ListView listView;
    private LinearLayout homeLayout;
    private FormField selectedTask;
    private String formId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.task_form);

        homeLayout = (LinearLayout) findViewById(R.id.taskHomeLayout);
        webView = (WebView) findViewById(R.id.taskDetail);
        imageView = (ImageView) findViewById(R.id.taskPhoto);
        listView = (ListView) findViewById(R.id.taskList);
        errorView = findViewById(R.id.taskErrorView);
        // The error, detail and photo views leave the layout at once; loadPendingTasks puts the
        // error view back at position 1 when no task is left.
        homeLayout.removeView(errorView);
        homeLayout.removeView(webView);
        homeLayout.removeView(imageView);
        photoWidget = new PhotoWidget(imageView, homeLayout);

        Intent intent = getIntent();
        formId = intent.getStringExtra("id");
        String taskId = intent.getStringExtra("task_id");
        String taskMessage = intent.getStringExtra("task_message");
        CommonUtil.logDebug("TaskFormGenerator", "Opened with id: " + formId + " task_id: " + taskId);

        // Only the ids fillform and submitpicture show the submit button; the photo button appears
        // for submitpicture alone.
        boolean submitAllowed = "fillform".equals(formId) || "submitpicture".equals(formId);
        Button submitButton = (Button) findViewById(R.id.submitTaskButton);
        submitButton.setVisibility(submitAllowed ? View.VISIBLE : View.GONE);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitTask();
            }
        });
        Button photoButton = (Button) findViewById(R.id.takePhotoButton);
        photoButton.setVisibility("submitpicture".equals(formId) ? View.VISIBLE : View.GONE);
        photoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(TaskFormGenerator.this, PhotoCapture.class));
            }
        });
        findViewById(R.id.taskListButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTaskList();
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // This is the only place selectedTask is set, so a task opened from a push message
                // must still be tapped in the list before it can be submitted.
                selectedTask = (FormField) parent.getItemAtPosition(position);
                CommonUtil.logDebug("TaskFormGenerator", "Selected task: " + selectedTask.getSummary());
                CommonUtil.showTaskDetail(TaskFormGenerator.this, null, selectedTask);
            }
        });

        // With a task_id the list is filled but not shown, leaving the screen to that task's
        // detail.
        loadPendingTasks(taskId == null);

        if (taskId != null) {
            CommonUtil.showTaskDetail(this, "task_id=" + taskId, null);
        }
        if (taskMessage != null && !"".equals(taskMessage.trim())) {
            CommonUtil.showMessageDialog(this, taskMessage);
        }
        // A picture task opens the camera at once, before any task is chosen.
        if ("submitpicture".equals(formId)) {
            startActivity(new Intent(this, PhotoCapture.class));
        }
    }

    // Fetches the pending tasks off the main thread (the stored list when offline) and fills the
    // list view; the list is put on screen when showList is set.
    private void loadPendingTasks(final boolean showList) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                CommonUtil.syncPendingTasks(TaskFormGenerator.this, null);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                List<FormField> tasks = new ArrayList<FormField>();
                FormField[] pendingTasks = CommonUtil.pendingTasks;
                // A null array leaves the list empty and brings up the error view.
                if (pendingTasks != null) {
                    for (int i = 0; i < pendingTasks.length; i++) {
                        // "-1" is the placeholder of an empty list; an entry that could not be read leaves a null.
                        if (pendingTasks[i] != null && !"-1".equals(pendingTasks[i].getSummary())) {
                            tasks.add(pendingTasks[i]);
                        }
                    }
                }
                // Runs on the main thread after doInBackground, so the views are touched only
                // here. ArrayAdapter shows each task through its toString.
                listView.setAdapter(new ArrayAdapter<FormField>(TaskFormGenerator.this,
                        android.R.layout.simple_list_item_1, tasks));
                // Removing first means a second load never adds the error view twice, which
                // addView refuses for a view that already has a parent.
                homeLayout.removeView(errorView);
                if (tasks.isEmpty()) {
                    homeLayout.addView(errorView, 1);
                }
                if (showList) {
                    showTaskList();
                }
            }
        }.execute();
    }

    private void showTaskList() {
        CommonUtil.removeWebViews();
        homeLayout.addView(listView);
        listView.setVisibility(View.VISIBLE);
    }

    // Saves the completed event of the chosen task and writes <key>.kml beside the photo, which
    // the tracker uploads with the event.
    private void submitTask() {
        if (selectedTask == null) {
            CommonUtil.showTaskFormRequired(this);
            return;
        }
        // A photo counts as taken when the image view holds a drawable; the file itself is checked
        // below.
        boolean photoTaken = photoWidget.getImageView().getDrawable() != null;
        if ("submitpicture".equals(formId) && !photoTaken) {
            CommonUtil.showFormRequired(this);
            return;
        }
        String photoDirPath = CommonUtil.getPhotoDirectory(this, true);
        // An empty path ends the submit before any event is saved.
        if ("".equals(photoDirPath)) {
            return;
        }
        SharedPreferences sharedPref = MainActivity.getSharedPref(this);
        String taskId = selectedTask.getSummary();
        String taskName = selectedTask.getDisplayLabel();
        // The returned key names both files: with key 1234, the photo becomes 1234.jpg and the
        // task file 1234.kml. The event text reads completed:<task id>:<sanitized name>:.
        long key = CommonUtil.saveEvent(sharedPref, "completed:" + taskId + ":"
                + CommonUtil.sanitizeUserAgent(taskName) + ":", true);

        // The photo goes up with the task file; as <key>.jpg (its content is a JPEG) it is not
        // also taken for the point's own photo, which is <key>.png.
        String photoName = "";
        File photoFile = new File(photoDirPath, "test.png");
        // Only the fixed name test.png is picked up; without that file the photo element stays
        // empty.
        if (photoTaken && photoFile.exists()) {
            photoName = key + ".jpg";
            photoFile.renameTo(new File(photoDirPath, photoName));
        }
        // The task id and name are HTML-encoded for the XML. The photo name is the numeric key
        // plus .jpg, and deviceid is left empty.
        String xml = "<?xml version='1.0' ?><data id=\"task_form\"><deviceid />"
                + "<taskid>" + TextUtils.htmlEncode(taskId) + "</taskid>"
                + "<taskname>" + TextUtils.htmlEncode(taskName) + "</taskname>"
                + "<photo>" + photoName + "</photo>"
                + "<meta><instanceID>uuid:" + key + "</instanceID></meta></data>";
        try {
            S3XmlUploader.writeFile(xml, new File(photoDirPath, key + ".kml"));
        } catch (IOException e) {
            CommonUtil.logInfo("TaskFormGenerator", "The task file could not be written: " + e.getMessage());
        }
        CommonUtil.logInfo("TaskFormGenerator", "Task submitted: " + key + " " + xml);
        CommonUtil.showTaskSubmitted(this);
    }

    public WebView getWebView() {
        return webView;
    }

    public ImageView getImageView() {
        return imageView;
    }

    public ListView getListView() {
        return listView;
    }

    public LinearLayout getHomeLayout() {
        return homeLayout;
    }
}
