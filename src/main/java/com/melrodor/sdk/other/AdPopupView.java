/*
 * Full-screen popup view that centres a square ad card and rotates ads through three slots. It
 * keeps per-slot AdTask entries in adList, the shown page in currentIndex, and a display clock
 * made of resumeTime and elapsedTime: pauseTimer folds live time into elapsedTime, resumeTimer
 * schedules the next rotation after what is left of adDuration. Rotations run as PopupTaskHandler
 * tasks under TASK_ID, and each scheduling method cancels the pending task before posting. On
 * attach it registers a broadcast receiver, reports the screen open and animates in; on detach it
 * cancels work and reports each ad's display time and the total screen time. Unless locked, a
 * close button is added 3 s after construction.
 */
package com.melrodor.sdk.other;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.melrodor.sdk.popup.NccPopupClickListener;
import com.melrodor.sdk.popup.ui.PopupAnimations;

import java.util.ArrayList;

public class AdPopupView extends RelativeLayout implements View.OnClickListener {
    /**
     * Replaced by nine tenths of the screen width in initLayout; 320 is used only until then.
     */
    static int popupSize = 320;
    /**
     * Time in ms when the current slot's clock last started or resumed.
     */
    long resumeTime;
    /**
     * Ms already shown before the latest pause; reset whenever a new display period starts.
     */
    int elapsedTime;
    PopupTaskHandler taskHandler;
    private Handler handler = new Handler(new PopupHandlerCallback(this));
    private BroadcastReceiver closeReceiver;
    /**
     * Ms the current ad stays before rotating; 15000 unless set from an ad or a failed load.
     */
    private int adDuration = 15000;
    private long attachTime;
    /**
     * Starts at 0, which equals View.VISIBLE, so before the first window callback the window
     * counts as visible for scheduling.
     */
    private int windowVisibility;
    int currentIndex = 0;
    ArrayList<AdTask> adList = new ArrayList<AdTask>();
    private RelativeLayout centerLayout;
    ImageView closeButton;
    AdContainerLayout adLayout;

    Activity activity;
    /**
     * Set by scheduleNext and cleared by PopupTaskHandler.onTaskDone; while set, resumeTimer does
     * not restart the clock.
     */
    boolean transitioning;
    /**
     * Checked by PopupHandlerCallback so a close button is not added after detach.
     */
    boolean detached;
    /**
     * When true no close button is created and the close broadcast is ignored.
     */
    boolean locked;

    public AdPopupView(Activity context, boolean locked) {
        super(context);

        this.activity = context;
        this.locked = locked;
        this.taskHandler = new PopupTaskHandler(this);

        // Views are built before the slots are filled, and the slots before the first task is
        // posted for slot 0, since the task reads adList.
        initLayout();

        initAdSlots();

        taskHandler.postTask(PopupTaskHandler.TASK_ID, new Object[]{currentIndex});
    }

    public void onWindowVisibilityChanged(int visibility) {
        int oldVisibility = windowVisibility;
        windowVisibility = visibility;

        // Pauses only on a change away from VISIBLE, because a second pause would add the hidden
        // time as display time: pauseTimer adds now minus resumeTime each call.
        if (visibility == View.VISIBLE) {
            resumeTimer();
        } else if (oldVisibility == View.VISIBLE) {
            pauseTimer();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        registerCloseReceiver();

        EventReporter.getInstance().addEvent(EventFactory.buildAdScreenOpenEvent());
        attachTime = System.currentTimeMillis();

        startEntryAnimation();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Set first so a close-button message still queued is ignored by PopupHandlerCallback.
        detached = true;
        taskHandler.cancelTasks(new String[]{PopupTaskHandler.TASK_ID});
        handler.removeMessages(PopupHandlerCallback.MSG_CREATE_CLOSE_BTN);
        unregisterCloseReceiver();

        // The current slot's time is live while the popup is shown: now minus resumeTime plus the
        // time accumulated before pauses. Once hidden, a pause has already folded it into
        // elapsedTime. The other slots use the displayDuration saved by PageChangeListener when the
        // user left them.
        AdTask currentAd = adList.get(currentIndex);
        // An empty current slot has shown nothing, so no display-end event is sent for it.
        if (currentAd != null) {
            boolean shown = windowVisibility == View.VISIBLE && getVisibility() == View.VISIBLE;
            // 广告显示时间=当前时间-广告显示开始时间+前面累积的时间
            long duration = (shown ? System.currentTimeMillis() - resumeTime : 0)
                    + elapsedTime;
            elapsedTime = 0;
            EventReporter.getInstance().addEvent(EventFactory.buildAdDisplayEndEvent(currentAd, duration));
        }

        for (int i = 0, size = adList.size(); i < size; i++) {
            AdTask ad = adList.get(i);
            if (ad != null && i != currentIndex) {
                EventReporter.getInstance().addEvent(EventFactory.buildAdDisplayEndEvent(ad, ad.displayDuration));
            }
        }
        // 弹出显示总时间=当前时间-弹出界面显示开始时间
        long duration = System.currentTimeMillis() - attachTime;
        EventReporter.getInstance().addEvent(EventFactory.buildAdScreenClosedEvent(duration));

        // The parent's detach runs last, after all reporting and cleanup.
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Only this view's own visibility changes drive the timer, not those of its parent views.
        if (changedView == this) {
            if (visibility == View.VISIBLE) {
                resumeTimer();
            } else {
                pauseTimer();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public void pauseTimer() {
        // E.g. resumeTime 1000, now 4000 and elapsedTime 2000 give elapsedTime 5000 and resumeTime
        // 4000; the pending rotation is cancelled so it cannot fire while hidden.
        elapsedTime += (int) (System.currentTimeMillis() - resumeTime);
        resumeTime = System.currentTimeMillis();

        taskHandler.cancelTasks(new String[]{PopupTaskHandler.TASK_ID});
    }

    public void resumeTimer() {
        // Right after a click the clock is left alone and the rotation is tried again 1 s later.
        if (transitioning) {
            scheduleTaskDelayed(1000);
        } else {
            resumeTime = System.currentTimeMillis();
            // E.g. adDuration 15000 and elapsedTime 5000 schedule the rotation in 10000 ms; an
            // overrun gives 0 and it runs at once.
            int duration = adDuration - elapsedTime;
            scheduleTaskDelayed(duration <= 0 ? 0 : duration);
        }
    }

    @Override
    public void onClick(View v) {
        AdTask adInfo = adList.get(currentIndex);
        switch (v.getId()) {
        // 113 is the close button from createCloseButton; it ends the hosting activity.
        case 113:
            if (activity != null) {
                activity.finish();
            }
            break;

        // 107 is any ad page switcher; a click on a page whose slot is still empty does nothing.
        case 107:
            if (adInfo != null) {
                NccPopupClickListener adClickListener = PopupAdManager.getInstance().getClickListener();
                if (adClickListener != null) {
                    adClickListener.onClick();
                }

                openAd(adInfo);
            }
            break;
        }
    }

    /**
     * Unlike scheduleTaskDelayed this posts without checking visibility.
     */
    private void scheduleNext(int delay) {
        transitioning = true;

        // 取消之前message
        taskHandler.cancelTasks(new String[]{PopupTaskHandler.TASK_ID});
        // 发送显示下一个弹屏广告的message
        taskHandler.postTaskDelayed(delay, PopupTaskHandler.TASK_ID, new Object[]{currentIndex});
    }

    private void registerCloseReceiver() {
        try {
            closeReceiver = new PopupEventReceiver(this);

            // PopupEventReceiver maps these three actions to finishing the activity, pausing the
            // timer and resuming it.
            IntentFilter filter = new IntentFilter("com.lostip.sdk.popup.action.close");
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_USER_PRESENT);

            getContext().registerReceiver(closeReceiver,
                    filter);
        } catch (Exception e) {
            // Failures are printed and swallowed so attaching continues without the receiver.
            e.printStackTrace();
        }
    }

    private void unregisterCloseReceiver() {
        try {
            // Unregistering a receiver that was never registered throws, which is caught here as
            // well.
            if (closeReceiver != null) {
                getContext().unregisterReceiver(
                        closeReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openAd(AdTask adInfo) {
        AdClickHandler.getInstance().handleClick(getContext(), adInfo);
        // After the click is handled the current slot is rotated 1 s later.
        scheduleNext(1000);
    }

    private void startEntryAnimation() {
        startAnimation(PopupAnimations.createEntryAnimation());
    }

    /**
     * Uses the full adDuration from now, ignoring any elapsedTime.
     */
    final void scheduleDefault() {
        scheduleTaskDelayed(adDuration);
    }

    private void scheduleTaskDelayed(int duration) {
        // Always cancels, but posts only when both the window and this view are visible; otherwise
        // nothing stays pending until resumeTimer posts again.
        taskHandler.cancelTasks(new String[]{PopupTaskHandler.TASK_ID});

        if (windowVisibility == View.VISIBLE
                && getVisibility() == View.VISIBLE) {
            // 发送显示下一个弹屏广告的message
            taskHandler.postTaskDelayed(duration, PopupTaskHandler.TASK_ID, new Object[]{currentIndex});
        }
    }

    final void showAd(int index) {
        AdTask adInfo = adList.get(index);
        if (adInfo != null) {
            EventReporter.getInstance().addEvent(EventFactory.buildAdDisplayStartEvent(adInfo));
        }

        // The clock restarts even if showPage then returns early because the card is hidden.
        resumeTime = System.currentTimeMillis();
        elapsedTime = 0;

        adLayout.showPage(index);
    }

    final void setAdDuration(int duration) {
        // Negative values fall back to 15000; zero is kept, so the next scheduled task is posted
        // with no delay.
        this.adDuration = duration >= 0 ? duration : 15000;
    }

    /**
     * 初始化弹出广告显示容器
     */
    private void initLayout() {
        // E.g. a 1080 px wide screen gives 972 px; this must precede creating AdContainerLayout,
        // which sizes itself from popupSize.
        popupSize = ScreenUtil.getScreenWidth(getContext()) * 9 / 10;

        centerLayout = new RelativeLayout(getContext());
        centerLayout.setGravity(Gravity.CENTER);
        centerLayout.setLayoutParams(new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(centerLayout);

        adLayout = new AdContainerLayout(this, getContext());

        if (!this.locked) {
            Message msg = handler
                    .obtainMessage(PopupHandlerCallback.MSG_CREATE_CLOSE_BTN);
            // The close button is created by PopupHandlerCallback on this handler 3 s later.
            handler.sendMessageDelayed(msg, 3000);
        }

        LayoutParams params = new LayoutParams(popupSize,
                popupSize);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        centerLayout.addView(adLayout, params);
    }

    private void initAdSlots() {
        // Three empty slots, one per page and dot; null means the slot has no ad yet.
        adList.add(null);
        adList.add(null);
        adList.add(null);
    }

    boolean isAppInstalled(AdTask adInfo) {
        // An ad counts as installed when InstalledAdManager finds an entry for its package name,
        // which switches showPage to the installed screen.
        return InstalledAdManager.getInstance().findAdByPackage(
                adInfo.appPackageName) != null;
    }

    final ImageView createCloseButton() {
        ImageView btn = new ImageView(getContext());
        // Id 113 is what onClick matches to close; PopupHandlerCallback adds the 16 dp button at
        // the card's top right.
        btn.setId(113);
        btn.setScaleType(ScaleType.FIT_XY);
        btn.setImageDrawable(SelectorDrawables.createSelector(getContext(),
                "ncc_popup_close_pressed.png",
                "ncc_popup_close_normal.png"));

        int btnSize = DensityUtil.dipToPx(getContext(), 16);
        LayoutParams rlp = new LayoutParams(btnSize, btnSize);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        btn.setLayoutParams(rlp);

        // 关闭弹屏广告按钮添加点击处理
        btn.setOnClickListener(this);

        return btn;
    }

    private LayoutParams createLayoutParams(int widthDip, int heightDip) {
        // Converts the dp sizes to pixels for the current density.
        int width = DensityUtil.dipToPx(getContext(), widthDip);
        int height = DensityUtil.dipToPx(getContext(), heightDip);

        return new LayoutParams(width, height);
    }

    final ViewSwitcher createViewSwitcher() {
        ViewSwitcher viewSwitcher = new ViewSwitcher(getContext());
        viewSwitcher.setInAnimation(PopupAnimations
                .createInAnimation(getContext()));
        viewSwitcher.setOutAnimation(PopupAnimations
                .createOutAnimation(getContext()));

        // 添加LoadingView，用来显示获取广告数据时的预加载ui
        viewSwitcher.addView(createLoadingView());

        viewSwitcher.addView(createServerAdView());

        return viewSwitcher;
    }

    private View createServerAdView() {
        ImageView img = new ImageView(getContext());
        img.setScaleType(ScaleType.FIT_XY);
        img.setLayoutParams(new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The tag is how prepareView tells which kind of view a switcher child is.
        img.setTag("tag_server_ad");

        return img;
    }

    private View createLoadingView() {
        RelativeLayout loadingLayout = new RelativeLayout(getContext());
        loadingLayout.setGravity(Gravity.CENTER);
        loadingLayout.setLayoutParams(new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // 创建旋转动画
        RotateAnimation rotateAnim = new RotateAnimation(0f, 359f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        // Spins the loading image about its centre once every 1.5 s, repeating forever, from the
        // moment it is created.
        rotateAnim.setDuration(1500);
        rotateAnim.setRepeatCount(RotateAnimation.INFINITE);

        // 创建等待图片
        ImageView loadingIcon = new ImageView(getContext());
        loadingIcon.setId(115);
        loadingIcon.setImageDrawable(AssetDrawables.loadAssetDrawable(
                getContext(), "ncc_popup_loading.png"));
        loadingLayout.addView(loadingIcon);

        // 启动旋转动画
        loadingIcon.startAnimation(rotateAnim);

        loadingLayout.setTag("tag_loading_ad");

        return loadingLayout;
    }

    private View createLoadedView() {
        RelativeLayout loadedLayout = new RelativeLayout(getContext());

        // Black screen with a header image at the top left and, centred, an 80 dp app icon (116),
        // a fixed text (117) to its right and the app name (118) below that text in orange;
        // showPage fills 116 and 118.
        loadedLayout.setBackgroundColor(0xff000000);
        loadedLayout.setLayoutParams(new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // 创建标题
        ImageView headerIcon = new ImageView(getContext());
        headerIcon.setImageDrawable(AssetDrawables.loadAssetDrawable(
                getContext(), "ncc_popup_reminding.png"));
        LayoutParams hlp = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        hlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        hlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        headerIcon.setLayoutParams(hlp);
        loadedLayout.addView(headerIcon);

        // 创建下载好的view
        RelativeLayout readyLayout = new RelativeLayout(getContext());
        LayoutParams rlp = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.CENTER_IN_PARENT);
        readyLayout.setLayoutParams(rlp);

        // app图标
        ImageView appIcon = new ImageView(getContext());
        appIcon.setId(116);

        LayoutParams ialp = createLayoutParams(80, 80);
        ialp.addRule(RelativeLayout.CENTER_VERTICAL);
        ialp.rightMargin = DensityUtil.dipToPx(getContext(), 8);
        appIcon.setLayoutParams(ialp);

        // 添加图标
        readyLayout.addView(appIcon);

        // 创建文字
        TextView readyText = new TextView(getContext());
        readyText.setId(117);
        readyText.setText("你已下载");
        readyText.setTextAppearance(getContext(),
                android.R.style.TextAppearance_Large);
        readyText.setTextColor(0xFFFFFFFF);
        LayoutParams rtlp = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        rtlp.addRule(RelativeLayout.RIGHT_OF, 116);
        readyText.setLayoutParams(rtlp);

        // 添加文字
        readyLayout.addView(readyText);

        // 创建应用名称
        TextView appNameText = new TextView(getContext());
        appNameText.setId(118);
        appNameText.setTextAppearance(getContext(),
                android.R.style.TextAppearance_Large);
        appNameText.setTextColor(0xFFFF7400);
        LayoutParams antlp = new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        antlp.addRule(RelativeLayout.RIGHT_OF, 116);
        antlp.addRule(RelativeLayout.BELOW, 117);
        appNameText.setLayoutParams(antlp);

        // 添加文字
        readyLayout.addView(appNameText);

        // 添加下载显示
        loadedLayout.addView(readyLayout);
        loadedLayout.setTag("tag_loaded_ad");

        return loadedLayout;
    }

    View prepareView(ViewSwitcher layout, String expected) {
        // 检查返回的界面方式
        View v = layout.getNextView();
        Object tag = v.getTag();
        // On a mismatch the hidden child is replaced by a new view of the expected kind. E.g.
        // after the first showNext the next view is the loading view; a second ad picture then
        // removes it and adds a fresh server ad view.
        if (!tag.toString().equals(expected)) {
            layout.removeView(v);
            if ("tag_server_ad".equals(expected)) {
                v = createServerAdView();
            } else if ("tag_loaded_ad"
                    .equals(expected)) {
                v = createLoadedView();
            } else if ("tag_loading_ad"
                    .equals(expected)) {
                v = createLoadingView();
            }

            layout.addView(v);
        }

        return v;
    }
}
