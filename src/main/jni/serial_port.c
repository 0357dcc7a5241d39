/*
 * Native side of cn.com.ralrara.serialport.SerialPort: opens a serial device as a raw line at a
 * given baud rate and hands it back as a java.io.FileDescriptor, and closes it again.
 */
#include <fcntl.h>
#include <jni.h>
#include <termios.h>
#include <unistd.h>

static speed_t baud_of(jint baudrate)
{
    switch (baudrate) {
    case 50: return B50;
    case 75: return B75;
    case 110: return B110;
    case 134: return B134;
    case 150: return B150;
    case 200: return B200;
    case 300: return B300;
    case 600: return B600;
    case 1200: return B1200;
    case 1800: return B1800;
    case 2400: return B2400;
    case 4800: return B4800;
    case 9600: return B9600;
    case 19200: return B19200;
    case 38400: return B38400;
    case 57600: return B57600;
    case 115200: return B115200;
    case 230400: return B230400;
    case 460800: return B460800;
    case 500000: return B500000;
    case 576000: return B576000;
    case 921600: return B921600;
    case 1000000: return B1000000;
    case 1152000: return B1152000;
    case 1500000: return B1500000;
    case 2000000: return B2000000;
    case 2500000: return B2500000;
    case 3000000: return B3000000;
    case 3500000: return B3500000;
    case 4000000: return B4000000;
    default: return B0;
    }
}

/* The int field of java.io.FileDescriptor: "descriptor" on Android, "fd" on a desktop JVM. */
static jfieldID descriptor_field(JNIEnv *env, jclass cls)
{
    jfieldID id = (*env)->GetFieldID(env, cls, "descriptor", "I");
    if (id == NULL) {
        (*env)->ExceptionClear(env);
        id = (*env)->GetFieldID(env, cls, "fd", "I");
    }
    return id;
}

JNIEXPORT jobject JNICALL
Java_cn_com_ralrara_serialport_SerialPort_open(JNIEnv *env, jclass thiz, jstring path, jint baudrate)
{
    speed_t speed = baud_of(baudrate);
    struct termios cfg;
    const char *dev;
    jclass cls;
    jobject fdObj;
    int fd;

    if (speed == B0)
        return NULL;

    dev = (*env)->GetStringUTFChars(env, path, NULL);
    fd = open(dev, O_RDWR | O_NOCTTY);
    (*env)->ReleaseStringUTFChars(env, path, dev);
    if (fd < 0)
        return NULL;

    /* Raw: frames hold 0x0D and 0x1B, which must pass unchanged. */
    if (tcgetattr(fd, &cfg) != 0) {
        close(fd);
        return NULL;
    }
    cfmakeraw(&cfg);
    cfsetispeed(&cfg, speed);
    cfsetospeed(&cfg, speed);
    if (tcsetattr(fd, TCSANOW, &cfg) != 0) {
        close(fd);
        return NULL;
    }

    cls = (*env)->FindClass(env, "java/io/FileDescriptor");
    fdObj = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    (*env)->SetIntField(env, fdObj, descriptor_field(env, cls), fd);
    return fdObj;
}

JNIEXPORT void JNICALL
Java_cn_com_ralrara_serialport_SerialPort_close(JNIEnv *env, jobject thiz)
{
    jclass cls = (*env)->GetObjectClass(env, thiz);
    jobject fdObj = (*env)->GetObjectField(env, thiz, (*env)->GetFieldID(env, cls, "mFd", "Ljava/io/FileDescriptor;"));

    close((*env)->GetIntField(env, fdObj, descriptor_field(env, (*env)->GetObjectClass(env, fdObj))));
}
