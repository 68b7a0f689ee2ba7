/*
 * Builds the settings screen from a preference resource and, each time the fragment starts, fills
 * in summaries from stored values and attaches listeners that react to edits. Text and list items
 * mirror their chosen value in the summary. The notification switch and interval schedule or
 * cancel the alarm. Backup and restore go through the database helper against one folder on
 * external storage after a storage-permission check. Two password fields keep a protection switch
 * in step, and shape and colour pickers write ints straight into shared preferences. The context
 * saved in onAttach is used throughout, so onStart relies on attach having run first.
 */
package com.solteren.poop.Fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.solteren.poop.NotificationService;
import com.solteren.poop.PoopColorHelper;
import com.solteren.poop.PoopDbHelper;
import com.solteren.poop.PoopRecord;
import com.solteren.poop.R;
import com.solteren.poop.alarm.BaseAlarm;

import java.util.Locale;

public class SettingsFragment extends PreferenceFragment {
	@SuppressWarnings("unused")
	private static final String LOG_TAG = "SettingsFragment";

	/**
	 * Appended to the external storage root to form the one folder that backups are written to and
	 * that restore lists.
	 */
	private static final String BACKUP_DIR_PATH = "/PoopDiary/Backup";
	/**
	 * Request code sent with every storage-permission request from the backup and restore items.
	 */
	private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 1047;

	/**
	 * Set in onAttach and used for preference lookups, dialogs and helpers; it stays null until
	 * the fragment is attached.
	 */
	private Context mContext;
	private SwitchPreference mPrefProtect;
	private EditTextPreference mPrefPassword1;
	private EditTextPreference mPrefPassword2;

	public static SettingsFragment newInstance() {
		return new SettingsFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preference);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Summaries are refreshed and listeners re-created on every start, so the screen reflects
		// the stored values whenever it becomes visible again.
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
		String pref_key;

		//prefUsername
		pref_key = getString(R.string.preference_key_username);
		EditTextPreference etp_name = (EditTextPreference) findPreference(pref_key);
		// A missing or empty stored value keeps the summary from the preference resource;
		// otherwise the summary shows the current text.
		if (settings.getString(pref_key, "").compareTo("") != 0)
			etp_name.setSummary(etp_name.getText());
		etp_name.setOnPreferenceChangeListener(new PrefChangeListener());

		//prefGender
		pref_key = getString(R.string.preference_key_gender);
		ListPreference lp = (ListPreference) findPreference(pref_key);
		// Only a non-empty stored value replaces the summary, and then with the label of the entry
		// matching that value.
		if (settings.getString(pref_key, "").compareTo("") != 0)
			lp.setSummary(lp.getEntry());
		lp.setOnPreferenceChangeListener(new ListPrefChangeListener());

		//prefAge
		pref_key = getString(R.string.preference_key_age);
		EditTextPreference etp = (EditTextPreference) findPreference(pref_key);
		if (settings.getString(pref_key, "").compareTo("") != 0)
			etp.setSummary(etp.getText());
		etp.setOnPreferenceChangeListener(new PrefChangeListener());

		//prefNotification
		pref_key = getString(R.string.preference_key_enable_notification);
		SwitchPreference switchPreference = (SwitchPreference) findPreference(pref_key);
		switchPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// Switching on schedules the alarm to fire immediately and switching off cancels
				// it; returning true lets the new state be stored.
				if ((boolean) newValue)
					NotificationService.setAlarm(mContext, NotificationService.IMMEDIATE);
				else BaseAlarm.cancel(mContext);
				return true;
			}
		});

		//prefNotificationDuration
		pref_key = getString(R.string.preference_key_notification_interval);
		EditTextPreference etp_intv = (EditTextPreference) findPreference(pref_key);
		try {
			// The interval is stored as a string; a missing key reads as "24", and text that does
			// not parse leaves the summary blank instead of failing.
			int interval = Integer.parseInt(settings.getString(pref_key, "24"));
			etp_intv.setSummary(getIntervalDescription(interval));
		} catch (Exception e) {
			etp_intv.setSummary("");
		}
		etp_intv.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				int interval;
				try {
					// Non-numeric input returns false, so the old value is kept and the alarm is
					// not touched.
					interval = Integer.parseInt((String) newValue);
				} catch (Exception e) {
					return false;
				}

				preference.setSummary(getIntervalDescription(interval));

				NotificationService.setAlarmIfNecessary(mContext, NotificationService.IMMEDIATE);

				return true;
			}
		});

		//prefSnooze
		pref_key = getString(R.string.preference_key_snooze_notification);
		ListPreference snooze_pref = (ListPreference) findPreference(pref_key);
		// This is the only item that is null-checked; when findPreference returns null it gets no
		// summary and no listener.
		if (snooze_pref != null) {
			if (settings.getString(pref_key, "").compareTo("") != 0)
				snooze_pref.setSummary(snooze_pref.getEntry());
			snooze_pref.setOnPreferenceChangeListener(new ListPrefChangeListener());
		}

		//prefBackup
		pref_key = getString(R.string.preference_key_backup);
		EditTextPreference preference_Backup = (EditTextPreference) findPreference(pref_key);
		preference_Backup.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// When storage permission is missing it is requested here; the click listener does
				// nothing else.
				if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
						!= PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(getActivity(), new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
							PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
				}
				return true;
			}
		});

		preference_Backup.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				// The text entered in the edit dialog becomes the backup file name inside
				// BACKUP_DIR_PATH under the external storage root.
				String backupFilename = (String) newValue;
				PoopDbHelper dbHelper = PoopDbHelper.getInstance(mContext);
				int exportResult = dbHelper.export(Environment.getExternalStorageDirectory().getAbsolutePath()
						+ BACKUP_DIR_PATH, backupFilename);
				// A result of 0 is reported as success; any other code is appended to the failure
				// text, so a result of 3 shows the failure message followed by " (3)". Locale.US
				// keeps the digits in ASCII.
				switch (exportResult) {
					case 0:
						showSnackbar(getString(R.string.backup_successful));
						break;
					default:
						showSnackbar(String.format(Locale.US, "%s (%d)",
								getString(R.string.backup_fail), exportResult));
						break;
				}
				dbHelper.close();
				// Returning true also stores the entered name as this preference's value.
				return true;
			}
		});

		//prefRestore
		pref_key = getString(R.string.preference_key_restore);
		Preference preference_restore = findPreference(pref_key);
		preference_restore.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Without permission the click only requests it; the file picker opens on a later
				// click once permission has been granted.
				if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
						!= PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(getActivity(), new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
							PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
				} else {
					// The picker lists the backup folder, and a chosen file still has to pass the
					// warning dialog before restoreDB runs.
					RestoreDialogFragment newFragment = RestoreDialogFragment.getInstance(new RestoreDialogFragment.OnPickedListener() {
						@Override
						public void onPicked(final String filePath) {
							AlertDialog.Builder dialog = new AlertDialog.Builder(mContext);
							dialog.setTitle(R.string.warning);
							dialog.setMessage(R.string.warn_restore_all);
							dialog.setNegativeButton(android.R.string.cancel, null);
							dialog.setPositiveButton(R.string.restore, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									restoreDB(filePath);
								}
							});
							dialog.show();
						}
					}, Environment.getExternalStorageDirectory().getAbsolutePath() + BACKUP_DIR_PATH);
					newFragment.show(getFragmentManager(), null);
				}
				return true;
			}
		});

		//prefCheckPassword1
		pref_key = getString(R.string.preference_key_password_protect);
		// The switch and both password fields are kept in fields because the two password
		// listeners read and update each other and the switch.
		mPrefProtect = (SwitchPreference) findPreference(pref_key);
		pref_key = getString(R.string.preference_key_password);
		mPrefPassword1 = (EditTextPreference) findPreference(pref_key);
		mPrefPassword1.setOnPreferenceChangeListener(new PwdPrefChangeListener());

		//prefCheckPassword2
		pref_key = getString(R.string.preference_key_password2);
		mPrefPassword2 = (EditTextPreference) findPreference(pref_key);
		mPrefPassword2.setOnPreferenceChangeListener(new Pwd2PrefChangeListener());

		//prefDefaultShape
		pref_key = getString(R.string.preference_key_default_shape);
		Preference preference_shape = findPreference(pref_key);
		// The shape is stored as an int where 0 means no default; only a non-zero value replaces
		// the summary with the shape name.
		int default_shape = settings.getInt(pref_key, 0);
		if (default_shape != 0)
			preference_shape.setSummary(PoopRecord.getPoopShapeName(mContext, default_shape));
		preference_shape.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(final Preference preference) {
				DialogFragment newFragment = ShapePickerFragment.getInstance(new ShapePickerFragment.OnShapeSetListener() {
					@Override
					public void onShapeSet(int shapeId) {
						// The pick is written straight through the preference's editor, not
						// through a change listener. A value of 0 comes from the picker's clear
						// button and restores the placeholder summary.
						SharedPreferences.Editor editor = preference.getEditor();
						editor.putInt(preference.getKey(), shapeId);
						editor.apply();
						if (shapeId == 0)
							preference.setSummary(getString(R.string.summary_default_shape));
						else
							preference.setSummary(PoopRecord.getPoopShapeName(mContext, shapeId));
					}
				});
				newFragment.show(((AppCompatActivity) getActivity()).getSupportFragmentManager(), "shapePicker");
				return true;
			}
		});

		//prefDefaultColor
		pref_key = getString(R.string.preference_key_default_color);
		Preference preference_color = findPreference(pref_key);
		// The colour uses the same int scheme as the shape: 0 means none, and any other value is
		// turned into a name by the colour helper.
		int default_color = settings.getInt(pref_key, 0);
		final PoopColorHelper colorHelper = PoopColorHelper.getInstance(mContext);
		if (default_color != 0)
			preference_color.setSummary(colorHelper.getPoopColorName(mContext, default_color));
		preference_color.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(final Preference preference) {
				DialogFragment newFragment = ColorPickerFragment.getInstance(new ColorPickerFragment.OnColorSetListener() {
					@Override
					public void onColorSet(int color) {
						// The chosen colour is saved directly with apply; 0 restores the
						// placeholder summary, any other value shows its name.
						SharedPreferences.Editor editor = preference.getEditor();
						editor.putInt(preference.getKey(), color);
						editor.apply();
						if (color == 0)
							preference.setSummary(getString(R.string.summary_default_color));
						else
							preference.setSummary(colorHelper.getPoopColorName(mContext, color));
					}
				});
				newFragment.show(((AppCompatActivity) getActivity()).getSupportFragmentManager(), "colorPicker");
				return true;
			}
		});

		//prefStartDay
		pref_key = getString(R.string.preference_key_start_weekday);
		ListPreference lp_firstDay = (ListPreference) findPreference(pref_key);
		if (settings.getString(pref_key, "").compareTo("") != 0)
			lp_firstDay.setSummary(lp_firstDay.getEntry());
		lp_firstDay.setOnPreferenceChangeListener(new ListPrefChangeListener());
	}

	/**
	 * The interval serves both as the plural quantity and as the format argument, so 1 picks the
	 * singular text and 24 the plural text with 24 filled in.
	 */
	private String getIntervalDescription(int interval) {
		return mContext.getResources().getQuantityString(R.plurals.summary_notify, interval, interval);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// From API 23 the framework calls onAttach(Context) itself, so this variant stores the
		// context only on older versions and the context is stored once per attach.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			//noinspection deprecation
			onAttachToContext(activity);
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		onAttachToContext(context);
	}

	/**
	 * Stores the context; shared by both onAttach variants.
	 */
	private void onAttachToContext(Context context) {
		mContext = context;
	}

	private void showSnackbar(String message) {
		showSnackbar(message, Snackbar.LENGTH_LONG);
	}

	private void showSnackbar(String message, int length) {
		// getView returns null once the view is gone, and the message is then dropped instead of
		// causing a crash.
		View view = getView();
		if (view != null) {
			Snackbar.make(view, message, length)
					.show();
		}
	}

	/**
	 * Runs only after the user confirms the warning dialog. Results are reported as for backup: 0
	 * is success, and any other code is appended to the failure text.
	 */
	private void restoreDB(String filePath) {
		PoopDbHelper dbHelper = PoopDbHelper.getInstance(mContext);
		int importResult = dbHelper.restore(filePath);
		switch (importResult) {
			case 0:
				showSnackbar(getString(R.string.restore_successful));
				break;
			default:
				showSnackbar(String.format(Locale.US, "%s (%d)",
						getString(R.string.restore_fail), importResult));
				break;
		}
		dbHelper.close();
	}

	/**
	 * Shows a message with a single OK button; used for the password errors.
	 */
	private void showDialog(int resId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage(resId)
				.setPositiveButton(android.R.string.ok, null);
		builder.create().show();
	}

	/**
	 * Confirmation field: it accepts only a four-character value equal to the first password, and
	 * only then turns protection on. Any other value clears the field, turns protection off, shows
	 * an error and is rejected. For example, a first password "1234" with confirmation "1243"
	 * gives the mismatch dialog.
	 */
	private class Pwd2PrefChangeListener implements Preference.OnPreferenceChangeListener {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			String pwd_new = (String) newValue;
			if (pwd_new.length() != 4) {
				((EditTextPreference) preference).setText("");
				mPrefProtect.setChecked(false);
				showDialog(R.string.dialog_format_err);
				return false;
			} else {
				if (!pwd_new.equals(mPrefPassword1.getText())) {
					((EditTextPreference) preference).setText("");
					mPrefProtect.setChecked(false);
					showDialog(R.string.dialog_mismatch_err);
					return false;
				}
			}
			mPrefProtect.setChecked(true);
			return true;
		}
	}

	/**
	 * First password field: a value that is not exactly four characters is rejected and clears
	 * both fields. An accepted value keeps protection only if it matches the existing
	 * confirmation; otherwise the confirmation is cleared and the switch turned off, so the user
	 * has to confirm again.
	 */
	private class PwdPrefChangeListener implements Preference.OnPreferenceChangeListener {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			String pwd_new = (String) newValue;
			if (pwd_new.length() != 4) {
				((EditTextPreference) preference).setText("");
				mPrefPassword2.setText("");
				mPrefProtect.setChecked(false);
				showDialog(R.string.dialog_format_err);
				return false;
			}
			// A confirmation that was never set reads as null and is handled as a mismatch.
			if (mPrefPassword2.getText() == null) {
				mPrefPassword2.setText("");
				mPrefProtect.setChecked(false);
			} else {
				if (pwd_new.compareTo(mPrefPassword2.getText()) != 0) {
					mPrefPassword2.setText("");
					mPrefProtect.setChecked(false);
				}
			}
			return true;
		}
	}

	/**
	 * Finds the position of the new value among the entry values and shows the label at that
	 * position. If nothing matches, the loop ends with i equal to the length and the change is
	 * rejected. With entry values {"1","2","7"} and new value "2", i stops at 1 and the summary
	 * becomes the second label.
	 */
	private static class ListPrefChangeListener implements Preference.OnPreferenceChangeListener {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			ListPreference listPreference = (ListPreference) preference;
			int i;
			for (i = 0; i < listPreference.getEntryValues().length; i++)
				if (((String) newValue).compareTo(listPreference.getEntryValues()[i].toString()) == 0)
					break;
			if (i >= listPreference.getEntries().length)
				return false;
			preference.setSummary(listPreference.getEntries()[i].toString());
			return true;
		}
	}

	/**
	 * Shows the raw text as the summary and always accepts it; used for the name and age items.
	 */
	private static class PrefChangeListener implements Preference.OnPreferenceChangeListener {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			preference.setSummary((String) newValue);
			return true;
		}
	}
}
