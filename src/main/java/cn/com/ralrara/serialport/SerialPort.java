/*
 * Wraps a serial device opened by native code and exposes its descriptor as Java input and output
 * streams. The constructor first makes the device file readable and writable, running chmod
 * through su when it is not. It then calls the native open and can start a background thread that
 * reads into a buffer and hands each chunk to the registered listener. Writes go straight to the
 * output stream and report the byte count, or 0 on failure. closePort stops the reader through the
 * shared isStop flag and an interrupt, then closes the port natively and drops the streams.
 */
package cn.com.ralrara.serialport;

import android.util.Log;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {

    private static final String TAG = "SerialPort";

    /*
     * Do not remove or rename the field mFd: it is used by native method close();
     */
    private FileDescriptor mFd;
    private FileInputStream mFileInputStream;
    private FileOutputStream mFileOutputStream;

    // 接收线程变量
    private ReadThread mReadThread;
    /**
     * Starts true, so a port built without a reader has no loop to stop; the constructor clears it
     * just before starting the thread, and closePort sets it again.
     */
    private boolean isStop = true;

    // 数据接收监听器
    public interface OnDataReceiveListener {
        /**
         * 串口接收到数据回调
         *
         *  buffer 收到的数据
         * size 数据长度
         */
        public void onDataReceive(byte[] buffer, int size);
    }

    private OnDataReceiveListener onDataReceiveListener = null;// 数据接收监听器

    /**
     * 设置数据监听
     *
     * dataReceiveListener
     */
    public void setOnDataReceiveListener(OnDataReceiveListener dataReceiveListener) {
        onDataReceiveListener = dataReceiveListener;
    }

    /**
     * 串口连接操作
     * dev_path 串口文件的路径
     * baudrate 串口波特率
     * bRecvFlg 接受数据线程flag
     *
     */
    public SerialPort(String dev_path, int baudrate, boolean bRecvFlg) throws SecurityException, IOException {

        // 检查访问权限
        File device = new File(dev_path);
        // Permissions are changed only when this process cannot both read and write the device;
        // otherwise no su process is started.
        if (!device.canRead() || !device.canWrite()) {
            Process su=null;
            try {
                // Missing read/write permission, trying to chmod the file
                String cmd="chmod 777 "+shellQuote(device.getAbsolutePath());
                Log.e(TAG,"cmd="+cmd);
                su=Runtime.getRuntime().exec("su");
                DataOutputStream dos=new DataOutputStream(su.getOutputStream());
                cmd=cmd+"\n";
                dos.writeBytes(cmd);
                dos.flush();
                dos.writeBytes("exit\n");
                dos.flush();
                // Succeeds only if su exits with status 0 and the file is now readable and
                // writable; every failure, including a missing su binary, ends as a
                // SecurityException with no message.
                if(su.waitFor()!=0 ||!device.canRead() ||!device.canWrite()){
                    throw  new SecurityException();
                }

            } catch (Exception e) {
                e.printStackTrace();
                throw new SecurityException();
            } finally {
                // destroy() also closes the process's three streams.
                if(su!=null)
                    su.destroy();
            }
        }

        //打开串口获取串口句柄mFd
        mFd =open(device.getAbsolutePath(),baudrate);

        // Native open signals failure with null, so the constructor throws before any stream or
        // thread exists.
        if (mFd == null) {
            Log.e(TAG, "native open returns null");
            throw new IOException();
        }

        // 初始化串口数据流
        mFileInputStream = new FileInputStream(mFd);
        mFileOutputStream = new FileOutputStream(mFd);

        //启动接受准备
        if(bRecvFlg) {
            mReadThread = new ReadThread();
            isStop = false;
            mReadThread.start();
        }
    }

    private static String shellQuote(String arg) {
        // Wraps the path in single quotes and turns each embedded quote into '\'' so the shell
        // sees one literal argument; a'b becomes 'a'\''b'.
        return "'" + arg.replace("'", "'\\''") + "'";
    }

    public void closePort()
    {
        isStop=true;
        // isStop is set first so the loop's next condition check ends the reader even if the
        // interrupt does not end a pending read.
        if(mReadThread!=null) {
            mReadThread.interrupt();
        }
        close();
        // With the streams null, later write calls return 0 and the reader loop exits at its null
        // check.
        mFileInputStream=null;
        mFileOutputStream=null;
        mReadThread=null;
    }

    /**
     * 获得串口输入流
     *
     */
    public InputStream getInputStream() {
        return mFileInputStream;
    }

    /**
     * 获得串口输出流
     *
     */
    public OutputStream getOutputStream() {
        return mFileOutputStream;
    }

    /**
     * @param dat 写入什么，就发送什么数据
     * @return 发送了多少个数据
     */
    public int write(byte[] dat)
    {
        if(mFileOutputStream != null)
        {
            try {
                mFileOutputStream.write(dat);
                // Reports the full array length because FileOutputStream.write either writes
                // everything or throws; an empty array also returns 0, like a failure.
                return dat.length;
            } catch (IOException e) {
                Log.e(TAG,"写串口失败-----");
                e.printStackTrace();
                return  0;
            }
        }else{
            return  0;
        }
    }

    /**
     * @param dat 写入的缓存
     * @param off 写入的偏移量
     * @param len 写入的长度
     * @return 发送了多少字节
     */
    public  int write(byte[] dat,int off,int len)
    {
        if(mFileOutputStream!=null){
            try {
                mFileOutputStream.write(dat,off,len);
                // off and len are passed on unchecked, so out-of-range values raise
                // IndexOutOfBoundsException instead of returning 0.
                return len;
            } catch (IOException e) {
                Log.e(TAG,"写串口失败-----");
                e.printStackTrace();
            }
        }
        return  0;
    }

    public int write(String str)
    {
        // Converts the text with the platform default charset.
        return  write(str.getBytes());
    }

    public int write(byte[] dat,int len)
    {
        return  write(dat,0,len);
    }

    /***
     * 打开串口的本地代码
     * @param path 系统的串口文件路径
     * @param baudrate 波特率
     * @return 本次打开的文件句柄
     */
    private native static FileDescriptor open(String path, int baudrate);

    /**
     * 关闭串口
     *
     */
    public native void close();

    class ReadThread extends Thread {
        /**
         * One 1024-byte buffer is reused for every read, so a listener that keeps data must copy
         * the first size bytes before returning.
         */
        private byte[] buf = new byte[1024];
        private int len = 0;

        @Override
        public void run() {
            super.run();

            while (!isStop && !isInterrupted()) {
                try {
                    if (mFileInputStream == null) {
                        break;
                    }else {
                        // Blocks until data arrives; a result of -1 or 0 fails the len > 0 test,
                        // so no callback runs and the loop reads again.
                        len = mFileInputStream.read(buf);
                        if ((len > 0) && (onDataReceiveListener != null)) {
                            onDataReceiveListener.onDataReceive(buf, len);
                        }
                    }
                } catch (IOException e) {
                    // 发生IO异常表示串口已经被关闭，退出该线程运行
                    e.printStackTrace();
                    break;
                }
            }
        }
    }

    static {
        // Loading the library when the class is initialized links the native open and close before
        // the constructor can call them.
        System.loadLibrary("serial_port");
    }
}
