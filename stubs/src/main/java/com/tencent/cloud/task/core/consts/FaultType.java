/*
 * Stand-in for the task-schedule worker client's failure handling types (com.tencent.cloud.task).
 * The client's own type names are not known here, so no name maps to a type.
 */
package com.tencent.cloud.task.core.consts;

public enum FaultType {
    ;

    /**
     * The type with this name, or null when there is none.
     */
    public static FaultType getFaultType(String name) {
        for (FaultType type : values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return null;
    }
}
