package com.taltador.android.qis.vo;

/**
 * What submitting an order returns, common to service and deal orders: the order id and the
 * amount still to pay (0 or less: nothing to pay).
 */
public class SubmitVO extends Response {
    private static final long serialVersionUID = 1L;

    protected String orderId;
    protected double payment;

    public String getOrderId() {
        return orderId;
    }

    public double getPayment() {
        return payment;
    }
}
