/*
 * Dialog that lets the user pick an hour and minute and reports them through SelectedListener.
 * show(DateModel) presets the picker from a date. The commit button reads the picker, logs the
 * values, calls the listener and then closes the dialog.
 */
package jp.fentaria.firecorps.ui.group;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TimePicker;

import com.eaglesakura.lib.android.game.util.LogUtil;

import jp.fentaria.firecorps.R;
import jp.fentaria.firecorps.model.calendar.DateModel;

public class TimePickDialog extends Dialog {

    public TimePickDialog(Context context, final SelectedListener listener) {
        super(context, R.style.App_Dialog);

        setContentView(R.layout.dialog_timepick);

        final TimePicker picker = (TimePicker) findViewById(R.id.time);

        findViewById(R.id.commit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // TimePicker reports the hour as 0 to 23 whatever its display mode.
                int h = picker.getCurrentHour();
                int m = picker.getCurrentMinute();
                {
                    LogUtil.log(String.format("%d : %d", h, m));
                }

                listener.onTimeSelected(h, m);
                // The dialog is dismissed only after the listener returns.
                dismiss();
            }
        });
    }

    public void show(DateModel date) {
        TimePicker picker = (TimePicker) findViewById(R.id.time);
        // Presets the picker before showing, so the dialog opens at the given time rather than the
        // picker's last value.
        picker.setCurrentHour(date.hour);
        picker.setCurrentMinute(date.minute);
        show();
    }

    public static interface SelectedListener {
        void onTimeSelected(int hour, int minute);
    }

}
