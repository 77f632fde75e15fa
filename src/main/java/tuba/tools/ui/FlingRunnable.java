/*
 * Sends a Handler a series of messages, each carrying the current velocity under "velocity".
 * Between sends the velocity moves 100 toward zero, and the run stops once it crosses zero or
 * stop() is called. It sleeps between messages, so it blocks whatever thread runs it.
 */
package tuba.tools.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class FlingRunnable implements Runnable {

    private float velocity;
    private Handler handler;
    private int delayScale = 2;
    private volatile boolean stopped = false;
    /**
     * Volatile so the loop sees a stop() made from another thread. The loop checks it once per
     * message.
     */
    private volatile boolean running = true;

    public FlingRunnable(Handler handler, float velocity) {
        this.handler = handler;
        this.velocity = velocity;
    }

    public void stop() {
        this.running = false;
        this.stopped = true;
    }

    @Override
    public void run() {
        int step = 1;
        while (running) {
            Message message = handler.obtainMessage();
            Bundle data = new Bundle();
            data.putFloat("velocity", this.velocity);
            message.setData(data);
            handler.sendMessage(message);
            if (velocity > 0) {
                try {
                    // The pause grows with the square root of the step: 10 ms, then about 14, 17
                    // and 20. A velocity of 250 sends 250, 150 and 50, then turns negative and
                    // ends.
                    Thread.sleep((long) (Math.sqrt(step) * 10f));
                } catch (InterruptedException e) {
                    // An interrupt does not end the loop; only stop() or the velocity crossing
                    // zero does.
                    e.printStackTrace();
                }
                velocity -= 100;
                if (velocity < 0) running = false;
            } else {
                try {
                    Thread.sleep((long) (Math.sqrt(step) * 10f));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                velocity += 100;
                if (velocity > 0) running = false;
            }
            step++;
        }
    }
}
