package app.pjsip.listener;

/**
 * 外呼、来电状态监听
 */
public interface CallStateListener {

    //值类型,phoneMode
    //1:呼叫中
    //2:来电
    //3:连接中
    //4:通话挂断
    void onCallStateChanged(int phoneMode);

}
