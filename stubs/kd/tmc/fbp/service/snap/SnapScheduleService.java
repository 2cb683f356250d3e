// Stand-in for the foundation library (kd.tmc.fbp): the report snapshot engine, not rebuilt. It saves one
// fcs_datasnap record per snapshot schedule so that the snapshot jobs can run and be checked.
package kd.tmc.fbp.service.snap;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;
import kd.bos.stub.Values;

public class SnapScheduleService {

    /** filters: org view, org and query date, in that order. */
    public void schedule(List<DynamicObject> snapSchedules, QFilter[] filters, String batch) {
        for (DynamicObject snapSchedule : snapSchedules) {
            DynamicObject snap = new DynamicObject("fcs_datasnap");
            snap.set("number", batch);
            snap.set("formid", snapSchedule.getDynamicObject("reportform").getString("id"));
            snap.set("orgview", Values.id(filters[0].getValue()));
            snap.set("org", Values.id(filters[1].getValue()));
            snap.set("querydate", filters[2].getValue());
            Store.save(snap);
        }
    }
}
