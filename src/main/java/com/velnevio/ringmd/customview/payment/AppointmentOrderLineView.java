/*
 * Renders one order line as a row of four text views (title, value, description, currency)
 * inflated from a layout into this RelativeLayout. Every constructor calls init, which inflates
 * and caches the text views, so setOrderLine can be called any time after construction. The
 * value's styling comes from the flag passed in, or from whether the line's name equals the
 * localized total string.
 */
package com.velnevio.ringmd.customview.payment;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.util.FontManager;
import app.util.ResourceHelper;

import com.velnevio.ringmd.datamodel.model.payment.OrderLine;
import com.velnevio.ringmd.evideodoc.R;

public class AppointmentOrderLineView extends RelativeLayout {

    private TextView titleTxt;
    private TextView valueTxt;
    private TextView descriptionTxt;
    private TextView currencyTxt;

    public AppointmentOrderLineView(Context context) {

        super(context);
        init();
    }

    public AppointmentOrderLineView(Context context, AttributeSet attrs) {

        super(context, attrs);
        init();
    }

    public AppointmentOrderLineView(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
        init();
    }

    /**
     * Inflating with this as root attaches the layout's children directly to this view, which is
     * why the findViewById lookups below find them.
     */
    private void init() {

        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.appointment_order_line_view, this);
        titleTxt = (TextView) findViewById(R.id.title_txt);
        valueTxt = (TextView) findViewById(R.id.value_txt);
        descriptionTxt = (TextView) findViewById(R.id.description_txt);
        currencyTxt = (TextView) findViewById(R.id.currency_txt);
    }

    /**
     * A null line leaves the row as it was. When the flag is true, value and currency are tinted
     * primary and the value gets the semibold font. Otherwise only a line whose name equals the
     * total string gets a black semibold value, and every other line keeps the layout's default
     * styling.
     */
    public void setOrderLine(OrderLine orderLine, boolean isDoctorOne) {

        if (orderLine == null) {
            return;
        }

        String name = orderLine.getName();

        titleTxt.setText(name);

        Resources resources = getResources();

        if (isDoctorOne) {
            valueTxt.setTextColor(ResourceHelper.getColorCompat(resources, R.color.primary));
            currencyTxt.setTextColor(ResourceHelper.getColorCompat(resources, R.color.primary));
            FontManager.INSTANCE.applyFont(valueTxt, "OpenSans-Semibold.ttf");
        } else if (name.equals(getResources().getString(R.string.total))) {
            valueTxt.setTextColor(ResourceHelper.getColorCompat(resources, android.R.color.black));
            FontManager.INSTANCE.applyFont(valueTxt, "OpenSans-Semibold.ttf");
        }

        valueTxt.setText(orderLine.getDisplayPrice());
        descriptionTxt.setText(orderLine.getDescription());
        currencyTxt.setText(orderLine.getCurrency());
    }
}
