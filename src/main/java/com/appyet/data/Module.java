/*
 * Holds one Module row as readModule builds it: the metadata's id, Guid, type, name and layout,
 * the type's JSON settings, and whether the module is switched on.
 */
package com.appyet.data;

public class Module {
    private Long moduleId;
    private String guid;
    /**
     * Compared with "FeedGroup" in markModuleRead.
     */
    private String type;
    private String name;
    private String layout;
    /**
     * For a FeedGroup module, parsed into FeedGroupData, whose feeds are feed Guids.
     */
    private String jsonData;
    private boolean active;

    public Long getModuleId() {
        return moduleId;
    }

    public void setModuleId(Long moduleId) {
        this.moduleId = moduleId;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLayout() {
        return layout;
    }

    public void setLayout(String layout) {
        this.layout = layout;
    }

    public String getJsonData() {
        return jsonData;
    }

    public void setJsonData(String jsonData) {
        this.jsonData = jsonData;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
