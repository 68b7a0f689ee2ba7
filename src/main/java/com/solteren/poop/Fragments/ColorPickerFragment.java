/*
 * Shows a dialog with a grid of named color circles, read from two parallel resource arrays, and
 * reports the chosen color to a listener. Tapping a cell calls the listener with that color's int
 * and closes the dialog. "Clear" calls it with 0, and "Cancel" closes the dialog without calling
 * it. The inner adapter builds each cell as a TextView with a circle drawable above the name. The
 * static createCircleDrawable helper makes those circles and is public, so other code can use it.
 */
package com.solteren.poop.Fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.solteren.poop.R;

public class ColorPickerFragment extends DialogFragment {

    /**
     * Set only by getInstance and not saved in the fragment's arguments or saved state, so it
     * survives only as long as this instance does.
     */
    private OnColorSetListener mListener;

    public interface OnColorSetListener {
        void onColorSet(int color);
    }

    public static ColorPickerFragment getInstance(OnColorSetListener listener) {
        ColorPickerFragment fragment = new ColorPickerFragment();
        // Create only through getInstance. The listener lives only in this field, so an instance
        // built any other way, as the system does on rotation, has none and closes at once.
        fragment.mListener = listener;
        return fragment;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Dismissing here does not stop this method, which must still return a non-null Dialog, so
        // the rest of the setup runs even with no listener.
        if (mListener == null)
            dismiss();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final ColorListAdapter adapter = new ColorListAdapter(getActivity());

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because the AlertDialog becomes the grid's container through
        // setView below.
        GridView gridView = (GridView) inflater.inflate(R.layout.colors_grid, null, false);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItem returns the color int boxed as an Object, and the cast unboxes it back
                // to the poop_color entry at the tapped position.
                mListener.onColorSet((int) adapter.getItem(position));
                dismiss();
            }
        });

        // The Cancel button has a null listener, so it only closes the dialog. The Clear button
        // sends 0, which callers must treat as "no color" rather than a real color.
        builder.setTitle(R.string.select_color)
                .setView(gridView)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.clear, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mListener.onColorSet(0);
                    }
                });

        return builder.create();
    }

    /**
     * Serves the poop_color and poop_color_names arrays side by side by position. getCount uses
     * the color array's length, so the names array needs at least as many entries, or getView will
     * index past its end.
     */
    private class ColorListAdapter extends BaseAdapter {
        private final int[] mItems;
        private final String[] mColorNames;
        private final Context mContext;

        private ColorListAdapter(Context context){
            mItems = context.getResources().getIntArray(R.array.poop_color);
            mColorNames = context
                    .getResources().getStringArray(R.array.poop_color_names);
            mContext = context;
        }

        @Override
        public int getCount() {
            return mItems.length;
        }

        @Override
        public Object getItem(int position) {
            return mItems[position];
        }

        @Override
        public long getItemId(int position) {
            // A cell's id is just its position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Converts a 5 dp gap between circle and text into pixels; at a screen density of 2.0
            // this is 10 px, with any fraction truncated by the cast.
            int padding = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 5,
                    getResources().getDisplayMetrics());

            // The circle is 28 dp across. getResources here is the fragment's, not mContext's;
            // both refer to the same activity.
            Drawable sd = ColorPickerFragment.createCircleDrawable(
                    mItems[position],
                    28,
                    getResources().getDisplayMetrics());

            // convertView is ignored, so every call builds a new TextView.
            TextView textView = new TextView(mContext);

            textView.setText(mColorNames[position]);
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
            // Putting the circle in the top slot draws it above the name, sized by the intrinsic
            // bounds set in createCircleDrawable.
            textView.setCompoundDrawablesWithIntrinsicBounds(null, sd, null, null);
            textView.setCompoundDrawablePadding(padding);

            return textView;
        }
    }

    /**
     * sizeInDip is scaled by the display density; for example, 28 dp at density 3.0 gives 84 px.
     * The intrinsic width and height are set so that callers using intrinsic bounds get that size,
     * and the paint color fills the oval.
     */
    public static Drawable createCircleDrawable(int color, int sizeInDip, DisplayMetrics metrics) {
        int size = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, sizeInDip, metrics);
        ShapeDrawable sd = new ShapeDrawable(new OvalShape());
        sd.setIntrinsicHeight(size);
        sd.setIntrinsicWidth(size);
        sd.getPaint().setColor(color);
        return sd;
    }
}
