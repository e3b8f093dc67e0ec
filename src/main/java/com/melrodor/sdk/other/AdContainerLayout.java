/*
 * Builds the square ad card of the popup: a pager of three ViewSwitcher pages with a bar of three
 * indicator dots at its bottom, one page and one dot per slot in the owning AdPopupView's adList.
 * showPage fills the hidden view of a page's switcher, either with an "installed" screen (app icon
 * and name) or with the ad picture, then flips the switcher and moves the pager and dot if needed.
 * Page changes made in the pager reach PageChangeListener, which reads and updates the popup's
 * currentIndex, timer fields and slots, and calls back into showPage and selectIndicator. The
 * popup's activity, currentIndex and popupSize must be set before this layout is constructed.
 */
package com.melrodor.sdk.other;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.melrodor.sdk.popup.ui.OnViewChangeListener;
import com.melrodor.sdk.popup.ui.ScrollLayout;

class AdContainerLayout extends RelativeLayout {
    private ScrollLayout scrollLayout;
    private LinearLayout indicatorLayout;
    /**
     * The dot now drawn as selected; selectIndicator resets it to the normal image before moving
     * this reference to the new dot.
     */
    private ImageView currentIndicator;// 底部的小圆点
    /**
     * Created with a reference to this layout so it can call showPage and selectIndicator when the
     * pager reports a new page.
     */
    private OnViewChangeListener pageListener = new PageChangeListener(this);
    final AdPopupView popup;

    AdContainerLayout(AdPopupView adPopupView, Context context) {
        super(context);

        // Must be assigned before initLayout, which reads popup.activity, popup.currentIndex and
        // AdPopupView.popupSize.
        this.popup = adPopupView;
        initLayout();
    }

    void showPage(int index) {
        // The index must be 0 to 2, since there are three slots and three pages; an empty (null)
        // slot or a hidden layout makes this a no-op.
        AdTask adInfo = popup.adList.get(index);
        if (getVisibility() != View.VISIBLE || adInfo == null) {
            return;
        }

        // Each pager child is a switcher from createSwitcher, in the same order as the slots.
        ViewSwitcher layout = (ViewSwitcher) scrollLayout.getChildAt(index);

        // 检查是否已经安装
        if (popup.isAppInstalled(adInfo)) {
            // 设置下载完成界面数据
            View v = popup.prepareView(layout, "tag_loaded_ad");

            // Id 116 is the app icon inside the view built by createLoadedView.
            ImageView icon = v
                    .findViewById(116);
            // Falls back to the bundled default icon when the icon download returned no bitmap.
            if (adInfo.iconBitmap != null) {
                icon.setImageBitmap(BitmapUtil.process(adInfo.iconBitmap,
                        BitmapUtil.DEFAULT_OPTION));
            } else {
                icon.setImageDrawable(AssetDrawables.loadAssetDrawable(
                        getContext(), "ncc_popup_icon_default.png"));
            }

            TextView appName = v
                    .findViewById(118);
            // The name is cleared explicitly because prepareView can return a previously used view
            // whose old name would otherwise stay visible.
            if (!TextUtils.isEmpty(adInfo.appName)) {
                appName.setText(adInfo.appName);
            } else {
                appName.setText("");
            }
        } else {
            // 检查返回的界面方式
            View view = popup.prepareView(layout, "tag_server_ad");

            // The server ad view is a bare ImageView from createServerAdView, so the returned view
            // itself is the image.
            ImageView img = (ImageView) view;
            img.setImageBitmap(BitmapUtil.process(adInfo.adBitmap,
                    BitmapUtil.DEFAULT_OPTION));
        }

        // Animates the prepared view in; the view that was showing becomes the switcher's next
        // view and is reused or replaced on the following call.
        layout.showNext();

        // A slot can finish loading after the user has paged away, e.g. a load for slot 0
        // completes while page 1 is shown; this then jumps the pager back to page 0 and selects
        // dot 0.
        if (scrollLayout.getCurrentScreen() != index) {
            scrollLayout.setToScreen(index);
            selectIndicator(index);
        }
    }

    /**
     * Swaps dot images so exactly the dot at index is drawn selected; an out-of-range index makes
     * getChildAt return null and nothing changes.
     */
    final void selectIndicator(int index) {
        View newIndicator = indicatorLayout.getChildAt(index);
        if (newIndicator != null) {
            currentIndicator.setImageDrawable(AssetDrawables
                    .loadAssetDrawable(getContext(),
                            "ncc_popup_indicator_normal.png"));
            currentIndicator = (ImageView) newIndicator;
            currentIndicator.setImageDrawable(AssetDrawables
                    .loadAssetDrawable(getContext(),
                            "ncc_popup_indicator_selected.png"));
        }
    }

    private void initLayout() {
        setId(100);
        // popupSize was just set by AdPopupView.initLayout to nine tenths of the screen width, so
        // the card is a square of that side.
        setLayoutParams(new LayoutParams(AdPopupView.popupSize, AdPopupView.popupSize));
        setBackgroundDrawable(AssetDrawables.loadAssetDrawable(
                getContext(), "ncc_popup_main_bg.png"));

        // 背景内补白
        int padding = DensityUtil.dipToPx(getContext(), 2);
        setPadding(padding, padding, padding, padding);

        // 创建翻页界面
        addView(createPagerLayout());

        // createPagerLayout must run first because it creates indicatorLayout; the dot for the
        // popup's starting index (0 unless changed) is marked selected.
        currentIndicator = (ImageView) indicatorLayout
                .getChildAt(popup.currentIndex);// 一开始indicator选中第一个小圆点
        currentIndicator.setImageDrawable(AssetDrawables
                .loadAssetDrawable(getContext(),
                        "ncc_popup_indicator_selected.png"));
    }

    private ViewSwitcher createSwitcher() {
        ViewSwitcher viewSwitcher = popup.createViewSwitcher();
        // All three switchers share id 107, which AdPopupView.onClick matches to open the current
        // slot's ad.
        viewSwitcher.setId(107);
        LayoutParams flp = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        viewSwitcher.setLayoutParams(flp);
        viewSwitcher.setOnClickListener(popup);

        return viewSwitcher;
    }

    private ScrollLayout createScrollLayout() {
        ScrollLayout scrollLayout = new ScrollLayout(getContext());
        LayoutParams params = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        scrollLayout.setLayoutParams(params);
        return scrollLayout;
    }

    private View createPagerLayout() {
        RelativeLayout pagerLayout = new RelativeLayout(popup.activity);
        pagerLayout.setId(114);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.ABOVE, 102);
        pagerLayout.setLayoutParams(params);

        scrollLayout = createScrollLayout();
        // Three pages, matching the three slots filled by AdPopupView.initAdSlots and the three
        // dots of createIndicatorBar.
        scrollLayout.addView(createSwitcher());
        scrollLayout.addView(createSwitcher());
        scrollLayout.addView(createSwitcher());
        scrollLayout.setOnViewChangeListener(pageListener);
        pagerLayout.addView(scrollLayout);
        // Added after the pager so the dot bar is drawn over the bottom of the pages.
        pagerLayout.addView(createIndicatorBar());
        return pagerLayout;
    }

    private View createIndicatorBar() {
        indicatorLayout = new LinearLayout(popup.activity);

        // A full-width bar 12 dp high pinned to the bottom of the pager area, with the dots
        // centred.
        int barHeight = DensityUtil.dipToPx(getContext(), 12);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, barHeight);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        indicatorLayout.setGravity(Gravity.CENTER);
        indicatorLayout.setLayoutParams(params);
        indicatorLayout.setBackgroundDrawable(AssetDrawables.loadAssetDrawable(
                getContext(), "ncc_popup_indicator_bg.png"));

        indicatorLayout.addView(createIndicatorDot());
        indicatorLayout.addView(createIndicatorDot());
        indicatorLayout.addView(createIndicatorDot());

        return indicatorLayout;
    }

    private ImageView createIndicatorDot() {
        ImageView iv = new ImageView(popup.activity);
        iv.setScaleType(ScaleType.FIT_CENTER);
        // Each dot is a 6 dp square with an 8 dp gap on its left, starting in the normal
        // (unselected) image.
        int separatorWidth = DensityUtil.dipToPx(getContext(), 6);
        int leftMargin = DensityUtil.dipToPx(getContext(), 8);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                separatorWidth, separatorWidth);
        params.leftMargin = leftMargin;
        iv.setLayoutParams(params);

        iv.setImageDrawable(AssetDrawables.loadAssetDrawable(getContext(),
                "ncc_popup_indicator_normal.png"));
        return iv;
    }
}
