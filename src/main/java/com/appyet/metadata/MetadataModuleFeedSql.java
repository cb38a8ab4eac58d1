/*
 * A module's SQL query from the metadata, tied to its module by ModuleId.
 */
package com.appyet.metadata;

public class MetadataModuleFeedSql {
    public long ModuleId;
    public String Query;
}
