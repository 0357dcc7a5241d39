/*
 * Test screen for the LED display, with buttons that open or close the serial port named in a text
 * field, send typed text as digits, step through the five fixed character codes, or start an
 * automatic cycle. The cycle runs on a java.util.Timer thread, which calls Led8Ctrl.autoTest with
 * a step counter every 850 ms and posts the returned label to the UI thread. All port access goes
 * through the single Led8Ctrl instance.
 */
package cn.com.ralrara.testposled8;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.ralrara.serialport.Led8Ctrl;

import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity implements  View.OnClickListener{

    private EditText et_port;
    private EditText et_Msg;
    private TextView tv_show_msg;
    private Timer timer1;
    private AutoTimer autoTimer;

    /**
     * Cycles from 0 to 4, so each press of the character button shows the next of the five codes.
     */
    private int hanzi_count=0;
    /**
     * Step passed to autoTest; run_timer resets it to 0 on every start or stop, and the timer
     * thread advances it.
     */
    private int auto_step=0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        findViewById(R.id.bt_openPort).setOnClickListener(this);
        findViewById(R.id.bt_closePort).setOnClickListener(this);
        findViewById(R.id.bt_send).setOnClickListener(this);
        findViewById(R.id.bt_hanzi).setOnClickListener(this);
        findViewById(R.id.bt_autoTest).setOnClickListener(this);

        et_port=findViewById(R.id.et_port);
        et_Msg=findViewById(R.id.et_msg);
        tv_show_msg=findViewById(R.id.tv_show_msg);
        // One Timer, and so one background thread, lives for the whole activity; run_timer only
        // replaces the task scheduled on it.
        timer1=new Timer();

    }

    @Override
    protected void onDestroy() {
        // Ends the timer thread, so a recreated screen leaves no old task running.
        timer1.cancel();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        String port_str;
        switch (v.getId()){
            case R.id.bt_openPort:
                port_str=et_port.getText().toString().trim();
                if(Led8Ctrl.getHinst().openPort(port_str)){
                    Toast.makeText(this,"打开串口成功",Toast.LENGTH_SHORT).show();
                }
                else{
                    Toast.makeText(this,"打开串口失败",Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.bt_closePort:
                // The cycle is stopped before closing so its task does not keep writing; a run
                // already in progress finds the port closed and shows the not-open message.
                run_timer(false);
                Led8Ctrl.getHinst().closePort();
                break;
            case R.id.bt_send:
                String tmp_str=et_Msg.getText().toString();
                // len is the frame length sent, text bytes plus 4, or 0 when the text was empty,
                // no port is open or the write failed.
                int len=Led8Ctrl.getHinst().showLed_Number(tmp_str);
                Toast.makeText(this,"发送数据,len="+len,Toast.LENGTH_SHORT).show();
                break;
            case R.id.bt_hanzi:
                Led8Ctrl.getHinst().showLed_HanZi(hanzi_count);
                hanzi_count++;
                if(hanzi_count>=5)
                    hanzi_count=0;
                break;
            case R.id.bt_autoTest:
                // Opens the port from the text field only when it is not already open, then starts
                // the cycle only if a port is open afterwards.
                if(!Led8Ctrl.getHinst().isPortOpen()){
                    port_str=et_port.getText().toString().trim();
                    if(Led8Ctrl.getHinst().openPort(port_str)){
                        Toast.makeText(this,"打开串口成功",Toast.LENGTH_SHORT).show();
                    }
                    else{
                        Toast.makeText(this,"打开串口失败",Toast.LENGTH_SHORT).show();
                    }
                }
                if(Led8Ctrl.getHinst().isPortOpen()){
                    run_timer(true);
                }
                break;
        }

    }

    /**
     *  启动停止定时器
     * @param runflg
     */
    private void run_timer(boolean runflg)
    {
        Log.e("----","启动定时器");
        // Resetting the step makes each start begin at the clear-screen step 0.
        auto_step=0;
        if(autoTimer!=null){
            // Cancelling the old task first keeps two tasks from advancing auto_step on the same
            // timer.
            autoTimer.cancel();
            autoTimer=null;
        }
        if(runflg) {
            autoTimer=new AutoTimer();
            // The first run comes after 500 ms and then one every 850 ms, so a full 16-step cycle
            // takes 16 × 850 = 13,600 ms.
            timer1.schedule(autoTimer,500,850);
        }
    }

    /**
     * LED8自动显示
     */
    class AutoTimer extends TimerTask
    {
        @Override
        public void run() {
            if(Led8Ctrl.getHinst().isPortOpen()) {
                final String tmp_str = Led8Ctrl.getHinst().autoTest(auto_step);
                auto_step++;
                // Wraps after step 15, the last step autoTest handles, back to 0.
                if (auto_step > 15)
                    auto_step = 0;
                // TextView updates must run on the UI thread, so the label is posted there from
                // the timer thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tv_show_msg.setText("显示内容:" + tmp_str);
                    }
                });
            }else{
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tv_show_msg.setText("串口未打开!");
                    }
                });

            }
        }
    }


}
