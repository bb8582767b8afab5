/*
 * Fetches a notice from a server on a background thread and, when the response marks it active,
 * lays a notice panel over the given activity. showNotice skips the request when NetworkHelper
 * reports both that the network is available and that the notice is cached. Otherwise it reads the
 * HTTP body, copies fields of its "info" object into static fields, and posts the view building to
 * the activity's UI thread. The panel is a vertical layout holding the notice text and a row of
 * clickable labels, all kept in static fields. Any failure while fetching or parsing opens
 * MainActivity and finishes the calling activity.
 */
package app.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.xkcopyrightpage.activity.MainActivity;

import app.dialog.helper.NetworkHelper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Every member is static, so one set of values and views is shared by all calls; a second
 * successful showNotice overwrites the fields set by the first.
 */
public class NoticeDialog {
    public static Activity activity;
    /**
     * Holds an encoded default until the UI step sets it to the fetched content just before
     * display.
     */
    public static String noticeText = "6YCa55+lXG5cbuivpei9r+S7tuW3suWBnOeUqO+8jOe7tOaKpOS4rSFcblxu6ZyA6KaB5LiL6L295pyA5paw54mI5pys6K+35Yqg5YWl5LiL5pa555qEUee+pOiOt+WPluWTpiE=";
    /**
     * Written on the background thread, then read on the UI thread inside the posted Runnable,
     * which runs after these assignments.
     */
    public static String content;
    /**
     * Filled from the response's qqnum field; no code in this class reads it after storing.
     */
    public static String qqNum;
    public static String qqGroup;

    /**
     * The view fields below are created anew each time the UI step runs, replacing references from
     * any earlier call.
     */
    public static LinearLayout rootLayout;
    public static TextView contentText;
    public static LinearLayout buttonRow;
    public static LinearLayout leftColumn;
    public static LinearLayout middleColumn;
    public static LinearLayout rightColumn;
    public static Button authorButton;
    public static TextView authorText;
    public static Button groupFeedbackButton;
    public static TextView groupFeedbackText;
    public static Button enterSoftwareButton;
    public static TextView enterSoftwareText;

    /**
     * Returns at once; the request and any UI work happen later, on a new thread and then on the
     * activity's UI thread.
     */
    public static void showNotice(final Activity activity) {
        //两项检查都成立时不请求公告
        if (NetworkHelper.isNetworkAvailable() && NetworkHelper.isNoticeCached(activity)) {
            return;
        }
        // Android does not allow network access on the main thread, so the whole request runs on
        // this separate thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Declared outside the try so the finally block can disconnect it; it stays null
                // if building the URL throws first.
                HttpURLConnection conn = null;
                try {
                    String requestUrl = NetworkHelper.buildRequestUrl(activity,"");
                    URL url = new URL(requestUrl);
                    conn = (HttpURLConnection) url.openConnection();
                    // getInputStream throws an IOException for HTTP error statuses such as 404,
                    // which sends control to the catch block.
                    conn.connect();
                    InputStream is = conn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                    StringBuffer sb = new StringBuffer();
                    String str = null;
                    // readLine strips line terminators, so the lines are joined with nothing
                    // between them; JSON parsing does not depend on those breaks.
                    while ((str = reader.readLine()) != null) {
                        sb.append(str);
                    }
                    reader.close();
                    String result = sb.toString();
                    // Expects a body shaped like
                    // {"info":{"state":1,"content":"...","qqnum":"...","qqgroup":"..."}}; a
                    // missing key or a wrong type makes getJSONObject, getInt or getString throw
                    // JSONException, which also leads to the catch block.
                    JSONObject jsonObject = new JSONObject(result);
                    JSONObject infoObject = jsonObject.getJSONObject("info");
                    int state = infoObject.getInt("state");
                    content = infoObject.getString("content");
                    qqNum = infoObject.getString("qqnum");
                    qqGroup = infoObject.getString("qqgroup");
                    /* 判断公告状态 */
                    if (state != 0) {
                        // Views may only be created and attached on the UI thread, so all layout
                        // work is posted to it.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Stores the activity in the static field, which every view
                                // constructor below reads.
                                NoticeDialog.activity = activity;

                                noticeText = content;
                                if (noticeText == null || noticeText.equals("")) {
                                    noticeText = NetworkHelper.decodeText(noticeText);
                                }

                                //获取屏幕的高度和宽度
                                WindowManager manager = (WindowManager) NoticeDialog.activity
                                        .getSystemService(Context.WINDOW_SERVICE);
                                DisplayMetrics outMetrics = new DisplayMetrics();
                                manager.getDefaultDisplay().getMetrics(outMetrics);
                                int width = outMetrics.widthPixels;
                                int height = outMetrics.heightPixels;
                                // Sized in raw pixels to the whole display, e.g. 1080 by 2340 on
                                // such a screen; the same object is used again when the root
                                // layout is added at the end.
                                TableLayout.LayoutParams fullScreenParams = new TableLayout.LayoutParams(width, height);
                                //创建根布局LinearLayout
                                rootLayout = new LinearLayout(NoticeDialog.activity);
                                //设置组件参数
                                rootLayout.setLayoutParams(fullScreenParams);
                                //设置布局方向
                                rootLayout.setOrientation(LinearLayout.VERTICAL);
                                //设置背景
                                rootLayout.setBackgroundColor(Color.parseColor("#ffffff"));
                                //公告内容文本
                                LinearLayout.LayoutParams contentFillParams = new LinearLayout.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.MATCH_PARENT
                                );
                                // These zero-margin params are replaced at the setLayoutParams
                                // call below with contentParams, so the later margins are the ones
                                // that apply.
                                contentFillParams.setMargins(0, 0, 0, 0);
                                contentText = new TextView(NoticeDialog.activity);
                                contentText.setLayoutParams(contentFillParams);
                                contentText.setTextSize(15);
                                contentText.setGravity(Gravity.CENTER);
                                contentText.setTextColor(Color.WHITE);
                                contentText.setText(noticeText);
                                // A blue rounded rectangle with 20-pixel corners behind the white
                                // notice text.
                                GradientDrawable gd = new GradientDrawable();
                                gd.setShape(GradientDrawable.RECTANGLE);
                                gd.setCornerRadius(20.0f);
                                gd.setColor(Color.parseColor("#00A5FF"));
                                contentText.setBackground(gd);
                                LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT
                                );
                                // Gives 20 px of space on the left, top and right, with none
                                // below, so the label row's own 20 px top margin separates the
                                // two.
                                contentParams.setMargins(20, 20, 20, 0);
                                contentText.setPadding(30, 30, 30, 30);
                                contentText.setLayoutParams(contentParams);
                                //添加公告内容
                                rootLayout.addView(contentText);
                                //联系作者
                                leftColumn = new LinearLayout(NoticeDialog.activity);
                                leftColumn.setOrientation(LinearLayout.VERTICAL);
                                leftColumn.setGravity(Gravity.CENTER);
                                // Weight 1 on each of the three columns splits the row's spare
                                // width equally among the visible ones.
                                LinearLayout.LayoutParams leftColumnParams = new LinearLayout.LayoutParams(
                                        ViewGroup.LayoutParams.WRAP_CONTENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT, 1
                                );
                                leftColumn.setLayoutParams(leftColumnParams);
                                //加群反馈
                                middleColumn = new LinearLayout(NoticeDialog.activity);
                                middleColumn.setOrientation(LinearLayout.VERTICAL);
                                middleColumn.setGravity(Gravity.CENTER);
                                LinearLayout.LayoutParams middleColumnParams = new LinearLayout.LayoutParams(
                                        ViewGroup.LayoutParams.WRAP_CONTENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT, 1
                                );
                                middleColumn.setLayoutParams(middleColumnParams);
                                //进入软件
                                rightColumn = new LinearLayout(NoticeDialog.activity);
                                rightColumn.setOrientation(LinearLayout.VERTICAL);
                                rightColumn.setGravity(Gravity.CENTER);
                                LinearLayout.LayoutParams rightColumnParams = new LinearLayout.LayoutParams(
                                        ViewGroup.LayoutParams.WRAP_CONTENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT, 1
                                );
                                rightColumn.setLayoutParams(rightColumnParams);
                                // 联系作者按钮和文本
                                authorButton = new Button(NoticeDialog.activity);
                                // A 180 by 180 px button that is set to GONE, so it takes no space
                                // and only the text under it shows and gets clicks.
                                LinearLayout.LayoutParams authorButtonParams = new LinearLayout.LayoutParams(180, 180);
                                authorButton.setLayoutParams(authorButtonParams);
                                authorButton.setVisibility(View.GONE);
                                authorText = new TextView(NoticeDialog.activity);
                                authorText.setText("联系作者");
                                authorText.setTextColor(Color.parseColor("#ffffff"));
                                authorText.setGravity(Gravity.CENTER);
                                // Fills the column's width and is fixed at 120 px high.
                                LinearLayout.LayoutParams authorTextParams = new LinearLayout.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT, 120);
                                // The right margin of 5 here and the left margin of 5 on
                                // groupFeedbackText leave a 10 px gap between the two labels.
                                authorTextParams.setMargins(0, 0, 5, 0);
                                authorText.setLayoutParams(authorTextParams);
                                applyRoundBackground(authorText, 0xFF00A5FF, 10);
                                // 加群反馈按钮和文本
                                groupFeedbackButton = new Button(NoticeDialog.activity);
                                LinearLayout.LayoutParams groupFeedbackButtonParams = new LinearLayout.LayoutParams(180, 180);
                                groupFeedbackButton.setLayoutParams(groupFeedbackButtonParams);
                                groupFeedbackButton.setVisibility(View.GONE);
                                groupFeedbackText = new TextView(NoticeDialog.activity);
                                groupFeedbackText.setText("加群反馈");
                                groupFeedbackText.setTextColor(Color.parseColor("#ffffff"));
                                groupFeedbackText.setGravity(Gravity.CENTER);
                                LinearLayout.LayoutParams groupFeedbackTextParams = new LinearLayout.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT, 120);
                                groupFeedbackTextParams.setMargins(5, 0, 0, 0);
                                groupFeedbackText.setLayoutParams(groupFeedbackTextParams);
                                applyRoundBackground(groupFeedbackText, 0xFF00A5FF, 10);
                                // 进入软件按钮和文本
                                enterSoftwareButton = new Button(NoticeDialog.activity);
                                LinearLayout.LayoutParams enterSoftwareButtonParams = new LinearLayout.LayoutParams(180, 180);
                                enterSoftwareButton.setLayoutParams(enterSoftwareButtonParams);
                                enterSoftwareButton.setVisibility(View.GONE);
                                enterSoftwareText = new TextView(NoticeDialog.activity);
                                enterSoftwareText.setText("进入软件");
                                enterSoftwareText.setGravity(Gravity.CENTER);
                                // No text color is set, so this label keeps the TextView's default
                                // color, unlike the white text of the other two.
                                LinearLayout.LayoutParams enterSoftwareTextParams = new LinearLayout.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT
                                );
                                enterSoftwareText.setLayoutParams(enterSoftwareTextParams);
                                // 给文本添加圆角背景
                                applyRoundBackground(enterSoftwareText, 0xFF00A5FF, 10);
                                // 将按钮和文本添加到各自的布局中
                                leftColumn.addView(authorButton);
                                leftColumn.addView(authorText);
                                middleColumn.addView(groupFeedbackButton);
                                middleColumn.addView(groupFeedbackText);
                                rightColumn.addView(enterSoftwareButton);
                                rightColumn.addView(enterSoftwareText);
                                buttonRow = new LinearLayout(NoticeDialog.activity);
                                // Replaced a few lines below by buttonRowParams, which is the
                                // layout the row actually uses.
                                buttonRow.setLayoutParams(fullScreenParams);
                                buttonRow.setOrientation(LinearLayout.HORIZONTAL);
                                LinearLayout.LayoutParams buttonRowParams = new LinearLayout.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.WRAP_CONTENT
                                );
                                // 20 px on every side of the row, measured from the root layout's
                                // edges and from the notice text above.
                                buttonRowParams.setMargins(20, 20, 20, 20);
                                buttonRow.setLayoutParams(buttonRowParams);
                                buttonRow.addView(leftColumn);
                                buttonRow.addView(middleColumn);
                                buttonRow.addView(rightColumn);
                                rootLayout.addView(buttonRow);
                                //显示组件
                                NoticeDialog.activity.addContentView(rootLayout, fullScreenParams);
                                /* 隐藏进入软件一栏 */
                                rightColumn.setVisibility(View.GONE);
                                /* 事件监听 */
                                authorText.setOnClickListener(new AuthorClickListener());
                                groupFeedbackText.setOnClickListener(new GroupFeedbackClickListener());
                            }
                        });
                    }
                } catch (Exception e) {
                    // Runs for any exception thrown in the try, from building the URL through
                    // parsing, and replaces the calling activity with MainActivity.
                    activity.startActivity(new Intent(activity, MainActivity.class));
                    activity.finish();
                    e.printStackTrace();
                } finally {
                    // Closes the connection on every path, success or failure, once a connection
                    // object exists.
                    if (conn != null) conn.disconnect();
                }
            }
        }).start();
    }

    /**
     * Gives the view a rectangular background in the given ARGB color, with all four corners
     * rounded by radius pixels; for example 0xFF00A5FF with 10 gives an opaque blue with 10 px
     * corners.
     */
    public static void applyRoundBackground(View view, int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(color);
        // The array holds an x and a y radius for each corner, starting top-left and going
        // clockwise, so radius 10 fills all eight entries with 10.
        drawable.setCornerRadii(new float[]{radius, radius, radius, radius, radius, radius, radius, radius});
        view.setBackgroundDrawable(drawable);
    }
}
