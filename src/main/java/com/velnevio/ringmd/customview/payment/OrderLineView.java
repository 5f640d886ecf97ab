/*
 * Compound row view: init inflates order_line_view with this view as root, so the layout's views
 * become its children, then keeps references to the title and value TextViews. setOrderLine copies
 * an order line's name and display price into them, and setValueTextColor restyles the price; both
 * rely on init having found both views.
 */
package com.velnevio.ringmd.customview.payment;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnevio.ringmd.datamodel.model.payment.OrderLine;
import com.velnevio.ringmd.evideodoc.R;

/**
 * One row of an order: the line's name on the left and its price on the right.
 */
public class OrderLineView extends RelativeLayout {

    private TextView titleTxt;
    private TextView valueTxt;

    public OrderLineView(Context context) {

        super(context);
        init();
    }

    public OrderLineView(Context context, AttributeSet attrs) {

        super(context, attrs);
        init();
    }

    public OrderLineView(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
        init();
    }

    private void init() {

        LayoutInflater.from(getContext()).inflate(R.layout.order_line_view, this);
        titleTxt = (TextView) findViewById(R.id.title_txt);
        valueTxt = (TextView) findViewById(R.id.value_txt);
    }

    public void setOrderLine(OrderLine orderLine) {

        titleTxt.setText(orderLine.getName());
        valueTxt.setText(orderLine.getDisplayPrice());
    }

    public void setValueTextColor(int color) {

        // Takes a colour value such as 0xFF00AA00, not a colour resource id.
        valueTxt.setTextColor(color);
    }
}
