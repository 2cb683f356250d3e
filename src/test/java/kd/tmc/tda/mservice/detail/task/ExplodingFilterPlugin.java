package kd.tmc.tda.mservice.detail.task;

import kd.bos.orm.query.QFilter;
import kd.sdk.tmc.tda.extpoint.transdetail.ITransDetailGetDataInterface;

/**
 * The tests' extension of the transaction detail query: a detail described "explode" makes the
 * query fail; other details pass.
 */
public class ExplodingFilterPlugin implements ITransDetailGetDataInterface {
    @Override
    public QFilter getExtendFilter() {
        return QFilter.of("case when description = 'explode' then TO_DATE('x', 'yyyy') end is null");
    }
}
