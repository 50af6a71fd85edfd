/*
 * Five NumberPicker wheels from BasePickerView for year, month, day, hour and minute, starting at
 * the current time. Changing year or month recomputes the day range through Calendar, and
 * onConfirm builds a Date from the wheels in the default time zone with seconds and milliseconds
 * zero.
 */
package cn.tm.taskmall.view;

import android.content.Context;
import android.widget.NumberPicker;

import java.util.Calendar;
import java.util.Date;

/**
 * 时间选择器：年、月、日、时、分五列滚轮，点“确定”回调所选时间
 */
public class TimePickerView extends BasePickerView {

	/**
	 * Has a single value; the constructor does not read it.
	 */
	public enum Type {
		ALL
	}

	public interface OnTimeSelectListener {
		void onTimeSelect(Date date);
	}

	private NumberPicker year, month, day, hour, minute;
	private OnTimeSelectListener listener;

	public TimePickerView(Context context, Type type) {
		super(context);
		year = addWheel();
		month = addWheel();
		day = addWheel();
		hour = addWheel();
		minute = addWheel();
		// Only years 1990 to 2100 can be picked; setTime with a year outside that range does not
		// fit the wheel.
		year.setMinValue(1990);
		year.setMaxValue(2100);
		month.setMinValue(1);
		month.setMaxValue(12);
		day.setMinValue(1);
		hour.setMinValue(0);
		hour.setMaxValue(23);
		minute.setMinValue(0);
		minute.setMaxValue(59);
		// 年、月变化时更新当月天数
		NumberPicker.OnValueChangeListener dayUpdater = new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				updateDays();
			}
		};
		year.setOnValueChangedListener(dayUpdater);
		month.setOnValueChangedListener(dayUpdater);
		setTime(new Date());
	}

	private void updateDays() {
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		// Day 1 of the chosen month, converting the 1-based month wheel to Calendar's 0-based
		// months; a leap-year February gives 29, otherwise 28.
		calendar.set(year.getValue(), month.getValue() - 1, 1);
		day.setMaxValue(calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
	}

	public void setTime(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		year.setValue(calendar.get(Calendar.YEAR));
		month.setValue(calendar.get(Calendar.MONTH) + 1);
		// The day range must be updated before setting the day, or a day above the previous
		// month's maximum would not fit.
		updateDays();
		day.setValue(calendar.get(Calendar.DAY_OF_MONTH));
		hour.setValue(calendar.get(Calendar.HOUR_OF_DAY));
		minute.setValue(calendar.get(Calendar.MINUTE));
	}

	public void setOnTimeSelectListener(OnTimeSelectListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onConfirm() {
		if (listener != null) {
			Calendar calendar = Calendar.getInstance();
			// clear zeroes the fields not set below, so seconds and milliseconds are 0.
			calendar.clear();
			calendar.set(year.getValue(), month.getValue() - 1, day.getValue(), hour.getValue(), minute.getValue());
			listener.onTimeSelect(calendar.getTime());
		}
	}
}
