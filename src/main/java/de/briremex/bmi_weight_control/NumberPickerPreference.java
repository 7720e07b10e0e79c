/*
 * A dialog preference that edits a whole number from 1 to 499 with a NumberPicker and stores it as
 * a string. The picker starts from mNumber when the dialog opens. Only the OK button writes the
 * value back, through setValue, which persists it and notifies listeners.
 */
package de.briremex.bmi_weight_control;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.NumberPicker;

public class NumberPickerPreference extends DialogPreference {

	protected String mNumber = "0";
	protected NumberPicker mPicker;

	public NumberPickerPreference(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public NumberPickerPreference(Context context, AttributeSet attrs,int defStyle) {
		super(context, attrs);
		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(android.R.string.cancel);
	}

	@Override
	protected View onCreateDialogView() {
		mPicker = new NumberPicker(getContext());
		mPicker.setMinValue(1);
		mPicker.setMaxValue(499);
		// mNumber must hold an integer string here, otherwise parseInt throws
		// NumberFormatException.
		mPicker.setValue(Integer.parseInt(mNumber));
		return mPicker;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			// Clearing focus first commits any number typed into the picker's text field before
			// getValue reads it.
			mPicker.clearFocus();
			setValue(String.valueOf(mPicker.getValue()));
		}
	}

	protected void onSetInitialValue(boolean restore, Object defaultValue) {
		setValue(restore ? getPersistedString(mNumber) : (String) defaultValue);
	}

	public void setValue(String number) {
		final boolean persist = shouldPersist();
		if (persist) {
			persistString(number);
		}

		if (number != mNumber) {
			mNumber = number;
			notifyChanged();
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		String number = a.getString(index);
		return number;
	}
}
