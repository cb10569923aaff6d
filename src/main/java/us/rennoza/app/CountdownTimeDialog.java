/*
 * Builds a dialog for picking a countdown hour and minute that follows the device's 12- or 24-hour
 * setting and adds an AM/PM spinner in 12-hour mode. Fields start from the given Calendar. On OK
 * both fields are range-checked, and only valid input is written back into that same Calendar
 * before save runs and the dialog closes. The caller owns the Calendar and reads the result from
 * it inside save; Cancel leaves it untouched.
 */
package us.rennoza.app;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Locale;

/** Time entry dialog for the countdown editor. */
final class CountdownTimeDialog {
    static void show(final Context context, final Calendar selected, final Runnable save) {
        final boolean hour24 = DateFormat.is24HourFormat(context);
        int hour = selected.get(Calendar.HOUR_OF_DAY);
        final int pad = Math.round(context.getResources().getDisplayMetrics().density * 20);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(pad, 0, pad, pad);
        TextView limits = new TextView(context);
        limits.setText(hour24 ? "Hours 0–23 · minutes 0–59" : "Hours 1–12 · minutes 0–59");
        limits.setTextSize(16);
        content.addView(limits);
        LinearLayout fields = new LinearLayout(context);
        fields.setOrientation(LinearLayout.HORIZONTAL);
        content.addView(fields);
        // In 12-hour mode the 24-hour value is shown as 1–12: 0 becomes 12, 13 becomes 1, and 12
        // stays 12.
        final EditText hours = field(context, fields, "Hour", String.format(Locale.US, "%02d",
                hour24 ? hour : ((hour % 12 == 0) ? 12 : hour % 12)));
        final EditText minutes = field(context, fields, "Minute", String.format(Locale.US, "%02d", selected.get(Calendar.MINUTE)));
        final Spinner period = new Spinner(context);
        if (!hour24) {
            LinearLayout column = column(context, fields, "AM/PM");
            period.setContentDescription("AM or PM");
            // Every row is restyled with the current theme palette; popup rows get the palette
            // background, while the closed spinner keeps a transparent one.
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                    android.R.layout.simple_spinner_dropdown_item, new String[]{"AM", "PM"}) {
                private View style(View row, boolean popup) {
                    TextView text = (TextView) row;
                    int[] colors = WidgetArt.PALETTES[Appearance.selected(context)];
                    text.setTextSize(18);
                    text.setTypeface(context.getResources().getFont(R.font.brand_body));
                    text.setTextColor(colors[1]);
                    text.setBackgroundColor(popup ? colors[0] : 0);
                    text.setMinHeight(Math.round(context.getResources().getDisplayMetrics().density * 52));
                    return text;
                }
                @Override public View getDropDownView(int position, View reuse, ViewGroup parent) {
                    return style(super.getDropDownView(position, reuse, parent), true);
                }
                @Override public View getView(int position, View reuse, ViewGroup parent) {
                    return style(super.getView(position, reuse, parent), false);
                }
            };
            period.setAdapter(adapter);
            // Hours 12–23 select PM at index 1, which the OK handler multiplies by 12.
            period.setSelection(hour >= 12 ? 1 : 0);
            period.setMinimumHeight(Math.round(context.getResources().getDisplayMetrics().density * 52));
            column.addView(period, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle("Choose countdown time")
                .setView(content)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("OK", null)
                .create();
        // The positive button exists only after show, and setting its listener here keeps the
        // dialog open when input is invalid.
        dialog.show();
        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setOnClickListener(v -> {
            final int hourValue;
            try {
                hourValue = Integer.parseInt(hours.getText().toString());
                // Out-of-range numbers reuse the parse-failure path, so empty, non-numeric and
                // out-of-range input all show the same error.
                if (hourValue < (hour24 ? 0 : 1) || hourValue > (hour24 ? 23 : 12)) throw new NumberFormatException();
            } catch (NumberFormatException bad) {
                hours.setError(hour24 ? "Use 0 to 23." : "Use 1 to 12.");
                hours.requestFocus();
                return;
            }
            final int minuteValue;
            try {
                minuteValue = Integer.parseInt(minutes.getText().toString());
                if (minuteValue < 0 || minuteValue > 59) throw new NumberFormatException();
            } catch (NumberFormatException bad) {
                minutes.setError("Use 0 to 59.");
                minutes.requestFocus();
                return;
            }
            // For example 12 PM gives 12%12 + 1*12 = 12, 12 AM gives 0, and 7 PM gives 19.
            selected.set(Calendar.HOUR_OF_DAY,
                    hour24 ? hourValue : (hourValue % 12) + (period.getSelectedItemPosition() * 12));
            selected.set(Calendar.MINUTE, minuteValue);
            // Seconds and milliseconds are cleared so the saved time falls exactly on the minute.
            selected.set(Calendar.SECOND, 0);
            selected.set(Calendar.MILLISECOND, 0);
            save.run();
            dialog.dismiss();
        });
        // Runs after the content tree is complete, so the selected theme reaches every view built
        // above.
        Appearance.apply(content, Appearance.selected(context));
    }

    /**
     * Adds an equal-width column (weight 1) with a caption to the row and returns it, so the
     * caller adds its input below the caption.
     */
    private static LinearLayout column(Context context, LinearLayout parent, String label) {
        LinearLayout column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        int space = Math.round(context.getResources().getDisplayMetrics().density * 4);
        column.setPadding(space, space, space, space);
        parent.addView(column, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView caption = new TextView(context);
        caption.setText(label);
        caption.setTextSize(14);
        caption.setPadding(0, space, 0, space);
        column.addView(caption);
        return column;
    }

    private static EditText field(Context context, LinearLayout parent, String label, String value) {
        LinearLayout column = column(context, parent, label);
        EditText edit = new EditText(context);
        edit.setContentDescription(label);
        edit.setSingleLine(true);
        edit.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Caps entry at two digits, so values such as 99 can still be typed and are caught by the
        // range check on OK.
        edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(2)});
        edit.setText(value);
        // Selecting all on focus lets typing replace the prefilled value, including after a failed
        // check moves focus here.
        edit.setSelectAllOnFocus(true);
        edit.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            // Clears the error set by the OK handler as soon as the user edits.
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { edit.setError(null); }
            @Override public void afterTextChanged(Editable s) {}
        });
        edit.setTextSize(18);
        edit.setMinHeight(Math.round(context.getResources().getDisplayMetrics().density * 52));
        column.addView(edit, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return edit;
    }
}
