/*
 * Drives an eight-digit LED display over a serial port opened at 2400 baud with no receive thread,
 * through one shared instance. Callers open the port with openPort, send digit text with
 * showLed_Number or one of five fixed character codes with showLed_HanZi, and close it with
 * closePort or release. Each command is a short byte frame passed to SerialPort.write through a
 * synchronized writePort. autoTest maps a step number from 0 to 15 to one of these commands and
 * returns a label for it.
 */
package cn.com.ralrara.serialport;

import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.util.Locale;

public class Led8Ctrl {

    private SerialPort serialPort=null;
    /**
     * Set true only after SerialPort construction succeeds, and set false in closePort; isPortOpen
     * reports it without touching the port.
     */
    private boolean isOpen=false;

    //singleton
    private static Led8Ctrl  hInst=null;
    private static final String TAG = "Led8Ctrl";

    private Led8Ctrl()
    {
    }

    /**
     * Creates the instance on first use; synchronized so two threads calling it first cannot each
     * build one.
     */
    synchronized static public Led8Ctrl getHinst()
    {
        if(hInst==null)
            hInst=new Led8Ctrl();
        return hInst;
    };

    public void release()
    {
        closePort();
    }

    /**
     * 打开指定的串口，波特率2400，只发送数据不接收
     * @param devPath 串口的路径 like /dev/tty01
     * @return
     */
    public boolean openPort(String devPath)
    {
        boolean bRet=false;
        // Reopening closes the current port first, so calling openPort twice with different paths
        // leaves only the newer port open.
        if(serialPort!=null)
            closePort();//已打开时先关闭

        if(serialPort==null){
            try{
                serialPort=new SerialPort(devPath,2400,false);
                isOpen=true;
                bRet=true;
            }catch (SecurityException e1) {
                e1.printStackTrace();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }else
        {
            bRet=true;
        }
        return bRet;
    }

    public synchronized void closePort()
    {
        if(serialPort!=null)
        {
            serialPort.closePort();
            // Nulling the field makes later writes return 0 instead of reaching a closed port.
            serialPort=null;
        }
        isOpen=false;
    }

    public boolean isPortOpen()
    {
        return  isOpen;
    }

    /**
     * Returns 0 when no port is open, which is the same value as a failed write. Writes and
     * closePort share the lock, so the auto-test timer thread never sees the port closed between
     * the check and the write.
     */
    private synchronized int writePort(byte[] dat)
    {
        if(serialPort!=null)
            return  serialPort.write(dat);
        else
            return  0;
    }

    private synchronized int writePort(byte[] dat,int len)
    {
        if(serialPort!=null)
            return  serialPort.write(dat,len);
        else
            return 0;
    }

    public void clearLed()
    {
        byte[] dat={0x0c};
        writePort(dat);
    }

    public int showLed_Number(String str)
    {
        int iRet=0;
        // Null or empty text clears the display instead and returns 0, the same value as a failed
        // write.
        if(TextUtils.isEmpty(str)) {
            clearLed();
        }
        else {
            // The frame is 0x1B, 'Q', 'A', then the text bytes in the platform default charset,
            // then 0x0d; for "12.5" that is 4 + 4 = 8 bytes, and the whole frame length is
            // returned on success.
            byte[] buf=str.getBytes();
            byte[] pData=new byte[buf.length+4];
            pData[0]=0x1B;
            pData[1]='Q';
            pData[2]='A';
            System.arraycopy(buf,0,pData,3,buf.length);
            pData[buf.length+3]=0x0d;
            iRet=writePort(pData);
        }
        return iRet;
    }

    public int showLed_Number(int val)
    {
        // Sends the decimal text of the value, so 7 is sent as "7".
        return showLed_Number(""+val);
    }

    public int showLed_Number(double val)
    {
        // Sends Java's double text, so 2.0 is sent as "2.0" and very large or small values in
        // exponent form.
        return showLed_Number(""+val);
    }

    /**
     * 显示LED的静态汉字，0 全灭 1 单价 2 总计 3 收款 4 找零
     * @param type
     */
    public void showLed_HanZi(int type)
    {
        byte[] dat=new byte[3];
        dat[0]=0x1B;
        dat[1]='s';
        // The third byte is the ASCII digit '1' to '4' for types 1 to 4; type 0 and any other
        // value, including negatives, fall to '0'.
        switch (type){
            case 1:dat[2]=0x31;break;
            case 2:dat[2]=0x32;break;
            case 3:dat[2]=0x33;break;
            case 4:dat[2]=0x34;break;
            default:dat[2]=0x30;break;
        }
        writePort(dat);

    }

    public String autoTest(int step)
    {
        String tmpstr="";
        Log.e(TAG,"--------AUTO="+step);
        switch (step){
            case 0:
                tmpstr="清屏";
                clearLed();
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            // Steps 1 to 10 fill all eight digits with digit step%10 and decimal points between
            // them, so step 3 sends "3.3.3.3.3.3.3.3" and step 10 sends all zeros.
            case 10:tmpstr=String.format(Locale.ROOT,"%d.%d.%d.%d.%d.%d.%d.%d",step%10,step%10,step%10,step%10,step%10,step%10,step%10,step%10);
                showLed_Number(tmpstr);
                break;
            case 11:
                tmpstr=" 汉字 全灭";
                // Steps 11 to 15 map to showLed_HanZi types 0 to 4 through step-11; any step
                // outside 0 to 15 sends nothing and returns an empty string.
                showLed_HanZi(step-11);
                break;
            case 12:
                tmpstr="单价 ";
                showLed_HanZi(step-11);
                break;
            case 13:
                tmpstr=" 总计";
                showLed_HanZi(step-11);
                break;
            case 14:
                tmpstr=" 收款";
                showLed_HanZi(step-11);
                break;
            case 15:
                tmpstr=" 找零";
                showLed_HanZi(step-11);
                break;

        }
        return tmpstr;
    }
}
