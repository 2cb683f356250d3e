// Stand-in for the loan app's (cfm) interest service "intCalcService". Reads the cfm_loanbill fields
// drawamount (principal), interestrate (annual, in percent) and basis (days in a year, e.g. 360).
package kd.tmc.cfm.mservice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;
import kd.tmc.fbp.common.enums.IntTypeEnum;
import kd.tmc.fbp.common.model.interest.IntBillDetailInfo;

public class IntCalcService {

    /** Simple interest over [start, end], both days counted: principal x rate / 100 x days / basis. */
    public Map<String, Object> callLoanInt(Long loanBillId, Date start, Date end) {
        List<DynamicObject> loans = Store.find("cfm_loanbill", new QFilter("id", "=", loanBillId).toArray(), null);
        if (loans.isEmpty()) {
            return null;
        }
        DynamicObject loan = loans.get(0);
        int days = (int) ChronoUnit.DAYS.between(start.toInstant().atZone(ZoneId.systemDefault()).toLocalDate(),
                end.toInstant().atZone(ZoneId.systemDefault()).toLocalDate()) + 1;
        IntBillDetailInfo detail = new IntBillDetailInfo();
        detail.setBeginDate(start);
        detail.setEndDate(end);
        detail.setDays(days);
        detail.setPrinciple(loan.getBigDecimal("drawamount"));
        detail.setRate(loan.getBigDecimal("interestrate"));
        detail.setBasisDay(loan.getInt("basis"));
        detail.setAmount(detail.getPrinciple().multiply(detail.getRate()).multiply(BigDecimal.valueOf(days))
                .divide(BigDecimal.valueOf(100L * detail.getBasisDay()), 2, RoundingMode.HALF_UP));
        detail.setIntType(IntTypeEnum.NORMAL);
        Map<String, Object> result = new HashMap<>();
        result.put("details", new ArrayList<>(Collections.singletonList(detail)));
        return result;
    }
}
