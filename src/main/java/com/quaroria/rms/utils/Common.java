package com.quaroria.rms.utils;

import com.quaroria.rms.exception.RtException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Common helpers: strings, money text, dates, the machine's network card and the local
 * properties file.
 */
public class Common {

    /** Settings kept between runs (e.g. the manual offline switch). */
    public static final String PROPERTIES_FILE = "rms.properties";

    /**
     * Captures the text after the first ORA-nnnnn:, trimmed, up to the next ORA- code or line end.
     */
    private static final Pattern ORACLE_MESSAGE = Pattern.compile("ORA-\\d{5}:\\s*([^\\r\\n]*?)\\s*(?=ORA-|[\\r\\n]|$)");

    private Common() {
        throw new RtException("constructor is not permitted.");
    }

    public static boolean isBlank(String s) {
        // Whitespace-only text is blank here, but not empty for isEmpty.
        return s == null || s.trim().isEmpty();
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * Money text with 2 decimals, rounded half up, e.g. 3.005 gives "3.01".
     */
    public static String currency(double v) {
        // A new format on each call, since DecimalFormat is not thread-safe.
        DecimalFormat format = new DecimalFormat("0.00");
        format.setRoundingMode(RoundingMode.HALF_UP);
        // Formats the decimal text, not the double, so 3.005 rounds on its written digits.
        return format.format(new BigDecimal(Double.toString(v)));
    }

    /**
     * "1B7000" gives {0x1B, 0x70, 0x00}; null or "" gives null.
     */
    public static byte[] hexStringToBytes(String hex) {
        if (isEmpty(hex)) {
            return null;
        }
        hex = hex.toUpperCase();
        // An odd trailing digit is ignored: "1B7" gives {0x1B}.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = "0123456789ABCDEF".indexOf(hex.charAt(2 * i));
            int low = "0123456789ABCDEF".indexOf(hex.charAt(2 * i + 1));
            // The first digit fills the high four bits: "7A" gives 0x7A.
            bytes[i] = (byte) (high << 4 | low);
        }
        return bytes;
    }

    public static String getUserDate(String pattern) {
        // A new formatter on each call, since SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat(pattern).format(new Date());
    }

    public static String getDate(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }

    /**
     * Keeps the readable part of a database error: "ORA-00001: 违反唯一约束条件 (X)" gives
     * "违反唯一约束条件 (X)"; other text is returned as it is.
     */
    public static String filterOracleMessage(String msg) {
        if (msg == null) {
            return null;
        }
        Matcher m = ORACLE_MESSAGE.matcher(msg);
        // Only the first ORA- message is kept.
        return m.find() ? m.group(1) : msg;
    }

    /**
     * Rounds half up to the given number of decimals.
     */
    public static double keepPrecision(double v, int scale) {
        // For example, 1.005 with scale 2 gives 1.01.
        return new BigDecimal(Double.toString(v)).setScale(scale, RoundingMode.HALF_UP).doubleValue();
    }

    public static String getHostAddress() {
        try {
            // The address the host name resolves to, which may be the loopback address.
            return InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            throw new RtException(e);
        }
    }

    /**
     * The MAC address of the network card the host name resolves to, e.g. "00-1A-2B-3C-4D-5E".
     * Where the host name resolves to the loopback address, the first card that is up and has a
     * hardware address is taken.
     */
    public static String getMACAddress() {
        try {
            NetworkInterface nic = NetworkInterface.getByInetAddress(InetAddress.getLocalHost());
            byte[] mac = nic == null ? null : nic.getHardwareAddress();
            for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // mac stays set once found, so only the first matching card counts.
                if (mac == null && n.isUp() && !n.isLoopback() && n.getHardwareAddress() != null) {
                    mac = n.getHardwareAddress();
                }
            }
            if (mac == null) {
                throw new RtException("No network card with a MAC address was found.");
            }
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < mac.length; i++) {
                // Two upper-case digits per byte: (byte) 0xAB prints AB, not FFFFFFAB.
                sb.append(i == 0 ? "" : "-").append(String.format("%02X", mac[i]));
            }
            return sb.toString();
        } catch (RtException e) {
            // Rethrown as it is, so its message is not wrapped a second time.
            throw e;
        } catch (Exception e) {
            throw new RtException(e);
        }
    }

    /**
     * Reads the whole stream in the given charset and closes it.
     */
    public static String getStringByIO(InputStream is, String charset) {
        // Closes the caller's stream, even on failure.
        try (InputStream in = is) {
            return new String(in.readAllBytes(), charset);
        } catch (Exception e) {
            throw new RtException(e);
        }
    }

    public static String readGzipFileToString(File file) {
        try (InputStream is = new FileInputStream(file)) {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            Gzip.decompress(is, os);
            // The decompressed bytes are read as UTF-8.
            return new String(os.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new RtException(e);
        }
    }

    public static String getProperty(String key, String def) {
        // Re-reads the file on every call, so a value set by setProperty is seen at once.
        return loadProperties().getProperty(key, def);
    }

    public static void setProperty(String key, String value) {
        // Loads the current file first so the other keys survive the rewrite.
        Properties props = loadProperties();
        props.setProperty(key, value);
        // The file name is relative, so it lives in the working folder.
        try (OutputStream os = new FileOutputStream(PROPERTIES_FILE)) {
            props.store(os, null);
        } catch (Exception e) {
            throw new RtException(e);
        }
    }

    private static Properties loadProperties() {
        Properties props = new Properties();
        try (InputStream is = new FileInputStream(PROPERTIES_FILE)) {
            props.load(is);
        } catch (Exception e) {
            // A missing or unreadable file gives the defaults.
        }
        return props;
    }
}
