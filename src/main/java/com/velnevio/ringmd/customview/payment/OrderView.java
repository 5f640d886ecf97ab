/*
 * Lays out an order top to bottom as a receipt: regular lines, a divider, a subtotal row,
 * adjustment lines, a second divider and a total row with a black value, all as OrderLineView
 * children. The line list is scanned twice so adjustments always appear below the subtotal
 * whatever their position in the list. After building, a posted task gives every OrderLineView
 * child the same right padding.
 */
package com.velnevio.ringmd.customview.payment;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.velnevio.ringmd.datamodel.model.payment.Order;
import com.velnevio.ringmd.datamodel.model.payment.OrderLine;
import com.velnevio.ringmd.evideodoc.R;

/**
 * A view showing order display.
 */
public class OrderView extends LinearLayout {

    /**
     * Instantiates a new Order view.
     */
    public OrderView(Context context) {

        super(context);
        init();
    }

    /**
     * Instantiates a new Order view.
     */
    public OrderView(Context context, AttributeSet attrs) {

        super(context, attrs);
        init();
    }

    /**
     * Instantiates a new Order view.
     */
    public OrderView(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
        init();
    }

    /**
     * Init at the constructor.
     */
    private void init() {

        setOrientation(VERTICAL);
    }

    /**
     * Set the order and draw it on screen.
     */
    public void setOrder(Order order) {

        // A null order or line list does nothing, leaving the existing children in place.
        if (order != null && order.getOrderLines() != null) {
            // The general order line of order.
            removeAllViews();

            for (OrderLine orderLine : order.getOrderLines()) {
                if (!orderLine.isAdjustment()) {
                    OrderLineView orderLineView = new OrderLineView(getContext());
                    orderLineView.setOrderLine(orderLine);
                    addView(orderLineView);
                }
            }

            LayoutInflater inflater = LayoutInflater.from(getContext());
            // The divider is attached to this view; because it is not an OrderLineView, the
            // padding pass below leaves it alone.
            inflater.inflate(R.layout.order_divider, this, true);

            // Sub total
            OrderLineView orderLineView = new OrderLineView(getContext());
            // Subtotal and total rows are new OrderLine objects built from the order's display
            // amounts, not entries of the line list.
            orderLineView.setOrderLine(new OrderLine(getResources().getString(R.string.sub_total), order
                    .getDisplaySubTotal()));
            addView(orderLineView);

            // Adjustment information
            for (OrderLine adjustmentOrderLine : order.getOrderLines()) {
                if (adjustmentOrderLine.isAdjustment()) {
                    OrderLineView adjustmentOrderLineView = new OrderLineView(getContext());
                    adjustmentOrderLineView.setOrderLine(adjustmentOrderLine);
                    addView(adjustmentOrderLineView);
                }
            }

            inflater.inflate(R.layout.order_divider, this, true);

            // Total
            OrderLineView totalOrderLineView = new OrderLineView(getContext());
            // Only the total row gets a black value color; the other rows keep whatever
            // OrderLineView uses by default.
            totalOrderLineView.setValueTextColor(Color.BLACK);
            totalOrderLineView.setOrderLine(new OrderLine(getResources().getString(R.string.total), order
                    .getDisplayTotal()));
            addView(totalOrderLineView);

            // Runs later on the UI thread and walks the children present at that time, keeping
            // each OrderLineView's left, top and bottom padding and replacing only its right
            // padding with the default activity margin.
            post(new Runnable() {

                @Override
                public void run() {

                    for (int i = 0; i < getChildCount(); i++) {
                        // Read again for each child, but the resource gives the same value every
                        // iteration.
                        int pad = getResources().getDimensionPixelSize(R.dimen.activity_margin_default);
                        View child = getChildAt(i);
                        if (child instanceof OrderLineView) {
                            child.setPadding(child.getPaddingLeft(), child.getPaddingTop(), pad,
                                    child.getPaddingBottom());
                        }
                    }
                }
            });
        }
    }
}
