/*
 * Builds an alert dialog whose body is a single check box, under a title and message, with two
 * buttons. Each button reports to the listener given through setListener, and with no listener set
 * a tap only closes the dialog.
 */
package dialogs;

import android.content.Context;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;

import com.two3four.R;

/**
 * Explains that battery optimisation can hold back new messages and offers the system's setting;
 * its box asks not to be told again.
 */
public class BatteryDialog extends AlertDialog {

    public interface Listener {
        void onOpenSettings();

        void onCheckChanged(boolean isChecked);

        void onCancelClicked(boolean isChecked);
    }

    private Listener listener;

    public BatteryDialog(Context context, int themeRes) {
        super(context, themeRes);
        CheckBox dontShowAgain = new CheckBox(getContext());
        dontShowAgain.setText(R.string.dont_show_again);
        // Reports each tick change at once, while the cancel button reports the box's state at the
        // moment of the tap.
        dontShowAgain.setOnCheckedChangeListener((box, isChecked) -> {
            if (listener != null) listener.onCheckChanged(isChecked);
        });
        // 20 dp in pixels: at a density of 3 that gives 60 px of side padding around the box.
        int padding = (int) (20 * getContext().getResources().getDisplayMetrics().density);
        setView(dontShowAgain, padding, 0, padding, 0);
        setTitle(R.string.battery_optimization);
        setMessage(getContext().getString(R.string.battery_optimization_message));
        setButton(BUTTON_POSITIVE, getContext().getString(R.string.open_settings), (dialog, which) -> {
            if (listener != null) listener.onOpenSettings();
        });
        setButton(BUTTON_NEGATIVE, getContext().getString(R.string.cancel), (dialog, which) -> {
            if (listener != null) listener.onCancelClicked(dontShowAgain.isChecked());
        });
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
