package com.torvotro.android.babymonitor.ui.option;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.widget.DatePicker;

import java.util.Locale;

/**
 * A date picker dialog opened on the "Year", "Month" (0-based) and "Day" arguments; the date set
 * goes back to the activity, also as "yyyyMMdd".
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    public interface OnDateSetListener {
        void returnDate(int year, int month, int day, String date);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Missing arguments read as 0; Month is 0-based, as DatePickerDialog expects.
        return new DatePickerDialog(getActivity(), this, args.getInt("Year"), args.getInt("Month"), args.getInt("Day"));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // The picker's month is 0-based, so 1 is added: month 0, day 5 give "0105" after the year.
        // Locale.US keeps ASCII digits.
        String date = String.format(Locale.US, "%04d%02d%02d", year, month + 1, day);
        ((OnDateSetListener) getActivity()).returnDate(year, month, day, date);
    }
}
