/*
 * Runs one report-designer plugin for a request and writes its data back into the shared designer
 * configuration JSON. call fetches the plugin's dataset string through CustomControlUtil.
 * buildJSONObject then keeps only the itemList entries whose pluginname matches and parses the
 * dataset into each. buildTableDataSet adds column definitions and row maps to table-type items.
 * The latch is counted down once per call even when fetching or parsing throws, and the
 * configuration object is changed in place and also returned.
 */
package kd.tmc.tda.mservice.design;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tda.common.helper.CustomControlUtil;
import kd.tmc.tda.common.helper.DecisionCommonHelper;
import kd.tmc.tda.common.propertys.PeportDesignerTableVOProp;

/**
 * 运行添加单个插件获取数据
 */
public class DesignScheduleTask implements Callable {

    /**
     * Configuration object holding itemList; call changes it in place and returns this same
     * object.
     */
    private JSONObject jsonObject;
    private JSONArray itemList;
    private Map<String,Object> paramMap;
    /**
     * Shared with the other tasks of one batch; each task counts it down exactly once.
     */
    private CountDownLatch latch;
    /**
     * Fully qualified plugin name, compared with each item's pluginname.
     */
    private String plugin;
    //日志
    private static final Log logger = LogFactory.getLog(DesignScheduleTask.class);

    public String getPlugin() {
        return plugin;
    }

    public void setPlugin(String plugin) {
        this.plugin = plugin;
    }


    public DesignScheduleTask(String plugin, Map<String, Object> paramMap, CountDownLatch latch, JSONObject jsonObject) {
        this.plugin = plugin;
        this.paramMap = paramMap;
        this.latch = latch;
        this.jsonObject = jsonObject;
    }

    @Override
    public JSONObject call() {
        // The countdown sits in finally, so an exception from the data fetch or JSON parsing still
        // releases the waiting caller; the exception itself then propagates out of call to the
        // Future.
        try {
            String dataset = CustomControlUtil.customControlDataForPlugin(plugin, paramMap);
            buildJSONObject(plugin, dataset,jsonObject);
        } finally {
            latch.countDown();
        }
        return jsonObject;
    }

    /**
     * Replaces itemList with a new array holding only the matching items, so entries for other
     * plugins are dropped from pluginObject, and an item with an empty pluginname never matches.
     * Example: items named A, B, A with plugin A leave a two-element itemList, each with its own
     * parse of the same data.
     */
    private void buildJSONObject(String plugin, String pluginData, JSONObject pluginObject) {
        JSONArray resultList = new JSONArray();
        //将所有个性化组件（插件）配置对象取出，遍历，仅对回传样例数据中的 插件标识能对上的个性化组件进行赋值
        JSONArray itemList = (JSONArray) pluginObject.get("itemList");
        for (Object obj : itemList) {
            JSONObject jsonObject = (JSONObject) obj;
            if (EmptyUtil.isNoEmpty(jsonObject.get("pluginname")) && plugin.equals(jsonObject.get("pluginname"))) {
                jsonObject.put("dataset", JSONObject.parseObject(pluginData));
                //添加表格数据支持
                buildTableDataSet(jsonObject);
                resultList.add(jsonObject);
            }
        }
        pluginObject.put("itemList", resultList);
    }

    /**
     * 构建表格对象
     *
     * @param jsonObject
     */
    private void buildTableDataSet(JSONObject jsonObject) {
        // Only types table, newtable and mergetable with a non-empty dataset are handled; other
        // items are left untouched. The dataset is expected to carry dataindex, an array of [code,
        // name, alignFlag] entries, and rows, whose first row is skipped when dataSource is built
        // below.
        if (EmptyUtil.isNoEmpty(jsonObject.get("type")) && (jsonObject.get("type").toString().equals("table")||jsonObject.get("type").toString().equals("newtable") || jsonObject.get("type").toString().equals("mergetable")) && (EmptyUtil.isNoEmpty(jsonObject.get("dataset")))) {
            JSONObject jsonTableObject = (JSONObject) jsonObject.get("dataset");
            JSONArray arrayDataIndex = (JSONArray) jsonTableObject.get("dataindex");
            JSONArray arrayRows = (JSONArray) jsonTableObject.get("rows");
            //取出数值列类型
            JSONArray numberFormats = (JSONArray) jsonObject.get("numberformat");
            //列对应的对齐方式
            Map<String, String> alignMap = new HashMap<>(16);
            // numberformat entries map a column key to an alignment, and these take priority over
            // the flag in dataindex.
            if (EmptyUtil.isNoEmpty(numberFormats)) {
                for (Object numberFormat : numberFormats) {
                    alignMap.put(((JSONObject) numberFormat).getString("key"), ((JSONObject) numberFormat).getString("align"));
                }
            }

            // Width stays 100 unless both w and a non-empty tableColumns exist; then w is split
            // evenly by integer division, e.g. w=12 with 5 columns gives 2.
            Integer percentColumnWidth = 100;
            Integer chartWidth = jsonObject.getInteger("w");
            JSONArray tableColumn = jsonObject.getJSONArray("tableColumns");
            if (EmptyUtil.isNoEmpty( chartWidth ) && EmptyUtil.isNoEmpty( tableColumn ) && tableColumn.size()>0 ){
               percentColumnWidth = chartWidth/tableColumn.size();
            }
            List<PeportDesignerTableVOProp> voList = new ArrayList<>(4);
            for (int i = 0; i < arrayDataIndex.size(); i++) {
                PeportDesignerTableVOProp vo = new PeportDesignerTableVOProp();
                JSONArray subArray = arrayDataIndex.getJSONArray(i);
                // Entries with fewer than two elements are skipped, so voList can hold fewer
                // positions than dataindex; the code doubles as dataIndex and the name as title.
                if (subArray.size()>=2){
                    vo.setCode(subArray.getString(0));
                    vo.setName(subArray.getString(1));
                    vo.setDataIndex(subArray.getString(0));
                    vo.setTitle(subArray.getString(1));
                    vo.setWidth(String.valueOf(percentColumnWidth));
                    // newtable replaces the computed width with auto.
                    if(jsonObject.get("type").toString().equals("newtable")){
                        vo.setWidth("auto");
                    }
                    // Alignment order: the numberformat align for this code, else flag 2 gives
                    // right, flag 1 left, and any other value center.
                    if (EmptyUtil.isNoEmpty(alignMap.get(subArray.getString(0)))){
                        vo.setAlign(alignMap.get(subArray.getString(0)));
                    }else if (2 == subArray.getInteger(2)){
                        vo.setAlign("right");
                    }else if (1==subArray.getInteger(2)){
                        vo.setAlign("left");
                    }else {
                        vo.setAlign("center");
                    }
                    voList.add(vo);
                }
            }

            if (EmptyUtil.isNoEmpty(voList)){
                //如果特定的dataIndex 插件 需要按照名称进行分类，则格式应该为多级表头效果
                if ("kd.tmc.tda.report.liquidity.qing.LiquidityIndicatorDetailDiagramDataPlugin".equals(jsonObject.get("pluginname"))) {
                    List<PeportDesignerTableVOProp> voLiquidityList = new ArrayList<>(4);
                    voLiquidityList.add(voList.get(0));
                    PeportDesignerTableVOProp longVo = new PeportDesignerTableVOProp();
                    PeportDesignerTableVOProp shortVo = new PeportDesignerTableVOProp();
                    longVo.setTitle(ResManager.loadKDString("长期偿债能力", "DesignScheduleTask_0", "tmc-tda-mservice", new Object[0]));
                    shortVo.setTitle(ResManager.loadKDString("短期偿债能力", "DesignScheduleTask_1", "tmc-tda-mservice", new Object[0]));
                    longVo.setChildren(new ArrayList<PeportDesignerTableVOProp>());
                    shortVo.setChildren(new ArrayList<PeportDesignerTableVOProp>());
                    for (int i = 1; i < voList.size(); i++) {
                        if (i <= 3) {
                            longVo.getChildren().add(voList.get(i));
                        }else {
                            shortVo.getChildren().add(voList.get(i));
                        }
                    }
                    voLiquidityList.add(longVo);
                    voLiquidityList.add(shortVo);
                    jsonObject.put("columns", voLiquidityList);
                } else if ("kd.tmc.tda.report.synthesis.qing.data.SynthesisDiagramTableDataPlugin".equals(jsonObject.get("pluginname"))) {
                    List<PeportDesignerTableVOProp> voLiquidityList = new ArrayList<>(4);
                    // The header months come from the fixed query date unless row 1, cell 11 holds
                    // a Long timestamp, which then wins. Any failure reading it, such as too few
                    // cells or a non-Long value, is ignored and the query date is kept.
                    Date queryDate = DecisionCommonHelper.fixQueryDate((Date) paramMap.get("querydate"));
                    Date bizDate = null;
                    try {
                        if (arrayRows != null && arrayRows.size() > 1) {
                            bizDate = new Date((Long)((JSONArray)arrayRows.get(1)).get(11));
                        }
                    }catch (Exception ignored){}
                    if (bizDate != null) {
                        queryDate = bizDate;
                    }
                    // Both titles are formatted yyyy-MM from DateUtils.getLastDateOfAnyMonth with
                    // offsets -1 and -2.
                    Date currentMonth = DateUtils.getLastDateOfAnyMonth(queryDate, -1);
                    String currentMonthStr = new SimpleDateFormat("yyyy-MM").format(currentMonth);
                    Date lastMonth = DateUtils.getLastDateOfAnyMonth(queryDate, -2);
                    String lastMonthStr = new SimpleDateFormat("yyyy-MM").format(lastMonth);
                    // Columns 1, 3 and 5 get the first month title and 2, 4 and 6 the second, so
                    // each pair under total, domestic and overseas reads offset -1 then offset -2.
                    for (int i = 0; i < voList.size(); i++) {

                        if (i == 1 || i == 3 || i == 5) {
                            voList.get(i).setTitle(currentMonthStr);
                        }
                        if (i == 2 || i == 4 || i == 6) {
                            voList.get(i).setTitle(lastMonthStr);
                        }
                    }
                    // Resulting layout: c0, total(c1,c2), domestic(c3,c4), overseas(c5,c6), c7,
                    // c8, month-on-month(c9,c10). voList needs at least 11 columns, and any beyond
                    // c10 are left out of columns.
                    voLiquidityList.add(voList.get(0));

                    PeportDesignerTableVOProp mergeCol = new PeportDesignerTableVOProp();
                    PeportDesignerTableVOProp inCol = new PeportDesignerTableVOProp();
                    PeportDesignerTableVOProp outCol = new PeportDesignerTableVOProp();
                    PeportDesignerTableVOProp compareCol = new PeportDesignerTableVOProp();
                    mergeCol.setTitle(ResManager.loadKDString("合计", "DesignScheduleTask_2", "tmc-tda-mservice", new Object[0]));
                    inCol.setTitle(ResManager.loadKDString("境内", "DesignScheduleTask_3", "tmc-tda-mservice", new Object[0]));
                    outCol.setTitle(ResManager.loadKDString("境外", "DesignScheduleTask_4", "tmc-tda-mservice", new Object[0]));
                    compareCol.setTitle(ResManager.loadKDString("环比", "DesignScheduleTask_5", "tmc-tda-mservice", new Object[0]));

                    mergeCol.setChildren(new ArrayList<PeportDesignerTableVOProp>());
                    inCol.setChildren(new ArrayList<PeportDesignerTableVOProp>());
                    outCol.setChildren(new ArrayList<PeportDesignerTableVOProp>());
                    compareCol.setChildren(new ArrayList<PeportDesignerTableVOProp>());

                    mergeCol.getChildren().add(voList.get(1));
                    mergeCol.getChildren().add(voList.get(2));
                    inCol.getChildren().add(voList.get(3));
                    inCol.getChildren().add(voList.get(4));
                    outCol.getChildren().add(voList.get(5));
                    outCol.getChildren().add(voList.get(6));

                    voLiquidityList.add(mergeCol);
                    voLiquidityList.add(inCol);
                    voLiquidityList.add(outCol);
                    voLiquidityList.add(voList.get(7));
                    voLiquidityList.add(voList.get(8));

                    compareCol.getChildren().add(voList.get(9));
                    compareCol.getChildren().add(voList.get(10));

                    voLiquidityList.add(compareCol);
                    jsonObject.put("columns", voLiquidityList);
                } else {
                    // Other plugins get the flat column list.
                    jsonObject.put("columns", voList);
                }
            }

            // Rows are keyed by the flat voList codes, not the grouped headers, so each map uses
            // the leaf codes.
            if (EmptyUtil.isNoEmpty(voList)){
                //列表渲染为了更加简便
                List<Map<String, Object>> mapList = new ArrayList<>(4);
                // Row 0 is skipped, and each later row becomes a map from the j-th kept column's
                // code to cell j. Pairing follows voList order, so a dataindex entry dropped above
                // shifts every later cell by one.
                for (int i = 1; i < arrayRows.size(); i++) {
                    Map<String,Object> stringMap = new HashMap<>(4);
                    JSONArray subArray = arrayRows.getJSONArray(i);
                    int j = 0;
                    for (PeportDesignerTableVOProp vo : voList) {
                        // A cell whose text contains zh_CN is treated as a multilingual JSONObject
                        // and reduced to its zh_CN value; other cells are stored as they are.
                        if (subArray.get(j).toString().contains("zh_CN")) {
                            JSONObject object = (JSONObject) subArray.get(j);
                            stringMap.put(vo.code, object.get("zh_CN").toString());
                        } else {
                            stringMap.put(vo.code, subArray.get(j));
                        }
                        j++;
                    }
                    mapList.add(stringMap);
                }
                // dataSource is set only when at least one data row exists after row 0.
                if (EmptyUtil.isNoEmpty(mapList)){
                    jsonObject.put("dataSource", mapList);
                }
            }
        }
    }

}
