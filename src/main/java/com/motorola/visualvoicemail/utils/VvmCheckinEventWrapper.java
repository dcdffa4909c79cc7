/*
 * Looks up a checkin event constructor and its setValue and publish methods by reflection, once
 * when the class loads, and keeps them in static fields shared by every instance. Each instance
 * builds one event: setHeader creates it, the setValue overloads add fields to it, and publish
 * sends it through a ContentResolver, so calls must follow that order. Every call quietly does
 * nothing if the lookup failed or no event exists yet. Reflection errors are only logged, never
 * thrown to the caller.
 */
package com.motorola.visualvoicemail.utils;

import android.content.ContentResolver;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Wrapper for Motorola checkin events
 */
public class VvmCheckinEventWrapper {

    private static final String TAG =  "VvmCheckinEventWrapper";

    /** List of method used */
    private static final String CLASS_CHECKINEVENT = "com.motorola.android.provider.CheckinEvent";
    private static final String METHOD_SETVALUE = "setValue";
    private static final String METHOD_PUBLISH = "publish";
    private static final String CLASS_EVENT = "com.motorola.data.event.api.Event";

    /** Saved result from Reflection */
    private static Method sMethodPublish;
    private static Constructor<?> sMethodConstructor;
    private static Method sMethodSetValue;
    private static Method sMethodSetValueInt;

    /** set to true if static variables are successfully initialized */
    private static boolean sSucessfullyInit = false;

    /** Used for publish. */
    private Object mCheckinEvent;

    static {
        try {
            if (VvmSettings.DEBUG) {
                Log.d(TAG, "CLASS_CHECKINEVENT : " + CLASS_CHECKINEVENT);
            }
            Class<?> checkinClass = Class.forName(CLASS_CHECKINEVENT);
            Class<?> eventClass = Class.forName(CLASS_EVENT);
            // The parameter types must match exactly (three Strings then a primitive long); any
            // mismatch throws NoSuchMethodException and lands in the catch below.
            sMethodConstructor = checkinClass.getDeclaredConstructor(new Class[] {String.class, String.class,
                    String.class, long.class});
            sMethodSetValue = eventClass.getDeclaredMethod(METHOD_SETVALUE, new Class[] {String.class,
                    String.class});
            sMethodSetValueInt = eventClass.getDeclaredMethod(METHOD_SETVALUE, new Class[] {String.class,
                    int.class});
            // The parameter is declared as Object, so the ContentResolver passed in publish
            // matches it.
            sMethodPublish =  checkinClass.getDeclaredMethod(METHOD_PUBLISH, new Class[] {Object.class});
            sSucessfullyInit = true;
        } catch (Throwable e) {
            Log.w(TAG, "Reflection failed :" + e.toString());
            sMethodSetValue = null;
            sMethodSetValueInt = null;
            sMethodPublish = null;
            sMethodConstructor = null;
            sSucessfullyInit = false;
        }
    }

    /**
     * Lets callers skip building an event when the reflection lookup failed.
     */
    public static boolean isInitialized() {
        return sSucessfullyInit;
    }

    /**
     * Returns false if the lookup failed or the constructor threw. In that case mCheckinEvent is
     * not reassigned, so an event from an earlier successful call stays in place. A successful
     * call replaces any earlier event.
     */
    public boolean setHeader(String tag, String segmentName, String version, long timeStamp) {
        boolean retValue = false;
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "setHeader :tag=" + tag + " segmentName=" + segmentName + " version="
                    + version);
        }
        if (sSucessfullyInit) {
            try {
                // timeStamp is boxed to Long here and unboxed by reflection to fit the long
                // parameter.
                mCheckinEvent = sMethodConstructor.newInstance(tag, segmentName, version, timeStamp);
                retValue = true;
            } catch (Throwable e) {
                // For an InvocationTargetException, getCause gives the exception thrown inside the
                // constructor; for other throwables it may log null.
                Log.w(TAG, "setHeader Reflection failed :" + e.getCause());
            }
        }
        return retValue;
    }

    public void setValue(String name, String value) {
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "setValue :name=" + name + " value=" + value);
        }
        // Nothing happens before a successful setHeader.
        if (sSucessfullyInit && mCheckinEvent != null) {
            try {
                sMethodSetValue.invoke(mCheckinEvent, name, value);
            } catch (Throwable e) {
                Log.w(TAG, "setValue Reflection failed :" + e.getCause());
            }
        }
    }

    public void setValue(String name, int value) {
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "setValue Int :name=" + name + " value=" + value);
        }
        if (sSucessfullyInit && mCheckinEvent != null) {
            try {
                // The int is boxed and unboxed to fit the (String, int) overload found in the
                // static block.
                sMethodSetValueInt.invoke(mCheckinEvent, name, value);
            } catch (Throwable e) {
                Log.w(TAG, "setValue Int Reflection failed :" + e.getCause());
            }
        }
    }

    /**
     * The event is not cleared after publishing, so calling publish again sends the same object
     * again.
     */
    public void publish(ContentResolver cr) {
        if (VvmSettings.DEBUG) {
            Log.d(TAG, "publish");
        }
        if (sSucessfullyInit && mCheckinEvent != null) {
            try {
                sMethodPublish.invoke(mCheckinEvent, cr);
            } catch (Throwable e) {
                Log.w(TAG, "publish Reflection failed :" + e.getCause());
            }
        }
    }
}
