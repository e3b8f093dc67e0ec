/*
 * Runs the popup's rotation tasks, all posted under TASK_ID with a slot index as the parameter. A
 * run ends the slot's current ad (display-end event and task state) and then takes a ready ad from
 * PopupAdManager; if there is none or it has no picture, it requests one through AdLoadCallback,
 * otherwise it places and shows it. onTaskDone clears the popup's transitioning flag.
 */
package com.melrodor.sdk.other;

class PopupTaskHandler extends DelayedTaskHandler {
    static final String TASK_ID = "com.lostip.sdk.popup.task";

    final AdPopupView popup;

    PopupTaskHandler(AdPopupView adPopupView) {
        this.popup = adPopupView;
    }

    @Override
    public Object parseParams(Object... params) {
        int index = 0;
        try {
            // Only the first parameter is used; a missing or unparsable value yields slot 0.
            if (params != null && params[0] != null) {
                index = Integer.parseInt(params[0].toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return index;
    }

    @Override
    public void runTask(Object input, String taskId) {
        int index = Integer.parseInt(input.toString());

        AdTask currentInfo = popup.adList.get(index);
        if (currentInfo != null) {
            // 广告显示时间=当前时间-广告显示开始时间+前面累积的时间
            long duration = System.currentTimeMillis() - popup.resumeTime
                    + popup.elapsedTime;
            popup.elapsedTime = 0;
            EventReporter.getInstance().addEvent(EventFactory.buildAdDisplayEndEvent(currentInfo, duration));
            SdkContext.getInstance().setTaskState(currentInfo.taskId, true);
        }

        AdTask nextInfo = PopupAdManager.getInstance().takeAd();
        // An ad taken without a picture is not placed; a fresh request is made for the slot
        // instead.
        if (nextInfo == null || nextInfo.adBitmap == null) {
            loadAd(index);
        } else {
            popup.adList.set(index, nextInfo);
            // Only the shown page resets the duration and reschedules; a slot filled in the
            // background is shown but does not change the current timing.
            if (index == popup.currentIndex) {
                popup.setAdDuration(nextInfo.effectiveAdDuration * 1000);
                popup.scheduleDefault();
            }

            popup.showAd(index);
        }
    }

    @Override
    public void onTaskDone() {
        popup.transitioning = false;
    }

    private synchronized void loadAd(int index) {
        AdRequestTask req = new AdRequestTask(0, 1);
        // The callback keeps this handler and the slot index so the response lands in the slot
        // that asked for it.
        req.setCallback(new AdLoadCallback(this, index));
        req.execute();
    }
}
