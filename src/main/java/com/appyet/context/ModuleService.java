/*
 * Records the id of the module last marked current, for code that reads it later.
 */
package com.appyet.context;

/** The module that is open now. */
public class ModuleService {
    /**
     * -1 until the first setCurrentModule.
     */
    private long currentModuleId = -1;

    public void setCurrentModule(long moduleId) {
        currentModuleId = moduleId;
    }

    public long getCurrentModuleId() {
        return currentModuleId;
    }
}
