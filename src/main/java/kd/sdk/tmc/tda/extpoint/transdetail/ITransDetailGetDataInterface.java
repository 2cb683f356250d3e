package kd.sdk.tmc.tda.extpoint.transdetail;

import kd.bos.orm.query.QFilter;

/**
 * Extension point: a condition added to the transaction detail summary's query.
 */
public interface ITransDetailGetDataInterface {
    QFilter getExtendFilter();
}
