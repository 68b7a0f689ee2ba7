/*
 * Shows a dialog listing the files in a restore folder and hands the absolute path of the tapped
 * file to an OnPickedListener. The factory method stores the listener and folder path, and
 * onCreateDialog reads the folder to choose between a file list and an explanatory message. The
 * private adapter lists the same folder again on its own and maps each row position to one file.
 */
package com.solteren.poop.Fragments;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.solteren.poop.R;

import java.io.File;

public class RestoreDialogFragment extends DialogFragment{

    public interface OnPickedListener {
        void onPicked(String path);
    }

    private OnPickedListener mListener;
    private String mRestoreFolderPath;

    public static RestoreDialogFragment getInstance(OnPickedListener listener,
                                                    String restoreFolderPath) {
        RestoreDialogFragment restoreDialogFragment = new RestoreDialogFragment();
        // Listener and folder path are kept only in fields, not in the argument bundle, so this
        // factory is the only place they are set. An instance that the system recreates has
        // neither and closes at once.
        restoreDialogFragment.mListener = listener;
        restoreDialogFragment.mRestoreFolderPath = restoreFolderPath;
        return restoreDialogFragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // With no listener, as after recreation by the system, the dialog is dismissed and an
        // empty default dialog is returned to satisfy the return contract.
        if (mListener == null) {
            dismiss();
            return super.onCreateDialog(savedInstanceState);
        }
        AlertDialog.Builder  builder = new AlertDialog.Builder(getActivity());
        File restoreDir = new File(mRestoreFolderPath);
        // listFiles returns null when the path is not a readable directory, which falls through to
        // the message branch like an empty folder.
        File[] files = restoreDir.listFiles();
        if (files != null && files.length > 0) {
            final FileListAdapter adapter = new FileListAdapter(getActivity(),
                    mRestoreFolderPath);
            builder.setTitle(R.string.choose_file);
            builder.setCancelable(true);
            builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Despite the variable name, getItem returns the file's absolute path, so the
                    // listener receives a full path.
                    String pickedFileName = (String) adapter.getItem(i);
                    mListener.onPicked(pickedFileName);
                }
            });
        }
        else {
            // No list is shown here, so the dialog only explains restoring and can be cancelled.
            builder.setTitle(R.string.restore);
            builder.setMessage(R.string.restore_description);
            builder.setCancelable(true);
        }
        return builder.create();
    }

    private class FileListAdapter extends BaseAdapter {
        private File[] mItems;
        private Context mContext;

        private FileListAdapter(Context context, String listFolderPath) {
            File directory = new File(listFolderPath);
            // The folder is listed again here, independently of the check in onCreateDialog, and
            // positions index into this array.
            mItems = directory.listFiles();
            mContext = context;
        }

        @Override
        public int getCount() {
            return mItems.length;
        }

        @Override
        public Object getItem(int position) {
            return mItems[position].getAbsolutePath();
        }

        @Override
        public long getItemId(int i) {
            // Positions serve as ids because the array has no other stable key.
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            LayoutInflater inflator = LayoutInflater.from(mContext);
            // A new view is inflated for every row and the recycled view is ignored; only the file
            // name is shown, not the full path.
            TextView textView = (TextView) inflator.inflate(R.layout.simple_textview, null, false);
            textView.setText(mItems[position].getName());
            return textView;
        }
    }
}
