/*
 * Maps the Namespace table through ORMLite, linking an area key (the primary key) to one namespace
 * string. The no-argument constructor starts both fields as empty strings.
 */
package com.elderex.sdk.area;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "Namespace")
public class Namespace {

    @DatabaseField(columnName = "id", id = true, canBeNull = false)
    protected String mId;

    @DatabaseField(columnName = "namespace", canBeNull = false)
    protected String mValue;

    public Namespace() {
        mId = "";
        mValue = "";
    }

    public Namespace(final String areaKey, final String namespace) {
        mId = areaKey;
        mValue = namespace;
    }
}
