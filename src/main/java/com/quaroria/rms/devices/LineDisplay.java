/*
 * Writes to a customer line display through the port that PortDevice sets up for the line-display
 * constant. Each display method right-aligns its value, clears the screen, shows the greeting and
 * sends that method's label command. It then prints the value between the data begin and end
 * markers. Methods return this so calls can be chained.
 */
package com.quaroria.rms.devices;

import com.quaroria.rms.config.Constants;
import com.quaroria.rms.devices.pub.PortDevice;

public class LineDisplay extends PortDevice {
    public LineDisplay() {
        init(Constants.DEVICE_LINE_DISPLAY);
    }

    /**
     * 复位客显
     * @return this
     */
    public LineDisplay reset() {
        writeBytes(Constants.DEVICE_LINE_DISPLAY_ESC_AT);
        return this;
    }

    /**
     * 清屏
     * @return this
     */
    public LineDisplay clear() {
        writeBytes(Constants.DEVICE_LINE_DISPLAY_CLR);
        return this;
    }

    /**
     * 显示数据
     * @param data 字符串
     * @return this
     */
    public LineDisplay print(String data) {
        // The port is closed in finally, so it is released even if a write or flush throws.
        try {
            open()
                .write(Constants.DEVICE_LINE_DISPLAY_DATA_BEGIN)
                .write(data)
                .write(Constants.DEVICE_LINE_DISPLAY_DATA_END)
                .flush();
        } finally {
            close();
        }
        return this;
    }

    /**
     * 显示欢迎内容
     * @return this
     */
    public LineDisplay hello() {
        // hello clears the screen itself, so callers that also call clear() send the clear command
        // twice before the greeting.
        clear();
        writeBytes(Constants.DEVICE_LINE_DISPLAY_ESC_S_HI_ON);
        return this;
    }

    /**
     * 显示DJ内容
     * @param data 字符串
     * @return this
     */
    public LineDisplay displayDJ(String data) {
        // The value is formatted before any command is sent. The byte order on the port is clear,
        // clear, greeting, label command, then the framed value.
        data = formatString(data);
        clear().hello();
        writeBytes(Constants.DEVICE_LINE_DISPLAY_ESC_S_DJ_ON);
        print(data);
        return this;
    }

    /**
     * 显示ZJ内容
     * @param data 字符串
     * @return this
     */
    public LineDisplay displayZJ(String data) {
        data = formatString(data);
        clear().hello();
        writeBytes(Constants.DEVICE_LINE_DISPLAY_ESC_S_ZJ_ON);
        print(data);
        return this;
    }

    /**
     * 显示SK内容
     * @param data 字符串
     * @return this
     */
    public LineDisplay displaySK(String data) {
        data = formatString(data);
        clear().hello();
        writeBytes(Constants.DEVICE_LINE_DISPLAY_ESC_S_SK_ON);
        print(data);
        return this;
    }

    /**
     * 显示ZL内容
     * @param data 字符串
     * @return this
     */
    public LineDisplay displayZL(String data) {
        data = formatString(data);
        clear().hello();
        writeBytes(Constants.DEVICE_LINE_DISPLAY_ESC_S_ZL_ON);
        print(data);
        return this;
    }

    /**
     * 格式化显示字符串，右对齐
     * 含小数点时占位长度加一
     * @param data 字符串
     * @return 格式化后的字符串
     */
    private String formatString(String data) {
        // Null becomes an empty string, which pads out to a field of spaces only.
        if (data == null) {
            data = "";
        }
        data = data.trim();
        int len = Constants.DEVICE_LINE_DISPLAY_MAX_CHARS;
        // Strings at least as long as the limit are neither padded nor cut, because %s with a
        // width only pads. With a limit of 8, "12.5" gets width 9 and becomes five spaces plus
        // "12.5", while "12345678" stays unchanged.
        if (len > data.length() && data.indexOf(".") > -1) {
            len = len + 1;
        }
        String format = String.format("%%%ds", len);
        data = String.format(format, data);
        return data;
    }

}
