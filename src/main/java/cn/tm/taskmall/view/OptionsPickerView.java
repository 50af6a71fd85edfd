/*
 * Two-wheel picker built on BasePickerView. wheel1 shows the first list. With linkage on, wheel2
 * shows the sub-list at wheel1's index; with linkage off, it always shows the first sub-list.
 * Changing wheel1 with linkage rebuilds wheel2 at index 0. Confirming reports both indexes, and
 * the third index is always 0.
 */
package cn.tm.taskmall.view;

import android.content.Context;
import android.view.View;
import android.widget.NumberPicker;

import cn.tm.taskmall.view.adapter.WheelAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 条件选择器：一列或两列联动（如省份-城市）的滚轮，点“确定”回调各列的下标
 */
public class OptionsPickerView<T> extends BasePickerView {

	public interface OnOptionsSelectListener {
		void onOptionsSelect(int options1, int option2, int options3);
	}

	/**
	 * 列表数据的滚轮适配器
	 */
	static class ArrayWheelAdapter<T> implements WheelAdapter<T> {
		private List<T> items;

		ArrayWheelAdapter(List<T> items) {
			this.items = items;
		}

		@Override
		public T getItem(int index) {
			return items.get(index);
		}

		@Override
		public int getItemsCount() {
			return items.size();
		}

		@Override
		public int indexOf(T item) {
			return items.indexOf(item);
		}
	}

	private ArrayList<ArrayList<T>> options2Items;
	private boolean linkage;
	private NumberPicker wheel1;
	private NumberPicker wheel2;
	private OnOptionsSelectListener listener;

	public OptionsPickerView(Context context) {
		super(context);
		wheel1 = addWheel();
		wheel2 = addWheel();
		// Stays hidden until setPicker supplies second-level lists.
		wheel2.setVisibility(View.GONE);
		wheel1.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				if (linkage) {
					setOptions2(newVal, 0);
				}
			}
		});
	}

	public void setPicker(ArrayList<T> options1Items) {
		setPicker(options1Items, null, false);
	}

	public void setPicker(ArrayList<T> options1Items, ArrayList<ArrayList<T>> options2Items, boolean linkage) {
		this.options2Items = options2Items;
		this.linkage = linkage;
		setValues(wheel1, new ArrayWheelAdapter<T>(options1Items), 0);
		setOptions2(0, 0);
	}

	private void setOptions2(int option1, int option2) {
		if (options2Items == null) {
			wheel2.setVisibility(View.GONE);
			return;
		}
		// E.g. with linkage, option1 = 1 shows options2Items.get(1); without linkage, sub-list 0
		// is shown whatever wheel1 holds.
		setValues(wheel2, new ArrayWheelAdapter<T>(options2Items.get(linkage ? option1 : 0)), option2);
	}

	private void setValues(NumberPicker wheel, WheelAdapter<T> adapter, int selected) {
		int count = adapter.getItemsCount();
		// 没有数据的列不显示（如“全国”下没有城市）
		wheel.setVisibility(count == 0 ? View.INVISIBLE : View.VISIBLE);
		// Displayed values are cleared before the range changes so NumberPicker never holds an
		// array shorter than the new range.
		wheel.setDisplayedValues(null);
		wheel.setMinValue(0);
		wheel.setMaxValue(Math.max(0, count - 1));
		if (count > 0) {
			String[] values = new String[count];
			for (int i = 0; i < count; i++) {
				// Labels come from String.valueOf, so items display by toString and a null item
				// shows as "null".
				values[i] = String.valueOf(adapter.getItem(i));
			}
			wheel.setDisplayedValues(values);
		}
		wheel.setValue(selected);
	}

	public void setSelectOptions(int option1) {
		// Setting the value in code does not fire the change listener, so wheel2 is rebuilt here
		// explicitly.
		wheel1.setValue(option1);
		if (linkage) {
			setOptions2(option1, 0);
		}
	}

	public void setSelectOptions(int option1, int option2) {
		wheel1.setValue(option1);
		setOptions2(option1, option2);
	}

	public void setCyclic(boolean cyclic1, boolean cyclic2, boolean cyclic3) {
		wheel1.setWrapSelectorWheel(cyclic1);
		wheel2.setWrapSelectorWheel(cyclic2);
	}

	public void setOnoptionsSelectListener(OnOptionsSelectListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onConfirm() {
		if (listener != null) {
			// A hidden or empty second wheel reports 0; cyclic3 and the third index are unused.
			listener.onOptionsSelect(wheel1.getValue(), wheel2.getVisibility() == View.VISIBLE ? wheel2.getValue() : 0, 0);
		}
	}
}
