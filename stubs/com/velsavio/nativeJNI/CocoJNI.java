// Stand-in for the native engine library (not rebuilt here): each call only logs its name
// and arguments under the tag "CocoJNI".
package com.velsavio.nativeJNI;

import android.util.Log;

import java.util.Arrays;

public class CocoJNI {

    private static void log(String call, Object... args) {
	Log.i("CocoJNI", call + Arrays.deepToString(args));
    }

    public static void MsurfaceCreated() { log("MsurfaceCreated"); }

    public static void MsurfaceChanged(int width, int height) { log("MsurfaceChanged", width, height); }

    public static void Mrender() { log("Mrender"); }

    public static void MtouchesBegin(int id, float x, float y) { log("MtouchesBegin", id, x, y); }

    public static void MtouchesEnd(int id, float x, float y) { log("MtouchesEnd", id, x, y); }

    public static void MtouchesMove(int[] ids, float[] xs, float[] ys) { log("MtouchesMove", ids, xs, ys); }

    public static void MtouchesCancel(int[] ids, float[] xs, float[] ys) { log("MtouchesCancel", ids, xs, ys); }

    public static void MonPause() { log("MonPause"); }

    public static void MonResume() { log("MonResume"); }

    public static void MsetInAppResponce(int responce, int callback, int self, String productId) {
	log("MsetInAppResponce", responce, callback, self, productId);
    }
}
