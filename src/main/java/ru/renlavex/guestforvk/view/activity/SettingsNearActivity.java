/*
 * Lets the user edit the filter for the nearby-people search: sex, an age range, two on/off flags
 * and a name. onCreate binds the layout views, builds the age range bar in code, then loads the
 * stored FilterPreferences values into the controls. The Done menu item writes the control states
 * back to FilterPreferences, closes the screen and asks the shared SearchNearHeap singleton to
 * apply the filter. setupAgeSeekBar must run before fillData, because fillData writes into the bar
 * it creates.
 */
package ru.renlavex.guestforvk.view.activity;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.DragEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.rey.material.widget.Switch;

import ru.renlavex.guestforvk.R;
import ru.renlavex.guestforvk.loging.L;
import ru.renlavex.guestforvk.preferences.FilterPreferences;
import ru.renlavex.guestforvk.preferences.SearchNearHeap;
import ru.renlavex.guestforvk.utils.RangeSeekBar;
import ru.renlavex.guestforvk.view.activity.base.BaseActivity;
import ru.renlavex.guestforvk.view.adapter.AutoCompleteAdapter;

public class SettingsNearActivity extends BaseActivity {

    Toolbar toolbar;

    Switch maleSW;

    Switch femaleSW;

    Switch busySW;

    Switch closedLSSW;

    TextView minAgeValue;

    TextView maxAgeValue;

    EditText nameET;

    /**
     * Created in code by setupAgeSeekBar rather than found in the layout, so it stays null until
     * that method runs.
     */
    private RangeSeekBar<Integer> seekBar;
    private SearchNearHeap searchHeap;
    private AutoCompleteAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        L.d("onCreate SettingsNearActivity");
        setContentView(R.layout.activity_near_settings);
        maleSW = (Switch) findViewById(R.id.maleSW);
        femaleSW = (Switch) findViewById(R.id.femaleSW);
        busySW = (Switch) findViewById(R.id.busySW);
        closedLSSW = (Switch) findViewById(R.id.closedLSSW);
        minAgeValue = (TextView) findViewById(R.id.minAgeValue);
        maxAgeValue = (TextView) findViewById(R.id.maxAgeValue);
        nameET = (EditText) findViewById(R.id.nameET);
        // The singleton is fetched once here and used only when Done is pressed.
        searchHeap = SearchNearHeap.getInstance();
        initToolBar();
        setupUI();
    }

    private void setupUI() {
        // keep at least one of the sex switches checked
        maleSW.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(Switch view, boolean checked) {
                // Turning male off forces female on, and femaleSW's listener does the same in
                // reverse, so both switches are never off together. saveProperties depends on this
                // when it picks a sex type.
                if (!checked) {
                    femaleSW.setChecked(true);
                }
            }
        });

        femaleSW.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(Switch view, boolean checked) {
                if (!checked)
                    maleSW.setChecked(true);
            }
        });

        // Order matters here: fillData calls seekBar.setSelectedMinValue, so the bar must already
        // exist.
        setupAgeSeekBar();
        fillData();
    }

    private void fillData() {
        // Any stored value other than SEX_MAN or SEX_GIRL, such as SEX_ALL, falls through to the
        // else branch and checks both switches.
        if (FilterPreferences.getSexType(getApplicationContext()) == FilterPreferences.SEX_MAN)
            maleSW.setChecked(true);
        else if (FilterPreferences.getSexType(getApplicationContext()) == FilterPreferences.SEX_GIRL)
            femaleSW.setChecked(true);
        else {
            maleSW.setChecked(true);
            femaleSW.setChecked(true);
        }

        busySW.setChecked(FilterPreferences.getBusy(getApplicationContext()));

        closedLSSW.setChecked(FilterPreferences.getClosedLs(getApplicationContext()));

        seekBar.setSelectedMinValue(FilterPreferences.getAgeFrom(getApplicationContext()));
        seekBar.setSelectedMaxValue(FilterPreferences.getAgeTo(getApplicationContext()));

        // The labels are filled straight from the stored ages; the empty-string concatenation
        // turns each int into text.
        minAgeValue.setText("" + FilterPreferences.getAgeFrom(getApplicationContext()));
        maxAgeValue.setText("" + FilterPreferences.getAgeTo(getApplicationContext()));

        nameET.setText(FilterPreferences.getName(getActivity()));
    }

    private void setupAgeSeekBar() {
        ViewGroup layout = (ViewGroup) findViewById(R.id.seekBarInLL);

        // Create the RangeSeekBar
        seekBar = new RangeSeekBar<>(FilterPreferences.AGE_MIN, FilterPreferences.AGE_MAX, getApplicationContext());
        // Keeps both labels in step with the bar's selected values. Returning false leaves the
        // drag event unconsumed.
        seekBar.setOnDragListener(new View.OnDragListener() {
            @Override
            public boolean onDrag(View v, DragEvent event) {
                minAgeValue.setText(String.valueOf(seekBar.getSelectedMinValue()));
                maxAgeValue.setText(String.valueOf(seekBar.getSelectedMaxValue()));
                return false;
            }
        });

        // Setup the new range seek bar
        seekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
                minAgeValue.setText(minValue.toString());
                maxAgeValue.setText(maxValue.toString());
            }
        });

        // Add to layout
        layout.addView(seekBar);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_settings_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // Done saves the controls and finishes the activity, then triggers re-filtering. Any other
        // item is passed to BaseActivity.
        switch (item.getItemId()) {
            case R.id.done: {
                saveProperties();
                finish();
                // This is called after saveProperties, so the new filter values are already stored
                // when it runs.
                searchHeap.applyFilterUsers();
                result = true;
                break;
            }
            default: {
                result = super.onOptionsItemSelected(item);
                break;
            }
        }
        return result;
    }

    private void saveProperties() {
        FilterPreferences.setName(getApplicationContext(), nameET.getText().toString());
        // Male off means only girls, and female off means only men. Both on gives SEX_ALL. Both
        // off cannot happen because of the switch listeners.
        if (!maleSW.isChecked()) {
            // only girls
            FilterPreferences.setSexType(getApplicationContext(), FilterPreferences.SEX_GIRL);
        } else if (!femaleSW.isChecked()) {
            // only men
            FilterPreferences.setSexType(getApplicationContext(), FilterPreferences.SEX_MAN);
        } else {
            FilterPreferences.setSexType(getApplicationContext(), FilterPreferences.SEX_ALL);
        }

        // The ages are taken from the bar's selection rather than the label text, so the stored
        // values are always ints within AGE_MIN to AGE_MAX.
        FilterPreferences.setAgeFrom(getApplicationContext(), seekBar.getSelectedMinValue());
        FilterPreferences.setAgeTo(getApplicationContext(), seekBar.getSelectedMaxValue());

        FilterPreferences.setBusy(getApplicationContext(), busySW.isChecked());

        FilterPreferences.setClosedLs(getApplicationContext(), closedLSSW.isChecked());
    }
}
