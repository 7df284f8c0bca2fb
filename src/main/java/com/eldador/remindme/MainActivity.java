package com.eldador.remindme;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.eldador.tracker.util.CommonUtil;
import com.halooway.tracker.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// The list of reminders (title, date and time); tapping one offers to delete it.
public class MainActivity extends AppCompatActivity {

    private List<Reminder> reminders;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reminder_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.reminderToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.reminder_list_title);

        ListView list = (ListView) findViewById(R.id.reminderList);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
                confirmDelete(reminders.get(position));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        showReminders();
    }

    private void showReminders() {
        reminders = new ReminderDatabase(this).getAllReminders();
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        for (Reminder reminder : reminders) {
            Map<String, String> row = new HashMap<String, String>();
            row.put("title", reminder.getTitle());
            row.put("when", reminder.getDate() + " " + reminder.getTime());
            rows.add(row);
        }
        ListView list = (ListView) findViewById(R.id.reminderList);
        list.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                new String[]{"title", "when"}, new int[]{android.R.id.text1, android.R.id.text2}));
        findViewById(R.id.noReminderText).setVisibility(reminders.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void confirmDelete(final Reminder reminder) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.reminder_delete_question);
        builder.setMessage(reminder.getTitle() + "\n" + reminder.getDate() + " " + reminder.getTime());
        builder.setPositiveButton(R.string.reminder_delete, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                CommonUtil.deleteReminder(MainActivity.this, reminder.getId());
                showReminders();
            }
        });
        builder.setNegativeButton(R.string.reminder_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        CommonUtil.showDialog(builder, this);
    }
}
