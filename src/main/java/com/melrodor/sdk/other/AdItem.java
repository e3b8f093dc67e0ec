/*
 * One ad task's id and state, from JSON keys task_id and state.
 */
package com.melrodor.sdk.other;

/** 广告任务状态：0 已获取，1 已展示完成 */
public class AdItem {

    @JsonKey(name = "task_id")
    public String taskId;

    @JsonKey(name = "state")
    public Integer state;
}
