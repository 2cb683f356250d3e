package kd.tmc.tda.common.helper;

import java.util.Date;

import kd.tmc.fbp.common.util.DateUtils;

public class DecisionCommonHelper {

    /** The day of the query date, today when there is none. */
    public static Date fixQueryDate(Date queryDate) {
        return queryDate == null ? DateUtils.getCurrentDate() : DateUtils.getDataFormat(queryDate, true);
    }
}
