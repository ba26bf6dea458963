/*
 * Binds each toggle to one boolean in "client_preferences", using the key stored in the toggle's
 * tag, so a single listener saves them all. The notify-time row is shown only while notifications
 * are on. The start and end times are edited in a dialog with two 24-hour pickers and saved as
 * "H:mm" strings. Clearing the cache walks WRU/cache on external storage.
 */
package com.belvenor.lbs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.belvenor.lbs.control.MyAlertDialog;
import com.belvenor.lbs.util.Utils;

import java.io.File;

/**
 * 设置: the "client_preferences" switches read by APP, MsgNotifier and NotifyManager, the
 * notify time window and clearing the image cache.
 */
public class ACMoreSetting extends Activity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener {

	private SharedPreferences mPrefs;
	private View mNotifyContainer;
	private TextView mNotifyTime;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_more_setting);
		// Private preferences file shared by name with the screens that read these settings.
		mPrefs = getSharedPreferences("client_preferences", Context.MODE_PRIVATE);
		mNotifyContainer = findViewById(R.id.notifyTimeSetContainer);
		mNotifyTime = (TextView) findViewById(R.id.notifyTimeSetTitle);

		// Defaults are the ones the readers use. APP reads the key with its trailing space.
		bind(R.id.btnLiuliang, "liuliang_isSave ", true);
		bind(R.id.btnNotify, "notify_isOpen", true);
		bind(R.id.chkbox_sound, "notify_Sound", true);
		bind(R.id.chkbox_vibrate, "notify_Vibrate", true);
		bind(R.id.ac_more_setting_notify_tip, "SETTINGS_TOAST_ENABLED", false);
		bind(R.id.btnMsg, "block_msg", false);
		// Set once here for the initial state; onCheckedChanged keeps it in step afterwards.
		mNotifyContainer.setVisibility(mPrefs.getBoolean("notify_isOpen", true) ? View.VISIBLE : View.GONE);
		showNotifyTime();

		findViewById(R.id.btnNotifyTime).setOnClickListener(this);
		findViewById(R.id.btnCache).setOnClickListener(this);
		findViewById(R.id.btnBack).setOnClickListener(this);
	}

	// The preference key travels in the button's tag.
	private void bind(int id, String key, boolean def) {
		CompoundButton b = (CompoundButton) findViewById(id);
		b.setChecked(mPrefs.getBoolean(key, def));
		// The listener is attached after setChecked, so restoring the stored value does not write
		// it back.
		b.setTag(key);
		b.setOnCheckedChangeListener(this);
	}

	@Override
	public void onCheckedChanged(CompoundButton b, boolean isChecked) {
		// commit() writes to disk synchronously, so the value is already stored when the readers
		// look next.
		mPrefs.edit().putBoolean((String) b.getTag(), isChecked).commit();
		if (b.getId() == R.id.btnNotify)
			mNotifyContainer.setVisibility(isChecked ? View.VISIBLE : View.GONE);
	}

	private void showNotifyTime() {
		// The defaults here must match those in editNotifyTime, or the label and the pickers would
		// disagree before the first save.
		mNotifyTime.setText(mPrefs.getString("notify_time_start", "8:30")
				+ getString(R.string.ac_more_setting_notify_to)
				+ mPrefs.getString("notify_time_end", "22:30"));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnNotifyTime:
			editNotifyTime();
			break;
		case R.id.btnCache:
			clearCache(new File(Environment.getExternalStorageDirectory(), "WRU/cache"));
			Utils.showToast(this, getString(R.string.ac_more_setting_cache_tip));
			break;
		case R.id.btnBack:
			finish();
			break;
		}
	}

	/**
	 * Deletes what ImageManager and Cache stored under WRU/cache/, keeping the folder and its
	 * .nomedia marker.
	 */
	private void clearCache(File dir) {
		File[] files = dir.listFiles();
		// listFiles returns null when the folder is missing or not a directory, so an absent cache
		// does nothing.
		if (files == null)
			return;
		for (File f : files) {
			// Sub-folders are emptied first because File.delete only removes an empty directory.
			if (f.isDirectory())
				clearCache(f);
			if (!".nomedia".equals(f.getName()))
				f.delete();
		}
	}

	private void editNotifyTime() {
		final ViewGroup body = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.setting_time, null);
		final TimePicker start = (TimePicker) body.findViewById(R.id.timePicker1);
		final TimePicker end = (TimePicker) body.findViewById(R.id.timePicker2);
		setPicker(start, mPrefs.getString("notify_time_start", "8:30"));
		setPicker(end, mPrefs.getString("notify_time_end", "22:30"));
		MyAlertDialog.Builder builder = new MyAlertDialog.Builder(this);
		builder.setTitle(getString(R.string.ac_more_setting_time_title));
		builder.setBodyView(body);
		builder.setPositiveButton(getString(R.string.ac_more_setting_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Both times are written in one commit, so the start and end are never saved
				// apart.
				mPrefs.edit().putString("notify_time_start", getTime(start))
						.putString("notify_time_end", getTime(end)).commit();
				showNotifyTime();
				Utils.showToast(ACMoreSetting.this, getString(R.string.ac_more_setting_notify_saved));
			}
		});
		builder.setNegativeButton(getString(R.string.ac_more_setting_cancel), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.create().show();
	}

	// Times are kept as "H:mm", the form MsgNotifier parses.
	private void setPicker(TimePicker p, String time) {
		// Expects exactly "H:mm"; the default "8:30" gives hour 8 and minute 30.
		String[] hm = time.split(":");
		p.setIs24HourView(true);
		p.setCurrentHour(Integer.parseInt(hm[0]));
		p.setCurrentMinute(Integer.parseInt(hm[1]));
	}

	private String getTime(TimePicker p) {
		int m = p.getCurrentMinute();
		// Only the minute is padded: 7 hours and 5 minutes gives "7:05", and 22 hours and 30
		// minutes gives "22:30".
		return p.getCurrentHour() + ":" + (m < 10 ? "0" + m : "" + m);
	}
}
