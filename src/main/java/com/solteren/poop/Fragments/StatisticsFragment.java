/*
 * Shows how recorded entries spread over the day as six bars, one per four-hour window running
 * from 02:00 round to the next 02:00, counted over all records or over one selected month.
 * Attaching stores the context and database helper. onCreateView binds the six value, bar and
 * footer views and wires the month arrows. Each onResume sizes bars against half the screen height
 * and starts ShowUITask. That task clears the views, fills mState and mChartHeight in the
 * background, then draws and animates the bars, and the arrows are re-enabled when a bar animation
 * ends.
 */
package com.solteren.poop.Fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solteren.poop.DateUtil;
import com.solteren.poop.PoopDbHelper;
import com.solteren.poop.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class StatisticsFragment extends Fragment {

    private static final String LOG_TAG = "StatisticsFragment";
    private Context mContext;
    private PoopDbHelper mDBHelper;
    /**
     * True means counts cover every record; false means they cover only the month held in
     * mCalendar.
     */
    private boolean isViewAll = true;
    private Locale mLocale = Locale.getDefault();
    /**
     * % is not a pattern letter, so it is emitted literally: the result is the year and month
     * digits followed by the SQL LIKE wildcard, which matches any date string starting with that
     * year and month.
     */
    private SimpleDateFormat mMonthFormat = new SimpleDateFormat("yyyyMM%");
    private TextView mTextView_Value[];
    private TextView mTextView_Foot[];
    private LinearLayout mLinearLayout_Chart[];
    /**
     * Record count per window, index 0 for 02-06 through index 5 for 22-02; written by the
     * background task and read afterwards on the UI thread.
     */
    private int mState[];
    private Calendar mCalendar;
    protected ImageView mImageView_Prev;
    protected ImageView mImageView_Next;
    private int mMaxChartHeight;
    /**
     * Bar height in pixels per window, derived from mState by getChartHeight once all counts are
     * known.
     */
    private int mChartHeight[];
    private static final int START_HOURS = 2;
    private static final int INTERVAL_HOURS = 4;

    public static StatisticsFragment newInstance() {
        return new StatisticsFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // On M and later the framework also calls onAttach(Context), so this guard keeps
        // onAttachToContext from running twice there.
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

    @Override
    public void onResume() {
        super.onResume();
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // The tallest possible bar is half the display height in pixels, so a display 1920 pixels
        // tall gives 960.
        mMaxChartHeight = (int) (size.y * 0.5);
        // The query reruns on every resume, so the counts include records added while the fragment
        // was hidden.
        new ShowUITask().execute(mContext);
    }

    private void onAttachToContext(Context context) {
        mContext = context;
        mDBHelper = PoopDbHelper.getInstance(context);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.statistics, container, false);
        mTextView_Value = new TextView[6];
        mTextView_Foot = new TextView[6];
        mLinearLayout_Chart = new LinearLayout[6];
        mImageView_Prev = (ImageView) v.findViewById(R.id.prev);
        mImageView_Next = (ImageView) v.findViewById(R.id.next);
        Resources r = getResources();
        String pkgname = mContext.getPackageName();
        for (int i = 0; i < 6; i++) {
            // Views are found by generated ids such as tv_value1 to tv_value6, so the layout must
            // define all six of each kind, or the footer setText below fails on null.
            int resID = r.getIdentifier(String.format(Locale.US, "tv_value%d", i + 1), "id", pkgname);
            mTextView_Value[i] = (TextView) v.findViewById(resID);

            resID = r.getIdentifier(String.format(Locale.US, "imageView_chart%d", i + 1), "id", pkgname);
            mLinearLayout_Chart[i] = (LinearLayout) v.findViewById(resID);

            resID = r.getIdentifier(String.format(Locale.US, "tv_foot%d", i + 1), "id", pkgname);
            mTextView_Foot[i] = (TextView) v.findViewById(resID);
            // Labels each window by its start and end hour, wrapping past midnight: i = 0 gives
            // 02-06, and i = 5 gives 22-(26 % 24), which is 22-02.
            mTextView_Foot[i].setText(String.format(Locale.US, "%02d-%02d", (i * INTERVAL_HOURS + START_HOURS), (((i + 1) * INTERVAL_HOURS) + START_HOURS) % 24));
        }
        mImageView_Prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving the all-time view starts at the current month; otherwise the view steps
                // back one month.
                if (isViewAll) {
                    mCalendar = new GregorianCalendar();
                } else {
                    mCalendar.add(Calendar.MONTH, -1);
                }
                isViewAll = false;
                new ShowUITask().execute(mContext);
            }
        });

        mImageView_Next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Next does nothing in the all-time view; from the current month it returns to the
                // all-time view rather than moving into a future month.
                if (!isViewAll) {
                    GregorianCalendar today = new GregorianCalendar();
                    if ((mCalendar.get(Calendar.YEAR) == today.get(Calendar.YEAR)) &&
                            (mCalendar.get(Calendar.MONTH) == today.get(Calendar.MONTH))) {
                        isViewAll = true;
                    } else {
                        mCalendar.add(Calendar.MONTH, 1);
                    }
                    new ShowUITask().execute(mContext);
                }
            }
        });
        // The listeners and the task read mCalendar, so it must exist before any click or
        // onResume.
        mCalendar = new GregorianCalendar();
        mState = new int[6];
        mChartHeight = new int[6];
        return v;
    }

    private void updateTitle() {
        // Needs the host to be an AppCompatActivity with a support action bar; the title is the
        // statistics label plus the range in parentheses.
        String rangeStr = "(" + (isViewAll ? getString(R.string.all) : DateUtil.getBestDateTimePattern(mLocale, "MMMMy").format(mCalendar.getTime())) + ")";
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(String.format("%s %s",
                getString(R.string.statistics), rangeStr));
    }

    private static int getChartHeight(int times, int total, int height) {
        // Bars start at one pixel, so an empty window stays visible. With times 3, total 12 and
        // height 960, the bar is 1 + 0.25 × 960 = 241.
        return (total == 0) ? 1 : (int) (1.0F + ((float) times / total) * height);
    }

    private ImageView createChart(int height) {
        ImageView iv = new ImageView(mContext);
        iv.setBackgroundResource(R.drawable.chart_bg);
        iv.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                height));
        return iv;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the helper obtained in onAttachToContext when the fragment is destroyed.
        if (mDBHelper != null) {
            mDBHelper.close();
        }
    }

    /**
     * Reveals one value label after its bar finishes growing. Each of the six listeners re-enables
     * the arrows, so they come back as soon as the first bar finishes.
     */
    private class mAnimationListener implements Animation.AnimationListener {
        private TextView mTextView = null;

        mAnimationListener(TextView textView) {
            mTextView = textView;
        }

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            mTextView.setVisibility(View.VISIBLE);
            mTextView.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.fade_in));
            mImageView_Prev.setEnabled(true);
            mImageView_Next.setEnabled(true);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }
    }

    private class ShowUITask extends AsyncTask<Context, Void, Integer> {
        @Override
        protected Integer doInBackground(Context... ctx) {
            int total = 0;
            // Each bucket counts records in four consecutive hours, starting at 02:00
            for (int h = START_HOURS; h < 24 + START_HOURS; h += INTERVAL_HOURS) {
                // h / 4 maps the start hours 2, 6, …, 22 to indices 0 to 5, and % 24 lets the last
                // window cover 22, 23, 00 and 01. Each pattern, such as 02:%, matches times
                // beginning with that hour.
                mState[h / INTERVAL_HOURS] = mDBHelper.getRecordCount
                        ("date LIKE ? AND (time LIKE ? OR time LIKE ? OR time LIKE ? OR time LIKE ?)",
                        new String[]{
                                isViewAll ? "%" : mMonthFormat.format(mCalendar.getTime()),
                                String.format(Locale.US, "%02d:%%", h % 24),
                                String.format(Locale.US, "%02d:%%", (h + 1) % 24),
                                String.format(Locale.US, "%02d:%%", (h + 2) % 24),
                                String.format(Locale.US, "%02d:%%", (h + 3) % 24)
                        });
                total += mState[h / INTERVAL_HOURS];
            }
            // Heights need the full total, so they are computed only after all six counts have
            // been summed.
            for (int i = 0; i < 6; i++) {
                mChartHeight[i] = getChartHeight(mState[i], total, mMaxChartHeight);
            }
            return 0;
        }

        @Override
        protected void onPreExecute() {
            // The arrows stay disabled until a bar animation ends, so no click can start a second
            // task that would overwrite the shared arrays mid-run.
            mImageView_Prev.setEnabled(false);
            mImageView_Next.setEnabled(false);
            updateTitle();
            for (int i = 0; i < 6; i++) {
                mTextView_Value[i].setVisibility(View.GONE);
                // Old bars are removed here and new ones are added in onPostExecute, so each run
                // shows one bar per window.
                mLinearLayout_Chart[i].removeAllViews();
            }
        }

        @Override
        protected void onPostExecute(Integer err) {
            for (int i = 0; i < 6; i++) {
                // Runs on the UI thread after doInBackground and reads the counts and heights it
                // left in the shared arrays.
                mTextView_Value[i].setText(String.valueOf(mState[i]));
                mLinearLayout_Chart[i].addView(createChart(mChartHeight[i]));
                Animation anim = AnimationUtils.loadAnimation(mContext, R.anim.chart_grow);
                anim.setAnimationListener(new mAnimationListener(mTextView_Value[i]));
                mLinearLayout_Chart[i].startAnimation(anim);
            }
        }
    }
}
