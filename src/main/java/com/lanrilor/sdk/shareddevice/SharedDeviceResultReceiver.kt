/*
 * Forwards shared-device operation results to a callback on the main thread. The Handler given to
 * ResultReceiver runs onReceiveResult on the main looper. The companion holds the result codes and
 * Bundle key strings.
 */
package com.lanrilor.sdk.shareddevice

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver

class SharedDeviceResultReceiver(
    val sharedDeviceResultReceiverCallback: ResultReceiverCallBack
) : ResultReceiver(Handler(Looper.getMainLooper())) {

    companion object {
        const val RESULT_SUCCESS = 200
        const val RESULT_FAILURE = 400

        /**
         * This class reads none of these keys itself; they only name entries in the Bundle handed
         * to the callback.
         */
        const val USERNAME = "username"
        const val PASSWORD = "password"
        const val GROUP_ID = "group_id"

        const val SHARED_DEVICE_OPERATION = "operation"
        const val CHECKIN_RESULT_CODE = "checkin_result_code"
        const val CLEAR_APP_DATA_ON_LOGOUT = "clear_app_data_on_logout"
    }

    override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {

        // Codes other than RESULT_SUCCESS and RESULT_FAILURE match no branch, so neither callback
        // runs.
        when (resultCode) {
            RESULT_SUCCESS -> {
                sharedDeviceResultReceiverCallback.onSuccess(resultData)
            }

            RESULT_FAILURE -> {
                sharedDeviceResultReceiverCallback.onError(resultData)
            }
        }
    }

    /**
     * Each method receives resultData unchanged, including null.
     */
    interface ResultReceiverCallBack {
        fun onSuccess(resultData: Bundle?)
        fun onError(resultData: Bundle?)
    }
}
