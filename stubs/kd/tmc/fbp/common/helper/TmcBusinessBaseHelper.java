// Stand-in for the foundation library (kd.tmc.fbp): exchange rates, from bd_exrate records
// (fromcurrency, tocurrency, rate, effectdate).
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public final class TmcBusinessBaseHelper {
    private TmcBusinessBaseHelper() {
    }

    /** The latest rate effective on or before the date; null when there is none. */
    public static BigDecimal getExchangeRate(Long fromCurrencyId, Long toCurrencyId, Long orgId, Date date) {
        QFilter filter = new QFilter("fromcurrency", "=", fromCurrencyId).and("tocurrency", "=", toCurrencyId)
                .and("effectdate", "<=", date);
        List<DynamicObject> rates = Store.find("bd_exrate", filter.toArray(), "effectdate desc");
        return rates.isEmpty() ? null : rates.get(0).getBigDecimal("rate");
    }
}
