/*
 * Classifies translation resources as global, module-wide or unit-specific, each with a numeric id
 * equal to its ordinal.
 */
package com.quaroria.rms.i18n;

public enum I18nResType {
    GLOBAL(0, "全局共享资源"),
    MODULE(1, "模块共享资源"),
    NORMAL(2, "单元个性资源");

    private int id;
    private String description;

    private I18nResType(int id, String description) {
        this.id = id;
        this.description = description;
    }

    public int getId() {
        return this.id;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Renders a JSON-style object, e.g. {"ordinal":0,"name":"GLOBAL","id":0,"description":...}.
     */
    @Override
    public String toString() {
        return String.format("{\"ordinal\":%s,\"name\":\"%s\",\"id\":%s,\"description\":\"%s\"}",
                super.ordinal(), super.name(), id, description);
    }
}
