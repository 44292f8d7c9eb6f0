/*
 * Groups a list of HistoryRecord items under one title and lets callers append to that list.
 */
package com.alberia.hs.entity;

import java.util.List;

public class HistoryEntity {


    private String title;
    private List<HistoryRecord> dataList;

    public HistoryEntity(String title, List<HistoryRecord> dataList) {
        this.title = title;
        this.dataList = dataList;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<HistoryRecord> getDataList() {
        return dataList;
    }

    public void setDataList(List<HistoryRecord> dataList) {
        this.dataList = dataList;
    }

    /**
     * Appends to the list given at construction or to the one given by setDataList, so the
     * caller's own list changes too. A null list, or one that cannot be modified, makes this
     * throw.
     */
    public void addHistoryRecord(HistoryRecord historyRecord){
        this.dataList.add(historyRecord);
    }

    @Override
    public String toString() {
        return "HistoryEntity{" +
                "title='" + title + '\'' +
                ", dataList=" + dataList +
                '}';
    }
}
