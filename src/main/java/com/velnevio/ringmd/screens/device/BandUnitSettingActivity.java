/*
 * Lets the user pick a distance unit (km or mi) and a temperature unit (c or f), storing distance
 * through callManager.setDeviceToken and temperature through setRefreshToken. onCreate reads the
 * stored values and applies them through the same select methods that taps call, so opening the
 * screen also writes each value back. Each select method moves the check icon to the chosen row,
 * colours that row's text with selectedColor and the other row's with unselectedColor.
 */
package com.velnevio.ringmd.screens.device;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import app.util.ResourceHelper;

import com.velnevio.ringmd.customview.RingIconDrawable;
import com.velnevio.ringmd.evideodoc.R;
import com.velnevio.ringmd.screens.base.BaseActivity;

public class BandUnitSettingActivity extends BaseActivity implements OnClickListener {

    private TextView kmText;
    private TextView milesText;
    private TextView celsiusText;
    private TextView fahrenheitText;

    /**
     * One drawable instance is set on both the selected distance row and the selected temperature
     * row.
     */
    private RingIconDrawable checkIcon;

    /**
     * Black for the chosen unit and gray_darker for the other, resolved once in onCreate before
     * any select call uses them.
     */
    private int selectedColor;
    private int unselectedColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.change_units_activity);
        setTitle(R.string.change_units);
        
        kmText = (TextView) findViewById(R.id.unit_km);
        milesText = (TextView) findViewById(R.id.unit_miles);
        celsiusText = (TextView) findViewById(R.id.unit_centigrade);
        fahrenheitText = (TextView) findViewById(R.id.unit_fahrenheit);
        
        kmText.setOnClickListener(this);
        milesText.setOnClickListener(this);
        celsiusText.setOnClickListener(this);
        fahrenheitText.setOnClickListener(this);
        
        selectedColor = ResourceHelper.getColorCompat(getResources(), android.R.color.black);
        unselectedColor = ResourceHelper.getColorCompat(getResources(), R.color.gray_darker);

        checkIcon = new RingIconDrawable(this)
                                .setIcon(1)
                                .setIconColor(ResourceHelper.getColorCompat(getResources(), android.R.color.black));

        String distanceUnit = callManager.getDeviceToken();
        String temperatureUnit = callManager.getRefreshToken();

        // An empty value or "km" in any case selects km, anything else selects miles; for example
        // a stored "KM" is rewritten as "km", and "mi" or any unknown value is stored as "mi".
        if (TextUtils.isEmpty(distanceUnit) || "km".equalsIgnoreCase(distanceUnit)) {
            selectKm();
        } else {
            selectMiles();
        }

        // Same rule for temperature: empty or "c" in any case selects Celsius, and any other value
        // selects Fahrenheit and stores "f".
        if (TextUtils.isEmpty(temperatureUnit) || "c".equalsIgnoreCase(temperatureUnit)) {
            selectCelsius();
        } else {
            selectFahrenheit();
        }
    }

    @Override
    protected boolean shouldResumeCall() {
        return false;
    }

    private void selectKm() {
        kmText.setCompoundDrawables(null, null, checkIcon, null);
        milesText.setCompoundDrawables(null, null, null, null);

        kmText.setTextColor(selectedColor);
        milesText.setTextColor(unselectedColor);
        callManager.setDeviceToken("km");
    }

    private void selectMiles() {
        kmText.setCompoundDrawables(null, null, null, null);
        milesText.setCompoundDrawables(null, null, checkIcon, null);

        kmText.setTextColor(unselectedColor);
        milesText.setTextColor(selectedColor);
        callManager.setDeviceToken("mi");
    }

    private void selectCelsius() {
        celsiusText.setCompoundDrawables(null, null, checkIcon, null);
        fahrenheitText.setCompoundDrawables(null, null, null, null);

        celsiusText.setTextColor(selectedColor);
        fahrenheitText.setTextColor(unselectedColor);
        callManager.setRefreshToken("c");
    }

    private void selectFahrenheit() {
        celsiusText.setCompoundDrawables(null, null, null, null);
        fahrenheitText.setCompoundDrawables(null, null, checkIcon, null);

        celsiusText.setTextColor(unselectedColor);
        fahrenheitText.setTextColor(selectedColor);
        callManager.setRefreshToken("f");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.unit_km:
                selectKm();
                break;
            case R.id.unit_miles:
                selectMiles();
                break;
            case R.id.unit_centigrade:
                selectCelsius();
                break;
            case R.id.unit_fahrenheit:
                selectFahrenheit();
                break;
        }
    }
}
