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
 * Captcha button view that mirrors the captcha state in its text, icon and background. It records
 * gyroscope rotation as track rows, which are sent on the next tap.
 */
public class GT3GeetestButton extends LinearLayout implements SensorEventListener {

    private CaptchaManager captchaManager;

    private GT3GeetestView geetestView;
    private TextView mainText;
    private TextView coordText;
    private TextView coefText;
    private ImageView logoView;
    private Context context;

    private SensorManager sensorManager;
    /**
     * Event time in nanoseconds of the previous gyroscope event; 0 means no event has been seen
     * yet.
     */
    private float lastTimestamp;
    /**
     * Running per-axis sums of angular velocity times elapsed seconds, in radians.
     */
    private final float[] gyroAngles = new float[3];
    private boolean hasGyroscope = false;

    public GT3GeetestButton(Context context) {
        super(context);
        initView(context);
    }

    public GT3GeetestButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public GT3GeetestButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        this.context = context;

        // The callbacks below cast this context to Activity, so the button must be created with an
        // Activity context.
        captchaManager = CaptchaManager.getInstance(context);

        LayoutInflater inflater = (LayoutInflater) context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View viewGGG = inflater.inflate(R.layout.gt3_ll_geetest_view, this);
        geetestView = (GT3GeetestView) viewGGG.findViewById(R.id.geetest_view);
        coefText = (TextView) viewGGG.findViewById(R.id.tv_test_geetest_cof);
        coordText = (TextView) viewGGG.findViewById(R.id.tv_test_geetest_cord);
        mainText = (TextView) viewGGG.findViewById(R.id.tv_test_geetest);
        logoView = (ImageView) viewGGG.findViewById(R.id.iv_geetest_logo);
        // If no app handles the VIEW intent, the exception is swallowed and the tap does nothing.
        logoView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Uri uri = Uri.parse("http://www.captcha-vendor.example/first_page");
                    Intent rt = new Intent("android.intent.action.VIEW", uri);
                    context.startActivity(rt);
                } catch (Exception ignored) {
                }
            }
        });

        sensorManager = (SensorManager) context.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> deviceSensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
        int sensors_num = deviceSensors.size();

        // Only sensor presence is recorded here; sampling starts from onReady.
        for (int i = 0; i < sensors_num; i++) {
            if (deviceSensors.get(i).getType() == Sensor.TYPE_GYROSCOPE) {
                hasGyroscope = true;
            }
        }

        if (hasGyroscope == true) {

        }

        geetestView.init();

        setBackground(getResources().getDrawable(R.drawable.gt3_lin_bg_shape));

        // Each callback sets its flags on the calling thread. Views change only through
        // runOnUiThread, which is skipped once the Activity is finishing.
        captchaManager.setGt3ButtonListener(new GT3GeetestUtils.GT3ButtonListener() {

            @Override
            public void onReady() {

                verifyReady = true;

                if (hasGyroscope == true) {
                    showCorner = false;
                    // Resetting the count opens a fresh window of up to 101 counted samples before
                    // sampling stops itself.
                    sampleCount = 0;

                    if (context != null && !((Activity) context).isFinishing()) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                geetestView.reset();
                                setBackground(getResources().getDrawable(R.drawable.gt3_lin_click_shape));
                                if (logoEnabled) {
                                    logoView.setImageResource(R.mipmap.gt3logogray);
                                }
                                if ("en".equals(captchaManager.getLanguage())) {

                                    mainText.setText("Please click captcha button");

                                } else {
                                    mainText.setText((new Gt3GeetestTestMsg()).getNormalText());
                                }
                                mainText.setTextColor(-13092808);
                                mainText.setAlpha(1F);
                            }
                        });
                    }

                    startGyroscope();

                } else {
                    showCorner = false;
                    if (context != null && !((Activity) context).isFinishing()) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                setBackground(getResources().getDrawable(R.drawable.gt3_lin_click_shape));
                                if (logoEnabled) {
                                    logoView.setImageResource(R.mipmap.gt3logogray);
                                }
                                if ("en".equals(captchaManager.getLanguage())) {

                                    mainText.setText("Please click captcha button");

                                } else {
                                    mainText.setText((new Gt3GeetestTestMsg()).getNormalText());
                                }
                                mainText.setTextColor(-13092808);
                                mainText.setAlpha(1F);
                                // Without a gyroscope there is nothing to animate, so the view is
                                // hidden instead of reset.
                                geetestView.hide();
                            }
                        });
                    }
                }
            }

            @Override
            public void onClose() {
                verifyReady = false;
            }

            @Override
            public void onDialogOpen() {
                // Setting both flags lets the next tap submit a track.
                verifyReady = true;
                verifyFinished = true;
            }

            @Override
            public void onAnalyse() {

                // Clearing this blocks submission on taps until onSuccess, onDialogOpen or onError
                // sets it again.
                verifyFinished = false;
                stopGyroscope();
                showCorner = false;
                if (context != null && !((Activity) context).isFinishing()) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            geetestView.analyse();
                            setBackground(getResources().getDrawable(R.drawable.gt3_lin_bg_shape));
                            if (logoEnabled) {
                                logoView.setImageResource(R.mipmap.gt3logogray);
                            }
                            if ("en".equals(captchaManager.getLanguage())) {
                                mainText.setText("Analysing...");
                            } else {
                                mainText.setText((new Gt3GeetestTestMsg()).getJianceText());
                            }
                            mainText.setTextColor(-13092808);
                            mainText.setAlpha(1F);
                        }
                    });
                }
            }

            @Override
            public void onWaiting() {

                if (context != null && !((Activity) context).isFinishing()) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            geetestView.showWaiting();
                            setBackground(getResources().getDrawable(R.drawable.gt3_lin_wait_shape));
                            mainText.setTextColor(-13092808);
                            if ("en".equals(captchaManager.getLanguage())) {
                                mainText.setText("Please complete verification");
                            } else {
                                mainText.setText((new Gt3GeetestTestMsg()).getWaitText());
                            }
                            mainText.setAlpha(0.5F);
                        }
                    });
                }
            }

            @Override
            public void onSuccess() {
                verifyFinished = true;
                if (context != null && !((Activity) context).isFinishing()) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            geetestView.showSuccess();
                            setBackground(getResources().getDrawable(R.drawable.gt3_lin_success_shape));
                            if ("en".equals(captchaManager.getLanguage())) {
                                mainText.setText("Success");
                            } else {
                                mainText.setText((new Gt3GeetestTestMsg()).getSuccessText());
                            }
                            mainText.setTextColor(-15162286);
                            mainText.setAlpha(1F);
                            if (logoEnabled) {
                                logoView.setImageResource(R.mipmap.gt3logogreen);
                            }
                        }
                    });
                }
            }

            @Override
            public void onReset() {

                if (context != null && !((Activity) context).isFinishing()) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            geetestView.hide();
                            setBackground(getResources().getDrawable(R.drawable.gt3_lin_click_shape));
                            if (logoEnabled) {
                                logoView.setImageResource(R.mipmap.gt3logogray);
                            }
                            if ("en".equals(captchaManager.getLanguage())) {
                                mainText.setText("Please click captcha button");

                            } else {
                                mainText.setText((new Gt3GeetestTestMsg()).getNormalText());
                            }
                            mainText.setTextColor(-13092808);
                            mainText.setAlpha(1F);
                        }
                    });
                }
            }

            @Override
            public void onError(final String code, final String detail) {
                verifyReady = true;
                verifyFinished = true;
                if (context != null && !((Activity) context).isFinishing()) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            geetestView.showError();
                            setBackground(getResources().getDrawable(R.drawable.gt3_lin_file_shape));
                            if (logoEnabled) {
                                logoView.setImageResource(R.mipmap.gt3logogray);
                            }
                            // The error code goes into the main text and the detail into the
                            // smaller line.
                            coordText.setText(detail);
                            coordText.setVisibility(VISIBLE);
                            mainText.setText(code);
                            coefText.setVisibility(VISIBLE);
                            mainText.setTextColor(-13092808);
                            mainText.setAlpha(0.5F);
                        }
                    });
                }
            }

            @Override
            public void onEnableClick() {
                // This flag also decides whether the logo image is swapped on state changes.
                logoEnabled = true;
                logoView.setClickable(true);
            }

            @Override
            public void onDisableClick() {
                logoEnabled = false;
                logoView.setClickable(false);
            }
        });
    }

    /**
     * Called only from onReady when a gyroscope exists.
     */
    public void startGyroscope() {
        Sensor defaultSensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        sensorManager.registerListener(this, defaultSensor, SensorManager.SENSOR_DELAY_UI);
    }

    public void stopGyroscope() {
        if (hasGyroscope) {
            // Removes this listener from every sensor it is registered on.
            sensorManager.unregisterListener(this);
        }
    }

    private boolean showCorner = false;

    /**
     * True if any network reports CONNECTED; a null list counts as offline.
     */
    private static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] services = manager.getAllNetworkInfo();
        if (services != null) {
            for (NetworkInfo serviceNetInfo : services) {
                if (serviceNetInfo.getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    @SuppressLint("DrawAllocation")
    protected void onDraw(Canvas canvas) {

        int maxSize = ScreenUtils.getCornerSize(context, (new DeviceInfo()).getInfo());
        // Requesting another frame here makes the network check and corner paint run on every
        // frame while the view is drawn.
        postInvalidate();
        super.onDraw(canvas);

        boolean networkConnected = isNetworkConnected(context);

        // When offline, sampling stops and the error state shows code "201". Taps are ignored
        // until a later frame finds a connection.
        if (!networkConnected) {
            if (hasGyroscope) {
                sensorManager.unregisterListener(this);
            }
            touchEnabled = false;
            geetestView.showError();
            setBackground(getResources().getDrawable(R.drawable.gt3_lin_file_shape));
            if (logoEnabled) {
                logoView.setImageResource(R.mipmap.gt3logogray);
            }
            if ("en".equals(captchaManager.getLanguage())) {
                mainText.setText("Network Faliure");

            } else {
                mainText.setText((new Gt3GeetestTestMsg()).getNetText());
            }
            coordText.setText("201");
            coordText.setVisibility(VISIBLE);
            coefText.setVisibility(VISIBLE);

            mainText.setTextColor(-13092808);
            mainText.setAlpha(1F);
        } else {
            touchEnabled = true;
        }

        // Triangle in the top-right corner with both legs maxSize long. For width 300 and maxSize
        // 20 its points are (280,0), (300,0), (300,20).
        if (showCorner == true) {
            Path trianglePath = new Path();
            Paint trianglePaint = new Paint(1536);
            trianglePaint.setAntiAlias(true);
            trianglePaint.setColor(new ColorPicker().pick());
            trianglePaint.setStyle(Paint.Style.FILL);
            trianglePaint.setStrokeWidth(1.0F);

            trianglePath.moveTo(getWidth() - maxSize, 0F);
            trianglePath.lineTo(getWidth(), 0F);
            trianglePath.lineTo(getWidth(), maxSize);
            trianglePath.close();

            canvas.drawPath(trianglePath, trianglePaint);
        }
    }

    private final List<String> trackData = new ArrayList<String>();
    private boolean collecting = false;
    private boolean trackSubmitted = false;

    /**
     * Placeholder row "[0, 0, 0, 0]" in the same four-field shape as sensor rows, so a submitted
     * track is never an empty list.
     */
    private String emptyTrackPoint() {

        List<Object> xy = new ArrayList<Object>();
        xy.clear();

        xy.add(0);//x轴(陀螺仪手机重力x轴方向)偏移计算结果
        xy.add(0);//y轴(陀螺仪手机重力y轴方向)偏移计算结果
        xy.add(0);//z轴(陀螺仪手机重力z轴方向)偏移计算结果
        xy.add(0);//时间

        return xy.toString();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Only ACTION_DOWN acts; every event is still passed on to LinearLayout, whose result is
        // returned.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:

                if (Gt3GeetestTestMsg.isCandotouch() == false) {
                    break;
                }

                // touchEnabled follows the network check in onDraw.
                if (touchEnabled) {


                    coordText.setVisibility(GONE);
                    coefText.setVisibility(GONE);

                    // Submits only when the captcha is ready and not analysing.
                    if (verifyReady && verifyFinished) {

                        if (trackSubmitted == false) {

                            // While sampling is still running, send what has been collected so
                            // far, or one placeholder row if none, then empty the buffer.
                            if (collecting == true) {
                                if (trackData.size() == 0) {
                                    trackData.add(0, emptyTrackPoint());
                                    // trackData.toString() yields nested text such as "[[12, -3,
                                    // 45, 17], [13, -3, 47, 16]]".
                                    CaptchaManager.getInstance(context).submitTrack(trackData.toString(), context);

                                } else {
                                    CaptchaManager.getInstance(context).submitTrack(trackData.toString(), context);
                                }
                                trackData.clear();
                            }


                            // Sampling ended or never started. With a gyroscope the buffer is sent
                            // the same way; without one the track is sent as null.
                            if (collecting == false) {

                                if (hasGyroscope) {
                                    if (trackData.size() == 0) {
                                        trackData.add(0, emptyTrackPoint());
                                        CaptchaManager.getInstance(context).submitTrack(trackData.toString(), context);

                                    } else {
                                        CaptchaManager.getInstance(context).submitTrack(trackData.toString(), context);
                                    }

                                } else {
                                    CaptchaManager.getInstance(context).submitTrack(null, context);
                                }
                                trackData.clear();
                            }


                        } else {
                            CaptchaManager.getInstance(context).clearTrack();
                        }
                    }
                } else {
                    break;
                }
                break;

            default:
                break;

        }

        return super.onTouchEvent(event);
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void onSensorChanged(SensorEvent event) {

        if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {

            // The first event has no earlier time to measure from, so it only stores its
            // timestamp.
            if (lastTimestamp != 0) {

                // Rows are recorded only while rotation about z exceeds 0.15 rad/s in either
                // direction. Slower events still move lastTimestamp, so dT covers only the gap
                // since the previous event.
                if (event.values[2] > 0.15 || event.values[2] < -0.15) {
                    try {
                        // Nanoseconds to seconds: a gap of 16,700,000 ns gives dT = 0.0167.
                        final float dT = (event.timestamp - lastTimestamp) * (1.0f / 1000000000);

                        // Rad/s times seconds adds radians: 0.6 rad/s over 0.0167 s adds about
                        // 0.01 rad to z.
                        gyroAngles[0] += event.values[0] * dT;
                        gyroAngles[1] += event.values[1] * dT;
                        gyroAngles[2] += event.values[2] * dT;

                        final float x = (float) Math.toDegrees(gyroAngles[0]);
                        final float y = (float) Math.toDegrees(gyroAngles[1]);
                        final float z = (float) Math.toDegrees(gyroAngles[2]);

                        // The listener is replaced on every recorded sample so the view reads the
                        // latest z angle in degrees.
                        geetestView.setGtListener(new GT3GeetestView.AngleListener() {

                            @Override
                            public float getAngle() {
                                return z;
                            }
                        });

                        collecting = true;
                        geetestView.collect();

                        List<Object> xyz = new ArrayList<Object>();
                        xyz.clear();

                        // Each value is rounded half up to a whole number. For dT 0.0167 the time
                        // field is 17 ms.
                        xyz.add(new BigDecimal(x).setScale(0, BigDecimal.ROUND_HALF_UP));//x轴(陀螺仪手机重力x轴方向)偏移计算结果
                        xyz.add(new BigDecimal(y).setScale(0, BigDecimal.ROUND_HALF_UP));//y轴(陀螺仪手机重力y轴方向)偏移计算结果
                        xyz.add(new BigDecimal(z).setScale(0, BigDecimal.ROUND_HALF_UP));//z轴(陀螺仪手机重力z轴方向)偏移计算结果
                        xyz.add(new BigDecimal(1000 * dT).setScale(0, BigDecimal.ROUND_HALF_UP));//时间

                        trackData.add(xyz.toString());

                        sampleCount++;
                    } catch (Exception e) {

                        e.printStackTrace();
                        // A failed sample still counts toward the limit, so repeated errors still
                        // end sampling.
                        sampleCount++;
                    }

                }

                // This check runs on every event after the first, including ones below the
                // threshold. Past 100 counted samples, the animation hides, sampling stops and the
                // next tap sends the buffer.
                if (sampleCount > 100) {
                    geetestView.hide();

                    if (hasGyroscope) {
                        sensorManager.unregisterListener(this);
                    }
                    collecting = false;

                }
            }
            lastTimestamp = event.timestamp;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Recorded or failed samples since the last onReady.
     */
    private int sampleCount;
    /**
     * True when a tap may submit; false while analysing.
     */
    private boolean verifyFinished = true;
    private boolean logoEnabled;
    private boolean verifyReady = false;
    private boolean touchEnabled = true;
}
