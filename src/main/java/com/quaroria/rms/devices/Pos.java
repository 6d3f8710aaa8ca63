/*
 * Picks the printer class named by the Type key of the Pos config section. It returns the IPos
 * built by that class's static builder method, which it finds by reflection.
 */
package com.quaroria.rms.devices;

import com.quaroria.rms.config.WiniConfig;
import com.quaroria.rms.devices.interfaces.IPos;

import java.lang.reflect.Method;

public abstract class Pos {
    /**
     * 支持的打印型设备类型
     */
    public enum PosType {
        /**
         * Each constant names a class that must declare a public static no-argument builder
         * returning an IPos. The Type setting must match the enum name exactly, including case.
         */
        CSN(CsnIPosLibs.class),
        YK(YkPosLibs.class);

        private Class posClass;

        PosType(Class posClass) {
            this.posClass = posClass;
        }

        public Class getPosClass() {
            return posClass;
        }
    }

    /**
     * 根据配置文件创建打印机
     * @return 打印型设备
     */
    public static IPos builder () {
        String type = WiniConfig.builder().get("Pos").getString("Type");
        // A missing Type falls back to YK. A value that matches no constant makes valueOf throw
        // IllegalArgumentException before the try block, so it is not turned into null.
        if (type == null) {
            type = "YK";
        }
        Class typeClass =  PosType.valueOf(type).getPosClass();

        try {
            Method method = typeClass.getMethod("builder");
            // builder is static, so the receiver is null. Any reflection failure, or any exception
            // thrown by builder, yields null.
            return (IPos) method.invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
