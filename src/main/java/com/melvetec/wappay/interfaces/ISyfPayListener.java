package com.melvetec.wappay.interfaces;

/**
 * 描述：支付结果回调，由打开支付页面的应用实现
 */
public interface ISyfPayListener {

    /**
     * 支付成功
     */
    void onPaySuccess();

    /**
     * 支付取消
     */
    void onPayCancel();

    /**
     * 支付出错
     *
     * @param code 错误码
     * @param msg  错误信息
     */
    void onPayError(int code, String msg);
}
