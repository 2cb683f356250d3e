/*
 * Holds one column of a report designer table as a plain bean of text fields, with nested columns
 * of the same type in children. The report design tests read a table item's columns as a list of
 * this type and check each column's code, width and align.
 */
package kd.tmc.tda.common.propertys;

import java.util.List;

/**
 * A column of a report designer table.
 */
public class PeportDesignerTableVOProp {
    /**
     * Public as well as exposed through getCode, because the tests read it directly as c.code;
     * making it private breaks them.
     */
    public String code;
    private String name;
    private String dataIndex;
    private String title;
    /**
     * Width is text, not a number: the tests expect "6" for a 24-wide item spread over four table
     * columns.
     */
    private String width;
    private String align;
    private List<PeportDesignerTableVOProp> children;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDataIndex() {
        return dataIndex;
    }

    public void setDataIndex(String dataIndex) {
        this.dataIndex = dataIndex;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getWidth() {
        return width;
    }

    public void setWidth(String width) {
        this.width = width;
    }

    public String getAlign() {
        return align;
    }

    public void setAlign(String align) {
        this.align = align;
    }

    public List<PeportDesignerTableVOProp> getChildren() {
        return children;
    }

    public void setChildren(List<PeportDesignerTableVOProp> children) {
        this.children = children;
    }
}
