/*
 * Wraps a javax.comm serial port as a writable stream device whose methods return the same object
 * so calls can be chained. Callers run init first, which looks up the port identifier and sets
 * exists. Then open claims the port and takes its output stream. Writes and flush act only while
 * opened is true and are silently skipped otherwise, and close releases both stream and port. The
 * writeByte, writeBytes and writeString helpers run a full open, write, flush and close cycle on
 * each call. Checked exceptions from the port layer are rethrown wrapped in RtException.
 */
package com.quaroria.rms.devices.pub;

import com.quaroria.rms.config.Constants;
import com.quaroria.rms.devices.interfaces.WritableStreamDevice;
import com.quaroria.rms.exception.RtException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import javax.comm.CommPort;
import javax.comm.CommPortIdentifier;
import javax.comm.NoSuchPortException;

/**
 * 串口设备对象
 */
public class PortDevice implements WritableStreamDevice {

    /**
     * 端口名称
     */
    private String portName;

    /**
     * 端口标识符
     */
    private CommPortIdentifier portId;
    /**
     * 端口占用者名称
     */
    private String owner;
    /**
     * 是否存在
     */
    private boolean exists = false;
    /**
     * 端口
     */
    private CommPort port;
    /**
     * 是否打开
     */
    private boolean opened = false;

    /**
     * 输出流
     */
    private OutputStream os;

    /**
     * 获取端口名称
     */
    public String getPortName() {
        return portName;
    }

    /**
     * 端口占用者名称
     */
    public String getOwner() {
        return owner;
    }

    /**
     * 是否存在
     */
    public boolean isExists() {
        return exists;
    }

    /**
     * 是否打开
     */
    public boolean isOpened() {
        return opened;
    }

    /**
     *  执行初始化
     */
    @Override
    public PortDevice init() {
        return init(Constants.DEVICE_RECEIPT_PRINTER);
    }

    /**
     *  执行初始化
     */
    public PortDevice init(String portName) {
        // exists is cleared first, so a failed lookup leaves the device marked absent even if an
        // earlier init succeeded. portName still takes the new name before the lookup.
        this.exists = false;
        try {
            this.portName = portName;
            this.portId = CommPortIdentifier.getPortIdentifier(portName);
            this.exists = true;
        } catch (NoSuchPortException e) {
            throw new RtException(e);
        }
        return this;
    }

    /**
     * 打开
     */
    @Override
    public PortDevice open() {
        return open(Constants.SYS_POS_NAME);
    }

    /**
     * 打开
     */
    public PortDevice open(String owner) {
        // Without a successful init, or when already open, this does nothing; later writes are
        // then skipped instead of failing.
        if (exists && !opened) {
            try {
                this.owner = owner;
                // The second argument is the javax.comm wait in milliseconds, so a port held by
                // another owner is waited on for up to 50 ms before open throws.
                port = portId.open(owner, 50);
                // If no port object comes back, opened stays false and the device behaves as
                // closed.
                if (port != null) {
                    os = port.getOutputStream();
                    opened = true;
                }
            } catch (Exception e) {
                throw new RtException(e);
            }
        }
        return this;
    }

    /**
     * 字节写
     */
    @Override
    public WritableStreamDevice write(int b) {
        if (opened) {
            try {
                os.write(b);
            } catch (IOException e) {
                throw new RtException(e);
            }
        }
        return this;
    }

    /**
     * 字节写
     */
    @Override
    public PortDevice write(byte[] data) {
        if (opened) {
            try {
                if (data != null) {
                    os.write(data);
                } else {
                    // A null array becomes an empty write, so null input is accepted and sends no
                    // bytes.
                    os.write(new byte[0]);
                }
            } catch (IOException e) {
                throw new RtException(e);
            }
        }
        return this;
    }

    /**
     * 字符写
     * 使用默认端口编码
     */
    public PortDevice write(String data) {
        return write(data, Constants.DEVICE_PORT_CHARSET);
    }

    /**
     * 字符写
     * 字符集
     */
    public PortDevice write(String data, String charset) {
        // The text is encoded even when the port is not open, so an unknown charset throws
        // regardless of state. Null text sends nothing, matching write(byte[]) with null.
        if (data != null) {
            try {
                write(data.getBytes(charset));
            } catch (UnsupportedEncodingException e) {
                throw new RtException(e);
            }
        } else {
            write(new byte[0]);
        }
        return this;
    }

    /**
     * 刷新
     */
    @Override
    public PortDevice flush() {
        // Flush is skipped while closed, like the writes.
        if (opened) {
            try {
                os.flush();
            } catch (IOException e) {
                throw new RtException(e);
            }
        }
        return this;
    }

    /**
     * 关闭
     */
    @Override
    public PortDevice close() {
        // Does nothing unless the port is open. An IOException from the stream is rethrown, but the
        // finally block still closes the port and marks the device as not open.
        if (opened) {
            try {
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                        throw new RtException(e);
                    }
                }
            } finally {
                // This runs even when closing the stream throws, so the port is released and
                // opened is reset before the exception leaves.
                if (port != null) {
                    port.close();
                }
                this.opened = false;
            }
        }
        return this;
    }

    /**
     * 打开、写字节、刷新、关闭
     */
    public PortDevice writeByte(int b) {
        // Each helper opens, writes, flushes and closes the port, also when the write fails, so the
        // port is never held between calls. If open fails, the write is silently skipped because
        // the device is still not open.
        try {
            // Because open() does nothing on an already open device, calling this while a caller
            // holds the port open still closes it afterwards.
            open().write(b).flush();
        } finally {
            close();
        }
        return this;
    }

    /**
     * 打开、写字节数组、刷新、关闭
     */
    public PortDevice writeBytes(byte[] data) {
        try {
            open().write(data).flush();
        } finally {
            close();
        }
        return this;
    }

    /**
     * 打开、写字符串、刷新、关闭
     *
     * @param data
     */
    public PortDevice writeString(String data) {
        try {
            open().write(data).flush();
        } finally {
            close();
        }
        return this;
    }

    /**
     * 打开、写字符串、刷新、关闭
     *
     * @param data
     */
    public PortDevice writeString(String data, String charset) {
        try {
            open().write(data, charset).flush();
        } finally {
            close();
        }
        return this;
    }
}
