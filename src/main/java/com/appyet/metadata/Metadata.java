/*
 * Holds the metadata's top-level sections; DatabaseHelper.onCreate copies MetadataModules and
 * MetadataModuleFeeds into its tables.
 */
package com.appyet.metadata;

import java.util.List;

/** The app's settings and data, read by Gson from assets/metadata.json. */
public class Metadata {
    public MetadataSetting MetadataSetting;
    public List<MetadataModule> MetadataModules;
    public List<MetadataModuleFeed> MetadataModuleFeeds;
    public List<MetadataModuleFeedSql> MetadataModuleFeedSqls;
}
