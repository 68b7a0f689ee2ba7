package com.solteren.poop;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TimePicker;

import com.solteren.poop.Fragments.ColorPickerFragment;
import com.solteren.poop.Fragments.DailyRecordFragment;
import com.solteren.poop.Fragments.ShapePickerFragment;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Editor for one record. Without extras it adds a record dated now, with DATE_ID (yyyy/MM/dd) it
 * adds one on that day at the current time, and with POOP_ID it edits the stored row. The database
 * is only written by the Save button, so leaving any other way discards the changes.
 */
public class EditPoopActivity extends PrivacyAppCompatActivity {

    public static final String EXTRA_DATE_ID = "DATE_ID";
    public static final String EXTRA_POOP_ID = "POOP_ID";

    /**
     * Amount given to a new record; the same as the schema default.
     */
    private static final int DEFAULT_AMOUNT = 3;

    // Date and time of the record, with seconds and milliseconds zeroed.
    private GregorianCalendar mCalendar;
    /** The edited row's id; 0 for a new record, as PoopRecord uses for rows not yet stored. */
    private long mDbId;
    private int mShape;
    private int mColor;

    private int[] mShapeIcons;
    private PoopColorHelper mColorHelper;

    private Button mButtonDate;
    private Button mButtonTime;
    private Button mButtonShape;
    private Button mButtonColor;
    private RatingBar mRatingAmount;
    private EditText mEditMemo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_poop);

        mButtonDate = (Button) findViewById(R.id.button_date);
        mButtonTime = (Button) findViewById(R.id.button_time);
        mButtonShape = (Button) findViewById(R.id.button_shape);
        mButtonColor = (Button) findViewById(R.id.button_color);
        mRatingAmount = (RatingBar) findViewById(R.id.ratingBar_amount);
        mEditMemo = (EditText) findViewById(R.id.editText_memo);

        // Shape values index this array directly, as in the record list. An entry that is not a
        // drawable falls back to pp_unknown.
        TypedArray tArr = getResources().obtainTypedArray(R.array.poop_shape);
        mShapeIcons = new int[tArr.length()];
        for (int i = 0; i < mShapeIcons.length; i++) {
            mShapeIcons[i] = tArr.getResourceId(i, R.drawable.pp_unknown);
        }
        tArr.recycle();

        // Built once here, because getInstance reads the whole colour map on every call.
        mColorHelper = PoopColorHelper.getInstance(this);

        int maxAmount = getResources().getInteger(R.integer.max_amount);
        mRatingAmount.setNumStars(maxAmount);
        mRatingAmount.setMax(maxAmount);
        mRatingAmount.setStepSize(1);

        PoopRecord record = null;
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey(EXTRA_POOP_ID)) {
            Cursor cs = PoopDbHelper.getInstance(this).getRecord(extras.getLong(EXTRA_POOP_ID));
            cs.moveToFirst();
            // Null when the row no longer exists; the editor then falls back to a new record.
            record = PoopRecord.createInstance(cs);
            cs.close();
        }

        if (record != null) {
            mDbId = record.getDb_id();
            mCalendar = record.getCalendar();
            mShape = record.getShape();
            mColor = record.getColor();
            mRatingAmount.setRating(record.getAmount());
            mEditMemo.setText(record.getMemo());
        } else {
            mCalendar = new GregorianCalendar();
            mCalendar.set(Calendar.SECOND, 0);
            mCalendar.set(Calendar.MILLISECOND, 0);

            // A given day replaces only the date; the time stays the current one. Text that does
            // not parse leaves today's date.
            String dateString = (extras != null) ? extras.getString(EXTRA_DATE_ID) : null;
            if (dateString != null) {
                SimpleDateFormat sdf = new SimpleDateFormat(DailyRecordFragment.DATE_PATTERN, Locale.US);
                Date date = sdf.parse(dateString, new ParsePosition(0));
                if (date != null) {
                    GregorianCalendar day = new GregorianCalendar();
                    day.setTime(date);
                    mCalendar.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH),
                            day.get(Calendar.DATE));
                }
            }

            // The settings screen stores both defaults with putInt; 0 means none.
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            mShape = pref.getInt(getString(R.string.preference_key_default_shape), 0);
            mColor = pref.getInt(getString(R.string.preference_key_default_color), 0);
            mRatingAmount.setRating(DEFAULT_AMOUNT);
        }

        setTitle((mDbId == 0) ? R.string.add_record : R.string.edit_record);

        mButtonDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new DatePickerDialog(EditPoopActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        mCalendar.set(year, month, dayOfMonth);
                        updateDateTime();
                    }
                }, mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH),
                        mCalendar.get(Calendar.DATE)).show();
            }
        });

        mButtonTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new TimePickerDialog(EditPoopActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        mCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        mCalendar.set(Calendar.MINUTE, minute);
                        updateDateTime();
                    }
                }, mCalendar.get(Calendar.HOUR_OF_DAY), mCalendar.get(Calendar.MINUTE), true).show();
            }
        });

        mButtonShape.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShapePickerFragment.getInstance(new ShapePickerFragment.OnShapeSetListener() {
                    @Override
                    public void onShapeSet(int shapeId) {
                        mShape = shapeId;
                        updateShape();
                    }
                }).show(getSupportFragmentManager(), "shapePicker");
            }
        });

        mButtonColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ColorPickerFragment.getInstance(new ColorPickerFragment.OnColorSetListener() {
                    @Override
                    public void onColorSet(int color) {
                        mColor = color;
                        updateColor();
                    }
                }).show(getSupportFragmentManager(), "colorPicker");
            }
        });

        findViewById(R.id.button_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveRecord();
            }
        });

        updateDateTime();
        updateShape();
        updateColor();
    }

    /**
     * Date in the locale's medium format, time as 24-hour HH:mm like the stored value.
     */
    private void updateDateTime() {
        mButtonDate.setText(DateFormat.getDateInstance(DateFormat.MEDIUM).format(mCalendar.getTime()));
        mButtonTime.setText(PoopDbHelper.toTimeString(mCalendar.getTime()));
    }

    /**
     * Shape 0 shows the first entry of the arrays, which stands for no shape.
     */
    private void updateShape() {
        Drawable icon = ContextCompat.getDrawable(this, mShapeIcons[mShape]);
        mButtonShape.setText(PoopRecord.getPoopShapeName(this, mShape));
        mButtonShape.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
    }

    /**
     * 0 or a colour missing from the colour map shows the "no colour" text. Any colour other than
     * 0 also gets a swatch, so an unknown stored colour is still visible.
     */
    private void updateColor() {
        String name = (mColor != 0) ? mColorHelper.getPoopColorName(this, mColor) : null;
        mButtonColor.setText((name != null) ? name : getString(R.string.no_color));

        Drawable swatch = null;
        if (mColor != 0) {
            swatch = ColorPickerFragment.createCircleDrawable(mColor, 18,
                    getResources().getDisplayMetrics());
        }
        mButtonColor.setCompoundDrawablesWithIntrinsicBounds(swatch, null, null, null);
    }

    /**
     * Inserts a new record or overwrites the edited one, then reschedules the reminder. The rating
     * is read with a minimum of 1, because a record always has some amount.
     */
    private void saveRecord() {
        int amount = Math.max(1, Math.round(mRatingAmount.getRating()));
        String memo = mEditMemo.getText().toString();

        PoopRecord record = PoopRecord.createInstance(mDbId, mCalendar.getTime(),
                mShape, mColor, amount, memo);

        PoopDbHelper helper = PoopDbHelper.getInstance(this);
        if (mDbId == 0) {
            helper.putRecord(record);
        } else {
            helper.updateRecord(record);
        }

        NotificationService.setAlarmIfNecessary(this, NotificationService.DELAYED);
        finish();
    }
}
