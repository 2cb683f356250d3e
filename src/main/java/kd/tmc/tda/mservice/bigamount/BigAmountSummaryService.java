/*
 * Turns bank transaction details (bei_transdetail) and paid payment or receipt bills (cas_paybill,
 * cas_recbill) whose amount reaches a configured threshold into tda_bigamountbill records. Both
 * public entry points read the threshold and optional filter tags from tda_bigamountset, query the
 * source rows, convert each amount with a rate to currency id 1 and keep rows at or above the
 * threshold. Each kept row gets a new record filled first by setCommonProperty and then by a
 * source-specific setter. Before saving, existing tda_bigamountbill rows with the same bill
 * numbers are deleted, so rerunning for the same sources replaces records rather than duplicating
 * them.
 */
package kd.tmc.tda.mservice.bigamount;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.FundFlowTypeEnum;
import kd.tmc.fbp.common.helper.TmcBusinessBaseHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.enums.AcctDisplayByBankTypeEnum;

/**
 * 汇总生成大额账单明细
 */
public class BigAmountSummaryService {

    /**
     * Takes bei_transdetail bill numbers. The settings record is loaded with an empty filter
     * array, so the settings entity is read as a single record. Its threshold and
     * tradetextfield_tag drive the rest of the method.
     */
    public void batchBigAmount(List<String> bigAmounts) {
        DynamicObject bigAmountSet = TmcDataServiceHelper.loadSingle("tda_bigamountset", "bigamountthreshold,bigamountgetterway,tradetextfield_tag", new QFilter[]{});
        BigDecimal thresholdAmount = bigAmountSet.getBigDecimal("bigamountthreshold");
        List<DynamicObject> genBigAmountBills = new ArrayList<>(10);

        // The aliased columns bank, country and twocountrycode are read back by these names in
        // setTransDetailProperties, so renaming an alias here breaks the region and bank
        // assignment there.
        String transSelect = "id,billno,company,currency,debitamount,creditamount,bizdate,accountbank, accountbank.bank bank,accountbank.bank.country country, " +
                "accountbank.bank.country.twocountrycode twocountrycode,oppunit,oppbank,oppbanknumber,description";
        QFilter qFilter = new QFilter("billno", QCP.in, bigAmounts);
        // A configured tag filter is ANDed onto the bill number filter, so a row must be in the
        // given list and also match the stored condition. An empty tag returns null and leaves
        // only the list filter.
        QFilter filterFromTag = getFilterFromTag("bei_transdetail", bigAmountSet.getString("tradetextfield_tag"));
        if (filterFromTag != null) {
            qFilter.and(filterFromTag);
        }

        // 获取交易流水
        DynamicObjectCollection transDetails = QueryServiceHelper.query("bei_transdetail", transSelect, new QFilter[]{qFilter});

        // The rate cache is keyed by org and currency, so one lookup serves every later record of
        // that org in that currency during this call.
        Map<String, BigDecimal> rateMap = new HashMap<>(16);
        // Each detail is converted and compared on its own, and rates come from rateMap after the
        // first lookup for an org and currency pair.
        for (DynamicObject transDetail : transDetails) {
            // 币种
            long currencyId = transDetail.getLong("currency");
            // 组织id
            long orgId = transDetail.getLong("company");
            // 借方发生额
            BigDecimal debitAmount = transDetail.getBigDecimal("debitamount");
            // 贷方发生额
            BigDecimal creditAmount = transDetail.getBigDecimal("creditamount");
            // 交易金额
            BigDecimal transAmount = debitAmount.intValue() == 0 ? creditAmount : debitAmount;
            // 转换为本位币金额，用来与阈值金额比较，而不是页面展示的金额
            BigDecimal rmbAmount = transToRmbAmount(transAmount, currencyId, orgId, rateMap);
            // The amount compared is the debit unless its intValue is 0, in which case the credit
            // is used; intValue truncates, so a debit of 0.40 counts as zero. The test is
            // inclusive: with threshold 5000000, credit 5000000 and rate 1, the detail is kept.
            if (rmbAmount.compareTo(thresholdAmount) >= 0) {
                // 大于阈值金额，生成大额流水
                DynamicObject bigAmountBill = TmcDataServiceHelper.newDynamicObject("tda_bigamountbill");
                // Common fields, including billno, must be set here because billno is the key the
                // delete step uses before saving.
                setCommonProperty(transDetail, bigAmountBill, "bei_transdetail");
                // 大额账单分录赋值
                setTransDetailProperties(transDetail, bigAmountBill);
                genBigAmountBills.add(bigAmountBill);
            }
        }
        // 保存
        if (EmptyUtil.isNoEmpty(genBigAmountBills)) {
            // 保存前先删除已保存过的大额流水
            delTransDetailData(genBigAmountBills.stream().map(bigAmountBill -> bigAmountBill.getString("billno"))
                    .collect(Collectors.toList()));

            // Deletion runs first and matches on billno only, not on entityname. Any existing
            // large-amount record with one of these numbers is removed before the new batch is
            // saved.
            SaveServiceHelper.save(genBigAmountBills.toArray(new DynamicObject[0]));
        }
    }


    /**
     * Takes bill ids as strings plus the entity name. Only cas_paybill and cas_recbill are
     * handled; any other name runs neither branch and nothing is saved.
     */
    public void batchPayOrRecBigAmount(String entityName, List<String> bigAmounts) {
        DynamicObject bigAmountSet = TmcDataServiceHelper.loadSingle("tda_bigamountset", "bigamountthreshold,bigamountgetterway,rectextfield_tag,paytextfield_tag", new QFilter[]{});
        BigDecimal thresholdAmount = bigAmountSet.getBigDecimal("bigamountthreshold");
        List<DynamicObject> genBigAmountBills = new ArrayList<>(10);
        // Long.valueOf throws NumberFormatException for any id string that is not a plain integer,
        // before anything is queried.
        List<Long> idList = bigAmounts.stream().map(Long::valueOf).collect(Collectors.toList());
        DynamicObject[] payBills;
        DynamicObject[] recBills;
        List<DynamicObject> payBillList;
        List<DynamicObject> recBillList;
        // The payment branch reads the payer account bank and actpayamt. It also loads the entry
        // rows so setUsage can pick the largest entry.
        if ("cas_paybill".equals(entityName)) {
            String selectPay = "billstatus,payeracctbank,currency,org,billno,payeebanknum,payeename,payeebankname,actpayamt,paydate,entry,entry.e_actamt,entry.e_fundflowitem,description";
            QFilter payFilter = new QFilter("id", QCP.in, idList);
            QFilter payFilterFromTag = getFilterFromTag("cas_paybill", bigAmountSet.getString("paytextfield_tag"));
            if (payFilterFromTag != null) {
                payFilter.and(payFilterFromTag);
            }
            payBills = TmcDataServiceHelper.load(
                    "cas_paybill",
                    selectPay,
                    payFilter.toArray()
            );
            // Drops bills that are not PAYED, lack a bank, currency or org, or fall below the
            // threshold after conversion.
            payBillList = getEffectivePayOrRecBills(payBills, "actpayamt", "payeracctbank", thresholdAmount);
            // No qualifying payment bill means an early return, so no delete and no save happen.
            if (EmptyUtil.isEmpty(payBillList)) {
                return;
            }

            // 获取金融机构信息（国家ID、银行ID等）
            Set<Long> payerbankIds = payBillList.stream()
                    .map(bill -> ((DynamicObject) bill.get("payeracctbank")).getLong("bank_id"))
                    .collect(Collectors.toSet());
            // Financial-institution rows are fetched once for all distinct bank ids. setRegion
            // then looks them up per bill instead of querying inside the loop.
            Map<Object, DynamicObject> finOrgInfoMap = TmcDataServiceHelper.loadFromCache(
                    "bd_finorginfo",
                    "id,country",
                    new QFilter("id", QCP.in, payerbankIds).toArray()
            );
            // Country rows are fetched once for the countries referenced by those institutions,
            // and setRegion reads their twocountrycode.
            Map<Object, DynamicObject> countryMap = getCountryMap(finOrgInfoMap);

            for (DynamicObject payBill : payBillList) {
                DynamicObject bigAmountBill = TmcDataServiceHelper.newDynamicObject("tda_bigamountbill");
                // 先给通用字段赋值
                setCommonProperty(payBill, bigAmountBill, "cas_paybill");
                // 付款单
                boolean setSuccess = setPayBillProperties(payBill, bigAmountBill, finOrgInfoMap, countryMap);
                // A bill whose bank has no financial-institution row makes setRegion return false,
                // and that bill is skipped rather than saved half filled.
                if (setSuccess) {
                    genBigAmountBills.add(bigAmountBill);
                }
            }
        }

        // This is a separate if, not an else. The equals checks on one entityName value mean only
        // one branch can run per call.
        if ("cas_recbill".equals(entityName)) {
            String selectRec = "billstatus,accountbank,currency,org,billno,actrecamt,payeracctbanknum,payerbankname,payername,payeedate,entry,entry.e_actamt,entry.e_fundflowitem,txt_description";
            QFilter recFilter = new QFilter("id", QCP.in, idList);
            QFilter recFilterFromTag = getFilterFromTag("cas_recbill", bigAmountSet.getString("rectextfield_tag"));
            if (recFilterFromTag != null) {
                recFilter.and(recFilterFromTag);
            }
            // 查询 收款单
            recBills = TmcDataServiceHelper.load(
                    "cas_recbill",
                    selectRec,
                    recFilter.toArray()
            );
            // The receipt branch applies the same filter, using actrecamt and accountbank as the
            // amount and bank account fields.
            recBillList = getEffectivePayOrRecBills(recBills, "actrecamt", "accountbank", thresholdAmount);
            if (EmptyUtil.isEmpty(recBillList)) {
                // An empty receipt result returns early, with the same effect as in the payment
                // branch.
                return;
            }
            // 获取金融机构信息（国家ID、银行ID等）
            Set<Long> recbankIds = recBillList.stream()
                    .map(bill -> ((DynamicObject) bill.get("accountbank")).getLong("bank_id"))
                    .collect(Collectors.toSet());
            Map<Object, DynamicObject> finOrgInfoMap = TmcDataServiceHelper.loadFromCache(
                    "bd_finorginfo",
                    "id,country",
                    new QFilter("id", QCP.in, recbankIds).toArray()
            );
            Map<Object, DynamicObject> countryMap = getCountryMap(finOrgInfoMap);

            for (DynamicObject recBill : recBillList) {
                DynamicObject bigAmountBill = TmcDataServiceHelper.newDynamicObject("tda_bigamountbill");
                // 先给通用字段赋值
                setCommonProperty(recBill, bigAmountBill, "cas_recbill");
                // 收款单
                boolean setSuccess = setRecBillProperties(recBill, bigAmountBill, finOrgInfoMap, countryMap);
                // As with payments, only records whose region could be set are collected for
                // saving.
                if (setSuccess) {
                    genBigAmountBills.add(bigAmountBill);
                }
            }
        }
        // 保存
        if (EmptyUtil.isNoEmpty(genBigAmountBills)) {
            // 保存前先删除已保存过的大额流水
            delTransDetailData(genBigAmountBills.stream().map(bigAmountBill -> bigAmountBill.getString("billno"))
                    .collect(Collectors.toList()));

            // Records from whichever branch ran are saved together after the old rows with
            // matching bill numbers are deleted.
            SaveServiceHelper.save(genBigAmountBills.toArray(new DynamicObject[0]));
        }
    }


    /**
     * 单据属性赋值
     *
     * @param transData
     * @param bigAmountBill
     */
    private void setTransDetailProperties(DynamicObject transData, DynamicObject bigAmountBill) {
        // 组织
        bigAmountBill.set("org", transData.getString("company"));
        // 交易时间
        setTransDate(bigAmountBill, transData.getDate("bizdate"));

        // Account bank and bank are stored as ids read from the query row, not as loaded objects.
        bigAmountBill.set("accountbank", transData.getLong("accountbank"));
        bigAmountBill.set("bank", transData.getLong("bank"));
        // 对方账号
        bigAmountBill.set("oppaccountbank", transData.getString("oppbanknumber"));
        // 对方名称
        bigAmountBill.set("oppname", transData.getString("oppunit"));
        // 对方开户行
        bigAmountBill.set("oppbank", transData.getString("oppbank"));

        BigDecimal debitAmount = transData.getBigDecimal("debitamount");
        BigDecimal creditAmount = transData.getBigDecimal("creditamount");
        bigAmountBill.set("debitamount", debitAmount);
        bigAmountBill.set("creditamount", creditAmount);
        // Debit is checked first, so a row with non-zero integer parts on both sides is marked as
        // outflow. When both integer parts are 0, moneyflow is left unset.
        if (debitAmount.intValue() != 0) {
            bigAmountBill.set("moneyflow", FundFlowTypeEnum.OUT_FLOW.getValue());
        } else if (creditAmount.intValue() != 0) {
            bigAmountBill.set("moneyflow", FundFlowTypeEnum.IN_FLOW.getValue());
        }
        // 用途
        bigAmountBill.set("usage", transData.getString("description"));
        // 根据账户所属银行的国家判断境内或境外，获取不到时默认境内
        Long country = transData.getLong("country");
        // A missing or zero country id marks the record as domestic and returns before the country
        // code is read.
        if (country == null || country.equals(0L)) {
            bigAmountBill.set("region", AcctDisplayByBankTypeEnum.DOMESTIC.getValue());
            return;
        }
        String twoCountryCode = transData.getString("twocountrycode");
        // An empty code or CN gives domestic, and any other two-letter code gives overseas. For
        // example, US gives overseas.
        if (EmptyUtil.isEmpty(twoCountryCode) || twoCountryCode.equals("CN")) {
            bigAmountBill.set("region", AcctDisplayByBankTypeEnum.DOMESTIC.getValue());
        } else {
            bigAmountBill.set("region", AcctDisplayByBankTypeEnum.OVERSEAS.getValue());
        }
    }

    /**
     * Used by both entry points before saving. It removes every tda_bigamountbill row whose billno
     * is in the list.
     */
    public void delTransDetailData(List<String> billNoList) {
        QFilter qFilter = new QFilter("billno", QCP.in, billNoList);
        DeleteServiceHelper.delete("tda_bigamountbill", new QFilter[]{qFilter});
    }

    /**
     * 通用字段赋值
     *
     * @param transData        流水数据
     * @param bigAmountBill    大额流水账单
     * @param entityName
     */
    private void setCommonProperty(DynamicObject transData, DynamicObject bigAmountBill, String entityName) {
        // The bill number is copied unchanged from the source, so a regenerated record keeps the
        // same number and replaces the old one.
        bigAmountBill.set("billno", transData.get("billno"));
        // New records always start in SAVE status, stamped with the current user and current time.
        bigAmountBill.set("billstatus", BillStatusEnum.SAVE.getValue());
        bigAmountBill.set("creator", RequestContext.get().getCurrUserId());
        bigAmountBill.set("createtime", DateUtils.getCurrentTime());
        // 币种
        bigAmountBill.set("currency", transData.get("currency"));
        // 单据实体名称
        bigAmountBill.set("entityname", entityName);
    }

    /**
     * 单据属性赋值
     *
     * @param payBill
     * @param bigAmountBill
     * @param finOrgInfos
     * @param countries
     */
    private boolean setPayBillProperties(DynamicObject payBill, DynamicObject bigAmountBill,
                                         Map<Object, DynamicObject> finOrgInfos, Map<Object, DynamicObject> countries) {
        // 赋值银行、境内外区域
        if (!setRegion(payBill, "payeracctbank", bigAmountBill, finOrgInfos, countries)) {
            // On failure the record keeps only the common fields, and the caller drops it.
            return Boolean.FALSE;
        }

        // The account bank object is set here only after setRegion has already read its bank_id.
        bigAmountBill.set("accountbank", payBill.get("payeracctbank"));
        bigAmountBill.set("org", payBill.get("org"));
        bigAmountBill.set("oppaccountbank", payBill.get("payeebanknum"));
        bigAmountBill.set("oppname", payBill.get("payeename"));
        bigAmountBill.set("oppbank", payBill.get("payeebankname"));
        // 发生额
        bigAmountBill.set("debitamount", payBill.get("actpayamt"));
        // A payment is always outflow and fills only debitamount. creditamount stays unset.
        bigAmountBill.set("moneyflow", FundFlowTypeEnum.OUT_FLOW.getValue());
        // 用途
        setUsage(payBill, bigAmountBill);
        // 交易时间
        setTransDate(bigAmountBill, payBill.getDate("paydate"));
        return Boolean.TRUE;
    }

    /**
     * 单据属性赋值
     *
     * @param recBill       收款单
     * @param bigAmountBill 大额流水账单
     * @param finOrgInfos
     * @param countries
     */
    private boolean setRecBillProperties(DynamicObject recBill, DynamicObject bigAmountBill,
                                         Map<Object, DynamicObject> finOrgInfos, Map<Object, DynamicObject> countries) {
        // 赋值银行、境内外区域
        if (!setRegion(recBill, "accountbank", bigAmountBill, finOrgInfos, countries)) {
            // Returns false under the same condition as the payment setter: no
            // financial-institution row for the bank.
            return Boolean.FALSE;
        }
        bigAmountBill.set("accountbank", recBill.get("accountbank"));
        bigAmountBill.set("org", recBill.get("org"));
        bigAmountBill.set("oppaccountbank", recBill.get("payeracctbanknum"));
        bigAmountBill.set("oppbank", recBill.get("payerbankname"));
        bigAmountBill.set("oppname", recBill.get("payername"));
        // 发生额
        bigAmountBill.set("creditamount", recBill.get("actrecamt"));
        // A receipt is always inflow and fills only creditamount.
        bigAmountBill.set("moneyflow", FundFlowTypeEnum.IN_FLOW.getValue());
        // 用途
        setUsage(recBill, bigAmountBill);
        // 交易时间
        setTransDate(bigAmountBill, recBill.getDate("payeedate"));
        return Boolean.TRUE;
    }

    /**
     * 赋值银行、境内外区域
     *
     * @param billObject    单据对象（收款单or付款单）
     * @param acctName      银行账号字段
     * @param bigAmountBill 大额流水账单
     * @param finOrgInfos   金融机构信息（可以获取国家信息）
     * @param countries     国家信息（用于获取国家code是否为中国）
     * @return 未找到金融机构信息时返回false
     */
    private boolean setRegion(DynamicObject billObject, String acctName, DynamicObject bigAmountBill,
                              Map<Object, DynamicObject> finOrgInfos, Map<Object, DynamicObject> countries) {
        // The cast and getLong assume a non-null account. getEffectivePayOrRecBills has already
        // dropped bills with a null account or zero bank_id.
        DynamicObject billAcctbank = (DynamicObject) billObject.get(acctName);
        long bankId = billAcctbank.getLong("bank_id");
        // The lookup key is the bank id boxed as a Long. A bill whose bank is not in the map
        // yields false, and no bank or region is set.
        DynamicObject finOrgInfo = finOrgInfos.get(bankId);
        if (finOrgInfo == null) {
            return Boolean.FALSE;
        } else {
            bigAmountBill.set("bank", bankId);
        }
        // Three cases fall back to domestic and still count as success: no country, a zero country
        // id, or a country id missing from the country map.
        if (finOrgInfo.get("country") == null || ((DynamicObject) finOrgInfo.get("country")).getLong("id") == 0L
                || countries.get(((DynamicObject) finOrgInfo.get("country")).getLong("id")) == null) {
            bigAmountBill.set("region", AcctDisplayByBankTypeEnum.DOMESTIC.getValue());
            return Boolean.TRUE;
        }
        DynamicObject countryInfo = countries.get(((DynamicObject) finOrgInfo.get("country")).getLong("id"));
        String twoCountryCode = countryInfo.getString("twocountrycode");
        // 国家代码非空且不是中国时为境外
        if (!EmptyUtil.isEmpty(twoCountryCode) && !twoCountryCode.equals("CN")) {
            // Only a non-empty code other than CN gives overseas. Empty or CN stays domestic, the
            // same rule setTransDetailProperties applies.
            bigAmountBill.set("region", AcctDisplayByBankTypeEnum.OVERSEAS.getValue());
        } else {
            bigAmountBill.set("region", AcctDisplayByBankTypeEnum.DOMESTIC.getValue());
        }
        return Boolean.TRUE;
    }

    /**
     * 转为本位币
     *
     * @param amount       转换的金额
     * @param fromCurrencyId 转换币种
     * @param orgId        组织
     * @return 本位币金额
     */
    private BigDecimal transToRmbAmount(BigDecimal amount, Long fromCurrencyId, Long orgId, Map<String, BigDecimal> rateMap) {
        // The target currency id is fixed at 1. When no rate is found, 1 is used, so the amount is
        // compared unconverted. The rate is cached per org and currency for the caller's loop, including
        // that fallback. It is taken for the current date, not the bill date. Example: 100 at rate
        // 7.1 gives 710, with no rounding applied.
        BigDecimal rate;
        // 转换后的币种，固定为本位币
        long tarCurrencyId = 1;
        // When the source is already currency 1, no rate is looked up and nothing is cached.
        if (fromCurrencyId.equals(tarCurrencyId)) {
            rate = BigDecimal.ONE;
        } else {
            // The key joins org and currency. Org 100 with currency 7 gives "100_7", so different
            // orgs get separate rates for the same currency.
            String rateKey = orgId + "_" + fromCurrencyId;
            rate = rateMap.get(rateKey);
            if (rate == null) {
                rate = TmcBusinessBaseHelper.getExchangeRate(
                        fromCurrencyId,
                        tarCurrencyId,
                        orgId,
                        DateUtils.getCurrentDate());
                if (rate == null) {
                    rate = BigDecimal.ONE;
                }
                rateMap.put(rateKey, rate);
            }
        }
        // BigDecimal multiplication adds the scales. 100.00 times 7.1000 gives 710.000000, and
        // this is compared as is with the threshold.
        return amount.multiply(rate);
    }

    /**
     * 设置用途，获取 收支项目下金额最大的 名称
     */
    private void setUsage(DynamicObject transData, DynamicObject bigAmountBill) {
        // With no entry rows, usage is left unset, even when the bill has a summary text.
        DynamicObjectCollection billEntryCollection = (DynamicObjectCollection) transData.get("entry");
        if (EmptyUtil.isEmpty(billEntryCollection)) {
            return;
        }
        // Stream max keeps the earlier entry on ties. A null e_actamt in any entry would make the
        // natural-order comparison throw.
        Optional<DynamicObject> maxAmtEntry = billEntryCollection.stream()
                .max(Comparator.comparing(e -> e.getBigDecimal("e_actamt")));
        if (maxAmtEntry.isPresent()) {
            DynamicObject fundFlowItem = maxAmtEntry.get().getDynamicObject("e_fundflowitem");
            // When the largest entry has a fund-flow item, its name is the usage. Otherwise the
            // bill's own summary field is used, and the field name depends on the entity.
            if (fundFlowItem != null) {
                bigAmountBill.set("usage", fundFlowItem.getString("name"));
            } else {
                // The entity is read from the object's type rather than passed in, so only these
                // two names get a fallback usage.
                String entityName = transData.getDataEntityType().getName();
                if (entityName.equals("cas_paybill")) {
                    // 付款单取摘要
                    bigAmountBill.set("usage", transData.getString("description"));
                } else if (entityName.equals("cas_recbill")) {
                    // 收款单取摘要
                    bigAmountBill.set("usage", transData.getString("txt_description"));
                }
            }
        }
    }

    /**
     * 交易时间统一格式化后赋值
     */
    private void setTransDate(DynamicObject bigAmountBill, Date date) {
        // All three sources pass their date through the same formatter, so bizdate is stored in
        // one format whatever the source field is.
        bigAmountBill.set("bizdate", DateUtils.getDataFormat(date, true));
    }

    /**
     * 过滤出满足大额条件的付款单或收款单
     */
    private List<DynamicObject> getEffectivePayOrRecBills(DynamicObject[] bills, String amountName, String bankAcctName, BigDecimal thresholdAmount) {
        // This rate cache is local to one filtering call and separate from the one in
        // batchBigAmount.
        Map<String, BigDecimal> rateMap = new HashMap<>(bills.length);
        List<DynamicObject> collect = new ArrayList<>(bills.length);
        for (DynamicObject bill : bills) {
            // Only bills whose billstatus equals the PAYED value qualify. Every other status is
            // skipped before any rate lookup.
            if (!BillStatusEnum.PAYED.getValue().equals(bill.get("billstatus"))) {
                continue;
            }
            DynamicObject bankAcct = (DynamicObject) bill.get(bankAcctName);
            // A missing account or zero bank_id is skipped here, which is what lets setRegion cast
            // and read bank_id without a null check.
            if (bankAcct == null || bankAcct.getLong("bank_id") == 0L) {
                continue;
            }
            DynamicObject currency = (DynamicObject) bill.get("currency");
            if (currency == null || currency.getLong("id") == 0L) {
                continue;
            }
            DynamicObject org = (DynamicObject) bill.get("org");
            if (org == null || org.getLong("id") == 0L) {
                continue;
            }
            BigDecimal transToRmbAmount = transToRmbAmount(bill.getBigDecimal(amountName), currency.getLong("id"),
                    org.getLong("id"), rateMap);
            // Inclusive comparison, as for transaction details: a converted amount equal to the
            // threshold is kept.
            if (transToRmbAmount.compareTo(thresholdAmount) >= 0) {
                collect.add(bill);
            }
        }
        return collect;
    }

    /**
     * 根据金融机构信息（国家信息），查询国家信息（主要是获取国家code）
     */
    private Map<Object, DynamicObject> getCountryMap(Map<Object, DynamicObject> finOrgInfoMap) {
        // Collects the distinct non-zero country ids from the institution rows and skips
        // institutions with no country set.
        Set<Long> countryIds = finOrgInfoMap.values().stream()
                .filter(finorginfo -> finorginfo.get("country") != null && ((DynamicObject) finorginfo.get("country")).getLong("id") != 0L)
                .map(finorginfo -> ((DynamicObject) finorginfo.get("country")).getLong("id"))
                .collect(Collectors.toSet());
        if (EmptyUtil.isEmpty(countryIds)) {
            // With no country ids, the single country with number "001" is loaded. setRegion never
            // reads this map in that case, because every institution has no usable country and
            // falls back to domestic earlier.
            return TmcDataServiceHelper.loadFromCache(
                    "bd_country",
                    "id,twocountrycode",
                    new QFilter("number", "=", "001").toArray()
            );
        } else {
            return TmcDataServiceHelper.loadFromCache(
                    "bd_country",
                    "id,twocountrycode",
                    new QFilter("id", QCP.in, countryIds).toArray()
            );
        }
    }

    /**
     * 根据文本字段过滤条件标签，获取过滤条件
     *
     * @param entryName 单据主实体标识
     * @param filterTag 过滤条件标签
     * @return 过滤条件
     */
    private QFilter getFilterFromTag(String entryName, String filterTag) {
        // An empty tag returns null, and callers then keep only their id or bill number filter.
        if (EmptyUtil.isEmpty(filterTag)) {
            return null;
        }
        // The tag holds a JSON-serialized CRCondition, and its filter condition is what gets
        // turned into a query filter.
        CRCondition condition = SerializationUtils.fromJsonString(filterTag, CRCondition.class);
        FilterCondition filterCondition = condition.getFilterCondition();
        MainEntityType dataType = EntityMetadataCache.getDataEntityType(entryName);
        // The builder is bound to the named entity's metadata, so field references in the stored
        // condition resolve against that entity. A tag saved for another entity would not match
        // these fields.
        FilterBuilder fb = new FilterBuilder(dataType, filterCondition, true);
        fb.buildFilter(true);
        return fb.getQFilter();
    }

}
