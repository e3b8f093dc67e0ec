/*
 * Responds to the pager settling on a new page. It saves how long the leaving slot's ad was shown
 * into that AdTask's displayDuration (read later at detach), resets the elapsed time and moves
 * currentIndex, then cancels the pending rotation. An empty slot gets an immediate task that
 * fetches content for it; a filled slot is shown and timed with its own duration; either way the
 * matching dot is selected.
 */
package com.melrodor.sdk.other;

import com.melrodor.sdk.popup.ui.OnViewChangeListener;

class PageChangeListener implements OnViewChangeListener {
    final AdContainerLayout layout;

    PageChangeListener(AdContainerLayout adContainerLayout) {
        this.layout = adContainerLayout;
    }

    @Override
    public void onPageChanged(int newIndex) {
        // A report for the page already current changes nothing.
        if (this.layout.popup.currentIndex != newIndex) {
            AdTask adInfo = this.layout.popup.adList.get(this.layout.popup.currentIndex);
            if (adInfo != null) {
                adInfo.displayDuration = System.currentTimeMillis()
                        - this.layout.popup.resumeTime + this.layout.popup.elapsedTime;
            }
            this.layout.popup.elapsedTime = 0;

            this.layout.popup.currentIndex = newIndex;

            adInfo = this.layout.popup.adList.get(newIndex);

            this.layout.popup.taskHandler.cancelTasks(new String[]{PopupTaskHandler.TASK_ID});

            if (adInfo == null) {
                // Posted with no delay, so the empty slot starts loading as soon as it is shown.
                this.layout.popup.taskHandler.postTask(PopupTaskHandler.TASK_ID, new Object[]{newIndex});
            } else {
                this.layout.popup.resumeTime = System.currentTimeMillis();

                // 显示广告
                this.layout.showPage(newIndex);

                // 重设广告显示时间
                this.layout.popup.setAdDuration(adInfo.effectiveAdDuration * 1000);
                // Restarts rotation after the new ad's full duration, e.g. 10 s for
                // effectiveAdDuration 10.
                this.layout.popup.scheduleDefault();
            }

            this.layout.selectIndicator(newIndex);
        }
    }
}
