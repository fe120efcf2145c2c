/*
 * Row type for an ORMLite table that keeps a log item's JSON text next to a URL under a generated
 * id. The two-argument constructor serializes the item with toJSONString, and a null item leaves
 * both columns null.
 */
package com.elderex.sdk.log;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

public class LogBackup {

    /**
     * transient keeps the id out of Gson output, while ORMLite still maps the column through its
     * annotation.
     */
    @DatabaseField(columnName = "id", generatedId = true)
    protected transient long id;

    @DatabaseField(columnName = "logJson", dataType = DataType.STRING)
    protected String logJson;

    @DatabaseField(columnName = "url", dataType = DataType.STRING)
    protected String url;

    public LogBackup (String url, LogItem logItem){
        if(logItem != null){
            this.logJson = logItem.toJSONString();
            this.url = url;
        }
    }

    /**
     * No-argument constructor that ORMLite uses to build rows when reading them back.
     */
    public LogBackup (){}

    public void setLogJson(String logJson){ this.logJson = logJson; }

    public void setUrl(String url){ this.url = url; }

    public String getLogJson(){ return this.logJson; }

    public String getUrl(){ return this.url; }

}
