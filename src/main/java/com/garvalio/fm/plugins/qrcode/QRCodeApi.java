/*
 * Provides QR code support for a web page: decoding a code from an image file, showing a live
 * camera scanner overlay on the activity window, and encoding text into a JPEG that is either
 * written to a file or returned as Base64. The overlay state lives in preview, scannerLine,
 * translateAnimation and size. fromCamera creates that state, resize, pause, resume and the flash
 * methods act on it, and stop removes the views and clears preview and scannerLine. Activity
 * pause, resume and destroy, and the start of a new page, are forwarded to pause, resume and stop.
 * Encoding runs from toString or toFile into encode(request, ...), which calls encode(w, h, ...)
 * to render the bit matrix and any logo into a pixel array.
 */
package com.garvalio.fm.plugins.qrcode;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Environment;
import android.util.Base64;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.garvalio.fm.core.ActivityEvent;
import com.garvalio.fm.core.Permission;
import com.garvalio.fm.core.PluginBase;
import com.garvalio.fm.core.PluginRequest;
import com.garvalio.fm.core.PluginResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * fm.qrcode
 *
 * <p>集成 zxing 二维码扫描解码插件</p>
 */
public final class QRCodeApi extends PluginBase {

    /**
     * Last screen bounds of the overlay (left, top, right, bottom), read back from the content
     * view after it is positioned; resize uses its width, height, left and top as defaults for any
     * field the request omits.
     */
    private Rect size = new Rect();

    /**
     * A non-null preview means an overlay is attached; the flash, pause, resume, resize, isOpen
     * and isFlashOn methods all check it first, and stop sets it back to null.
     */
    private ScannerView preview;
    private TextView scannerLine;
    /**
     * Kept so that resume can restart the same scan-line sweep after pause has cleared it.
     */
    private TranslateAnimation translateAnimation;

    public QRCodeApi() {
        // 跟随 Activity 生命周期暂停、恢复、停止扫描
        new ActivityEvent() {
            @Override
            public void onPause() {
                super.onPause();
                // Pause only stops the camera and the line animation and leaves the overlay
                // attached; onResume restarts both, and onDestroy removes the overlay entirely.
                QRCodeApi.this.pause();
            }

            @Override
            public void onResume() {
                super.onResume();
                QRCodeApi.this.resume();
            }

            @Override
            public void onDestroy() {
                super.onDestroy();
                QRCodeApi.this.stop();
            }
        };
    }

    @Override
    public String name() {
        return "fm.qrcode";
    }

    @Override
    public void onPageStarted(String url, Bitmap favicon) {
        // Loading a new page removes any scanner overlay, so the overlay does not remain over a
        // page that did not open it.
        stop();
    }

    /**
     * 解码图片二维码
     */
    private void fromFile(final PluginRequest request, final PluginResponse response) {
        // Storage permission uses request code 17, the same code as toFile; if it is denied, the
        // response gets an error and no decoding is attempted.
        requestPermissions(Permission.STORAGE, 17, new Permission.PermissionReceiver() {
            @Override
            public void onRequestPermissionsResult(boolean granted) {
                if (!granted) {
                    response.onError("permission denied");
                    return;
                }
                async(new AsyncBlock() {
                    @Override
                    public void run() throws Throwable {
                        // 路径
                        String path = request.getString("path", "");
                        // 获取解析
                        Bitmap bitmap = BitmapFactory.decodeFile(path);
                        // decodeFile gives null for a missing or undecodable path, including the
                        // empty default, and getWidth then throws a NullPointerException inside
                        // the block.
                        int width = bitmap.getWidth();
                        int height = bitmap.getHeight();
                        // One ARGB int per pixel, with a row stride of width; a 640x480 image
                        // gives 307,200 entries.
                        int[] pixels = new int[width * height]; // 所有像素
                        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
                        RGBLuminanceSource rgbLuminanceSource = new RGBLuminanceSource(width, height, pixels);
                        // 字符集
                        Map<DecodeHintType, String> hints = new HashMap<>();
                        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
                        // 图片转二值位图
                        HybridBinarizer hybridBinarizer = new HybridBinarizer(rgbLuminanceSource);
                        BinaryBitmap binaryBitmap = new BinaryBitmap(hybridBinarizer);
                        // 解码图片二维码
                        QRCodeMultiReader qrCodeMultiReader = new QRCodeMultiReader();
                        // zxing returns the first QR code it finds and throws NotFoundException
                        // when there is none, so that exception leaves run() instead of reaching
                        // onSuccess.
                        Result result = qrCodeMultiReader.decode(binaryBitmap, hints);
                        response.onSuccess(result.getText());
                    }
                }, response);
            }
        });
    }


    /**
     * 启动相机
     *
     * @param request
     *      autoStop
     *          是否识别到二维码后自动停止扫描，触发 response.onSuccess 回调
     *      <p>位置和大小</p>
     *      width
     *      height
     *      x
     *      y
     *      <p>扫码区域</p>
     *      scanRectRate
     *      <p>提示文字</p>
     *      text
     *
     * @see #pause
     * @see #resume
     * @see #stop
     */
    private void fromCamera(final PluginRequest request, final PluginResponse response) {
        // Camera permission uses request code 16; if it is denied, an error is reported and no
        // views are created.
        requestPermissions(Permission.CAMERA, 16, new Permission.PermissionReceiver() {
            @Override
            public void onRequestPermissionsResult(boolean granted) {
                if (!granted) {
                    response.onError("permission denied");
                    return;
                }
                async(response, new AsyncBlock() {
                    @Override
                    public void run() throws Throwable {
                        // 停止已打开的
                        stop();
                        // 加载界面
                        View contentView = context.getLayoutInflater().inflate(getResId("scanner", "layout"), null, false);
                        preview = contentView.findViewById(getResId("preview", "id"));
                        TextView text = contentView.findViewById(getResId("text", "id"));
                        // 大小位置
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(request.getInt("width", getScreenWidth()), request.getInt("height", getScreenHeight()));
                        contentView.setX(request.getInt("x", 0));
                        contentView.setY(request.getInt("y", 0) + getStatusBarHeight());
                        // 提示文字
                        text.setText(request.getString("text", "将二维码放到框内，即可自动扫描"));
                        // 扫描区域相对于预览窗口的位置
                        // left right top bottom 和 x y 不一定一致，取决于父组件的 layout 算法
                        size.set(
                            (int) contentView.getX(),
                            (int) contentView.getY(),
                            (int) (contentView.getX() + params.width),
                            (int) (contentView.getY() + params.height));
                        // 扫描区在预览窗中的占比
                        float scanRectRate = request.getFloat("scanRectRate", 0.6F);
                        // 扫描区尺寸
                        int scanRectSize = (int) (scanRectRate * (params.width > params.height ? params.height : params.width));
                        // 扫描区域
                        View rect = contentView.findViewById(getResId("rect", "id"));
                        FrameLayout.LayoutParams rectParams = (FrameLayout.LayoutParams) rect.getLayoutParams();
                        rectParams.width = scanRectSize;
                        rectParams.height = scanRectSize;
                        rect.setLayoutParams(rectParams);
                        // 扫描线
                        scannerLine = contentView.findViewById(getResId("line", "id"));
                        scannerLine.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 2F);
                        FrameLayout.LayoutParams scannerLineParams = (FrameLayout.LayoutParams) scannerLine.getLayoutParams();
                        scannerLineParams.width = scanRectSize;
                        // The height comes from the text size after it is set to 2 dp, which makes
                        // the line a bar 2 dp thick and as wide as the scan square.
                        scannerLineParams.height = (int) scannerLine.getTextSize();
                        scannerLine.setLayoutParams(scannerLineParams);
                        // The line sweeps from half the square above its laid-out position to half
                        // below, reversing forever; for a 480 square that is -240 to +240, with a
                        // duration of 2000 times the rate, or 1200 ms at 0.6.
                        translateAnimation = new TranslateAnimation(0F, 0F, -scanRectSize / 2F, scanRectSize / 2F);
                        translateAnimation.setDuration((long) (2000 * scanRectRate));
                        translateAnimation.setRepeatCount(TranslateAnimation.INFINITE);
                        translateAnimation.setRepeatMode(TranslateAnimation.REVERSE);
                        scannerLine.startAnimation(translateAnimation);
                        // 提示文字位置
                        text.setTranslationY(scanRectSize / 2F + text.getLineHeight());
                        // 首次扫码是否自动退出
                        final boolean autoStop = request.getBoolean("autoStop", true);
                        // 添加到窗口
                        ViewGroup decorView = (ViewGroup) context.getWindow().getDecorView();
                        // Attaching to the decor view makes the overlay draw above the page
                        // content at the computed position.
                        decorView.addView(contentView, params);
                        // 捕获扫码结果
                        preview.setScanCallBack(new ScannerView.ScanCallBack() {
                            // Set on the first result and never reset inside this callback, so
                            // isStop reports true from then on.
                            boolean stopState;
                            @Override
                            public void onScanResult(String result) {
                                stopState = true;
                                // With autoStop the overlay is removed; otherwise the camera is
                                // only paused and the overlay stays until resume or stop. The
                                // result is delivered in both cases.
                                if (autoStop) {
                                    QRCodeApi.this.stop();
                                } else {
                                    QRCodeApi.this.pause();
                                }
                                response.onSuccess(result);
                            }
                            @Override
                            public boolean isStop() {
                                return stopState; // 是否结束扫描
                            }
                        });
                        // 启动预览
                        preview.start();
                    }
                });
            }
        });
    }

    /**
     * 调整扫描相机位置大小
     */
    private void resize(final PluginRequest request) {
        // Returns quietly when no scanner is open, so a resize request without an overlay has no
        // effect.
        if (preview == null) return;
        async(null, new AsyncBlock() {
            @Override
            public void run() throws Throwable {
                // 加载界面
                View contentView = (View)preview.getParent();
                preview = contentView.findViewById(getResId("preview", "id"));
                TextView text = contentView.findViewById(getResId("text", "id"));
                // 大小位置
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(request.getInt("width", size.width()), request.getInt("height", size.height()));
                contentView.setLayoutParams(params);
                contentView.setX(request.getFloat("x", size.left));
                // A given y gets the status bar offset, as in fromCamera, but the fallback
                // size.top already includes that offset and is used as it is.
                contentView.setY(request.has("y") ? request.getFloat("y", 0) + getStatusBarHeight() : size.top);
                // 扫描区域相对于预览窗口的位置
                // left right top bottom 和 x y 不一定一致，取决于父组件的 layout 算法
                size.set(
                    (int) contentView.getX(),
                    (int) contentView.getY(),
                    (int) (contentView.getX() + params.width),
                    (int) (contentView.getY() + params.height));
                // 扫描区在预览窗中的占比
                float scanRectRate = request.getFloat("scanRectRate", 0.6F);
                // 扫描区尺寸
                int scanRectSize = (int) (scanRectRate * (params.width > params.height ? params.height : params.width));
                // 扫描区域
                View rect = contentView.findViewById(getResId("rect", "id"));
                FrameLayout.LayoutParams rectParams = (FrameLayout.LayoutParams) rect.getLayoutParams();
                rectParams.width = scanRectSize;
                rectParams.height = scanRectSize;
                rect.setLayoutParams(rectParams);
                // 扫描线
                FrameLayout.LayoutParams scannerLineParams = (FrameLayout.LayoutParams) scannerLine.getLayoutParams();
                scannerLineParams.width = scanRectSize;
                scannerLine.setLayoutParams(scannerLineParams);
                // Replaces the stored animation, so a later resume uses the resized sweep rather
                // than the old one.
                translateAnimation = new TranslateAnimation(0F, 0F, -scanRectSize / 2F, scanRectSize / 2F);
                translateAnimation.setDuration((long) (2000 * scanRectRate));
                translateAnimation.setRepeatCount(TranslateAnimation.INFINITE);
                translateAnimation.setRepeatMode(TranslateAnimation.REVERSE);
                scannerLine.startAnimation(translateAnimation);
                // 提示文字位置
                text.setTranslationY(scanRectSize / 2F + text.getLineHeight());
            }
        });
    }

    /**
     * 关闭闪光灯
     */
    private void flashOff() {
        if (preview == null) return;
        // The empty string returned by the block is not used; only the side effect on the camera
        // matters.
        sync(null, new SyncBlock() {
            @Override
            public String run() throws Throwable {
                preview.flashOff();
                return "";
            }
        });
    }

    /**
     * 打开闪光灯
     */
    private void flashTorch() {
        if (preview == null) return;
        // Same pattern as flashOff, but it switches the torch on through the preview.
        sync(null, new SyncBlock() {
            @Override
            public String run() throws Throwable {
                preview.flashTorch();
                return "";
            }
        });
    }

    /**
     * 停止预览
     */
    private void stop() {
        async(null, new AsyncBlock() {
            @Override
            public void run() throws Throwable {
                // The null check is inside the block, so calling stop with no overlay, for example
                // from onPageStarted or at the start of fromCamera, returns without effect.
                if (preview == null || scannerLine == null) return;
                preview.stop();
                scannerLine.clearAnimation();
                // Clearing scannerLine and then preview makes later pause, resume and flash calls
                // return early. The preview's parent is read before preview is cleared, because
                // that parent is the view that gets removed.
                scannerLine = null;
                ViewGroup decorView = (ViewGroup) context.getWindow().getDecorView();
                View contentView = (View)preview.getParent();
                decorView.removeView(contentView);
                preview = null;
            }
        });
    }

    private int getResId(String name, String style) {
        // Resources are looked up by name in the app package at run time; getIdentifier returns 0
        // when no resource has that name.
        return context.getResources().getIdentifier(name, style, context.getPackageName());
    }

    /**
     * Unlike stop, this keeps the views and translateAnimation, so resume can restart exactly what
     * was paused.
     */
    private void pause() {
        if (preview == null || scannerLine == null) return;
        async(null, new AsyncBlock() {
            @Override
            public void run() throws Throwable {
                preview.stop();
                scannerLine.clearAnimation();
            }
        });
    }

    private void resume() {
        if (preview == null || scannerLine == null) return;
        async(null, new AsyncBlock() {
            @Override
            public void run() throws Throwable {
                preview.start();
                scannerLine.startAnimation(translateAnimation);
            }
        });
    }

    private String isOpen() {
        // Returned as the strings "true" or "false"; the result is false whenever no overlay
        // exists.
        return String.valueOf(preview != null && preview.isOpen());
    }

    private String isFlashOn() {
        return String.valueOf(preview != null && preview.isFlashOn());
    }

    /**
     * 生成二维码图片字符串
     *
     * <p>支持自定义字符串长宽、码色、背景色、Logo图片</p>
     */
    private void toString(final PluginRequest request, final PluginResponse response) {
        // Runs encode with isFile false, so success carries a Base64 JPEG string.
        async(new AsyncBlock() {
            @Override
            public void run() throws Throwable {
                encode(request, false, response);
            }
        }, response);
    }

    /**
     * 生成二维码图片文件
     *
     * <p>支持自定义路径、长宽、码色、背景色、Logo图片</p>
     */
    private void toFile(final PluginRequest request, final PluginResponse response) {
        // Uses the same storage permission and request code as fromFile before writing the image.
        requestPermissions(Permission.STORAGE, 17, new Permission.PermissionReceiver() {
            @Override
            public void onRequestPermissionsResult(boolean granted) {
                if (!granted) {
                    response.onError("permission denied");
                    return;
                }
                async(new AsyncBlock() {
                    @Override
                    public void run() throws Throwable {
                       encode(request, true, response);
                    }
                }, response);
            }
        });
    }


    /**
     * 编码二维码(字符串/文件)
     */
    private void encode(PluginRequest request, boolean isFile, PluginResponse response) {
        // Defaults give a 300x300 black-on-white code with no logo.
        try {
            // 二维码写入字符串
            String content = request.getString("content", "");
            // 二维码尺寸
            int width = request.getInt("width", 300);
            int height = request.getInt("height", 300);
            // Logo图片
            String logo = request.getString("logo", "");
            // 二维码颜色
            String foreColor = request.getString("foreColor", "#000000");
            String backColor = request.getString("backColor", "#ffffff");
            // 生成二维码
            Bitmap bitmap = encode(width, height, content, foreColor, backColor, logo);
            // Stays false when the bitmap could not be made or the file could not be created, so
            // the caller gets onSuccess(false) rather than an error.
            Object result = false;
            if (bitmap != null) {
                // 输出为文件
                if (isFile) {
                    // 文件路径
                    String path = request.getString("path", Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + System.currentTimeMillis() + ".jpg");
                    File file = new File(path);
                    // An existing file is reused, and FileOutputStream truncates it before the
                    // JPEG is written.
                    if (file.exists() || file.createNewFile()) {
                        FileOutputStream output = new FileOutputStream(path);
                        // JPEG at quality 100; result holds the boxed boolean that compress
                        // returns.
                        result = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
                        output.close();
                    }
                }
                // 输出为字符串
                else {
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    result = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
                    // The boolean from compress is boxed through Boolean.valueOf, which yields the
                    // Boolean.TRUE instance, so this identity check holds on success.
                    if (result == Boolean.TRUE) {
                        // 读取二进制图片
                        result = Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
                    }
                }
            }
            response.onSuccess(result);
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, such as an IO failure or an invalid colour string from the inner
            // encode, ends as an error callback carrying its message.
            response.onError(e.getMessage());
        }
    }

    /**
     * 编码二维码
     *
     * @param w
     *      图片宽度
     * @param h
     *      图片高度
     * @param content
     *      编码内容
     * @param code
     *      码色
     * @param back
     *      背景色
     * @param logo
     *      Logo路径
     */
    private Bitmap encode(int w, int h, String content, String code, String back, String logo) {
        // Logo 图片
        Bitmap logoBitmap = BitmapFactory.decodeFile(logo);
        if (logoBitmap != null) {
            // 5倍缩小
            Matrix matrix = new Matrix();
            // Scales the logo to one fifth of the code in each direction; a 200x100 logo on a
            // 300x300 code scales by 0.3 and 0.6 to 60x60.
            float scaleW = w / 5F / logoBitmap.getWidth();
            float scaleH = h / 5F / logoBitmap.getHeight();
            matrix.setScale(scaleW, scaleH); // 设置缩放
            logoBitmap = Bitmap.createBitmap(logoBitmap, 0, 0, logoBitmap.getWidth(), logoBitmap.getHeight(), matrix, false);
        }
        // 二维码
        QRCodeWriter writer = new QRCodeWriter();
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 0); // 外围无空白
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H); // 最高纠错等级
        // 颜色
        int color = 0;
        // An empty code colour leaves 0, which is fully transparent black, while an empty
        // background stays opaque white. parseColor throws IllegalArgumentException for bad
        // strings, and that exception is not caught here.
        int background = 0xFFFFFFFF;
        try {
            if (code != null && !code.isEmpty()) color = Color.parseColor(code);
            if (back != null && !back.isEmpty()) background = Color.parseColor(back);
            // A null content is replaced with a fixed text. The zero margin and level H error
            // correction let the centre logo cover modules while the code stays readable.
            BitMatrix matrix = writer.encode(content == null ? "Hello world" : content, BarcodeFormat.QR_CODE, w, h, hints);

            int area = w * h;
            int[] pixels = new int[area]; // 所有像素矩阵
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // LOGO区域（5分之1区域）
                    if (logoBitmap != null && (x > (w - logoBitmap.getWidth()) / 2 && x < (w + logoBitmap.getWidth()) / 2) && (y > (h - logoBitmap.getHeight()) / 2 && y < (h + logoBitmap.getHeight()) / 2)) {
                        pixels[y * w + x] = logoBitmap.getPixel(x - (w - logoBitmap.getWidth()) / 2, y - (h - logoBitmap.getHeight()) / 2);
                    }
                    // 二值码区域
                    else {
                        // Outside the logo, each set module gets the code colour and each clear
                        // one gets the background.
                        pixels[y * w + x] = matrix.get(x, y) ? color : background;
                    }
                }
            }
            // The pixel array is read with a stride of w, one row per w entries, into a w by h
            // ARGB bitmap.
            return Bitmap.createBitmap(pixels, 0, w, w, h, Bitmap.Config.ARGB_8888); // pixels.length == width * height.

        } catch (WriterException e) {
            // An encoding failure makes this method return null, which the caller reports as a
            // false result.
            e.printStackTrace();
        }
        return null;
    }
}
