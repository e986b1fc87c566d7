/*
 * Shows a date picker in a styled dialog and passes the chosen date to a listener when the commit
 * button is pressed, then closes itself. Callers open it through show(DateModel) so the picker
 * starts at a given date. Months are 1 to 12 outside the dialog and 0 to 11 inside the DatePicker.
 */
package jp.fentaria.firecorps.ui.group;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.DatePicker;

import com.eaglesakura.lib.android.game.util.LogUtil;

import jp.fentaria.firecorps.R;
import jp.fentaria.firecorps.model.calendar.DateModel;

public class DatePickDialog extends Dialog {

    public interface SelectedListener {

        void onDateSelected(int year, int month, int day);

    }

    public DatePickDialog(Context context, SelectedListener listener) {
        super(context, R.style.App_Dialog);
        setContentView(R.layout.dialog_datepick);

        // Made final so the commit handler can read the picker when it is clicked.
        final DatePicker picker = (DatePicker) findViewById(R.id.date);
        findViewById(R.id.commit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int year = picker.getYear();
                // DatePicker months run 0 to 11, so the listener gets 1 to 12: picker month 0 is
                // reported as 1 (January).
                int monthOfYear = picker.getMonth() + 1;
                int dayOfMonth = picker.getDayOfMonth();
                LogUtil.log(String.format("%d / %d / %d", year, monthOfYear, dayOfMonth));

                listener.onDateSelected(year, monthOfYear, dayOfMonth);
                dismiss();
            }
        });
    }

    public void show(DateModel dateModel) {
        DatePicker picker = (DatePicker) findViewById(R.id.date);
        // Reverses the +1 in the commit handler, so DateModel month 12 becomes picker month 11.
        // The null means no change listener is attached.
        picker.init(dateModel.year, dateModel.month - 1, dateModel.day, null);
        show();
    }
}
