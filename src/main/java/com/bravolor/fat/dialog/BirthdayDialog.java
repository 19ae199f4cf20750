/*
 * Bottom-anchored dialog with three NumberPickerView wheels for year, month and day that hands the
 * chosen date back as a "year/month/day" string. onCreate inflates the layout, finds the views and
 * creates the TimePickerUrl helper, so the dialog must be created (for example by show()) before
 * setOnBirthdayListener fills the wheels. The year and month fields hold the current selection,
 * and the year and month change listeners use them to rebuild the day wheel through
 * TimePickerUrl.changeDay. The confirm button reads the displayed text of all three wheels and
 * passes it to the OnChooseListener.
 */
package com.bravolor.fat.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.icu.util.Calendar;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.bravolor.fat.R;
import com.bravolor.fat.inter.OnChooseListener;
import com.bravolor.fat.utils.TimePickerUrl;
import com.bravolor.fat.widget.NumberPickerView;
import org.xutils.common.util.LogUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

public class BirthdayDialog extends Dialog implements View.OnClickListener {

    private static final String TAG = "BirthdayDialog";
    private Context context;

    private TextView tv_cancle;
    private TextView tv_sure;
    private TextView tv_title;

    private NumberPickerView picker_year;
    private NumberPickerView picker_month;
    private NumberPickerView picker_day;

    private TimePickerUrl mTimePickerUrl;

    /**
     * year is the numeric year at the year wheel's index; month is 1-based (wheel index plus one);
     * both are kept in step by the change listeners.
     */
    private int year, month;
    private OnChooseListener listener;

    String year_data[];
    String month_data[];

    /**
     * Passed back unchanged to the listener; only the BIRTHDAY mode fills year_data.
     */
    private DialogMode.MODE method;

    /**
     * 设置生日
     *
     * @param title    标题
     * @param method   模式
     * @param listener 监听
     * @param str      初始时间（年/月/日，为空时使用默认选中位置）
     */
    public void setOnBirthdayListener(String title, DialogMode.MODE method, OnChooseListener listener, String
            str) {
        LogUtil.i("setOnBirthdayListener: " + str);
        this.listener = listener;
        this.method = method;

        tv_title.setText(title);

        // In BIRTHDAY mode the year list holds the 100 years before the current year Y, oldest
        // first: the loop runs i from 100 down to 1 and writes Y - i at index 100 - i, so index 0
        // is Y - 100, index 99 is Y - 1, and Y itself is not offered.
        int min = 0, max = 0;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy");
        if (method == DialogMode.MODE.BIRTHDAY) {
            min = max = 100;
            year_data = new String[max];
            int start = Integer.parseInt(simpleDateFormat.format(new Date()));
            for (int i = min; i > 0; --i) {
                year_data[max - i] = "" + (start - i);
            }
        }

        picker_year.refreshByNewDisplayedValues(year_data);

        // Months are zero-padded to two digits ("01" to "12"), so an initial value must use the
        // same padding to match.
        month_data = new String[12];

        for (int i = 0; i < month_data.length; i++) {
            if (i + 1 < 10) {
                month_data[i] = "0" + (i + 1);
            } else
                month_data[i] = "" + (i + 1);
        }
        picker_month.refreshByNewDisplayedValues(month_data);

        // Both wheels span their full lists, with the starting position found by getWeiZhi for the
        // first entry.
        mTimePickerUrl.setData(this.picker_year, 0, year_data.length - 1, mTimePickerUrl.getWeiZhi("" + year_data[0],
                year_data));
        mTimePickerUrl.setData(this.picker_month, 0, month_data.length - 1, mTimePickerUrl.getWeiZhi("" + month_data[0
                ], month_data));

        // str is split on "/" and each part is matched by exact string comparison; a part with no
        // match leaves that wheel where it was. str needs at least three parts, or the split index
        // throws.
        if (!TextUtils.isEmpty(str)) {
            String myear = str.split("/")[0];// 1991/01/02
            if (!TextUtils.isEmpty(str) && !TextUtils.isEmpty(myear)) {
                for (int i = 0; i < year_data.length; i++) {
                    if (myear.equals(year_data[i])) {
                        picker_year.setValue(i);
                        myear = year_data[i];
                        break;
                    }
                }
            } else {
                picker_year.setValue(0);
            }

            String mmonth = str.split("/")[1];
            if (!TextUtils.isEmpty(str) && !TextUtils.isEmpty(myear)) {
                for (int i = 0; i < month_data.length; i++) {
                    if (mmonth.equals(month_data[i])) {
                        picker_month.setValue(i);
                        break;
                    }
                }
            } else {
                picker_month.setValue(0);
            }

            // The day list depends on year and month, so it is built only after both wheels are
            // placed and before the day part is matched against it.
            year = Integer.parseInt(year_data[picker_year.getValue()]);
            month = picker_month.getValue() + 1;
            String[] data = mTimePickerUrl.changeDay(picker_day, year, month);
            mTimePickerUrl.setData(this.picker_day, 0, data.length - 1, mTimePickerUrl.getWeiZhi("" + data[0], data));

            String mday = str.split("/")[2];
            if (!TextUtils.isEmpty(str) && !TextUtils.isEmpty(myear)) {
                for (int i = 0; i < data.length; i++) {
                    if (mday.equals(data[i])) {
                        picker_day.setValue(i);
                        break;
                    }
                }
            } else {
                picker_day.setValue(0);
            }
        } else {
            // With no initial text the wheels open at year index 30 (Y - 70), month index 6 ("07",
            // so month = 7) and day index 15.
            picker_year.setValue(30);
            picker_month.setValue(6);
            year = Integer.parseInt(year_data[picker_year.getValue()]);
            month = picker_month.getValue() + 1;
            mTimePickerUrl.changeDay(picker_day, year, month);
            picker_day.setValue(15);
        }
    }

    public BirthdayDialog(Context context) {
        super(context);
        this.context = context;
    }

    public BirthdayDialog(Context context, int themeResId) {
        super(context, themeResId);
        this.context = context;
    }

    protected BirthdayDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_birthday_view);

        initView();
        initListener();
    }

    private void initView() {
        picker_year = findViewById(R.id.picker_year);
        picker_month = findViewById(R.id.picker_month);
        picker_day = findViewById(R.id.picker_day);

        tv_cancle = findViewById(R.id.tv_cancle);
        tv_title = findViewById(R.id.tv_title);
        tv_sure = findViewById(R.id.tv_sure);

        // Default title, replaced by the title argument of setOnBirthdayListener.
        tv_title.setText("\u751f\u65e5");

        // context must be an Activity, since its window manager supplies the screen width; the
        // dialog window then spans the full width, wraps its height and sits at the bottom.
        DisplayMetrics dm = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);
        //dm即为获取的屏幕宽高的对象
        Window window = getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.width = dm.widthPixels;
        attributes.height = WindowManager.LayoutParams.WRAP_CONTENT;
        attributes.gravity = Gravity.BOTTOM;
        window.setAttributes(attributes);
    }

    private void initListener() {

        // The helper is created here, so setOnBirthdayListener must not run before onCreate.
        mTimePickerUrl = new TimePickerUrl(context);
        picker_year.setOnValueChangedListener(new NumberPickerView.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPickerView picker, int oldVal, int newVal) {
                // Rebuilding the day wheel here lets its list follow the newly chosen year
                // together with the stored month.
                year = Integer.parseInt(year_data[newVal]);

                mTimePickerUrl.changeDay(picker_day, year, month);
            }
        });

        picker_month.setOnValueChangedListener(new NumberPickerView.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPickerView picker, int oldVal, int newVal) {
                // Parsing "07" gives 7, the same 1-based month that index + 1 yields in
                // setOnBirthdayListener.
                month = Integer.parseInt(month_data[newVal]);
                mTimePickerUrl.changeDay(picker_day, year, month);
            }
        });

        tv_cancle.setOnClickListener(this);
        tv_sure.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_cancle:
                dismiss();
                break;
            case R.id.tv_sure:
                // The result is built from the wheels' displayed text, so it keeps the two-digit
                // month padding of month_data.
                String s_year = picker_year.getContentByCurrValue();
                String s_month = picker_month.getContentByCurrValue();
                String s_day = picker_day.getContentByCurrValue();

                // A parse failure is caught and printed; the listener is then not called and the
                // dialog stays open.
                try {
                    String time = s_year + "/" + s_month + "/" + s_day;
                    if (method == DialogMode.MODE.BIRTHDAY) {
                        Calendar calendar = Calendar.getInstance();
                        int cur_year = calendar.get(Calendar.YEAR);
                        int cur_month = calendar.get(Calendar.MONTH);
                        int cur_day = calendar.get(Calendar.DATE);

                        int y = Integer.parseInt(s_year);
                        if (cur_month <= Integer.parseInt(s_month)) {
                            if (cur_month == Integer.parseInt(s_month)) {
                                int d = Integer.parseInt(s_day);
                            }
                        }
                    }
                    if (listener != null) {
                        // The last argument is always 0 from this dialog.
                        listener.getChooseData(method, time, 0);
                    }
                    dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }
}
