/*
 * A button view that drives a captcha check through its states: idle, ready, waiting, analysing,
 * success and failure. The CaptchaManager singleton reports each dialog event through a
 * ButtonListener, and those callbacks set the readiness flags and restyle the child views on the
 * UI thread. When a gyroscope exists, a dialog start begins sampling it: onSensorChanged
 * integrates rotation into angles and queues one string per sample. A press (ACTION_DOWN) hands
 * the queued samples, or a zero sample, to CaptchaManager.canWork and then empties the queue.
 * onDraw re-checks connectivity on every pass and shows a network failure state while offline.
 */
package com.geetest.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 自定义验证按钮
 */
public class GT3GeetestButton extends LinearLayout implements SensorEventListener {

    /**
     * Returns true as soon as any network reports CONNECTED; a null array from getAllNetworkInfo
     * gives false.
     */
    private static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] networkInfo = cm.getAllNetworkInfo();
        if (networkInfo != null) {
            for (NetworkInfo info : networkInfo) {
                if (info.getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        }
        return false;
    }

    private CaptchaManager geetestUtils;
    /**
     * Cleared by onDialogCancel and set again by onDialogReady, onTestFinish and onError; a press
     * only reaches the sensor hand-off while this and captchaReady are both true.
     */
    private boolean interactive = true;
    private TextView coefText;
    private TextView cordText;
    /**
     * Timestamp of the previous gyroscope event in nanoseconds; 0 means no event yet, so the next
     * event only seeds it.
     */
    private long lastTimestamp;
    private boolean drawCorner = false;
    /**
     * Counts recorded samples since the last dialog start; above 100 the gyroscope listener is
     * removed.
     */
    private int sensorSampleCount;
    private GT3GeetestView geetestView;
    /**
     * Set through onLogoShown and onLogoHidden; every callback that swaps the logo image checks it
     * first.
     */
    private boolean logoEnabled;
    private TextView statusText;
    private ImageView logoView;

    private SensorManager sensorManager;
    /**
     * Integrated rotation about x, y and z in radians, summed from rate times interval in
     * onSensorChanged.
     */
    private final float[] orientation = new float[3];
    /**
     * Found once in initView; chooses between the sensor path and the plain clickable path in
     * onDialogStart and onTouchEvent.
     */
    private boolean hasGyroscope = false;

    private Context hostContext;

    public GT3GeetestButton(Context context) {
        super(context);
        initView(context);
    }

    public GT3GeetestButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    @SuppressWarnings("SameParameterValue")
    public GT3GeetestButton(Context context, AttributeSet attrs, int i) {
        super(context, attrs, i);
        initView(context);
    }

    /**
     * Shared by all three constructors: keeps the context for later calls, inflates the layout
     * into this view, finds the child views, detects a gyroscope and registers the ButtonListener
     * that moves the button between states.
     */
    private void initView(final Context context) {
        hostContext = context;
        geetestUtils = CaptchaManager.getInstance(context);
        View view = ((LayoutInflater) context.getApplicationContext().getSystemService
                (Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.gt3_ll_geetest_view, this);
        geetestView = view.findViewById(R.id.geetest_view);
        coefText = view.findViewById(R.id.tv_test_geetest_cof);
        cordText = view.findViewById(R.id.tv_test_geetest_cord);
        statusText = view.findViewById(R.id.tv_test_geetest);
        logoView = view.findViewById(R.id.iv_geetest_logo);
        // Opens the logo's web page with an ACTION_VIEW intent; any exception from starting the
        // activity is caught and ignored, so a press with no browser does nothing.
        logoView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Uri uri = Uri.parse("http://www.captcha-vendor.example/first_page");
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    context.startActivity(intent);
                } catch (Exception e) {
                }
            }
        });
        sensorManager = (SensorManager) context.getApplicationContext()
                .getSystemService(Context.SENSOR_SERVICE);
        // 获取传感器的列表
        List<Sensor> sensorList = sensorManager.getSensorList(Sensor.TYPE_ALL);
        // The loop keeps going after a match, but the result is only whether any listed sensor is
        // a gyroscope.
        for (int i = 0; i < sensorList.size(); i++) {
            if (sensorList.get(i).getType() == Sensor.TYPE_GYROSCOPE) {
                hasGyroscope = true;
            }
        }
        if (hasGyroscope) {
        }
        geetestView.showDefault();
        this.setBackground(getResources().getDrawable(R.drawable.gt3_lin_bg_shape));
        // CaptchaManager calls these methods as the dialog moves along; each one that changes
        // visible state posts its view changes through the Activity's runOnUiThread and skips them
        // when the Activity is finishing.
        geetestUtils.setGt3ButtonListener(new CaptchaManager.ButtonListener() {

            @Override
            public void onDialogStart() {
                // Marks the captcha as ready so a press can go on to the sensor hand-off in
                // onTouchEvent.
                captchaReady = true;
                if (hasGyroscope) {
                    drawCorner = false;
                    sensorSampleCount = 0;
                    // Angles start again too, from the new dialog's first sample, not across the gap.
                    lastTimestamp = 0;
                    orientation[0] = orientation[1] = orientation[2] = 0;
                    if (!(context == null || ((Activity) context).isFinishing())) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                geetestView.showReady();
                                GT3GeetestButton.this.setBackground(getResources()
                                        .getDrawable(R.drawable.gt3_lin_click_shape));
                                if (logoEnabled) {
                                    logoView.setImageResource(R.mipmap.gt3logogray);
                                }
                                if ("en".equals(geetestUtils.getLang())) {
                                    statusText.setText("Please click captcha button");
                                } else {
                                    statusText.setText(new Gt3GeetestTestMsg().getNormalText());
                                }

                                statusText.setTextColor(-13092808);
                                statusText.setAlpha(1.0f);
                            }
                        });
                    }
                    // Registered only after the counters and angles are reset, so the first event
                    // of the new session just sets lastTimestamp.
                    registerSensor();
                } else {
                    // Without a gyroscope no samples are gathered; the button goes straight to the
                    // clickable look and a press sends null data.
                    drawCorner = false;
                    if (!(context == null || ((Activity) context).isFinishing())) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                GT3GeetestButton.this.setBackground(getResources()
                                        .getDrawable(R.drawable.gt3_lin_click_shape));
                                if (logoEnabled) {
                                    logoView.setImageResource(R.mipmap.gt3logogray);
                                }
                                if ("en".equals(geetestUtils.getLang())) {
                                    statusText.setText("Please click captcha button");
                                } else {
                                    statusText.setText(new Gt3GeetestTestMsg().getNormalText());
                                }
                                statusText.setTextColor(-13092808);
                                statusText.setAlpha(1.0f);
                                geetestView.showClickable();
                            }
                        });
                    }
                }
            }

            // Clearing captchaReady makes onTouchEvent ignore presses until onDialogReady or
            // onError sets it again.
            @Override
            public void onDialogLoad() {
                //开始加载geetest验证码
                captchaReady = false;
            }

            @Override
            public void onDialogReady() {
                //验证码加载完毕
                captchaReady = true;
                interactive = true;
            }

            @Override
            public void onDialogCancel() {
                //禁用按钮，解绑传感器
                interactive = false;
                // Sampling stops here so no more samples are queued while the result is analysed.
                unregisterSensor();
                drawCorner = false;
                if (!(context == null || ((Activity) context).isFinishing())) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            geetestView.showAnalysing();
                            GT3GeetestButton.this.setBackground(getResources()
                                    .getDrawable(R.drawable.gt3_lin_bg_shape));
                            if (logoEnabled) {
                                logoView.setImageResource(R.mipmap.gt3logogray);
                            }
                            if ("en".equals(geetestUtils.getLang())) {
                                statusText.setText("Analysing...");
                            } else {
                                statusText.setText(new Gt3GeetestTestMsg().getJianceText());
                            }
                            statusText.setTextColor(-13092808);
                            statusText.setAlpha(1.0f);
                        }
                    });
                }
            }

            @Override
            public void onDialogShown() {
                if (!(context == null || ((Activity) context).isFinishing())) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            geetestView.showWaiting();
                            GT3GeetestButton.this.setBackground(getResources()
                                    .getDrawable(R.drawable.gt3_lin_wait_shape));

                            statusText.setTextColor(-13092808);
                            if ("en".equals(geetestUtils.getLang())) {
                                statusText.setText("Please complete verification");
                            } else {
                                statusText.setText(new Gt3GeetestTestMsg().getWaitText());
                            }

                            // Half alpha marks the status text as a waiting message.
                            statusText.setAlpha(0.5f);
                        }
                    });
                }
            }

            @Override
            public void onTestFinish() {
                //验证成功，释放按钮
                interactive = true;
                if (!(context == null || ((Activity) context).isFinishing())) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            geetestView.showSuccess();
                            GT3GeetestButton.this.setBackground(getResources().
                                    getDrawable(R.drawable.gt3_lin_success_shape));
                            if ("en".equals(geetestUtils.getLang())) {
                                statusText.setText("Success");
                            } else {
                                statusText.setText(new Gt3GeetestTestMsg().getSuccessText());
                            }
                            // Success uses its own text color; every other state in this class
                            // reuses the same one.
                            statusText.setTextColor(-15162286);
                            statusText.setAlpha(1.0f);
                            if (logoEnabled) {
                                logoView.setImageResource(R.mipmap.gt3logogreen);
                            }
                        }
                    });
                }
            }

            @Override
            public void onDialogClose() {
                // 验证码关闭，允许用户再次点击
                if (!(context == null || ((Activity) context).isFinishing())) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only the look is reset here; captchaReady and interactive keep
                            // whatever earlier callbacks set.
                            geetestView.showClickable();
                            GT3GeetestButton.this.setBackground(getResources()
                                    .getDrawable(R.drawable.gt3_lin_click_shape));
                            if (logoEnabled) {
                                logoView.setImageResource(R.mipmap.gt3logogray);
                            }
                            if ("en".equals(geetestUtils.getLang())) {
                                statusText.setText("Please click captcha button");
                            } else {
                                statusText.setText(new Gt3GeetestTestMsg().getNormalText());
                            }
                            statusText.setTextColor(-13092808);
                            statusText.setAlpha(1.0f);

                        }
                    });
                }
            }

            @Override
            public void onError(final String error, final String errorCode) {
                //验证码加载失败
                captchaReady = true;
                // An error re-enables the button so the user can try again. error becomes the
                // status text and errorCode is shown in cordText.
                interactive = true;
                if (!(context == null || ((Activity) context).isFinishing())) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            geetestView.showFailure();
                            GT3GeetestButton.this.setBackground(getResources()
                                    .getDrawable(R.drawable.gt3_lin_file_shape));
                            if (logoEnabled) {
                                logoView.setImageResource(R.mipmap.gt3logogray);
                            }
                            cordText.setText(errorCode);
                            cordText.setVisibility(VISIBLE);
                            statusText.setText(error);
                            coefText.setVisibility(VISIBLE);
                            statusText.setTextColor(-13092808);
                            statusText.setAlpha(0.5f);
                        }
                    });
                }
            }

            @Override
            public void onLogoHidden() {
                // 关闭logo点击
                logoEnabled = false;
                // Turning clickability off also stops the logo's web link from opening.
                logoView.setClickable(false);
            }

            @Override
            public void onLogoShown() {
                // 开启logo
                logoEnabled = true;
                logoView.setClickable(true);
            }
        });
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * 注册传感器（陀螺仪）：
     */
    public void registerSensor() {
        // At the UI delay rate; within this class it is called only from onDialogStart when
        // hasGyroscope is set.
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
    }

    /**
     * 释放传感器（陀螺仪）：
     */
    public void unregisterSensor() {
        // Guarded the same way, so on a device without a gyroscope nothing is unregistered.
        if (hasGyroscope) {
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removes the listener when the view leaves the window so sensor events stop arriving for
        // a detached view.
        unregisterSensor();
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        // Corner leg length in pixels, converted from the dp value that CornerSizeProvider
        // supplies.
        int cornerSize = DimenConverter.dipToPx(hostContext,
                new CornerSizeProvider().getCornerSize());
        // Asks for another draw, so onDraw runs again and the connectivity check below keeps
        // repeating while the view is shown.
        postInvalidate();
        super.onDraw(canvas);

        // Offline: sampling stops, presses are blocked through touchEnabled, and the failure look
        // shows with code "201" in cordText.
        if (!isNetworkConnected(hostContext)) {
            if (hasGyroscope) {
                sensorManager.unregisterListener(this);
            }
            touchEnabled = false;
            geetestView.showFailure();
            this.setBackground(getResources().getDrawable(R.drawable.gt3_lin_file_shape));
            if (logoEnabled) {
                logoView.setImageResource(R.mipmap.gt3logogray);
            }

            if ("en".equals(geetestUtils.getLang())) {
                statusText.setText("Network Faliure");
            } else {
                statusText.setText(new Gt3GeetestTestMsg().getNetText());
            }

            cordText.setText("201");
            cordText.setVisibility(VISIBLE);
            coefText.setVisibility(VISIBLE);
            statusText.setTextColor(-13092808);
            statusText.setAlpha(1.0f);
        } else {
            // Once any network is connected again, the next draw lets presses through.
            touchEnabled = true;
        }

        //绘制右上角三角
        if (drawCorner) {
            Path path = new Path();
            Paint paint = new Paint(1536);
            paint.setAntiAlias(true);
            paint.setColor(new GT3ViewColor().getDownColor());
            paint.setStyle(Paint.Style.FILL);
            paint.setStrokeWidth(1.0f);

            // Right triangle in the top-right corner with legs of cornerSize px. For example, a 10
            // dp size at density 2 gives 20; with width 300 the points are (280,0), (300,0) and
            // (300,20).
            path.moveTo(this.getWidth() - cornerSize, 0.0f);
            path.lineTo(this.getWidth(), 0.0f);
            path.lineTo(this.getWidth(), cornerSize);
            path.close();
            canvas.drawPath(path, paint);
        }
    }

    /**
     * One entry per recorded gyroscope sample, each a list string such as "[3, -1, 27, 20]":
     * degrees about x, y and z, then the interval in ms; emptied after each hand-off.
     */
    private final List<String> sensorDataList = new ArrayList();

    /**
     * True from the first recorded sample until more than 100 samples have been taken.
     */
    private boolean collectingSensor = false;

    /**
     * 默认数据
     */
    @SuppressWarnings("unchecked")
    private String defaultSensorData() {
        // Gives "[0, 0, 0, 0]", the same shape as a real sample, so the hand-off never carries an
        // empty list.
        List list = new ArrayList();
        list.clear();
        list.add(0);
        list.add(0);
        list.add(0);
        list.add(0);
        return list.toString();
    }

    /**
     * 按下时提交采集的传感器数据
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_DOWN is handled; other actions go straight to the superclass.
        switch(event.getAction() ) {
            case MotionEvent.ACTION_DOWN :
                if (Gt3GeetestTestMsg.isCandotouch() && touchEnabled) {
                    cordText.setVisibility(GONE);
                    coefText.setVisibility(GONE);
                    // Two gates: touchEnabled (network, from onDraw) and the Gt3GeetestTestMsg
                    // flag come first, and the captcha flags come after the hint texts are hidden,
                    // so a press while loading still clears them.
                    if (captchaReady && interactive) {
                        if (!skipSensorCollect) {
                            // collectingSensor does not change between this block and the next, so
                            // exactly one of them runs. Example: one queued sample gives
                            // canWork("[[3, -1, 27, 20]]"); an empty queue gives "[[0, 0, 0, 0]]".
                            if (collectingSensor) {
                                if (sensorDataList.size() == 0) {
                                    // 默认数据
                                    sensorDataList.add(0, defaultSensorData());
                                    CaptchaManager.getInstance(hostContext)
                                            .canWork(sensorDataList.toString(), hostContext);
                                } else {
                                    CaptchaManager.getInstance(hostContext)
                                            .canWork(sensorDataList.toString(), hostContext);
                                }
                                sensorDataList.clear();
                            }
                            // Sampling has finished or never started; with a gyroscope the queue
                            // is still sent, so up to 101 samples after a full run.
                            if (!collectingSensor) {
                                if (hasGyroscope) {
                                    if (sensorDataList.size() == 0) {
                                        // 默认数据
                                        sensorDataList.add(0, defaultSensorData());
                                        CaptchaManager.getInstance(hostContext)
                                                .canWork(sensorDataList.toString(), hostContext);
                                    } else {
                                        CaptchaManager.getInstance(hostContext)
                                                .canWork(sensorDataList.toString(), hostContext);
                                    }
                                } else {
                                    // No gyroscope: canWork receives null and no sample data.
                                    CaptchaManager.getInstance(hostContext)
                                            .canWork(null, hostContext);
                                }
                                sensorDataList.clear();
                            }
                        } else {
                            // skipSensorCollect is false in the code shown, so this branch only
                            // runs if something else sets it.
                            CaptchaManager.getInstance(hostContext).startDownTime();
                        }
                    }
                }
                break;
            default :
                break;
        }

        // Returns the superclass result, so click handling still runs after the hand-off.
        return super.onTouchEvent(event);
    }

    /**
     * captchaReady starts false, so presses do nothing until the first dialog callback sets it.
     */
    private boolean skipSensorCollect = false;
    private boolean captchaReady = false;
    private boolean touchEnabled = true;

    @SuppressLint("DefaultLocale")
    @Override
    @SuppressWarnings("unchecked")
    public void onSensorChanged(SensorEvent event) {
        // Events from other sensor types are ignored, and lastTimestamp is not touched for them.
        if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
            // The first event after a reset has no interval to measure, so it only stores its
            // timestamp below.
            if (this.lastTimestamp != 0) {
                // 只在z轴角速度超过±0.15时采集
                if (event.values[2] > 0.15 || event.values[2] < -0.15) {
                    // Nanoseconds to seconds, measured from the previous gyroscope event even if
                    // that event was below the threshold. Example: 20,000,000 ns apart gives 0.02
                    // s.
                    float seconds = 1.0E-9F * (event.timestamp - this.lastTimestamp);

                    // Gyroscope values are rates in rad/s, so rate times seconds adds an angle.
                    // Example: z at 0.5 rad/s over 0.02 s adds 0.01 rad, about 0.57 degrees.
                    this.orientation[0] += event.values[0] * seconds;
                    this.orientation[1] += event.values[1] * seconds;
                    this.orientation[2] += event.values[2] * seconds;

                    float degX = (float) Math.toDegrees(this.orientation[0]);
                    float degY = (float) Math.toDegrees(this.orientation[1]);
                    final float degZ = (float) Math.toDegrees(this.orientation[2]);
                    // Each recorded sample swaps in a listener that returns the latest z angle, so
                    // the view shows the newest rotation.
                    this.geetestView.setGtListener(new GT3GeetestView.GtListener() {
                        @Override
                        public float getAngle() {
                            return degZ;
                        }
                    });
                    //开始采集
                    this.collectingSensor = true;

                    this.geetestView.showRotation();

                    List list = new ArrayList();
                    list.clear();
                    // Rounded half-up to whole degrees, so 0.57 becomes 1 and -0.5 becomes -1.
                    list.add(new BigDecimal(degX).setScale(0, BigDecimal.ROUND_HALF_UP));
                    list.add(new BigDecimal(degY).setScale(0, BigDecimal.ROUND_HALF_UP));
                    list.add(new BigDecimal(degZ).setScale(0, BigDecimal.ROUND_HALF_UP));
                    // Fourth value: the interval in ms, rounded, so 0.02 s is stored as 20.
                    list.add(new BigDecimal(seconds * 1000.0F).setScale(0, BigDecimal.ROUND_HALF_UP));
                    sensorDataList.add(list.toString());
                    this.sensorSampleCount++;
                }
                // Checked on every event after the first, including ones below the threshold. The
                // count reaches 101 with the 101st recorded sample, and the listener is removed
                // then.
                if (this.sensorSampleCount > 100) {
                    this.geetestView.showClickable();
                    if (hasGyroscope) {
                        this.sensorManager.unregisterListener(this);
                    }
                    this.collectingSensor = false;
                }
            }
            // Updated for every gyroscope event, so a skipped slow event still moves the start of
            // the next interval.
            this.lastTimestamp = event.timestamp;
        }
    }
}
