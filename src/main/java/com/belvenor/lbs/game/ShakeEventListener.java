package com.belvenor.lbs.game;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

/** 
 * 检测用户的晃动
 */  
public class ShakeEventListener extends Activity implements SensorEventListener{  
  
    /** 手机的加速度达到x时启动*/
    private static final float MIN_FORCE = 10.0F; 
  
    /** 方向改变的最小次数 */  
    private static final int MIN_DIRECTION_CHANGE = 3;  
  
    /** 总摇动时间的最小值 */  
    private static final int MIN_TOTAL_DURATION_OF_SHAKE = 150;  
  
    /** 总摇动时间的最大值 */
    private static final int MAX_TOTAL_DURATION_OF_SHAKE = 400; 
  
    /** 变动方向的最大间隔 */  
    private static final int MAX_PAUSE_BETHWEEN_DIRECTION_CHANGE = 200;  
  
    /** 第一次检测到摇动的时间 */ 
    private long mFirstDirectionChangeTime = 0;  
  
    /** 方向改变的次数 */
    private int mDirectionChangeCount = 0;  
  
    
	/** 上一次方向改变的时间 */
	private long mLastDirectionChangeTime;
 
    /** X-axis. Handle sensor data*/ 
    private float lastX = 0;  
  
    /** Y-axis. Handle sensor data*/  
    private float lastY = 0;  
  
    /** Z-axis. Handle sensor data*/  
    private float lastZ = 0;  
  
    private float totalMovement = 0f;  
  
    private OnShakeListener mShakeListener;  
  
    // listener for shake event  
    public interface OnShakeListener {  
        public void onShake(float movement);  
    }  
  
    // set listener for shake event  
    public void setOnShakeListener(OnShakeListener listener) {  
        mShakeListener = listener;  
    }  
  
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
  
    /** handle new sensor data */  
    @Override  
    public void onSensorChanged(SensorEvent event) {  
    	synchronized (this) {  
            // event.values must hold at least three axes.
            float x = event.values[0];  
            float y = event.values[1];  
            float z = event.values[2];  
            // Axis sums are compared with the last counted reading, which starts and resets at
            // zero; at rest with gravity on one axis, |0 + 0 + 9.8 - 0| = 9.8 stays below
            // MIN_FORCE.
            totalMovement = Math.abs(x + y + z - lastX - lastY - lastZ);  
            if (totalMovement > MIN_FORCE) {  
                // get time  
                long now = System.currentTimeMillis();  
                // store first movement time  
                if (mFirstDirectionChangeTime == 0) {  
                    // Seeding both times makes the first strong reading count as a change with a
                    // gap of 0.
                    mFirstDirectionChangeTime = now;  
                    mLastDirectionChangeTime = now;  
                }  
                // check if the last movement was not long ago  
                long lastChangeWasAgo = now - mLastDirectionChangeTime;  
                // A gap of 200 ms or more between strong readings discards the whole attempt.
                if (lastChangeWasAgo < MAX_PAUSE_BETHWEEN_DIRECTION_CHANGE) {  
                    // store last movement time  
                    mLastDirectionChangeTime = now;  
                    mDirectionChangeCount++;  
  
                    // store last sensors value  
                    lastX = x;  
                    // The baseline moves only on counted changes; weak readings never update it.
                    lastY = y;  
                    lastZ = z;  
  
                    // check if enough movements have been made  
                    if (mDirectionChangeCount >= MIN_DIRECTION_CHANGE) {  
  
                        // check total duration  
                        long totalDuration = now - mFirstDirectionChangeTime;  
                        // Fires only when the span from first to latest change is strictly between
                        // 150 and 400 ms; once past 400 ms nothing fires until a long pause resets
                        // the state.
                        if (totalDuration < MAX_TOTAL_DURATION_OF_SHAKE && totalDuration > MIN_TOTAL_DURATION_OF_SHAKE) {
                            // setOnShakeListener must have been called before a shake reaches this
                            // point.
                            mShakeListener.onShake(totalMovement);
                            resetShakeParameters();
                        }  
                    }  
                } else {  
                    resetShakeParameters();  
                }  
            }  
        }  
    }  
    
    /** reset parameters */  
    private void resetShakeParameters() {  
        mFirstDirectionChangeTime = 0;  
        mDirectionChangeCount = 0;  
        mLastDirectionChangeTime = 0;  
        lastX = 0;  
        lastY = 0;  
        lastZ = 0;  
        totalMovement = 0f;  
    }

	 
}
