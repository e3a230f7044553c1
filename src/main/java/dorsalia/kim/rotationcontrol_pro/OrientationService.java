/*
 * Forces the screen orientation by attaching an invisible, zero-size system alert window whose
 * requested screen orientation the system follows, and offers the modes as buttons in an ongoing
 * foreground notification. Requests arrive as start intents through onStartCommand or as
 * broadcasts from the notification buttons caught by OrientationReceiver; both paths call
 * applyOrientation and then updateNotification, which calls layoutButtons to rebuild the button
 * rows. The static mLastSettingView (the overlay in force, or null) and mOrientation (the current
 * action) are shared by these methods and decide which button is drawn as selected and what a tap
 * on it does. layoutButtons must run before updateNotification reads secondRowCount, and onDestroy
 * removes the overlay and clears both statics.
 */
package dorsalia.kim.rotationcontrol_pro;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;

import java.util.ArrayList;

import dorsalia.kim.rotationcontrol_pro.util.AppPrefs;
import dorsalia.kim.rotationcontrol_pro.util.UiHelper;

public class OrientationService extends Service
{
    Context context = null;
    private final int notificationId = 1034;
    /**
     * Returns no binder, so the service is driven only through start intents and broadcasts.
     */
    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }


    /**
     * Created and registered in onCreate and unregistered in onDestroy; it handles button
     * broadcasts, PAUSE and configuration changes for this instance.
     */
    OrientationReceiver orientationReceiver = null; // 방송 수신기

    /**
     * Scratch list for one layoutButtons call: filled from the active actions in its first loop
     * and cleared at its end, so it is empty between calls.
     */
    ArrayList<ButtonInfo> buttons = new ArrayList();

    /**
     * Everything one notification button needs: its broadcast action, a PendingIntent that resends
     * that action when tapped, a selected and an unselected icon at each of the three button
     * sizes, the id of its image view and the layout that holds that view.
     */
    class ButtonInfo
    {
        String action;
        Intent intent;
        PendingIntent pendingIntent;
        int icon24Selected, icon24Unselected;
        int icon32Selected, icon32Unselected;
        int icon44Selected, icon44Unselected;
        int buttonViewId;
        int buttonLayoutId;
        public ButtonInfo(Context context, String action, int icon24Selected, int icon24Unselected, int icon32Selected, int icon32Unselected, int icon44Selected, int icon44Unselected, int buttonViewId, int buttonLayoutId)
        {
            this.action = action;
            intent = new Intent(action);
            // Request code 0 and flags 0 for every button; the PendingIntents still differ because
            // each wraps a different action, and the action takes part in PendingIntent matching.
            pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

            this.icon24Selected = icon24Selected;
            this.icon24Unselected = icon24Unselected;
            this.icon32Selected = icon32Selected;
            this.icon32Unselected = icon32Unselected;
            this.icon44Selected = icon44Selected;
            this.icon44Unselected = icon44Unselected;

            this.buttonViewId = buttonViewId;
            this.buttonLayoutId = buttonLayoutId;
        }
    }
    /**
     * Row split computed by layoutButtons and read afterwards by updateNotification;
     * secondRowCount is 0 when all buttons fit in the first row.
     */
    int firstRowCount = 0;
    int secondRowCount = 0;
    /**
     * Fills expandedView with one button per recognized entry of activeActions, split over one or
     * two rows by the usable width, and marks the button whose view id equals buttonId as
     * selected. As a side effect it sets mOrientation to the selected button's action, which
     * isPortrait reads later in this same call.
     */
    private void layoutButtons(RemoteViews expandedView, ArrayList<String> activeActions, int buttonId)
    {
        Context context = RotationControlApp.getAppContext();

        for(int i = 0; i < activeActions.size(); ++i)
        {
            String action = activeActions.get(i);
            ButtonInfo buttonInfo = null;

            // Each branch pairs an action string with its icons, view id and button layout; an
            // action matching no branch leaves buttonInfo null and gets no button.
            if(action.equals("dorsalia.kim.rotationcontrol_pro.CURRENT_FIXED"))
            {
                 buttonInfo = new ButtonInfo(context, action,
                        R.drawable.lock_select_24,
                        R.drawable.lock_deselect_24,
                        R.drawable.lock_select_32,
                        R.drawable.lock_deselect_32,
                        R.drawable.lock_select_44,
                        R.drawable.lock_deselect_44,
                        R.id.btnCurrentFixed,
                        R.layout.btn_current_fixed);
            }
            else if(action.equals("dorsalia.kim.rotationcontrol_pro.AUTO"))
            {
                 buttonInfo = new ButtonInfo(context, action,
                        R.drawable.auto_select_24,
                        R.drawable.auto_deselect_24,
                        R.drawable.auto_select_32,
                        R.drawable.auto_deselect_32,
                        R.drawable.auto_select_44,
                        R.drawable.auto_deselect_44,
                        R.id.btnAuto,
                        R.layout.btn_auto);
            }
            else if(action.equals("dorsalia.kim.rotationcontrol_pro.PORTRAIT"))
            {
                buttonInfo = new ButtonInfo(context, action,
                        R.drawable.portrait_select_24,
                        R.drawable.portrait_deselect_24,
                        R.drawable.portrait_select_32,
                        R.drawable.portrait_deselect_32,
                        R.drawable.portrait_select_44,
                        R.drawable.portrait_deselect_44,
                        R.id.btnPortrait,
                        R.layout.btn_portrait);
            }
            else if(action.equals("dorsalia.kim.rotationcontrol_pro.LANDSCAPE"))
            {
                buttonInfo = new ButtonInfo(context, action,
                        R.drawable.landscape_select_24,
                        R.drawable.landscape_deselect_24,
                        R.drawable.landscape_select_32,
                        R.drawable.landscape_deselect_32,
                        R.drawable.landscape_select_44,
                        R.drawable.landscape_deselect_44,
                        R.id.btnLandscape,
                        R.layout.btn_landscape);
            }
            else if(action.equals("dorsalia.kim.rotationcontrol_pro.REVERSE_PORTRAIT"))
            {
                buttonInfo = new ButtonInfo(context, action,
                        R.drawable.reverse_portrait_select_24,
                        R.drawable.reverse_portrait_deselect_24,
                        R.drawable.reverse_portrait_select_32,
                        R.drawable.reverse_portrait_deselect_32,
                        R.drawable.reverse_portrait_select_44,
                        R.drawable.reverse_portrait_deselect_44,
                        R.id.btnReversePortrait,
                        R.layout.btn_reverse_portrait);
            }
            else if(action.equals("dorsalia.kim.rotationcontrol_pro.REVERSE_LANDSCAPE"))
            {
                buttonInfo = new ButtonInfo(context, action,
                        R.drawable.reverse_landscape_select_24,
                        R.drawable.reverse_landscape_deselect_24,
                        R.drawable.reverse_landscape_select_32,
                        R.drawable.reverse_landscape_deselect_32,
                        R.drawable.reverse_landscape_select_44,
                        R.drawable.reverse_landscape_deselect_44,
                        R.id.btnReverseLandscape,
                        R.layout.btn_reverse_landscape);
            }
            else if(action.equals("dorsalia.kim.rotationcontrol_pro.SENSOR_PORTRAIT"))
            {
                buttonInfo = new ButtonInfo(context, action,
                        R.drawable.sensor_portrait_select_24,
                        R.drawable.sensor_portrait_deselect_24,
                        R.drawable.sensor_portrait_select_32,
                        R.drawable.sensor_portrait_deselect_32,
                        R.drawable.sensor_portrait_select_44,
                        R.drawable.sensor_portrait_deselect_44,
                        R.id.btnSensorPortrait,
                        R.layout.btn_sensor_portrait);
            }
            else if(action.equals("dorsalia.kim.rotationcontrol_pro.SENSOR_LANDSCAPE"))
            {
                buttonInfo = new ButtonInfo(context, action,
                        R.drawable.sensor_landscape_select_24,
                        R.drawable.sensor_landscape_deselect_24,
                        R.drawable.sensor_landscape_select_32,
                        R.drawable.sensor_landscape_deselect_32,
                        R.drawable.sensor_landscape_select_44,
                        R.drawable.sensor_landscape_deselect_44,
                        R.id.btnSensorLandscape,
                        R.layout.btn_sensor_landscape);
            }
            else if(action.equals("dorsalia.kim.rotationcontrol_pro.USER_PORTRAIT"))
            {
                buttonInfo = new ButtonInfo(context, action,
                        R.drawable.user_portrait_select_24,
                        R.drawable.user_portrait_deselect_24,
                        R.drawable.user_portrait_select_32,
                        R.drawable.user_portrait_deselect_32,
                        R.drawable.user_portrait_select_44,
                        R.drawable.user_portrait_deselect_44,
                        R.id.btnUserPortrait,
                        R.layout.btn_user_portrait);
            }
            else if(action.equals("dorsalia.kim.rotationcontrol_pro.USER_LANDSCAPE"))
            {
                buttonInfo = new ButtonInfo(context, action,
                        R.drawable.user_landscape_select_24,
                        R.drawable.user_landscape_deselect_24,
                        R.drawable.user_landscape_select_32,
                        R.drawable.user_landscape_deselect_32,
                        R.drawable.user_landscape_select_44,
                        R.drawable.user_landscape_deselect_44,
                        R.id.btnUserLandscape,
                        R.layout.btn_user_landscape);
            }
            else if(action.equals("dorsalia.kim.rotationcontrol_pro.AUTO_FORCE"))
            {
                buttonInfo = new ButtonInfo(context, action,
                        R.drawable.auto_force_select_24,
                        R.drawable.auto_force_deselect_24,
                        R.drawable.auto_force_select_32,
                        R.drawable.auto_force_deselect_32,
                        R.drawable.auto_force_select_44,
                        R.drawable.auto_force_deselect_44,
                        R.id.btnAuto_Force,
                        R.layout.btn_auto_force);
            }

            if(buttonInfo != null) {
                // Only a button that is listed in activeActions and matches buttonId updates
                // mOrientation; if the selected mode's button is not active, mOrientation keeps
                // its previous value.
                if(buttonInfo.buttonViewId == buttonId) {
                    mOrientation = buttonInfo.action;
                }
                buttons.add(buttonInfo);
             }
        }

        // Button width in pixels: the stored size picks 25, 33 or 45 dp converted for this screen,
        // and any other stored size keeps 32, used as raw pixels.
        int icon_size = 32;
        String btnSize = AppPrefs.getButtonSize();
        switch(btnSize) {
            case "Small":   icon_size = UiHelper.dpToPx(this, 25); break;
            case "Normal": icon_size = UiHelper.dpToPx(this, 33); break;
            case "Large": icon_size = UiHelper.dpToPx(this, 45); break;
        }

        firstRowCount = buttons.size();
        secondRowCount = 0;

        // 1. 항목수를 한 줄에 뿌려야 하는 갯수를 리턴한다. 상태바 길이 / 아이콘크기]
        int screen_width, screen_height;
        screen_width = UiHelper.getScreenWidth(this);
        screen_height = UiHelper.getScreenHeight(this);
        int margin_by;
        // The usable row width is the screen's short side in portrait and its long side otherwise,
        // each reduced by its own margin percentage; a margin of 0 or less leaves it whole.
        // Because isPortrait looks at mOrientation and the overlay, the width follows the forced
        // orientation, not only the physical one.
        if(isPortrait()) {
            margin_by = Math.min(screen_height, screen_width);
            int margin_size = AppPrefs.getVerticalMargin();
            if(margin_size > 0) {
                // Integer arithmetic; for example a 1080 px side with a margin of 10 gives 1080 -
                // 10800 / 100 = 972.
                margin_by -= (margin_by * margin_size)/100;
            }
        } else {
            margin_by = Math.max(screen_height, screen_width);
            int margin_size = AppPrefs.getHorizonMargin();
            if(margin_size > 0) {
                margin_by -= (margin_by * margin_size)/100;
            }
        }
        screen_width = margin_by;

        // One button width is held back before dividing. Continuing the example with 99 px
        // buttons: 972 - 99 = 873 and 873 / 99 = 8 fit in the first row, so 10 active buttons
        // leave 2 for the second row.
        screen_width -= icon_size;
        UiHelper.logDebug(LOG_TAG, "screen_width:%d, button_width:%d, button_cnt[%d]", screen_width, icon_size, buttons.size());
        // 현재 첫번째 row 에 나타낼 수 있는 항목 갯수를 계산한다.
        firstRowCount = screen_width / icon_size;
        // 현재 두번째 row 에 나타낼 항목 갯수를 계산한다.
        secondRowCount = buttons.size() - firstRowCount;
        // Clamps the case where every button fits, so the second row is created only when it will
        // hold at least one button.
        if(secondRowCount < 0) secondRowCount = 0;

        // The second row layout is added to notification_main only when needed; it supplies
        // btn_container_second, which the overflowing buttons are added to below.
        if(secondRowCount > 0) { // 2층 버튼이 필요하면
             RemoteViews second_layer = new RemoteViews(context.getPackageName(), R.layout.notification_second);
            expandedView.addView(R.id.notification_main, second_layer);
            UiHelper.logDebug(LOG_TAG, "new second_layer");
        }

        UiHelper.logDebug(LOG_TAG, "after button_cnt[%d], first_row_cnt[%d], second_row_cnt[%d]", buttons.size(), firstRowCount, secondRowCount);
        // 각 아이콘별로....
        int button_cnt = 0;
        // Second pass: each button is placed in a row, then given its icon and its click action.
        for (ButtonInfo buttonInfo : buttons)
        {
            // 현재 Remote view 에  아이콘 버튼을 제거한다.
            expandedView.removeAllViews(buttonInfo.buttonViewId);
            // 새로운 아이콘 버튼 layout 을 추가한다.
            RemoteViews btnView = new RemoteViews(context.getPackageName(), buttonInfo.buttonLayoutId);
            // 현재 추가할 아이콘 버튼이 몇번째 버튼인지 결정하여.. 적절한 위치(1번? 2번 row) 에 위치시킨다.
            try {
            // The pre-increment makes button_cnt the 1-based position of this button, so with
            // firstRowCount 8 the ninth button is the first to go to the second row. An exception
            // here is only logged; the icon and click action below are still set.
            if(++button_cnt > firstRowCount) // 두번째 버튼 줄로 넣자.
                expandedView.addView(R.id.btn_container_second, btnView);
            else // 첫번째 버튼 줄로 넣자.
                expandedView.addView(R.id.btn_container, btnView);
            } catch(Exception e) {    e.printStackTrace();    UiHelper.logDebug(LOG_TAG, "expandedView.addView exception!!");              }

           // *** Small / Normal / Large 이냐에 따라 각 버튼 뷰의 이미지를 변경한다.***
            String icon_btn_size = AppPrefs.getButtonSize();
            // The selected button has two states. With an overlay in force it shows the selected
            // icon and its tap sends PAUSE, so tapping it again releases the forced orientation;
            // with no overlay it shows the unselected icon and its tap re-applies its own action.
            if(buttonInfo.buttonViewId == buttonId) {// 현재 처리중인 버튼이 선택된 버튼인 경우
                UiHelper.logDebug(LOG_TAG, "OrientationService::mLastSettingView is %s", mLastSettingView == null?"null":"not null");
                // 이미 활성화된 화면이 있는 경우 버튼 선택상태로 나타나되 .. 버튼을 누르면 화면을 비활성화
                if(mLastSettingView != null) {
                    // The icon set follows the stored size; a size other than Small, Normal or
                    // Large sets no image here.
                    switch (icon_btn_size) { case "Small": expandedView.setImageViewResource(buttonInfo.buttonViewId, buttonInfo.icon24Selected); break; case "Normal": expandedView.setImageViewResource(buttonInfo.buttonViewId, buttonInfo.icon32Selected); break; case "Large": expandedView.setImageViewResource(buttonInfo.buttonViewId, buttonInfo.icon44Selected); break; }
                    // 버튼이 클릭되면 ... 화면을 PAUSE 상태로 만든다.
                    Intent btnIntent = new Intent("dorsalia.kim.rotationcontrol_pro.PAUSE");
                    // PAUSE belongs to no single button, so one PendingIntent with request code 0
                    // serves whichever button is selected.
                    PendingIntent btnPending = PendingIntent.getBroadcast(context, 0, btnIntent, 0);
                    expandedView.setOnClickPendingIntent(buttonInfo.buttonViewId, btnPending);
               } else { // 활성화된 화면이 없는 경우 . 버튼 미선택상태로 ...
                    switch (icon_btn_size) { case "Small": expandedView.setImageViewResource(buttonInfo.buttonViewId, buttonInfo.icon24Unselected); break; case "Normal": expandedView.setImageViewResource(buttonInfo.buttonViewId, buttonInfo.icon32Unselected); break; case "Large": expandedView.setImageViewResource(buttonInfo.buttonViewId, buttonInfo.icon44Unselected); break; }
                    // 화면 활성화
                    expandedView.setOnClickPendingIntent(buttonInfo.buttonViewId, buttonInfo.pendingIntent);
                }
            }
            else {       // 선택되지 않은 버튼처리
                // Unselected buttons show the unselected icon and resend their own action when
                // tapped.
                switch (icon_btn_size) { case "Small": expandedView.setImageViewResource(buttonInfo.buttonViewId, buttonInfo.icon24Unselected); break; case "Normal": expandedView.setImageViewResource(buttonInfo.buttonViewId, buttonInfo.icon32Unselected); break; case "Large": expandedView.setImageViewResource(buttonInfo.buttonViewId, buttonInfo.icon44Unselected);  break; }
                // 화면 활성화
                expandedView.setOnClickPendingIntent(buttonInfo.buttonViewId, buttonInfo.pendingIntent);
            }

            // 현재 추가한 버튼의 갯수가 첫번째 + 두번째 row 의 갯수를 넘어서게 되는 경우 더 이상 추가하지 말자.
            if(firstRowCount + secondRowCount < button_cnt) {
                UiHelper.logDebug(LOG_TAG, "Button 갯수 초과, 현재 버튼 개수[%d] first_row_button_cnt[%d] second_button_cnt[%d]", button_cnt, firstRowCount, secondRowCount);
                break;
           }
        }
        // Emptied so the next call does not append to these buttons.
        buttons.clear();
    }

    /**
     * Reports whether an OrientationService is among the running services by comparing each
     * entry's class name with this class's name; being static, it needs no instance. Each call
     * increments serviceCheckCount.
     */
    public static boolean isServiceRunning() {
        Context context = RotationControlApp.getAppContext();
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        String serviceName = OrientationService.class.getName(); // 체크할 서비스의 이름

        serviceCheckCount++;
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
        { if (serviceName.equals(service.service.getClassName())) return true; }
        return false;
    }
    /**
     * Counts isServiceRunning calls across the process.
     */
    static int serviceCheckCount = 0;
    /**
     * Action string of the current mode. Written by applyOrientation, onStartCommand and
     * layoutButtons, read by isPortrait, and reset to empty in onDestroy; being static, it is
     * shared with any later instance until then.
     */
    private static String mOrientation = "";
    /**
     * The overlay view now forcing the orientation, or null when none is attached (not yet
     * applied, after PAUSE, or after onDestroy). A non-null value makes the mode's button draw as
     * selected.
     */
    private static View mLastSettingView = null;

    /**
     * Rebuilds the whole notification from stored preferences and posts it as the foreground
     * notification. The stored mode decides the selected button and the label text, and the row
     * layout comes from layoutButtons, which must run before secondRowCount is read below.
     */
    private void updateNotification()
    {
        Context context = RotationControlApp.getAppContext();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String contentTitle = context.getString(R.string.prefRunning_summary);
        long when = System.currentTimeMillis();

        // Tapping the image or the notification opens SettingsActivity; CLEAR_TOP with SINGLE_TOP
        // reuses an instance already at the top of its task instead of stacking a new one.
        Intent notifyIntent = new Intent(context, SettingsActivity.class);
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notifyIntent, 0);
        ArrayList<String> activeButtons = AppPrefs.getActiveActions();
        RemoteViews expandedView = new RemoteViews(context.getPackageName(), R.layout.notification);
        expandedView.setOnClickPendingIntent(R.id.image, pendingIntent);

        // Stored mode names map to button ids and labels; "auto" and any unrecognized value fall
        // to the default and select the AUTO button.
        String orientation = AppPrefs.getOrientationMode();
        String message = null;
        switch(orientation) {
            case "current_fixed" :   layoutButtons(expandedView, activeButtons, R.id.btnCurrentFixed);  message = String.format("[%s]", context.getString(R.string.current_fixed)); break;
            case "portrait" :   layoutButtons(expandedView, activeButtons, R.id.btnPortrait);  message = String.format("[%s]", context.getString(R.string.portrait));                 break;
            case "landscape" :   layoutButtons(expandedView, activeButtons, R.id.btnLandscape);  message = String.format("[%s]", context.getString(R.string.landscape));            break;
            case "reverse_portrait" :   layoutButtons(expandedView, activeButtons, R.id.btnReversePortrait);  message = String.format("[%s]", context.getString(R.string.reverse_portrait));    break;
            case "reverse_landscape" :   layoutButtons(expandedView, activeButtons, R.id.btnReverseLandscape);  message = String.format("[%s]", context.getString(R.string.reverse_landscape));  break;
            case "sensor_portrait" :   layoutButtons(expandedView, activeButtons, R.id.btnSensorPortrait);  message = String.format("[%s]", context.getString(R.string.sensor_portrait));      break;
            case "sensor_landscape" :   layoutButtons(expandedView, activeButtons, R.id.btnSensorLandscape);  message = String.format("[%s]", context.getString(R.string.sensor_landscape));    break;
            case "user_portrait" :   layoutButtons(expandedView, activeButtons, R.id.btnUserPortrait);  message = String.format("[%s]", context.getString(R.string.user_portrait));        break;
            case "user_landscape" :   layoutButtons(expandedView, activeButtons, R.id.btnUserLandscape);  message = String.format("[%s]", context.getString(R.string.user_landscape));    break;
            case "auto_force" :   layoutButtons(expandedView, activeButtons, R.id.btnAuto_Force);  message = String.format("[%s]", context.getString(R.string.auto_force));    break;
            default :   layoutButtons(expandedView, activeButtons, R.id.btnAuto);  message = String.format("[%s]", context.getString(R.string.auto));    break;
        }
        expandedView.setTextViewText(R.id.textView, message);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.mipmap.notification)
                .setContentIntent(pendingIntent)
                .setOngoing(true);

        // Minimum priority when the status bar icon is turned off, which on platforms that honor
        // notification priority keeps the icon out of the status bar.
        if(!AppPrefs.isStatusBarIcon())
        builder.setPriority(Notification.PRIORITY_MIN);
        Notification notification = builder.build();

        String btnSize = AppPrefs.getButtonSize();
        if(secondRowCount == 0 && btnSize.equals("Small")) { // 버튼이 첫번째 줄에만 나타나고 Small 형태로만 나타날 때..
            // Collapsed and expanded views share expandedView, so both show the same rows.
            notification.contentView = expandedView;
            notification.bigContentView = expandedView;
            UiHelper.logDebug(LOG_TAG, "notification.contentView setting ");
        }
        else {  // 2층으로 나타나거나 Small / Normal/ Large 버튼형태 일때.....
            notification.contentView = expandedView; notification.bigContentView = expandedView;
            UiHelper.logDebug(LOG_TAG, "notification.bigContentView setting");
        }
        // Calling startForeground again with the same id replaces the posted notification, so
        // every update goes through here and the service stays in the foreground.
        startForeground(1, notification);
    }

    /**
     * Removes every notification this app has posted, including the foreground one.
     */
    private void cancelNotification() {
        Context context = RotationControlApp.getAppContext();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }


    /**
     * Decides which screen side layoutButtons uses as row width. Portrait-type forced modes answer
     * true at once; with no overlay the mode is treated as AUTO; AUTO, AUTO_FORCE and
     * CURRENT_FIXED read the live display rotation; every other mode, such as the landscape ones,
     * answers false.
     */
    public boolean isPortrait()
    {
        // Explicit portrait modes held by the overlay answer true without looking at the display.
        for(String orientation :new String[] {"dorsalia.kim.rotationcontrol_pro.PORTRAIT",
                "dorsalia.kim.rotationcontrol_pro.REVERSE_PORTRAIT",
                "dorsalia.kim.rotationcontrol_pro.SENSOR_PORTRAIT",
                "dorsalia.kim.rotationcontrol_pro.USER_PORTRAIT"}) {
            if(mLastSettingView != null && mOrientation.equals(orientation))
                return true;
        }

        boolean isPort = false;
        String orientation = mOrientation;
        // With no overlay the system decides the rotation, so the live display is what counts.
        if(mLastSettingView == null) orientation = "dorsalia.kim.rotationcontrol_pro.AUTO";
        switch (orientation)
        {
            case "dorsalia.kim.rotationcontrol_pro.AUTO":
            case "dorsalia.kim.rotationcontrol_pro.AUTO_FORCE":
            case "dorsalia.kim.rotationcontrol_pro.CURRENT_FIXED":
                // Only these modes consult the display, since their action fixes no orientation.
                // mOrientation is CURRENT_FIXED here when layoutButtons selected that button, even
                // though the overlay holds a concrete orientation.
                WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
                int orientation_code = wm.getDefaultDisplay().getOrientation();
                UiHelper.logDebug(LOG_TAG, "mOrientation[%s] orientation[%d]", mOrientation, orientation_code);
                // 각 적용된 화면이 portrait 상태인지 아닌지 판별.......
                switch (orientation_code)
                {
                    // Rotation 0 and 180 count as portrait on a device whose natural orientation is
                    // portrait; the configuration's orientation below corrects it for the others.
                    case Surface.ROTATION_0:
                    case Surface.ROTATION_180:
                        isPort = true;
                }
                // Example: a phone at ROTATION_90 stays false; a device that is landscape at
                // ROTATION_0 gets true from the switch and is flipped to false.
                if (isNaturalLandscape(orientation_code))
                    isPort = !isPort;
                break;
        }

        return isPort;
    }

    /**
     * True on a device whose natural orientation is landscape: the configuration is landscape at
     * rotation 0 or 180, or portrait at 90 or 270.
     */
    private boolean isNaturalLandscape(int rotation) {
        // Surface rotations run from 0 to 3, so rotation % 2 is 0 for ROTATION_0 and ROTATION_180.
        // Example: ROTATION_90 (1) with a landscape configuration is compared with PORTRAIT and
        // gives false, as on a phone.
        return getResources().getConfiguration().orientation == (rotation % 2 == 0 ?
                Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT);
    }


    // 서비스가 만들어진 후...
    @Override
    public void onCreate()
    {
        UiHelper.logDebug(LOG_TAG,"OrientationService onCreate called!!");

        // 1. 화면 회전 방송 수신기 등록
        IntentFilter orientationFilter = new IntentFilter();
        // Registers the eleven mode actions, PAUSE and configuration changes; these are the
        // strings the notification buttons broadcast, so button taps arrive at
        // OrientationReceiver.
        orientationFilter.addAction("dorsalia.kim.rotationcontrol_pro.CURRENT_FIXED");
        orientationFilter.addAction("dorsalia.kim.rotationcontrol_pro.AUTO");
        orientationFilter.addAction("dorsalia.kim.rotationcontrol_pro.AUTO_FORCE");
        orientationFilter.addAction("dorsalia.kim.rotationcontrol_pro.PORTRAIT");
        orientationFilter.addAction("dorsalia.kim.rotationcontrol_pro.LANDSCAPE");
        orientationFilter.addAction("dorsalia.kim.rotationcontrol_pro.REVERSE_PORTRAIT");
        orientationFilter.addAction("dorsalia.kim.rotationcontrol_pro.REVERSE_LANDSCAPE");
        orientationFilter.addAction("dorsalia.kim.rotationcontrol_pro.SENSOR_PORTRAIT");
        orientationFilter.addAction("dorsalia.kim.rotationcontrol_pro.SENSOR_LANDSCAPE");
        orientationFilter.addAction("dorsalia.kim.rotationcontrol_pro.USER_PORTRAIT");
        orientationFilter.addAction("dorsalia.kim.rotationcontrol_pro.USER_LANDSCAPE");
        orientationFilter.addAction("dorsalia.kim.rotationcontrol_pro.PAUSE");
        orientationFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);

        orientationReceiver = new OrientationReceiver();
        registerReceiver(orientationReceiver, orientationFilter);
        // Announces the start to any listening settings screen; the notification is not posted
        // here but on the first onStartCommand that carries an action.
        sendBroadcast(new Intent("dorsalia.kim.rotationcontrol_pro.SettingActivity.STARTED"));

        super.onCreate();
     }

    // 서비스가 종료되기 전....
    @Override
    public void onDestroy()
    {
        UiHelper.logDebug(LOG_TAG,"OrientationService onDestroy called!!");
        super.onDestroy();

        // 현재 적용된 가상화면이 있으면 제거한다!!
        if (mLastSettingView != null) {
            // Removing the overlay releases the forced orientation; the statics are reset so a
            // later instance does not see a view attached by this one.
            WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            wm.removeView(mLastSettingView);
            mLastSettingView = null;
        }
        // mOrientation 초기화
        mOrientation = "";
        // 방송 수신기 해제
        unregisterReceiver(orientationReceiver);
        // 환경설정 화면이 있으면 Service Stopped 방송
        sendBroadcast(new Intent("dorsalia.kim.rotationcontrol_pro.SettingActivity.STOPPED"));
        // 상권 표시줄에 표시된 Notification 도 제거
        cancelNotification();
     }

    /**
     * Forces the orientation for an action by attaching a new zero-size overlay window whose
     * screenOrientation the system applies while it is shown. Actions with no case, including AUTO
     * and CURRENT_FIXED, get UNSPECIFIED, which leaves rotation to the system but still counts as
     * an active overlay.
     */
    void applyOrientation(String action)
    {
        View alertView = new View(this);

        // Zero size, not focusable and not touch-modal, so the window takes no space and no input
        // focus, and touches outside it pass through; TYPE_SYSTEM_ALERT requires the overlay
        // permission.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(0, 0,   // Width, Height
                WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,   // SYSTEM_ALERT 로 표시한다.
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);

        // Recorded before the window is added, so it holds the new action even if adding fails.
        mOrientation = action;
        switch (action) {
            case "dorsalia.kim.rotationcontrol_pro.PORTRAIT":   params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;  break;
            case "dorsalia.kim.rotationcontrol_pro.LANDSCAPE":  params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE; break;
            case "dorsalia.kim.rotationcontrol_pro.REVERSE_PORTRAIT":   params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT; break;
            case "dorsalia.kim.rotationcontrol_pro.REVERSE_LANDSCAPE":  params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE; break;
            case "dorsalia.kim.rotationcontrol_pro.SENSOR_LANDSCAPE": params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE; break;
            case "dorsalia.kim.rotationcontrol_pro.SENSOR_PORTRAIT": params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT; break;
            case "dorsalia.kim.rotationcontrol_pro.USER_LANDSCAPE": params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE; break;

            case "dorsalia.kim.rotationcontrol_pro.USER_PORTRAIT": params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT; break;
            case "dorsalia.kim.rotationcontrol_pro.AUTO_FORCE": params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR; break;
            default:         params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED; break;
        }

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        try {
            // The new view is attached before the old one is removed, so the orientation is not
            // left unforced between them. If addView or removeView throws, the service stops, and
            // onDestroy then detaches whatever mLastSettingView still holds.
            wm.addView(alertView, params);
            if (mLastSettingView != null)
                wm.removeView(mLastSettingView);

            mLastSettingView = alertView;
        } catch (Exception e) {
            stopSelf(); // 회전고정 모드 적용 종료.
        }
    }

    private static final String LOG_TAG = "RotationDebug";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or one with no action changes nothing; every path returns the base class's
        // result.
        if (intent == null) return super.onStartCommand(intent, flags, startId);
        String fixedOrientation = intent.getAction();
        if (fixedOrientation == null || fixedOrientation.isEmpty()) return super.onStartCommand(intent, flags, startId);

        // The start action is used as given, so a CURRENT_FIXED start reaches applyOrientation
        // unconverted and maps to UNSPECIFIED, whereas the receiver turns it into a concrete
        // orientation.
        mOrientation = fixedOrientation;
        UiHelper.logDebug(LOG_TAG, "OrientationService onStartCommand Orientation[%s]", mOrientation);
        applyOrientation(mOrientation);
        // Runs after applyOrientation so that mLastSettingView is already set when the selected
        // button is drawn.
        updateNotification();
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles the broadcasts registered in onCreate on the main thread: a configuration change
     * only redraws the notification, PAUSE drops the overlay, and a mode action stores the mode,
     * applies it and redraws.
     */
    class OrientationReceiver extends BroadcastReceiver
    {
        /**
         * Time in ms of the last broadcast that carried source bounds; it starts at 0, so nothing
         * is dropped at first.
         */
        long last_source_received = 0;
        @Override
        public void onReceive(Context c, Intent intent)
        {
            if(intent == null) return;
            String action = intent.getAction();
            if(action == null || action.isEmpty()) return;

            if(action.equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
                // A rotation can change which side isPortrait picks, and so how many buttons fit
                // per row.
                updateNotification();
                return;
            }

            UiHelper.logDebug(LOG_TAG, "MyBroadcastReceiver onReceive action[%s] getFlags[%x]", action, intent.getFlags());
            // This flag test only affects logging.
            if((intent.getFlags() & Intent.FLAG_RECEIVER_REPLACE_PENDING) == 0)
                UiHelper.logDebug(LOG_TAG, "MyBroadcastReceiver onReceive action[%s]", action);
            // Broadcasts with source bounds, such as a notification button tap, record their time;
            // one without bounds arriving within 60 ms is dropped. Example: a tap at t = 1000 ms
            // and a boundless broadcast at t = 1040 give 40 < 60, so it is ignored; at t = 1070 it
            // is handled.
            if(intent.getSourceBounds() != null)
                last_source_received = System.currentTimeMillis();
            else {// 현재시간과 last_source_received 가 60ms 미만일 때.
                if(System.currentTimeMillis() - last_source_received < 60) // 60ms 이하이면 안됨.
                    return;
            }
            // PAUSE keeps the stored mode and removes only the overlay, so rotation returns to the
            // system and the redrawn notification shows the mode's button unselected, ready to
            // re-apply it.
            if(action.equals("dorsalia.kim.rotationcontrol_pro.PAUSE")) // 항상 클릭에 대해서 PAUSE/ RESUME 처리를 수행
            {
                if(mLastSettingView != null) { // 설정화면이 표시된 상태이면...
                    WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
                    // removeViewImmediate detaches at once, so the view is gone before the
                    // notification is rebuilt.
                    wm.removeViewImmediate(mLastSettingView);
                    mLastSettingView = null;
                }
                updateNotification();
                return;
            }

            // The action is mapped to an index and back to an action string, storing the mode name
            // on the way; CURRENT_FIXED is the one case whose applied action differs from the
            // received one.
            int selected = -1;
            switch(action)
            {
                case "dorsalia.kim.rotationcontrol_pro.CURRENT_FIXED": selected = 0; break;
                case "dorsalia.kim.rotationcontrol_pro.AUTO": selected = 1; break;
                case "dorsalia.kim.rotationcontrol_pro.PORTRAIT": selected = 2; break;
                case "dorsalia.kim.rotationcontrol_pro.LANDSCAPE": selected = 3; break;
                case "dorsalia.kim.rotationcontrol_pro.REVERSE_PORTRAIT": selected = 4; break;
                case "dorsalia.kim.rotationcontrol_pro.REVERSE_LANDSCAPE": selected = 5; break;
                case "dorsalia.kim.rotationcontrol_pro.SENSOR_PORTRAIT": selected = 6; break;
                case "dorsalia.kim.rotationcontrol_pro.SENSOR_LANDSCAPE": selected = 7; break;
                case "dorsalia.kim.rotationcontrol_pro.USER_PORTRAIT": selected = 8; break;
                case "dorsalia.kim.rotationcontrol_pro.USER_LANDSCAPE": selected = 9; break;
                case "dorsalia.kim.rotationcontrol_pro.AUTO_FORCE": selected = 10; break;
            }

            switch (selected)
            {
                case 1:
                    action = "dorsalia.kim.rotationcontrol_pro.AUTO";
                    AppPrefs.setOrientationMode("auto");
                    break;
                case 2:
                    action = "dorsalia.kim.rotationcontrol_pro.PORTRAIT";
                    AppPrefs.setOrientationMode("portrait");
                    break;
                case 3:
                    action = "dorsalia.kim.rotationcontrol_pro.LANDSCAPE";
                    AppPrefs.setOrientationMode("landscape");
                    break;
                case 4:
                    action = "dorsalia.kim.rotationcontrol_pro.REVERSE_PORTRAIT";
                    AppPrefs.setOrientationMode("reverse_portrait");
                    break;
                case 5:
                    action = "dorsalia.kim.rotationcontrol_pro.REVERSE_LANDSCAPE";
                    AppPrefs.setOrientationMode("reverse_landscape");
                    break;
                case 0: // 현재 화면 고정
                    // The stored mode stays "current_fixed", while the overlay gets the
                    // orientation matching the present rotation. For example, ROTATION_90 becomes
                    // LANDSCAPE on a phone, so the screen stays as it is now. On a device whose
                    // natural orientation is landscape, each rotation is one quarter turn further.
                    int current_rotation = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRotation();
                    // Example: a device that is landscape at ROTATION_0 gets (0 + 1) % 4 = 1,
                    // which the switch below maps to LANDSCAPE.
                    if (isNaturalLandscape(current_rotation))
                        current_rotation = (current_rotation + 1) % 4;
                    AppPrefs.setOrientationMode("current_fixed");
                    switch (current_rotation)
                    {
                        case Surface.ROTATION_0:      action = "dorsalia.kim.rotationcontrol_pro.PORTRAIT"; break;
                        case Surface.ROTATION_90:     action = "dorsalia.kim.rotationcontrol_pro.LANDSCAPE"; break;
                        case Surface.ROTATION_180:    action = "dorsalia.kim.rotationcontrol_pro.REVERSE_PORTRAIT"; break;
                        case Surface.ROTATION_270:    action = "dorsalia.kim.rotationcontrol_pro.REVERSE_LANDSCAPE"; break;
                    }
                    break;
                case 6: // A_SENSOR 영향 받는 세로회전
                    action = "dorsalia.kim.rotationcontrol_pro.SENSOR_PORTRAIT";
                    AppPrefs.setOrientationMode("sensor_portrait");
                    break;
                case 7:// A_SENSOR 영향 받는 가로회전
                    action = "dorsalia.kim.rotationcontrol_pro.SENSOR_LANDSCAPE";
                    AppPrefs.setOrientationMode("sensor_landscape");
                    break;
                case 8:// A_SENSOR 영향 받지 않는 세로회전
                    action = "dorsalia.kim.rotationcontrol_pro.USER_PORTRAIT";
                    AppPrefs.setOrientationMode("user_portrait");
                    break;
                case 9:// A_SENSOR 영향 받지 않는 가로회전
                    action = "dorsalia.kim.rotationcontrol_pro.USER_LANDSCAPE";
                    AppPrefs.setOrientationMode("user_landscape");
                    break;
                case 10:// A_SENSOR 강제 가로, 세로회전
                    action = "dorsalia.kim.rotationcontrol_pro.AUTO_FORCE";
                    AppPrefs.setOrientationMode("auto_force");
                    break;
                // Index -1, an action with no case above, leaves action as received and stores no
                // mode.
                default:
                    break;
            }

             // The mode is stored before updateNotification, which reads it back to pick the
             // selected button and the label.
             applyOrientation(action);
            updateNotification();
        }
    }
}
