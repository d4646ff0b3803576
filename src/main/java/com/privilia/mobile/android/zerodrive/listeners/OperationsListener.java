/*
 * Hands over the loaded list of OperationData in a single call.
 */
package com.privilia.mobile.android.zerodrive.listeners;

import com.privilia.mobile.android.zerodrive.data.OperationData;

import java.util.ArrayList;

public interface OperationsListener {
    void onOperationsLoaded(ArrayList<OperationData> operationList);
}
