package com.epson.moverio.hardware.camera;

import android.util.Log;

import com.epson.moverio.hardware.usb.UvcCamera;
import com.epson.moverio.manager.MoverioManager;

import java.util.List;

/**
 * Moverio内蔵カメラの情報取得や設定値の保持に使用します。<br>
 * <p>
 * Used for getting the information of Moverio's built-in cameras and to keep setting values of them.<br>
 * <br>
 * 
 */
public class CameraProperty {
    private final String logTag = getClass().getSimpleName();
    /**
     * Only the two supported-list lookups use the driver; every other accessor reads or writes
     * plain fields.
     */
    private CameraController driver = null;
    /**
     * 露出モード 自動設定<br>
     * Auto the exposure mode of the camera.<br>
     */
    public static final String EXPOSURE_MODE_AUTO = "auto";
    /**
     * 露出モード 手動設定<br>
     * Manual the exposure mode of the camera.<br>
     */
    public static final String EXPOSURE_MODE_MANUAL = "manual";
    /**
     * 未定義<br>
     * Unknown value of the camera.<br>
     */
    public static final String EXPOSURE_MODE_UNKNOWN = "Unknown";
    /**
     * カメラのキャプチャ形式がRGB565<br>
     * Capture format of the camera is RGB565.<br>
     */
    public static final String CAPTURE_DATA_FORMAT_RGB_565 = "rgb565";
    /**
     * カメラのキャプチャ形式が 未定義<br>
     * Capture format of the camera is unknown.<br>
     */
    public static final String CAPTURE_DATA_FORMAT_UNKNOWN = "Unknown";
    /**
     * 白いバランスモード 自動設定<br>
     * Auto the white balance mode of the camera.<br>
     */
    public static final String WHITE_BALANCE_MODE_AUTO = "auto";
    /**
     * 白いバランスモード 電球<br>
     * White balance mode mode of the camera is incandescent.<br>
     */
    public static final String WHITE_BALANCE_MODE_INCANDESCENT = "incandescent";
    /**
     * 白いバランスモード 蛍光灯<br>
     * White balance mode of the camera is fluorescent.<br>
     */
    public static final String WHITE_BALANCE_MODE_FLUORESCENT = "fluorescent";
    /**
     * 白いバランスモード 日光<br>
     * White balance mode of the camera is daylight.<br>
     */
    public static final String WHITE_BALANCE_MODE_DAYLIGHT = "daylight";
    /**
     * 白いバランスモード 薄暮<br>
     * White balance mode of the camera is twilight.<br>
     */
    public static final String WHITE_BALANCE_MODE_TWILIGHT = "twilight";
    /**
     * 白いバランスモード 夕暮れ<br>
     * White balance mode of the camera is cloudy daylight.<br>
     */
    public static final String WHITE_BALANCE_MODE_CLOUDY_DAYLIGHT = "cloudy-daylight";
    /**
     * 白いバランスモード 手動設定<br>
     * Manual the white balance mode of the camera.<br>
     */
    public static final String WHITE_BALANCE_MODE_MANUAL = "manual";
    /**
     * 白いバランスモード 未定義<br>
     * Unknown of the white balance mode of the camera.<br>
     */
    public static final String WHITE_BALANCE_MODE_UNKNOWN = "Unknown";
    /**
     * 50Hz 対応<br>
     * 50 Hz is supported.<br>
     */
    public static final String POWER_LINE_FREQUENCY_CONTROL_MODE_50HZ = "50Hz";
    /**
     * 60Hz 対応<br>
     * 60 Hz is supported.<br>
     */
    public static final String POWER_LINE_FREQUENCY_CONTROL_MODE_60HZ = "60Hz";
    /**
     * ライン周波数 未定義<br>
     * The unknown frequency of the camera line.<br>
     */
    public static final String POWER_LINE_FREQUENCY_CONTROL_MODE_UNKNOWN = "Unknown";
    private int exposureStep = 0;
    /**
     * The limits are package-private with no setters, so only code in this package fills them; on
     * a fresh instance every min and max is 0.
     */
    int exposureStepMin = 0,exposureStepMax = 0;
    private int brightness = 0;
    int brightnessMin = 0,brightnessMax = 0;
    private int sharpness = 0;
    int sharpnessMin = 0,sharpnessMax = 0;
    private int whiteBalanceTemperature = 0;
    int whiteBalanceTemperatureMin = 0,whiteBalanceTemperatureMax = 0;
    /**
     * The exposure, white-balance, line-frequency and capture-format "unknown" constants all hold
     * "Unknown", so a string compare cannot tell which kind of field it came from; the same goes
     * for the "auto" and "manual" pairs.
     */
    private String exposureMode = EXPOSURE_MODE_UNKNOWN;
    private String whiteBalanceMode = WHITE_BALANCE_MODE_UNKNOWN;
    private String powerLineFrequencyControlMode = POWER_LINE_FREQUENCY_CONTROL_MODE_UNKNOWN;
    /**
     * A property that was never filled reports size 0x0 at 0 fps in format "Unknown".
     */
    private int captureWidth = 0;
    private int captureHeight = 0;
    private int captureFps = 0;
    private String captureDataFormat = CAPTURE_DATA_FORMAT_UNKNOWN;

    /**
     * [CameraProperty]のインスタンスを生成します。<br>
     * Creates an instance of CameraProperty object.<br>
     * 
     * @param driver
     * [CameraController]のインスタンス<br>
     * CameraController object.<br>
     * 
     */
    CameraProperty(CameraController driver) {
        // コンストラクタです
        this.driver = driver;
    }

    /**
     * カメラのブライトネスを取得します(設定はデバイスに依存します)<br>
     * Gets the brightness of the camera. (Setting is device dependent)<br>
     * 
     * @return<br>
     *           カメラのブライトネスを返します。<br>
     *           Brightness of the camera is returned.<br>
     *           
     */
    public int getBrightness() {
        return this.brightness;
    }

    /**
     * カメラのブライトネスの最大値を取得します<br>
     * Gets the maximum value of the brightness of the camera.<br>
     * 
     * @return<br>
     *           カメラのブライトネスの最大値を返します。<br>
     *           Max value of the camera brightness is returned.<br>
     *           
     */
    public int getBrightnessMax() {
        // Returns 0 until code in this package fills the range.
        return this.brightnessMax;
    }

    /**
     * カメラのブライトネスの最小値を取得します<br>
     * Gets the minimum value of the brightness of the camera.<br>
     * 
     * @return<br>
     *           カメラのブライトネスの最小値を返します。<br>
     *           Min value of the camera brightness is returned.<br>
     *           
     */
    public int getBrightnessMin() {
        return this.brightnessMin;
    }

    /**
     * カメラのキャプチャ形式を取得します。<br>
     * Gets camera's capture-format.<br>
     * 
     * @return<br>
     *           カメラのキャプチャ形式を返します。<br>
     *           Camera's capture-format is returned.<br>
     *           
     */
    public String getCaptureDataFormat() {
        return this.captureDataFormat;
    }

    /**
     * カメラのキャプチャ速度を取得します(設定はデバイスに依存します)<br>
     * Gets the capture speed of the camera. (Setting is device dependent)<br>
     * 
     * @return <br>
     *          カメラのキャプチャ速度を返します。<br>
     *          Camera's capture speed is returned.<br>
     *          
     */
    public int getCaptureFps() {
        return this.captureFps;
    }

    /**
     * カメラのキャプチャサイズを取得します。<br>
     * Gets the camera's capture size.<br>
     * <br> 
     * 取得できる情報量は、カメラのキャプチャサイズ(width、height)です。<br>
     * 例) captureSize = { 640,480 } と取得できます。<br>
     * The Captures, size information are width and height.<br>
     * For Example: captureSize = { 640,480 } can be gotten.<br>
     * 
     * @return <br>
     *          カメラのキャプチャサイズ(width、height)を返します。<br>
     *          Camera's capture-size is returned.<br>
     *          
     */
    public int[] getCaptureSize() {
        // A new array is built on each call in {width, height} order, for example {640, 480};
        // changing it does not change this property.
        return new int [] {this.captureWidth, this.captureHeight};
    }

    /**
     * カメラの露出モードを取得します(設定はデバイスに依存します)<br>
     * Gets the camera's exposure mode. (Setting is device dependent)<br>
     * 
     * @return<br>
     *           カメラの露出モードを返します。<br>
     *           Camera's exposure mode is returned.<br>
     *           
     */
    public String getExposureMode(){
        return this.exposureMode;
    }

    /**
     * カメラの露出ステージを取得します。<br>
     * Gets the camera's exposure stage.<br>
     * 
     * @return<br>
     *           カメラの露出ステージを返します。<br>
     *           Camera's exposure stage is returned.<br>
     *           
     */
    public int getExposureStep() {
        return this.exposureStep;
    }

    /**
     * カメラの露出ステージの最大値を取得します。<br>
     * Gets maximum the exposure stage of the camera.<br>
     * 
     * @return<br>
     *           カメラの露出ステージの最大値を返します。<br>
     *           Maximum value of the camera exposure stage is returned.<br>
     *           
     */
    public int getExposureStepMax() {
        // Returns 0 until code in this package fills the range.
        return this.exposureStepMax;
    }

    /**
     * カメラの露出ステージの最小値を取得します。<br>
     * Gets the minimum value of camera exposure stage.<br>
     * 
     * @return <br>
     *          カメラの露出ステージ最小値を返します。<br>
     *          Min value of camera exposure stage is returned.<br>
     *          
     */
    public int getExposureStepMin() {
        return this.exposureStepMin;
    }

    /**
     * カメラのライン周波数を取得します。<br>
     * Gets camera's hertz.<br>
     * <br> 
     * Static value
     * POWER_LINE_FREQUENCY_CONTROL_MODE_50HZ (50Hz)
     * POWER_LINE_FREQUENCY_CONTROL_MODE_60HZ (60Hz)
     * POWER_LINE_FREQUENCY_CONTROL_MODE_UNKNOWN<br>
     * 
     * @return <br>
     *          カメラのライン周波数のモードを返します。<br>
     *          Camera's hertz mode is returned.<br>
     *          
     */
    public String getPowerLineFrequencyControlMode() {
        return this.powerLineFrequencyControlMode;
    }

    /**
     * カメラのシャープネスを取得します(設定はデバイスに依存します)<br>
     * Gets sharpness of the camera. (Setting is device dependent)<br>
     * 
     * @return <br>
     *          カメラのシャープネスを返します。<br>
     *          Sharpness value of the camera is returned.<br>
     *          
     */
    public int getSharpness() {
        return this.sharpness;
    }

    /**
     * カメラのシャープネスの最大値を取得します。<br>
     * Gets the maximum value of the sharpness of the camera.<br>
     * 
     * @return<br>
     *           カメラのシャープネスの最大値を返します。<br>
     *           Max value of the camera sharpness is returned.<br>
     *           
     */
    public int getSharpnessMax() {
        return this.sharpnessMax;
    }

    /**
     * カメラのシャープネスの最小値を取得します。<br>
     * Gets the minimum value of the sharpness .<br>
     * 
     * @return<br>
     *           カメラのシャープネスの最小値を返します。<br>
     *           Min of the camera sharpness is returned.<br>
     *           
     */
    public int getSharpnessMin() {
        return this.sharpnessMin;
    }

    /**
     * Moverioがサポートするキャプチャー形式の情報を取得します。<br>
     * Gets the camera's capture-info in Moverio supports.<br>
     * <br> 
     * [{@link #setCaptureDataFormat(String)}]のキャプチャー形式設定支援。<br>
     * Supports the capture-format settings by using [{@link #setCaptureDataFormat(String)}].<br>
     * 
     * @return<br>
     *           カメラのキャプチャー形式のリストを返します。<br>
     *           Return the list of capture-format of the camera.<br>
     *           
     */
    public List<String> getSupportedCaptureDataFormat() {
        // Stays null for "Standalone", for an unknown mode, without a driver, or when no entry
        // matches, so callers must check for null.
        List<String> captureFormats = null;
        if (driver != null) {
            switch (MoverioManager.getConnectionMode()) {
            case "Standalone":
                break;
            case "Interface":
                UvcCamera.SupportedDevice[] devices = UvcCamera.SupportedDevice.values();
                for (UvcCamera.SupportedDevice device : devices) {
                    // Requires control.usbDevice to be set, as CameraManager.open() does through
                    // searchDevice; the vendor and product ids are matched against each
                    // SupportedDevice entry.
                    if ((device.vendorId == driver.control.usbDevice.getVendorId())
                            && (device.productId == driver.control.usbDevice
                                    .getProductId())) {
                        // The first matching entry wins, and its format list is returned as held
                        // by the enum.
                        captureFormats = device.pixelFormats;
                        break;
                    }
                }
                break;
            default:
                Log.w(driver.tag, "Unknown model.");
                break;
            }
        }
        return captureFormats;
    }

    /**
     * Moverioがサポートするwidthとheightの情報を取得します。<br>
     * Gets the width and height information supported by Moverio.<br>
     * <br> 
     * [{@link #setCaptureSize(int, int)}]のwidthとheightの値を取得します。
     * 配列の順序は[0]Capture[i]のwidth、[1]Capture[i]のheight、です。
     * Getting width and height values in [{@link #setCaptureSize(int, int)}].
     * Array's order will be start with [0] Capture [i] width, [1] Capture [i] of height.<br>
     * <br>
     * 例) supportCaptureInfos[0] = {640,480}; (Capture1)<br>
     * For Example) supportCaptureInfos[0] = {640,480}; (Capture1)<br>
     * 
     * @return<br>
     *           キャプチャーの配列を返します。<br>
     *           Return the array of capture information.<br>
     *           
     */
    public List<int []> getSupportedCaptureInfo() {
        List<int []> camFormats = null;
        if (driver != null) {
            // Unlike the capture-format lookup, this ignores the connection mode and forwards
            // straight to the driver.
            camFormats = driver.getSupportedCaptureInfo();
        }
        return camFormats;
    }

    /**
     * カメラの白いバランスモードを取得します(設定はデバイスに依存します)<br>
     * Gets the camera's white-balance mode. (Setting is device dependent)
     * 
     * @return<br>
     *           カメラの白いバランスモードを返します。<br>
     *           Return the white-balance mode of the camera.<br>
     *           
     */
    public String getWhiteBalanceMode() {
        return this.whiteBalanceMode;
    }

    /**
     * カメラの白いバランス温度を取得します(設定はデバイスに依存します)<br>
     * Gets the camera's color temperature. (Setting is device dependent)<br>
     * <br> 
     * 色を補正します。<br>
     * The color correction is done.<br>
     * @return<br>
     *           カメラの白いバランス温度を返します。<br>
     *           Return the camera's white-balance temperature.<br>
     *           
     */
    public int getWhiteBalanceTemperature() {
        return this.whiteBalanceTemperature;
    }

    /**
     * カメラの白いバランス温度の最大値を取得します。<br>
     * Gets the maximum value of the white-balance temperature.<br>
     * 
     * @return<br>
     *           白いバランス温度の最大値を返します。<br>
     *           Return the maximum value of the white-balance temperature.<br>
     *           
     */
    public int getWhiteBalanceTemperatureMax() {
        // Returns 0 until code in this package fills the range.
        return this.whiteBalanceTemperatureMax;
    }

    /**
     * カメラの白いバランス温度の最小値を取得します。<br>
     * Gets the minimum value of the white-balance-temperature<br>
     * 
     * @return<br>
     *           白いバランス温度の最小値を返します。<br>
     *           Return the minimum value of the white-balance-temperature<br>
     *           
     */
    public int getWhiteBalanceTemperatureMin() {
        return this.whiteBalanceTemperatureMin;
    }

    /**
     * カメラのブライトネスを設定します。<br>
     * Sets the brightness of the camera.<br>
     * 
     * @param brightness<br>
     *				設定値を指定します。<br>
     *				Sets brightness value.<br>
     *
     */
    public void setBrightness(int brightness) {
        // Only this object changes; nothing reaches the camera until the property is passed to
        // CameraDevice.setProperty. The value is not checked against brightnessMin and
        // brightnessMax.
        this.brightness = brightness;
    }

    /**
     * Moverio支援用キャプチャー形式を設定します。<br>
     * Sets the capture-format that supported to Moverio.<br>
     * <br>
     * The camera supports the capture-format list used [{@link #getSupportedCaptureDataFormat()}]. <br>
     * <br>
     * Moverioサポート用のキャプチャー形式を[{@link #getSupportedCaptureDataFormat()}]で利用する事をオススメします。<br>
     *
     * @param captureDataFormat<br>
     *				"Supported Format List"からフォーマット名を指定します。<br>
     *				Specify the format name from the "Supported Format List".<br>
     *
     */
    public void setCaptureDataFormat(String captureDataFormat) {
        // Any string is accepted, including one missing from getSupportedCaptureDataFormat().
        this.captureDataFormat = captureDataFormat;
    }

    /**
     * カメラのキャプチャ速度を設定します(設定はデバイスに依存します)<br>
     * Sets the capture speed of the camera.<br>
     *
     * @param captureFps<br>
     *				キャプチャ速度(fps)を指定して下さい。<br>
     *				Specify the capture speed (fps).<br>
     *
     */
    public void setCaptureFps(int captureFps) {
        // Any value, including 0 or a negative value, is stored without a check.
        this.captureFps = captureFps;
    }

    /**
     * カメラのキャプチャサイズを設定します。<br>
     * Sets the captureSize property(width, height) of the camera.<br>
     * <br> 
     * 使用するカメラがサポートしている静止画と、動画のキャプチャー形式を設定します(Moverioに準拠)<br>
     * Specify the supported resolution of still and video images of cameras (conforming to Moverio).<br>
     *
     * @param width
     *				キャプチャーした幅<br>
     *				width<br>
     * 
     * @param height
     *				キャプチャーした高さ<br>
     *				height<br>
     *
     */
    public void setCaptureSize(int width, int height) {
        // The pair is not checked against getSupportedCaptureInfo(), so a size the camera lacks is
        // only rejected, if at all, when the property is applied.
        this.captureWidth = width;
        this.captureHeight = height;
    }

    /**
     * カメラの露出モードを設定します(設定はデバイスに依存します)<br>
     * Sets the exposure mode of the camera.<br>
     * <br> 
     * 設定値は3種類 {@link #EXPOSURE_MODE_AUTO}, {@link #EXPOSURE_MODE_MANUAL}, {@link #EXPOSURE_MODE_UNKNOWN}<br>
     * The values are three types. [{@link #EXPOSURE_MODE_AUTO}, {@link #EXPOSURE_MODE_MANUAL}, {@link #EXPOSURE_MODE_UNKNOWN}].<br>
     *
     * @param exposureMode
     *				露出設定モード<br>
     *				Mode for exposure.<br>
     *
     */
    public void setExposureMode(String exposureMode) {
        // Any string is stored; nothing limits it to the three exposure constants.
        this.exposureMode = exposureMode;
    }

    /**
     * カメラのキャプチャ露出ステージを指定します。<br>
     * Sets the exposure stage of the camera.<br>
     *
     * @param exposureStep
     *				露出ステージを指定してください。<br>
     *				Sets the exposure stage value.<br>
     *
     */
    public void setExposureStep(int exposureStep) {
        // The step is stored as given, not clamped to exposureStepMin and exposureStepMax.
        this.exposureStep = exposureStep;
    }

    /**
     * カメラのライン周波数を設定します。<br>
     * Sets the hertz of the camera<br>
     * <br> 
     * 設定値3種類<br>
     * {@link #POWER_LINE_FREQUENCY_CONTROL_MODE_50HZ}<br>
     * {@link #POWER_LINE_FREQUENCY_CONTROL_MODE_60HZ}<br>
     * {@link #POWER_LINE_FREQUENCY_CONTROL_MODE_UNKNOWN}<br>
     * Sets the three kinds of values.<br>
     * {@link #POWER_LINE_FREQUENCY_CONTROL_MODE_50HZ}<br>
     * {@link #POWER_LINE_FREQUENCY_CONTROL_MODE_60HZ}<br>
     * {@link #POWER_LINE_FREQUENCY_CONTROL_MODE_UNKNOWN}<br>
     *
     * @param powerLineFrequencyControlMode
     *				ライン周波数のモード<br>
     *				Mode of camera's hertz.<br>
     *
     */
    public void setPowerLineFrequencyControlMode(String powerLineFrequencyControlMode) {
            // Any string is stored; nothing limits it to the three line-frequency constants.
            this.powerLineFrequencyControlMode = powerLineFrequencyControlMode;
    }

    /**
     * カメラのシャープネスを設定します。<br>
     * Sets the sharpness of  camera.<br>
     *
     * @param sharpness
     *				設定値を指定してください。<br>
     *				Sets the sharpness value.<br>
     *
     */
    public void setSharpness(int sharpness) {
        // The sharpness is stored as given, with no check against sharpnessMin and sharpnessMax.
        this.sharpness = sharpness;
    }

    /**
     * カメラの白いバランスモードを設定します(設定はデバイスに依存します)<br>
     * Sets the white balance mode of the camera.<br>
     * <br> 
     * ホワイトバランス白色点のモード指定します。<br>
     * Specifies the white balance white point mode.<br>
     *
     * @param whiteBalanceMode
     *				モードを指定してください。<br>
     *				<br>
     *				設定値は8種類です。<br>
     *				 {@link #WHITE_BALANCE_MODE_AUTO}<br>
     *				 {@link #WHITE_BALANCE_MODE_INCANDESCENT}<br>
     *				 {@link #WHITE_BALANCE_MODE_FLUORESCENT}<br>
     *				 {@link #WHITE_BALANCE_MODE_DAYLIGHT}<br>
     *				 {@link #WHITE_BALANCE_MODE_CLOUDY_DAYLIGHT}<br>
     *				 {@link #WHITE_BALANCE_MODE_TWILIGHT}<br>
     *				 {@link #WHITE_BALANCE_MODE_MANUAL}<br>
     *				 {@link #WHITE_BALANCE_MODE_UNKNOWN}<br>
     *				Please define the mode<br>
     *				<br>
     *				8 white balance modes are provided.<br>
     *				{@link #WHITE_BALANCE_MODE_AUTO}<br>
     *				{@link #WHITE_BALANCE_MODE_INCANDESCENT}<br>
     *				{@link #WHITE_BALANCE_MODE_FLUORESCENT}<br>
     *				{@link #WHITE_BALANCE_MODE_DAYLIGHT}<br>
     *				{@link #WHITE_BALANCE_MODE_CLOUDY_DAYLIGHT}<br>
     *				{@link #WHITE_BALANCE_MODE_TWILIGHT}<br>
     *				{@link #WHITE_BALANCE_MODE_MANUAL}<br>
     *				{@link #WHITE_BALANCE_MODE_UNKNOWN}<br>
     *
     */
    public void setWhiteBalanceMode(String whiteBalanceMode) {
        // Any string is stored; nothing limits it to the eight white-balance constants.
        this.whiteBalanceMode = whiteBalanceMode;
    }

    /**
     * カメラの白いバランスの色温度を設定します(設定はデバイスに依存します)<br>
     * Sets the white balance color temperature of the camera.<br>
     *
     * @param whiteBalanceTemperature
     *				[{@link #setWhiteBalanceMode(String)}]で  [{@link #WHITE_BALANCE_MODE_MANUAL}]の色温度設定をする場合は色温度の値を指定します。<br>
     *				Sets the color temperature, if the color temperature is set to [{@link #WHITE_BALANCE_MODE_MANUAL}] in  [{@link #setWhiteBalanceMode(String)}].<br>
     *
     */
    public void setWhiteBalanceTemperature(int whiteBalanceTemperature) {
        // The temperature is stored as given, not checked against the min and max or against the
        // current white-balance mode.
        this.whiteBalanceTemperature = whiteBalanceTemperature;
    }
}
