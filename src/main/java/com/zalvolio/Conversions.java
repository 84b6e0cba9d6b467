/*
 * Every method turns any exception, runtime ones included, into a fallback, so callers never
 * handle a failure and cannot tell it from a real value. For example, AirToJava_Double(null)
 * throws a NullPointerException on the method call, the catch returns 0, and the caller sees the
 * same 0 that an ActionScript 0 would give.
 */
package com.zalvolio;

import com.adobe.fre.FREObject;

/**
 * Converts between the AIR runtime's FREObject and Java values. A value that cannot be converted,
 * an ActionScript null included, gives null, false or 0.
 */
public class Conversions {

    public static String AirToJava_String(FREObject object) {
        try {
            // A null object throws NullPointerException on this call, and the catch turns it into
            // null like any other failure.
            return object.getAsString();
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean AirToJava_Boolean(FREObject object) {
        try {
            return object.getAsBool();
        } catch (Exception e) {
            return false;
        }
    }

    public static double AirToJava_Double(FREObject object) {
        try {
            return object.getAsDouble();
        } catch (Exception e) {
            // 0 comes back both for a failed read and for a real 0, so only the value itself
            // reaches the caller.
            return 0;
        }
    }

    public static FREObject JavaToAir_String(String value) {
        try {
            return FREObject.newObject(value);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The int argument selects the int overload of newObject, so the value is not widened to
     * double on the way out.
     */
    public static FREObject JavaToAir_Integer(int value) {
        try {
            return FREObject.newObject(value);
        } catch (Exception e) {
            return null;
        }
    }

    public static FREObject JavaToAir_Boolean(boolean value) {
        try {
            return FREObject.newObject(value);
        } catch (Exception e) {
            return null;
        }
    }
}
