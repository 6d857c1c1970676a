// Stand-in for com.wafflecopter.multicontactpicker.MultiContactPickerActivity (MultiContactPicker,
// served by JitPack only): the phone's contacts with numbers, several can be ticked; the tick
// button returns them under MultiContactPicker.EXTRA_RESULT_SELECTION.
package com.wafflecopter.multicontactpicker;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.wafflecopter.multicontactpicker.RxContacts.PhoneNumber;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MultiContactPickerActivity extends Activity {
    private final Map<String, List<PhoneNumber>> contacts = new LinkedHashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readContacts();
        ListView list = new ListView(this);
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        List<String> names = new ArrayList<>(contacts.keySet());
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
        Button done = new Button(this);
        done.setText(android.R.string.ok);
        done.setOnClickListener(v -> {
            ArrayList<ContactResult> picked = new ArrayList<>();
            for (int i = 0; i < names.size(); i++)
                if (list.isItemChecked(i)) picked.add(new ContactResult(names.get(i), contacts.get(names.get(i))));
            setResult(RESULT_OK, new Intent().putParcelableArrayListExtra(MultiContactPicker.EXTRA_RESULT_SELECTION, picked));
            finish();
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(done);
        layout.addView(list);
        setContentView(layout);
    }

    private void readContacts() {
        String[] columns = {Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE, Phone.LABEL};
        try (Cursor cursor = getContentResolver().query(Phone.CONTENT_URI, columns, null, null, Phone.DISPLAY_NAME)) {
            while (cursor != null && cursor.moveToNext()) {
                String name = cursor.getString(0);
                if (name == null) continue;
                CharSequence label = Phone.getTypeLabel(getResources(), cursor.getInt(2), cursor.getString(3));
                // Numbers are grouped by display name, so two contacts with the same name merge
                // into one row, while the library keys contacts by their contact id.
                List<PhoneNumber> numbers = contacts.get(name);
                if (numbers == null) contacts.put(name, numbers = new ArrayList<>());
                numbers.add(new PhoneNumber(String.valueOf(label), cursor.getString(1)));
            }
        } catch (SecurityException e) {
            // Without the contacts permission the list stays empty.
        }
    }
}
