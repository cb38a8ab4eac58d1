/*
 * Looks up a forum's module row by forum.moduleId, and reads the module's name or the Url field
 * from its JSON settings.
 */
package com.appyet.context;

import com.appyet.data.Module;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import app.core.data.forum.Forum;

/** A forum module's endpoint and name, from the module's settings (its JsonData "Url"). */
public class UrlHelper {
    private final ApplicationContext appContext;

    public UrlHelper(ApplicationContext appContext) {
        this.appContext = appContext;
    }

    public String getForumPath(Forum forum) {
        Module module = appContext.database.getModule(forum.moduleId);
        // JsonData is parsed as a JSON object on every call, and its Url value must be a string.
        return new Gson().fromJson(module.getJsonData(), JsonObject.class).get("Url").getAsString();
    }

    public String getForumName(Forum forum) {
        return appContext.database.getModule(forum.moduleId).getName();
    }
}
