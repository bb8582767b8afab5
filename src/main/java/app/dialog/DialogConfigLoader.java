/*
 * Fetches a remote JSON config on a background thread, copies its fields into shared static state,
 * and shows a styled alert dialog whose three buttons run configurable actions. loadConfig is the
 * entry point: it checks a stored "show" flag, downloads and parses the "info" object, and derives
 * button labels, colors and a target URL. If several flags and a run counter allow it, loadConfig
 * then posts showDialog to the UI thread. showDialog reads only the static fields, so it depends
 * on loadConfig having filled them first. Button clicks go through onButtonClick, whose action 1
 * writes the flag that stops later loads.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.text.Html;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import app.dialog.helper.NetworkHelper;

public class DialogConfigLoader {
    /**
     * Hex color strings such as "#00A5FF". loadConfig replaces any value whose length isn't 7, and
     * showDialog puts them into HTML font tags and Color.parseColor.
     */
    public static String titleColor, textColor, buttonColor;
    public static int dialogTheme;
    /**
     * onButtonClick handles codes 0–4. loadConfig fills the neutral code from dialog_button1, the
     * negative from dialog_button2 and the positive from dialog_button3.
     */
    public static int neutralButtonAction; // 0-取消 1-不在显示 2-连接网页 3-加入QQ 群 4-联系作者 5-无标签
    public static int negativeButtonAction;
    public static int positiveButtonAction;
    /**
     * Labels derived from the matching action codes. A code outside 0–5 keeps the previous label,
     * which is null before any load.
     */
    public static String neutralButtonText, negativeButtonText, positiveButtonText;
    public static boolean dialogCancelable = true; // 是否可以取消 默认可以
    public static String dialogText;
    public static String qqGroup;
    /**
     * Read by action 4 and by the "http" test that decides how actionUrl is built.
     */
    public static String qqNum = "";
    /**
     * Derived from qqNum during loadConfig and opened by actions 2 and 4.
     */
    public static String actionUrl = "";

    /**
     * Builds the dialog purely from the static fields, so it must run after loadConfig has parsed
     * the config. It must also run on the UI thread, which loadConfig ensures through
     * runOnUiThread.
     */
    public static void showDialog(final Context context) {
        AlertDialog dialog = new AlertDialog.Builder(context, dialogTheme) // 创建对话框
                .setTitle(Html.fromHtml("<font color='" + titleColor + "'>提示</font>")) // 标题
                .setMessage(Html.fromHtml("<font color='" + textColor + "'>" + dialogText + "</font>")) // 内容
                .setCancelable(dialogCancelable)
                .setPositiveButton(positiveButtonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onButtonClick(positiveButtonAction, dialog, context);
                    }
                })
                .setNeutralButton(neutralButtonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onButtonClick(neutralButtonAction, dialog, context);
                    }
                })
                .setNegativeButton(negativeButtonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onButtonClick(negativeButtonAction, dialog, context);
                    }
                }).create();
        // getButton is called only after show, so the button views exist and can be recolored.
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.parseColor(buttonColor));
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).setTextColor(Color.parseColor(buttonColor));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.parseColor(buttonColor));
    }
    /**
     * Action 5, and any code not listed, matches no case, so a click does nothing here beyond the
     * dialog closing on its own when a button is pressed.
     */
    public static void onButtonClick(int buttonAction, DialogInterface dialog, Context context) {
        switch (buttonAction) {
            case 0:
                dialog.dismiss();
                break;
            case 1:
                // Writing show=1 to the same "dialog_info" store makes loadConfig skip the whole
                // fetch on every later call.
                SharedPreferences.Editor editor = context.getSharedPreferences("dialog_info", Context.MODE_PRIVATE).edit();
                editor.putInt("show", 1);
                editor.commit();
                editor.clear();
                break;
            case 2:
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(actionUrl)));
                break;
            case 3:
                // qqGroup is inserted unchanged as the uin parameter of a fixed app-scheme URI.
                String uri = "mqqapi://card/show_pslcard?src_type=internal&version=1&uin=" + qqGroup + "&card_type=group&source=qrcode";
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
                break;
            case 4:
                // Uses the same "http" test as loadConfig. If qqNum is a web link, actionUrl
                // equals that link, and this action shows an error toast instead of opening it.
                // Otherwise actionUrl is the chat URI built from qqNum.
                if (qqNum.indexOf("http") != -1) {
                    Toast.makeText(context, "配置错误!", Toast.LENGTH_SHORT).show();
                } else {
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(actionUrl)));
                }
                break;
        }
    }
    /**
     * Returns at once. All parsing and the decision to show happen later on a worker thread, so
     * the statics are not ready when this method returns.
     */
    public static void loadConfig(final Activity activity) {
        SharedPreferences sp = activity.getSharedPreferences("dialog_info", Context.MODE_PRIVATE);
        int showed = sp.getInt("show", 0); // 获取是否显示过如果值为1则代表显示过了仅一次模式则不再显示
        // The fetch starts only when the once-only flag isn't 1 and
        // NetworkHelper.isNetworkAvailable or NetworkHelper.isNoticeCached returns false.
        if (showed != 1 && (!NetworkHelper.isNetworkAvailable() || !NetworkHelper.isNoticeCached(activity))) {
            // Network I/O runs off the main thread. Results land in the static fields, and the
            // dialog is posted back to the UI thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    HttpURLConnection connection = null;
                    try {
                        String url = NetworkHelper.buildRequestUrl(activity, "");
                        URL infoUrl = new URL(url);
                        connection = (HttpURLConnection) infoUrl.openConnection();
                        connection.connect();
                        InputStream is = connection.getInputStream();
                        BufferedReader br = new BufferedReader(new InputStreamReader(is));
                        StringBuffer sb = new StringBuffer();
                        String line;
                        // readLine drops line breaks, so the lines are joined directly. JSON
                        // doesn't depend on whitespace between tokens, so the parsed result is
                        // unchanged.
                        while ((line = br.readLine()) != null) {
                            sb.append(line);
                        }
                        br.close();
                        String jsonStr = sb.toString();
                        // A missing key or wrong type makes getJSONObject, getInt, getBoolean or
                        // getString throw and jump to the catch. No dialog is shown, and the
                        // fields assigned before the failing key keep their new values.
                        JSONObject root = new JSONObject(jsonStr);
                        JSONObject data = root.getJSONObject("info");
                        int dialogOpen = data.getInt("dialog_open"); // 对话框开关 0-不启用 1-启用
                        dialogCancelable = data.getBoolean("dialog_type");
                        int dialogSwitch = data.getInt("switch"); // 是否开启dialog switch 0-关 1-开
                        int dialogForce = data.getInt("open");
                        int shareDelay = data.getInt("share_delay"); // 到达xx次后显示 如：2 则累计到2次后显示(0为每次显示)
                        dialogText = data.getString("dialog_text"); // 提示文本
                        qqNum = data.getString("qqnum");
                        qqGroup = data.getString("qqgroup");
                        titleColor = data.getString("dialog_title_color");
                        textColor = data.getString("dialog_text_color");
                        buttonColor = data.getString("dialog_button_color");
                        dialogTheme = data.getInt("dialog_theme");
                        neutralButtonAction = data.getInt("dialog_button1");
                        negativeButtonAction = data.getInt("dialog_button2");
                        positiveButtonAction = data.getInt("dialog_button3");
                        if (qqNum.indexOf("http") == -1) {
                            actionUrl = "mqqwpa://im/chat?chat_type=wpa&uin=" + qqNum;
                        } else {
                            actionUrl = qqNum;
                        }
                        // The same code-to-label table is applied to each of the three buttons.
                        // Code 5 gives an empty label.
                        if (neutralButtonAction == 0) {
                            neutralButtonText = "取消";
                        } else if (neutralButtonAction == 1) {
                            neutralButtonText = "不在显示";
                        } else if (neutralButtonAction == 2) {
                            neutralButtonText = "官网";
                        } else if (neutralButtonAction == 3) {
                            neutralButtonText = "加入Q群";
                        } else if (neutralButtonAction == 4) {
                            neutralButtonText = "联系作者";
                        } else if (neutralButtonAction == 5) {
                            neutralButtonText = "";
                        }
                        if (negativeButtonAction == 0) {
                            negativeButtonText = "取消";
                        } else if (negativeButtonAction == 1) {
                            negativeButtonText = "不在显示";
                        } else if (negativeButtonAction == 2) {
                            negativeButtonText = "官网";
                        } else if (negativeButtonAction == 3) {
                            negativeButtonText = "加入Q群";
                        } else if (negativeButtonAction == 4) {
                            negativeButtonText = "联系作者";
                        } else if (negativeButtonAction == 5) {
                            negativeButtonText = "";
                        }
                        if (positiveButtonAction == 0) {
                            positiveButtonText = "取消";
                        } else if (positiveButtonAction == 1) {
                            positiveButtonText = "不在显示";
                        } else if (positiveButtonAction == 2) {
                            positiveButtonText = "官网";
                        } else if (positiveButtonAction == 3) {
                            positiveButtonText = "加入Q群";
                        } else if (positiveButtonAction == 4) {
                            positiveButtonText = "联系作者";
                        } else if (positiveButtonAction == 5) {
                            positiveButtonText = "";
                        }
                        // Only the length is checked. "#FFF" becomes "#00A5FF", while any
                        // 7-character string passes through unchanged.
                        if (titleColor.equals("") || titleColor.length() != 7) {
                            titleColor = "#00A5FF"; // 不在范围内则使用默认值
                        }
                        if (textColor.equals("") || textColor.length() != 7) {
                            textColor = "#00A5FF";
                        }
                        if (buttonColor.equals("") || buttonColor.length() != 7) {
                            buttonColor = "#00A5FF";
                        }
                        // A theme of 0 is replaced with 5 before showDialog passes it to
                        // AlertDialog.Builder.
                        if (dialogTheme == 0) {
                            dialogTheme = 5;
                        }
                        // The dialog can appear only when switch, open and dialog_open are all 1.
                        // If any one is different, the config is parsed but nothing is shown.
                        if (dialogSwitch == 1) { // 开关是否开启
                            if (dialogForce == 1) {
                                if (shareDelay == 0) { // 0为正常显示
                                    if (dialogOpen == 1) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                showDialog(activity);
                                            }
                                        });
                                    }
                                } else { // 非0则需要累计到多少次后显示
                                    if (dialogOpen == 1) {
                                        // The count is read and changed only when dialog_open is
                                        // 1, so runs with the dialog disabled don't advance it.
                                        int count = ShareCounter.getCount(activity);
                                        if (count == 0) {
                                            ShareCounter.setCount(activity, 1);
                                        } else {
                                            // The show branch never writes the count, so once the
                                            // count reaches shareDelay, every later run shows the
                                            // dialog until something else resets the count.
                                            if (count >= shareDelay) {
                                                activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        showDialog(activity);
                                                    }
                                                });
                                            } else {
                                                ShareCounter.setCount(activity, count + 1);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // A failure is only logged. The dialog stays hidden, and the caller is
                        // never told.
                        System.out.println("获取数据失败："+e.getMessage());
                        e.printStackTrace();
                    } finally {
                        // Runs on both success and failure, and is skipped only if openConnection
                        // never returned a connection.
                        if (connection != null) connection.disconnect();
                    }
                }
            }).start();
        }
    }
}
