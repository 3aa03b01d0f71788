/*
 * Wires a read-only text field to a date picker that writes ISO dates or clears the field, and
 * checks that a death date is not before a birth date.
 */
package cn.zentavo.vault;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import java.time.LocalDate;
import java.util.Calendar;
import java.util.Locale;

/** Date picker input for optional dates; the field may be left empty. */
public final class FamilyDateInput {
    public static void bind(final Activity activity, final EditText input, final String title) {
        // The field cannot take focus, so its text changes only through the picker or its clear
        // button.
        input.setFocusable(false); input.setCursorVisible(false); input.setHint("点击选择年月日，可留空");
        input.setOnClickListener(view -> {
            LocalDate initial = LocalDate.now();
            String text = input.getText().toString();
            try {
                // Start date is the current text as an ISO date; a bare four-digit year from 1 to
                // this year opens on January 1 of it (1950 gives 1950-01-01); anything else opens
                // on today.
                initial = LocalDate.parse(text);
            } catch (Exception invalidTextIgnored) {
                if (text.matches("[0-9]{4}")) {
                    int year = Integer.parseInt(text);
                    if (year >= 1 && year <= initial.getYear()) initial = LocalDate.of(year, 1, 1);
                }
            }
            // The picker's months run 0 to 11, hence plus one when writing text and minus one for
            // the start month.
            DatePickerDialog dialog = new DatePickerDialog(activity, AlertDialog.THEME_HOLO_LIGHT, (picker, year, month, day) -> input.setText(String.format(Locale.ROOT, "%04d-%02d-%02d", year, month + 1, day)), initial.getYear(), initial.getMonthValue() - 1, initial.getDayOfMonth());
            dialog.setTitle(title);
            // Clearing first zeroes the time fields, so the lower bound is exactly January 1 of
            // year 1; the upper bound is now.
            Calendar min = Calendar.getInstance(); min.clear(); min.set(1, 0, 1);
            dialog.getDatePicker().setMinDate(min.getTimeInMillis()); dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
            dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "不填写", (dialogInterface, which) -> input.setText(""));
            dialog.show();
        });
    }
    /**
     * Only compares when both strings parse as ISO dates; empty or partial values pass, and equal
     * dates are allowed.
     */
    public static void validateOrder(String birth, String death) throws Exception {
        LocalDate start, end;
        try {
            start = LocalDate.parse(birth); end = LocalDate.parse(death);
        } catch (Exception unparsed) {
            return;
        }
        if (end.isBefore(start)) throw new Exception("去世日期不能早于出生日期");
    }
    private FamilyDateInput() {}
}
