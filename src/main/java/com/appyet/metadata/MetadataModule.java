/*
 * One module from the metadata, copied into the Module table under its Id.
 */
package com.appyet.metadata;

public class MetadataModule {
    public long Id;
    public String Guid;
    public String Name;
    /** Feed, Media, FeedGroup, FeedQuery or Forum. */
    public String Type;
    public String Layout;
    public String JsonData;
}
