/*
 * Shows the records of one day in a list, with a button that opens EditPoopActivity for a new
 * record on that day and a tap that opens an existing record by its id. The date comes in as a
 * yyyy/MM/dd string argument, is parsed into mDate, and every refresh queries the PoopDbHelper
 * singleton for rows matching that date. The fragment registers itself as that helper's change
 * listener in onCreateView and unregisters in onDestroy. Every add, update, delete or restore
 * callback rebuilds the list. A long-press context menu deletes a record and re-arms the
 * notification alarm.
 */
package com.solteren.poop.Fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.solteren.poop.EditPoopActivity;
import com.solteren.poop.NotificationService;
import com.solteren.poop.PoopDbHelper;
import com.solteren.poop.PoopRecord;
import com.solteren.poop.PoopRecordListAdapter;
import com.solteren.poop.R;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DailyRecordFragment extends Fragment implements
    PoopDbHelper.OnDBChangeListener {

  private static final String ARG_DATE = "date";
  /**
   * Public so other classes can build the argument string in the same form, for example
   * "2016/03/07".
   */
  public static final String DATE_PATTERN = "yyyy/MM/dd";
  private static final String LOG_TAG = "DailyRecordFrag";

  /**
   * Set on attach and used for intents, the adapter and each PoopDbHelper lookup, so onCreateView
   * relies on attach having run first.
   */
  private Context mContext;
  private FloatingActionButton mFloatingActionButton;
  private ListView mListView;

  private PoopRecordListAdapter mAdapter;
  private Date mDate;

  public DailyRecordFragment() {
    // Required empty public constructor
  }

  /**
   * Use this factory method to create a new instance of
   * this fragment using the provided parameters.
   *
   * @param date yyyy/MM/dd
   * @return A new instance of fragment DailyRecordFragment.
   */
  public static DailyRecordFragment newInstance(String date) {
    DailyRecordFragment fragment = new DailyRecordFragment();
    Bundle args = new Bundle();
    args.putString(ARG_DATE, date);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // From Marshmallow on, the framework's onAttach(Context) also calls this method, so the check
    // keeps the context from being stored twice.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      onAttachToContext(activity);
    }
  }

  @TargetApi(Build.VERSION_CODES.M)
  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    onAttachToContext(context);
  }

  private void onAttachToContext(Context context) {
    mContext = context;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    View view = inflater.inflate(R.layout.daily_poop, container, false);

    Bundle args = getArguments();
    if (args != null) {
      mFloatingActionButton = (FloatingActionButton) view.findViewById(R.id.fab);

      // Locale.US keeps the digits and separators of the pattern independent of the device locale.
      SimpleDateFormat sdf = new SimpleDateFormat(DATE_PATTERN, Locale.US);
      final String dateString = args.getString(ARG_DATE);
      if (dateString != null) {
        // ParsePosition parsing returns null instead of throwing when the string does not match
        // the pattern.
        mDate = sdf.parse(dateString, new ParsePosition(0));
        mFloatingActionButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            Intent intent = new Intent(mContext, EditPoopActivity.class);
            Bundle bundle = new Bundle();
            // The raw argument string is passed on, not the parsed Date, so the editor gets the
            // day in the same yyyy/MM/dd form.
            bundle.putString(EditPoopActivity.EXTRA_DATE_ID, dateString);
            intent.putExtras(bundle);
            startActivity(intent);
          }
        });
      }
    }

    mListView = (ListView) view.findViewById(R.id.listView1);
    if (mListView != null) {
      mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          Intent intent = new Intent(mContext, EditPoopActivity.class);
          Bundle bundle = new Bundle();
          // The id is the adapter's item id for the tapped row, used here as the record's key.
          bundle.putLong(EditPoopActivity.EXTRA_POOP_ID, id);
          intent.putExtras(bundle);
          startActivity(intent);
        }
      });
    }

    mAdapter = new PoopRecordListAdapter(mContext);
    mListView.setAdapter(mAdapter);
    // From here on, database changes call back into this fragment, which reloads via update().
    PoopDbHelper.getInstance(mContext).registerListener(this);
    registerForContextMenu(mListView);

    update();

    return view;
  }

  /**
   * Rebuilds the adapter from scratch: clears it, then adds one PoopRecord per row whose date
   * column equals mDate formatted by PoopDbHelper.toDateString.
   */
  private void update() {
    PoopDbHelper dbHelper = PoopDbHelper.getInstance(mContext);
    mAdapter.clear();
    // try-with-resources closes the cursor even if building a record throws.
    try (Cursor cursor = dbHelper.getRecord("date = ?",
        new String[]{PoopDbHelper.toDateString(mDate)}, "time")) {
      // moveToFirst is false for an empty result, so a day with no records leaves the adapter
      // empty.
      if (cursor.moveToFirst()) {
        do {
          PoopRecord record = PoopRecord.createInstance(cursor);
          mAdapter.add(record);
        } while (cursor.moveToNext());
      }
    }
    mAdapter.notifyDataSetChanged();
  }


  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, v, menuInfo);
    MenuInflater inflater = getActivity().getMenuInflater();
    inflater.inflate(R.menu.select_poop, menu);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    boolean result = false;
    switch (item.getItemId()) {
      case R.id.delete:
        // info.id is the row id of the long-pressed item, so this deletes that record.
        PoopDbHelper.getInstance(mContext).delRecord(info.id);
        // Deleting may change what reminder is due, so the alarm is rescheduled with the DELAYED
        // option.
        NotificationService.setAlarmIfNecessary(mContext, NotificationService.DELAYED);
        result = true;
        break;
      default:
        result = super.onContextItemSelected(item);
    }
    return result;
  }

  @Override
  public void onDestroy() {
    unregisterForContextMenu(mListView);
    // The helper is a singleton that outlives this fragment; without unregistering it would keep
    // calling update() on a destroyed view.
    PoopDbHelper.getInstance(mContext).unregisterListener(this);
    super.onDestroy();
  }

  @Override
  public void onDataAdded(long id, ContentValues values) {
    update();
  }

  @Override
  public void onDataUpdate(int count, ContentValues values) {
    update();
  }

  @Override
  public void onDataDeleted(int count) {
    update();
  }

  @Override
  public void onDBRestore() {
    update();
  }
}
