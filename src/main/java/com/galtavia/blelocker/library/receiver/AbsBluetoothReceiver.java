/*
 * Base for handlers of system Bluetooth broadcasts. Each subclass names the actions it handles and
 * processes matching intents. The dispatcher given at construction supplies the listeners
 * registered for a listener class. The context is taken from BluetoothContext once, at
 * construction.
 */
package com.galtavia.blelocker.library.receiver;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.galtavia.blelocker.library.BluetoothContext;
import com.galtavia.blelocker.library.receiver.listener.BluetoothReceiverListener;
import com.galtavia.blelocker.library.utils.ListUtils;

import java.util.Collections;
import java.util.List;

public abstract class AbsBluetoothReceiver {
    /** 此类中执行回调的线程 */
    protected Handler mHandler;

    /** 蓝牙接口调度分发器 */
    protected IReceiverDispatcher mDispatcher;

    /** 上下文对象 */
    protected Context mContext;

    protected AbsBluetoothReceiver(IReceiverDispatcher mDispatcher) {
        this.mDispatcher = mDispatcher;
        this.mContext = BluetoothContext.get();
        // Bound to the main looper, so anything posted through it runs on the main thread no
        // matter which thread built the receiver.
        this.mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * 当广播被接收时响应事件
     *
     * @param context 上下文
     * @param intent 广播意图
     * @return 是否需要中断操作
     */
    abstract boolean onReceive(Context context, Intent intent);

    /**
     * 此BluetoothReceiver中接收的actions
     *
     * @return 蓝牙广播状态action列表
     */
    abstract List<String> getActions();

    /**
     * 此BluetoothReceiver中是否包含给定的action
     *
     * @param action 需要判定的action
     * @return 是否包含
     */
    boolean containsAction(String action) {
        // getActions is called again on every check, so a subclass may return a fresh list each
        // time.
        List<String> actions = getActions();
        // An empty action never matches, even if the list happens to contain one.
        return !ListUtils.isEmpty(actions) && !TextUtils.isEmpty(action) && actions.contains(action);
    }

    protected List<BluetoothReceiverListener> getListeners(Class<?> clazz) {
        List<BluetoothReceiverListener> listeners = mDispatcher.getListeners(clazz);
        // A null from the dispatcher becomes an immutable empty list. Callers can loop without a
        // null check but must not add to the result.
        return listeners == null ? Collections.<BluetoothReceiverListener>emptyList() : listeners;
    }
}
