/*
 * Builds the list of appointment charges inside a container taken from its layout: one
 * AppointmentOrderLineView per order line, each followed by a thin divider, then a final row
 * showing the order's display total. setOrder clears the container first, so repeated calls
 * replace the rows rather than stacking them.
 */
package com.velnevio.ringmd.customview.payment;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.velnevio.ringmd.datamodel.model.payment.Order;
import com.velnevio.ringmd.datamodel.model.payment.OrderLine;
import com.velnevio.ringmd.evideodoc.R;

/**
 * A view showing order display.
 */
public class AppointmentOrderView extends FrameLayout {

    /**
     * Holds every generated row and divider; emptied at the start of each rebuild.
     */
    private ViewGroup contentContainer;

    /** Flag indicate whether it is Doctor One Price. */
    private boolean isDoctorOnePrice;

    /**
     * Instantiates a new Order view.
     */
    public AppointmentOrderView(Context context) {

        super(context);
        init(context);
    }

    /**
     * Instantiates a new Order view.
     */
    public AppointmentOrderView(Context context, AttributeSet attrs) {

        super(context, attrs);
        init(context);
    }

    /**
     * Instantiates a new Order view.
     */
    public AppointmentOrderView(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Init at the constructor.
     */
    private void init(Context context) {

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.appointment_order_view, this, true);
        contentContainer = (ViewGroup) findViewById(R.id.content_container);
    }

    /**
     * Set the order and draw it on screen.
     */
    public void setOrder(Order order) {

        // A null order or a null line list is ignored, and the previously drawn rows stay on
        // screen.
        if (order != null && order.getOrderLines() != null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            contentContainer.removeAllViews();

            int index = 0;
            for (OrderLine line : order.getOrderLines()) {
                AppointmentOrderLineView orderLineView = new AppointmentOrderLineView(getContext());

                // config the description to the first item
                if (index == 0) {
                    // This writes into the order's own first OrderLine object, so the order
                    // description stays on that line for anything else holding the same Order.
                    line.setDescription(order.getDescription());
                }

                // The adjustment flag is what is passed, so adjustment lines get the primary tint
                // and semibold value while regular lines keep default styling.
                orderLineView.setOrderLine(line, line.isAdjustment());

                contentContainer.addView(orderLineView);
                // A divider follows every line, including the last one, so the final line is also
                // separated from the total row.
                inflater.inflate(R.layout.thin_line_divider, contentContainer, true);

                index++;
            }

            // The total row is passed false, so its black semibold styling comes from the name
            // match with the total string in AppointmentOrderLineView.
            AppointmentOrderLineView orderLineView = new AppointmentOrderLineView(getContext());
            orderLineView.setOrderLine(new OrderLine(getResources().getString(R.string.total), order
                    .getDisplayTotal()), false);
            contentContainer.addView(orderLineView);
        }
    }
}
