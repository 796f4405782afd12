/*
 * Holds compile-time constants for the debug switch, package name and build type.
 */
package app.pjsip.config;

/**
 * <PRE>
 * 配置中心,用于包名,及其他配置项
 * </PRE>
 */
public final class AppConfig {

    public static final boolean DEBUG_ENABLED = false;  //Debug开关

    public static final String PACKAGE_NAME = "com.example.pjsip";

    public static final String BUILD_TYPE = "release";        //打包类型


}
