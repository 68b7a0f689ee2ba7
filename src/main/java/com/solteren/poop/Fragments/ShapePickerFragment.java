/*
 * Shows a dialog listing shapes, each row an icon and a label taken from two parallel resource
 * arrays, and reports the pick to the listener as a shape number. Index 0 of both arrays is left
 * out of the list, so rows map to numbers from 1 upward, while the clear button reports 0.
 */
package com.solteren.poop.Fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solteren.poop.R;

public class ShapePickerFragment extends DialogFragment {

	private OnShapeSetListener mListener;

	public interface OnShapeSetListener {
		void onShapeSet(int shapeId);
	}

	public static ShapePickerFragment getInstance(OnShapeSetListener listener) {
		ShapePickerFragment fragment = new ShapePickerFragment();
		// The listener is held only in this field, not in the arguments, so an instance that the
		// system recreates has none and closes at once.
		fragment.mListener = listener;
		return fragment;
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (mListener == null)
			dismiss();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		ShapeListAdapter adapter = new ShapeListAdapter(getActivity());
		builder.setTitle(R.string.select_shape);
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setPositiveButton(R.string.clear, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mListener.onShapeSet(0);
			}
		});
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				// The row position is shifted by one to match the arrays, so the first row reports
				// shape 1.
				mListener.onShapeSet(which + 1);
			}
		});

		return builder.create();
	}


	private class ShapeListAdapter extends BaseAdapter {
		private Context mContext;
		private String[] mDescription;
		private int[] mItems;

		private ShapeListAdapter(Context context) {
			// The description and icon arrays are read with the same index, so they need the same
			// length and order.
			mDescription = getResources().getStringArray(R.array.shape);
			TypedArray tArr = getResources().obtainTypedArray(R.array.poop_shape);
			mItems = new int[tArr.length()];
			for (int i = 0; i < mItems.length; i++)
				mItems[i] = tArr.getResourceId(i, R.drawable.pp_unknown);
			tArr.recycle();
			mContext = context;
		}

		@Override
		public int getCount() {
			// Index 0 is left out, so there is one row fewer than array entries: 8 entries give 7
			// rows.
			return mItems.length - 1;
		}

		@Override
		public Object getItem(int position) {
			return mItems[position + 1];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Shifted to the array index, matching getItem and the click handler.
			position++;
			TextView view = new TextView(mContext);
			view.setText(mDescription[position]);
			// 5 dp converted to pixels for the screen density, used both for padding and for the
			// gap beside the icon.
			int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
					getResources().getDisplayMetrics());
			view.setPadding(padding, padding, padding, padding);
			view.setGravity(Gravity.CENTER_VERTICAL);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				view.setCompoundDrawablesWithIntrinsicBounds(mContext.getDrawable(mItems[position]),
						null, null, null);
			else //noinspection deprecation
				view.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(mItems[position]),
						null, null, null);
			view.setCompoundDrawablePadding(padding);
			return view;
		}
	}
}
