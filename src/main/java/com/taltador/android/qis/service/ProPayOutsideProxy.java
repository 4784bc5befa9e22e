/*
 * Supplies ScheduleCheckOutActivity.PROPAY_URI as the uri of this OutsideProxy.
 */
package com.taltador.android.qis.service;

import com.taltador.android.qis.schedule.ScheduleCheckOutActivity;
import com.taltador.android.utils.restful.OutsideProxy;

public class ProPayOutsideProxy implements OutsideProxy {
    @Override
    public String uri() {
        return ScheduleCheckOutActivity.PROPAY_URI;
    }
}
