/*
 * Enforces play-time and spending limits based on whether the user is verified and how old they
 * are. init records today's date, the channel and a launch count. Verification results arrive
 * either through the Initialization listeners or through saveVeriftStateAndAge, and are stored in
 * the "limit" SharedPreferences. initData then sums per-day LimitBean rows asynchronously with
 * LitePal, raises limit-reached flags, and showIDCardView opens TipsActivity when a limit applies.
 * onResume and onPause bracket play intervals that are saved as rows, and allowToCharge checks a
 * price against age bands and the cached monthly total.
 */
package com.ixtenix.talkingfriends;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.jkjoy.Initialization;
import com.jkjoy.listener.IsVerificationResultListener;
import com.jkjoy.listener.VerificationResultListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.LitePal;
import org.litepal.crud.callback.FindMultiCallback;
import org.litepal.crud.callback.UpdateOrDeleteCallback;

public class LimitUtils {
    private final String TAG = "LIBADS_LimitUtils";

    // 是否认证成为游客  // 游客单日游戏时间
    private boolean isVisotor;
    /**
     * Daily limit for unverified users, in minutes; parseUsercenterJson overwrites it with the
     * server's total_minute_limit, or 60 if that is absent. Comparisons multiply it by 60 because
     * play time is stored in seconds.
     */
    private int visitorTime = 60;

    // 是否成年   18岁以下不能游戏22点-8点
    private boolean isAdults;

    // 未成年人单日游戏总时间
    private int childTime = 90;

    // 游客近几天的游戏总时间
    private int visitorAllDayTotalTime;

    // 几天
    private int day = 2;

    // 法定节假日时长上限
    private int holidayTime = 3;

    // 法定节假日时间
    private List<String> holidayList = Arrays.asList("20200101", "20200124", "20200125", "20200126", "20200404", "20200501", "20200625", "20201001", "20201002", "20201003", "20201004");

    // 当前时间 年 月 日
    private String currentyear, currentmoth, currentday;

    // 开始计时时间
    private long startTime;

    /**
     * Needed by getSP and startActivity, so init must run before either of them.
     */
    private Activity mActivity;

    private SharedPreferences sp;

    private static LimitUtils instance;

    public static final String tips_button_tomorrow = "明天见";
    private static final String tips_button_entergame = "进入游戏";

    private static final String tips_content_success = "实名认证成功";
    public static final String tips_name = "实名认证";

    // 由渠道自行实名的渠道
    private List<String> channelList = Arrays.asList("oppo", "huawei", "xiaomi", "360", "sdk360");

    // 由渠道自行防沉迷的渠道
    private List<String> channelVerifyList = Arrays.asList("vivo", "uc", "wandoujia", "gionee", "tencent");

    private String channel;
    private static final String tips_button_confrim = "确认";
    private static final String tips_charge_content_visitor = "我没办法给您办理充值啊！您去实名认证好不好，认证完了就可以进行充值啦！";
    private static final String tips_charge_content_8 = "您还太小了，我没办法给你办理充值哦";
    private static final String tips_charge_content_16 = "超过限额，8-16周岁的用户，每次充值不得超过50元，每月充值不得超过200元";
    private static final String tips_charge_content_18 = "超过限额，16-18周岁的用户，每次充值不得超过100元，每月充值不得超过400元";
    private static final String tips_login = "防沉迷提示";
    private static final String tips_charge_title = "无法充值";
    private static final String tips_login_content = "哎呀，妈妈和我说只能陪你玩一个小时，你去完成实名认证好不好，认证完了我就可以陪你玩了";
    private static final String tips_login_content_finishgame = "小朋友，今天您已经跟我玩了很长一段时间了，我有点累，得去休息下。";
    private static final String tips_login_content_rest = "现在已经很晚了，我要去休息了，我们明天再一起玩好么";

    /**
     * Lazily creates the single shared instance; every caller shares the fields and cached
     * preferences below.
     */
    public static LimitUtils getInstance() {
        if (instance == null) {
            instance = new LimitUtils();
        }
        return instance;
    }


    public void init(Activity activity, String channel) {
        mActivity = activity;
        this.channel = channel;

        // The pattern yields four dash-separated parts: year, month, day and 24-hour hour; only
        // the first three are kept here.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH", Locale.CHINESE);
        Date date = new Date();
        String currentdate = formatter.format(date);

        // 获得当前年月日
        String[] arrDate = currentdate.split("-");
        currentyear = arrDate[0];
        currentmoth = arrDate[1];
        currentday = arrDate[2];
        Log.d(TAG, "当前年月日 " + currentyear + currentmoth + currentday);

        int starttimes;
        SharedPreferences sharedPreferences = getSP();

        if (channelList.contains(channel)) {
            // Marks that this channel handles verification itself; isGoJinkeVerify excludes the
            // same channels.
            sharedPreferences.edit().putBoolean("isChannelVerfy", true).apply();
            Log.d(TAG, "---进行渠道实名");
        }

        // Counts launches across runs; parseUsercenterJson shows its first-launch toast only when
        // this count equals 1.
        starttimes = sharedPreferences.getInt("startTimes", 0);
        sharedPreferences.edit().putInt("startTimes", starttimes + 1).apply();

        boolean isUserifyed = sharedPreferences.getBoolean("verify", false);
        int age = sharedPreferences.getInt("age", -99);
        // These lines only ever raise the visitor and adult flags; setData is the only way to
        // clear them.
        if (!isUserifyed) {
            isVisotor = true;
        }
        if (age >= 18) {
            isAdults = true;
        }
    }

    private void initData() {
        // 如果是节假日时间
        if (holidayList.contains(currentyear + currentmoth + currentday)) {
            childTime = holidayTime * 60;
            Log.d(TAG, "法定节假日时长：  " + childTime);
        }

        boolean isUserifyed = getSP().getBoolean("verify", false);
        int age = getSP().getInt("age", -99);
        Log.d(TAG, "初始化: " + isUserifyed + " " + age + " version 1.17");
        if (!isUserifyed) {
            isVisotor = true;
        }
        if (age >= 18) {
            isAdults = true;
        }
        // With no stored rows there is nothing to sum, so the tips check runs directly on the
        // flags already in preferences.
        int countNumber = LitePal.count(LimitBean.class);
        if (countNumber != 0) {
            if (isVisotor) {
                // 游客查询前N天时长
                queryManyDaysGameTime();
            } else {
                // Passing 0 only refreshes the cached mothTotalMoney from the database and saves
                // no new row.
                updateMothTotalMoney(0);
            }
            // 查询今日时长 根据当前时长判断是否需要弹出实名认证 和防沉迷
            // A visitor's runs from queryManyDaysGameTime, once the earlier days' total is known.
            if (!isVisotor) {
                queryTodayGameTime();
            }
        } else {
            showIDCardView();
        }
    }


    // 判断用户角色
    public void setData(boolean isVisotor, boolean isAdults) {
        this.isVisotor = isVisotor;
        this.isAdults = isAdults;
    }

    // 游戏结束计算游戏时间  超过两秒钟更新数据库
    public void onGameTimeEnd() {
        // Elapsed seconds since startTime; the cast to int truncates, so 2.9 seconds counts as 2
        // and is not saved.
        long endTime = System.currentTimeMillis();
        //统计游戏时间
        int durationTime = (int) ((endTime - startTime) / 1000);// 秒
        Log.d(TAG, "单次时长:  " + durationTime);
        // 更新数据库
        if (durationTime > 2) {
            updateTodayGameTime(durationTime);
        }
        // Restarting the clock here means that when showIDCardView_unity calls this repeatedly,
        // each call records only the time since the previous one.
        startTime = System.currentTimeMillis();
    }

    /**
     * 查询n天时长
     */
    private void queryManyDaysGameTime() {
        String today = currentyear + currentmoth + currentday;
        // Dashed form for transformData, which parses "yyyy-MM-dd". Example with day = 3: the
        // start key is two days before today, and the query covers those two earlier days,
        // excluding today, which queryTodayGameTime adds afterwards.
        String date = currentyear + "-" + currentmoth + "-" + currentday;

        date = transformData(date);

        Log.d(TAG, "时间差: " + today + "  " + date);
        // The condition compares yyyyMMdd keys numerically, which keeps chronological order. If
        // transformData fails it returns an empty string, and the query condition is then
        // incomplete.
        LitePal.where("date < " + today + " and date >= " + date).findAsync(LimitBean.class).listen(new FindMultiCallback<LimitBean>() {
            @Override
            public void onFinish(List<LimitBean> limitBeans) {
                int gametime = 0;
                for (LimitBean limitBean : limitBeans) {
                    gametime += limitBean.getGameTime();
                }
                Log.d(TAG, "连续几天所有时长不包含今天: " + gametime + " " + isVisotor);
                visitorAllDayTotalTime = gametime;
                if (isVisotor) {
                    // The visitor flag is stored only when the user is a visitor, then
                    // queryTodayGameTime runs in sequence, so the today check always sees the
                    // earlier-days total.
                    if (gametime > visitorTime * 60) {
                        getSP().edit().putBoolean("visitorHasGameTime", true).apply();
                    } else {
                        getSP().edit().putBoolean("visitorHasGameTime", false).apply();
                    }
                }
                queryTodayGameTime();
            }
        });
    }

    /**
     * 更新今日时长
     *
     * @param durationTime
     */
    private void updateTodayGameTime(final int durationTime) {
        // Today's earlier intervals are summed first; the new interval is added only in the
        // comparisons, and it is saved as a separate row afterwards.
        LitePal.where("date = ?", currentyear + currentmoth + currentday).findAsync(LimitBean.class).listen(new FindMultiCallback<LimitBean>() {
            @Override
            public void onFinish(List<LimitBean> limitBeans) {
                int gametime = 0;
                for (LimitBean limitBean : limitBeans) {
                    gametime += limitBean.getGameTime();
                }
                Log.d(TAG, "上个计时周期时长: " + gametime);
                Log.d(TAG, "当天总时长: " + (gametime + durationTime));
                // The check uses the total before this interval, so a verified user who was under
                // the limit has the "childHasGameTime" flag cleared before the next check may set
                // it again.
                if (gametime < childTime * 60 && !isVisotor) {
                    Log.d(TAG, "更新游戏时间，认证用户当天还可进行游戏 ");
                    getSP().edit().putBoolean("childHasGameTime", false).apply();
                }
                // A flag value of true means the minor's daily time is used up. Example: 5000
                // seconds already recorded plus 400 new is 5400, which equals 90 × 60, so the flag
                // is set.
                if (gametime + durationTime >= childTime * 60 && !isAdults && !isVisotor) {
                    getSP().edit().putBoolean("childHasGameTime", true).apply();
                }
                // This writes false for any user who is not an under-limit-reaching visitor, but
                // the window check below can still set the flag back to true.
                if (gametime + durationTime >= visitorTime * 60 && !isAdults && isVisotor) {
                    getSP().edit().putBoolean("visitorHasGameTime", true).apply();
                } else {
                    getSP().edit().putBoolean("visitorHasGameTime", false).apply();
                }
                // Window check: earlier days plus today. Example with visitorTime 60: 2000 + 1000
                // + 700 = 3700 seconds, which is over 3600, so the visitor is blocked.
                if (visitorAllDayTotalTime + gametime + durationTime > visitorTime * 60 && isVisotor && !isAdults) {
                    Log.d(TAG, "未实名x天y小时游戏时间已到");
                    getSP().edit().putBoolean("visitorHasGameTime", true).apply();
                }

                // Each interval is saved as its own row; the daily total is always the sum of the
                // rows for that date.
                LimitBean limitBean = new LimitBean();
                limitBean.setDate(currentyear + currentmoth + currentday);
                limitBean.setGameTime(durationTime);
                boolean isUpdateSuccess = limitBean.save();
                Log.d(TAG, "更新时长成功: " + isUpdateSuccess);
            }
        });
    }

    /**
     * 查询当天时长
     */
    private void queryTodayGameTime() {
        // This query has the same flag logic as updateTodayGameTime, but without a pending
        // interval, and it ends by running the tips check.
        LitePal.where("date = ?", currentyear + currentmoth + currentday).findAsync(LimitBean.class).listen(new FindMultiCallback<LimitBean>() {
            @Override
            public void onFinish(List<LimitBean> limitBeans) {
                int countDuration = 0;
                for (LimitBean limitBean : limitBeans) {
                    countDuration += limitBean.getGameTime();
                }
                Log.d(TAG, "当天上几次启动总时长: " + countDuration + " 没实名：" + isVisotor);
                if (countDuration < childTime * 60 && !isVisotor) {
                    Log.d(TAG, "实名认证完成，还可进行游戏 ");
                    getSP().edit().putBoolean("childHasGameTime", false).apply();
                }
                if (countDuration >= childTime * 60 && !isVisotor && !isAdults) {
                    Log.d(TAG, "实名认证完成，未成年游戏时间已到");
                    getSP().edit().putBoolean("childHasGameTime", true).apply();
                }
                if (countDuration >= visitorTime * 60 && isVisotor && !isAdults) {
                    Log.d(TAG, "未实名当天游戏时间已到");
                    getSP().edit().putBoolean("visitorHasGameTime", true).apply();
                } else {
                    getSP().edit().putBoolean("visitorHasGameTime", false).apply();
                }
                if (visitorAllDayTotalTime + countDuration > visitorTime * 60 && isVisotor && !isAdults) {
                    Log.d(TAG, "未实名x天y小时游戏时间已到");
                    getSP().edit().putBoolean("visitorHasGameTime", true).apply();
                }
                // This call runs inside the async callback, so the tips check sees the flags
                // written just above (apply updates the in-memory preferences right away).
                showIDCardView();
            }
        });
    }

    public SharedPreferences getSP() {
        if (sp == null) {
            // The file is opened on first use and then reused; mActivity must already be set by
            // init.
            sp = mActivity.getSharedPreferences("limit", Context.MODE_PRIVATE);
        }
        return sp;
    }

    // 删除一个月前的数据
    private void deleteMothAgoData() {
        // 一个月前
        String agomoth = "20191010";
        // In January the cutoff falls in the previous year; before the 10th of any month, the
        // preset agomoth string is kept.
        if (Integer.parseInt(currentmoth) == 1) {
            int lastYear = Integer.parseInt(currentyear) - 1;
            if (Integer.parseInt(currentday) >= 10) {
                agomoth = lastYear + "1231";
            }
        } else {
            if (Integer.parseInt(currentday) >= 10) {
                int lastmoth = Integer.parseInt(currentmoth) - 1;
                agomoth = currentyear + lastmoth + "31";
            }
        }
        Log.d(TAG, "删除condition: " + agomoth);

        LitePal.deleteAllAsync(LimitBean.class, "duration < ?", agomoth).listen(new UpdateOrDeleteCallback() {
            @Override
            public void onFinish(int rowsAffected) {
                Log.d(TAG, "删除数据是否成功: " + rowsAffected);
            }
        });
    }

    public void showIDCardView() {
        // 渠道自行防沉迷时不在这里处理
        if(isGoJinkeVertfyControl()){
            SharedPreferences sharedPreferences = getSP();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH", Locale.CHINESE);
            Date date = new Date();
            String currentdate = formatter.format(date);
            // Index 3 is the 24-hour hour, from 0 to 23.
            int hour = Integer.parseInt(currentdate.split("-")[3]);
            int age = sharedPreferences.getInt("age", 0);
            boolean isUserifyed = sharedPreferences.getBoolean("verify", false);
            boolean visitHasTime = sharedPreferences.getBoolean("visitorHasGameTime", false);
            boolean childHasTime = sharedPreferences.getBoolean("childHasGameTime", false);
            Log.d(TAG, "showIDCardView: " + isUserifyed + " " + age + " " + visitHasTime + " " + childHasTime);
            // Only verified minors get the night and daily limits; verified adults fall through,
            // and unverified users are judged by the visitor flag alone.
            if (isUserifyed) {
                if (age < 18) {
                    // The block is 22:00 to 07:59: an hour of 23 or 7 is blocked, while 8 is
                    // allowed.
                    if (hour >= 22 || (hour >= 0 && hour < 8)) {
                        Log.d(TAG, "未成年人22点-8点不能游戏");
                        startActivity(tips_login, tips_login_content_rest, true, tips_button_tomorrow);
                    } else if (childHasTime) {
                        startActivity(tips_login, tips_login_content_finishgame, true, tips_button_tomorrow);
                    }
                }
            } else if (visitHasTime) {
                // The visitor tip's button is labeled with tips_name, which leads to verification;
                // the minor tips instead offer the "see you tomorrow" label.
                startActivity(tips_login, tips_login_content, true, tips_name);
            }
        }
    }

    /**
     * 限制规则（安卓版）游戏内时间：
     * 规则：
     * 1、未实名认证的用户2天累计时长超60分钟限制游戏及登录，
     * 提示实名认证“哎呀，妈妈和我说只能陪你玩一个小时，
     * 你去完成实名认证好不好，认证完了我就可以陪你玩了”，
     * 并提供按钮进行按钮跳转（实名认证界面）
     * <p>
     * 2、实名认证未成年用户每日游戏超1.5小时时，提示“小朋友，
     * 今天您已经跟我玩了很长一段时间了，我有点累，得去休息下。”
     * 并进入到无法进行游戏，若次日未满18岁玩家22-8点进入游戏时，
     * 提示“现在已经很晚了，我要去休息了，我们明天再一起玩好么”，
     * 并限制其游戏登录及登录；
     * <p>
     * 3、实名成年用户不限制上面所有时长限制。
     */

    public boolean showIDCardView_unity() {
        // This method makes the same decision as showIDCardView but returns it instead of opening
        // TipsActivity. It first records elapsed play through onGameTimeEnd, so each call also
        // saves the current interval.
        boolean needShowIdView = false;

        // 渠道自行防沉迷时不在这里处理
        if(isGoJinkeVertfyControl()){
            onGameTimeEnd();
            SharedPreferences sharedPreferences = getSP();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH", Locale.CHINESE);
            Date date = new Date();
            String currentdate = formatter.format(date);
            int hour = Integer.parseInt(currentdate.split("-")[3]);
            int age = sharedPreferences.getInt("age", 0);
            boolean isUserifyed = sharedPreferences.getBoolean("verify", false);
            boolean visitHasTime = sharedPreferences.getBoolean("visitorHasGameTime", false);
            boolean childHasTime = sharedPreferences.getBoolean("childHasGameTime", false);
            Log.d(TAG, "showIDCardView_unity: " + isUserifyed + " " + age + " " + visitHasTime + " " + childHasTime);
            if (isUserifyed) {
                if (age < 18) {
                    // Unlike showIDCardView, the daily limit is checked before the night hours;
                    // both lead to the same true result.
                    if (childHasTime) {
                        needShowIdView = true;
                    } else {
                        if (hour >= 22 || (hour >= 0 && hour < 8)) {
                            Log.d(TAG, "未成年人22点-8点不能游戏");
                            needShowIdView = true;
                        }
                    }

                }
            } else {
                if (visitHasTime) {
                    needShowIdView = true;
                }
            }
        }

        return needShowIdView;
    }

    /**
     * These bundle keys are how TipsActivity receives the title, body, button label and
     * single-button mode. isShowSingle is false only for the unverified charge tip.
     */
    public void startActivity(String title, String content, boolean isShowSingle, String buttonName) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("titleText", title);
        bundle.putString("contentText", content);
        bundle.putString("singleText", buttonName);
        bundle.putBoolean("showSingleButton", isShowSingle);
        intent.putExtra("bundle", bundle);
        intent.setClass(mActivity, TipsActivity.class);
        mActivity.startActivity(intent);
    }

    public void showJinkeIDCardView() {
        boolean isUserifyed = getSP().getBoolean("verify", false);
        Log.d(TAG, "showJinkeIDCardView:  " + isUserifyed);
        // Verification is started only for unverified users; the result then comes back through
        // verificationResultListener.
        if (!isUserifyed) {
            Initialization.startVerifyActivity();
            Initialization.setVerificationResultListener(verificationResultListener);
        }
    }


    public Activity getActivity() {
        return mActivity;
    }

    /**
     * This method recomputes the cache that allowToCharge reads. It sums money over this month's
     * rows, from the 1st up to and including today, and stores that sum plus updatemoney. A
     * nonzero amount is then saved as a new row, so the next sum includes it.
     */
    public void updateMothTotalMoney(final int updatemoney) {
        final String today = currentyear + currentmoth + currentday;
        final String monthStartTime = currentyear + currentmoth + "01";

        Log.d(TAG, "当月充值查询时间: " + monthStartTime + " " + today);
        // The query is asynchronous, so mothTotalMoney changes only after the callback runs. A
        // check that runs earlier uses the older cached value.
        LitePal.where("date <= " + today + " and date >= " + monthStartTime).findAsync(LimitBean.class).listen(new FindMultiCallback<LimitBean>() {
            @Override
            public void onFinish(List<LimitBean> limitBeans) {
                int monthMoney = 0;
                for (LimitBean limitBean : limitBeans) {
                    monthMoney += limitBean.getMoney();
                }
                SharedPreferences sharedPreferences = getSP();
                int spTotalMoney = sharedPreferences.getInt("mothTotalMoney", 0);
                Log.d(TAG, "sp充值总数: " + spTotalMoney);
                Log.d(TAG, "当月充值总数: " + (monthMoney + updatemoney));
                sharedPreferences.edit().putInt("mothTotalMoney", monthMoney + updatemoney).apply();

                if (updatemoney != 0) {
                    LimitBean limitBean = new LimitBean();
                    limitBean.setDate(today);
                    limitBean.setMoney(updatemoney);
                    limitBean.save();
                }
            }
        });
    }


    /**
     * 充值限制：
     * 1、非实名用户提示“我没办法给您办理充值啊！您去实名认证好不好，认证完了就可以进行充值啦！”
     * 点击后可进入实名认证
     * 2、平台上报数据8岁以下（见平台标识）特定为8岁以下，
     * 提示“您还太小了，我没办法给你办理充值哦”，点击后自动返回到游戏中。
     * 3、平台上报数据8岁以上16岁以下（见平台标识）
     * 提示 “超过限额，8-16周岁的用户，每次充值不得超过50元，每月充值不得超过200元”，
     * 点击后自动返回到充值中。
     * 4、平台上报数据16岁以上18岁以下（见平台标识）
     * 提示“超过限额，16-18周岁的用户，每次充值不得超过100元，每月充值不得超过400元”，
     * 点击后自动返回到充值中。
     */
    public boolean allowToCharge(int price) {
        // This method reads the cached monthly total and does not record the purchase; a
        // successful payment is recorded through updateMothTotalMoney. It returns true only when a
        // verified user's price passes the band for their age.
        boolean isAllow = false;
        SharedPreferences sharedPreferences = getSP();
        int mothTotalMoney = sharedPreferences.getInt("mothTotalMoney", 0);
        int age = sharedPreferences.getInt("age", 0);
        boolean isUserifyed = sharedPreferences.getBoolean("verify", false);
        Log.d(TAG, "充值金额: " + mothTotalMoney + " 年龄： " + age + " 是否实名： " + isUserifyed);

        if (!isUserifyed) {
            // false requests the two-button layout, with the button labeled tips_name for
            // verification.
            startActivity(tips_charge_title, tips_charge_content_visitor, false, tips_name);
        } else {
            if (age < 8) {
                startActivity(tips_charge_title, tips_charge_content_8, true, tips_button_confrim);
            } else if (age >= 8 && age < 16) {
                // Example for ages 8 to 15: a total of 180 this month and a price of 30 gives 210,
                // which is over 200, so the charge is refused; a price of 50 with a total of 100
                // passes.
                if (price > 50 || price + mothTotalMoney > 200) {
                    startActivity(tips_charge_title, tips_charge_content_16, true, tips_button_confrim);
                } else {
                    isAllow = true;
                }
            } else if (age >= 16 && age < 18) {
                // Same test with the 16 to 17 limits: over 100 in one charge, or a month total
                // above 400, is refused.
                if (price > 100 || price + mothTotalMoney > 400) {
                    startActivity(tips_charge_title, tips_charge_content_18, true, tips_button_confrim);
                } else {
                    isAllow = true;
                }
            } else {
                // Age 18 and over is not limited.
                isAllow = true;
            }
        }
        return isAllow;
    }

    /**
     * 判断实名
     */
    public void checkIsVerify() {
        // 调用 防沉迷 接口
        if(isGoJinkeVertfyControl()){
            // The answer arrives asynchronously through isVerificationResultListener, which hands
            // it to parseUsercenterJson.
            Initialization.isRealNameVerification();
            Initialization.setIsVerificationResultListener(isVerificationResultListener);
        }
    }

    private VerificationResultListener verificationResultListener = new VerificationResultListener() {
        @Override
        public void onSuccess(String s) {
            Log.d(TAG, "实名验证成功:  " + s);
            try {
                JSONObject jsonObject = new JSONObject(s);
                int code = 0;
                int age = 0;
                int gender = 0;
                boolean isAdults = false;
                SharedPreferences.Editor edit = getSP().edit();
                if (jsonObject.has("code")) {
                    code = jsonObject.getInt("code");
                    // Only code 0 marks the user verified; any other code is a failed verification
                    // and stores nothing.
                    if (code == 0) {
                        edit.putBoolean("verify", true);
                    } else {
                        onFail(s, code);
                        return;
                    }
                }
                if (jsonObject.has("age")) {
                    age = jsonObject.getInt("age");
                    // The age and gender keys are stored only if present; a missing age leaves the
                    // local age at 0, so the user is not treated as an adult.
                    edit.putInt("age", age);
                }
                if (jsonObject.has("gender")) {
                    gender = jsonObject.getInt("gender");
                    edit.putInt("gender", gender);
                }

                // >18  是成年人
                if (age > 18) {
                    isAdults = true;
                }
                // 认证用户不再是游客
                setData(false, isAdults);

                // Clears any visitor lockout, since the visitor limits no longer apply to this
                // user.
                edit.putBoolean("visitorHasGameTime", false);
                edit.apply();

                LimitUtils.this.startActivity(tips_name, tips_content_success, true, tips_button_entergame);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFail(String s, int i) {
            Log.d(TAG, "验证失败:  " + s + "  " + i);
            // A failed verification puts the user back in the visitor, non-adult role.
            setData(true, false);
            // 防沉迷提示页仍在时重新弹出
            if (TipsActivity.mTitle.equals(tips_login)) {
                LimitUtils.this.startActivity(tips_login, tips_login_content, true, tips_name);
            }
        }
    };


    private IsVerificationResultListener isVerificationResultListener = new IsVerificationResultListener() {
        @Override
        public void onSuccess(String s) {
            Log.d(TAG + "后台返回", s);
            // Every successful status reply re-runs the whole setup through parseUsercenterJson
            // and initData.
            parseUsercenterJson(s);
        }

        @Override
        public void onFail(String s, int i) {
            Log.d(TAG, "onFail: " + s + " " + i);
        }
    };

    /**
     * 防沉迷数据解析
     *
     * @param string
     */
    private void parseUsercenterJson(String string) {
        // The values start from the stored preferences and the 2-day, 60-minute defaults, and the
        // server reply overrides them below.
        int code = 0;
        boolean isAdults = false;
        int age;
        int limit_day = 2;
        int limit_minutes = 60;
        boolean isUserifyed = getSP().getBoolean("verify", false);
        age = getSP().getInt("age", 0);
        SharedPreferences.Editor edit = getSP().edit();
        try {
            JSONObject jsonObject = new JSONObject(string);
            // 非渠道实名时使用后台的实名信息
            if(isGoJinkeVerify()){
                if (jsonObject.has("code")) {
                    code = jsonObject.getInt("code");
                    if (jsonObject.has("verified")) {
                        isUserifyed = jsonObject.getBoolean("verified");
                        // verify is stored only when both code is 0 and verified is true; a false
                        // reply never clears an existing verify.
                        if (code == 0 && isUserifyed) {
                            edit.putBoolean("verify", true);
                        }
                    }
                }
                if (jsonObject.has("age")) {
                    age = jsonObject.getInt("age");
                    edit.putInt("age", age);
                }
            }

            // 判断年龄 如果小于 18 解析 到访客模式不成年限制规则
            if (age < 18) {
                if (jsonObject.has("total_minute_limit_array")) {
                    JSONArray total_minute_limit_array = jsonObject.getJSONArray("total_minute_limit_array");
                    if (total_minute_limit_array != null && total_minute_limit_array.length() > 0) {
                        JSONObject jsonObject1 = (JSONObject) total_minute_limit_array.get(0);
                        if (jsonObject1 != null && jsonObject1.has("stat_period_day")) {
                            limit_day = jsonObject1.getInt("stat_period_day");
                            edit.putInt("limit_day", limit_day);
                            Log.d(TAG, "下发访客限制天数:   " + limit_day);
                        }
                        if (jsonObject1 != null && jsonObject1.has("total_minute_limit")) {
                            limit_minutes = jsonObject1.getInt("total_minute_limit");
                            edit.putInt("limit_minutes", limit_minutes);
                            Log.d(TAG, "下发访客限制分钟数:   " + limit_minutes);
                        }
                    }
                }
            }

            // 如果是实名用户
            if (isUserifyed) {
                // >18  是成年人
                if (age > 18) {
                    isAdults = true;
                    setData(false, isAdults);
                } else if (age < 18) {
                    isAdults = false;
                    setData(false, isAdults);
                }

                edit.putBoolean("visitorHasGameTime", false);

                // The toast is shown only on the first launch, when init has counted startTimes up
                // to 1, and only for users verified through this server.
                if (isGoJinkeVerify() && getSP().getInt("startTimes", 0) == 1) {
                    Toast.makeText(mActivity, "您的设备实名信息已存在金科游戏平台实名库，目前可以正常进行体验", Toast.LENGTH_LONG).show();
                }
            }
            edit.apply();

            // These come from the locals, so a reply without the limit fields resets the window to
            // 2 days and 60 minutes. If JSON parsing throws first, they are left unchanged and
            // nothing is applied.
            day = limit_day;
            visitorTime = limit_minutes;
            Log.d(TAG, "访客限制时间： " + day + " 天 " + visitorTime + " 分钟  认证用户游戏时间： " + childTime + " 分钟");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // 根据最新数据重新初始化
        initData();
    }

    private String transformData(String date) {
        String dates = "";
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINESE);
            Date newdate = formatter.parse(date);
            // This steps back day - 1 whole days. With day = 2 the result is yesterday, because
            // today is counted separately. The 24L keeps the multiplication in long arithmetic.
            long time = newdate.getTime() - (day - 1) * 24L * 1000 * 3600;
            date = formatter.format(new Date(time));
            Log.d(TAG, "查询服务端下发的前几天时间:  " + date);
            String[] arrDate = date.split("-");
            String currentyear = arrDate[0];
            String currentmoth = arrDate[1];
            String currentday = arrDate[2];
            // The date is re-joined as yyyyMMdd to match the stored keys; on a parse error the
            // method returns an empty string.
            dates = currentyear + currentmoth + currentday;
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dates;
    }

    /**
     * 渠道SDK实名监听接口
     */
    private ChannelVerifyInterface channelVerifyInterface;

    /**
     * This only stores a callback for the host code; nothing in this method invokes it.
     */
    public ChannelVerifyInterface getChannelVerifyInterface() {
        return channelVerifyInterface;
    }

    public void setChannelVerifyInterface(ChannelVerifyInterface channelVerifyInterface) {
        this.channelVerifyInterface = channelVerifyInterface;
    }

    public interface ChannelVerifyInterface {
        void channelVerify(Activity activity);
    }


    /**
     * 华为 监听接口
     */
    private HuaweiVerifyInterface huaweiVerifyInterface;

    public HuaweiVerifyInterface getHuaweiVerifyInterface() {
        return huaweiVerifyInterface;
    }

    public void setHuaweiVerifyInterface(HuaweiVerifyInterface huaweiVerifyInterface) {
        this.huaweiVerifyInterface = huaweiVerifyInterface;
    }

    public interface HuaweiVerifyInterface {
        void huaweiVerify();
    }

    /**
     * 设置渠道年龄转态
     *
     * @param age
     */
    public void saveVeriftStateAndAge(int age) {
        Log.d(TAG, "渠道年龄回调: " + age);
        // Ages of zero or below are ignored, so nothing is saved and the role stays unchanged.
        // Otherwise 18 and over counts as adult, and the user is stored as verified.
        if (age > 0) {
            // >=18  是成年人
            if (age >= 18) {
                setData(false, true);
            } else {
                setData(false, false);
            }
            SharedPreferences.Editor edit = getSP().edit();
            edit.putInt("age", age);
            edit.putBoolean("verify", true);
            edit.apply();
        }
    }

    /**
     * 防沉迷提示页仍在时重新弹出
     */
    public void showAgainTipsActivity() {
        // This reopens the visitor-limit tip only when TipsActivity's current title is the login
        // tip title.
        if (TipsActivity.mTitle.equals(tips_login)) {
            startActivity(tips_login, tips_login_content, true, tips_name);
        }
    }

    // 游戏开始
    public void onResume() {
        // This starts a play interval; onPause or showIDCardView_unity ends it.
        startTime = System.currentTimeMillis();
    }

    // 游戏暂停
    public void onPause() {
        // Play time is recorded only for channels that do not enforce limits themselves.
        if(isGoJinkeVertfyControl()){
            onGameTimeEnd();
        }
    }

    /**
     * 是否走金科 防沉迷校验
     */
    private  boolean isGoJinkeVertfyControl(){
        // This returns false for channels in channelVerifyList. It gates the tips checks, the time
        // recording in onPause and checkIsVerify.
        return !channelVerifyList.contains(channel);
    }

    /**
     * 是否走金科实名验证
     * @return
     */
    private boolean isGoJinkeVerify() {
        // This returns false for channels in channelList, which supply the age through
        // saveVeriftStateAndAge instead of the server reply.
        return !channelList.contains(channel);
    }
}
